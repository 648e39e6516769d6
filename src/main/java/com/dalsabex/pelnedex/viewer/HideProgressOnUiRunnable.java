package com.dalsabex.pelnedex.viewer;

import app.util.Dialogs;

/**
 * Posted by UploadSkinCallback to dismiss the progress dialog once the upload answers, whatever
 * the outcome.
 */
class HideProgressOnUiRunnable implements Runnable {
    final UploadSkinCallback this$0;

    @Override
    public void run() {
        Dialogs.dismissProgress();
    }

    HideProgressOnUiRunnable(UploadSkinCallback callback) {
        this.this$0 = callback;
    }
}
