/*
 * Applies a finished save on the fragment's handler thread. It closes the progress dialog. On
 * success it marks the save status text as saved and runs a follow-up save step; on failure it
 * shows an alert.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.Dialogs;

import com.dalsabex.pelnedex.StringResources;

class SaveResultRunnable implements Runnable {
	final SaveResultCallback saveCallback;
	final boolean saved;
	final String title;

	SaveResultRunnable(SaveResultCallback saveCallback, boolean saved, String title) {
		this.saveCallback = saveCallback;
		this.saved = saved;
		this.title = title;
	}

	public void run() {
		ViewerFragment fragment = this.saveCallback.saveThread.titleCallback.fragment;
		// The fragment may have been detached while the save ran, and getString needs an attached
		// fragment, so the result is dropped when there is no activity.
		if (fragment.getActivity() == null) {
			return;
		}

		Dialogs.dismissProgress();
		if (this.saved) {
			// The label is updated only once, because a selected view already shows the saved
			// state.
			if (ViewerFragment.saveStatusTextOf(fragment) != null
					&& !ViewerFragment.saveStatusTextOf(fragment).isSelected()) {
				ViewerFragment.saveStatusTextOf(fragment).setSelected(true);
				ViewerFragment.saveStatusTextOf(fragment).setText(fragment.getString(StringResources.savedLabel));
			}

			// The flag chosen when the title dialog opened picks the follow-up: either a titled
			// save, or writing the new title into the copied skin map and saving that map.
			if (this.saveCallback.saveThread.titleCallback.saveOnConfirm) {
				ViewerFragment.saveWithTitle(this.saveCallback.saveThread.titleCallback.fragment
						, false
						, this.title
						, true);
			} else {
				this.saveCallback.skinData.put("TITLE", this.title);
				ViewerFragment.saveSkinData(this.saveCallback.saveThread.titleCallback.fragment
						, this.saveCallback.skinData
						, true);
			}
		} else {
			Dialogs.showAlertOnUiThread(
					ViewerFragment.contextOf(fragment),
					fragment.getString(StringResources.saveFailedMessage),
					null
			);
		}

	}
}
