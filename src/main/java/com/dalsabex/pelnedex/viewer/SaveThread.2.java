/*
 * Runs the save work off the UI thread for a title the user has just entered. It builds an encoded
 * credit string from the fragment's skin data and description. When the fragment has no local path
 * yet, it loads the path and the skin pixels from the wardrobe. It then hands everything to the
 * fragment's save routine, with a SaveResultCallback that carries a copy of the skin data.
 */
package com.dalsabex.pelnedex.viewer;

import android.graphics.Bitmap;

import app.util.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

import skin.wardrobe.WardrobeDatabase;

class SaveThread extends Thread {
	final TitleInputCallback titleCallback;
	final String title;

	SaveThread(TitleInputCallback titleCallback, String title) {
		this.titleCallback = titleCallback;
		this.title = title;
	}

	public void run() {
		HashMap credit = ViewerFragment.buildCreditMap(
				this.titleCallback.fragment,
				ViewerFragment.skinDataOf(this.titleCallback.fragment),
				ViewerFragment.descriptionOf(this.titleCallback.fragment));
		// This stays null when no credit map is produced, so the save goes ahead without credit.
		String encodedCredit = null;
		if (credit != null) {
			encodedCredit = BitmapUtils.encodeCreditJson(credit);
		}

		Bitmap skinBitmap = null;
		// With no local path, the stored wardrobe entry for the fragment's title supplies both the
		// path, which is written back to the fragment, and the raw skin bytes; otherwise
		// skinBitmap stays null.
		if (ViewerFragment.getLocalPathOf(this.titleCallback.fragment) == null) {
			Map wardrobeItem = WardrobeDatabase.getInstance().getWardrobeItem(ViewerFragment.titleOf(this.titleCallback.fragment));
			ViewerFragment.setLocalPathOf(this.titleCallback.fragment, String.valueOf(wardrobeItem.get("PATH")));
			skinBitmap = BitmapUtils.decodeRawPixels((byte[]) wardrobeItem.get("SKIN"));
		}

		// This is a shallow copy taken now, and the result step writes TITLE into this copy rather
		// than into the fragment's own map.
		HashMap skinData = new HashMap();
		skinData.putAll(ViewerFragment.skinDataOf(this.titleCallback.fragment));
		ViewerFragment.saveSkinWith(
				this.titleCallback.fragment,
				this.title,
				ViewerFragment.getLocalPathOf(this.titleCallback.fragment),
				skinBitmap,
				false,
				ViewerFragment.modeOf(this.titleCallback.fragment),
				encodedCredit,
				new SaveResultCallback(this, skinData));
	}
}
