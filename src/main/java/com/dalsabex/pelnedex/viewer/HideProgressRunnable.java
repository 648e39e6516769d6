/*
 * Dismisses the progress dialog via Dialogs.dismissProgress; UploadSkinThread posts it to the
 * viewer handler when the upload cannot start.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.Dialogs;

class HideProgressRunnable implements Runnable {
    final UploadSkinThread thread;

    @Override
    public void run() {
        Dialogs.dismissProgress();
    }

    HideProgressRunnable(UploadSkinThread thread) {
        this.thread = thread;
    }
}
