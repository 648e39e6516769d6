package com.dalsabex.pelnedex.viewer;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.airbnb.lottie.LottieAnimationView;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ViewerSkinsFragment extends Fragment {

	private ViewerSkinsFragment mSkinsFragment;
	private HashMap mSkinInfo;
	private Bitmap Image;
	private View mRootView;
	private String mViewFrom;
	private String mStrDesc;

	public Handler guiThreadHandler;

	private Context mContext;
	private ViewerSkinsRenderer mRendererView;
	private ListView mListView;
	private ItemAdapter mAdapter;

	private boolean bLoadingComments;
	private boolean bEditDirect;
	private boolean bOpenAdsWhenDirectEdit;
	private boolean bPrevSkinEdit;
	private boolean bSavedShow;
	private boolean bCreatedByMe;
	private boolean bDescExpanded;
	private boolean mSaveWhenLoaded;
	private boolean b128Skin = false;
	private boolean bShownAdsEditAfterSave = false;

	/**
	 * The same request code is used for every editor launch from this fragment.
	 */
	private int REQ_CODE_EDIT = 1234;

	private TextView mTxtLike, mTxtComment, mTxtSave;
	private TextView mTxtMore, mTxtDesc;
	private ImageButton mBtnComment;
	private ImageButton mBtnLike;
	private ImageButton mBtnPoll;
	private LottieAnimationView mAnimationLike;
	private LottieAnimationView mAnimationComment;
	private LottieAnimationView mAnimationPoll;
	private ExpandableLinearLayout mRenderView;
	private FrameLayout mContainer;
	private View leftButtons;
	private View mBtnEdit;
	private View mBtnSave;
	private View mBtnExport;
	private View mBtnShare;
	private View mBtnFullView;
	private ImageButton mBtnSupport128;
	private boolean isVisibleToUser;

	// Otto 로 전달된 액티비티 결과를 onActivityResult 로 넘긴다.
	private Object mActivityResultSubscriber = new Object() {
		@Subscribe
		public void onActivityResultReceived(ActivityResultEvent event) {
			int requestCode = event.getRequestCode();
			int resultCode = event.getResultCode();
			Intent data = event.getData();
			onActivityResult(requestCode, resultCode, data);
		}
	};

	private Animator.AnimatorListener likeAnimListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationEnd(Animator animator) {
			Logger.W(Logger.getTag(), "Like Animation.. done..111 ." + mBtnLike.isEnabled() + ", " + mBtnLike.isSelected());
			if (mBtnLike != null) {
				if (mBtnLike.getVisibility() != View.VISIBLE)
					mBtnLike.setVisibility(View.VISIBLE);
				mBtnLike.setEnabled(true);
				mBtnLike.setSelected(true);
				Logger.W(Logger.getTag(), "Like Animation.. done..." + mBtnLike.isEnabled() + ", " + mBtnLike.isSelected());
			}
			if (mAnimationLike != null) {
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(1000);
				// With fill-after off, the view returns to full opacity after the fade.
				fadeOut.setFillAfter(false);
				// The listener removes itself, so this end handler runs once per registration.
				mAnimationLike.removeAnimatorListener(likeAnimListener);
				mAnimationLike.addAnimatorListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animator) {
						mAnimationLike.setTag(null);
						mAnimationLike.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animator) {}

					@Override
					public void onAnimationRepeat(Animator animator) {}

					@Override
					public void onAnimationStart(Animator animator) {}
				});
				mAnimationLike.startAnimation(fadeOut);
			}
		}

		@Override
		public void onAnimationCancel(Animator animator) {}

		@Override
		public void onAnimationRepeat(Animator animator) {}

		@Override
		public void onAnimationStart(Animator animator) {}
	};

	private AdapterView.OnItemClickListener mCustomListItemSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list's tag must hold the Dialog it belongs to, since it is cast and dismissed.
			Dialog dialog = (Dialog) parent.getTag();
			Logger.W(Logger.getTag(), "Parent " + parent + ", " + id);
			dialog.dismiss();
		}
	};

	private int[] menuShare = {R.string.viewer_share_menu_community, R.string.viewer_share_menu_copy_link,
			R.string.viewer_share_menu_others};

	public Bitmap getImage() {
		return Image;
	}

	/**
	 * The options menu is enabled so the title and menu can be refreshed through
	 * invalidateOptionsMenu.
	 */
	public ViewerSkinsFragment() {
		setHasOptionsMenu(true);
	}

	public void setEditDirect(boolean directEdit) {
		bEditDirect = directEdit;
	}

	public void setOpenAdsWhenDirectEdit(boolean opened) {
		bOpenAdsWhenDirectEdit = opened;
	}

	// 저장되었다고 보여줘야 하는지 아닌지
	public void setSavedShow(boolean saved) { bSavedShow = saved; }

	// 이전 정보로 보려고 하는 경우.
	public void setPrevSkinEdit(boolean bPrev) { bPrevSkinEdit = bPrev; }

	public void titleLongPressed() {
		Logger.W(Logger.getTag(), "");
		OpenEditTitleDialog();
	}

	public void toggleExpandView() {
		// Before mRenderView is set, this does nothing.
		if (mRenderView == null)
			return;
		boolean bExpanded = mRenderView.isExpanded();
		renderViewExpand(!bExpanded);
	}

	private void renderViewExpand(boolean bExpand) {
		if (bExpand) {
			mRenderView.setExpanded(true);
			mRenderView.expand();
		} else {
			mRenderView.setExpanded(false);
			mRenderView.collapse();
			// Only collapsing resets the description expansion.
			setDescriptionExpand();
		}
	}

	private String SKIN_TITLE;
	private String SKIN_TYPE;
	private String SKIN_IMAGE_PATH;
	private String SKIN_IMAGE_PATH_CACHED;

	private void goEdit() {
		// This local array shadows the Image field and is only sent on the ViewerEditActivity
		// path.
		final byte[] Image = getImageFromDatabase(SKIN_TITLE);
		Logger.W(Logger.getTag(), "Go Edit... " + SKIN_TITLE + " :: " + SKIN_TYPE + " :: " + SKIN_IMAGE_PATH + " :: " + (Image == null ? "null" : Image.length));
		if (mContext instanceof MainActivity)
			((MainActivity) mContext).ShowIndicatorActivity(true);
		mRendererView.setVisibleCharacter(false);
		// The indicator is shown and the character hidden first. The editor is then launched 100
		// ms later on the main looper.
		guiThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if(Constants.USE_EDITOR_FULL_CHANGE) {
						// 전용 에디터를 이용하는 경우
						// 경로가 있으면 경로를 그대로 이용하고,
						// 없거나 입력 불가능한 경우 단순 바이트를 이용해서 저장한다.

						if(SKIN_IMAGE_PATH != null && !SKIN_IMAGE_PATH.startsWith("http")) {
							File fileSkin = new File(SKIN_IMAGE_PATH);
							if (!fileSkin.exists()) {
								Logger.W(Logger.getTag(), "No Skins....Exist in path :: " + SKIN_IMAGE_PATH);
								SKIN_IMAGE_PATH = null;
							}
						}
						// A local path that does not exist was nulled above. A null or http path
						// is then replaced by a temp EDIT.png built from the database bytes. If
						// those bytes do not decode, the path is passed on unchanged.
						if(SKIN_IMAGE_PATH == null || SKIN_IMAGE_PATH.startsWith("http")) {
							byte[] bytes = getImageFromDatabase(SKIN_TITLE);
							Bitmap bmpScr = BitmapUtils.getImageFromByteArray(bytes);
							if (bmpScr != null) {
								SKIN_IMAGE_PATH = BitmapUtils.StoreBitmap(bmpScr, "EDIT.png", BitmapUtils.StoreType.Temp);
							}
						}

						Intent it = new Intent(mContext, EditorActivity.class);
						it.putExtra("IMAGE_TITLE", SKIN_TITLE);
						it.putExtra("IMAGE_PATH", SKIN_IMAGE_PATH);
						it.putExtra("IMAGE_TYPE", SKIN_TYPE);
						it.putExtra("SELECTED_PART", "SKIN_FULL");
						it.putExtra("SELECTED_FACE", "FRONT");
						it.putExtra("EDIT_2ND_LAYER", false);
						it.putExtra("EXTRA_OPEN_ADS_WHEN_LOADED", bOpenAdsWhenDirectEdit);

						startActivityForResult(it, REQ_CODE_EDIT);
					} else {
						Intent intent = new Intent(mContext, ViewerEditActivity.class);
						intent.putExtra("EXTRA_IMAGE_BYTE", Image);
						intent.putExtra("EXTRA_SKIN_TITLE", SKIN_TITLE);
						intent.putExtra("EXTRA_SKIN_MODEL", SKIN_TYPE);
						startActivityForResult(intent, REQ_CODE_EDIT);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}, 100);
	}

	/**
	 * This does the same as goEdit, but synchronously, with no delay and no catch, so exceptions
	 * reach the caller.
	 */
	private void geEditWithException() {
		// 전용 에디터를 이용하는 경우
		// 경로가 있으면 경로를 그대로 이용하고,
		// 없거나 입력 불가능한 경우 단순 바이트를 이용해서 저장한다.

		if(SKIN_IMAGE_PATH != null && !SKIN_IMAGE_PATH.startsWith("http")) {
			File fileSkin = new File(SKIN_IMAGE_PATH);
			if (!fileSkin.exists()) {
				Logger.W(Logger.getTag(), "No Skins....Exist in path :: " + SKIN_IMAGE_PATH);
				SKIN_IMAGE_PATH = null;
			}
		}
		if(SKIN_IMAGE_PATH == null || SKIN_IMAGE_PATH.startsWith("http")) {
			byte[] bytes = getImageFromDatabase(SKIN_TITLE);
			Bitmap bmpScr = BitmapUtils.getImageFromByteArray(bytes);
			if (bmpScr != null) {
				SKIN_IMAGE_PATH = BitmapUtils.StoreBitmap(bmpScr, "EDIT.png", BitmapUtils.StoreType.Temp);
			}
		}

		Intent it = new Intent(mContext, EditorActivity.class);
		it.putExtra("IMAGE_TITLE", SKIN_TITLE);
		it.putExtra("IMAGE_PATH", SKIN_IMAGE_PATH);
		it.putExtra("IMAGE_TYPE", SKIN_TYPE);
		it.putExtra("SELECTED_PART", "SKIN_FULL");
		it.putExtra("SELECTED_FACE", "FRONT");
		it.putExtra("EDIT_2ND_LAYER", false);
		it.putExtra("EXTRA_OPEN_ADS_WHEN_LOADED", bOpenAdsWhenDirectEdit);

		startActivityForResult(it, REQ_CODE_EDIT);
	}

	/**
	 * This reads the edit position saved in PREF_TEMP_SKIN_INFO and reopens the editor at that
	 * part, face and canvas rectangle.
	 */
	private void goPrevSkinEdit() {
		if (mContext instanceof MainActivity) {
			((MainActivity) mContext).ShowIndicatorActivity(true);
			mRendererView.setVisibleCharacter(false);
		}

		guiThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.W(Logger.getTag(), "Go Edit. Prev skin.. " + SKIN_TITLE + " :: " + SKIN_TYPE + " :: ");
				SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
				String strPrevImagePath = pref.getString("PREF_TEMP_SKIN_PATH", null);

				if(Constants.USE_EDITOR_FULL_CHANGE) {
					// 전체 수정으로 수정
					Set<String> tempInfo = new HashSet<>(pref.getStringSet("PREF_TEMP_SKIN_INFO", new HashSet<String>()));
					HashMap<String, String> preInfo = new HashMap<>();

					Iterator itrTempInfo = tempInfo.iterator();
					while (itrTempInfo.hasNext()) {
						String strItem = (String) itrTempInfo.next();
						// Each stored item must have the form "KEY:VALUE". Only the text between
						// the first and second colon is kept as the value, and an item with no
						// colon throws here.
						String[] strKV = strItem.split(":");
						preInfo.put(strKV[0], strKV[1]);
					}

					// This flag is set before parsing, so it stays true even when the restore
					// fails.
					ViewerConstants.SKIN_UPDATED = true;
					Logger.W(Logger.getTag(), "RESTORE INFO : " + preInfo + ", PrevImage " + strPrevImagePath);

					// 정상적으로 정보를 읽어왔다면 정상적으로 액티비티로 데이터를 전달해준다.
					try {
						Intent it = new Intent(mContext, EditorActivity.class);
						it.putExtra("IMAGE_TITLE", SKIN_TITLE);
						it.putExtra("IMAGE_PATH", strPrevImagePath);
						it.putExtra("IMAGE_TYPE", SKIN_TYPE);
						it.putExtra("SELECTED_PART", preInfo.get("PART"));
						it.putExtra("SELECTED_FACE", preInfo.get("FACE"));
						// If POS_X, POS_Y, WIDTH or HEIGHT is missing, parseInt gets null and
						// throws NumberFormatException. That lands in the catch below, which shows
						// the load error and brings the character back.
						it.putExtra("POS_X", Integer.parseInt(preInfo.get("POS_X")));
						it.putExtra("POS_Y", Integer.parseInt(preInfo.get("POS_Y")));
						it.putExtra("CANVAS_WIDTH", Integer.parseInt(preInfo.get("WIDTH")));
						it.putExtra("CANVAS_HEIGHT", Integer.parseInt(preInfo.get("HEIGHT")));
						// FACE must be present. A face name containing "_2ND" turns on
						// second-layer editing.
						it.putExtra("EDIT_2ND_LAYER", preInfo.get("FACE").contains("_2ND"));
						it.putExtra("EDIT_PREVIOUS", true);
						// The four 2ND_* keys are read together, so if 2ND_POS_X is stored, the
						// other three must be stored as well.
						if (preInfo.containsKey("2ND_POS_X")) {
							// 2nd Layer 정보는 추가 되어 있을 경우에만 재 설정을 해준다.
							int[] r = new int[4];
							r[0] = Integer.parseInt(preInfo.get("2ND_POS_X"));
							r[1] = Integer.parseInt(preInfo.get("2ND_POS_Y"));
							r[2] = Integer.parseInt(preInfo.get("2ND_WIDTH"));
							r[3] = Integer.parseInt(preInfo.get("2ND_HEIGHT"));

							it.putExtra("EDIT_2ND_BG_INFO", r);
							Logger.W(Logger.getTag(), "SecondLayerEdit Restore : " + r[0] + ", " + r[1] + ", " + r[2] + ", " + r[3]);
						}
						startActivityForResult(it, REQ_CODE_EDIT);
						// The error path below runs only when a number failed to parse.
						return;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					Toast.makeText(mContext, getString(R.string.error_load_skin), Toast.LENGTH_SHORT).show();
					((MainActivity) mContext).ShowIndicatorActivity(false);
					mRendererView.setVisibleCharacter(true);
				} else {
					Intent intent = new Intent(mContext, ViewerEditActivity.class);
					intent.putExtra("EXTRA_SKIN_TITLE", SKIN_TITLE);
					intent.putExtra("EXTRA_SKIN_MODEL", SKIN_TYPE);
					intent.putExtra("EXTRA_IMAGE_PATH", strPrevImagePath);
					intent.putExtra("EXTRA_PREV_SKIN_EDIT", true);
					startActivityForResult(intent, REQ_CODE_EDIT);
				}
			}
		}, 100);
	}
	/**
	 * skinInfo must be Serializable, or the cast throws. Without a TITLE entry, the loading text
	 * is used as the section title.
	 */
	public static ViewerSkinsFragment newInstance( final Map skinInfo, String viewMode, boolean saveWardrobe) {
		ViewerSkinsFragment fragment = new ViewerSkinsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("community_viewer_skininfo", (Serializable) skinInfo);
		bundle.putString("community_viewer_mode", viewMode);
		if(skinInfo.containsKey("TITLE") == true)
			bundle.putString("section_title", String.valueOf(skinInfo.get("TITLE")));
		else
			bundle.putString("section_title", Application.getAppContext().getString(R.string.progress_loading));
		bundle.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", saveWardrobe);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_viewer_skin, container, false);
		guiThreadHandler = new Handler(Looper.getMainLooper());

		TrackingManager.instance().viewEvent("SKIN_VIEW");

		Logger.W(Logger.getTag(), "ORIENTATION TEST :: Activity Created aaaaa " + savedInstanceState);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.W(Logger.getTag(), "ORIENTATION TEST :: Activity Created " + savedInstanceState);

		InitUI();
		LoadInfo();
		updateExpandableView();

		// mViewFrom must be non-null by this point, since equals is called on it.
		if (mViewFrom.equals("FROM_SEARCH")) {
			Alert.showProgress(mContext, getString(R.string.progress_loading));
			Thread tr = new Thread() {
				public void run() {
					if (SKIN_IMAGE_PATH_CACHED == null)
						SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
					Bitmap bmp = BitmapFactory.decodeFile(SKIN_IMAGE_PATH_CACHED);
					// If the file cannot be decoded, only the progress dialog is dismissed, and
					// the title stays as loaded.
					if (bmp == null) {
						Alert.dismissProgress();
						return;
					}
					// Skins 32 pixels high are converted to the 64-pixel-high layout. This happens
					// before hashing, so the hash is taken over the same layout that was saved.
					if (bmp.getHeight() == 32) {
						bmp = BitmapUtils.transformTo64Image(bmp, SKIN_TYPE);
						Logger.W(Logger.getTag(), "Transformed to 64 : " + bmp.getHeight());
					}

					byte[] scrBuffer = BitmapUtils.convertBitmapToBytesLoseless(bmp);
					// The MD5 of the lossless bytes looks up an existing database entry for the
					// same image. When one is found, its title replaces the current one.
					String strHash = CommUtils.md5(scrBuffer);
					Map info = DatabaseManager.instance().GetSkinInfoWithHash(strHash);
					Logger.W(Logger.getTag(), "info... " + info);
					String title = SKIN_TITLE;
					if (info != null && info.containsKey("TITLE")) {
						title = String.valueOf(info.get("TITLE"));
						SKIN_TITLE = title;
					}
					final String finalTitle = title;
					guiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// This runs later on the main thread, and the fragment may have been
							// detached by then.
							if (getActivity() == null)
								return;
							mSkinInfo.put("TITLE", finalTitle);
							getArguments().putString("section_title", finalTitle);
							getActivity().invalidateOptionsMenu();
							Alert.dismissProgress();

							if (isExistTitle(finalTitle)) {
								if (!mTxtSave.isSelected()) {
									mTxtSave.setSelected(true);
									mTxtSave.setText(getString(R.string.viewer_save_as));
								}
							}

							if (mAdapter != null)
								mAdapter.notifyDataSetChanged();
						}
					});
				}
			};
			tr.start();
			// Returning here means the search path never shows the one-time saved message below.
			return;
		} else {
			getActivity().invalidateOptionsMenu();

			if (mViewFrom.contentEquals("FROM_WARDROBE")){
				if (mTxtSave != null && !mTxtSave.isSelected()) {
					mTxtSave.setSelected(true);
					mTxtSave.setText(getString(R.string.viewer_save_as));
				}
			}
			// Direct edit is skipped when the skin is to be saved on load. In that case the
			// previous-skin edit is not tried either.
			if (!mSaveWhenLoaded && bEditDirect) {
				goEdit();
			} else if (bPrevSkinEdit) {
				// Together with the 100 ms delay inside goPrevSkinEdit, the editor opens about 300
				// ms after this point.
				guiThreadHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null)
							return;
						goPrevSkinEdit();
					}
				}, 200);
			}
		}

		if(bSavedShow) {
			// The flag is cleared first, so the success message appears only once.
			bSavedShow = false;
			Alert.showSuccessMessage(mContext, getString(R.string.save_done));
		}
	}

}
