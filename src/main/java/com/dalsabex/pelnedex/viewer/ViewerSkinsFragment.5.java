package com.dalsabex.pelnedex.viewer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Helper;
import com.dalsabex.pelnedex.utils.Logger;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one skin and drives its save, save-as, overwrite, 128x128 convert and export flows. The
 * SKIN_* fields describe the skin on screen, and the save threads may rewrite SKIN_IMAGE_PATH.
 */
public class ViewerSkinsFragment extends Fragment {
	private Context mContext = null;
	private TextView mTxtSave;

	private HashMap mSkinInfo;
	private String mViewFrom;
	private String SKIN_IMAGE_PATH;
	/**
	 * Filled once from BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH) and reused afterwards. Null
	 * means it has not been resolved yet.
	 */
	private String SKIN_IMAGE_PATH_CACHED;
	private String SKIN_TITLE;
	private String SKIN_TYPE;
	private boolean b128Skin = false;

	/**
	 * Every save result is posted here to touch views, so it has to be set before any save
	 * completes.
	 */
	public Handler guiThreadHandler;

	private void onSave() {
		// A skin opened from the wardrobe is already stored, so it always asks for a new name.
		if (mViewFrom.contentEquals("FROM_WARDROBE")) {
			OpenSaveAsDialog(false);
			return;
		}

		String customTitle = SKIN_TITLE;
		String skinImagePath = SKIN_IMAGE_PATH;
		String customType = SKIN_TYPE;

		// 이미 동일한 타이틀이 있다면
		boolean bExistTitle = DatabaseManager.instance().IsExistTitle(customTitle);
		// Search results with a blank title or the default download title get a generated prefixed
		// title. The title check is ignored for them, so they save straight away.
		if(mViewFrom.contentEquals("FROM_SEARCH")) {
			if(customTitle == null || customTitle.length() == 0
					|| customTitle.equalsIgnoreCase(getString(R.string.download_from_skin_search_title))){
				customTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(getString(R.string.prefix_title_from_search));
			}

			Logger.W(Logger.getTag(), "Save...Search false, " + customTitle);
			bExistTitle = false;
		}

		Logger.W(Logger.getTag(), "Save... " + bExistTitle + ", " + bExistTitle + "::" + customTitle);

		// Once a save has succeeded, the button is selected and reads "save as". From then on, and
		// for existing titles, the user must choose a name.
		if (bExistTitle || mTxtSave.isSelected()) {
			OpenSaveAsDialog(false);
			return;
		}

		// 기존에 딱히 똑같은 이름이 없다면.

		if(bExistTitle){
			// 이미 존재하면 그냥.. 그이름 + 숫자 순서대로 사용해서 찾자.
			customTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(customTitle);
		}

		final String exportTitle = customTitle;
		final String exportPath = skinImagePath;
		final String exportFrom = mViewFrom;
		final String exportType = customType;

		proceedToSave(exportTitle, exportPath, exportFrom, exportType,
				new OnSaveListener() {
					@Override
					public void onComplete(final boolean bSuccess, final String title) {
						// The save listener may fire off the UI thread. The activity check skips
						// the update when the fragment has been detached in the meantime.
						guiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getActivity() == null){
									return;
								}

								Alert.dismissProgress();

								if (bSuccess) {
									if(!mTxtSave.isSelected()) {
										mTxtSave.setSelected(true);
										mTxtSave.setText(getString(R.string.viewer_save_as));
									}

									// This works on a copy so that mSkinInfo keeps its original
									// TITLE.
									HashMap infoMap = new HashMap();
									infoMap.putAll(mSkinInfo);
									infoMap.put("TITLE", title);

									onViewAfterSave(infoMap, true);
								} else {
									String message = getString(R.string.error_save);
									Alert.showErrorMessage(mContext, message, null);
								}
							}
						});
					}
				});
	}

	private void onExport(boolean isTry) {
		// Only non-pro builds with isTry set reach the ad check. The ad callback re-enters with
		// isTry false so the ad is not shown twice. When the check returns false, export goes on
		// at once.
		if (!Constants.PRO_VERSION &&
				isTry &&
				adsCheckAndShowWitherListener(1, new AdsManager.Complete() {
					@Override
					public void onComplete(boolean isSuccess) {
						if(!isSuccess)
							return;
						try {
							onExport(false);
						}catch (NullPointerException e){
							e.printStackTrace();
						}
					}
				})) {
			return;
		}

		if (b128Skin) {
			new MaterialDialog.Builder(mContext).title(R.string.export_dialog_title)
					.items(R.array.export_to_minecraft_option_list_pe)
					.itemsCallback(new MaterialDialog.ListCallback() {
						public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
							// For 128 skins every row maps to option 1, whatever row was tapped.
							which = 1;
							ExportMineCraftToVersion(which);
							dialog.dismiss();
						}
					}).show();
		} else {
			new MaterialDialog.Builder(mContext).title(R.string.export_dialog_title)
					.items(R.array.export_to_minecraft_option_list)
					.itemsCallback(new MaterialDialog.ListCallback() {
						public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
							ExportMineCraftToVersion(which);
							dialog.dismiss();
						}
					}).show();
		}
	}

	private void onShare() {
		OpenShareDialog();
	}

	/**
	 * Null or empty titles count as not existing and skip the database query.
	 */
	private boolean isExistTitle(String customTitle) {
		if (customTitle != null && customTitle.length() > 0) {
			if (DatabaseManager.instance().IsExistTitle(customTitle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the stored skin under title with the image at the resolved SKIN_IMAGE_PATH. The
	 * skinImagePath argument is only null-checked and logged. A null or empty argument returns
	 * false without decoding anything.
	 */
	private boolean isSameSkin(String skinImagePath, String title) {
		if (title != null && title.length() > 0 && skinImagePath != null && skinImagePath.length() > 0) {
			String checkImagePath = SKIN_IMAGE_PATH_CACHED;
			if(checkImagePath == null) {
				checkImagePath = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
				SKIN_IMAGE_PATH_CACHED = checkImagePath;
			}

			Bitmap bitmap = BitmapFactory.decodeFile(checkImagePath);

			boolean isSameSkin = DatabaseManager.instance().IsSameSkin(title, bitmap);
			Logger.W(Logger.getTag(), "Same Skin ? " + isSameSkin + " : " + skinImagePath + " : " + checkImagePath);

			return isSameSkin;
		}
		return false;
	}

	/**
	 * The prompt is prefilled with SKIN_TITLE. A name that is already taken shows an alert and
	 * reopens this dialog, so it loops until the name is unique or the user cancels. With isEdit,
	 * the editor opens after saving instead of the viewer.
	 */
	private void OpenSaveAsDialog(final boolean isEdit) {
		new MaterialDialog.Builder(mContext)
				.content(R.string.dialog_save_as)
				.contentColorRes(R.color.warm_grey)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input(null, SKIN_TITLE, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						final String customTitle = String.valueOf(input);
						if (DatabaseManager.instance().IsExistTitle(customTitle)) {
							CommUtils.MakeAlertWithCompletion(mContext, getString(R.string.toast_exist_skin_title), new CommUtils.AlertComplete() {
								@Override
								public void onComplete() {
									OpenSaveAsDialog(isEdit);
								}
							});
							dialog.dismiss();
						} else {
							Alert.showProgress(mContext, getString(R.string.progress_saving));

							// The database read and the bitmap decode run off the UI thread. The
							// progress dialog is dismissed only in the posted callback.
							new Thread() {
								@Override
								public void run() {
									HashMap creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
									String meta = null;
									if(creditInfo != null)
										meta = BitmapUtils.getMetaString(creditInfo);

									final Bitmap exportImage;
									// With no file path, the image comes from the stored row.
									// String.valueOf turns a missing PATH entry into the text
									// "null", not null.
									if(SKIN_IMAGE_PATH == null) {
										Map dbInfo = DatabaseManager.instance().GetSkinInfo(SKIN_TITLE);
										SKIN_IMAGE_PATH = String.valueOf(dbInfo.get("PATH"));
										exportImage = BitmapUtils.getImageFromByteArray((byte []) dbInfo.get("SKIN"));
									}else{
										exportImage = null;
									}

									final HashMap infoMap = new HashMap();
									infoMap.putAll(mSkinInfo);

									saveAfterGetImage(customTitle, SKIN_IMAGE_PATH, exportImage, false, SKIN_TYPE, meta, new OnSaveListener() {
										@Override
										public void onComplete(final boolean bSuccess, final String title) {
											guiThreadHandler.post(new Runnable() {
												@Override
												public void run() {
													if(getActivity() == null)
														return;

													Alert.dismissProgress();

													if (bSuccess) {
														if(mTxtSave != null && !mTxtSave.isSelected()) {
															mTxtSave.setSelected(true);
															mTxtSave.setText(getString(R.string.viewer_save_as));
														}
														if(isEdit)
															onEdit(false, title, true);
														else {
															infoMap.put("TITLE", title);

															onViewAfterSave(infoMap, true);
														}
													} else {
														String message = getString(R.string.error_save);
														Alert.showErrorMessage(mContext, message, null);
													}
												}
											});
										}
									});
								}
							}.start();
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Same loop as OpenSaveAsDialog, but it saves a 128x128 copy and suggests the title with a "
	 * 128x128" suffix.
	 */
	private void OpenSaveAsAfterConvertDialog(final boolean isEdit) {
		new MaterialDialog.Builder(mContext)
				.content(R.string.dialog_save_as_convert)
				.contentColorRes(R.color.warm_grey)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.input(null, SKIN_TITLE + " 128x128", new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						final String customTitle = String.valueOf(input);
						if (DatabaseManager.instance().IsExistTitle(customTitle)) {
							CommUtils.MakeAlertWithCompletion(mContext, getString(R.string.toast_exist_skin_title), new CommUtils.AlertComplete() {
								@Override
								public void onComplete() {
									OpenSaveAsAfterConvertDialog(isEdit);
								}
							});
							dialog.dismiss();
						} else {
							if(!Constants.PRO_VERSION) {
								// A missing preference gives a ratio of 0.
								double clickRatio = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CONVERT_128", 0.0f);
								Logger.W(Logger.getTag(), "Interstitial Ads check .. on convert ] " + clickRatio);
								if (AdsManager.instance().checkRatio(clickRatio)) {
									boolean isShow = AdsManager.instance().ShowAds(mContext, null);
									Logger.W(Logger.getTag(), "Interstitial Ads check .. " + clickRatio + " :: " + isShow);
								}
							}

							Alert.showProgress(mContext, getString(R.string.progress_saving));

							new Thread() {
								@Override
								public void run() {
									HashMap creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
									String meta = null;
									if(creditInfo != null)
										meta = BitmapUtils.getMetaString(creditInfo);

									// Unlike Save As, the source is always read from the database
									// row for SKIN_TITLE, so the skin must already be stored under
									// that title.
									Map dbInfo = DatabaseManager.instance().GetSkinInfo(SKIN_TITLE);
									SKIN_IMAGE_PATH = String.valueOf(dbInfo.get("PATH"));
									Bitmap image = BitmapUtils.getImageFromByteArray((byte []) dbInfo.get("SKIN"));

									final String exportPath = SKIN_IMAGE_PATH;

									final HashMap infoMap = new HashMap();
									infoMap.putAll(mSkinInfo);

									// filter=false scales by nearest neighbour, so pixel edges
									// stay hard. A 64x64 skin becomes 2x2 blocks per pixel. A
									// 64x32 skin is stretched 2x wide and 4x tall.
									image = Bitmap.createScaledBitmap(image, 128, 128, false);
									final Bitmap exportImage = image;
									byte []byteSkin = BitmapUtils.convertBitmapToBytesLoseless(image);
									// The converted bytes replace SKIN in the copy, so the view
									// opened after saving shows the 128x128 image.
									infoMap.put("SKIN", byteSkin);

									saveAfterGetImage(customTitle, exportPath, exportImage, false, SKIN_TYPE, meta, new OnSaveListener() {
										@Override
										public void onComplete(final boolean bSuccess, final String title) {
											guiThreadHandler.post(new Runnable() {
												@Override
												public void run() {
													if(getActivity() == null)
														return;

													Alert.dismissProgress();

													if (bSuccess) {
														if(mTxtSave != null && !mTxtSave.isSelected()) {
															mTxtSave.setSelected(true);
															mTxtSave.setText(getString(R.string.viewer_save_as));
														}

														if(isEdit)
															onEdit(false, title, true);
														else {
															infoMap.put("TITLE", title);

															onViewAfterSave(infoMap, true);
														}
													} else {
														String message = getString(R.string.error_save);
														Alert.showErrorMessage(mContext, message, null);
													}
												}
											});
										}
									});
								}
							}.start();
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Positive overwrites the row under SKIN_TITLE, negative asks for a new name, and neutral only
	 * closes.
	 */
	private void OpenAlreadyExistSkinDialog(final boolean isEdit){
		new MaterialDialog.Builder(mContext)
				.content(R.string.dialog_exist_skin_desc)
				.contentColorRes(R.color.warm_grey)
				.positiveText(R.string.dialog_exist_skin_overwrite)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						Alert.showProgress(mContext, getString(R.string.progress_saving));

						new Thread() {
							@Override
							public void run() {
								HashMap creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
								String meta = null;
								if(creditInfo != null)
									meta = BitmapUtils.getMetaString(creditInfo);

								final Bitmap exportImage;
								if(SKIN_IMAGE_PATH == null) {
									Map dbInfo = DatabaseManager.instance().GetSkinInfo(SKIN_TITLE);
									SKIN_IMAGE_PATH = String.valueOf(dbInfo.get("PATH"));
									exportImage = BitmapUtils.getImageFromByteArray((byte []) dbInfo.get("SKIN"));
								}else{
									exportImage = null;
								}

								saveAfterGetImage(SKIN_TITLE, SKIN_IMAGE_PATH, exportImage, true, SKIN_TYPE, meta, new OnSaveListener() {
									@Override
									public void onComplete(final boolean bSuccess, final String title) {
										guiThreadHandler.post(new Runnable() {
											@Override
											public void run() {
												if(getActivity() == null)
													return;

												Alert.dismissProgress();

												if (bSuccess) {
													if(mTxtSave != null && !mTxtSave.isSelected()) {
														mTxtSave.setSelected(true);
														mTxtSave.setText(getString(R.string.viewer_save_as));
													}

													// An overwrite keeps the title. Outside edit mode
													// the view is not reloaded.
													if(isEdit)
														onEdit(false, SKIN_TITLE, true);
												} else {
													String message = getString(R.string.error_save);
													Alert.showErrorMessage(mContext, message, null);
												}
											}
										});
									}
								});
							}
						}.start();

						dialog.dismiss();
					}
				})
				.negativeText(R.string.dialog_exist_skin_enter_new_name)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						OpenSaveAsDialog(isEdit);
						dialog.dismiss();
					}
				})
				.neutralColorRes(R.color.material_red)
				.neutralText(R.string.button_cancel)
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Stops here unless storage permissions are already granted.
	 */
	private void OpenCheckExistMCPEDialog(){
		if(!Helper.requestReadWriteStoragePermissions(getActivity()))
			return;

		Logger.W(Logger.getTag(), "Open Ckeck.. export.. " + SKIN_IMAGE_PATH + " :: " + SKIN_IMAGE_PATH_CACHED + " :: " + SKIN_TITLE);

		Bitmap bitmap = null;

		// push to the gallery
		if (SKIN_TITLE != null && SKIN_TITLE.length() > 0) {
			byte[] byteImage = getImageFromDatabase(SKIN_TITLE);

			if (byteImage != null && bitmap == null) {
				bitmap = BitmapUtils.getImageFromByteArray(byteImage);
			}
		}

		if(bitmap == null && SKIN_IMAGE_PATH != null && SKIN_IMAGE_PATH.length() > 0){
			bitmap = BitmapFactory.decodeFile(SKIN_IMAGE_PATH);
		}

		if(bitmap == null){
			String checkImagePath = SKIN_IMAGE_PATH_CACHED;
			if(checkImagePath == null) {
				checkImagePath = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
				SKIN_IMAGE_PATH_CACHED = checkImagePath;
			}

			bitmap = BitmapFactory.decodeFile(checkImagePath);
		}

		if (bitmap != null) {
			// The gallery copy is always named custom.png. The returned path is only logged.
			String resultPath = BitmapUtils.SaveImageToGallery(mContext, mContext.getContentResolver(), bitmap, "custom.png", null);

			Logger.W(Logger.getTag(), "Export to photo... " + resultPath);

			GoExportMinecraftHelp(false);
		} else {
			Toast.makeText(mContext, R.string.error_export_to_minecraft, Toast.LENGTH_SHORT).show();
		}
	}

	private void GoExportMinecraftHelp(boolean existCurrentSkin){
		try {
			Intent intent = new Intent(mContext, ExportToMCPEViewerActivity.class);
			// With no file path, the image goes as bytes instead: decoded from the resolved path,
			// or else taken from the database.
			if(SKIN_IMAGE_PATH == null ||
					SKIN_IMAGE_PATH.length() == 0){
				String checkImagePath = SKIN_IMAGE_PATH_CACHED;
				if(checkImagePath == null) {
					checkImagePath = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
					SKIN_IMAGE_PATH_CACHED = checkImagePath;
				}

				Bitmap bitmap = BitmapFactory.decodeFile(checkImagePath);
				if(bitmap != null)
					intent.putExtra("IMAGE_BYTE", BitmapUtils.convertBitmapToBytesLoseless(bitmap));
				else
					intent.putExtra("IMAGE_BYTE", getImageFromDatabase(SKIN_TITLE));
			}

			intent.putExtra("IMAGE_PATH", SKIN_IMAGE_PATH);
			intent.putExtra("IMAGE_TYPE", SKIN_TYPE);
			intent.putExtra("EXIST_CURRENT_SKIN", existCurrentSkin);
			startActivity(intent);
		}catch (IllegalStateException e){
			e.printStackTrace();
			Toast.makeText(mContext, R.string.export_done, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Callers cannot rely on which thread onComplete runs on, so they post UI work to
	 * guiThreadHandler.
	 */
	public interface OnSaveListener {
		public void onComplete(boolean bSuccess, String title);
	}
}
