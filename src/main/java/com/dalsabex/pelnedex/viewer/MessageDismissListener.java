/*
 * Runs after the title-exists message closes and reopens the rename dialog for the same fragment,
 * with the same saveCopy flag, so another title can be entered.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.AppUtils;

class MessageDismissListener implements AppUtils.OnCompleteListener {
    final RenameListener listener;

    MessageDismissListener(RenameListener renameListener) {
        this.listener = renameListener;
    }

    @Override
    public void onComplete() {
        ViewerFragment.reopenRenameDialog(this.listener.fragment, this.listener.saveCopy);
    }
}
