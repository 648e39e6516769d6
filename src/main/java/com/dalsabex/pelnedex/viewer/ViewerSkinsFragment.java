/*
 * Displays one skin and runs the actions on it: 3D rendering, community likes and comments, saving
 * into the local wardrobe, editing, exporting and sharing. newInstance packs the skin map and view
 * mode into the arguments. LoadInfo copies them into mSkinInfo, mViewFrom and the SKIN_* fields,
 * and most later methods branch on mViewFrom. Database, disk and network work runs on plain
 * threads, and results come back through guiThreadHandler before any view is touched. Saves go
 * through proceedToSave or the save dialogs into saveAfterGetImage, then reopen the viewer as a
 * new sub-fragment via onViewAfterSave or onEditAfterSave, while ItemAdapter draws the list below
 * the renderer from the shared mSkinInfo map.
 */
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
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import android.widget.AbsListView;
import androidx.core.view.ViewCompat;
import com.dalsabex.pelnedex.NetworkManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.SpannableString;
import android.text.Spanned;
import com.dalsabex.pelnedex.community.CommunityCommentFragment;
import com.dalsabex.pelnedex.community.CommunityViewUserListFragment;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.TextViewFixTouchConsume;
import com.dalsabex.pelnedex.utils.UsernameSpan;
import java.util.List;
import android.text.InputType;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.util.FileUtils;
import android.net.Uri;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.core.content.ContextCompat;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nex3z.flowlayout.FlowLayout;
import java.util.Hashtable;

/**
 * Shows one skin with its community info, likes, recent comments and description, and opens the
 * editor or viewer again after a save.
 * Shows one skin and drives its save, save-as, overwrite, 128x128 convert and export flows. The
 * SKIN_* fields describe the skin on screen, and the save threads may rewrite SKIN_IMAGE_PATH.
 * Shows one skin and offers share, copy link, rename, delete, export, set as template, edit,
 * unshare and report; several actions change behaviour with mViewFrom.
 */
public class ViewerSkinsFragment extends Fragment {

	private ViewerSkinsFragment mSkinsFragment;
	/**
	 * Working copy of the skin map. LoadInfo fills it from the arguments, and network loads and
	 * saves then update the same instance in place. ItemAdapter holds this instance too, so keys
	 * written here (LIKES, COMMENT_LIST, CREDIT and so on) appear after notifyDataSetChanged.
	 */
	private HashMap mSkinInfo;
	/**
	 * Returned by getImage and set to null in onDetach so the bitmap reference does not outlive
	 * the attachment.
	 */
	private Bitmap Image;
	private View mRootView;
	/**
	 * View mode that nearly every branch tests: FROM_WARDROBE, FROM_SEARCH, FROM_COMMUNITY or
	 * FROM_SKIN_STEALER. It stays null when the skin map is empty, which is why
	 * onCreateOptionsMenu checks for null before using it.
	 */
	private String mViewFrom;
	/**
	 * Full description text kept while the detail row shows a truncated copy, so
	 * setDescriptionExpand can restore it after the panel collapses.
	 */
	private String mStrDesc;

	/**
	 * Main-looper handler created in onCreateView. Worker threads and network callbacks post here
	 * before touching views, so it must exist before any of those threads complete.
	 */
	public Handler guiThreadHandler;

	private Context mContext;
	private ViewerSkinsRenderer mRendererView;
	private ListView mListView;
	private ItemAdapter mAdapter;

	/**
	 * True while a network comment load is running. It is written from worker threads, and
	 * ItemAdapter shows the progress view instead of comments while it is set.
	 */
	private boolean bLoadingComments;
	/**
	 * When set, onActivityCreated opens the editor right away unless a save-on-load is pending; in
	 * that case onSaveComplete opens it once the save has finished.
	 */
	private boolean bEditDirect; // Edit Directly After Save
	/**
	 * Passed to the editor as EXTRA_OPEN_ADS_WHEN_LOADED by goEdit and geEditWithException.
	 */
	private boolean bOpenAdsWhenDirectEdit;
	/**
	 * When set, onActivityCreated calls goPrevSkinEdit 200 ms later to reopen the editor on the
	 * state stored in preferences.
	 */
	private boolean bPrevSkinEdit;
	/**
	 * One-shot flag. onViewAfterSave sets it on the new fragment, and onActivityCreated shows the
	 * save-done message once and clears it.
	 */
	private boolean bSavedShow;
	/**
	 * Set to true in loadSkinInfoWithId when the logged-in community user id equals the skin's
	 * author id. It is never reset. It gates the unshare and edit-name-description menu items and
	 * hides the report item.
	 */
	private boolean bCreatedByMe;
	/**
	 * Once true, the description truncation listener leaves the full text in place and the more
	 * label stays hidden.
	 */
	private boolean bDescExpanded;
	/**
	 * Set by the like request's failure callback. likeAnimListener reads it when the like
	 * animation ends to decide whether the button stays selected.
	 */
	private boolean bLikeFailed;
	/**
	 * Copied from SAVE_WARDROBE_WHEN_VIEWER_OPEN. When true, LoadInfo saves the skin into the
	 * wardrobe as soon as the viewer opens.
	 */
	private boolean mSaveWhenLoaded;
	/**
	 * True when the skin is 128x128. It is set by LoadInfo's size check in wardrobe mode or by
	 * refreshAdapter from the renderer. It hides the template and convert menu items, switches the
	 * export option list and adds the 128x128 suffix to the type label.
	 */
	private boolean b128Skin = false;
	/**
	 * Tracks whether the edit-after-save interstitial was already handled. The ad branches in
	 * onEditAfterSave read and reset it.
	 */
	private boolean bShownAdsEditAfterSave = false;

	/**
	 * Request code for the editor. onActivityResult uses it to restore the indicator and renderer
	 * that goEdit and goPrevSkinEdit hid.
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
	/**
	 * Expandable panel that wraps the renderer area. Not the same object as mRendererView, which
	 * is the renderer view inside mContainer.
	 */
	private ExpandableLinearLayout mRenderView;
	private FrameLayout mContainer;
	private View leftButtons;
	private View mBtnEdit;
	private View mBtnSave;
	private View mBtnExport;
	private View mBtnShare;
	private View mBtnFullView;
	private ImageButton mBtnSupport128;
	/**
	 * Latest value passed to setUserVisibleHint. Renderer visibility requires both this flag and
	 * an expanded panel.
	 */
	private boolean isVisibleToUser;

	// Otto 로 전달된 액티비티 결과를 onActivityResult 로 넘긴다.
	private Object mActivityResultSubscriber = new Object() {
		@Subscribe
		public void onActivityResultReceived(ActivityResultEvent event) {
			int requestCode = event.getRequestCode();
			int resultCode = event.getResultCode();
			Intent data = event.getData();
			// Results arriving on the bus take the same path as direct results. The subscriber is
			// registered in onStart and unregistered in onStop, so results posted while the
			// fragment is stopped are not delivered here.
			onActivityResult(requestCode, resultCode, data);
		}
	};

	/**
	 * Attached only for the like animation: SetLike adds it before playing the like animation and
	 * removes it on the unlike path. When the animation ends, it restores the like button and then
	 * fades out the animation view.
	 */
	private Animator.AnimatorListener likeAnimListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationEnd(Animator animator) {
			Logger.W(Logger.getTag(), "Like Animation.. done..111 ." + mBtnLike.isEnabled() + ", " + mBtnLike.isSelected());
			if (mBtnLike != null) {
				if (mBtnLike.getVisibility() != View.VISIBLE)
					mBtnLike.setVisibility(View.VISIBLE);
				mBtnLike.setEnabled(true);
				// The button ends up selected unless the request has already failed. If the
				// failure arrives after the animation ends, SetLike's callback sets the selected
				// state back itself.
				mBtnLike.setSelected(!bLikeFailed);
				Logger.W(Logger.getTag(), "Like Animation.. done..." + mBtnLike.isEnabled() + ", " + mBtnLike.isSelected());
			}
			if (mAnimationLike != null) {
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(1000);
				fadeOut.setFillAfter(false);
				// Removed before the fade listener is added so that this handler does not run
				// again the next time this animator ends.
				mAnimationLike.removeAnimatorListener(likeAnimListener);
				// One-shot listener on the Lottie animator: when that animator next ends, it
				// clears the LIKE_ANIMATING tag, hides the view and removes itself.
				mAnimationLike.addAnimatorListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animator) {
						mAnimationLike.setTag(null);
						mAnimationLike.setVisibility(View.INVISIBLE);
						mAnimationLike.removeAnimatorListener(this);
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

	/**
	 * Dismisses the Dialog stored as the clicked list view's tag. The cast requires that tag to
	 * hold a Dialog.
	 */
	private AdapterView.OnItemClickListener mCustomListItemSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Dialog dialog = (Dialog) parent.getTag();
			Logger.W(Logger.getTag(), "Parent " + parent + ", " + id);
			dialog.dismiss();
		}
	};

	/**
	 * Share choices in display order. OpenShareDialog drops the community entry for community and
	 * search views, then matches the tapped row back to an action by its text.
	 */
	private int[] menuShare = {R.string.viewer_share_menu_community, R.string.viewer_share_menu_copy_link,
			R.string.viewer_share_menu_others};

	public Bitmap getImage() {
		return Image;
	}

	/**
	 * Turns on options-menu callbacks. onCreateOptionsMenu then decides per tab whether to add any
	 * items.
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

	/**
	 * Public entry point that opens the rename dialog from outside the fragment, for a long press
	 * on the title.
	 */
	public void titleLongPressed() {
		Logger.W(Logger.getTag(), "");
		OpenEditTitleDialog();
	}

	/**
	 * Flips the panel between expanded and collapsed. Does nothing before initExpandableView has
	 * bound mRenderView.
	 */
	public void toggleExpandView() {
		if (mRenderView == null)
			return;
		boolean bExpanded = mRenderView.isExpanded();
		renderViewExpand(!bExpanded);
	}

	/**
	 * setExpanded records the target state before the animated expand or collapse, so isExpanded
	 * already reports the new state while the animation runs. Collapsing also shows the full
	 * description, because the panel collapsing leaves more room for the list.
	 */
	private void renderViewExpand(boolean bExpand) {
		if (bExpand) {
			mRenderView.setExpanded(true);
			mRenderView.expand();
		} else {
			mRenderView.setExpanded(false);
			mRenderView.collapse();
			setDescriptionExpand();
		}
	}

	/**
	 * Title, model type, image location and resolved local file of the skin on screen.
	 * SKIN_IMAGE_PATH may be a URL starting with http or a file path, and the save threads may
	 * rewrite it. SKIN_IMAGE_PATH_CACHED holds what BitmapUtils.checkImageWithPath returned for
	 * the path; whichever method needs it first fills it.
	 */
	private String SKIN_TITLE;
	private String SKIN_TYPE;
	private String SKIN_IMAGE_PATH;
	private String SKIN_IMAGE_PATH_CACHED;

