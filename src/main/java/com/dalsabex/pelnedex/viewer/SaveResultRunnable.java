/*
 * Completes a rename save on the fragment's handler. It stops if the fragment has lost its
 * activity, closes the progress indicator, and shows the save-failed alert on failure. On success
 * it marks the save-status text as saved. It then either calls saveSkinWithTitle with this title
 * when a copy was requested, or puts the title into the copied info map and passes the map to
 * saveToWardrobe.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.Dialogs;

import com.dalsabex.pelnedex.StringResources;

class SaveResultRunnable implements Runnable {
    final boolean success;
    final String title;
    final SaveResultCallback callback;

    SaveResultRunnable(SaveResultCallback saveResultCallback, boolean success, String title) {
        this.callback = saveResultCallback;
        this.success = success;
        this.title = title;
    }

    @Override
    public void run() {
        if (this.callback.thread.listener.fragment.getActivity() == null) {
            return;
        }
        Dialogs.dismissProgress();
        if (this.success) {
            if (ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment) != null && !ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment).isSelected()) {
                ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment).setSelected(true);
                ViewerFragment.getSaveStatusText(this.callback.thread.listener.fragment).setText(this.callback.thread.listener.fragment.getString(StringResources.savedLabel));
            }
            if (this.callback.thread.listener.saveCopy) {
                ViewerFragment.saveSkinWithTitle(this.callback.thread.listener.fragment, false, this.title, true);
                return;
            }
            // TITLE is overwritten with the string the save reported, replacing any value copied
            // from the skin info.
            this.callback.meta.put("TITLE", this.title);
            ViewerFragment.saveToWardrobe(this.callback.thread.listener.fragment, this.callback.meta, true);
            return;
        }
        Dialogs.showAlertOnUiThread(ViewerFragment.getContextOf(this.callback.thread.listener.fragment), this.callback.thread.listener.fragment.getString(StringResources.saveFailed), null);
    }
}
