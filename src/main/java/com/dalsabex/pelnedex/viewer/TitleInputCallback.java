/*
 * Handles the title typed in the save-as dialog. A title already in the wardrobe shows a message
 * that leads back to the dialog; any other title starts a SaveThread behind a progress dialog.
 */
package com.dalsabex.pelnedex.viewer;

import app.ui.InputDialog;
import app.util.AppUtils;
import app.util.Dialogs;

import com.dalsabex.pelnedex.StringResources;

import skin.wardrobe.WardrobeDatabase;

class TitleInputCallback implements InputDialog.InputCallback {
	final ViewerFragment fragment;
	final boolean saveOnConfirm;

	TitleInputCallback(ViewerFragment fragment, boolean saveOnConfirm) {
		this.fragment = fragment;
		this.saveOnConfirm = saveOnConfirm;
	}

	public void onInput(InputDialog dialog, CharSequence result) {
		String title = String.valueOf(result);
		if (WardrobeDatabase.getInstance().existsInWardrobe(title)) {
			AppUtils.showMessageWithCallback(
					ViewerFragment.contextOf(this.fragment),
					this.fragment.getString(StringResources.titleExistsMessage),
					new ConfirmCompleteListener(this));
			dialog.dismiss();
		} else {
			Dialogs.showProgress(
					ViewerFragment.contextOf(this.fragment),
					this.fragment.getString(StringResources.savingMessage)
			);
			// saveOnConfirm travels with this callback into SaveThread and on to the result step.
			new SaveThread(this, title).start();
		}

		dialog.dismiss();
	}
}
