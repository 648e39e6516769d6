/*
 * Reports a failed upload on the fragment's handler. It closes the progress indicator first, then
 * shows the upload-failed alert with the thread's context, but only while the fragment is still
 * added.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.Dialogs;

import com.dalsabex.pelnedex.StringResources;

class UploadFailedRunnable implements Runnable {
    final UploadThread thread;

    UploadFailedRunnable(UploadThread uploadThread) {
        this.thread = uploadThread;
    }

    @Override
    public void run() {
        Dialogs.dismissProgress();
        if (!this.thread.fragment.isAdded()) {
            return;
        }
        Dialogs.showAlertOnUiThread(this.thread.context, this.thread.fragment.getString(StringResources.uploadFailed), null);
    }
}
