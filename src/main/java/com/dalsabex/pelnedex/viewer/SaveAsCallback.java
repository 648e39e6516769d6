package com.dalsabex.pelnedex.viewer;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.Dialogs;

import android.graphics.Bitmap;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.StringResources;

import skin.wardrobe.WardrobeDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the title typed in the save-as dialog and saves the skin under it at its own size, off
 * the UI thread. A title already in the wardrobe shows a message whose
 * dismissal reopens the dialog.
 */
class SaveAsCallback implements MaterialDialog.InputCallback, ViewerFragment.SaveCallback {
	final ViewerFragment fragment;
	final boolean showExport;

	SaveAsCallback(ViewerFragment fragment, boolean showExport) {
		this.fragment = fragment;
		this.showExport = showExport;
	}

	@Override
	public void onInput(MaterialDialog dialog, CharSequence input) {
		String title = String.valueOf(input);
		if (WardrobeDatabase.getInstance().existsInWardrobe(title)) {
			AppUtils.showMessageWithCallback(ViewerFragment.getContextOf(fragment), fragment.getString(StringResources.titleExists), new AppUtils.OnCompleteListener() {
				@Override
				public void onComplete() {
					ViewerFragment.showSaveAsDialog(fragment, showExport);
				}
			});
		} else {
			Dialogs.showProgress(ViewerFragment.getContextOf(fragment), fragment.getString(StringResources.progressMessage));
			// As ExportThread, but under the new title and without overwriting.
			new Thread() {
				@Override
				public void run() {
					HashMap meta = ViewerFragment.buildMetaMap(fragment, ViewerFragment.getSkinInfoMap(fragment), ViewerFragment.getSourceMode(fragment));
					Bitmap bitmap = null;
					if (ViewerFragment.getImageUrl(fragment) == null) {
						Map item = WardrobeDatabase.getInstance().getWardrobeItem(ViewerFragment.getItemTitle(fragment));
						ViewerFragment.setImageUrl(fragment, String.valueOf(item.get("PATH")));
						bitmap = BitmapUtils.decodeRawPixels((byte[]) item.get("SKIN"));
					}
					ViewerFragment.saveSkinFor(fragment, title, ViewerFragment.getImageUrl(fragment), bitmap, false, ViewerFragment.getSkinTypeValue(fragment), meta != null ? BitmapUtils.buildXmpPacket(meta) : null, SaveAsCallback.this);
				}
			}.start();
		}
		dialog.dismiss();
	}

	@Override
	public void onSaved(final boolean saved, final String title) {
		fragment.handler.post(new Runnable() {
			@Override
			public void run() {
				if (fragment.getActivity() == null) {
					return;
				}
				Dialogs.dismissProgress();
				if (!saved) {
					Dialogs.showAlertOnUiThread(ViewerFragment.getContextOf(fragment), fragment.getString(StringResources.saveFailed), null);
					return;
				}
				if (ViewerFragment.getSaveStatusText(fragment) != null && !ViewerFragment.getSaveStatusText(fragment).isSelected()) {
					ViewerFragment.getSaveStatusText(fragment).setSelected(true);
					ViewerFragment.getSaveStatusText(fragment).setText(fragment.getString(StringResources.savedLabel));
				}
				// As in the other save chains: go on to the editor, or open the saved copy.
				if (showExport) {
					ViewerFragment.saveSkinWithTitle(fragment, false, title, true);
					return;
				}
				HashMap info = new HashMap(ViewerFragment.getSkinInfoMap(fragment));
				info.put("TITLE", title);
				ViewerFragment.saveToWardrobe(fragment, info, true);
			}
		});
	}
}
