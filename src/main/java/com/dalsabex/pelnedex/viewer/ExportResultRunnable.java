/*
 * Finishes an export on the fragment's handler after ExportThread's save reports back. It does
 * nothing once the fragment has no activity, and otherwise closes the progress indicator. A
 * success marks the save-status text as saved. When the listener asked for a copy, it then calls
 * saveSkinWithTitle with the fragment's current item title. A failure shows the save-failed alert.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.Dialogs;

import com.dalsabex.pelnedex.StringResources;

class ExportResultRunnable implements Runnable {
    final boolean success;
    final ExportResultCallback callback;

    ExportResultRunnable(ExportResultCallback exportResultCallback, boolean success) {
        this.callback = exportResultCallback;
        this.success = success;
    }

    @Override
    public void run() {
        if (this.callback.thread.listener.fragment.getActivity() == null) {
            return;
        }
        Dialogs.dismissProgress();
        if (this.success) {
            // The status text may be null. One that is already selected is left alone, so the
            // saved label is set only once.
            if (ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment) != null && !ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment).isSelected()) {
                ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment).setSelected(true);
                ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment).setText(this.callback.thread.listener.fragment.getString(StringResources.savedLabel));
            }
            if (this.callback.thread.listener.saveCopy) {
                ViewerFragment.saveSkinWithTitle(this.callback.thread.listener.fragment, false, ViewerFragment.getItemTitle(this.callback.thread.listener.fragment), true);
                return;
            }
            return;
        }
        Dialogs.showAlertOnUiThread(ViewerFragment.getContextOf(this.callback.thread.listener.fragment), this.callback.thread.listener.fragment.getString(StringResources.saveFailed), null);
    }
}
