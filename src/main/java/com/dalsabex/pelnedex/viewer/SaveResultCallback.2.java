/*
 * Takes the save outcome from the background save and posts it, together with the copied skin
 * data, to the fragment's handler as a SaveResultRunnable.
 */
package com.dalsabex.pelnedex.viewer;

import java.util.HashMap;

class SaveResultCallback implements ViewerFragment.SaveCallback {
	final SaveThread saveThread;
	final HashMap skinData;

	SaveResultCallback(SaveThread saveThread, HashMap skinData) {
		this.saveThread = saveThread;
		this.skinData = skinData;
	}

	public void onSaved(boolean saved, String title) {
		this.saveThread.titleCallback.fragment.handler.post(new SaveResultRunnable(this, saved, title));
	}
}
