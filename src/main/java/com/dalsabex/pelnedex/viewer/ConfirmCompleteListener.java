/*
 * Once the user acknowledges the duplicate-title message, it reopens the save-as dialog on the
 * same fragment and keeps the original save-on-confirm choice.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.AppUtils;

class ConfirmCompleteListener implements AppUtils.OnCompleteListener {
	final TitleInputCallback titleCallback;

	ConfirmCompleteListener(TitleInputCallback titleCallback) {
		this.titleCallback = titleCallback;
	}

	public void onComplete() {
		ViewerFragment.showSaveAsDialog(this.titleCallback.fragment, this.titleCallback.saveOnConfirm);
	}
}
