/*
 * Relays the export save result to the fragment's handler, so ExportResultRunnable deals with it
 * on the handler's thread. The reported path is dropped.
 */
package com.dalsabex.pelnedex.viewer;

class ExportResultCallback implements ViewerFragment.SaveCallback {
    final ExportThread thread;

    ExportResultCallback(ExportThread exportThread) {
        this.thread = exportThread;
    }

    @Override
    public void onSaved(boolean isSuccess, String path) {
        this.thread.listener.fragment.handler.post(new ExportResultRunnable(this, isSuccess));
    }
}
