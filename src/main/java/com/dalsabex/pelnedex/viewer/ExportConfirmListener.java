/*
 * Handles the confirming button of the export dialog. It shows the progress indicator, starts an
 * ExportThread that reads this listener's fragment and saveCopy flag, and then closes the dialog.
 */
package com.dalsabex.pelnedex.viewer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.util.Dialogs;

import com.dalsabex.pelnedex.StringResources;

class ExportConfirmListener implements MaterialDialog.SingleButtonCallback {
    final ViewerFragment fragment;
    final boolean saveCopy;

    ExportConfirmListener(ViewerFragment fragment, boolean saveCopy) {
        this.fragment = fragment;
        this.saveCopy = saveCopy;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        Dialogs.showProgress(ViewerFragment.getContextOf(this.fragment), this.fragment.getString(StringResources.progressMessage));
        // The thread does the save off the UI thread, and its result comes back through
        // ExportResultCallback.
        new ExportThread(this).start();
        dialog.dismiss();
    }
}
