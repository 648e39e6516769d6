/*
 * Background thread that uploads the current skin. It uses the activity's saved imagePath or, when
 * that is null or empty, saves the bitmap of the VIEWER fragment as a temporary Export file, then
 * resolves the path and uploads it through UserSession with UploadSkinCallback handling the
 * response. When no upload path resolves, or any exception occurs, it posts a HideProgressRunnable
 * and shows the upload error alert.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;
import app.util.Dialogs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.StringResources;

class UploadSkinThread extends Thread {
    final ViewerActivity activity;
    /**
     * Context for the alert dialogs, kept apart from the activity used for the handler, strings
     * and fragments.
     */
    final Context context;

    UploadSkinThread(ViewerActivity activity, Context context) {
        super();
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            String imagePath = this.activity.imagePath;
            if (imagePath == null || imagePath.length() == 0) {
                // No saved file yet: export the skin currently shown in the viewer
                Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag("VIEWER");
                // When no VIEWER fragment of this type exists, imagePath keeps its null or empty
                // value and is handed to resolveUrl as is.
                if (fragment instanceof ViewerActivityFragment) {
                    imagePath = BitmapUtils.saveBitmap(((ViewerActivityFragment) fragment).getSkinBitmap(), "Export", BitmapUtils.StorageFolder.Temp);
                }

                if (AppConfig.skinMetadataEnabled) {
                    // Skin metadata is read only in this export branch, not when a saved imagePath
                    // already exists.
                    ViewerActivity.readSkinMeta(this.activity);
                }
            }

            String uploadPath = BitmapUtils.resolveUrl(imagePath);
            if (uploadPath == null) {
                // Both error paths post the dismissal and show the same alert, so the dialog
                // closes whether resolution fails or throws.
                ViewerActivity.getHandler(this.activity).post(new HideProgressRunnable(this));
                Dialogs.showAlertOnUiThread(this.context, this.activity.getString(StringResources.upload_error), null);
            }
            else {
                UserSession.getInstance().uploadImageToS3(uploadPath, false, new UploadSkinCallback(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ViewerActivity.getHandler(this.activity).post(new HideProgressRunnable(this));
            Dialogs.showAlertOnUiThread(this.context, this.activity.getString(StringResources.upload_error), null);
        }
    }
}
