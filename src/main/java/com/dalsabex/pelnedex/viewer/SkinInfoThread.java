/*
 * Starts the detail request for one skin id on its own thread, passing the fragment and the
 * optional load callback to SkinInfoCallback, which handles the reply.
 */
package com.dalsabex.pelnedex.viewer;

import com.dalsabex.pelnedex.UserSession;

class SkinInfoThread extends Thread {
	final ViewerFragment fragment;
	final String skinId;
	final ViewerFragment.SkinLoadCallback callback;

	SkinInfoThread(ViewerFragment fragment, String skinId, ViewerFragment.SkinLoadCallback callback) {
		this.fragment = fragment;
		this.skinId = skinId;
		this.callback = callback;
	}

	public void run() {
		UserSession.getInstance().getSkinAtWidth(this.skinId, 2, new SkinInfoCallback(this));
	}
}
