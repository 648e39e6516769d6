/*
 * Finds or creates an image file for the current skin and uploads it off the UI thread. The path
 * is the fragment's local path if set. Otherwise it resolves the image url and stores the result
 * as the local path. Failing both, it saves the item's wardrobe skin bytes as export.png. Any
 * other file is first copied to export.png, and a missing path or any exception posts
 * UploadFailedRunnable.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dalsabex.pelnedex.UserSession;

class UploadThread extends Thread {
    final ViewerFragment fragment;
    final Context context;

    UploadThread(ViewerFragment viewerFragment, Context context) {
        this.fragment = viewerFragment;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            String uploadPath = ViewerFragment.getLocalPath(this.fragment);
            if (uploadPath == null) {
                uploadPath = BitmapUtils.resolveUrl(ViewerFragment.getImageUrl(this.fragment));
                // The resolved value is stored even when it is null, so the next upload resolves
                // the url again.
                ViewerFragment.setLocalPath(this.fragment, uploadPath);
            }
            // A null or empty item title leaves the path null, which ends in the failure runnable.
            if (uploadPath == null && ViewerFragment.getItemTitle(this.fragment) != null && ViewerFragment.getItemTitle(this.fragment).length() > 0) {
                uploadPath = BitmapUtils.saveBitmap(BitmapUtils.decodeRawPixels(this.fragment.getWardrobeSkinBytes(ViewerFragment.getItemTitle(this.fragment))), "export.png", BitmapUtils.StorageFolder.Export);
            }
            // The uploaded file is always a copy named export.png
            if (uploadPath != null && !uploadPath.endsWith("export.png")) {
                uploadPath = BitmapUtils.saveBitmap(BitmapFactory.decodeFile(uploadPath), "export.png", BitmapUtils.StorageFolder.Export);
            }
            if (uploadPath != null) {
                UserSession.getInstance().uploadImage(uploadPath, false, new UploadResultCallback(this));
            } else {
                this.fragment.handler.post(new UploadFailedRunnable(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.fragment.handler.post(new UploadFailedRunnable(this));
        }
    }
}