	/**
	 * Opens the editor after a 100 ms delay, with the renderer hidden and, in MainActivity, the
	 * activity indicator shown; onActivityResult undoes both for REQ_CODE_EDIT. The local Image
	 * bytes are read before the delay and only the ViewerEditActivity branch uses them.
	 */
	private void goEdit() {
		final byte[] Image = getImageFromDatabase(SKIN_TITLE);
		Logger.W(Logger.getTag(), "Go Edit... " + SKIN_TITLE + " :: " + SKIN_TYPE + " :: " + SKIN_IMAGE_PATH + " :: " + (Image == null ? "null" : Image.length));
		if (mContext instanceof MainActivity)
			((MainActivity) mContext).ShowIndicatorActivity(true);
		mRendererView.setVisibleCharacter(false);
		guiThreadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if(Constants.USE_EDITOR_FULL_CHANGE) {
						// 전용 에디터를 이용하는 경우
						// 경로가 있으면 경로를 그대로 이용하고,
						// 없거나 입력 불가능한 경우 단순 바이트를 이용해서 저장한다.

						if(SKIN_IMAGE_PATH != null && !SKIN_IMAGE_PATH.startsWith("http")) {
							// A local path whose file has gone is cleared so the fallback below
							// rebuilds the file from database bytes.
							File fileSkin = new File(SKIN_IMAGE_PATH);
							if (!fileSkin.exists()) {
								Logger.W(Logger.getTag(), "No Skins....Exist in path :: " + SKIN_IMAGE_PATH);
								SKIN_IMAGE_PATH = null;
							}
						}
						// URLs and missing files are replaced by a temporary EDIT.png written from
						// database bytes. Outside wardrobe mode getImageFromDatabase returns null,
						// so the path keeps its URL, or stays null, and goes to the editor as it
						// is.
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

						// startActivityForResult throws IllegalStateException when the fragment is
						// no longer attached, for example when it was removed during the 100 ms
						// delay. The catch below only prints it, so the indicator stays shown in
						// that case.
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
	 * Same path resolution and editor launch as goEdit's full-editor branch, but it runs at once
	 * with no delay, indicator or catch. An IllegalStateException from startActivityForResult
	 * reaches the caller.
	 */
	private void geEditWithException() {
		// 전용 에디터를 이용하는 경우
		// 경로가 있으면 경로를 그대로 이용하고,
		// 없거나 입력 불가능한 경우 단순 바이트를 이용해서 저장한다.

		if(SKIN_IMAGE_PATH != null && !SKIN_IMAGE_PATH.startsWith("http")) {
			// A stale file path is dropped so the database bytes are used instead.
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

		// The result comes back under REQ_CODE_EDIT, like goEdit's.
		startActivityForResult(it, REQ_CODE_EDIT);
	}

	/**
	 * Reopens the editor on the previous editing state saved in PREF_TEMP_SKIN_PATH and
	 * PREF_TEMP_SKIN_INFO. Hiding the renderer and showing the indicator happen only in
	 * MainActivity, and the launch waits 100 ms.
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
				// PREF_TEMP_SKIN_PATH names the image file to edit. Without it the editor receives
				// a null IMAGE_PATH.
				SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
				String strPrevImagePath = pref.getString("PREF_TEMP_SKIN_PATH", null);

				if(Constants.USE_EDITOR_FULL_CHANGE) {
					// 전체 수정으로 수정
					Set<String> tempInfo = new HashSet<>(pref.getStringSet("PREF_TEMP_SKIN_INFO", new HashSet<String>()));
					HashMap<String, String> preInfo = new HashMap<>();

					// Each entry is KEY:VALUE, split on ':' with only the first two pieces kept.
					// For example, "POS_X:12" maps POS_X to "12", and "PART:A:B" maps PART to "A".
					Iterator itrTempInfo = tempInfo.iterator();
					while (itrTempInfo.hasNext()) {
						String strItem = (String) itrTempInfo.next();
						String[] strKV = strItem.split(":");
						preInfo.put(strKV[0], strKV[1]);
					}

					// Marks the skin as updated, so that a RESULT_OK from the editor makes
					// onActivityResult ask the renderer to reload.
					ViewerConstants.SKIN_UPDATED = true;
					Logger.W(Logger.getTag(), "RESTORE INFO : " + preInfo + ", PrevImage " + strPrevImagePath);

					// 정상적으로 정보를 읽어왔다면 정상적으로 액티비티로 데이터를 전달해준다.
					try {
						// Integer.parseInt throws NumberFormatException for a null or non-numeric
						// value. Any absent POS_X, POS_Y, WIDTH or HEIGHT entry therefore falls
						// through to the error toast below instead of opening the editor.
						Intent it = new Intent(mContext, EditorActivity.class);
						it.putExtra("IMAGE_TITLE", SKIN_TITLE);
						it.putExtra("IMAGE_PATH", strPrevImagePath);
						it.putExtra("IMAGE_TYPE", SKIN_TYPE);
						it.putExtra("SELECTED_PART", preInfo.get("PART"));
						it.putExtra("SELECTED_FACE", preInfo.get("FACE"));
						it.putExtra("POS_X", Integer.parseInt(preInfo.get("POS_X")));
						it.putExtra("POS_Y", Integer.parseInt(preInfo.get("POS_Y")));
						it.putExtra("CANVAS_WIDTH", Integer.parseInt(preInfo.get("WIDTH")));
						it.putExtra("CANVAS_HEIGHT", Integer.parseInt(preInfo.get("HEIGHT")));
						// Second-layer editing is inferred from the face name: a FACE value
						// containing _2ND turns it on.
						it.putExtra("EDIT_2ND_LAYER", preInfo.get("FACE").contains("_2ND"));
						it.putExtra("EDIT_PREVIOUS", true);
						// The second-layer rectangle is sent only when 2ND_POS_X was saved. The
						// other three keys must then also parse, or the whole launch falls to the
						// error path.
						if (preInfo.containsKey("2ND_POS_X")) {
							// 2nd Layer 정보는 추가 되어 있을 경우에만 재 설정을 해준다.
							int[] r = new int[4];
							// Filled from 2ND_POS_X, 2ND_POS_Y, 2ND_WIDTH and 2ND_HEIGHT, in that
							// order.
							r[0] = Integer.parseInt(preInfo.get("2ND_POS_X"));
							r[1] = Integer.parseInt(preInfo.get("2ND_POS_Y"));
							r[2] = Integer.parseInt(preInfo.get("2ND_WIDTH"));
							r[3] = Integer.parseInt(preInfo.get("2ND_HEIGHT"));

							it.putExtra("EDIT_2ND_BG_INFO", r);
							Logger.W(Logger.getTag(), "SecondLayerEdit Restore : " + r[0] + ", " + r[1] + ", " + r[2] + ", " + r[3]);
						}
						startActivityForResult(it, REQ_CODE_EDIT);
						// Returning here skips the error toast that follows the catch.
						return;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// Reached only after a parse failure: shows the load error, then undoes the
					// indicator and the hidden renderer set at the start.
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
	 * Packs the skin map, view mode and save-on-open flag into the arguments; the map must be
	 * Serializable, because the cast throws otherwise. section_title falls back to the loading
	 * text when TITLE is absent, using the application context because the fragment is not
	 * attached yet. Later code rewrites section_title as the real title becomes known.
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
		// Created here so that the handler exists before onActivityCreated starts any thread that
		// posts to it.
		guiThreadHandler = new Handler(Looper.getMainLooper());

		TrackingManager.instance().viewEvent("SKIN_VIEW");

		Logger.W(Logger.getTag(), "ORIENTATION TEST :: Activity Created aaaaa " + savedInstanceState);
		return mRootView;
	}

	/**
	 * Order matters here. InitUI captures mContext. LoadInfo reads the arguments and binds
	 * buttons, list and panel. Only then can updateExpandableView run, because it needs mViewFrom,
	 * mSkinInfo and the views found in initExpandableView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.W(Logger.getTag(), "ORIENTATION TEST :: Activity Created " + savedInstanceState);

		InitUI();
		LoadInfo();
		// With an empty map LoadInfo has already queued the error alert that closes the viewer, so
		// nothing else is set up.
		if (mSkinInfo == null || mSkinInfo.size() == 0)
			return;
		updateExpandableView();

		// For search results the local title is found by image content. The image is decoded and
		// hashed, then looked up in the database, and a match replaces SKIN_TITLE. This branch
		// returns early, so bEditDirect, bPrevSkinEdit and bSavedShow are not acted on for search
		// views.
		if (mViewFrom.equals("FROM_SEARCH")) {
			Alert.showProgress(mContext, getString(R.string.progress_loading));
			Thread tr = new Thread() {
				public void run() {
					// Resolves the search URL to a local file once and reuses it through the cache
					// field.
					if (SKIN_IMAGE_PATH_CACHED == null)
						SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
					Bitmap bmp = BitmapFactory.decodeFile(SKIN_IMAGE_PATH_CACHED);
					if (bmp == null) {
						Alert.dismissProgress();
						return;
					}
					// Images only 32 pixels high are converted to the 64-high layout before
					// hashing. For example, a 64x32 file is hashed as 64x64, so it matches a
					// stored 64x64 copy.
					if (bmp.getHeight() == 32) {
						bmp = BitmapUtils.transformTo64Image(bmp, SKIN_TYPE);
						Logger.W(Logger.getTag(), "Transformed to 64 : " + bmp.getHeight());
					}

					// The hash is taken over lossless bytes of the bitmap, not over the downloaded
					// file, so two files with the same pixels give the same md5.
					byte[] scrBuffer = BitmapUtils.convertBitmapToBytesLoseless(bmp);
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
							// The fragment may have been detached while the thread ran. Without
							// this guard, getArguments and getActivity calls below would act on a
							// dead fragment.
							if (getActivity() == null)
								return;
							mSkinInfo.put("TITLE", finalTitle);
							// Updating section_title and invalidating the menu lets the toolbar
							// pick up the matched title.
							getArguments().putString("section_title", finalTitle);
							getActivity().invalidateOptionsMenu();
							Alert.dismissProgress();

							// A selected mTxtSave is the flag onSave reads: once the skin already
							// exists locally, the save button leads to Save As instead of a plain
							// save.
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
			return;
		} else {
			// Rebuilds the menu now that mViewFrom and b128Skin are known.
			getActivity().invalidateOptionsMenu();

			// Wardrobe skins already exist locally, so the save button starts as Save As.
			if (mViewFrom.contentEquals("FROM_WARDROBE")){
				if (mTxtSave != null && !mTxtSave.isSelected()) {
					mTxtSave.setSelected(true);
					mTxtSave.setText(getString(R.string.viewer_save_as));
				}
			}
			// A pending save-on-load postpones direct editing: onSaveComplete calls goEdit after
			// that save finishes. Calling goEdit here as well would open the editor before the
			// skin is stored.
			if (!mSaveWhenLoaded && bEditDirect) {
				goEdit();
			} else if (bPrevSkinEdit) {
				// Waits 200 ms and skips the call if the fragment has been detached by then.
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

		// Cleared before showing, so the message appears only once even if the activity is created
		// again.
		if(bSavedShow) {
			bSavedShow = false;
			Alert.showSuccessMessage(mContext, getString(R.string.save_done));
		}
	}



    //-------- Fragment Interface
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with onStop, so only a started fragment receives forwarded
        // activity results.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }
    @Override
    public void onStop() {
        super.onStop();

        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    /**
     * For REQ_CODE_EDIT, the indicator and renderer hidden before launch are restored whatever the
     * result code. On RESULT_OK the renderer reloads only if SKIN_UPDATED was set. A result for
     * ZEROX_SHARE_DST_PICKER_INTENT, from the edit name and description screen, reloads the
     * community info by ID.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Resut.... " + requestCode + ", " + resultCode + ", " + data + " :: "
                + ViewerConstants.SKIN_UPDATED + " :: " + mRendererView);
        if(requestCode == REQ_CODE_EDIT) {
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).ShowIndicatorActivity(false);
                mRendererView.setVisibleCharacter(true);
            }
        }

        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQ_CODE_EDIT) {
                if (ViewerConstants.SKIN_UPDATED && mRendererView != null) {
                    mRendererView.onActivityResult();
                }
            }
            else if(requestCode == ZEROX_SHARE_DST_PICKER_INTENT){
                // Passing no listener means a load failure shows a network alert and closes the
                // viewer.
                if(mSkinInfo != null && mSkinInfo.containsKey("ID")) {
                    loadSkinInfoWithId(String.valueOf(mSkinInfo.get("ID")), null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Builds the skin menu only for the fragment on the selected tab, and hides items by their
     * order value and the current view mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.W(Logger.getTag(), "Menu... get visible " + isVisibleToUser + ", " + getArguments().getInt("ROOT_TAB_IDX", -1) + " :: " + menu.size());
        // Every tab's fragment gets this callback. Only the fragment whose tab is currently
        // selected adds items, so the menu is not filled several times. An empty skin map leaves
        // mViewFrom unset while its alert closes the viewer.
        if (!isVisibleTab() || mViewFrom == null) return;

        // The whole menu resource is inflated. The loop below then hides what does not apply.
        inflater.inflate(R.menu.menu_skin_viewer, menu);

        // In wardrobe mode, items ordered below 200 show; convert_128 shows only for non-128
        // skins. Of the items at 200 or above, only export-to-photos and set-as-template show, and
        // template hides for 128 skins. In other modes, only items at 200 or above show: unshare
        // and edit-name-description need bCreatedByMe, and report hides for the author or for
        // search views.
        for (int i = 0; i < menu.size(); i++) {
            if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                if(menu.getItem(i).getOrder() >= 200){
                    menu.getItem(i).setVisible(false);
                    if(menu.getItem(i).getItemId() == R.id.item_skin_viewer_export_to_photos
                            || menu.getItem(i).getItemId() == R.id.item_skin_viewer_set_as_template) {
                        menu.getItem(i).setVisible(true);
                    }
                    if(b128Skin && menu.getItem(i).getItemId() == R.id.item_skin_viewer_set_as_template){
                        menu.getItem(i).setVisible(false);
                    }
                }else {
                    if (menu.getItem(i).getItemId() == R.id.item_skin_viewer_convert_128) {
                        if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                            if (!b128Skin)
                                menu.getItem(i).setVisible(true);
                            else
                                menu.getItem(i).setVisible(false);
                        }
                    } else
                        menu.getItem(i).setVisible(true);
                }
            } else {
                if(menu.getItem(i).getOrder() < 200){
                    menu.getItem(i).setVisible(false);
                }else{
                    boolean itemShow = true;
                    if ((menu.getItem(i).getItemId() == R.id.item_skin_viewer_unshare_from_community
                            || menu.getItem(i).getItemId() == R.id.item_skin_viewer_edit_name_and_description)
                            && !bCreatedByMe) itemShow = false;
                    else if(menu.getItem(i).getItemId() == R.id.item_skin_viewer_report_skin
                            && (bCreatedByMe||mViewFrom.equals("FROM_SEARCH")))
                        itemShow = false;
                    menu.getItem(i).setVisible(itemShow);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the selected tab's fragment reacts. Each branch logs a tracking event and opens its
     * flow, and every path returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!isVisibleTab()) return false;

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.item_skin_viewer_edit_name) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "edit_title");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenEditTitleDialog();
        }else if(id == R.id.item_skin_viewer_convert_128) {
            // Convert is ignored for skins that are already 128x128.
            if(!b128Skin) {
                OpenSaveAsAfterConvertDialog(false);

                HashMap<String, String> event = new HashMap<>();
                event.put("action", "convert128");
                TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            }
        }else if(id == R.id.item_skin_viewer_delete) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "delete_skin");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenDeleteFromWardrobeDialog();
        }else if(id == R.id.item_skin_viewer_export_to_photos) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "export_to_photo");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenExportToPhotos();
        }else if(id == R.id.item_skin_viewer_set_as_template){
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "set_as_template");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenSetAsTemplateSkin();
        }else if (id == R.id.item_skin_viewer_edit_name_and_description) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "edit_shared_skin");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION", event);
            OpenEditNameAndDescription();
        } else if (id == R.id.item_skin_viewer_unshare_from_community) {
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "unshare");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION_MORE", event);
            OpenUnShareSkinDialog();
        } else if(id == R.id.item_skin_viewer_report_skin){
            HashMap<String, String> event = new HashMap<>();
            event.put("action", "report_skin");
            TrackingManager.instance().customEvent("VIEW_SKIN_ACTION_MORE", event);
            OpenReportSkin();
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.W(Logger.getTag(), "Attached ViewerActivityFragment... " + getTag());
    }

    /**
     * Drops the bitmap reference when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(Image != null){
            Image = null;
        }
        Logger.W(Logger.getTag(), "Detached ViewerActivityFragment... " + getTag());
    }

    /**
     * Renderer visibility follows the tab's visibility, but only while the panel is expanded. A
     * collapsed panel keeps the character hidden either way.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        if(mRenderView != null && mRenderView.isExpanded()) rendererViewVisible(isVisibleToUser);
    }

    /**
     * True only when ROOT_TAB_IDX is set (not -1) and equals MainActivity's selected tab. In any
     * other host activity it is always false.
     */
    private boolean isVisibleTab(){
        int rootIdx = getArguments().getInt("ROOT_TAB_IDX", -1);
        if(rootIdx < 0) return false;

        boolean isVisible = false;
        if(getActivity() instanceof MainActivity) {
            isVisible = rootIdx == ((MainActivity) getActivity()).getSelectedTabIdx();
        }
        return isVisible;
    }

    /**
     * Captures the context used by every later method. It runs before LoadInfo, so SKIN_TITLE here
     * is whatever the field held before LoadInfo runs.
     */
    private void InitUI() {
        Logger.W(Logger.getTag(), "Init.. " + "ViewerActivityFragment... ");
        mContext = getContext();
        mSkinsFragment = this;
        if(getActivity() != null && getActivity() instanceof CommunityActivity) ((CommunityActivity) getActivity()).setTitle(SKIN_TITLE);
    }

    /**
     * Binds the panel's views and links expand and collapse to renderer visibility. A missing view
     * shows up as a NullPointerException at its first use; the exception is caught and reported
     * with a toast, and every field after that point stays unset.
     */
    private void initExpandableView(){
        try {
            mRenderView = (ExpandableLinearLayout) getView().findViewById(R.id.renderer);
            mContainer = (FrameLayout) getView().findViewById(R.id.viewer_container);
            mBtnLike = (ImageButton) getView().findViewById(R.id.btn_viewer_like);
            mTxtLike = (TextView) getView().findViewById(R.id.txt_viewer_like_count);
            mBtnComment = (ImageButton) getView().findViewById(R.id.btn_viewer_comment);
            mTxtComment = (TextView) getView().findViewById(R.id.txt_viewer_comment_count);
            mBtnPoll = (ImageButton) getView().findViewById(R.id.btn_viewer_poll);
            mBtnFullView = getView().findViewById(R.id.btn_full_view);
            leftButtons = getView().findViewById(R.id.left_controller);

            // Hidden until refreshAdapter learns that the skin is 128x128.
            mBtnSupport128 = (ImageButton) getView().findViewById(R.id.btn_support_128);
            mBtnSupport128.setVisibility(View.GONE);
            mBtnSupport128.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog always opens on tap. The do-not-show checkbox is offered only
                    // while the user has not already opted out.
                    SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                    boolean show = pref.getBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", false);
                    OpenSupport128Dialog(mContext, !show);
                }
            });

            mAnimationLike = (LottieAnimationView) getView().findViewById(R.id.animation_view_like);
            mAnimationComment = (LottieAnimationView) getView().findViewById(R.id.animation_view_comment);
            mAnimationPoll = (LottieAnimationView) getView().findViewById(R.id.animation_view_poll);

            // initLayout must run before the listener is set so the layout has measured its
            // content for expand and collapse.
            mRenderView.initLayout();
            mRenderView.setListener(new ExpandableLayoutListener() {
                final float flingGap = 100f;

                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationEnd() {

                }

                @Override
                public void onPreOpen() {

                }

                // Shows the character only if the tab is still visible and the panel is still
                // expanded when the open animation finishes.
                @Override
                public void onOpened() {
                    rendererViewVisible(isVisibleToUser && mRenderView != null && mRenderView.isExpanded());
                    Logger.W(Logger.getTag(), "OnOpened.. Expanded..View.." + isVisibleToUser);
                }
                // Hides the character before the collapse animation starts.
                @Override
                public void onPreClose() {
                    rendererViewVisible(false);
                }

                @Override
                public void onClosed() {
                    Logger.W(Logger.getTag(), "OnClosed.. Expanded..View..");
                }
            });
        }catch (NullPointerException ex){
            ex.printStackTrace();
            Toast.makeText(mContext, "Failed to initialize.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called with the renderer once it knows the skin's resolution. It copies hdSkin into b128Skin
     * and refreshes the list so the type label gains the 128x128 suffix. With a null renderer the
     * current b128Skin is kept. For 128 skins the info dialog opens unless the user opted out, and
     * the help button is shown.
     */
    public void refreshAdapter(ViewerSkinsRenderer renderer){
        if(renderer != null) {
            b128Skin = renderer.hdSkin;
            Logger.W(Logger.getTag(), "Load.. renderer... refresh"+mContainer.getChildCount()+" :: "+mRendererView.hdSkin);
            if(mAdapter != null) mAdapter.notifyDataSetChanged();
        }
        if(b128Skin) {
            SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            boolean donotshowagain = pref.getBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", false);
            if (!donotshowagain) OpenSupport128Dialog(mContext, true);
            if(mBtnSupport128 != null) mBtnSupport128.setVisibility(View.VISIBLE);
        }else{
            if(mBtnSupport128 != null) mBtnSupport128.setVisibility(View.GONE);
        }
    }

    /**
     * context must be an Activity, because the cast provides the layout inflater. requestFeature
     * has to come before setContentView, since the framework rejects window features once content
     * has been added.
     */
    private void OpenSupport128Dialog(Context context, boolean requestDoNotShow){
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_support_128, null);
        dialog.setContentView(dialogView);
        final CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.checkbox_do_not_show_again);
        // When called from the help button after an opt-out, the checkbox is hidden, so dismissing
        // cannot write the preference.
        if(!requestDoNotShow) checkbox.setVisibility(View.GONE);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The preference is written only for a visible, checked box. Once saved as true, nothing
        // here sets it back to false.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(checkbox.getVisibility() == View.VISIBLE) {
                    if (checkbox.isChecked()) {
                        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                                .putBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", checkbox.isChecked()).commit();
                    }
                }
            }
        });
        TextView msg = (TextView)dialog.findViewById(R.id.message);
        // Uses the flag-taking Html.fromHtml on API 24 and later and the older overload below
        // that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) msg.setText(Html.fromHtml(context.getString(R.string.support_128_desc), Html.FROM_HTML_MODE_COMPACT));
        else msg.setText(Html.fromHtml(context.getString(R.string.support_128_desc)));

        // WRAP_CONTENT on the window lets the dialog size to its layout instead of the default
        // dialog width.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Refreshes the panel from mSkinInfo. It runs from onActivityCreated and again after each
     * community info load. The renderer is created only on the first call, when the container is
     * empty and no renderer exists; later calls only rebind counts, like and poll state, and click
     * listeners, and each call replaces the listeners instead of adding more.
     */
    private void updateExpandableView(){

        // Like, comment and poll controls apply only to community skins, so wardrobe and search
        // views hide them.
        if(mViewFrom.contentEquals("FROM_WARDROBE") || mViewFrom.contentEquals("FROM_SEARCH")){
            leftButtons.setVisibility(View.GONE);
        }else{
            leftButtons.setVisibility(View.VISIBLE);
        }


        // Looks the container up again if initExpandableView stopped before reaching it.
        if(mContainer == null){
            mContainer = (FrameLayout) getView().findViewById(R.id.viewer_container);
        }
        // Shadows the SKIN_TITLE field with the map's current TITLE.
        if(mContainer.getChildCount() == 0 && mRendererView == null) {
            String SKIN_TITLE = String.valueOf(mSkinInfo.get("TITLE"));

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View viewerView = inflater.inflate(R.layout.viewer_renderer, mContainer, true);

            ViewerSkinsRenderer renderView = (ViewerSkinsRenderer) viewerView.findViewById(R.id.renderer);

            renderView.setEditor(viewerView.findViewById(R.id.editor));

            renderView.setProgress(viewerView.findViewById(R.id.progress_renderer));
            // Database bytes exist only in wardrobe mode. In other modes the renderer gets null
            // bytes and works from the map it is given.
            renderView.setSkinData(false, getImageFromDatabase(SKIN_TITLE), mViewFrom, mSkinInfo);
			// The renderer reports to a ViewerFragment host (onRendererReady); this fragment is none, so it sets no parent.
            mRendererView = renderView;

            Logger.W(Logger.getTag(), "Load.. renderer..." + mContainer.getChildCount() + " :: " + mRendererView);
        }

        // A liked skin cancels and hides any leftover like animation so the selected button is not
        // covered.
        if(mSkinInfo.containsKey("LIKED_BY_ME")) {
            boolean likedByMe = (boolean) mSkinInfo.get("LIKED_BY_ME");
            mBtnLike.setSelected(likedByMe);
            if(mAnimationLike != null && likedByMe){
                if(mAnimationLike.isAnimating()) mAnimationLike.cancelAnimation();
                mAnimationLike.clearAnimation();
                mAnimationLike.setVisibility(View.INVISIBLE);
            }
        }
        else mBtnLike.setSelected(false);
        // Each tap sends the opposite of the current selected state.
        mBtnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = mBtnLike.isSelected();
                SetLike(!selected);
            }
        });

        // LIKES must be stored as an Integer for this cast; loadSkinInfoWithId stores an int.
        if(mSkinInfo.containsKey("LIKES")) {
            // The second argument is true for counts above 9999. For example, 12000 passes true
            // and 500 passes false.
            int likeCount = (int) mSkinInfo.get("LIKES");
            mTxtLike.setText(CommUtils.getCountString(likeCount, likeCount > 9999));
        }else mTxtLike.setText(getString(R.string.progress_loading));
        mTxtLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSkinInfo.containsKey("ID")){
                    OpenLiker();
                }
            }
        });
        mBtnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenComment();
            }
        });
        if(mSkinInfo.containsKey("COMMENTS")) {
            int commentCount = (int) mSkinInfo.get("COMMENTS");
            mTxtComment.setText(CommUtils.getCountString(commentCount, commentCount > 9999));
        }
        else mTxtComment.setText(getString(R.string.progress_loading));
        mTxtComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSkinInfo.containsKey("ID")){
                    OpenComment();
                }
            }
        });

        // Without POLL data the poll button is disabled and its animation hidden.
        if(mSkinInfo.containsKey("POLL")) {
            boolean isPoll = (boolean) mSkinInfo.get("POLL");
            mBtnPoll.setEnabled(true);
            mBtnPoll.setSelected(isPoll);
            if(mAnimationPoll != null && isPoll){
                mAnimationPoll.setVisibility(View.INVISIBLE);
            }
        }
        else {
            mBtnPoll.setEnabled(false);
            if(mAnimationPoll != null){
                mAnimationPoll.setVisibility(View.INVISIBLE);
            }
        }
        // Wardrobe skins send their database bytes to the full view. Other modes use the
        // renderer's current bytes, and the tap does nothing while the renderer has none.
        mBtnFullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String SKIN_TITLE = String.valueOf(mSkinInfo.get("TITLE"));
                String modelName = String.valueOf(mSkinInfo.get("TYPE"));
                Intent intent = new Intent(mContext, ViewerDetailActivity.class);
                intent.putExtra("FULL_VIEW_FROM", mViewFrom);
                intent.putExtra("FULL_VIEW_MODEL", modelName);

                if(mViewFrom.equals("FROM_WARDROBE")){
                    byte[] byteImage = getImageFromDatabase(SKIN_TITLE);
                    intent.putExtra("FULL_VIEW_BYTE", byteImage);
                }else{
                    byte[] byteImage = mRendererView.getImageByte();
                    if(byteImage == null) return;
                    intent.putExtra("FULL_VIEW_BYTE", byteImage);
                }

                startActivity(intent);
            }
        });
    }


    /**
     * Receives the save result and the title actually used, which may be null on failure. It may
     * be called from a worker thread or from the main thread, so implementations here post to
     * guiThreadHandler before touching views.
     */
    public interface OnSaveListener {
        void onComplete(boolean result, String savedTitle);
    }

    /**
     * Fills mSkinInfo, mViewFrom and the SKIN_* fields from the arguments. It may start a
     * save-on-load, checks for a 128 skin in wardrobe mode, and then binds buttons, list and
     * panel. An existing mSkinInfo is kept, so a second call does not discard in-place updates.
     */
    private void LoadInfo() {
        if(mSkinInfo == null) {
            mSkinInfo = new HashMap();
            mSkinInfo.putAll((Map)getArguments().getSerializable("community_viewer_skininfo"));
        }
        Logger.W(Logger.getTag(), "Load Info :: "+mSkinInfo);

        // An empty map shows the load error and closes the viewer from the alert's completion.
        // mViewFrom stays null in that case.
        if(mSkinInfo == null || mSkinInfo.size() == 0) {
            CommUtils.MakeAlertWithCompletion(mContext, getString(R.string.error_load_skin), new CommUtils.AlertComplete() {
                @Override
                public void onComplete() {
                    finishViewer();
                }
            });
            return;
        }

        // Read before the title and path are copied, because the save below needs both.
        mSaveWhenLoaded = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);

        if(mSkinInfo.containsKey("TITLE")) {
            SKIN_TITLE = String.valueOf(mSkinInfo.get("TITLE"));
        }
        if(mSkinInfo.containsKey("URL")) {
            SKIN_IMAGE_PATH = String.valueOf(mSkinInfo.get("URL"));
        }
        if(mSkinInfo.containsKey("TYPE")) {
            SKIN_TYPE = String.valueOf(mSkinInfo.get("TYPE"));
        }

        // Save-on-load: a title that is already taken is replaced by GetTitleSaveWithPrefix. The
        // save runs with the original mode as viewFrom, while mViewFrom switches to FROM_WARDROBE
        // at once, so the rest of setup treats the screen as the wardrobe copy.
        if(mSaveWhenLoaded) {
            String skinTitle = SKIN_TITLE;
            String skinType = SKIN_TYPE;
            String skinImage = SKIN_IMAGE_PATH;
            if(DatabaseManager.instance().IsExistTitle(skinTitle)) {
                skinTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(skinTitle);
            }
            final String viewFrom = getArguments().getString("community_viewer_mode");
            // Setting this before proceedToSave's thread starts means buttons, list and menu are
            // all built in wardrobe form.
            mViewFrom = "FROM_WARDROBE";
            proceedToSave(skinTitle, skinImage, viewFrom, skinType, new OnSaveListener() {
                @Override
                public void onComplete(boolean result, String title) {
                    Logger.W(Logger.getTag(), "save complete... " + result + " :: " + title);
                    onSaveComplete(result, title);

                    // For skin-stealer saves the renderer is rebuilt with the bytes of the newly
                    // saved title. It was first created before the save finished, when the
                    // database had no entry for it. The rebuild happens only if a renderer view is
                    // already in the container.
                    if (viewFrom.contentEquals("FROM_SKIN_STEALER")) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Fire preparaing renderer..
                                if(mContainer.getChildCount() > 0) {
                                    mContainer.removeAllViews();
                                    String savedUrl = title;

                                    View _rootRenderView = LayoutInflater.from(mContext).inflate(R.layout.viewer_renderer, mContainer, true);
                                    ViewerSkinsRenderer _renderView = (ViewerSkinsRenderer) _rootRenderView.findViewById(R.id.renderer);
                                    _renderView.setEditor(_rootRenderView.findViewById(R.id.editor));
                                    _renderView.setProgress(_rootRenderView.findViewById(R.id.progress_renderer));
                                    _renderView.setSkinData(false, getImageFromDatabase(savedUrl), mViewFrom, mSkinInfo);
			// The renderer reports to a ViewerFragment host (onRendererReady); this fragment is none, so it sets no parent.
                                    mRendererView = _renderView;
                                }

                                Logger.W(Logger.getTag(), "Refresh renderer... " + mRendererView);
                            }
                        });
                    }
                }
            });
        } else {
            mViewFrom = getArguments().getString("community_viewer_mode");
        }

        try {
            // Bytes in the SKIN key are checked first, then the path; a bitmap of exactly 128x128
            // sets b128Skin. Any exception is printed and leaves b128Skin false, so a failed check
            // only costs the 128 features.
            if(mViewFrom.contentEquals("FROM_WARDROBE")) {
                Logger.W(Logger.getTag(), "check 128 Support skin " + (mSkinInfo.get("SKIN") instanceof byte[]) + " :: " + SKIN_IMAGE_PATH);
                Bitmap bitmap = null;
                if (mSkinInfo.containsKey("SKIN") && mSkinInfo.get("SKIN") instanceof byte[]) {
                    bitmap = BitmapUtils.getImageFromByteArray((byte[]) mSkinInfo.get("SKIN"));
                } else if (SKIN_IMAGE_PATH != null) {
                    bitmap = BitmapFactory.decodeFile(BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH));
                } else {
                    if (SKIN_IMAGE_PATH_CACHED == null) {
                        SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                    }
                    bitmap = BitmapFactory.decodeFile(SKIN_IMAGE_PATH_CACHED);
                }

                if (bitmap != null)
                    Logger.W(Logger.getTag(), "check 128 Support skin 128 skin.." + bitmap.getWidth() + ", " + bitmap.getHeight());

                // Only an exact 128x128 size counts. For example, 128x64 leaves the flag false.
                if (bitmap != null && bitmap.getWidth() == 128 && bitmap.getHeight() == 128) {
                    Logger.W(Logger.getTag(), "check 128 Support skin 128 skin.." + bitmap.getWidth() + ", " + bitmap.getHeight());
                    b128Skin = true;
                }

                getActivity().invalidateOptionsMenu(); // invalidate once to check option menu is needed or not
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.W(Logger.getTag(), "View From.. "+mViewFrom + " :: Save to wardrobe.."+ mSaveWhenLoaded);

        // InitList needs mViewFrom to decide on the comment row, and initExpandableView must run
        // before onActivityCreated's updateExpandableView.
        InitButtons();
        InitList();
        initExpandableView();

        // Community skins with an ID load their full details, counts and recent comments from the
        // network.
        if(mSkinInfo.containsKey("ID")) {
            if(mViewFrom.contentEquals("FROM_COMMUNITY")) {
                loadSkinInfoWithId(String.valueOf(mSkinInfo.get("ID")), null);
            }
        }
    }

    /**
     * Completion for the save-on-load. On success it adopts the saved title, refreshes the menu in
     * MainActivity, and then opens the editor if bEditDirect is set or shows the save message
     * otherwise.
     */
    private void onSaveComplete(final boolean result, final String saveTitle) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The save can finish after the user has left; the post is then skipped.
                if (getActivity() == null)
                    return;

                Alert.dismissProgress();
                if(result) {
                    SKIN_TITLE = saveTitle;
                    getArguments().putString("section_title", SKIN_TITLE);

                    if (getActivity() instanceof MainActivity)
                        getActivity().invalidateOptionsMenu();

                    if(bEditDirect) {
                        goEdit();
                    } else {
                        Alert.showSuccessMessage(mContext, getString(R.string.save_done));
                    }
                } else {
                    Alert.showErrorMessage(mContext, getString(R.string.error_save), null);
                }

            }
        });

    }
    /**
     * Binds the four action buttons. Each logs a tracking event before running its flow.
     */
    private void InitButtons() {
        mBtnEdit = getView().findViewById(R.id.btn_edit);
        mBtnSave = getView().findViewById(R.id.btn_save);
        mTxtSave = (TextView) getView().findViewById(R.id.txt_viewer_save);

        mBtnExport = getView().findViewById(R.id.btn_export);
        mBtnShare = getView().findViewById(R.id.btn_share);

        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "edit");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                // b = true makes onEdit check for a title clash first; overwrite = false keeps the
                // current view mode for the new viewer.
                onEdit(true, null, false);
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "save");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                onSave();
            }
        });

        mBtnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "export");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                onExport(true);
            }
        });

        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> _params = new HashMap<String, String>();
                _params.put("action", "share");
                TrackingManager .instance().customEvent("VIEW_SKIN_ACTION", _params);

                onShare();
            }
        });
    }

    /**
     * Builds the list under the renderer: a transparent spacer, the detail row and, outside
     * wardrobe mode, the comment row. ItemAdapter picks each row's layout from its TYPE key.
     */
    private void InitList() {
        mListView = (ListView) getView().findViewById(R.id.list_viewer);
        mAdapter  = new ItemAdapter(mContext);

        mListView.setAdapter(mAdapter);

        // Overscroll is always on so the bounce decorator below can use pulls past either end to
        // expand or collapse the panel.
        mListView.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
        ViewCompat.setNestedScrollingEnabled((mListView), true);
        // Collapses the panel when the first visible row changes from 0 to 1, that is, once the
        // spacer row scrolls off the top.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int prevFirstIdx;
            private boolean bNeedToCollapseWhenExpandDesc;
            private boolean bPrevDescExpanded = bDescExpanded;
            private boolean bCollapsed;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem != prevFirstIdx) {
                    if (prevFirstIdx == 0 && firstVisibleItem == 1) {
                        if (mRenderView.isExpanded()) {
                            mRenderView.setExpanded(true);
                            mRenderView.collapse();
                        }
                    }
                    prevFirstIdx = firstVisibleItem;
                }
            }
        });

        // A pull past the top (positive offset) expands the panel, and a push past the bottom
        // (negative offset) collapses it. Each is applied only if the panel is not already in that
        // state.
        OverScrollDecoratorHelper.setUpOverScroll(mListView);
        IOverScrollDecor decor = new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(mListView));
        decor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
            @Override
            public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
                decor.getView();
                if(offset > 0) {
                    if(!mRenderView.isExpanded()) {
                        renderViewExpand(true);
                    }
                } else if (offset < 0) {
                    if (mRenderView.isExpanded()) {
                        renderViewExpand(false);
                    }
                }
            }
        });

        // Row IDs: -1 for the spacer, 1 for details, 2 for comments.
        ArrayList<HashMap> listData = new ArrayList<>();
        HashMap item = new HashMap();
        item.put("TYPE", "EMPTY");
        item.put("ID", -1);
        listData.add(item);

        // Skin Description
        item = new HashMap();
        item.put("TYPE", "DETAIL");
        item.put("ID", 1);
        listData.add(item);

        // Comment
        if(!mViewFrom.contentEquals("FROM_WARDROBE")) {
            // Wardrobe skins have no community comments, so their list has no comment row.
            item = new HashMap();
            item.put("TYPE", "COMMENT");
            item.put("ID", 2);
            listData.add(item);
        }

        // The adapter gets the same mSkinInfo instance, so later writes to the map show on the
        // next notifyDataSetChanged.
        mAdapter.setSkinInfo(mSkinInfo);
        mAdapter.addAll(listData);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches up to two recent comments into COMMENT_LIST on a worker thread, then posts a list
     * refresh. bLoadingComments is cleared before parsing, and the refresh is posted even if
     * parsing threw.
     */
    private void loadShortCommentWithId(final String skinId) {
        bLoadingComments = true;
        new Thread() {
            @Override
            public void run() {
                NetworkManager.instance().GetComments(skinId, null, null, 2, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean result, JSONObject jsonResponse) {
                        // Cleared before the result check, so a failed request also ends the
                        // loading state. In that case COMMENT_LIST is left unchanged and no
                        // refresh is posted.
                        bLoadingComments =  false;
                        if(!result) {
                            return;
                        }
                        JSONArray commentArray;
                        try {
                            commentArray = jsonResponse.getJSONArray("data");
                            ArrayList listData = new ArrayList();
                            // Walks from the end of the array. For five comments where index 4 is
                            // filtered, indices 3 and 2 are kept.
                            for (int i = (commentArray.length() - 1); i >= 0 && listData.size() < 2; i--) { // get latest two item only..
                                HashMap tmp = new HashMap();
                                String commentId = commentArray.getJSONObject(i).getString("id");
                                JSONObject userInfo = commentArray.getJSONObject(i).getJSONObject("user");
                                // An empty user object skips the comment and does not count toward
                                // the two.
                                if(userInfo.length() == 0) {
                                    Logger.W(Logger.getTag(),i + " Skip UserInfo "+userInfo);
                                    continue;
                                }

                                String name = userInfo.optString("username");
                                String userId = userInfo.optString("userid");

                                // Avatar stays null when the user has no avatar object.
                                String avatar = null;
                                if(userInfo.has("avatar"))
                                    avatar = userInfo.getJSONObject("avatar").getString("url");
                                boolean isMe = userInfo.has("me") && userInfo.getBoolean("me");
                                String comment = commentArray.getJSONObject(i).getString("comment");
                                double created = commentArray.getJSONObject(i).getDouble("created_time");

                                // Filtered comments are skipped without counting toward the two.
                                if(CommUtils.isFilteredComment(comment)) {
                                    continue;
                                }

                                tmp.put("ID", commentId);
                                tmp.put("USER_ID", userId);
                                tmp.put("USER_AVATAR_URL", avatar);
                                tmp.put("IS_ME", isMe);
                                tmp.put("USERNAME", name);
                                tmp.put("COMMENT", comment);
                                tmp.put("CREATED", created);

                                listData.add(tmp);
                            }

                            // sort with created time
                            Collections.sort(listData, new Comparator<HashMap>() {
                                @Override
                                public int compare(HashMap lhs, HashMap rhs) {
                                    // Ascending by CREATED. The difference is cast to int, so
                                    // times 100 units apart give 100, and times less than one unit
                                    // apart compare as equal.
                                    if(lhs.containsKey("CREATED") && rhs.containsKey("CREATED")){
                                        return (int)((double)lhs.get("CREATED") - (double)rhs.get("CREATED"));
                                    } else {
                                        return 0;
                                    }
                                }
                            });

                            // Written on the worker thread. The adapter reads it only after the
                            // refresh posted below.
                            mSkinInfo.put("COMMENT_LIST", listData);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null)
                                    return;

                                if(mAdapter != null)
                                    mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }.start();
    }


    /**
     * Completion for loadSkinInfoWithId. It is called on the network callback thread, before the
     * UI refresh is posted.
     */
    public interface OnLoadInfoListener {
        public void onComplete(boolean bSuccess, Map map);
    }

    /**
     * Fetches full community info with up to two recent comments, merges it into mSkinInfo and
     * posts a UI refresh. With a listener, failures go to the listener. Without one, a failure
     * shows a network alert whose completion closes the viewer.
     */
    private void loadSkinInfoWithId(String id, OnLoadInfoListener listener) {
        bLoadingComments = true;
        new Thread() {
            public void run() {
                NetworkManager.instance().GetCommunitySkinWithIdWithComment(id, 2, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject data) {
                        // bLoadingComments is cleared on failure too, so the comment row stops
                        // showing progress.
                        if (!bSuccess) {
                            if (listener != null) {
                                listener.onComplete(false, null);
                            } else {
                                CommUtils.MakeNetworkAlertWithCompletion(mContext, data, new CommUtils.AlertComplete() {
                                    @Override
                                    public void onComplete() {
                                        finishViewer();
                                    }
                                });
                            }
                            bLoadingComments = false;
                            return;
                        }
                        try {
                            JSONObject skinInfo = data.getJSONObject("data");
                            boolean arm3px = skinInfo.optBoolean("arm3px");

                            String title = skinInfo.getString("title");
                            // Model comes from the arm width flag: arm3px true means ALEX,
                            // otherwise STEVE.
                            String type = "STEVE";
                            if (arm3px)
                                type = "ALEX";

                            boolean liked = skinInfo.optBoolean("liked_by_me");
                            String authorId = skinInfo.getJSONObject("user").optString("userid");
                            String authorName = skinInfo.getJSONObject("user").optString("username");
                            JSONObject avatar = skinInfo.getJSONObject("user").optJSONObject("avatar");
                            String avatarUrl = avatar != null ? avatar.optString("url", null) : null;
                            String description = skinInfo.optString("description");
                            int likes = skinInfo.getInt("likes");
                            int comments = skinInfo.getInt("comments");
                            // Seconds to milliseconds; for example, 1000 becomes 1,000,000. The
                            // detail row formats this value as a date.
                            long created = skinInfo.getLong("created_time") * 1000;
                            long views = skinInfo.getLong("views");
                            JSONObject credit = skinInfo.optJSONObject("credit_to");
                            // Authorship needs a valid login and a matching user id. It is only
                            // ever set to true, never back to false.
                            if (NetworkManager.instance().isValidCommunityLogIn()
                                    && authorId.contentEquals(NetworkManager.instance().getCommunityUserId())) {
                                bCreatedByMe = true;
                            }

                            // A title already known locally, from search matching or a rename, is
                            // kept. The server title only fills a missing one.
                            if (SKIN_TITLE == null) {
                                SKIN_TITLE = title;
                            }

                            // Types matter to readers: LIKES and COMMENTS are stored as Integer,
                            // and CREATED and DOWNLOADED as Long, matching the casts in
                            // updateExpandableView and ItemAdapter.
                            mSkinInfo.put("TITLE", SKIN_TITLE);
                            mSkinInfo.put("TYPE", type);
                            mSkinInfo.put("LIKED_BY_ME", liked);
                            mSkinInfo.put("UPLOADER_USER_ID", authorId);
                            mSkinInfo.put("UPLOADER_USER_NAME", authorName);
                            if (avatarUrl != null)
                                mSkinInfo.put("UPLOADER_AVATAR_URL", avatarUrl);
                            if (description != null)
                                mSkinInfo.put("DESCRIPTION", description);
                            mSkinInfo.put("LIKES", likes);
                            mSkinInfo.put("COMMENTS", comments);
                            mSkinInfo.put("CREATED", created);
                            mSkinInfo.put("DOWNLOADED", views);
                            // Stored as JSON text. The detail row parses it back to show the
                            // credited user.
                            if (credit != null) {
                                mSkinInfo.put("CREDIT", credit.toString());
                            }

                            // Without recent_comments any previous COMMENT_LIST is kept.
                            if (skinInfo.has("recent_comments")) {
                                JSONArray comment_list = skinInfo.getJSONArray("recent_comments");
                                ArrayList arrComments = new ArrayList();
                                // Walk from the newest comment and keep at most two
                                for (int i = comment_list.length() - 1; i >= 0; i--) {
                                    // Caps the list at the two newest usable comments; empty users
                                    // and filtered comments do not count.
                                    if (arrComments.size() >= 2)
                                        break;

                                    HashMap hmCmts = new HashMap();
                                    String cmt_id = comment_list.getJSONObject(i).getString("id");
                                    JSONObject userData = comment_list.getJSONObject(i).getJSONObject("user");
                                    // A comment with an empty user object is skipped.
                                    if (userData.length() == 0) {
                                        Logger.W(Logger.getTag(), i + " Skip UserInfo " + userData);
                                        continue;
                                    }
                                    String username = userData.optString("username");
                                    String userid = userData.optString("userid");
                                    String avatarUrl2 = null;
                                    if (userData.has("avatar"))
                                        avatarUrl2 = userData.getJSONObject("avatar").getString("url");
                                    boolean me = false;
                                    if (userData.has("me"))
                                        me = userData.getBoolean("me");
                                    String cmt = comment_list.getJSONObject(i).getString("comment");
                                    double updated_time = comment_list.getJSONObject(i).getDouble("created_time");
                                    if (CommUtils.isFilteredComment(cmt)) {
                                        continue;
                                    }
                                    hmCmts.put("ID", cmt_id);
                                    hmCmts.put("USER_ID", userid);
                                    hmCmts.put("USER_AVATAR_URL", avatarUrl2);
                                    hmCmts.put("IS_ME", me);
                                    hmCmts.put("USERNAME", username);
                                    hmCmts.put("COMMENT", cmt);
                                    hmCmts.put("CREATED", updated_time);
                                    arrComments.add(hmCmts);
                                }

                                // Same ascending CREATED order as loadShortCommentWithId, with the
                                // same int truncation of the difference.
                                Collections.sort(arrComments, new Comparator<HashMap>() {
                                    @Override
                                    public int compare(HashMap o1, HashMap o2) {
                                        if (o1.containsKey("CREATED") && o2.containsKey("CREATED"))
                                            return (int) ((double) o1.get("CREATED") - (double) o2.get("CREATED"));
                                        else
                                            return 0;
                                    }
                                });

                                mSkinInfo.put("COMMENT_LIST", arrComments);

                            }

                            // Cleared before the listener and the UI post, so the adapter shows
                            // comments on the refresh.
                            bLoadingComments = false;
                            // The listener runs here on the network thread, with the updated map.
                            if (listener != null) {
                                listener.onComplete(true, mSkinInfo);
                            }

                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;

                                    // Re-run now that counts, like state and CREATED are present.
                                    updateExpandableView();

                                    // Fragment Title 갱신
                                    Bundle bundle = getArguments();
                                    // The arguments' section_title is kept in step with the title
                                    // used on screen.
                                    bundle.putString("section_title", SKIN_TITLE);
                                    if (mAdapter != null) {
                                        mAdapter.setSkinInfo(mSkinInfo);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    // A title that already exists locally turns the save button
                                    // into Save As.
                                    if (isExistTitle(SKIN_TITLE)) {
                                        if (mTxtSave != null && !mTxtSave.isSelected()) {
                                            mTxtSave.setSelected(true);
                                            mTxtSave.setText(getString(R.string.viewer_save_as));
                                        }
                                    }

                                    // Shows the skin title in MainActivity's header slot.
                                    if (getActivity() instanceof MainActivity) {
                                        ((MainActivity)getActivity()).setUsername(SKIN_TITLE);
                                    }
                                    getActivity().invalidateOptionsMenu();
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Only wardrobe mode reads the database. Every other mode gets null, even when a row with this
     * title exists.
     */
    protected byte[] getImageFromDatabase(String skinTitle) {
        if (mViewFrom.equals("FROM_WARDROBE")) {
            Map skinInfo = DatabaseManager.instance().GetSkinInfo(skinTitle);
            if (skinInfo != null) {
                return (byte[]) skinInfo.get("SKIN");
            }
        }

        return null;
    }

    /**
     * Requires a community login. It plays the like or unlike animation at once and then sends the
     * request. On failure the button reverts and bLikeFailed makes likeAnimListener leave it
     * unselected. On success the count in the response replaces the displayed one.
     */
    protected void SetLike(boolean isLike) {
        if (!NetworkManager.instance().isValidCommunityLogIn()) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).OpenLoginFragment();
            } else {
                Alert.showErrorMessage(mContext, null, getString(R.string.community_login_first_message));
            }
            return;
        } else {
            final String userId = NetworkManager.instance().getCommunityUserId();
            final String skinId = String.valueOf(mSkinInfo.get("ID"));
            // String.valueOf turns a missing ID into the text null, so that case is rejected
            // together with empty IDs.
            if (skinId == null || skinId.length() == 0 || skinId.toLowerCase().contentEquals("null")) {
                return;
            }

            // Reset before each request, so an earlier failure does not affect this one.
            bLikeFailed = false;
            if (mAnimationLike != null) {
                // While the like animation plays, the button is hidden and disabled;
                // likeAnimListener brings it back when the animation ends.
                if (isLike) {
                    mBtnLike.setEnabled(false);
                    mBtnLike.setVisibility(View.INVISIBLE);
                    mAnimationLike.clearAnimation();
                    mAnimationLike.setAnimation("anim/like/data.json");
                    mAnimationLike.addAnimatorListener(likeAnimListener);
                    mAnimationLike.loop(false);
                    mAnimationLike.playAnimation();
                    // Marks a like animation in progress. The fade-out listener clears the tag.
                    mAnimationLike.setTag("LIKE_ANIMATING");

                } else {
                    // Unliking shows the unselected state at once and plays the unlike animation
                    // without the end listener.
                    mBtnLike.setEnabled(true);
                    mBtnLike.setSelected(false);
                    mAnimationLike.setVisibility(View.VISIBLE);
                    mAnimationLike.clearAnimation();
                    mAnimationLike.setAnimation("anim/unlike/data.json");
                    mAnimationLike.removeAnimatorListener(likeAnimListener);
                    mAnimationLike.loop(false);
                    mAnimationLike.playAnimation();
                    mAnimationLike.setTag(null);
                }
            } else if (mBtnLike != null) {
                mBtnLike.setEnabled(false);
            }

            // The request runs off the main thread, and its callback posts back before changing
            // views.
            new Thread() {
                public void run() {
                    NetworkManager.instance().LikeCommunitySkin(userId, skinId, isLike, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject data) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips all view updates if the user has already left the
                                    // viewer.
                                    if (getActivity() == null)
                                        return;

                                    // Re-enabled here only in the no-animation case; otherwise
                                    // likeAnimListener does it.
                                    if (mAnimationLike == null && mBtnLike != null) {
                                        if (mBtnLike.getVisibility() != View.VISIBLE)
                                            mBtnLike.setVisibility(View.VISIBLE);
                                        mBtnLike.setEnabled(true);
                                    }
                                    // On failure the button goes back to its state before the tap,
                                    // and the network alert explains the error.
                                    if (!bSuccess) {
                                        bLikeFailed = true;
                                        if (mBtnLike != null)
                                            mBtnLike.setSelected(!isLike);
                                        CommUtils.MakeNetworkAlert(mContext, data);
                                        return;
                                    }
                                    Logger.W(Logger.getTag(), "Like Skin id : " + String.valueOf(data));

                                    try {
                                        // The count in the response is read as a double with 0 as
                                        // the default, then shown as an int.
                                        JSONObject skinInfo = data.getJSONObject("data");
                                        double likes = skinInfo.optDouble("likes", 0);

                                        if (mTxtLike != null) {
                                            mTxtLike.setText(CommUtils.getCountString((int) likes, likes > 9999));
                                        }
                                        if (mBtnLike != null)
                                            mBtnLike.setSelected(isLike);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Opens comments for the skin. In MainActivity this is a sub-fragment; any other host gets
     * CommunityActivity with the skin and author ids. Without an ID nothing happens.
     */
    protected void OpenComment() {
        if (mSkinInfo.containsKey("ID")) {
            String id = String.valueOf(mSkinInfo.get("ID"));
            String authorId = String.valueOf(mSkinInfo.get("UPLOADER_USER_ID"));
            CommunityCommentFragment fragment = CommunityCommentFragment.newInstance(id, authorId);

            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).AddSubFragment(fragment);
            } else {
                Intent intent = new Intent(mContext, CommunityActivity.class);
                intent.putExtra("EXTRA_SKIN_ID", id);
                intent.putExtra("EXTRA_USER_ID", authorId);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_COMMENT");
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the list of users who liked the skin. The list type is 0 in MainActivity, and
     * USER_LIST_TYPE_LIKE for CommunityActivity.
     */
    protected void OpenLiker() {
        if (mSkinInfo.containsKey("ID")) {
            String id = String.valueOf(mSkinInfo.get("ID"));

            if (getActivity() instanceof MainActivity) {
                CommunityViewUserListFragment fragment = CommunityViewUserListFragment.newInstance(id, 0);
                ((MainActivity)getActivity()).AddSubFragment(fragment);
            } else {
                Intent intent = new Intent(mContext, CommunityActivity.class);
                intent.putExtra("EXTRA_SKIN_ID", id);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
                intent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_LIKE");
                startActivity(intent);
            }
        }
    }

    /**
     * Shows or hides the 3D character. It returns before the panel views have been bound.
     */
    public void rendererViewVisible(boolean visible) {
        if (mContainer == null)
            return;

        mRendererView.setVisibleCharacter(visible);
        Logger.W(Logger.getTag(), "Visible Hint... "
                + (mContainer != null ? (Object) mContainer.getChildCount() : "null") + " :: " + visible);
    }

    /**
     * Expands the truncated description once. It acts only while the more label is visible, and
     * then hides that label.
     */
    private void setDescriptionExpand() {
        Logger.W(Logger.getTag(), "Expand Description");
        if (mTxtMore != null && mTxtDesc != null && !bDescExpanded && mTxtMore.getVisibility() == View.VISIBLE) {
            setDescription(mTxtDesc, mStrDesc);
            bDescExpanded = true;
            mTxtMore.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null description hides the view. Text with @ or # gets a UsernameSpan on each
     * matched mention. Other text is rendered as HTML with '<' escaped and newlines turned into
     * line breaks.
     */
    private void setDescription(TextView descText, String description) {
        Logger.W(Logger.getTag(), "TEST :::: " + description);
        if (description != null && description.length() != 0) {
            descText.setVisibility(View.VISIBLE);

            // Spans are placed on the original text, so a mention keeps its exact characters.
            if (description.contains("@") || description.contains("#")) {
                List<String> links = CommUtils.getMentionLists(description);
                SpannableString spannableString = new SpannableString(description);
                for (String link : links) {
                    Logger.W(Logger.getTag(), "Links " + link);
                    int idx = -1;
                    // Finds every occurrence of each mention, starting each search one character
                    // after the previous match.
                    while ((idx = description.indexOf(link, idx + 1)) != -1) {
                        // An occurrence gets a span only when isContainBreaker accepts the
                        // position just after it. Otherwise the search moves on to the next
                        // occurrence.
                        if (!CommUtils.isContainBreaker(description, idx + link.length())) {
                            continue;
                        }
                        spannableString.setSpan(new UsernameSpan(link, mContext), idx, idx + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                descText.setText(spannableString);
                descText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            } else {
                Logger.W(Logger.getTag(), "TEST :::: none...");
                // Escaping '<' stops user text from being read as markup. For example, "a<b"
                // followed by a newline and "c" becomes "a&lt;b<br/>c".
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    descText.setText(Html.fromHtml(description.replaceAll("<", "&lt;").replaceAll("\n", "<br/>"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    descText.setText(Html.fromHtml(description.replaceAll("<", "&lt;").replaceAll("\n", "<br/>")));
                }
            }
            // Runs after the text is set, so URLs in both branches open in the app's custom web
            // view.
            CommUtils.setUrlSpanCustomWebview(descText);
        } else {
            descText.setVisibility(View.GONE);
        }
    }

    /**
     * Wardrobe skins go straight to the editor. Other skins are saved first: with b true, a title
     * clash opens the overwrite or new-name dialog; with b false, as called after a save dialog,
     * the given title is stored without a check. onEditAfterSave then opens a new viewer that
     * saves and edits.
     */
    private void onEdit(boolean b, String title, boolean overwrite) {
        if (mViewFrom.contentEquals("FROM_WARDROBE")) {
            goEdit();
        } else {
            if (b) {
                if (title == null)
                    title = SKIN_TITLE;
                if (isExistTitle(title)) {
                    OpenAlreadyExistSkinDialog(true);
                    return;
                }

                mSkinInfo.put("TITLE", title);
            } else {
                // An unchanged title is left as it is; a different one replaces TITLE.
                if (title != null) {
                    if (mSkinInfo.containsKey("TITLE") && String.valueOf(mSkinInfo.get("TITLE")).contentEquals(title)) {

                    } else {
                        mSkinInfo.put("TITLE", title);
                    }
                }
            }

            // overwrite tells the new viewer the skin is already stored locally.
            onEditAfterSave(mSkinInfo, overwrite);
        }
    }

    /**
     * Works only in MainActivity. It opens a fresh viewer that saves on open unless overwrite is
     * set, and that edits directly. Search skins with a missing or default title get a generated
     * name first. Free builds may show an interstitial, and when it shows, the fragment is added
     * from the ad's completion.
     */
    private void onEditAfterSave(Map skinInfo, boolean overwrite) {
        if (getActivity() instanceof MainActivity) {
            // Counts a community download once per skin id before the copy is made.
            sendDownloadFlag();
            String from = mViewFrom;
            // An already stored skin opens in wardrobe mode, with saveWardrobe false so it is not
            // saved a second time.
            if (overwrite)
                from = "FROM_WARDROBE";

            Logger.W(Logger.getTag(), "Save... overwrite " + from + " :: " + skinInfo);
            HashMap itemData = new HashMap();
            itemData.putAll(skinInfo);
            // The default search title is replaced, for example an empty title becomes
            // GetTitleSaveWithPrefix of the search prefix.
            if (from.contentEquals("FROM_SEARCH")) {
                String title = null;
                if (skinInfo.containsKey("TITLE"))
                    title = String.valueOf(skinInfo.get("TITLE"));
                if (title == null || title.length() == 0 || title.equalsIgnoreCase(getString(R.string.download_from_skin_search_title)))
                    title = DatabaseManager.instance().GetTitleSaveWithPrefix(getString(R.string.prefix_title_from_search));

                itemData.put("TITLE", title);
            }
            // !overwrite sets SAVE_WARDROBE_WHEN_VIEWER_OPEN, so the new viewer saves on open only
            // when the skin is not already stored.
            ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(itemData, from, !overwrite);
            // Direct edit makes the new viewer open the editor once its save completes, or at once
            // when nothing needs saving.
            fragment.setEditDirect(true);

            if (!Constants.PRO_VERSION) {
                final Activity activity = getActivity();
                if (!bShownAdsEditAfterSave) {
                    // When the ad shows, this method returns and the completion adds the fragment
                    // only if it reports true. When no ad shows, the fragment is added right
                    // below.
                    if (adsCheckAndShowWitherListener(0, new AdsManager.Complete() {
                        @Override
                        public void onComplete(boolean bIsShown) {
                            try {
                                if (bIsShown) {
                                    ((MainActivity) activity).AddSubFragment(fragment);
                                } else {
                                    // Reset on a false completion so the next attempt checks for
                                    // an ad again.
                                    bShownAdsEditAfterSave = false;
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                bShownAdsEditAfterSave = true;
                            }
                        }
                    })) {
                        return;
                    }
                    ((MainActivity) activity).AddSubFragment(fragment);
                } else {
                    ((MainActivity) activity).AddSubFragment(fragment);
                    // Reset so that the next attempt checks for an ad again.
                    bShownAdsEditAfterSave = false;
                }
            } else {
                ((MainActivity) getActivity()).AddSubFragment(fragment);
            }
        }
    }

    /**
     * Opens a new viewer in MainActivity for the saved skin. It shows the save message once, and
     * skips the save-on-open when overwrite is set.
     */
    private void onViewAfterSave(Map skinInfo, boolean overwrite) {
        if (getActivity() instanceof MainActivity) {
            String from = mViewFrom;
            if (overwrite)
                from = "FROM_WARDROBE";

            ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(skinInfo, from, !overwrite);
            // The new viewer shows the save-done message once in onActivityCreated.
            fragment.setSavedShow(true);
            try {
                ((MainActivity) getActivity()).AddSubFragment(fragment);
            } catch (Exception e) {
                e.printStackTrace();
                ((MainActivity) getActivity()).AddSubFragment(fragment);
            }

        }
    }


	/**
	 * Wardrobe skins always use Save As. In other modes, a title clash or an already selected save
	 * button also opens Save As. Otherwise the skin is saved under its title and, on success,
	 * reopened in wardrobe mode under the saved title.
	 */
	private void onSave() {
		if (mViewFrom.contentEquals("FROM_WARDROBE")) {
			OpenSaveAsDialog(false);
			return;
		}

		String customTitle = SKIN_TITLE;
		String skinImagePath = SKIN_IMAGE_PATH;
		String customType = SKIN_TYPE;

		// 이미 동일한 타이틀이 있다면
		boolean bExistTitle = DatabaseManager.instance().IsExistTitle(customTitle);
		// Search skins skip the clash check and take a generated title when theirs is empty or the
		// default search title.
		if(mViewFrom.contentEquals("FROM_SEARCH")) {
			if(customTitle == null || customTitle.length() == 0
					|| customTitle.equalsIgnoreCase(getString(R.string.download_from_skin_search_title))){
				customTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(getString(R.string.prefix_title_from_search));
			}

			Logger.W(Logger.getTag(), "Save...Search false, " + customTitle);
			bExistTitle = false;
		}

		Logger.W(Logger.getTag(), "Save... " + bExistTitle + ", " + bExistTitle + "::" + customTitle);

		// A selected save button means the skin was already saved in this viewer, so the user
		// chooses a new name.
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

		// Runs on the main thread; proceedToSave does the work on its own thread and shows the
		// saving progress.
		proceedToSave(exportTitle, exportPath, exportFrom, exportType,
				new OnSaveListener() {
					@Override
					public void onComplete(final boolean bSuccess, final String title) {
						guiThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if(getActivity() == null){
									return;
								}

								Alert.dismissProgress();

								// Success marks the button as Save As and reopens the viewer on
								// the stored copy.
								if (bSuccess) {
									if(!mTxtSave.isSelected()) {
										mTxtSave.setSelected(true);
										mTxtSave.setText(getString(R.string.viewer_save_as));
									}

									HashMap infoMap = new HashMap();
									infoMap.putAll(mSkinInfo);
									infoMap.put("TITLE", title);

									// true opens the copy in wardrobe mode without saving it
									// again.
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

	/**
	 * Free builds first try an export interstitial when isTry is set. If one shows, the export
	 * resumes from its completion with isTry false, so the ad is not offered twice. The normal
	 * option list passes the row index on: 1 means the on-device route, anything else the web
	 * upload.
	 */
	private void onExport(boolean isTry) {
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

		// 128 skins use their own option list.
		if (b128Skin) {
			new MaterialDialog.Builder(mContext).title(R.string.export_dialog_title)
					.items(R.array.export_to_minecraft_option_list_pe)
					.itemsCallback(new MaterialDialog.ListCallback() {
						public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
							// Whatever row is picked in this list, the on-device route is used.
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
							// The row index is the version argument, for example row 0 for the web
							// upload and row 1 for the on-device route.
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
	 * Null or empty titles always count as not existing.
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
	 * Decodes the resolved local file and asks the database whether the row with this title holds
	 * the same image. Returns false when the title or path is empty.
	 */
	private boolean isSameSkin(String skinImagePath, String title) {
		if (title != null && title.length() > 0 && skinImagePath != null && skinImagePath.length() > 0) {
			// Reuses the resolved file and stores it for later callers.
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
	 * Asks for a new title, prefilled with SKIN_TITLE. A taken title shows an alert whose
	 * completion reopens this dialog. Otherwise the save runs on a worker thread, and success
	 * reopens the viewer in wardrobe mode, or continues to edit when isEdit is set.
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
						// Checked against the database before any work starts, so duplicates never
						// reach saveAfterGetImage.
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

							new Thread() {
								@Override
								public void run() {
									// Credit found for the current mode is embedded as meta text
									// and stored as the row's DESC.
									HashMap creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
									String meta = null;
									if(creditInfo != null)
										meta = BitmapUtils.getMetaString(creditInfo);

									final Bitmap exportImage;
									// Without a path, the current database row supplies both the
									// path and the bitmap.
									if(SKIN_IMAGE_PATH == null) {
										Map dbInfo = DatabaseManager.instance().GetSkinInfo(SKIN_TITLE);
										// This assignment changes the field for every later method
										// of this viewer.
										SKIN_IMAGE_PATH = String.valueOf(dbInfo.get("PATH"));
										exportImage = BitmapUtils.getImageFromByteArray((byte []) dbInfo.get("SKIN"));
									}else{
										exportImage = null;
									}

									final HashMap infoMap = new HashMap();
									infoMap.putAll(mSkinInfo);

									// With exportImage null, saveAfterGetImage resolves the image
									// from the SKIN_IMAGE_PATH field itself.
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
														// isEdit opens the editor on the saved title with
														// overwrite, so no second save happens.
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
	 * Same flow as OpenSaveAsDialog, but the image always comes from the current database row and
	 * is scaled to 128x128 with filtering off. For example, a 64x64 skin turns each pixel into a
	 * 2x2 block. The default title is the current title with " 128x128" appended.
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
							// Free builds may show an interstitial here, chosen by the convert
							// ratio stored in preferences (0 when unset). The save continues
							// whether or not the ad shows.
							if(!Constants.PRO_VERSION) {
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

									// Reads the current wardrobe row; the convert menu item is
									// shown only in wardrobe mode.
									Map dbInfo = DatabaseManager.instance().GetSkinInfo(SKIN_TITLE);
									SKIN_IMAGE_PATH = String.valueOf(dbInfo.get("PATH"));
									Bitmap image = BitmapUtils.getImageFromByteArray((byte []) dbInfo.get("SKIN"));

									final String exportPath = SKIN_IMAGE_PATH;

									final HashMap infoMap = new HashMap();
									infoMap.putAll(mSkinInfo);

									// Nearest-pixel scaling keeps hard pixel edges instead of
									// blending neighbours.
									image = Bitmap.createScaledBitmap(image, 128, 128, false);
									final Bitmap exportImage = image;
									byte []byteSkin = BitmapUtils.convertBitmapToBytesLoseless(image);
									// Puts the scaled bytes in the map so that the reopened
									// viewer's 128 check, which reads SKIN bytes first, detects
									// the new size.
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
	 * Offers three choices when the title exists: overwrite updates the existing row under
	 * SKIN_TITLE, a new name opens Save As, and cancel closes the dialog.
	 */
	private void OpenAlreadyExistSkinDialog(final boolean isEdit){
		new MaterialDialog.Builder(mContext)
				.content(R.string.dialog_exist_skin_desc)
				.contentColorRes(R.color.warm_grey)
				.positiveText(R.string.dialog_exist_skin_overwrite)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// The overwrite runs on a worker thread with bUpdate true, so the row is
						// updated instead of inserted and no ad is shown.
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

								// Uses the current title and path, so the existing row is replaced
								// by this image.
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

													// After an overwrite, editing continues under the
													// same title without another save.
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
						// Reuses the Save As flow, carrying isEdit through.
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
	 * Needs storage permission. It picks a bitmap from database bytes, then SKIN_IMAGE_PATH, then
	 * the resolved cached file, and saves it to the gallery as custom.png. It then opens the
	 * export help screen; if no bitmap is found it shows an error toast.
	 */
	private void OpenCheckExistMCPEDialog(){
		if(!FileUtils.ensureStoragePermission(getActivity()))
			return;

		Logger.W(Logger.getTag(), "Open Ckeck.. export.. " + SKIN_IMAGE_PATH + " :: " + SKIN_IMAGE_PATH_CACHED + " :: " + SKIN_TITLE);

		// Starts null; each source below is tried only while no bitmap has been found yet.
		Bitmap bitmap = null;

		// push to the gallery
		if (SKIN_TITLE != null && SKIN_TITLE.length() > 0) {
			// Database bytes exist only in wardrobe mode.
			byte[] byteImage = getImageFromDatabase(SKIN_TITLE);

			if (byteImage != null && bitmap == null) {
				bitmap = BitmapUtils.getImageFromByteArray(byteImage);
			}
		}

		// A local file path decodes directly; a URL fails to decode here and falls to the resolved
		// file below.
		if(bitmap == null && SKIN_IMAGE_PATH != null && SKIN_IMAGE_PATH.length() > 0){
			bitmap = BitmapFactory.decodeFile(SKIN_IMAGE_PATH);
		}

		// Last resort: the resolved local copy, which is also stored in the cache field.
		if(bitmap == null){
			String checkImagePath = SKIN_IMAGE_PATH_CACHED;
			if(checkImagePath == null) {
				checkImagePath = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
				SKIN_IMAGE_PATH_CACHED = checkImagePath;
			}

			bitmap = BitmapFactory.decodeFile(checkImagePath);
		}

		if (bitmap != null) {
			// The gallery copy gives the help screen's steps a file to use.
			String resultPath = BitmapUtils.SaveImageToGallery(mContext, mContext.getContentResolver(), bitmap, "custom.png", null);

			Logger.W(Logger.getTag(), "Export to photo... " + resultPath);

			// false is passed as EXIST_CURRENT_SKIN.
			GoExportMinecraftHelp(false);
		} else {
			Toast.makeText(mContext, R.string.error_export_to_minecraft, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the export help screen with the path and type. Image bytes are attached only when
	 * there is no path: decoded from the resolved file when possible, otherwise from the database.
	 */
	private void GoExportMinecraftHelp(boolean existCurrentSkin){
		try {
			Intent intent = new Intent(mContext, ExportToMCPEViewerActivity.class);
			// With an empty path, the image travels as bytes instead of a path.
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

			// Sent even when null, with the bytes above carrying the image in that case.
			intent.putExtra("IMAGE_PATH", SKIN_IMAGE_PATH);
			intent.putExtra("IMAGE_TYPE", SKIN_TYPE);
			intent.putExtra("EXIST_CURRENT_SKIN", existCurrentSkin);
			startActivity(intent);
		}catch (IllegalStateException e){
			e.printStackTrace();
			// If the screen cannot be started because the fragment is detached, the export_done
			// toast is shown instead.
			Toast.makeText(mContext, R.string.export_done, Toast.LENGTH_SHORT).show();
		}
	}



    private void ExportMineCraftToVersion(final int nVersion) // 1 : MCPE, otherwise : export through the web page
    {
        // The on-device route needs no upload.
        if (nVersion == 1) {
            OpenCheckExistMCPEDialog();
            return;
        }

        // The web route resolves a local file, makes sure it is stored as export.png in export
        // storage, uploads it, and opens the export page with the uploaded location filled in.
        Alert.showProgress(mContext, getString(R.string.progress_processing));

        final Context context = mContext;
        Thread thread = new Thread() {
            public void run() {
                try {
                    String scaleImage;
                    // Reuses or fills the resolved-file cache.
                    if (SKIN_IMAGE_PATH_CACHED == null) {
                        scaleImage = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                        SKIN_IMAGE_PATH_CACHED = scaleImage;
                    } else scaleImage = SKIN_IMAGE_PATH_CACHED;

                    // 스킨스틸러 일때는, Tile 이 없다. uri 를 직접
                    String localSavedFileName = "export.png";
                    // When nothing resolves, for example a skin-stealer image with no local file,
                    // the database bytes for the title are written out as export.png.
                    if (scaleImage == null && SKIN_TITLE != null && SKIN_TITLE.length() > 0) {
                        byte[] imageByte = getImageFromDatabase(SKIN_TITLE);
                        Bitmap saveBitmap = BitmapUtils.getImageFromByteArray(imageByte);

                        scaleImage = BitmapUtils.StoreBitmap(saveBitmap, localSavedFileName, BitmapUtils.StoreType.Export);
                    }

                    // Any resolved file not already named export.png is re-stored under that name,
                    // so the upload always sends the export copy.
                    if (scaleImage != null && scaleImage.endsWith(localSavedFileName) == false) {
                        Bitmap bitmap = BitmapFactory.decodeFile(scaleImage);
                        scaleImage = BitmapUtils.StoreBitmap(bitmap, localSavedFileName, BitmapUtils.StoreType.Export);
                    }


                    // With no file at all, the progress is closed and an export error is shown.
                    if (scaleImage != null) {
                        // false is passed as UploadMedia's second argument here, while
                        // OpenShareVia passes true.
                        NetworkManager.instance().UploadMedia(scaleImage, false, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, final JSONObject json) {
                                guiThreadHandler.post(new Runnable() {
                                    public void run() {
                                        Alert.dismissProgress();

                                        // Progress is dismissed before this guard, so it closes
                                        // even if the user has left.
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        if (bSuccess == false) {
                                            Logger.W(Logger.getTag(), "Upload error ");
                                            Alert.showErrorMessage(context, getString(R.string.error_export_to_minecraft), null);

                                            return; // fail
                                        }

                                        try {
                                            String result = json.getString("RESULT");

                                            Logger.W(Logger.getTag(), "Upload Result " + result);

                                            // The uploaded location is URL-encoded before it goes
                                            // into the page address.
                                            result = NetworkManager.instance().encodeURL(result);

                                            // Built-in page address, used when the config gives no
                                            // usable one.
                                            String exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;

                                            // A config export.url containing [URL] is used with
                                            // the encoded result in place of [URL]. For example, a
                                            // template ending in ?u=[URL] with result abc ends in
                                            // ?u=abc. A config without [URL], missing keys or
                                            // invalid JSON falls back to the built-in address.
                                            String config = NetworkManager.instance().GetConfig();
                                            try {
                                                JSONObject configJson = new JSONObject(config);
                                                exportPageCommand = configJson.optJSONObject("export").getString("url");

                                                if (exportPageCommand.contains("[URL]")) {
                                                    exportPageCommand = exportPageCommand.replace("[URL]", result);
                                                } else {
                                                    exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();

                                                exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                exportPageCommand = "https://my.minecraft.net/profile/skin/remote?url=" + result;
                                            }

                                            Logger.W(Logger.getTag(), "Encode Url " + exportPageCommand);

                                            // Opens the page in whatever app handles ACTION_VIEW
                                            // for that address.
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(exportPageCommand));
                                            startActivity(browserIntent);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        });
                    } else {
                        // Posted so the dismissal and the error run on the main thread.
                        guiThreadHandler.post(new Runnable() {
                            public void run() {
                                Alert.dismissProgress();
                                Alert.showErrorMessage(context, getString(R.string.error_export_to_minecraft), null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }


    /**
     * Counts a community download once per skin id on this device. It returns early for any
     * non-null mode other than FROM_COMMUNITY and for skins without an ID.
     */
    private void sendDownloadFlag() {
        // 다운로드 카운트..
        if (mViewFrom != null && mViewFrom.equals("FROM_COMMUNITY") == false)
            return;

        // Without an ID there is nothing to count.
        if (mSkinInfo.containsKey("ID") == false)
            return;

        String skinId = String.valueOf(mSkinInfo.get("ID"));
        if (skinId == null || skinId.length() <= 0) return;

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // Copied before adding, because the set returned by getStringSet must not be modified in
        // place.
        Set<String> openedIdSet = new HashSet<String>(pref.getStringSet("PREF_CHECK_DUP_VIEW_ID", new HashSet<String>()));
        // An id already in the set has been counted before, so no request is sent.
        if (openedIdSet.contains(skinId)) return;

        final String fSkinId = skinId;
        // The count request runs on its own thread, and its result is not read.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Logger.W(Logger.getTag(), "Skin Open count update " + fSkinId);
                NetworkManager.instance().OpenSkin(fSkinId);
            }
        };
        thread.start();

        // The id is stored right after the request starts, whatever its outcome.
        openedIdSet.add(skinId);
        pref.edit().putStringSet("PREF_CHECK_DUP_VIEW_ID", openedIdSet).commit();
    }

    /**
     * Shows saving progress and saves on a worker thread. A missing path, mode or type reports
     * failure with a null title. Wardrobe saves reuse the existing file. Search and skin-stealer
     * saves take a generated title on a clash. Community saves embed credit meta, fetching the
     * skin info first if needed.
     */
    private void proceedToSave(final String saveTitle, final String path,
                               final String viewFrom, final String type, final OnSaveListener listener) {

        // Counts a community download before saving.
        sendDownloadFlag();

        // save
        Alert.showProgress(mContext, getString(R.string.progress_saving));

        Thread thread = new Thread() {
            @Override
            public void run() {
                // The listener gets a null title in this case, and callers must accept that.
                if (path == null || viewFrom == null || type == null) {
                    Logger.W(Logger.getTag(), "Save.. Error......");
                    listener.onComplete(false, null);
                    return;
                }

                Logger.W(Logger.getTag(), "Save Proceed.." + saveTitle + ", From : " + viewFrom + ", " + path);
                String renamedTitle = null;
                // Saving from the wardrobe copies an existing local skin, so no image download is
                // needed.
                if (viewFrom.equals("FROM_WARDROBE")) // exist in local;
                {
                    Logger.W(Logger.getTag(), "Save as... " + saveTitle);

                    saveAfterGetImage(saveTitle, path, null, false, type, null, listener);
                    return;
                }

                // Search and skin-stealer saves take a generated title from the search prefix only
                // when the given title is taken.
                if (viewFrom.equals("FROM_SEARCH") || viewFrom.equals("FROM_SKIN_STEALER")) {
                    final String prefix = getString(R.string.prefix_title_from_search);
                    if (isExistTitle(saveTitle)) {
                        renamedTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(prefix);
                    }
                } else if (viewFrom.equals("FROM_COMMUNITY") && mSkinInfo != null && mSkinInfo.size() > 0
                        && mSkinInfo.containsKey("ID")) {
                    // Community saves embed credit meta built from the skin's title, model, id and
                    // uploader name.
                    final String skinId = String.valueOf(mSkinInfo.get("ID"));

                    final HashMap creditInfo = getCreditInfo(mSkinInfo, viewFrom);

                    // Incomplete credit fetches the full info first and then saves from the
                    // listener. If the fetch fails or credit is still incomplete, the listener
                    // passed to proceedToSave is not called.
                    if (creditInfo == null) {
                        // load info..
                        loadSkinInfoWithId(skinId, new OnLoadInfoListener() {
                            @Override
                            public void onComplete(boolean bSuccess, Map skinInfo) {
                                // Built from the freshly loaded map, which is the same mSkinInfo
                                // instance.
                                HashMap creditInfo = getCreditInfo(skinInfo, viewFrom);

                                if (creditInfo != null) {
                                    String meta = BitmapUtils.getMetaString(creditInfo);

                                    Logger.W(Logger.getTag(), "Write meta...loaded.. save.. " + saveTitle + "] :: " + creditInfo + " :: " + BitmapUtils.getMetaString(creditInfo));

                                    // add to wardrobe
                                    BitmapUtils.getCachedImageFromURIWithListener(mContext, path, new BitmapUtils.OnLoadListener() {
                                        @Override
                                        public void onLoadFinished(boolean bSuccess, Bitmap bitmap) {
                                            Logger.W(Logger.getTag(), "Load from cache.." + bSuccess);
                                            if (bSuccess) {
                                                // The image comes from the cached copy of the skin's
                                                // URI; without it the save shows a load error.
                                                saveAfterGetImage(saveTitle, path, bitmap, false, type, meta, listener);
                                            } else {
                                                Alert.showErrorMessage(mContext, getString(R.string.error), getString(R.string.error_load_skin));
                                            }
                                        }
                                    });

                                }
                            }
                        });
                    } else {
                        // Credit is already complete, so the save goes ahead with the meta text.
                        final String metaString = BitmapUtils.getMetaString(creditInfo);
                        final String fSaveTitle = saveTitle;
                        Logger.W(Logger.getTag(), "Write meta...exist.. save.. " + saveTitle + "] :: " + creditInfo + " :: " + BitmapUtils.getMetaString(creditInfo));

                        BitmapUtils.getCachedImageFromURIWithListener(mContext, path, new BitmapUtils.OnLoadListener() {
                            @Override
                            public void onLoadFinished(boolean bSuccess, Bitmap bitmap) {
                                Logger.W(Logger.getTag(), "Load from cache.." + bSuccess);

                                if (bSuccess) {
                                    saveAfterGetImage(fSaveTitle, path, bitmap, false, type, metaString, listener);
                                } else {
                                    Alert.showErrorMessage(mContext, getString(R.string.error), getString(R.string.error_load_skin));
                                }
                            }
                        });
                    }
                    // Community saves finish inside the callbacks above, so the generic path below
                    // is skipped.
                    return;
                }

                Logger.W(Logger.getTag(), "Renamed : " + renamedTitle);

                // The generated name is used only when one was made.
                final String title = (renamedTitle == null) ? saveTitle : renamedTitle;
                // Generic path for search and skin-stealer saves, and for community skins without
                // an ID.
                BitmapUtils.getCachedImageFromURIWithListener(mContext, path, new BitmapUtils.OnLoadListener() {
                    @Override
                    public void onLoadFinished(boolean bSuccess, Bitmap bitmap) {
                        Logger.W(Logger.getTag(), "Load from cache.." + bSuccess);
                        if (bSuccess) {
                            saveAfterGetImage(title, path, bitmap, false, type, null, listener);
                        } else {
                            // A failed image load reports failure to the listener when there is
                            // one, and shows an error otherwise.
                            if (listener != null) {
                                listener.onComplete(false, null);
                            } else {
                                Alert.showErrorMessage(mContext, getString(R.string.error), getString(R.string.error_load_skin));
                            }

                        }
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Builds the database row (TITLE, SKIN bitmap, PATH when resolved from disk, TYPE, SEQ 0, DESC
     * when given) and updates or inserts it. Free-build inserts go through an interstitial check
     * on the main thread; this method then returns early and the listener is called from
     * InsertSkinWithData or the ad completion.
     */
    private void saveAfterGetImage(String saveTitle, String path, Bitmap image, boolean bUpdate, String type,
                                   String desc, final OnSaveListener listener) {
        // Each save builds a new map, so mSkinInfo is not changed here.
        final Map newSkinInfo = new HashMap();
        newSkinInfo.put("TITLE", saveTitle);

        // A bitmap supplied by the caller is used directly.
        if (image != null)
            newSkinInfo.put("SKIN", image);

        // Without a bitmap, the image comes from the resolved file or, failing that, from the
        // database.
        if (image == null) {
            String cachedPath = null;
            Bitmap savedBitmap = null;

            // from internet..;
            if (path != null && path.length() > 0) {
                // Resolved from the SKIN_IMAGE_PATH field through the cache, not from the path
                // argument.
                cachedPath = SKIN_IMAGE_PATH_CACHED;
                if (cachedPath == null) {
                    cachedPath = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                    SKIN_IMAGE_PATH_CACHED = cachedPath;
                }
            }

            savedBitmap = BitmapFactory.decodeFile(cachedPath);

            // If no file decodes, the database bytes for the current title are written to a
            // temporary temp_save.png, whose path becomes the row's PATH.
            if (savedBitmap == null && SKIN_TITLE != null) {
                byte[] imageByte = getImageFromDatabase(SKIN_TITLE);
                savedBitmap = BitmapUtils.getImageFromByteArray(imageByte);
                if (savedBitmap != null) {
                    final String localTempPath = BitmapUtils.StoreBitmap(savedBitmap, "temp_save.png", BitmapUtils.StoreType.Temp);

                    cachedPath = localTempPath;
                }
            }

            // PATH is the resolved or temporary file, which may be null.
            newSkinInfo.put("PATH", cachedPath);

            // The bitmap is decoded again from the final path, so SKIN matches the file recorded
            // in PATH.
            if (cachedPath != null)
                savedBitmap = BitmapFactory.decodeFile(cachedPath);

            image = savedBitmap;

        }

        // Puts SKIN again so the bitmap found in the branch above replaces any earlier value.
        newSkinInfo.put("SKIN", image);
        newSkinInfo.put("TYPE", type);
        // New rows start with sequence 0.
        newSkinInfo.put("SEQ", 0);

        if (desc != null && desc.length() > 0)
            newSkinInfo.put("DESC", desc);

        Logger.W(Logger.getTag(), "Save Skin info.. " + newSkinInfo);


        final String title = saveTitle;
        boolean bSuccess = false;
        // Updates happen on the current thread with no ad.
        if (bUpdate) {
            bSuccess = DatabaseManager.instance().UpdateSkin(newSkinInfo);
        } else {
            // Free builds check for an interstitial on the main thread before inserting.
            if (Constants.PRO_VERSION == false) {
                guiThreadHandler.post(new Runnable() {
                    public void run() {
                        AdsManager.Complete complete = new AdsManager.Complete() {
                            @Override
                            public void onComplete(boolean bSuccess) {
                                try {
                                    if (bSuccess) {
                                        InsertSkinWithData(newSkinInfo, listener);
                                    } else {
                                        listener.onComplete(false, title);
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        };


                        // Wardrobe saves use the create-skin ratio (reason 2); other modes use the
                        // download ratio (reason 0).
                        boolean bShowAds = false;
                        if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                            bShowAds = adsCheckAndShowWitherListener(2, complete);
                        } else {
                            bShowAds = adsCheckAndShowWitherListener(0, complete);
                        }

                        // 인터스티셜 광고가 보여지는 상태면..
                        if (bShowAds) return;

                        // 보여지지 않는 상태면...
                        InsertSkinWithData(newSkinInfo, listener);
                    }
                });

                // The listener is called later from the ad completion or from InsertSkinWithData,
                // so the shared completion below is skipped.
                return;
            } else {
                // Pro builds insert right away on the current thread.
                bSuccess = DatabaseManager.instance().InsertSkin(newSkinInfo);
            }
        }

        Logger.W(Logger.getTag(), "Save Skin info.. detail " + bUpdate + " :: " + bSuccess + " :: " + SKIN_IMAGE_PATH + " :: " + SKIN_IMAGE_PATH_CACHED);
        // Tells the renderer and the wardrobe screen that local skins changed and need a reload.
        ViewerConstants.SKIN_UPDATED = true;
        Constants.NEED_TO_REFRESH_WARDROBE = true;
        if (listener != null) {
            listener.onComplete(bSuccess, title);
        }

    }


    /**
     * Inserts the row, sets the same refresh flags, and reports the title stored in the row. When
     * reached through the ad path it runs on the main thread.
     */
    private void InsertSkinWithData(Map newSkinInfo, OnSaveListener listener) {
        boolean bSuccess = DatabaseManager.instance().InsertSkin(newSkinInfo);

        ViewerConstants.SKIN_UPDATED = true;
        Constants.NEED_TO_REFRESH_WARDROBE = true;
        if (listener != null) {
            String title = String.valueOf(newSkinInfo.get("TITLE"));
            listener.onComplete(bSuccess, title);
        }
    }

    /**
     * Returns false for pro builds, wardrobe views and reasons other than 0 or 1. Otherwise it
     * logs the ratio read for the reason and returns AdsManager.checkRatio(1.0).
     */
    private boolean adsCheck(final int showReason) // 0 : Download, 1 : Export
    {
        if (Constants.PRO_VERSION)
            return false;

        if (mViewFrom.contentEquals("FROM_WARDROBE"))
            return false;

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        final double adDownloadRatio;
        if (showReason == 0) {
            adDownloadRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0);
        } else if (showReason == 1) {
            adDownloadRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", 0);
        } else {
            return false;
        }
        Logger.W(Logger.getTag(), "Interstitial Ads check .. " + showReason + "] " + adDownloadRatio);


        // The value returned is whatever checkRatio gives for 1.0, whichever reason was given.
        return AdsManager.instance().checkRatio(1.0);
    }

    /**
     * Returns true only when an interstitial was actually shown; the caller must then wait for
     * complete instead of continuing. Pro builds, unknown reasons, and export from a wardrobe skin
     * return false with no ad. The ratio read from preferences, 0 when unset, is passed to
     * checkRatio.
     */
    private boolean adsCheckAndShowWitherListener(int showReason, AdsManager.Complete complete) // 0 : Download, 1: Export, 2: saveAfterGetImage
    {
        if (Constants.PRO_VERSION)
            return false;

        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        // for check result.
        double adRatio = 0;
        if (showReason == 0) {
            adRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0);
        } else if (showReason == 1) {
            // Exports of local wardrobe skins never show the export interstitial.
            if (mViewFrom.contentEquals("FROM_WARDROBE")) {
                return false;
            }
            adRatio = pref.getFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", 0);
        } else if (showReason == 2) {
            adRatio = pref.getFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN", 0);
        } else { // none
            return false;
        }

        Logger.W(Logger.getTag(), "Interstitial Ads check .. " + showReason + "] " + adRatio);

        // When checkRatio passes but ShowAds returns false, the caller continues as if no ad was
        // due.
        if (AdsManager.instance().checkRatio(adRatio)) {
            boolean bResult = AdsManager.instance().ShowAds(mContext, complete);
            Logger.W(Logger.getTag(), "Interstitial Ads check .. " + adRatio + " :: " + bResult);

            return bResult;
        }


        return false;
    }


    /**
     * Wardrobe credit is parsed from the stored row's DESC meta. Community credit is built only
     * when title, type, ID and uploader name are all present. Search credit is read from the
     * resolved image file's metadata. Any other mode, such as FROM_SKIN_STEALER, returns null.
     */
    private HashMap<String, String> getCreditInfo(Map skinInfo, String viewType) {
        if (skinInfo == null)
            return null;
        String title = null;
        String model = null;
        String username = null;
        String skinId = null;

        HashMap info = null;
        // 이 스킨은 내스킨인가? OR 이 스킨은 검색으로 들어온 스킨인가?
        if (viewType.equals("FROM_WARDROBE")) {
            // The wardrobe row is looked up by the map's title, not by SKIN_TITLE.
            title = skinInfo.containsKey("TITLE") ? String.valueOf(skinInfo.get("TITLE")) : null;
            if (title != null) // try read from metadata
            {
                Map desc = DatabaseManager.instance().GetSkinInfo(title);
                if (desc != null) {
                    if (desc.containsKey("DESC") && desc.get("DESC") != null) {
                        info = BitmapUtils.getMetaFromMetaString((String) desc.get("DESC"));
                        Logger.W(Logger.getTag(), "META : " + info);
                    }
                }
            }
        } else if (viewType.equals("FROM_COMMUNITY")) {
            title = skinInfo.containsKey("TITLE") ? String.valueOf(skinInfo.get("TITLE")) : null;
            model = skinInfo.containsKey("TYPE") ? String.valueOf(skinInfo.get("TYPE")) : null;
            skinId = skinInfo.containsKey("ID") ? String.valueOf(skinInfo.get("ID")) : null;
            username = skinInfo.containsKey("UPLOADER_USER_NAME") ? String.valueOf(skinInfo.get("UPLOADER_USER_NAME")) : null;

            // All four values are required; one missing value yields no credit at all.
            if (title != null && model != null && skinId != null && username != null) {
                info = new HashMap();
                info.put("title", title);
                // The skin model is converted to the meta format by getMetaSkinModel before it is
                // stored.
                String rModel = BitmapUtils.getMetaSkinModel(model);
                info.put("model", rModel);

                info.put("skinid", skinId);
                info.put("username", username);
            }
        } else if (viewType.equals("FROM_SEARCH")) {
            // Search credit needs the resolved local file, which is cached for later callers.
            if (SKIN_IMAGE_PATH_CACHED == null)
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);

            String fileName = SKIN_IMAGE_PATH_CACHED;
            if (fileName != null) {
                // Only the title, username and skinid keys are copied from the file's metadata.
                Map metaInfo = BitmapUtils.readImageMetadata(fileName);
                if (metaInfo != null) {
                    info = new HashMap();

                    if (metaInfo.containsKey("title"))
                        info.put("title", String.valueOf(metaInfo.get("title")));

                    if (metaInfo.containsKey("username"))
                        info.put("username", String.valueOf(metaInfo.get("username")));

                    if (metaInfo.containsKey("skinid"))
                        info.put("skinid", String.valueOf(metaInfo.get("skinid")));
                }
            }
        }

        Logger.W(Logger.getTag(), "SKIN Credit Info.. [" + viewType + "] " + info);

        return info;
    }

    /**
     * Lists the share choices, leaving out community sharing for skins that came from the
     * community or from search. The tapped row is matched back to its action by its text.
     */
    private void OpenShareDialog() {
        final ArrayList mListItem = new ArrayList();
        for (int menu : menuShare) {
            // These skins are already public or came from elsewhere, so they are not offered for
            // community sharing.
            if (mViewFrom.equals("FROM_COMMUNITY") || mViewFrom.equals("FROM_SEARCH")) {
                if (menu == R.string.viewer_share_menu_community) continue;
            }
            mListItem.add((getString(menu)));
        }

        new MaterialDialog.Builder(mContext).items(mListItem)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        String selectedString = String.valueOf(mListItem.get(i));

                        // Matching by displayed text depends on each resource string being
                        // distinct.
                        if (selectedString.contentEquals(getString(R.string.viewer_share_menu_community))) {
                            ShareToCommunity();
                        } else if (selectedString.contentEquals(getString(R.string.viewer_share_menu_copy_link))) {
                            OpenShareVia(false);
                        } else if (selectedString.contentEquals(getString(R.string.viewer_share_menu_others))) {
                            OpenShareVia(true);
                        }
                    }
                }).show();
    }


    /**
     * 888 is the edit name and description result, which reloads community info on RESULT_OK. 999
     * is the share chooser, whose result onActivityResult does not act on.
     */
    private static final int ZEROX_SHARE_DST_PICKER_INTENT = 888;
    private static final int ZEROX_SHARE_ITEM_TO_SOMEWHERE = 999;
    /**
     * Needs a community login, then opens the share-to-community screen with a local image path,
     * the skin type and any credit found.
     */
    private void ShareToCommunity() {

        // 로그인 이 필요 하죠?
        if (NetworkManager.instance().isValidCommunityLogIn() == false) {
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).OpenLoginFragment();
            else
                Alert.showAlertDialog(mContext, getString(R.string.community_login_first_message), null);
            return;
        }

        String SKIN_FILE_PATH = null;
        // Wardrobe skins share the file stored in their database row; other modes share the
        // resolved local file.
        if(mViewFrom.equals("FROM_WARDROBE")) {
            String SkinTitle = SKIN_TITLE;
            Logger.W(Logger.getTag(), "Info : " + SkinTitle);
            Map userSet = DatabaseManager.instance().GetSkinInfo(SkinTitle);
            Logger.W(Logger.getTag(), "Info : " + userSet + ", " + SkinTitle);
            if(userSet != null) {
                SKIN_FILE_PATH = (String) userSet.get("PATH");
            }
        } else {
            if (SKIN_IMAGE_PATH_CACHED == null) {
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            }
            SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
        }

        // Falls back to the resolved file; if that also fails, nothing opens.
        if(SKIN_FILE_PATH == null) {
            if (SKIN_IMAGE_PATH_CACHED == null) {
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            }
            SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
            // 만 약 을 위해서!
            if(SKIN_FILE_PATH == null) {
                return;
            }
        }

        // SHARE_TYPE_NEW starts a new community post from the local file.
        Intent doIntent = new Intent(mContext, CommunityActivity.class);
        doIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
        doIntent.putExtra("SHARE_TYPE", "SHARE_TYPE_NEW");
        doIntent.putExtra("SHARE_IMAGE_PATH", SKIN_FILE_PATH);
        doIntent.putExtra("SHARE_SKIN_TYPE", SKIN_TYPE);

        // Credit id and name are attached when present, so the post credits the source skin.
        HashMap<String, String> creditInfo = this.getCreditInfo(mSkinInfo, mViewFrom);
        if(creditInfo != null) {
            if(creditInfo.containsKey("skinid") && creditInfo.get("skinid") != null) {
                doIntent.putExtra("SHARE_CREDIT_ID", creditInfo.get("skinid"));
            }
            if(creditInfo.containsKey("username") && creditInfo.get("username") != null) {
                doIntent.putExtra("SHARE_CREDIT_NAME", creditInfo.get("username"));
            }
        }

        startActivity(doIntent);
    }

    /**
     * Uploads the skin, with credit meta when source tracking is on, turns the upload result into
     * a short share URL, and then either opens a share chooser (bShareVia true) or copies the URL
     * to the clipboard.
     */
    private void OpenShareVia(final boolean bShareVia) {

        String SKIN_FILE_PATH = null;
        if(mViewFrom.equals("FROM_WARDROBE")) {
            String SkinTitle = SKIN_TITLE;
            Logger.W(Logger.getTag(), "Info : " + SkinTitle);
            Map userSet = DatabaseManager.instance().GetSkinInfo(SkinTitle);
            Logger.W(Logger.getTag(), "Info : " + userSet + ", " + SkinTitle);
            if (userSet != null) {
                SKIN_FILE_PATH = (String) userSet.get("PATH");
            }
        } else {
            if (SKIN_IMAGE_PATH_CACHED == null) {
                SKIN_IMAGE_PATH_CACHED = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            }
            SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
        }

        // Without a local file there is nothing to upload, and no progress has been shown yet.
        if(SKIN_FILE_PATH == null) {
            return;
        }

        // 진행 바 표시
        CommUtils.MakeProgress(mContext, this.getString(R.string.progress_processing));

        // Progress stays up until the clipboard step, shareItem or an error path dismisses it.
        final String ImagePath = SKIN_FILE_PATH;
        Thread tbTemp = new Thread() {
            @Override
            public void run() {
                try {
                    // The file is resolved again inside the thread, so the upload and the meta
                    // write use the same local path.
                    final String uploadImagePath = BitmapUtils.checkImageWithPath(ImagePath);

                    // 저작권 표시가 필요....
                    if(Constants.USE_SOURCE_TRACKING) {
                        // Adds the model when the credit lacks one, then writes the credit into
                        // the file that is uploaded.
                        HashMap creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
                        // 전달 받은 정보가 없으면, 우리가 추가해준다.
                        if(creditInfo != null && !creditInfo.containsKey("model"))
                            creditInfo.put("model", BitmapUtils.getMetaSkinModel(SKIN_TYPE));
                        Logger.W(Logger.getTag(), "META " + creditInfo);
                        BitmapUtils.writeImageWithMeta(uploadImagePath, creditInfo);
                    }

                    // The callback may run off the main thread. Failure dismisses progress and
                    // shows the server's error.
                    NetworkManager.instance().UploadMedia(uploadImagePath, true, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bResult, JSONObject resObj) {
                            if(bResult == false) {
                                CommUtils.DismissProgress(mContext);
                                // 에러
                                CommUtils.MakeNetworkAlert(mContext, resObj);
                                return ;
                            }

                            try {
                                // RESULT holds the uploaded file's location.
                                final String ssc = resObj.getString("RESULT");
                                Logger.W(Logger.getTag(), "Upload Result " + ssc + "\n\n" + BitmapUtils.readImageMetadata(uploadImagePath));

                                // 공유할 url 생성 (업로드 결과의 파일명에서 확장자를 뺀다)
                                String customUrl = NetworkManager.instance().GetUrlFromType(NetworkManager.URL_TYPE.SHARE) + "/" + ssc.substring(ssc.lastIndexOf("/")+1, ssc.length()-4);
                                // Shortened by the network manager before being shared or copied.
                                final String shareUrl = NetworkManager.instance().GetShortUrl(customUrl);

                                // For the chooser path, shareItem dismisses the progress itself.
                                if(bShareVia) {
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(getActivity() == null) return;
                                            shareItem(getString(R.string.community_share_from_pelnedex), shareUrl);
                                        }
                                    });
                                } else {
                                    // Progress is dismissed before the detach check, so it closes
                                    // even if the user has left.
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommUtils.DismissProgress(mContext);
                                            if(getActivity() == null) return;
                                            // The URL goes to the clipboard under a plain-text
                                            // label.
                                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("PELNEDEX_SHARED_URL", shareUrl);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(mContext, getString(R.string.toast_copied_shared_url), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch(JSONException e) {
                                e.printStackTrace();
                                CommUtils.DismissProgress(mContext);
                            }

                        }
                    });

                } catch(Exception e) {
                    e.printStackTrace();
                    CommUtils.DismissProgress(mContext);
                }
            }
        };
        tbTemp.start();
    }
    /**
     * Builds one ACTION_SEND intent for each app that can receive plain text. For a few package
     * names the title goes in EXTRA_SUBJECT and only the URL in EXTRA_TEXT; all others get the
     * title, a blank line and the URL. The first intent seeds the chooser and the rest become
     * EXTRA_INITIAL_INTENTS.
     */
    private void shareItem(final String title, final String shareUrl) {
        String text = title + "\n\n" + shareUrl;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Receivers are found through the package manager instead of letting the system build the
        // chooser list.
        final PackageManager pm = mContext.getPackageManager();
        // 공유가능한 어플 찾기
        final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        // With no receivers, no chooser opens, and only the progress is dismissed.
        if (!activityList.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<>();
            for (ResolveInfo resInfo : activityList) {
                final String packageName = resInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                // These packages receive the title as the subject and the bare URL as the text.
                if("com.facebook.android".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
                else if("com.twitter.android".equals(packageName))
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                else if("com.google.android.gm".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
                else if("com.android.email".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
                else
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);

                // Each intent is bound to one package, so the chooser shows that app with the text
                // made for it.
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
            // 공유 타이틀 제목 지정하고
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getResources().getString(R.string.community_share));
            // The first intent was removed for createChooser; the rest are passed as extra
            // targets.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            // Launched for result under the share request code.
            startActivityForResult(chooserIntent, ZEROX_SHARE_ITEM_TO_SOMEWHERE);
        }

        // finish progress
        CommUtils.DismissProgress(mContext);
    }

    /** 이름 바꿔주기 OpenEditTitleDialog */
    private void OpenEditTitleDialog() {
        // Renames the local skin. A title containing a comma followed by a space is rejected, and
        // so is a title already in use. After the database rename succeeds, the field, the map,
        // section_title and the menu are updated and both refresh flags are set.
        final String preTitle = SKIN_TITLE;
        new MaterialDialog.Builder(mContext)
                .content(R.string.dialog_edit_rename)
                .input(null, preTitle, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String strInput = String.valueOf((CharSequence)input);

                        // A comma followed by a space is not allowed in titles.
                        if (strInput.contains(", ")) {
                            Alert.showErrorMessage(mContext, getString(R.string.error_edit_title_separator), null);
                            return;
                        }
                        if (DatabaseManager.instance().IsExistTitle(strInput)) {
                            Alert.showErrorMessage(mContext, getString(R.string.error_edit_title_exist), null);
                            return;
                        }
                        // Changes in the fragment are made only after the database rename
                        // succeeds.
                        if(DatabaseManager.instance().UpdateSkinTitle(preTitle, strInput)) {
                            Alert.showSuccessMessage(mContext, getString(R.string.save_done));
                            // 갱신 하기 위해서!
                            SKIN_TITLE = strInput;
                            mSkinInfo.put("TITLE", SKIN_TITLE);
                            getArguments().putString("section_title", SKIN_TITLE);
                            getActivity().invalidateOptionsMenu();
                            ViewerConstants.SKIN_UPDATED = true;
                            Constants.NEED_TO_REFRESH_WARDROBE = true;
                            dialog.dismiss();
                        }
                    }
                })
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .show();
    }

    /** OpenDeleteFromWardrobeDialog */
    private void OpenDeleteFromWardrobeDialog() {
        // Captures the title when the dialog opens, and deletes by that title on confirm.
        final String SkinTitle = SKIN_TITLE;
        new MaterialDialog.Builder(mContext)
                .title(R.string.dialog_delete_wardrobe_title)
                .content(R.string.dialog_delete_wardrobe_desc)
                .positiveColorRes(R.color.orangey_red)
                .positiveText(R.string.dialog_delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Deletes the local row only. A false result leaves the dialog closed with
                        // no message.
                        boolean result = DatabaseManager.instance().DeleteSkin(SkinTitle);
                        Logger.W(Logger.getTag(), "Deleted... " + result + ", " + SkinTitle);
                        if(result) {
                            // The refresh flags are set and the viewer closed only after the
                            // success message is dismissed.
                            Alert.showSuccessMessageWithDismiss(mContext, getString(R.string.dialog_delete_done), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ViewerConstants.SKIN_UPDATED = true;
                                    Constants.NEED_TO_REFRESH_WARDROBE = true;
                                    finishViewer();
                                }
                            });
                        }
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // nothing to do
                    }
                })
                .show();
    }

    /**
     * The menu's export-to-photos saves the image at its original size.
     */
    private void OpenExportToPhotos() {
        ExportToPhoto(true);
    }

    /**
     * Needs storage permission and a renderer. The image comes from the renderer or, failing that,
     * from the resolved file. bOriginalExport false converts it to the 32-high layout first. The
     * image is saved to the gallery, and credit meta is written into the saved file when source
     * tracking is on.
     */
    private void ExportToPhoto(boolean bOriginalExport) {
        if(!FileUtils.ensureStoragePermission(getActivity()))
            return ;
        // Without a renderer the export fails with an error message.
        if(mRendererView != null) {
            Bitmap exportImg = mRendererView.getImage();
            if (exportImg == null) {
                String SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;
                if (SKIN_FILE_PATH == null)
                    SKIN_FILE_PATH = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
                SKIN_IMAGE_PATH_CACHED = SKIN_FILE_PATH;
                exportImg = BitmapFactory.decodeFile(SKIN_FILE_PATH);
            }

            // Converts to the older 32-pixel-high layout for the given model before saving.
            if (!bOriginalExport) {
                exportImg = BitmapUtils.transformTo32Image(exportImg, SKIN_TYPE);
                Logger.W(Logger.getTag(), "Export to photo before convert... ");
            }

            if(exportImg == null) {
                // Save Failed!//
                Alert.showErrorMessage(mContext, this.getString(R.string.error), getString(R.string.export_failed));
                return ;
            } else {
                Logger.W(Logger.getTag(), "Export to photo final size... " + exportImg.getWidth() + ", " + exportImg.getHeight());
            }



            // begin save image
            String filename = BitmapUtils.SaveImageToGallery(mContext, mContext.getContentResolver(), exportImg, null, null);
            // A null filename means the gallery save failed.
            if(filename == null) {
                Alert.showErrorMessage(mContext, this.getString(R.string.error), getString(R.string.error_export_to_minecraft));
            } else {
                // 메타데이터 출처를 추가 한다.
                if(Constants.USE_SOURCE_TRACKING) {
                    // Credit is written into the saved file when some was found.
                    HashMap<String, String> creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
                    if(creditInfo != null) {
                        BitmapUtils.writeImageWithMeta(filename, (HashMap) creditInfo);
                    }
                }
                Alert.showSuccessMessage(mContext, this.getString(R.string.export_done));
            }
        } else {
            Alert.showErrorMessage(mContext, this.getString(R.string.error), getString(R.string.export_failed));
        }
    }

    /**
     * Makes this skin the template for new skins. The image is decoded from the resolved file or,
     * failing that, taken from the stored row's SKIN bytes and then its PATH. Credit meta is added
     * as DESC when source tracking is on, and the success message names the model.
     */
    private void OpenSetAsTemplateSkin() {
        String SKIN_FILE_PATH = SKIN_IMAGE_PATH_CACHED;

        if (SKIN_FILE_PATH == null) {
            SKIN_FILE_PATH = BitmapUtils.checkImageWithPath(SKIN_IMAGE_PATH);
            // Update!
            SKIN_IMAGE_PATH_CACHED = SKIN_FILE_PATH;
        }

        Bitmap newSkin;
        // With no resolved file, the stored row is read by SKIN_TITLE.
        if(SKIN_FILE_PATH == null) {
            Map otherSkinData = DatabaseManager.instance().GetSkinInfo(SKIN_TITLE);
            // 저장된 스킨 데이터가 있으면 newSkin 에 복사
            newSkin = otherSkinData.containsKey("SKIN") ? BitmapUtils.getImageFromByteArray((byte[])otherSkinData.get("SKIN")) : null;
            // 실패하면 path 를 봅시다.
            if(newSkin == null && otherSkinData.containsKey("PATH"))
                newSkin = BitmapFactory.decodeFile(String.valueOf(otherSkinData.get("PATH")));
        } else {
            newSkin = BitmapFactory.decodeFile(SKIN_FILE_PATH);
        }

        if (newSkin == null) {
            Alert.showErrorMessage(mContext, getString(R.string.failed_to_set_as_template), null);
            return;
        }

        // The template takes the current model type along with the image.
        String skinType = SKIN_TYPE;
        HashMap setSkinHash = new HashMap();
        setSkinHash.put("SKIN", newSkin);
        setSkinHash.put("TYPE", skinType);

        // 메타데이터 공급원이 존재한다면 추가
        if(Constants.USE_SOURCE_TRACKING) {
            HashMap<String, String> creditInfo = getCreditInfo(mSkinInfo, mViewFrom);
            if(creditInfo != null)
                setSkinHash.put("DESC", BitmapUtils.getMetaString((HashMap) creditInfo));
        }

        // The map passed holds SKIN, TYPE and, when credit exists, DESC.
        DatabaseManager.instance().SetTemplateSkin(setSkinHash);
        Logger.W(Logger.getTag(), "Set as default.." + setSkinHash);

        // 성공 메시지를 보내용//
        String successMessage = this.getString(R.string.succeed_to_set_as_template_classic);
        // ALEX gets the slim-armed message; every other type gets the classic one.
        if(skinType.equals("ALEX"))
            successMessage = this.getString(R.string.succeed_to_set_as_template_slim_armed);

        Alert.showSuccessMessage(mContext, successMessage);
    }

    /**
     * Opens the community screen in edit mode for the author's own shared skin. It does nothing
     * without a login, authorship or an ID. The result arrives under
     * ZEROX_SHARE_DST_PICKER_INTENT, and on RESULT_OK onActivityResult reloads the info.
     */
    private void OpenEditNameAndDescription() {
        if(NetworkManager.instance().isValidCommunityLogIn() == false) {
            return;
        }

        if(!bCreatedByMe) {
            return;
        }


        if(mSkinInfo == null || !mSkinInfo.containsKey("ID")) {
            return;
        }

        // The skin's community id identifies which post to edit.
        final String skinId = String.valueOf(mSkinInfo.get("ID"));
        String skinTitle = SKIN_TITLE;
        String skinDesc = "";
        if(mSkinInfo.containsKey("DESCRIPTION")) {
            skinDesc = String.valueOf(mSkinInfo.get("DESCRIPTION"));
        }

        Intent doIntent = new Intent(mContext, CommunityActivity.class);
        doIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
        doIntent.putExtra("SHARE_TYPE", "SHARE_TYPE_EDIT");
        // In edit mode the skin id is sent in the SHARE_IMAGE_PATH extra.
        doIntent.putExtra("SHARE_IMAGE_PATH", skinId);
        doIntent.putExtra("SHARE_SKIN_EDIT_TITLE", skinTitle);
        doIntent.putExtra("SHARE_SKIN_EDIT_DESC", skinDesc);

        HashMap<String, String> creditInfo = this.getCreditInfo(mSkinInfo, mViewFrom);
        if(creditInfo != null) {
            if(creditInfo.containsKey("skinid") && creditInfo.get("skinid") != null) {
                String creditValue = creditInfo.get("skinid");
                doIntent.putExtra("SHARE_CREDIT_ID", creditValue);
                Logger.W(Logger.getTag(), "META : " + creditValue);
            }
            if(creditInfo.containsKey("username") && creditInfo.get("username") != null) {
                String creditValue = creditInfo.get("username");
                doIntent.putExtra("SHARE_CREDIT_NAME", creditValue);
                Logger.W(Logger.getTag(), "META : " + creditValue);
            }
        }

        // Launched for result so the reload can follow a successful edit.
        startActivityForResult(doIntent, ZEROX_SHARE_DST_PICKER_INTENT);
    }

    /**
     * Removes the author's own skin from the community after confirmation. It needs a login,
     * authorship and an ID, and on success it marks the profile as changed and closes the viewer.
     */
    private void OpenUnShareSkinDialog() {
        if(NetworkManager.instance().isValidCommunityLogIn() == false) {
            return;
        }

        if(!bCreatedByMe) {
            return;
        }

        if(mSkinInfo == null || !mSkinInfo.containsKey("ID")) {
            return;
        }

        // The id is captured before the dialog opens.
        final String skinId = String.valueOf(mSkinInfo.get("ID"));
        new MaterialDialog.Builder(mContext)
                .title(R.string.dialog_unshare_community_title)
                .content(R.string.dialog_unshare_community_desc)
                .positiveColorRes(R.color.orangey_red)
                .positiveText(R.string.dialog_unshare)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The server call runs on its own thread; its callback dismisses the
                        // progress either way.
                        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));
                        // shake hand with server !
                        Thread thread = new Thread() {
                            public void run() {
                                NetworkManager.instance().DeleteSkin(skinId, new NetworkManager.OnCompleteListener() {
                                    @Override
                                    public void onComplete(boolean result, JSONObject resObj) {
                                        CommUtils.DismissProgress(mContext);
                                        if (result == false) {
                                            // 에러
                                            CommUtils.MakeNetworkAlert(mContext, resObj);
                                        } else {
                                            Logger.W(Logger.getTag(), "Skin uhshare Succeed.." + resObj);
                                            // 최종 업데이트 처리
                                            Constants.bUpdatedProfile = true;
                                            // finishViewer posts to the main thread, so it can be
                                            // called from this callback.
                                            finishViewer();
                                        }
                                    }
                                });
                            }
                        };
                        thread.start();
                    }
                })
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // nothing to do
                    }
                })
                .show();
    }

    /**
     * Opens the report screen for the skin. Search skins are skipped, community views need a login
     * first, and a skin without an ID is ignored.
     */
    private void OpenReportSkin() {
        // 검색에서 넘어온 거라면... 바로 스킵
        if(mViewFrom.equals("FROM_SEARCH")) {
            // Nothing to do.
            return;
        }

        // Only community views require a login before reporting.
        if(mViewFrom.equals("FROM_COMMUNITY") && NetworkManager.instance().isValidCommunityLogIn() == false) {
            if(getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).OpenLoginFragment();
            else
                Alert.showErrorMessage(mContext, null, getString(R.string.community_login_first_message));
            return;
        }

        if(mSkinInfo == null || !mSkinInfo.containsKey("ID")) {
            return;
        }

        final String skinId = String.valueOf(mSkinInfo.get("ID"));

        // The report screen receives only the skin id.
        Intent doIntent = new Intent(mContext, CommunityActivity.class);
        doIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_REPORT");
        doIntent.putExtra("EXTRA_SKIN_ID", skinId);
        startActivity(doIntent);
    }

    /**
     * Closes the viewer through the activity's back handling. It is posted, so network callbacks
     * can call it, and it does nothing if the fragment is already detached.
     */
    private void finishViewer() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if(activity != null) activity.onBackPressed();
            }
        });
    }
    /**
     * The character is shown only when the caller asks for it, the tab is visible and the panel is
     * expanded; any one of these false hides it.
     */
    public void setVisibleCharacter(boolean visible) {
        if(mRendererView == null) return;
        this.rendererViewVisible(isVisibleToUser && visible && mRenderView != null && mRenderView.isExpanded());
    }


  /**
   * Text-row adapter for item_list_create_new. Rows for unsharing, reporting or deleting are drawn
   * in a warning colour and all other rows in grey.
   */
  private class CustomListAdapter extends ArrayAdapter<String> {

    private Context mContext;

    public CustomListAdapter(Context context, int textViewResourceId, List<String> objects) {
      super(context, textViewResourceId, objects);

      mContext = context;
    }

    /**
     * Reuses the recycled row and its holder; a new row is inflated only when none is given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      if (v == null) {
        LayoutInflater vi;
        vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.item_list_create_new, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.tvTitle1 = (TextView) v.findViewById(R.id.list_item_text);

        v.setTag(holder);
      }

      ViewHolder holder = (ViewHolder) v.getTag();
      String item = getItem(position);

      holder.tvTitle1.setText(item);

      // Destructive menu entries are highlighted
      if (item.equals(getString(R.string.viewer_more_menu_unshare_community)) ||
          item.equals(getString(R.string.viewer_more_menu_report)) ||
          item.equals(getString(R.string.viewer_more_menu_delete))) {

        // getString here is the enclosing fragment's, so comparing against these resources
        // requires an attached fragment.
        holder.tvTitle1.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_peach));
      } else {
        holder.tvTitle1.setTextColor(ContextCompat.getColor(getContext(), R.color.warm_grey));
      }

      return v;
    }
  }

  /**
   * Holder for CustomListAdapter's single text view.
   */
  private static class ViewHolder {
    public TextView tvTitle1;
  }

  /**
   * Draws the spacer, detail and comment rows. Each getView binds from a fresh copy of
   * mMapSkinInfo. A recycled view is reused only when its holder's type matches the row's type,
   * and the holder keeps its views by string key.
   */
  private class ItemAdapter extends BaseAdapter {

    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_DETAIL = 1;
    private static final int TYPE_COMMENT = 2;
    /**
     * Three view types, numbered 0 to 2, so getViewTypeCount returns 3.
     */
    private static final int TYPE_MAX = TYPE_COMMENT + 1;

    private ArrayList mItems;
    private LayoutInflater inflater;
    private Map mMapSkinInfo;

    /**
     * Starts empty; InitList adds the rows and setSkinInfo supplies the map.
     */
    public ItemAdapter(Context context) {
      inflater = LayoutInflater.from(context);
      mItems = new ArrayList();
    }

    /**
     * Keeps a reference, not a copy, so updates made in place to mSkinInfo are seen on the next
     * bind.
     */
    public void setSkinInfo(Map mapSkinInfo) {
      mMapSkinInfo = mapSkinInfo;
    }

    public void addAll(List list) {
      mItems.addAll(list);
    }

    public void clear() {
      if (mItems != null) {
        mItems.clear();
      }
    }

    @Override
    public int getCount() {
      return mItems.size();
    }

    @Override
    public Object getItem(int position) {
      return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Any TYPE other than DETAIL or COMMENT, including EMPTY, maps to the spacer type.
     */
    @Override
    public int getItemViewType(int position) {
      Map mapItem = (Map) mItems.get(position);

      if (String.valueOf(mapItem.get("TYPE")).contentEquals("DETAIL")) {
        return TYPE_DETAIL;
      } else if (String.valueOf(mapItem.get("TYPE")).contentEquals("COMMENT")) {
        return TYPE_COMMENT;
      }

      return TYPE_EMPTY;
    }

    @Override
    public int getViewTypeCount() {
      return TYPE_MAX;
    }

    /**
     * Creates a row's view and holder when there is no matching recycled view, then binds it from
     * a snapshot of the skin map.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      // ViewHolder here is ItemAdapter's own inner class, which shadows the outer one. A view
      // whose stored type differs from this row's type is rebuilt instead of reused.
      if (v == null || ((ViewHolder) v.getTag()).getViewType() != getItemViewType(position)) {

        ViewHolder holder = new ViewHolder();
        // The type is stored on the holder so the recycling check above can compare it later.
        holder.setViewType(getItemViewType(position));

        switch (getItemViewType(position)) {
          case TYPE_DETAIL:
            // Wardrobe and search skins use the compact detail layout with a share button. Search
            // hides that button.
            if (mViewFrom.contentEquals("FROM_WARDROBE") || mViewFrom.contentEquals("FROM_SEARCH")) {
              v = inflater.inflate(R.layout.item_skin_viewer_details_wardrobe, parent, false);
              holder.setView("btn_share_to_community", v.findViewById(R.id.btn_share_to_community));

              if (mViewFrom.contentEquals("FROM_SEARCH")) {
                v.findViewById(R.id.btn_share_to_community).setVisibility(View.GONE);
              }
            } else {
              // Community skins get the full detail layout, with uploader, dates, description and
              // credit.
              v = inflater.inflate(R.layout.item_skin_viewer_details, parent, false);
              holder.setView("user", v.findViewById(R.id.layout_user));
              holder.setView("txt_updated", v.findViewById(R.id.txt_updated));
              holder.setView("txt_downloaded", v.findViewById(R.id.txt_downloaded));

              holder.setView("txt_username", v.findViewById(R.id.txt_username));
              holder.setView("txt_desc", v.findViewById(R.id.txt_desc));
              holder.setView("txt_more", v.findViewById(R.id.txt_more));
              holder.setView("img_avatar", v.findViewById(R.id.img_avatar));

              holder.setView("layout_top", v.findViewById(R.id.layout_top));

              holder.setView("credit_container", v.findViewById(R.id.layout_credit_container));
              holder.getView("credit_container").setVisibility(View.VISIBLE);
              // With attachToRoot true, inflate returns the container itself, so the lookups below
              // search inside the container.
              View crView=inflater.inflate(R.layout.credit_layout, holder.getView("credit_container", LinearLayout.class),true);
              holder.setView("txt_credit", crView.findViewById(R.id.txt_credit));
              holder.setView("layout_credit", crView.findViewById(R.id.layout_credit));

            }
            // Every detail layout has a type label.
            holder.setView("txt_skin_type", v.findViewById(R.id.txt_skin_type));

            v.setTag(holder);


            break;
          case TYPE_COMMENT:

            // Wardrobe and search have no comments to show, so the comment row is an empty View.
            if (mViewFrom.contentEquals("FROM_WARDROBE") || mViewFrom.contentEquals("FROM_SEARCH")) {
              v = new View(inflater.getContext());
            } else {

              v = inflater.inflate(R.layout.item_skin_viewer_comments, parent, false);

              holder.setView("load_more_progress", v.findViewById(R.id.load_more_progress));

              holder.setView("comment_1", v.findViewById(R.id.comment_1));
              holder.setView("txt_comment_1", v.findViewById(R.id.txt_comment_1));
              holder.setView("comment_2", v.findViewById(R.id.comment_2));
              holder.setView("txt_comment_2", v.findViewById(R.id.txt_comment_2));

              holder.setView("comments", v.findViewById(R.id.comments));
            }


            v.setTag(holder);

            break;
          case TYPE_EMPTY:
          default:
            // The spacer is an empty, fully transparent View.
            v = new View(inflater.getContext());
            v.setBackgroundColor(0);
            v.setTag(holder);
            break;
        }

      }

      ViewHolder holder = (ViewHolder) v.getTag();

      // A fresh copy for each bind, so this bind reads one consistent set of values even if
      // mSkinInfo changes in the meantime.
      Map mapSkinInfo = new HashMap(mMapSkinInfo);

      switch (getItemViewType(position)) {
        case TYPE_DETAIL:

          // Community details only. For each child whose top lies lower than the row top seen so
          // far, the child's first view, a separator, is hidden, so an item that wrapped onto a
          // new line does not start with a separator. Window positions are zero before layout, and
          // then nothing is hidden.
          if (!mViewFrom.contentEquals("FROM_WARDROBE") && !mViewFrom.contentEquals("FROM_SEARCH")) {
            // Hide the leading separator of items that wrapped onto a new row
            try {
              // The flow layout is found as txt_updated's grandparent. Any other view tree throws,
              // and the catches below skip the separator step.
              FlowLayout flowLayout = (FlowLayout) holder.getView("txt_updated").getParent().getParent();

              // 0 means no row top recorded yet, so the first child's top becomes the reference.
              int nRowTop = 0;
              for (int i = 0; i < flowLayout.getChildCount(); i++) {
                View childView = flowLayout.getChildAt(i);

                int[] position1 = new int[2];
                childView.getLocationInWindow(position1);

                if (nRowTop == 0) {
                  nRowTop = position1[1];
                }

                // A lower top than the reference starts a new row; that top becomes the reference
                // for the rows below.
                if (nRowTop < position1[1]) {
                  ((LinearLayout) childView).getChildAt(0).setVisibility(View.GONE);
                  nRowTop = position1[1];
                }
              }


            } catch (ClassCastException e) {
              e.printStackTrace();
            } catch (NullPointerException e) {
              e.printStackTrace();
            }

            // The top flow layout gets the same separator handling after its next layout, in the
            // listener added below.
            FlowLayout flowLayoutTop = holder.getView("layout_top", FlowLayout.class);

            if (mapSkinInfo.containsKey("CREATED")) {
              // CREATED must be a Long. loadSkinInfoWithId stores seconds multiplied by 1000.
              long ts = (Long) mapSkinInfo.get("CREATED");
              holder.getView("txt_updated", TextView.class).setText(CommUtils.getMedeumDateTime(ts));
            } else {
              holder.getView("txt_updated", TextView.class).setText(getString(R.string.progress_loading));
            }

            if (mapSkinInfo.containsKey("DOWNLOADED")) {
              // DOWNLOADED holds the views count, stored as a Long.
              long downloaded = (Long) mapSkinInfo.get("DOWNLOADED");
              holder.getView("txt_downloaded", TextView.class).setText(CommUtils.getCountString(downloaded, true));
            } else {
              holder.getView("txt_downloaded", TextView.class).setText(getString(R.string.progress_loading));
            }

            // STEVE shows the classic label; any other type shows the slim-armed label.
            if (mapSkinInfo.containsKey("TYPE")) {
              String strSkin = String.valueOf(mapSkinInfo.get("TYPE")).contentEquals("STEVE") ?
                  getString(R.string.skin_type_classic) :
                  getString(R.string.skin_type_slim_armed);

              Logger.W(Logger.getTag(), "Load.. renderer... check.. " + b128Skin);
              // 128 skins get an HTML-coloured suffix, so only those labels go through
              // Html.fromHtml.
              if (b128Skin) {
                strSkin += "<font color=#fe8663> (128x128)</font>";
              }

              if (b128Skin) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
                } else {
                  holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin));
                }
              } else {
                holder.getView("txt_skin_type", TextView.class).setText(strSkin);
              }

            } else {
              holder.getView("txt_skin_type", TextView.class).setText(getString(R.string.progress_loading));
            }
            // Credit views exist only in the community layout bound in this branch.
            TextView txtCredit = holder.getView("txt_credit", TextView.class);
            View vCredit = holder.getView("credit_container");

            // CREDIT is the JSON text stored by loadSkinInfoWithId. Invalid JSON hides the credit
            // block.
            if (mapSkinInfo.containsKey("CREDIT")) {
              try {
                JSONObject credit = new JSONObject(String.valueOf(mapSkinInfo.get("CREDIT")));
                final String strUserName = credit.optString("username");
                final String strUserId = credit.optString("userid");

                // An empty username hides only the credit text, not its container.
                if (strUserName != null && strUserName.length() > 0) {
                  vCredit.setVisibility(View.VISIBLE);
                  txtCredit.setVisibility(View.VISIBLE);

                  txtCredit.setText("@" + strUserName);

                  txtCredit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                      // Tapping the credit opens that user's profile, as a sub-fragment in
                      // MainActivity or in CommunityActivity elsewhere.
                      if (getActivity() instanceof MainActivity) {
                        final ViewerProfileFragment profileFragment =
                            ViewerProfileFragment.newInstance(strUserId, strUserName);

                        ((MainActivity) getActivity()).AddSubFragment(profileFragment);
                      } else {
                        Intent intent = new Intent(mContext, CommunityActivity.class);
                        intent.putExtra("EXTRA_USER_NAME", strUserName);
                        intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");

                        startActivity(intent);
                      }
                    }
                  });


                } else {
                  txtCredit.setVisibility(View.GONE);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                vCredit.setVisibility(View.GONE);
              }

            } else {
              vCredit.setVisibility(View.GONE);
            }



            // Runs once, after the top flow layout is next laid out. It hides the separator of the
            // first LinearLayout child that starts a new row, then removes itself.
            flowLayoutTop.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
              @Override
              public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                         int oldLeft, int oldTop, int oldRight, int oldBottom) {

                int[] position = new int[2];

                // Float.MIN_VALUE is the smallest positive float. It serves as the "not recorded
                // yet" marker, so the first child's top becomes the reference.
                float nRowTop = Float.MIN_VALUE;
                for (int i = 0; i < flowLayoutTop.getChildCount(); i++) {
                  View childView = flowLayoutTop.getChildAt(i);
                  childView.getLocationInWindow(position);

                  if (nRowTop == Float.MIN_VALUE) {
                    nRowTop = position[1];
                  }

                  // Only the first wrapped LinearLayout child loses its separator; the loop stops
                  // there.
                  if (nRowTop < position[1]) {

                    Logger.W(Logger.getTag(), "@@@@@@@@ CREDIT " + i + " :: " + childView + " :: " + position[0] + ", " + position[1]);
                    if (childView instanceof LinearLayout) {
                      ((LinearLayout) childView).getChildAt(0).setVisibility(View.GONE);
                      break;
                    }
                  }
                }

                // Removing the listener makes it run once for each bind that adds it.
                v.removeOnLayoutChangeListener(this);
              }
            });


            // The uploader name is rendered as HTML, and tapping the user area opens that user's
            // profile in MainActivity.
            if (mapSkinInfo.containsKey("UPLOADER_USER_NAME")) {
              String strUserName = String.valueOf(mapSkinInfo.get("UPLOADER_USER_NAME"));

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.getView("txt_username", TextView.class).setText(Html.fromHtml(strUserName, Html.FROM_HTML_MODE_LEGACY));
              } else {
                holder.getView("txt_username", TextView.class).setText(Html.fromHtml(strUserName));
              }

              holder.getView("user").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                  if (getActivity() instanceof MainActivity) {
                    ViewerProfileFragment profileFragment =
                        ViewerProfileFragment.newInstance(mapSkinInfo.containsKey("UPLOADER_USER_ID") ? String.valueOf(mapSkinInfo.get("UPLOADER_USER_ID")) : null,
                            strUserName);

                    ((MainActivity) getActivity()).AddSubFragment(profileFragment);
                  }
                }
              });

            } else {
              holder.getView("txt_username", TextView.class).setText(getString(R.string.progress_loading));
            }

            // Without an avatar URL the avatar view keeps what it showed before, which may come
            // from a recycled row.
            if (mapSkinInfo.containsKey("UPLOADER_AVATAR_URL")) {
              String strAvatarUrl = String.valueOf(mapSkinInfo.get("UPLOADER_AVATAR_URL"));
              BitmapUtils.setImageWithInfoForProfile(holder.getView("img_avatar", SimpleDraweeView.class),
                  strAvatarUrl, BitmapUtils.dpToPx(16));
            }

            // Shows the description, truncated to a row budget until the user expands it by
            // tapping the text or the more label.
            if (mapSkinInfo.containsKey("DESCRIPTION")) {
              final String strDesc = String.valueOf(mapSkinInfo.get("DESCRIPTION"));

              final TextView tvDescription = holder.getView("txt_desc", TextView.class);
              final TextView tvMore = holder.getView("txt_more", TextView.class);

              // Stored on the fragment so that setDescriptionExpand, called when the panel
              // collapses, can expand it.
              mStrDesc = strDesc;
              mTxtDesc = tvDescription;
              mTxtMore = tvMore;

              // Full text is set first, because the layout listener below measures its line count
              // before truncating.
              setDescription(mTxtDesc, strDesc);

              tvDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  setDescription(tvDescription, strDesc);
                  bDescExpanded = true;
                  tvMore.setVisibility(View.GONE);
                }
              });

              // The dimension in pixels divided by the density gives its dp value, used here as a
              // line count. For example, 4dp on a density-2.0 screen is 8px, and 8 / 2.0 gives 4
              // rows.
              final int valueInRows =
                  (int) (getResources().getDimension(R.dimen.viewer_renderer_description_rows) /
                      getResources().getDisplayMetrics().density);

              // Truncate the description to the available rows once it has been laid out
              tvDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  // Removed at once, so the truncation runs only on the first layout after this
                  // bind.
                  tvDescription.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                  // One row fewer when credit is shown, and two more in pro builds. For example, 4
                  // rows with credit in a free build gives 3.
                  int nMaxLine = valueInRows;
                  nMaxLine += mapSkinInfo.containsKey("CREDIT") ? -1 : 0;
                  nMaxLine += Constants.PRO_VERSION ? 2 : 0;

                  Logger.W(Logger.getTag(), "MAX LINE>.. " + nMaxLine);

                  // Truncates only while not expanded and only when the text has more lines than
                  // the budget.
                  if (!bDescExpanded && tvDescription.getLineCount() > nMaxLine) {
                    int lineEnd = tvDescription.getLayout().getLineEnd(nMaxLine) - 3;
                    String strEllipsis = tvDescription.getText().subSequence(0, lineEnd) + "...";
                    setDescription(tvDescription, strEllipsis);
                    tvMore.setVisibility(View.VISIBLE);
                  } else {
                    // A description that already fits counts as expanded, so later binds never
                    // truncate it.
                    bDescExpanded = true;
                    tvMore.setVisibility(View.GONE);
                  }
                }
              });

              // Tapping more restores the full text and hides the label.
              tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  setDescription(tvDescription, strDesc);
                  bDescExpanded = true;
                  tvMore.setVisibility(View.GONE);
                }
              });
            } else {
              holder.getView("txt_desc", TextView.class).setText(getString(R.string.progress_loading));
            }

          } else {
            // Compact layout: the button opens community sharing.
            holder.getView("btn_share_to_community", Button.class).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                ShareToCommunity();
              }
            });

            // The compact layout reads SKIN_TYPE from the field, not from the map.
            String strSkin = SKIN_TYPE.contentEquals("STEVE") ?
                getString(R.string.skin_type_classic) :
                getString(R.string.skin_type_slim_armed);

            if (b128Skin) {
              strSkin += "<font color=#fe8663> (128x128)</font>";
            }

            if (b128Skin) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
              } else {
                holder.getView("txt_skin_type", TextView.class).setText(Html.fromHtml(strSkin));
              }
            } else {
              holder.getView("txt_skin_type", TextView.class).setText(strSkin);
            }
          }

          break;
        case TYPE_COMMENT:
          // Comment rows render only for community skins; in the other modes the row is an empty
          // View.
          if (!mViewFrom.contentEquals("FROM_WARDROBE") && !mViewFrom.contentEquals("FROM_SEARCH")) {

            // While a load is running, the two comment slots are hidden behind the progress view.
            if (bLoadingComments) {
              holder.getView("load_more_progress").setVisibility(View.VISIBLE);

              holder.getView("comment_1").setVisibility(View.GONE);
              holder.getView("comment_2").setVisibility(View.GONE);
            } else {

              Logger.W(Logger.getTag(), "COMMENTS... " + mapSkinInfo);

              // Without COMMENT_LIST, or with an empty list, the whole comment block is hidden.
              if (mapSkinInfo.containsKey("COMMENT_LIST")) {
                List items = (List) mapSkinInfo.get("COMMENT_LIST");

                if (null != items && items.size() != 0) {
                  holder.getView("comments").setVisibility(View.VISIBLE);
                  holder.getView("load_more_progress").setVisibility(View.GONE);

                  // Both slots are hidden first, so only the comments present are shown again.
                  holder.getView("comment_1").setVisibility(View.GONE);
                  holder.getView("comment_2").setVisibility(View.GONE);

                  // Slots are numbered from 1, so the first comment fills comment_1 and the second
                  // fills comment_2, matching the two-entry limit of both loaders.
                  int nCommentCount = 1;
                  for (Object item : items) {
                    if (item instanceof HashMap) {
                      Map mapComment = (Map) item;
                      // Each comment's views are looked up by a key built from its slot number.
                      String strViewKey = "txt_comment_" + nCommentCount;

                      String strUserName = String.valueOf(mapComment.get("USERNAME"));
                      String strComment = String.valueOf(mapComment.get("COMMENT"));

                      String strNameAndComment;
                      // The format string resource is chosen by API level.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        strNameAndComment = String.format(getString(R.string.viewer_comment_text_format),
                            strUserName,
                            strComment);
                      } else {
                        strNameAndComment = String.format(getString(R.string.viewer_comment_text_format_low_api),
                            strUserName,
                            strComment);
                      }

                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.getView(strViewKey, TextView.class).setText(Html.fromHtml(strNameAndComment, Html.FROM_HTML_MODE_LEGACY));
                      } else {
                        holder.getView(strViewKey, TextView.class).setText(Html.fromHtml(strNameAndComment));
                      }

                      // Only filled slots are made visible.
                      holder.getView("comment_" + nCommentCount).setVisibility(View.VISIBLE);

                      nCommentCount++;
                    }
                  }
                } else {
                  holder.getView("comments").setVisibility(View.GONE);
                }
              } else {
                holder.getView("comments").setVisibility(View.GONE);
              }

              // Tapping the comment block opens the full comment screen once loading has finished.
              if (!bLoadingComments) {
                holder.getView("comments").setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                    OpenComment();
                  }
                });
              }
            }
          }
          break;
        case TYPE_EMPTY:
          break;
        default:
          break;
      }

      return v;
    }

    /**
     * Row holder for ItemAdapter: views kept by string key, plus the row's view type for the
     * recycling check.
     */
    class ViewHolder {
      /**
       * Hashtable does not accept null values, so setView with a view that findViewById did not
       * find throws NullPointerException.
       */
      private Hashtable<String, View> holder;

      private int type;

      public ViewHolder() {
        holder = new Hashtable<>();
      }

      public int getViewType() {
        return type;
      }

      public void setViewType(int type) {
        this.type = type;
      }

      public void setView(String key, View v) {
        holder.put(key, v);
      }

      public View getView(String key) {
        return holder.get(key);
      }

      /**
       * Class.cast throws ClassCastException when the stored view is not of the requested type,
       * and returns null for a missing key.
       */
      public <T> T getView(String key, Class<T> type) {
        return type.cast(getView(key));
      }
    }


  }
}
