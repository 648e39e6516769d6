/*
 * Dismisses the progress dialog via Dialogs.dismissProgress; UploadSkinCallback posts it to the
 * viewer handler once an upload result arrives.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.Dialogs;

class HideProgressOnUiRunnable implements Runnable {
    final UploadSkinCallback callback;

    @Override
    public void run() {
        Dialogs.dismissProgress();
    }

    HideProgressOnUiRunnable(UploadSkinCallback callback) {
        this.callback = callback;
    }
}
