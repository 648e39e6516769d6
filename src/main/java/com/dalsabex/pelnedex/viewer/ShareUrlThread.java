/*
 * Background thread that starts a share: it resolves the image path, optionally stamps a model
 * name into the file's XMP metadata, then uploads the file through UserSession and hands the
 * response to ShareUploadCallback. Any exception dismisses the progress dialog and shows a generic
 * error with a null result.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.UserSession;

import java.util.HashMap;

class ShareUrlThread extends Thread {
    /**
     * Read later by ShareUrlCallback to choose between a text share and a clipboard copy.
     */
    final boolean shareAsText;
    final String path;
    final ViewerActivity activity;

    @Override
    public void run() {
        try {
            String uploadPath = BitmapUtils.resolveUrl(this.path);
            HashMap meta;
            if (AppConfig.skinMetadataEnabled) {
                meta = BitmapUtils.readXmpMetadata(uploadPath);
                // A model already in the metadata is kept; one derived from the activity's
                // skinType is added only when the map exists and lacks the key.
                if (meta != null && !meta.containsKey("model")) {
                    meta.put("model", BitmapUtils.toSkinModelName(this.activity.skinType));
                }

                DebugLog.logDebug(DebugLog.callerTag(), "META " + meta);
                BitmapUtils.writeMetadata(uploadPath, meta);
            }

            // The resolved path, not the original one, is passed on, so the callback logs metadata
            // of the file actually uploaded.
            UserSession.getInstance().uploadImageToS3(uploadPath, true, new ShareUploadCallback(this, uploadPath));
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.dismissProgress(ViewerActivity.getActivityContext(this.activity));
            AppUtils.showError(ViewerActivity.getActivityContext(this.activity), null);
        }
    }

    ShareUrlThread(ViewerActivity activity, String path, boolean shareAsText) {
        super();
        this.activity = activity;
        this.path = path;
        this.shareAsText = shareAsText;
    }
}
