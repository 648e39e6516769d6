/*
 * Shows one skin's detail page: a 3D renderer, like, comment and poll counters, a ListView with a
 * detail row and a comment row, and actions to edit, save to the wardrobe, export, share, rename,
 * delete, unshare or report. The skin arrives as a serialized map in the fragment arguments with a
 * mode string (FROM_WARDROBE, FROM_COMMUNITY, FROM_SEARCH or another value), and that mode decides
 * which buttons, rows and menu items appear. onActivityCreated sets the order: initFields caches
 * the context, loadSkinInfo copies the arguments into fields and binds the views, and setupContent
 * builds the renderer unless an editor launch is pending. Saves go through saveSkinAsync to a
 * SaveThread whose callback updates this page or pushes a new viewer in wardrobe mode. Worker
 * threads post UI work back through the main-looper handler, and the static accessors at the end
 * let the package's helper threads and listeners read and write this fragment's fields.
 */
package com.dalsabex.pelnedex.viewer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.editor.EditorLauncher;

import app.share.CommentFragment;
import app.share.UserListFragment;

import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.ClickableLinkMovementMethod;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.FileUtils;
import app.util.MainThreadBus;
import app.util.MentionClickableSpan;
import app.util.PurchaseManager;

import skin.wardrobe.WardrobeDatabase;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ArrayResources;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.MenuResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nex3z.flowlayout.FlowLayout;
import com.squareup.otto.Subscribe;
import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerFragment extends Fragment {

	/**
	 * Created in onCreateView on the main looper. Every worker thread and callback in this class
	 * posts its UI changes through it. It is null until onCreateView runs, so no background save
	 * or lookup may be started before that.
	 */
	public Handler handler;
	private View rootView;
	
	private TextView descView;
	private TextView moreView;
	/**
	 * descText, descView and moreView hold the description text and views bound most recently by
	 * the adapter's detail row.
	 */
	private String descText;

	/**
	 * Once true, the detail row's layout listener stops truncating the description. It is set when
	 * the user taps the text or the "more" label, or when the text already fits.
	 */
	private boolean descExpanded;

	private boolean isVisibleToUser;

	/**
	 * Set from a background size check in loadSkinInfo or from the renderer's hdSkin flag in
	 * onRendererReady. The options menu, the export dialog and the detail row all read it to adapt
	 * to 128x128 skins.
	 */
	private boolean is128Skin = false;

	private TextView saveStatusText;
	/**
	 * Raw map copied from the arguments and keyed by upper-case names such as TITLE, URL, TYPE,
	 * ID, SKIN, LIKES, COMMENTS, LIKED_BY_ME, POLL, CREDIT and DESCRIPTION. The list adapter holds
	 * this same instance, so writes here show up on the adapter's next bind.
	 */
	private HashMap skinInfo;
	/**
	 * Stays null until loadSkinInfo runs. Most methods call mode.contentEquals or mode.equals, so
	 * they may only run after loadSkinInfo has set it.
	 */
	private String mode = null;
	private String title;
	private String skinType;
	private String imageUrl;
	/**
	 * Holds the result of BitmapUtils.resolveUrl(imageUrl). Whichever method first needs a file
	 * fills it lazily, and later methods reuse the cached path.
	 */
	private String localPath;

	/**
	 * Set through setPendingToast on a viewer pushed after a save. onActivityCreated then shows
	 * the "saved" message once, clears the flag and skips the loading ad.
	 */
	private boolean pendingToast;
	
	/**
	 * Set on the viewer that saveToWardrobe pushes. If that viewer does not also save on open,
	 * onActivityCreated calls goEdit at once. Otherwise onSaveResult calls goEdit after a
	 * successful save instead of showing the "saved" message.
	 */
	private boolean openAdsOnLoad;
	/**
	 * Passed to the new editor's intent as EXTRA_OPEN_ADS_WHEN_LOADED. This class never assigns
	 * it, so it carries the value the fragment was built with.
	 */
	private boolean openAdsWhenLoaded;
	/**
	 * Set through setShowEditOnStart. It makes onActivityCreated reopen the previous edit session
	 * through goEditPrevious after a 200 ms delay.
	 */
	private boolean showEditOnStart;
	
	/**
	 * Read from the SAVE_WARDROBE_WHEN_VIEWER_OPEN argument. When true, loadSkinInfo saves the
	 * skin right away and switches mode to FROM_WARDROBE.
	 */
	private boolean saveToWardrobeOnOpen;
	
	/**
	 * While true, setupContent does not create a renderer, so a fragment that opens straight into
	 * the editor does not build one first. The editor result, the failure paths and onSaveResult
	 * clear it and then build or show the renderer.
	 */
	private boolean pendingRestore;

	/**
	 * Set to true by loadComments and cleared through setLoadingState. While it is true the
	 * comment row shows the progress view and hides both comment slots.
	 */
	private boolean commentsLoading;

	/**
	 * Request code for every editor launch. onActivityResult compares against it to restore the
	 * renderer whatever the result was.
	 */
	private int requestCode = 1234;

	private LinearLayout topLayout;
	private FrameLayout rendererHolder;
	private ViewerSkinsRenderer renderer;
	private Bitmap previewBitmap;

	private Context context;
	/**
	 * Set to this in initFields and passed to each new renderer through setParent, which lets the
	 * renderer report back through onRendererReady.
	 */
	private ViewerFragment parentViewer;
	
	/**
	 * Set through setOwnedFlag. It controls whether the unshare and edit-shared menu items appear
	 * and whether shareToCommunity and showDeleteConfirm go ahead.
	 */
	private boolean isOwner;

	private ImageButton likeButton;
	private LottieAnimationView likeAnimation;
	private TextView likeCountView;
	private ImageButton commentButton;
	private LottieAnimationView secondAnimation;
	private TextView commentCountView;
	private ImageButton pollButton;
	private LottieAnimationView pollAnimation;
	private View previewButton;
	private ImageButton support128Button;
	private View commentsArea;
	private ViewGroup loadingOverlay;
	private TextView loadingText;

	private View editButton;
	private View saveButton;
	private View exportButton;
	private View shareButton;

	private ListView listView;
	private ViewerAdapter adapter;

	private int[] labelIds = { StringResources.label_first, StringResources.label_second,
			StringResources.label_third };

	// Registered on the event bus to receive activity results forwarded by the host activity
	private Object activityResultSubscriber = new Object() {
		@Subscribe
		public void onActivityResultReceived(ActivityResultEvent event) {
			// Events from the bus take the same path as the framework's own onActivityResult call.
			// They only arrive between onStart and onStop, while the subscriber is registered.
			ViewerFragment.this.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
		}
	};

	/**
	 * Packs everything a viewer needs into its arguments. The map must be Serializable or the cast
	 * throws ClassCastException. section_title comes from TITLE, or from the not_available string
	 * when that key is absent, and saveWhenOpen becomes SAVE_WARDROBE_WHEN_VIEWER_OPEN.
	 */
	public static ViewerFragment newInstance(Map map, String mode, boolean saveWhenOpen) {
		ViewerFragment fragment = new ViewerFragment();
		Bundle args = new Bundle();
		args.putSerializable("community_viewer_skininfo", (Serializable) map);
		args.putString("community_viewer_mode", mode);
		
		
		// String.valueOf turns a TITLE key that maps to null into the text "null" rather than
		// falling back to the not_available string.
		if ( map.containsKey("TITLE")){
			args.putString("section_title", String.valueOf(map.get("TITLE")));
		} else {
			args.putString("section_title", Application.getAppContext().getString(StringResources.not_available));
		}
		args.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", saveWhenOpen);
		
		fragment.setArguments(args);

		return fragment;
	}

	public ViewerFragment() {
		// The options menu is requested for every instance, but onCreateOptionsMenu only fills it
		// when isRootTabVisible returns true.
		setHasOptionsMenu(true);
	}

	/**
	 * Needs getView() to be non-null, so it is called from onActivityCreated. It copies the
	 * arguments once, reads title, URL and type, and may start a save. It then logs the landing
	 * type, starts the 128x128 check, binds the buttons, the list and the views, and loads
	 * comments for community skins.
	 */
	private void loadSkinInfo() {
		if (skinInfo == null) {
			skinInfo = new HashMap();
			// Copies the map from the arguments into a fresh HashMap, so skinInfo is non-null
			// after this block and the check below can only catch an empty map.
			skinInfo.putAll((Map)getArguments().getSerializable("community_viewer_skininfo"));
		}
		DebugLog.logWarning(DebugLog.callerTag(), "Load Info :: " + skinInfo);
		// An empty map shows an error message, and goBack runs from its completion callback, so
		// the page closes after the message.
		if (skinInfo == null || skinInfo.size() == 0) {
			AppUtils.showMessageWithCallback(context, getString(StringResources.error_load_failed), new AppUtils.OnCompleteListener() {
				@Override
				public void onComplete() {
					goBack();
				}
			});
		} else {
			
			
			saveToWardrobeOnOpen = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);
			
			if( skinInfo.containsKey("TITLE")) {
				title = String.valueOf(skinInfo.get("TITLE"));
			}
			if( skinInfo.containsKey("URL")) {
				imageUrl = String.valueOf(skinInfo.get("URL"));
			}
			if( skinInfo.containsKey("TYPE")) {
				skinType = String.valueOf(skinInfo.get("TYPE"));
			}
			
			if(saveToWardrobeOnOpen){
				
				final String _title = title;
				final String _type = skinType;
				final String _url = imageUrl;
				
				// If the title is already in the wardrobe, findUniqueWardrobeTitle supplies a free
				// title derived from it. Otherwise the skin is saved under its own title.
				final String saveTitle = WardrobeDatabase.getInstance().existsInWardrobe(title)
						? WardrobeDatabase.getInstance().findUniqueWardrobeTitle(_title) : _title;
						
				final String viewerMode = getArguments().getString("community_viewer_mode");
				
				// mode switches to FROM_WARDROBE before the save finishes, so the rest of this
				// method (analytics, the 128x128 check, the comment list and the comment load)
				// treats the skin as a wardrobe item. viewerMode keeps the original mode for the
				// save itself.
				mode = "FROM_WARDROBE";
				saveSkinAsync(saveTitle, _url, viewerMode, _type, new SaveCallback() {
					@Override
					public void onSaved(boolean complete, String savedTitle) {
						DebugLog.logWarning(DebugLog.callerTag(), "save complete... " + complete + " :: " + savedTitle);
						onSaveResult(complete, savedTitle);
						// For skins that came from the skin stealer, the renderer built from the
						// unsaved data is replaced on the main thread by one loaded from the newly
						// saved wardrobe bytes under savedTitle. This only happens if setupContent
						// has already added a renderer.
						if (viewerMode.contentEquals("FROM_SKIN_STEALER")) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									if (rendererHolder.getChildCount() > 0) {
										rendererHolder.removeAllViews();
										String skinTitle = savedTitle;
										View v = LayoutInflater.from(context).inflate(ResourceIds2.viewer_renderer, rendererHolder, true);
										ViewerSkinsRenderer _renderer = (ViewerSkinsRenderer) v.findViewById(ResourceIds.skin_renderer);
										_renderer.setEditor(v.findViewById(ResourceIds.editor));
										_renderer.setProgress(v.findViewById(ResourceIds.progress));
										// Returns bytes only because mode is now FROM_WARDROBE. In
										// any other mode getWardrobeSkinBytes returns null.
										byte[] skinBytes = getWardrobeSkinBytes(skinTitle);
										_renderer.setSkinData(false, skinBytes, mode, skinInfo);
										_renderer.setParent(parentViewer);
										renderer = _renderer;

									}
									DebugLog.logWarning(DebugLog.callerTag(), "Refresh renderer... " + renderer);
								}
							});
						}
						
					}
				});
				
			}else{
				mode = getArguments().getString("community_viewer_mode");
			}
			
			// Maps the mode to an analytics label. Any mode other than the three named ones,
			// including null, is reported as skin_stealer.
			Map analyticsEvent = new HashMap();
			String trackName = "";
			if ( "FROM_WARDROBE".equals(mode) ){
				trackName = "wardrobe";
			} else if ( "FROM_COMMUNITY".equals(mode) ){
				trackName = "community";
			} else if ( "FROM_SEARCH".equals(mode) ){
				trackName = "search";
			} else {
				trackName = "skin_stealer";
			}
			analyticsEvent.put("type", trackName);
			AnalyticsTracker.getInstance().trackEvent("skin_landing_type", analyticsEvent);

			// Detects 128x128 skins in the background and refreshes the options menu
			new Thread() {
				@Override
				public void run() {
					try {
						// Only wardrobe skins are checked. The image comes from the SKIN byte
						// array in the map when one is there, and otherwise from the file that
						// resolveUrl gives for imageUrl. is128Skin becomes true only when the
						// image is exactly 128 by 128.
						if (mode.contentEquals("FROM_WARDROBE")) {
							Bitmap bitmap = null;
							DebugLog.logWarning(DebugLog.callerTag(),
									"check 128 Support skin " + (skinInfo.get("SKIN") instanceof byte[]) + " :: " + imageUrl);
							if (skinInfo.containsKey("SKIN") && skinInfo.get("SKIN") instanceof byte[]) {
								bitmap = BitmapUtils.decodeRawPixels((byte[]) skinInfo.get("SKIN"));
								
							} else {
								if (imageUrl != null) {
									bitmap = BitmapFactory.decodeFile(BitmapUtils.resolveUrl(imageUrl));
								} else {
									String path = localPath;
									if (localPath == null) {
										path = BitmapUtils.resolveUrl(imageUrl);
										localPath = path;
									}
									bitmap = BitmapFactory.decodeFile(path);
		
								}
							}
							// If no image could be decoded, bitmap is null and getWidth throws.
							// The catch below absorbs that, and is128Skin keeps its earlier value.
							DebugLog.logWarning(DebugLog.callerTag(), "check 128 Support skin 128 skin.." + bitmap.getWidth() + ", " + bitmap.getHeight());
							if (bitmap.getWidth() == 128 && bitmap.getHeight() == 128) {
								DebugLog.logWarning(DebugLog.callerTag(), "check 128 Support skin 128 skin.." + bitmap.getWidth() + ", " + bitmap.getHeight());
								is128Skin = true;
							}
		
							// The flag is written on this worker thread, and the menu refresh is
							// posted to the main thread so onCreateOptionsMenu runs again with the
							// new value. It is skipped once the fragment has left its activity.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(getActivity() != null) {
										getActivity().invalidateOptionsMenu();
									}
								}
							});
		
						}
					} catch (Exception e){
						e.printStackTrace();
					}
					
				}
			}.start();

			DebugLog.logWarning(DebugLog.callerTag(), "View From.. " + mode + " :: Save to wardrobe.." + saveToWardrobeOnOpen);
			// The order matters. The buttons and the list are wired first, findViews then looks up
			// the renderer holder and counters that setupContent uses, and comments are fetched
			// only for community skins that carry an ID.
			bindActionButtons();

			setupCommentList();

			findViews();

			if ((skinInfo.containsKey("ID") && mode.contentEquals("FROM_COMMUNITY"))) {
				loadComments(String.valueOf(skinInfo.get("ID")), null);
			}

		}
	}

	/**
	 * Wires the four action buttons. Each one logs a VIEW_SKIN_ACTION event with its own action
	 * name before dispatching, and lookups run against getView(), so this needs the view hierarchy
	 * to exist.
	 */
	private void bindActionButtons() {
		editButton = getView().findViewById(ResourceIds.btn_edit);
		saveButton = getView().findViewById(ResourceIds.btn_save);
		saveStatusText = (TextView) getView().findViewById(ResourceIds.txt_save_status);
		exportButton = getView().findViewById(ResourceIds.btn_export);
		shareButton = getView().findViewById(ResourceIds.btn_share);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map props = new HashMap();
				props.put("action", "edit");
				AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
				// Edit passes guessTitle true with no title. In wardrobe mode that goes straight
				// to goEdit. Otherwise the skin is first saved under its current title, or the
				// overwrite dialog appears if that title is taken.
				saveWithTitle(true, null, false);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map props = new HashMap();
				props.put("action", "save");
				AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
				onSaveClicked();
			}
		});
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map props = new HashMap();
				props.put("action", "export");
				AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
				showExportOptions(true);
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map props = new HashMap();
				props.put("action", "share");
				AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
				shareSkin();
			}
		});
	}

	/**
	 * Caches the counter, animation and button views. If a cast target is missing and a
	 * NullPointerException follows, a toast is shown and every field after the failure stays null.
	 */
	private void findViews() {
		try {
			topLayout = (LinearLayout) getView().findViewById(ResourceIds.skin_renderer);
			rendererHolder = (FrameLayout) getView().findViewById(ResourceIds.renderer_container);
			likeButton = (ImageButton) getView().findViewById(ResourceIds.btn_like);
			likeCountView = (TextView) getView().findViewById(ResourceIds.txt_likes);
			commentButton = (ImageButton) getView().findViewById(ResourceIds.btn_comment);
			commentCountView = (TextView) getView().findViewById(ResourceIds.txt_comments);
			pollButton = (ImageButton) getView().findViewById(ResourceIds.btn_poll);
			previewButton = getView().findViewById(ResourceIds.btn_preview);
			commentsArea = getView().findViewById(ResourceIds.comments_area);
			support128Button = (ImageButton) getView().findViewById(ResourceIds.btn_support_128);
			// Hidden until onRendererReady learns the skin is 128x128.
			support128Button.setVisibility(View.GONE);
			support128Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The notice's "do not show again" checkbox appears only while the user has
					// not opted out before.
					boolean doNotShow = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
							.getBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", false);
					show128Notice(context, !doNotShow);
				}
			});
			likeAnimation = (LottieAnimationView) getView().findViewById(ResourceIds.anim_like);
			secondAnimation = (LottieAnimationView) getView().findViewById(ResourceIds.anim_comment);
			pollAnimation = (LottieAnimationView) getView().findViewById(ResourceIds.anim_poll);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Toast.makeText(context, "Failed to initialize.", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * On phones it first tries a type 1 interstitial. If one is shown, this call returns and the
	 * ad listener calls back with false to show the dialog without another ad. A listener result
	 * of false means no dialog. If no ad is shown, the code falls through to the dialog now.
	 */
	private void showExportOptions(boolean showInterstitial) {
		if (!AppConfig.isTablet && showInterstitial) {
			boolean showInterstitialAd = showInterstitialAd(1, new AdManager.AdResultListener() {
				@Override
				public void onResult(boolean loaded) {
					if (!loaded) {
						return;
					}
					try {
						showExportOptions(false);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			});
			if (showInterstitialAd) {
				return;
			}
		}
		
		// For 128x128 skins every choice in the shorter list calls doExport(1). Otherwise the
		// tapped index goes through as is, so index 1 exports to a file and any other index starts
		// the upload path.
		if(is128Skin) {
			new MaterialDialog.Builder(context).title(StringResources.export_title).items(ArrayResources.export_options_128).itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog dlg, View v, int which, CharSequence text) {
					doExport(1);
					dlg.dismiss();
				}
			}).show();
		}else {
			new MaterialDialog.Builder(context).title(StringResources.export_title).items(ArrayResources.export_options).itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog dlg, View v, int which, CharSequence text) {
					doExport(which);
					dlg.dismiss();
				}
			}).show();
		}
		
	}
	
	/**
	 * Null or empty titles count as not saved without querying the wardrobe.
	 */
	private boolean isSavedSkin(String title) {
		if (title != null && title.length() > 0) {
			if (WardrobeDatabase.getInstance().existsInWardrobe(title)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * In wardrobe mode this only opens the editor. With guessTitle, it uses the given title or the
	 * current one and shows the overwrite or save-as choice if that title exists. Otherwise a
	 * non-null title replaces TITLE. edit is passed on as forceOverwrite.
	 */
	private void saveWithTitle(boolean guessTitle, String _title, boolean edit) {
		if (mode.contentEquals("FROM_WARDROBE")) {
			goEdit();
			return;
		}
		if (guessTitle) {
			String title = _title == null ? this.title : _title;
			if (isSavedSkin(title)) {
				showSaveConfirm(true);
				return;
			} else {
				skinInfo.put("TITLE", title);
			}
		} else {
			if (_title != null) {
				// True when TITLE is missing or differs from _title, so the map is only written
				// when the title really changes.
				if (!skinInfo.containsKey("TITLE") || skinInfo.containsKey("TITLE")
						&& !String.valueOf(skinInfo.get("TITLE")).contentEquals(_title)) {
					skinInfo.put("TITLE", _title);
				}
			}
		}

		saveToWardrobe(skinInfo, edit);

	}

	/**
	 * Offers three buttons: overwrite goes to ExportConfirmListener, save as new opens the save-as
	 * input dialog, and close only dismisses. showExport is passed on to whichever path follows.
	 */
	private void showSaveConfirm(final boolean showExport) {
		new MaterialDialog.Builder(context).content(StringResources.save_exists_message).contentColorRes(ColorResources.content_text)
				.positiveText(StringResources.overwrite).onPositive(new ExportConfirmListener(this, showExport))
				.negativeText(StringResources.save_as_new).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dlg, DialogAction action) {
						showSaveAsDialog(showExport);
						dlg.dismiss();
					}
				}).neutralColorRes(ColorResources.neutral_text).neutralText(StringResources.close).onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dlg, DialogAction action) {
						dlg.dismiss();
					}
				}).show();
	}

	/**
	 * Set when pushing the new viewer from the ad callback threw a NullPointerException. The next
	 * saveToWardrobe call then pushes at once without trying an ad, and clears the flag.
	 */
	private boolean saveAndShow = false;

	/**
	 * Does nothing outside MainActivity. It records a view, copies the info and opens a new viewer
	 * that performs the actual save. For search skins, a blank or "untitled" title becomes a
	 * unique new-skin title. Phones try a type 0 interstitial before pushing, while tablets push
	 * at once.
	 */
	private void saveToWardrobe(final Map _skinInfo, final boolean forceOverwrite) {

		if (getActivity() instanceof MainActivity) {

			recordSkinView();

			String viewMode = mode;
			if (forceOverwrite) {
				viewMode = "FROM_WARDROBE";
			}

			DebugLog.logWarning(DebugLog.callerTag(), "Save... overwrite " + viewMode + " :: " + _skinInfo);
			final Map viewerInfo = new HashMap();
			viewerInfo.putAll(_skinInfo);
			if (viewMode.contentEquals("FROM_SEARCH")) {
				String title = _skinInfo.containsKey("TITLE") ? String.valueOf(_skinInfo.get("TITLE")) : null;
				
				if (title == null || title.length() == 0 || title.equalsIgnoreCase(getString(StringResources.untitled))) {
					String baseTitle = getString(StringResources.new_skin_title);
					title = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(baseTitle);
				}
				viewerInfo.put("TITLE", title);
			}
			
			// For example, with forceOverwrite false from a community page, the new viewer keeps
			// FROM_COMMUNITY and saves on open, then goes to goEdit once the save succeeds. With
			// forceOverwrite true it opens as FROM_WARDROBE without saving and calls goEdit at
			// once.
			final ViewerFragment viewer = ViewerFragment.newInstance(viewerInfo, viewMode, !forceOverwrite);
			viewer.setOpenAdsOnLoad(true);
			if (!AppConfig.isTablet) {
				
				final Activity activity = getActivity();
				if(saveAndShow){
					((MainActivity)activity).setSearchBarVisible(true);
					((MainActivity) activity).pushFragment(viewer);
					saveAndShow = false;
					return;
				}
				// The new viewer is pushed only when the listener reports an ad as loaded. A false
				// result clears saveAndShow and pushes nothing.
				boolean showInterstitialAd = showInterstitialAd(0, new AdManager.AdResultListener() {
					@Override
					public void onResult(boolean loaded) {
						try {
							if (!loaded) {
								saveAndShow = false;
								return;
							}
							((MainActivity)activity).setSearchBarVisible(true);
							((MainActivity) activity).pushFragment(viewer);
						} catch (NullPointerException e) {
							e.printStackTrace();
							saveAndShow = true;
						}

					}
				});

				// No interstitial was shown, so the viewer is pushed right away.
				if (!showInterstitialAd) {
					
					((MainActivity)activity).setSearchBarVisible(true);
					((MainActivity) activity).pushFragment(viewer);
				}
			} else {
				((MainActivity) getActivity()).setSearchBarVisible(true);
				((MainActivity) getActivity()).pushFragment(viewer);
			}

		}
	}

	// Reports a community skin view once per skin id
	private void recordSkinView() {
		// Goes on only when mode is null or FROM_COMMUNITY and the map has an ID. Each skin id is
		// reported once per install: ids are kept in the PREF_CHECK_DUP_VIEW_ID string set.
		if ((mode != null && !mode.equals("FROM_COMMUNITY")) || !skinInfo.containsKey("ID")) {
			return;
		}
		final String skin_id = String.valueOf(skinInfo.get("ID"));

		if (skin_id.length() <= 0) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
		// The set from getStringSet is copied before it is changed, since the platform says the
		// returned instance must not be modified.
		Set<String> checkedSkins = new HashSet<String>(prefs.getStringSet("PREF_CHECK_DUP_VIEW_ID", new HashSet<String>()));
		if (checkedSkins.contains(skin_id)) {
			return;
		}

		// The network call runs on its own thread, and the id is stored right after it starts, so
		// a failed report is never retried for that id.
		new Thread() {
			@Override
			public void run() {
				DebugLog.logWarning(DebugLog.callerTag(), "Skin Open count update " + skin_id);
				UserSession.getInstance().recordSkinView(skin_id);
			}
		}.start();

		checkedSkins.add(skin_id);
		prefs.edit().putStringSet("PREF_CHECK_DUP_VIEW_ID", checkedSkins).commit();
	}

	/**
	 * In wardrobe mode it only offers save-as. Otherwise it checks whether the title already
	 * exists, and search skins are always treated as new, with a blank or "untitled" title
	 * replaced by a unique one. A new, not yet marked skin is saved in the background. Every other
	 * case opens the save-as dialog.
	 */
	private void onSaveClicked() {
		if (mode.contentEquals("FROM_WARDROBE")) {
			showSaveAsDialog(false);
			return;
		}
		String saveTitle = title;
		String type = skinType;
		String url = imageUrl;
		boolean exists = WardrobeDatabase.getInstance().existsInWardrobe(saveTitle);
		if (mode.contentEquals("FROM_SEARCH")) {
			if (saveTitle == null || saveTitle.length() == 0 || saveTitle.equalsIgnoreCase(getString(StringResources.untitled))) {
				saveTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(getString(StringResources.new_skin_title));
			}
			DebugLog.logWarning(DebugLog.callerTag(), "Save...Search false, " + saveTitle);
			exists = false;
		}
		DebugLog.logWarning(DebugLog.callerTag(), "Save... " + exists + ", " + exists + "::" + saveTitle);
		// The selected state of saveStatusText marks a skin already saved. It is set after a
		// successful save here, and in onActivityCreated for wardrobe skins.
		if (!exists && !saveStatusText.isSelected()) {
			saveSkinAsync(exists ? WardrobeDatabase.getInstance().findUniqueWardrobeTitle(saveTitle) : saveTitle, url, mode, type, new SaveCallback() {
				@Override
				public void onSaved(final boolean complete, final String savedTitle) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The save may finish after the user has left the page, so nothing is
							// touched once the fragment is detached.
							if (getActivity() == null) {
								return;
							}
							Dialogs.dismissProgress();
							if (complete) {
								if (!saveStatusText.isSelected()) {
									saveStatusText.setSelected(true);
									saveStatusText.setText(getString(StringResources.saved_label));
								}
								Map savedInfo = new HashMap();
								savedInfo.putAll(skinInfo);
								savedInfo.put("TITLE", savedTitle);
								// After a save the page is replaced by a wardrobe viewer of the
								// saved copy, built from the current map with the title it was
								// actually saved under.
								showSavedSkin(savedInfo, true);
								return;
							}
							Dialogs.showAlertOnUiThread(context, getString(StringResources.save_failed), null);
						}
					});
				}
			});
			return;
		}
		showSaveAsDialog(false);
	}

	/**
	 * Runs on the main thread through handler. On success it takes the saved title, writes it to
	 * section_title, refreshes the menu and then opens the editor or shows the "saved" message. On
	 * failure it alerts, and builds the renderer if the pending editor launch had held it back.
	 */
	private void onSaveResult(final boolean complete, final String savedTitle) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					Dialogs.dismissProgress();
					if (complete) {
						title = savedTitle;
						getArguments().putString("section_title", title);
						if (getActivity() instanceof MainActivity) {
							getActivity().invalidateOptionsMenu();
						}
						if (openAdsOnLoad) {
							goEdit();
							return;
						}
						Dialogs.showInfo(context, getString(StringResources.saved));
						return;
					}
					Dialogs.showAlertOnUiThread(context, getString(StringResources.save_failed), null);
					if (renderer == null) {
						pendingRestore = false;
						setupContent();
					}
				}
			}
		});
	}

	/**
	 * Pushes a viewer in FROM_WARDROBE mode when saved is true, with save-on-open turned off, and
	 * sets pendingToast so the new page shows "saved" once. If the push throws, it is tried a
	 * second time.
	 */
	private void showSavedSkin(Map map, boolean saved) {
		if (getActivity() instanceof MainActivity) {
			String viewMode = mode;
			ViewerFragment viewer = newInstance(map, saved ? "FROM_WARDROBE" : viewMode, !saved);
			viewer.setPendingToast(true);
			try {
				((MainActivity) getActivity()).pushFragment(viewer);
			} catch (Exception e) {
				e.printStackTrace();
				((MainActivity) getActivity()).pushFragment(viewer);
			}
		}
	}

	/**
	 * Does nothing when the fragment is not attached. When no activity can handle the VIEW intent,
	 * a toast appears instead of startActivity being called.
	 */
	private void openUrl(String url) {
		if (!isAdded()) {
			return;
		}
		try {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
				startActivity(intent);
				return;
			}
			Toast.makeText(getContext(), "Can not open browser.", Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), "\ub9c1\ud06c\ub97c \uc5f4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Records a community view, shows a progress dialog and starts a SaveThread with the given
	 * arguments. The callbacks in this class close the progress dialog with
	 * Dialogs.dismissProgress.
	 */
	private void saveSkinAsync(String saveTitle, String url, String viewMode, String type, SaveCallback callback) {
		recordSkinView();
		Dialogs.showProgress(context, getString(StringResources.saving));
		new SaveThread(this, url, viewMode, type, callback, saveTitle).start();
	}

	/**
	 * Saves synchronously and raises both change flags so wardrobe screens know to reload. It
	 * reports the TITLE stored in the map.
	 */
	private void saveSkinInfo(Map map, SaveCallback callback) {
		boolean saved = WardrobeDatabase.getInstance().saveSkin(map);
		ViewerFlags.wardrobeSkinChanged = true;
		AppConfig.wardrobeChanged = true;
		if (callback != null) {
			callback.onSaved(saved, String.valueOf(map.get("TITLE")));
		}
	}

	/**
	 * Builds the wardrobe map with TITLE, SKIN, TYPE, SEQ 0, an optional PATH and DESC. When no
	 * bitmap is given, the image is decoded from the cached or resolved file of imageUrl, or
	 * rebuilt from wardrobe bytes into temp_save.png. overwrite chooses overwriteSkin, and
	 * otherwise a plain save is done.
	 */
	private void saveSkinData(String saveTitle, String url, Bitmap bitmap, boolean overwrite, String type, String desc, SaveCallback callback) {
		HashMap map = new HashMap();
		map.put("TITLE", saveTitle);
		if (bitmap != null) {
			map.put("SKIN", bitmap);
		}
		if (bitmap == null) {
			String path;
			// A non-empty url means the image is read from localPath, which is filled from
			// imageUrl the first time. The url argument only decides whether to look.
			if (url != null && url.length() > 0) {
				path = localPath;
				if (path == null) {
					path = BitmapUtils.resolveUrl(imageUrl);
					localPath = path;
				}
			} else {
				path = null;
			}
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				String currentTitle = title;
				if (currentTitle != null) {
					// This fallback can only succeed in wardrobe mode, since getWardrobeSkinBytes
					// returns null in every other mode.
					bitmap = BitmapUtils.decodeRawPixels(getWardrobeSkinBytes(currentTitle));
					if (bitmap != null) {
						path = BitmapUtils.saveBitmap(bitmap, "temp_save.png", BitmapUtils.StorageFolder.Temp);
					}
				}
			}
			map.put("PATH", path);
			if (path != null) {
				bitmap = BitmapFactory.decodeFile(path);
			}
		}
		// Replaces any SKIN set earlier with the final decoded bitmap, which is null if every
		// source failed.
		map.put("SKIN", bitmap);
		map.put("TYPE", type);
		map.put("SEQ", 0);
		if (desc != null && desc.length() > 0) {
			map.put("DESC", desc);
		}
		DebugLog.logWarning(DebugLog.callerTag(), "Save Skin info.. " + map);
		boolean saved;
		if (overwrite) {
			saved = WardrobeDatabase.getInstance().overwriteSkin(map);
		} else {
			if (!AppConfig.isTablet) {
				// On phones the new-save path hands off to SkinLoadRunnable on the main thread and
				// returns here. That path neither raises the change flags below nor calls the
				// callback in this method.
				handler.post(new SkinLoadRunnable(this, callback, saveTitle, map));
				return;
			}
			saved = WardrobeDatabase.getInstance().saveSkin(map);
		}
		DebugLog.logWarning(DebugLog.callerTag(), "Save Skin info.. detail " + overwrite + " :: " + saved + " :: " + imageUrl + " :: " + localPath);
		ViewerFlags.wardrobeSkinChanged = true;
		AppConfig.wardrobeChanged = true;
		if (callback != null) {
			callback.onSaved(saved, saveTitle);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		DebugLog.logWarning(DebugLog.callerTag(), "Attached ViewerActivityFragment... " + getTag());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the preview bitmap reference when the fragment leaves its activity.
		if (previewBitmap != null) {
			previewBitmap = null;
		}
		DebugLog.logWarning(DebugLog.callerTag(), "Detached ViewerActivityFragment... " + getTag());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so forwarded activity results only arrive
		// while the fragment is started.
		MainThreadBus.getInstance().register(activityResultSubscriber);
	}

	@Override
	public void onStop() {
		super.onStop();
		MainThreadBus.getInstance().unregister(activityResultSubscriber);
	}

	/**
	 * The handler is created here, before onActivityCreated runs loadSkinInfo, so the worker
	 * threads started there always have a handler to post to.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(ResourceIds2.fragment_viewer, container, false);
		handler = new Handler(Looper.getMainLooper());

		AnalyticsTracker.getInstance().trackSimpleEvent("SKIN_VIEW");

		DebugLog.logWarning(DebugLog.callerTag(), "ORIENTATION TEST :: Activity Created aaaaa " + savedInstanceState);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		DebugLog.logWarning(DebugLog.callerTag(), "ORIENTATION TEST :: Activity Created " + savedInstanceState);
		// initFields must run first because loadSkinInfo and setupContent use the cached context.
		// pendingRestore is computed before setupContent so no renderer is built when the editor
		// is about to open.
		initFields();

		loadSkinInfo();
		pendingRestore = (openAdsOnLoad || showEditOnStart);
		setupContent();

		// Search skins stop here: no menu refresh, no saved label, no editor, no ad and no saved
		// message.
		if (mode.equals("FROM_SEARCH")) {
			return;
		}
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();

		if (mode.contentEquals("FROM_WARDROBE")) {
			if (saveStatusText != null && !saveStatusText.isSelected()) {
				saveStatusText.setSelected(true);
				saveStatusText.setText(getString(StringResources.saved_label));
			}
		}

		// Without a save on open, openAdsOnLoad opens the editor at once. Otherwise
		// showEditOnStart resumes the previous edit after 200 ms. A plain view shows the loading
		// ad unless a save is running or the page was just pushed after a save.
		if (!saveToWardrobeOnOpen && openAdsOnLoad) {
			goEdit();
		} else {

			if (showEditOnStart) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						goEditPrevious();
					}
				}, 200);

			} else {
				
				if (!saveToWardrobeOnOpen && !pendingToast) {
					showLoadingAd();
				}
			}
		}

		if (pendingToast) {
			pendingToast = false;
			Dialogs.showInfo(context, getString(StringResources.saved));
		}
	}
	
	/**
	 * Shows the overlay with a random message only when AdManager allows a skin-view ad. After
	 * 1000 ms it hides the overlay and shows the interstitial with the application context.
	 */
	private void showLoadingAd() {
		if (AdManager.getInstance().canShowSkinView()) {
			showLoadingMessage();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideLoadingOverlay();
					AdManager.getInstance().showSkinViewInterstitial(Application.getAppContext());
				}
			}, (1000));
		}
	}

	// type: 0 = skin download, 1 = skin export, 2 = skin create
	private boolean showInterstitialAd(int type, final AdManager.AdResultListener listener) {
		boolean loaded = false;

		if (AppConfig.isTablet) {
			return false;
		}
		
		if (PurchaseManager.getInstance().hasNoAds()) {
			DebugLog.logWarning(DebugLog.callerTag(), "[ShowAds][NoAds] Show Interstitial Ads");
			return false;
		}
		
		double ratio = 0d;
		SharedPreferences sharedPrefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

		// Each type reads its own ratio from preferences with a default of 0.0.
		// AdManager.passesRatio then decides whether this attempt shows an ad.
		if (type == 0) {
			ratio = sharedPrefs.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0.0f);
		} else if (type == 1) {
			if (mode.contentEquals("FROM_WARDROBE")) {
				return false;
			}
			ratio = sharedPrefs.getFloat("PREF_INTERSTITIAL_SKIN_EXPORT_RATIO", 0.0f);
		} else if (type == 2) {
			ratio = sharedPrefs.getFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN", 0.0f);
		} else {
			return false;
		}

		DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Ads check .. " + type + "] " + ratio);

		if (AdManager.getInstance().passesRatio(ratio)) {
			loaded = AdManager.getInstance().showInterstitial(context, listener);
			DebugLog.logWarning(DebugLog.callerTag(), "Interstitial Ads check .. " + ratio + " :: " + loaded);
		}

		return loaded;
	}

	/**
	 * The back press is posted to the main thread, so worker-thread callbacks such as the unshare
	 * result can call this directly.
	 */
	private void goBack() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().getOnBackPressedDispatcher().onBackPressed();
				}
			}
		});
	}

	/**
	 * Reopens an edit session that was stored in preferences. It calls setSearchBarVisible(true),
	 * hides the character and, after 100 ms, reads PREF_TEMP_SKIN_PATH and, for the new editor,
	 * PREF_TEMP_SKIN_INFO.
	 */
	private void goEditPrevious() {

		if (context instanceof MainActivity) {
			((MainActivity)context).setSearchBarVisible(true);
			if (renderer != null) {
				renderer.setVisibleCharacter(false);
			}
		}

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				DebugLog.logWarning(DebugLog.callerTag(), "Go Edit. Prev skin.. " + title + " :: " + skinType + " :: ");
				SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
				final String prevPath = prefs.getString("PREF_TEMP_SKIN_PATH", null);

				if (AppConfig.useNewEditor) {
					Set<String> prevEditInfo = new HashSet<String>(prefs.getStringSet("PREF_TEMP_SKIN_INFO", new HashSet<String>()));
					final Map<String, String> info = new HashMap();
					for (String v : prevEditInfo) {

						// Each stored entry has the form KEY:VALUE. For example "POS_X:8" becomes
						// POS_X mapped to "8". Only the first two pieces are kept, so a value that
						// itself contains ':' is cut at that point.
						String[] split = v.split(":");
						info.put(split[0], split[1]);
					}
					ViewerFlags.wardrobeSkinChanged = true;
					DebugLog.logWarning(DebugLog.callerTag(), "RESTORE INFO : " + info + ", PrevImage " + prevPath);
					try {
						// Integer.parseInt throws NumberFormatException on a missing key's null as
						// well as on bad text, so an incomplete record falls into the catch below
						// and the viewer is restored.
						final int posX = Integer.parseInt(info.get("POS_X"));
						final int posY = Integer.parseInt(info.get("POS_Y"));
						final int width = Integer.parseInt(info.get("WIDTH"));
						final int height = Integer.parseInt(info.get("HEIGHT"));
						final String face = info.get("FACE");
						int[] secondLayerInfo = null;
						// The second-layer record is optional. When 2ND_POS_X is present, the four
						// values go into the array in the order x, y, width, height.
						if (info.containsKey("2ND_POS_X")) {
							secondLayerInfo = new int[] { Integer.parseInt(info.get("2ND_POS_X")),
									Integer.parseInt(info.get("2ND_POS_Y")), Integer.parseInt(info.get("2ND_WIDTH")),
									Integer.parseInt(info.get("2ND_HEIGHT")), };
							DebugLog.logWarning(DebugLog.callerTag(), "SecondLayerEdit Restore : " + secondLayerInfo[0] + ", " + secondLayerInfo[1] + ", "
									+ secondLayerInfo[2] + ", " + secondLayerInfo[3]);
						}

						final int[] secondBg = secondLayerInfo;

						EditorLauncher.launchEditorFromFragment(ViewerFragment.this, requestCode, new EditorLauncher.IntentListener() {

							@Override
							public void onIntentReady(Intent intent) {
								intent.putExtra("IMAGE_TITLE", title);
								intent.putExtra("IMAGE_PATH", prevPath);
								intent.putExtra("IMAGE_TYPE", skinType);
								intent.putExtra("SELECTED_PART", info.get("PART"));
								intent.putExtra("SELECTED_FACE", face);
								intent.putExtra("POS_X", posX);
								intent.putExtra("POS_Y", posY);
								intent.putExtra("CANVAS_WIDTH", width);
								intent.putExtra("CANVAS_HEIGHT", height);
								// Faces whose name contains "_2ND" reopen the editor on the second
								// layer.
								intent.putExtra("EDIT_2ND_LAYER", face.contains("_2ND"));
								intent.putExtra("EDIT_PREVIOUS", true);

								if (secondBg != null) {
									intent.putExtra("EDIT_2ND_BG_INFO", secondBg);
								}
							}
						}, false, null);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Toast.makeText(context, getString(StringResources.error_load_failed), Toast.LENGTH_SHORT).show();
						((MainActivity)context).setSearchBarVisible(false);
						pendingRestore = false;
						if (renderer == null) {
							setupContent();
						} else {
							renderer.setVisibleCharacter(true);
						}
					}
				} else {
					// The older editor receives only the stored image path and the
					// EXTRA_PREV_SKIN_EDIT flag, not the saved canvas position.
					Intent intent = new Intent(context, ViewerEditActivity.class);
					intent.putExtra("EXTRA_SKIN_TITLE", title);
					intent.putExtra("EXTRA_SKIN_MODEL", skinType);
					intent.putExtra("EXTRA_IMAGE_PATH", prevPath);
					intent.putExtra("EXTRA_PREV_SKIN_EDIT", true);
					startActivityForResult(intent, requestCode);
				}

			}
		}, 100);

	}

	/**
	 * Wardrobe bytes are read before the delay, and are null outside wardrobe mode. After 100 ms
	 * the new editor gets a local EDIT.png prepared from the current skin, or the old editor gets
	 * the bytes directly. Both launches use requestCode so onActivityResult can restore the page.
	 */
	private void goEdit() {
		final byte[] imageBytes = getWardrobeSkinBytes(title);
		DebugLog.logWarning(DebugLog.callerTag(), "Go Edit... " + title + " :: " + skinType + " :: " + imageUrl + " :: " + (imageBytes == null ? "null" : imageBytes.length));
		if (context instanceof MainActivity) {
			((MainActivity)context).setSearchBarVisible(true);
		}
		if (renderer != null) {
			renderer.setVisibleCharacter(false);
		}

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (AppConfig.useNewEditor) {

						// Must run before the intent is built, because prepareEditImage repoints
						// imageUrl at the temporary copy that goes into IMAGE_PATH.
						prepareEditImage();
						EditorLauncher.launchEditorFromFragment(ViewerFragment.this, requestCode, new EditorLauncher.IntentListener() {

							@Override
							public void onIntentReady(Intent intent) {
								intent.putExtra("IMAGE_TITLE", title);
								intent.putExtra("IMAGE_PATH", imageUrl);
								intent.putExtra("IMAGE_TYPE", skinType);
								intent.putExtra("SELECTED_PART", "SKIN_FULL");
								intent.putExtra("SELECTED_FACE", "FRONT");
								intent.putExtra("EDIT_2ND_LAYER", false);
								intent.putExtra("EXTRA_OPEN_ADS_WHEN_LOADED", openAdsWhenLoaded);
							}
						}, true, new Runnable() {

							// Runs when the new editor cannot be opened. It undoes the editing
							// state in the same way onActivityResult does.
							@Override
							public void run() {
								if (context instanceof MainActivity) {
									((MainActivity)context).setSearchBarVisible(false);
								}
								pendingRestore = false;
								if (renderer == null) {
									setupContent();
								} else {
									renderer.setVisibleCharacter(true);
								}
							}
						});

					} else {
						Intent intent = new Intent(context, ViewerEditActivity.class);
						intent.putExtra("EXTRA_IMAGE_BYTE", imageBytes);
						intent.putExtra("EXTRA_SKIN_TITLE", title);
						intent.putExtra("EXTRA_SKIN_MODEL", skinType);
						startActivityForResult(intent, requestCode);
					}
				} catch (IllegalStateException exception) {
					
					exception.printStackTrace();
					return;
				}
			}
		}, 100);

	}

	// Writes the current skin to a temporary EDIT.png and points imageUrl at it
	private void prepareEditImage() {
		if (mode.contentEquals("FROM_WARDROBE")) {
			Bitmap bitmap = BitmapUtils.decodeRawPixels(getWardrobeSkinBytes(title));
			if (bitmap != null) {
				imageUrl = BitmapUtils.saveBitmap(bitmap, "EDIT.png", BitmapUtils.StorageFolder.Temp);
			}
		} else {
			if (imageUrl != null) {
				if (!imageUrl.startsWith("http")) {
					File imgFile = new File(imageUrl);
					if (!imgFile.exists()) {
						DebugLog.logWarning(DebugLog.callerTag(), "No Skins....Exist in path :: " + imageUrl);
						imageUrl = null;
					}

				}
			}
			if (imageUrl == null || imageUrl.startsWith("http")) {
				Bitmap bitmap = null;
				if (skinInfo != null && skinInfo.containsKey("SKIN")) {
					if (skinInfo.get("SKIN") instanceof byte[]) {
						bitmap = BitmapUtils.decodeRawPixels((byte[]) skinInfo.get("SKIN"));
					}
				}
				if (bitmap == null) {
					if (imageUrl != null) {
						String path = BitmapUtils.resolveUrl(imageUrl);
						if (path != null) {
							localPath = path;
							bitmap = BitmapFactory.decodeFile(path);

						}
					}
				}
				if (bitmap == null) {
					if (localPath != null) {
						bitmap = BitmapFactory.decodeFile(localPath);
					}
				}
				if (bitmap != null) {
					imageUrl = BitmapUtils.saveBitmap(bitmap, "EDIT.png", BitmapUtils.StorageFolder.Temp);
				}
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Expects the AdapterView's tag to hold the Dialog to close.
			Dialog dialog = (Dialog) parent.getTag();
			DebugLog.logWarning(DebugLog.callerTag(), "Parent " + parent + ", " + id);
			dialog.dismiss();
		}
	};



	/**
	 * Opens the community editor for a skin the user already shared. Only a logged-in owner of a
	 * skin with an ID gets through. The skin ID travels in SHARE_IMAGE_PATH, and the result comes
	 * back under SHARE_CODE, which makes onActivityResult reload the comments.
	 */
	private void shareToCommunity() {
		if (!UserSession.getInstance().isLoggedIn() || !isOwner) {
			return;
		}

		if (skinInfo == null || !skinInfo.containsKey("ID")) {
			return;
		}

		String path = String.valueOf(skinInfo.get("ID"));
		String title = this.title;
		String desc = skinInfo.containsKey("DESCRIPTION") ? String.valueOf(skinInfo.get("DESCRIPTION")) : "";

		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
		intent.putExtra("SHARE_TYPE", "SHARE_TYPE_EDIT");
		intent.putExtra("SHARE_IMAGE_PATH", path);
		intent.putExtra("SHARE_SKIN_EDIT_TITLE", title);
		intent.putExtra("SHARE_SKIN_EDIT_DESC", desc);
		HashMap credit = buildCreditInfo(skinInfo, mode);
		if (credit != null) {
			// Credit extras are added only for keys whose value is non-null, so a partial credit
			// map still forwards what it has.
			if (credit.containsKey("skinid") && credit.get("skinid") != null) {
				String creditId = (String) credit.get("skinid");
				intent.putExtra("SHARE_CREDIT_ID", creditId);
				DebugLog.logWarning(DebugLog.callerTag(), "META : " + creditId);
				
			}
			if (credit.containsKey("username") && credit.get("username") != null) {
				String name = (String) credit.get("username");
				intent.putExtra("SHARE_CREDIT_NAME", name);
				DebugLog.logWarning(DebugLog.callerTag(), "META : " + name);
				
			}
		}
		startActivityForResult(intent, ViewerFragment.SHARE_CODE);

	}

	/**
	 * Kept distinct from the editor's 1234, so onActivityResult can tell a share result from an
	 * editor result.
	 */
	private final static int SHARE_CODE = 888;

	/**
	 * Shares a skin as a new community post. Logged-out users are sent to the login tab, or shown
	 * an alert outside MainActivity. The image path comes from the wardrobe item's PATH, or else
	 * from the cached or resolved file, and without any path nothing is opened.
	 */
	private void shareToCommunityNew() {
		if (!UserSession.getInstance().isLoggedIn()) {
			if ((getActivity() instanceof MainActivity)) {
				((MainActivity) getActivity()).openLoginTab();
			} else {
				Dialogs.showAlert(context, getString(StringResources.login_required), null);
			}
			return;
		}

		String imgPath = null;
		if ( mode.equals("FROM_WARDROBE") ){

			String title = this.title;
			DebugLog.logWarning(DebugLog.callerTag(), "Info : " + title);
			Map map = WardrobeDatabase.getInstance().getWardrobeItem(title);
			DebugLog.logWarning(DebugLog.callerTag(), "Info : " + map + ", " + title);
			imgPath = map != null ? (String) map.get("PATH") : null;
		} else {
			
			imgPath = localPath != null ? localPath : BitmapUtils.resolveUrl(imageUrl);
			if ( localPath == null ){
				localPath = imgPath;
			}
		}
		
		// Second chance for wardrobe items that have no stored PATH: fall back to the file
		// resolved from imageUrl.
		if ( imgPath == null ){
			imgPath = localPath != null ? localPath : BitmapUtils.resolveUrl(imageUrl);
			if ( localPath == null ){
				localPath = imgPath;
			}
			if ( imgPath == null ){
				return ;
			}
		}

		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_SHARE_TO");
		intent.putExtra("SHARE_TYPE", "SHARE_TYPE_NEW");
		intent.putExtra("SHARE_IMAGE_PATH", imgPath);

		intent.putExtra("SHARE_SKIN_TYPE", skinType);

		HashMap credit = buildCreditInfo(skinInfo, mode);
		if (credit != null) {
			if (credit.containsKey("skinid") && credit.get("skinid") != null) {
				String creditId = (String) credit.get("skinid");
				intent.putExtra("SHARE_CREDIT_ID", creditId);
				
			}
			if (credit.containsKey("username") && credit.get("username") != null) {
				String name = (String) credit.get("username");
				intent.putExtra("SHARE_CREDIT_NAME", name);
				
			}
		}
		
		startActivity(intent);

	}

	/**
	 * Returns credit keyed by title, model, skinid and username, or null. Wardrobe skins parse the
	 * XMP text kept in DESC. Community skins need all four of TITLE, TYPE, ID and
	 * UPLOADER_USER_NAME. Search skins copy whichever of the three keys the file's XMP has. Every
	 * other mode gives null.
	 */
	private HashMap buildCreditInfo(Map info, String viewMode) {
		HashMap credit = null;
		if (info == null) {
			return null;
		}
		if (viewMode.equals("FROM_WARDROBE")) {
			if (info.containsKey("TITLE")) {
				String skinTitle = String.valueOf(info.get("TITLE"));
				Map saved = WardrobeDatabase.getInstance().getWardrobeItem(skinTitle);
				if (saved != null && saved.containsKey("DESC") && saved.get("DESC") != null) {
					credit = BitmapUtils.parseXmpMetadata((String) saved.get("DESC"));
					DebugLog.logWarning(DebugLog.callerTag(), "META : " + credit);
				}
			}
		} else if (viewMode.equals("FROM_COMMUNITY")) {
			String skinTitle = info.containsKey("TITLE") ? String.valueOf(info.get("TITLE")) : null;
			String type = info.containsKey("TYPE") ? String.valueOf(info.get("TYPE")) : null;
			String id = info.containsKey("ID") ? String.valueOf(info.get("ID")) : null;
			String userName = info.containsKey("UPLOADER_USER_NAME") ? String.valueOf(info.get("UPLOADER_USER_NAME")) : null;
			if (skinTitle != null && type != null && id != null && userName != null) {
				credit = new HashMap();
				credit.put("title", skinTitle);
				credit.put("model", BitmapUtils.toSkinModelName(type));
				credit.put("skinid", id);
				credit.put("username", userName);
			}
		} else if (viewMode.equals("FROM_SEARCH")) {
			if (localPath == null) {
				localPath = BitmapUtils.resolveUrl(imageUrl);
			}
			String path = localPath;
			if (path != null) {
				Map metadata = BitmapUtils.readXmpMetadata(path);
				if (metadata != null) {
					credit = new HashMap();
					if (metadata.containsKey("title")) {
						credit.put("title", String.valueOf(metadata.get("title")));
					}
					if (metadata.containsKey("username")) {
						credit.put("username", String.valueOf(metadata.get("username")));
					}
					if (metadata.containsKey("skinid")) {
						credit.put("skinid", String.valueOf(metadata.get("skinid")));
					}
				}
			}
		}
		DebugLog.logWarning(DebugLog.callerTag(), "SKIN Credit Info.. [" + viewMode + "] " + credit);
		return credit;
	}

	// which: 1 = export to Minecraft, otherwise export to the gallery
	private void doExport(final int which) {
		// Exporting to a file needs storage permission first. The bitmap comes from the wardrobe
		// bytes for the title, then from imageUrl read as a file path, then from the cached or
		// resolved local file.
		if (which == 1) {
			if (!FileUtils.ensureStoragePermission(getActivity())) {
				return;
			}

			DebugLog.logWarning(DebugLog.callerTag(), "Open Ckeck.. export.. " + imageUrl + " :: " + localPath + " :: " + title);

			byte[] skinBytes;
			Bitmap bitmap = null;
			
			if(title!= null && title.length() > 0) {
				skinBytes = getWardrobeSkinBytes(title);
				bitmap = skinBytes != null ? BitmapUtils.decodeRawPixels(skinBytes) : null;
			}
			if (bitmap == null) {

				if (imageUrl != null && imageUrl.length() > 0) {
					bitmap = BitmapFactory.decodeFile(imageUrl);
				}

			}
			if (bitmap == null) {
				if (localPath == null) {
					localPath = BitmapUtils.resolveUrl(imageUrl);
				}
				bitmap = BitmapFactory.decodeFile(localPath);
			}

			String fileTitle = "custom.png";

			// The image is exported as custom.png, and then the export viewer opens with
			// existCurrentSkin false.
			if (bitmap != null) {
				String fileName = BitmapUtils.exportSkin(context, context.getContentResolver(), bitmap, fileTitle, null);
				DebugLog.logWarning(DebugLog.callerTag(), "Export to photo... " + fileName);
				openMcpeViewer(false);

			} else {
				Toast.makeText(context, StringResources.export_failed, Toast.LENGTH_SHORT).show();
			}
		} else {

			// Every other option shows a wait dialog and hands the work to UploadThread.
			Dialogs.showProgress(context, getString(StringResources.please_wait));
			new UploadThread(this, context).start();

		}
	}

	private void exportToGalleryAction() {

		exportToGallery(true);

	}

	/**
	 * Conversion to 32 runs only when skipConvert is false. exportToGalleryAction passes true,
	 * so that path exports the image unconverted.
	 */
	private void exportToGallery(final boolean skipConvert) {

		// Needs storage permission and a renderer. The image comes from the renderer, or from the
		// local file when the renderer has none. It is converted unless skipConvert is set, then
		// exported, and credit metadata is optionally written into the new file.
		if (!FileUtils.ensureStoragePermission(getActivity())) {
			return;
		}

		if (renderer == null) {
			Dialogs.showAlertOnUiThread(context, getString(StringResources.error_title), getString(StringResources.export_no_image));
			return;
		}

		Bitmap image = renderer.getImage();
		if (image == null) {
			if (localPath == null) {
				localPath = BitmapUtils.resolveUrl(imageUrl);
			}
			image = BitmapFactory.decodeFile(localPath);

		}

		if (!skipConvert) {
			image = BitmapUtils.convert64To32(image, skinType);
			DebugLog.logWarning(DebugLog.callerTag(), "Export to photo before convert... ");
		}

		if (image == null) {
			Dialogs.showAlertOnUiThread(context, getString(StringResources.error_title), getString(StringResources.export_no_image));
			return;
		}

		DebugLog.logWarning(DebugLog.callerTag(), "Export to photo final size... " + image.getWidth() + ", " + image.getHeight());
		String filePath = BitmapUtils.exportSkin(context, context.getContentResolver(), image, null, null);

		if (filePath == null) {
			Dialogs.showAlertOnUiThread(context, getString(StringResources.error_title), getString(StringResources.export_failed));
			return;
		}

		// When AppConfig.embedMetadata is on, the same credit map that sharing uses is written
		// into the exported file, unless no credit could be built.
		if (AppConfig.embedMetadata) {
			HashMap creditInfo = buildCreditInfo(skinInfo, mode);
			if (creditInfo != null) {
				BitmapUtils.writeMetadata(filePath, creditInfo);
			}
		}
		Dialogs.showInfo(context, getString(StringResources.export_done));

	}

	/**
	 * When imageUrl is empty, the image is sent as bytes, taken from the resolved file or else
	 * from the wardrobe. IMAGE_PATH always carries imageUrl, even when it is empty.
	 */
	private void openMcpeViewer(boolean existCurrentSkin) {
		try {
			Intent intent = new Intent(context, ExportToMCPEViewerActivity.class);
			if (imageUrl == null || imageUrl.length() == 0) {
				String path = localPath;
				if (path == null) {
					path = BitmapUtils.resolveUrl(imageUrl);
					localPath = path;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					intent.putExtra("IMAGE_BYTE", BitmapUtils.bitmapToBytes(bitmap));
				} else {
					intent.putExtra("IMAGE_BYTE", getWardrobeSkinBytes(title));
				}
			}
			intent.putExtra("IMAGE_PATH", imageUrl);
			intent.putExtra("IMAGE_TYPE", skinType);
			intent.putExtra("EXIST_CURRENT_SKIN", existCurrentSkin);
			startActivity(intent);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Toast.makeText(context, StringResources.export_done, Toast.LENGTH_SHORT).show();
		}
	}

	private void shareSkin() {
		openShareActivity();
	}

	/**
	 * Runs only while the fragment is attached. EXTRA_SKIN_URL carries the URL, or the title when
	 * there is none. Wardrobe skins send their stored bytes, and other skins send the renderer's
	 * bytes. If the renderer has no bytes, nothing is opened.
	 */
	private void openShareActivity() {
		if (isAdded() && !isDetached()) {
			String skinTitle = String.valueOf(skinInfo.get("TITLE"));
			String model = String.valueOf(skinInfo.get("TYPE"));
			Intent intent = new Intent(Application.getAppContext(), SkinShareActivity.class);
			intent.putExtra("FULL_VIEW_FROM", mode);
			intent.putExtra("FULL_VIEW_MODEL", model);
			if (skinInfo.get("URL") != null) {
				intent.putExtra("EXTRA_SKIN_URL", String.valueOf(skinInfo.get("URL")));
			} else {
				intent.putExtra("EXTRA_SKIN_URL", skinTitle);
			}
			if (mode.equals("FROM_WARDROBE")) {
				intent.putExtra("FULL_VIEW_BYTE", getWardrobeSkinBytes(skinTitle));
			} else {
				byte[] bytes = renderer.getImageByte();
				if (bytes == null) {
					return;
				}
				intent.putExtra("FULL_VIEW_BYTE", bytes);
			}
			startActivity(intent);
		}
	}

	/**
	 * Builds the list model: a transparent EMPTY spacer, the DETAIL row and, outside wardrobe
	 * mode, the COMMENT row. The adapter receives the same skinInfo instance, so later map changes
	 * appear after notifyDataSetChanged.
	 */
	private void setupCommentList() {

		listView = (ListView) getView().findViewById((ResourceIds.list_comments));

		adapter = new ViewerAdapter(context);

		listView.setAdapter(adapter);
		listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		ViewCompat.setNestedScrollingEnabled(listView, true);

		// The scroll listener only records the first visible position. None of its fields are read
		// anywhere else.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private boolean descExpandedAtStart = descExpanded;
			private int lastFirstVisible;

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem != lastFirstVisible) {
					lastFirstVisible = firstVisibleItem;
				}
			}

		});
		OverScrollDecoratorHelper.setUpOverScroll(listView);
		new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(listView)).setOverScrollUpdateListener(new IOverScrollUpdateListener() {

			@Override
			public void onOverScrollUpdate(IOverScrollDecor view, int state, float offset) {
				view.getView();
			}
		});
		ArrayList list = new ArrayList();

		// The ID values are only markers. getItemViewType decides the row type from TYPE alone.
		HashMap emptyInfo = new HashMap();
		emptyInfo.put("TYPE", "EMPTY");
		emptyInfo.put("ID", -1);
		list.add(emptyInfo);

		HashMap detailInfo = new HashMap();
		detailInfo.put("TYPE", "DETAIL");
		detailInfo.put("ID", 1);
		list.add(detailInfo);

		if (!mode.contentEquals("FROM_WARDROBE")) {
			HashMap commentInfo = new HashMap();
			commentInfo.put("TYPE", "COMMENT");
			commentInfo.put("ID", 2);
			list.add(commentInfo);
		}
		adapter.setSkinInfo(skinInfo);
		adapter.addItems(list);
		adapter.notifyDataSetChanged();

	}

	/**
	 * These must stay 0, 1 and 2: getViewTypeCount returns 3, and the list requires every view
	 * type to lie below that count.
	 */
	private static final int TYPE_EMPTY = 0;
	private static final int TYPE_DETAIL = 1;
	private static final int TYPE_COMMENT = 2;

	public interface SkinLoadCallback {
		public void onSkinLoaded(boolean success, Map skinInfo);
	}

	public interface SaveCallback {
		public void onSaved(boolean complete, String savedTitle);
	}

	/**
	 * Turns the row maps into views. getView reuses a recycled view only when its holder has the
	 * same row type. Each bind reads a fresh copy of the fragment's skin map, so counts and text
	 * follow the latest data.
	 */
	class ViewerAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList items;
		private Map skinInfo;

		public void setSkinInfo(Map skinInfo) {
			this.skinInfo = skinInfo;
		}

		public ViewerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList();
		}

		
		public void addItems(List _items) {
			items.addAll(_items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {

			Map itemInfo = (Map) items.get(position);
			if (String.valueOf(itemInfo.get("TYPE")).contentEquals("DETAIL")) {
				return TYPE_DETAIL;
			} else if (String.valueOf(itemInfo.get("TYPE")).contentEquals("COMMENT")) {
				return TYPE_COMMENT;
			}
			return TYPE_EMPTY;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		

		/**
		 * Holds a row's views under string keys along with the row type. Hashtable rejects null
		 * values, so every view stored in it must exist in the inflated layout.
		 */
		class ViewHolder {
			private int type;
			private Hashtable views = new Hashtable();

			public void setType(int _type) {
				this.type = _type;
			}

			public int getType() {
				return type;
			}

			public void putView(String key, View v) {
				views.put(key, v);
			}

			public View getView(String key) {
				return (View) views.get(key);
			}

			/**
			 * Casts the stored view to the given class, and throws ClassCastException if the
			 * layout holds another type.
			 */
			public Object getViewAs(String key, Class clazz) {
				return clazz.cast(getView(key));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled view is reused only when its holder type matches. Otherwise a new holder
			// and view are built for this position.
			if (v == null || ((ViewHolder) v.getTag()).getType() != getItemViewType(position)) {
				ViewHolder holder = new ViewHolder();
				holder.setType(getItemViewType(position));

				int type = getItemViewType(position);
				switch (type) {
				case TYPE_EMPTY:
					v = new View(inflater.getContext());
					v.setBackgroundColor(Color.TRANSPARENT);
					v.setTag(holder);
					break;
				case TYPE_DETAIL:

					// Wardrobe and search skins get the compact layout with a share button, hidden
					// for search. Community skins get the full header with uploader, dates,
					// description and a credit area.
					if (mode.contentEquals("FROM_WARDROBE")
							|| mode.contentEquals("FROM_SEARCH")) {
						v = inflater.inflate(ResourceIds2.viewer_top_share, parent, false);

						holder.putView("btn_share_to_community", v.findViewById(ResourceIds.btn_share_to_community));

						if (mode.contentEquals("FROM_SEARCH")) {
							v.findViewById(ResourceIds.btn_share_to_community).setVisibility(View.GONE);
						}
					} else {
						v = inflater.inflate(ResourceIds2.viewer_top, parent, false);
						holder.putView("user", v.findViewById(ResourceIds.user));
						holder.putView("txt_updated", v.findViewById(ResourceIds.txt_updated));
						holder.putView("txt_downloaded", v.findViewById(ResourceIds.txt_downloaded));
						holder.putView("txt_username", v.findViewById(ResourceIds.txt_username));
						holder.putView("txt_desc", v.findViewById(ResourceIds.txt_desc));
						holder.putView("txt_more", v.findViewById(ResourceIds.txt_more));
						holder.putView("img_avatar", v.findViewById(ResourceIds.img_avatar));
						holder.putView("layout_top", v.findViewById(ResourceIds.layout_top));
						holder.putView("credit_container", v.findViewById(ResourceIds.credit_container));
						holder.getView("credit_container").setVisibility(View.VISIBLE);
						// Inflates the credit layout straight into credit_container, so txt_credit
						// and layout_credit are looked up in that inflated subtree.
						View _tempLayout = inflater.inflate(ResourceIds2.flow_credit,
								(ViewGroup) holder.getViewAs("credit_container", LinearLayout.class), true);
						holder.putView("txt_credit", _tempLayout.findViewById(ResourceIds.txt_credit));
						holder.putView("layout_credit", _tempLayout.findViewById(ResourceIds.layout_credit));
					}

					holder.putView("txt_skin_type", v.findViewById(ResourceIds.txt_skin_type));

					v.setTag(holder);

					break;
				case TYPE_COMMENT:
					// Wardrobe and search skins get a blank view for the comment row. The binding
					// code below stops before touching any comment views.
					if(mode.contentEquals("FROM_WARDROBE")
							|| mode.contentEquals("FROM_SEARCH")) {
						v = new View(inflater.getContext());
					}else {
						v = inflater.inflate(ResourceIds2.viewer_comment, parent, false);
						holder.putView("load_more_progress", v.findViewById(ResourceIds.load_more_progress));
						holder.putView("comment_1", v.findViewById(ResourceIds.comment_1));
						holder.putView("txt_comment_1", v.findViewById(ResourceIds.txt_comment_1));
						holder.putView("comment_2", v.findViewById(ResourceIds.comment_2));
						holder.putView("txt_comment_2", v.findViewById(ResourceIds.txt_comment_2));

						holder.putView("comments", v.findViewById(ResourceIds.comments));
					}
					v.setTag(holder);
					break;
				}

			}

			ViewHolder holder = ((ViewHolder) v.getTag());

			// A copy of the map is taken for each bind, so the click handlers made here keep the
			// values from bind time.
			final HashMap itemInfo = new HashMap(skinInfo);

			final int type = getItemViewType(position);
			switch (type) {

			case TYPE_DETAIL:
				
				if (mode.contentEquals("FROM_WARDROBE")
						|| mode.contentEquals("FROM_SEARCH")) {
					Button shareButton = (Button) holder.getViewAs("btn_share_to_community", Button.class);
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shareToCommunityNew();
						}
					});

					// Any type other than STEVE is labeled as the Alex model. For 128x128 skins an
					// HTML font tag adds the size, so the text goes through Html.fromHtml, using
					// the flags overload from API 24.
					String type1 = skinType.contentEquals("STEVE") ? getString(StringResources.model_steve) : getString(StringResources.model_alex);
					if (is128Skin)
						type1 += "<font color=#fe8663> (128x128)</font>";
					if (is128Skin) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							((TextView) holder.getViewAs("txt_skin_type", TextView.class)).setText(Html.fromHtml(type1, Html.FROM_HTML_MODE_COMPACT),
									TextView.BufferType.SPANNABLE);
						} else {
							((TextView) holder.getViewAs("txt_skin_type", TextView.class)).setText(Html.fromHtml(type1));
						}
					} else {
						((TextView) holder.getViewAs("txt_skin_type", TextView.class)).setText(type1);
					}
					// Stops before the community fields, whose holder keys the compact layout
					// never stored.
					break;
				}
				
				// Hides the separator of the first item on every wrapped line
				try {
					// The FlowLayout is the grandparent of txt_updated. Children on the first row
					// are skipped. Each child found on a lower row than the last one seen, which
					// must be a LinearLayout, has its first child (the separator) hidden. Any cast
					// or lookup failure is logged and the row binds on.
					FlowLayout layout = (FlowLayout) holder.getView("txt_updated").getParent().getParent();

					int lastY = 0;
					for (int i = 0; i < layout.getChildCount(); i++) {
						View v1 = layout.getChildAt(i);
						int[] v1Loc = new int[2];
						v1.getLocationInWindow(v1Loc);
						if (lastY == 0) {
							lastY = v1Loc[1];
						}
						if (lastY >= v1Loc[1]) {
							continue;
						}

						LinearLayout v2 = (LinearLayout) v1;
						v2.getChildAt(0).setVisibility(View.GONE);
						
						lastY = v1Loc[1];

					}
				} catch (final ClassCastException e) {
					e.printStackTrace();
				} catch (final NullPointerException e) {
					e.printStackTrace();
				}
				final FlowLayout layout = (FlowLayout) holder.getViewAs("layout_top", FlowLayout.class);
				if (itemInfo.containsKey("CREATED")) {
					// CREATED and DOWNLOADED must hold Long values, since the cast throws
					// otherwise.
					long timestamp = (Long) itemInfo.get("CREATED");
					((TextView) holder.getViewAs("txt_updated", TextView.class)).setText(AppUtils.formatDateTime(timestamp));
				} else {
					((TextView) holder.getViewAs("txt_updated", TextView.class)).setText(getString(StringResources.not_available));
				}
				if (itemInfo.containsKey("DOWNLOADED")) {
					long downloaded = (Long) itemInfo.get("DOWNLOADED");
					((TextView) holder.getViewAs("txt_downloaded", TextView.class)).setText(AppUtils.formatCompactNumber(downloaded, true));
				} else {
					((TextView) holder.getViewAs("txt_downloaded", TextView.class)).setText(getString(StringResources.not_available));
				}

				if (itemInfo.containsKey("TYPE")) {
					String type1 = String.valueOf(itemInfo.get("TYPE")).contentEquals("STEVE") ? getString(StringResources.model_steve) : getString(StringResources.model_alex);
					DebugLog.logWarning(DebugLog.callerTag(), "Load.. renderer... check.. " + is128Skin);
					if (is128Skin) {
						type1 += "<font color=#fe8663> (128x128)</font>";
					}
					if (is128Skin) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							((TextView) holder.getViewAs("txt_skin_type", TextView.class)).setText(Html.fromHtml(type1, Html.FROM_HTML_MODE_COMPACT),
									TextView.BufferType.SPANNABLE);
						} else {
							((TextView) holder.getViewAs("txt_skin_type", TextView.class)).setText(Html.fromHtml(type1));
						}
					} else {
						((TextView) holder.getViewAs("txt_skin_type", TextView.class)).setText(type1);
					}
				} else {
					((TextView) holder.getViewAs("txt_skin_type", TextView.class)).setText(getString(StringResources.not_available));
				}
				TextView txtCredit = (TextView) holder.getViewAs("txt_credit", TextView.class);
				final View creditContainer= holder.getView("credit_container");
				// CREDIT is a JSON string. optString returns an empty string for a missing
				// username, so only a non-empty name shows "@name". Tapping it opens that user's
				// profile inside MainActivity, or through CommunityActivity elsewhere.
				if (itemInfo.containsKey("CREDIT")) {
					try {
						final JSONObject credit = new JSONObject(String.valueOf(itemInfo.get("CREDIT")));
						final String name = credit.optString("username");
						final String id = credit.optString("userid");
						if (name != null && name.length() > 0) {
							creditContainer.setVisibility(View.VISIBLE);
							txtCredit.setVisibility(View.VISIBLE);
							txtCredit.setText("@" + name);
							txtCredit.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if ((getActivity() instanceof MainActivity)) {
										UserProfileFragment profile = UserProfileFragment.newInstance(id, name);
										((MainActivity) getActivity()).pushFragment(profile);
									} else {
										Intent i = new Intent(context, CommunityActivity.class);
										i.putExtra("EXTRA_USER_NAME", name);
										i.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
										startActivity(i);
									}
								}
							});
							
						} else {
							txtCredit.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						creditContainer.setVisibility(View.GONE);
					}

				} else {
					creditContainer.setVisibility(View.GONE);
				}
				
				// After layout, hides the separator of the first linear item that wrapped below the first line
				layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// Float.MIN_VALUE marks the first row's y as unset. Only the first
						// LinearLayout found on a lower row loses its separator, and then the
						// listener removes itself, so this runs once per bind.
						float firstY = Float.MIN_VALUE;
						int[] viewLoc = new int[2];
						for (int i = 0; i < layout.getChildCount(); i++) {
							View v1 = layout.getChildAt(i);
							v1.getLocationInWindow(viewLoc);
							if (firstY == Float.MIN_VALUE) {
								firstY = viewLoc[1];
							}
							if (firstY >= viewLoc[1]) {
								continue;
							}
							DebugLog.logWarning(DebugLog.callerTag(), "@@@@@@@@ CREDIT " + i + " :: " + v1 + " :: " + viewLoc[0] + ", " + viewLoc[1]);
							if (v1 instanceof LinearLayout) {
								LinearLayout v2 = (LinearLayout) v1;
								v2.getChildAt(0).setVisibility(View.GONE);
								break;
							}

						}
						view.removeOnLayoutChangeListener(this);
					}
				});

				// The uploader name goes through Html.fromHtml, so entities in the stored name
				// display decoded. The profile link works only inside MainActivity and passes
				// UPLOADER_USER_ID when present.
				if (itemInfo.containsKey("UPLOADER_USER_NAME")) {
					final String name = String.valueOf(itemInfo.get("UPLOADER_USER_NAME"));
					int sdkInt = Build.VERSION.SDK_INT;
					if (sdkInt >= Build.VERSION_CODES.N) {
						((TextView) holder.getViewAs("txt_username", TextView.class)).setText(Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY));
					} else {
						((TextView) holder.getViewAs("txt_username", TextView.class)).setText(Html.fromHtml(name));
					}
					holder.getView("user").setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if ((getActivity() instanceof MainActivity)) {
								HashMap props = new HashMap();
								props.put("button", "open_user");
								AnalyticsTracker.getInstance().trackEvent("skin_landing_button_tapped", props);
								String id = itemInfo.containsKey("UPLOADER_USER_ID") ? String.valueOf(itemInfo.get("UPLOADER_USER_ID")) : null;
								UserProfileFragment profile = UserProfileFragment.newInstance(id, name);
								((MainActivity) getActivity()).pushFragment(profile);
							}
						}
					});
				} else {
					((TextView) holder.getViewAs("txt_username", TextView.class)).setText(getString(StringResources.not_available));
				}

				if (itemInfo.containsKey("UPLOADER_AVATAR_URL")) {
					String avatarUrl = String.valueOf(itemInfo.get("UPLOADER_AVATAR_URL"));
					SimpleDraweeView image = (SimpleDraweeView) holder.getViewAs("img_avatar", SimpleDraweeView.class);
					FileUtils.loadResizedImage(image, avatarUrl);

				}

				if (itemInfo.containsKey("DESCRIPTION")) {
					final String text = String.valueOf(itemInfo.get("DESCRIPTION"));

					final TextView textView = (TextView) holder.getViewAs("txt_desc", TextView.class);
					final TextView moreView = (TextView) holder.getViewAs("txt_more", TextView.class);

					// Stores the last bound description and its views in the fragment's fields.
					descText = text;
					descView = textView;
					ViewerFragment.this.moreView = moreView;

					setDescriptionText(textView, text);

					// Tapping the text restores the full description, marks it expanded and hides
					// the "more" label.
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setDescriptionText(textView, text);
							descExpanded = true;
							moreView.setVisibility(View.GONE);
						}
					});

					// getDimension returns pixels, and dividing by density gives the value in dp,
					// which is then used as a line count. For example, a 6dp dimension on a
					// density 2.0 screen gives 12 px / 2.0 = 6 lines.
					final int maxHeight = (int) (getResources().getDimension(DimenResources.description_max_height) / getResources().getDisplayMetrics().density);

					ViewTreeObserver vto = textView.getViewTreeObserver();
					// Truncates the description to the available lines and shows the "more" label
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							// Starting from that count, one line is taken away when a credit line
							// is shown and two are added on tablets. For example, 6 with CREDIT on
							// a phone gives 5, and 6 without CREDIT on a tablet gives 8.
							int _maxLine = maxHeight + (itemInfo.containsKey("CREDIT") ? -1 : 0) + (AppConfig.isTablet ? 2 : 0);
							DebugLog.logWarning(DebugLog.callerTag(), "MAX LINE>.. " + _maxLine);
							if (!descExpanded && textView.getLineCount() > _maxLine) {

								// getLineEnd(_maxLine) is the end offset of the line with index
								// _maxLine, and the text is cut three characters before it and
								// "..." is added. If that line ends at offset 240, the first 237
								// characters remain. The string concatenation drops any spans, and
								// setDescriptionText then parses mentions again.
								int cutPos = textView.getLayout().getLineEnd(_maxLine);

								String seq = textView.getText().subSequence(0, cutPos - 3) + "...";

								setDescriptionText(textView, seq);

								moreView.setVisibility(View.VISIBLE);

							} else {
								// Text that already fits is marked expanded, so later layouts
								// never truncate it.
								descExpanded = true;
								moreView.setVisibility(View.GONE);
							}
						}
					});
					moreView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setDescriptionText(textView, text);
							descExpanded = true;
							moreView.setVisibility(View.GONE);
						}
					});

				} else {
					((TextView) holder.getViewAs("txt_desc", TextView.class)).setText(getString(StringResources.not_available));
				}
				break;

			case TYPE_COMMENT:
				if (mode.contentEquals("FROM_WARDROBE")
						|| mode.contentEquals("FROM_SEARCH")) {
					break;
				}

				// While comments are loading, only the progress view shows, and both comment slots
				// stay hidden.
				if (commentsLoading) {

					holder.getView("load_more_progress").setVisibility(View.VISIBLE);

					holder.getView("comment_1").setVisibility(View.GONE);
					holder.getView("comment_2").setVisibility(View.GONE);

					break;
				}

				DebugLog.logWarning(DebugLog.callerTag(), "COMMENTS... " + itemInfo);
				if (itemInfo.containsKey("COMMENT_LIST")) {
					List comments = (List) itemInfo.get("COMMENT_LIST");
					if (comments == null || comments.size() == 0) {
						holder.getView("comments").setVisibility(View.GONE);
					} else {

						holder.getView("comments").setVisibility(View.VISIBLE);
						holder.getView("load_more_progress").setVisibility(View.GONE);
						holder.getView("comment_1").setVisibility(View.GONE);
						holder.getView("comment_2").setVisibility(View.GONE);

						// Comment N fills txt_comment_N and shows comment_N, with N counting from
						// 1 over the HashMap entries in COMMENT_LIST. The layout holds two such
						// slots.
						int index = 1;
						for (Object o : comments) {
							if (o instanceof HashMap) {
								Map map = (Map) o;
								String viewId = "txt_comment_" + index;
								String name = String.valueOf(map.get("USERNAME"));
								String comment = String.valueOf(map.get("COMMENT"));
								int sdkInt = Build.VERSION.SDK_INT;
								// The user name and comment are HTML-encoded before they go into
								// comment_format, so markup characters in them display as text
								// while the format's own tags still render.
								String text = String.format(getString(StringResources.comment_format), TextUtils.htmlEncode(name), TextUtils.htmlEncode(comment));
								if (sdkInt >= Build.VERSION_CODES.N) {
									((TextView) holder.getViewAs(viewId, TextView.class)).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
								} else {
									((TextView) holder.getViewAs(viewId, TextView.class)).setText(Html.fromHtml(text));
								}
								holder.getView("comment_" + index).setVisibility(View.VISIBLE);

								index++;
							}
						}
					}
				} else {
					holder.getView("comments").setVisibility(View.GONE);
				}

				// The click listener is added only after loading ends. Tapping the comment block
				// then opens the full comment screen.
				if (commentsLoading == false) {
					holder.getView("comments").setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openComments();
						}
					});
				}

				break;
			}
			return v;
		}
	}

	/**
	 * These setters must be called before the fragment's activity is created, because
	 * onActivityCreated reads the flags once.
	 */
	public void setOpenAdsOnLoad(boolean openAdsOnLoad) {
		this.openAdsOnLoad = openAdsOnLoad;
	}

	public void setShowEditOnStart(boolean showEditOnStart) {
		this.showEditOnStart = showEditOnStart;
	}

	public void setPendingToast(boolean done) {
		pendingToast = done;
	}

	public void setStartOption(boolean enabled) {
	}

	/**
	 * Marks comments as loading and starts a SkinInfoThread for the id with the optional callback.
	 */
	private void loadComments(final String skinId, final SkinLoadCallback skinLoadedCallback) {

		commentsLoading = true;

		new SkinInfoThread(ViewerFragment.this, skinId, skinLoadedCallback).start();

	}

	public void showHeaderRename() {
		DebugLog.logWarning(DebugLog.callerTag(), "");
		showRenameDialog();
	}

	/**
	 * Rejects titles containing ", " and titles already in the wardrobe, showing an alert for
	 * each. After a successful rename it updates the title field, the map, section_title, the page
	 * title and the menu, and raises the change flags so wardrobe screens reload.
	 */
	private void showRenameDialog() {
		final String oldTitle = title;
		new MaterialDialog.Builder(context).content(StringResources.rename_title).input(null, oldTitle, new MaterialDialog.InputCallback() {
			@Override
			public void onInput(MaterialDialog dlg, CharSequence input) {
				String newTitle = String.valueOf(input);
				if (newTitle.contains(", ")) {
					Dialogs.showAlertOnUiThread(context, getString(StringResources.title_invalid), null);
					return;
				}
				if (WardrobeDatabase.getInstance().existsInWardrobe(newTitle)) {
					Dialogs.showAlertOnUiThread(context, getString(StringResources.title_exists), null);
					return;
				}
				if (WardrobeDatabase.getInstance().renameSkin(oldTitle, newTitle)) {
					Dialogs.showInfo(context, getString(StringResources.saved));
					title = newTitle;
					skinInfo.put("TITLE", title);
					getArguments().putString("section_title", title);
					if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).updatePageTitle(title);
					if (getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
					ViewerFlags.wardrobeSkinChanged = true;
					AppConfig.wardrobeChanged = true;
					dlg.dismiss();
				}
			}
		}).positiveText(StringResources.rename).negativeText(StringResources.cancel).show();
	}

	public void onHidden() {
	}

	/**
	 * Needs an ID. A missing UPLOADER_USER_ID is passed on as the text "null", since
	 * String.valueOf is used. MainActivity gets a pushed CommentFragment, and other hosts open
	 * CommunityActivity.
	 */
	protected void openComments() {

		if (!this.skinInfo.containsKey("ID")) {
			return;
		}

		String skinId = String.valueOf(skinInfo.get("ID"));
		String userId = String.valueOf(skinInfo.get("UPLOADER_USER_ID"));

		CommentFragment comments = CommentFragment.newInstance(skinId, userId);
		if ((getActivity() instanceof MainActivity)) {
			((MainActivity) getActivity()).pushFragment(comments);
		} else {
			Intent intent = new Intent(context, CommunityActivity.class);
			intent.putExtra("EXTRA_SKIN_ID", skinId);
			intent.putExtra("EXTRA_USER_ID", userId);
			intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_COMMENT");

			startActivity(intent);
		}

	}

	/**
	 * Opens the list of users who liked the skin, as a pushed fragment with list type 0 in
	 * MainActivity or through CommunityActivity elsewhere.
	 */
	protected void openLikeList() {
		if (!skinInfo.containsKey("ID")) {
			return;
		}

		String id = String.valueOf(skinInfo.get("ID"));

		if ((getActivity() instanceof MainActivity)) {
			UserListFragment likers = UserListFragment.newInstance(id, 0);
			((MainActivity) getActivity()).pushFragment(likers);
		} else {
			Intent intent = new Intent(context, CommunityActivity.class);
			intent.putExtra("EXTRA_SKIN_ID", id);
			intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
			intent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_LIKE");

			startActivity(intent);
		}

	}

	/**
	 * Logged-out users are sent to the login tab, or shown an alert outside MainActivity. The
	 * animation starts at once, while the like request runs on its own thread and posts its result
	 * through handler.
	 */
	protected void toggleLike(final boolean likeOrDislike) {
		if (!UserSession.getInstance().isLoggedIn()) {

			if ((getActivity() instanceof MainActivity)) {
				((MainActivity) getActivity()).openLoginTab();
			} else {
				Dialogs.showAlertOnUiThread(context, null, getString(StringResources.login_required));
			}

			return;
		}

		final String user_id = UserSession.getInstance().getCurrentUserId();
		final String skin_id = String.valueOf(skinInfo.get("ID"));
		// A missing ID becomes "null" through String.valueOf, so "null" in any case and an empty
		// string both stop the request.
		if (skin_id.length() == 0 || skin_id.toLowerCase().contentEquals("null")) {
			return;
		}

		// Reset before each request, so likeAnimListener reads this request's outcome when the
		// animation ends.
		likeRequestFailed = false;
		if(likeAnimation != null) {
			// A like hides the button and plays the like animation with likeAnimListener attached,
			// and that listener brings the button back. An unlike shows the unselected button at
			// once and plays the unlike animation without the listener.
			if ( likeOrDislike ){
				likeButton.setEnabled(false);
				likeButton.setVisibility(View.INVISIBLE);
				likeAnimation.clearAnimation();
				likeAnimation.setAnimation("anim/like/data.json");
				likeAnimation.addAnimatorListener(likeAnimListener);
				likeAnimation.loop(false);
				likeAnimation.playAnimation();
				likeAnimation.setTag("LIKE_ANIMATING");
			}else{
				likeButton.setEnabled(true);
				likeButton.setSelected(false);
				likeAnimation.setVisibility(View.VISIBLE);
				likeAnimation.clearAnimation();
				likeAnimation.setAnimation("anim/unlike/data.json");
				likeAnimation.removeAnimatorListener(likeAnimListener);
				likeAnimation.loop(false);
				likeAnimation.playAnimation();
				likeAnimation.setTag(null);
			}
		}else if(likeButton != null) {
			
			likeButton.setEnabled(false);
		}
		
		new Thread() {
			@Override
			public void run() {
				UserSession.getInstance().likeSkin(user_id, skin_id, likeOrDislike, new UserSession.ApiCallback() {
					@Override
					public void onResult(final boolean success, final JSONObject data) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(getActivity() == null){
									return ; 
								}
								
								// Without an animation view no listener will re-enable the button,
								// so the result handler shows and enables it here.
								if (likeAnimation == null && likeButton != null ){
									if(likeButton.getVisibility() != View.VISIBLE){
										likeButton.setVisibility(View.VISIBLE);
									}
									likeButton.setEnabled(true);
								}
								// A failed request sets the button back to its previous state and
								// marks the failure, so a like animation still running ends with
								// the button unselected.
								if (!success) {
									likeRequestFailed = true;
									if (likeButton != null) {
										likeButton.setSelected(!likeOrDislike);
									}
									AppUtils.showError(context, data);
								} else {
									DebugLog.logWarning(DebugLog.callerTag(), "Like Skin id : " + data);
									try {
										// The new count is read from data.likes, with 0 as the
										// default. Counts above 9999 set the compact flag, so
										// 12345 is formatted compactly while 9999 is not.
										final double likes = data.getJSONObject("data").optDouble("likes", 0);
										if (likeCountView != null)
											likeCountView.setText(AppUtils.formatCount((int)likes, likes > 9999));
										if(likeButton != null) {
											likeButton.setSelected(likeOrDislike);
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}
							}
						});
					}
				});
			}
		}.start();

	}

	/**
	 * Read by likeAnimListener when the like animation ends, to decide whether the button shows as
	 * liked.
	 */
	private boolean likeRequestFailed;

	/**
	 * When the like animation ends, the button is shown as liked unless the request failed, and
	 * the animation view fades out over 1000 ms before being hidden.
	 */
	private Animator.AnimatorListener likeAnimListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			DebugLog.logWarning(DebugLog.callerTag(),
					"Like Animation.. done..111 ." + likeButton.isEnabled() + ", " + likeButton.isSelected());
			// The button is shown and enabled again and set to liked unless the request failed.
			if (likeButton != null) {
				if(likeButton.getVisibility() != View.VISIBLE){
					likeButton.setVisibility(View.VISIBLE);
				}
				likeButton.setEnabled(true);
				likeButton.setSelected(!likeRequestFailed);
				DebugLog.logWarning(DebugLog.callerTag(),
						"Like Animation.. done..." + likeButton.isEnabled() + ", " + likeButton.isSelected());
			}
			// Swaps this listener for a one-shot one that clears the tag, hides the view and
			// removes itself, then fades the animation view out over 1000 ms without keeping the
			// faded state.
			if ( likeAnimation != null ){
				AlphaAnimation alpha = new AlphaAnimation(1, 0);
				alpha.setDuration(1000);
				alpha.setFillAfter(false);
				likeAnimation.removeAnimatorListener(likeAnimListener);
				likeAnimation.addAnimatorListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						likeAnimation.setTag(null);
						likeAnimation.setVisibility(View.INVISIBLE);
						likeAnimation.removeAnimatorListener(this);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				likeAnimation.startAnimation(alpha);
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};

	/**
	 * Returns stored bytes only in wardrobe mode. Every other mode, or an unknown title, gives
	 * null.
	 */
	protected byte[] getWardrobeSkinBytes(String title) {
		if (mode.equals("FROM_WARDROBE")) {
			Map savedSkin = WardrobeDatabase.getInstance().getWardrobeItem(title);
			if (savedSkin != null) {
				return (byte[]) savedSkin.get("SKIN");
			}
		}
		return null;
	}

	/**
	 * Called by the framework and also through the bus subscriber. An editor result of any kind
	 * restores the search bar and the renderer. A successful edit that changed the skin reloads
	 * the renderer, and a successful share reloads the comments.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.logWarning(DebugLog.callerTag(), "Activity Resut.... " + requestCode + ", " + resultCode + ", " + data + " :: " + ViewerFlags.wardrobeSkinChanged + " :: " + renderer);
		// In any result code, the editor request undoes what goEdit set up, but only when the
		// cached context is the MainActivity.
		if (requestCode == ViewerFragment.this.requestCode) {

			if (context instanceof MainActivity) {
				((MainActivity)context).setSearchBarVisible(false);
				pendingRestore = false;
				if (renderer == null) {
					setupContent();
				} else {
					renderer.setVisibleCharacter(true);
				}
			}
		}
		if (resultCode == Activity.RESULT_OK) {
			
			if (requestCode == ViewerFragment.this.requestCode) {

				// The renderer reloads only after a successful edit that raised wardrobeSkinChanged, and the
				// wardrobe tab when back on its root.
				if ((ViewerFlags.wardrobeSkinChanged || ViewerFlags.skinUpdated) && renderer != null) {
					AppConfig.wardrobeChanged = true;
					renderer.onActivityResult();
				}
			} else if (requestCode == ViewerFragment.SHARE_CODE) {
				if (skinInfo != null && skinInfo.containsKey("ID")) {
					final String id = String.valueOf(skinInfo.get("ID"));
					loadComments(id, null);
				}
			}
		}
	}

	// Renders the description, turning @mentions and #tags into clickable spans
	private void setDescriptionText(TextView textView, String text) {

		DebugLog.logWarning(DebugLog.callerTag(), "TEST :::: " + text);

		// Empty or null text hides the view instead of showing an empty line.
		if (text == null || text.length() == 0) {
			textView.setVisibility(View.GONE);
			return;
		}
		textView.setVisibility(View.VISIBLE);
		// Text with @ or # gets a clickable span over every occurrence of each extracted tag.
		// Occurrences for which AppUtils.isAtEnd returns false at the tag's end offset are
		// skipped.
		if (text.contains("@") || text.contains("#")) {
			List<String> names = AppUtils.extractTags(text);
			SpannableString spannableString = new SpannableString(text);
			for (String name : names) {
				DebugLog.logWarning(DebugLog.callerTag(), "Links " + name);
				int start = -1;
				while (true) {
					start = text.indexOf(name, start + 1);

					if (start == -1) {
						break;
					}
					if (!AppUtils.isAtEnd(text, start + name.length())) {
						continue;
					}
					spannableString.setSpan(new MentionClickableSpan(name, context), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				}
			}
			textView.setText(spannableString);
			textView.setMovementMethod(ClickableLinkMovementMethod.getInstance());

		} else {
			DebugLog.logWarning(DebugLog.callerTag(), "TEST :::: none...");
			int sdkInt = Build.VERSION.SDK_INT;
			if (sdkInt >= Build.VERSION_CODES.N) {
				// Only "<" is escaped and newlines become <br/>. For example, "a<b\nc" renders
				// from "a&lt;b<br/>c".
				textView.setText(Html.fromHtml(text.replaceAll("<", "&lt;").replaceAll("\n", "<br/>"), Html.FROM_HTML_MODE_LEGACY));
			} else {
				textView.setText(Html.fromHtml(text.replaceAll("<", "&lt;").replaceAll("\n", "<br/>")));
			}
		}

		// Runs on both paths, so web links become clickable whether or not the text had mentions.
		AppUtils.makeLinksClickable(textView);
	}

	/**
	 * Without a ROOT_TAB_IDX argument, or outside MainActivity, it returns false. Otherwise it
	 * returns true only when that index matches the current tab, so viewers on hidden tabs leave
	 * the shared menu alone.
	 */
	private boolean isRootTabVisible() {
		int rootIndex = getArguments().getInt("ROOT_TAB_IDX", -1);
		if (rootIndex < 0)
			return false;

		if (!(getActivity() instanceof MainActivity)) {
			return false;
		} else {
			int currentIndex = ((MainActivity) getActivity()).getCurrentTabIndex();
			if (rootIndex == currentIndex)
				return true;
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DebugLog.logWarning(DebugLog.callerTag(), "Menu... get visible " + isVisibleToUser + ", " + (getArguments().getInt("ROOT_TAB_IDX", -1)) + " :: " + menu.size());

		if (!isRootTabVisible()) {
			return;
		}
		
		// Menu items are split by their order value. Items below 200 are the wardrobe actions, and
		// items at 200 or above are the actions for other modes.
		inflater.inflate(MenuResources.menu_viewer, menu);
		for (int i = 0; i < menu.size(); i++) {

			// In wardrobe mode, items at 200 or above are hidden except export-to-photo and
			// set-as-template, and template is hidden for 128x128 skins. Items below 200 are
			// shown, except that convert-to-128 is hidden once the skin is already 128x128.
			if (mode.contentEquals("FROM_WARDROBE")) {
				if (menu.getItem(i).getOrder() >= 200) {
					menu.getItem(i).setVisible(false);
					if(menu.getItem(i).getItemId() == ResourceIds.menu_export_photo || menu.getItem(i).getItemId() == ResourceIds.menu_set_template) {
						menu.getItem(i).setVisible(true);
					}
					if ( is128Skin ){
						if(menu.getItem(i).getItemId() == ResourceIds.menu_set_template) {
							menu.getItem(i).setVisible(false);
						}
					}
				} else {
					if (menu.getItem(i).getItemId() == ResourceIds.menu_convert_128) {
						if (mode.contentEquals("FROM_WARDROBE")) {
							if (!is128Skin) {
								menu.getItem(i).setVisible(true);
							} else {
								menu.getItem(i).setVisible(false);
							}
						}
					} else {
						menu.getItem(i).setVisible(true);
					}
				}

			} else {

				if (menu.getItem(i).getOrder() < 200) {
					menu.getItem(i).setVisible(false);
				} else {
					// Unshare and edit-shared are hidden for non-owners. For example, a non-owner
					// sees unshare as !(true && true), which is false.
					boolean isVisible = !((menu.getItem(i).getItemId() == ResourceIds.menu_unshare
							|| menu.getItem(i).getItemId() == ResourceIds.menu_edit_shared)
							&& !isOwner);
					// Report is hidden for the owner and for search skins, and set-as-template is
					// hidden for 128x128 skins.
					if (menu.getItem(i).getItemId() == ResourceIds.menu_report
							&& (isOwner || mode.equals("FROM_SEARCH"))) {
						isVisible = false;
					}
					if ( is128Skin ){
						if(menu.getItem(i).getItemId() == ResourceIds.menu_set_template) {
							isVisible = false;
						}
					}
					menu.getItem(i).setVisible(isVisible);
				}
			}

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selections are ignored unless this viewer's tab is showing. The method returns false
		// even after handling an item.
		if (!isRootTabVisible()) {
			return false;
		}
		int itemId = item.getItemId();
		if (itemId == ResourceIds.menu_edit_title) {
			Map props = new HashMap();
			props.put("action", "edit_title");
			AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
			showRenameDialog();
		} else if (itemId == ResourceIds.menu_convert_128) {
			if (!is128Skin) {
				showConvert128Dialog(false);
				Map props = new HashMap();
				props.put("action", "convert128");
				AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
			}
		} else if (itemId == ResourceIds.menu_delete) {
			Map props = new HashMap();
			props.put("action", "delete_skin");
			AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
			showWardrobeDeleteConfirm();
		} else if (itemId == ResourceIds.menu_export_photo) {
			Map props = new HashMap();
			props.put("action", "export_to_photo");
			AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
			exportToGalleryAction();
		} else if (itemId == ResourceIds.menu_set_template) {
			Map props = new HashMap();
			props.put("action", "set_as_template");
			AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
			setAsTemplate();
		} else if (itemId == ResourceIds.menu_edit_shared) {
			Map props = new HashMap();
			props.put("action", "edit_shared_skin");
			AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION", props);
			shareToCommunity();
		} else if (itemId == ResourceIds.menu_unshare) {
			Map props = new HashMap();
			props.put("action", "unshare");
			AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION_MORE", props);
			showDeleteConfirm();
		} else if (itemId == ResourceIds.menu_report) {
			Map props = new HashMap();
			props.put("action", "report_skin");
			AnalyticsTracker.getInstance().trackEvent("VIEW_SKIN_ACTION_MORE", props);
			reportSkin();
		}
		return false;
	}

	/**
	 * Search skins cannot be reported. Community skins need a login, which opens the login tab or
	 * shows an alert. Any mode other than search needs an ID before the report screen opens.
	 */
	private void reportSkin() {
		if (!mode.equals("FROM_SEARCH")) {
			if (mode.equals("FROM_COMMUNITY") && !UserSession.getInstance().isLoggedIn()) {
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).openLoginTab();
					return;
				}
				Dialogs.showAlertOnUiThread(context, null, getString(StringResources.login_required));
				return;
			}
			if (skinInfo != null && skinInfo.containsKey("ID")) {
				String id = String.valueOf(skinInfo.get("ID"));
				Intent intent = new Intent(context, CommunityActivity.class);
				intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_REPORT");
				intent.putExtra("EXTRA_SKIN_ID", id);
				startActivity(intent);
			}
		}
	}

	/**
	 * Takes the bitmap from the cached or resolved file. When there is no path, it uses the
	 * wardrobe item's SKIN bytes, then its PATH file. The template map carries SKIN, TYPE and,
	 * when metadata is enabled, the credit as an XMP packet in DESC.
	 */
	private void setAsTemplate() {
		String path = localPath;
		if (path == null) {
			path = BitmapUtils.resolveUrl(imageUrl);
			localPath = path;
		}
		Bitmap bitmap;
		if (path == null) {
			Map saved = WardrobeDatabase.getInstance().getWardrobeItem(title);
			if (saved.containsKey("SKIN")) {
				bitmap = BitmapUtils.decodeRawPixels((byte[]) saved.get("SKIN"));
			} else {
				bitmap = null;
			}
			if (bitmap == null && saved.containsKey("PATH")) {
				bitmap = BitmapFactory.decodeFile(String.valueOf(saved.get("PATH")));
			}
		} else {
			bitmap = BitmapFactory.decodeFile(path);
		}
		if (bitmap == null) {
			Dialogs.showAlertOnUiThread(context, getString(StringResources.skin_not_found), null);
			return;
		}
		String type = skinType;
		HashMap template = new HashMap();
		template.put("SKIN", bitmap);
		template.put("TYPE", type);
		if (AppConfig.embedMetadata) {
			HashMap credit = buildCreditInfo(skinInfo, mode);
			if (credit != null) {
				template.put("DESC", BitmapUtils.buildXmpPacket(credit));
			}
		}
		WardrobeDatabase.getInstance().setDefaultTemplate(template);
		DebugLog.logWarning(DebugLog.callerTag(), "Set as default.." + template);
		String message = getString(StringResources.template_set_steve);
		// ALEX skins get the Alex message. Every other type gets the Steve message.
		String shown = type.equals("ALEX") ? getString(StringResources.template_set_alex) : message;
		Dialogs.showInfo(context, shown);
	}

	/**
	 * Suggests "<title> 128x128" as the new name and hands the input to RenameListener together
	 * with showExport.
	 */
	private void showConvert128Dialog(final boolean showExport) {
		new MaterialDialog.Builder(context).content(StringResources.convert_128_title).contentColorRes(ColorResources.content_text).inputType(InputType.TYPE_CLASS_TEXT)
				.input(null, title + " 128x128", new RenameListener(this, showExport)).show();
	}

	/**
	 * Suggests the current title and hands the input to SaveAsCallback.
	 */
	private void showSaveAsDialog(final boolean showExport) {
		new MaterialDialog.Builder(context).content(StringResources.save_as_title).contentColorRes(ColorResources.content_text).inputType(InputType.TYPE_CLASS_TEXT)
				.input(null, title, new SaveAsCallback(this, showExport)).show();
	}

	/**
	 * The context must be an Activity, since its layout inflater is used. The opt-out checkbox
	 * shows only when checkbox is true. Dismissing the dialog by any route stores the opt-out if
	 * the box was visible and checked.
	 */
	private void show128Notice(final Context context, final boolean checkbox) {

		final Dialog dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(((Activity) context).getLayoutInflater().inflate(ResourceIds2.dialog_notice, null));

		final CheckBox box = (CheckBox) dialog.findViewById(ResourceIds.cb_do_not_show);
		if (!checkbox)
			box.setVisibility(View.GONE);

		dialog.findViewById(ResourceIds.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (box.getVisibility() == View.VISIBLE) {
					if (box.isChecked()) {
						context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
								.putBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", box.isChecked()).commit();
					}
				}
			}
		});

		TextView textView = (TextView) dialog.findViewById(ResourceIds.txt_support_128);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			textView.setText(Html.fromHtml(context.getString(StringResources.support_128_notice), Html.FROM_HTML_MODE_COMPACT));
		} else {
			textView.setText(Html.fromHtml(context.getString(StringResources.support_128_notice)));
		}

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Sizing the window to its content keeps the notice dialog from filling the screen width.
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		window.setAttributes(lp);

		dialog.setCancelable(true);
		dialog.show();
	}

	private void initFields() {

		DebugLog.logWarning(DebugLog.callerTag(), "Init.. ViewerActivityFragment... ");
		// Cached once here and used by most other methods, so they must not run before
		// onActivityCreated.
		context = getContext();
		parentViewer = this;

		if (getActivity() != null && getActivity() instanceof CommunityActivity) {
			((CommunityActivity) getActivity()).setTitleText(title);
		}

		
	}

	/**
	 * Looks up the overlay and its text view on first use, then shows one of three messages picked
	 * at random.
	 */
	private void showLoadingMessage() {
		if(loadingOverlay == null) {
			loadingOverlay = (ViewGroup) getView().findViewById(ResourceIds.loading_overlay);
		}
		loadingOverlay.setVisibility(View.VISIBLE);
		
		String finalMessage = "";
		Random random = new Random();
		
		String[] loadingMessages = {
	                "Quick ad\u2014skin loading next!",
	                "Mini ad break \u2014 then your skin! \ud83c\udfae",
	                "Loading skin... after a quick ad!"
	        };
		int i = random.nextInt(loadingMessages.length);
		if(loadingText == null) {
			loadingText = (TextView) getView().findViewById(ResourceIds.txt_loading);
		}
		finalMessage = loadingMessages[i];
		loadingText.setText(finalMessage);
	}
	
	/**
	 * Uses the overlay field that showLoadingMessage sets, so it must only run after that method.
	 */
	private void hideLoadingOverlay() {
		loadingOverlay.setVisibility(View.GONE);
	}

	/**
	 * Shows the comment area only for community-style skins. It creates the renderer only when the
	 * holder is empty, no renderer exists and no editor launch is pending. It then binds the like,
	 * comment, poll and preview controls from the map, whose LIKES and COMMENTS values must be
	 * Integer.
	 */
	private void setupContent() {
		if (mode.contentEquals("FROM_WARDROBE") || mode.contentEquals("FROM_SEARCH")) {
			commentsArea.setVisibility(View.GONE);
		} else {
			commentsArea.setVisibility(View.VISIBLE);
		}
		if (rendererHolder == null) {
			rendererHolder = (FrameLayout) getView().findViewById(ResourceIds.renderer_container);
		}
		if (rendererHolder.getChildCount() == 0 && renderer == null && !pendingRestore) {
			String skinTitle = String.valueOf(skinInfo.get("TITLE"));

			View v = LayoutInflater.from(context).inflate(ResourceIds2.viewer_renderer, rendererHolder, true);
			ViewerSkinsRenderer _renderer = (ViewerSkinsRenderer) v.findViewById(ResourceIds.skin_renderer);
			_renderer.setEditor(v.findViewById(ResourceIds.editor));
			_renderer.setProgress(v.findViewById(ResourceIds.progress));
			byte[] skinBytes = getWardrobeSkinBytes(skinTitle);
			_renderer.setSkinData(false, skinBytes, mode, skinInfo);
			_renderer.setParent(parentViewer);
			renderer = _renderer;

			DebugLog.logWarning(DebugLog.callerTag(), "Load.. renderer..." + rendererHolder.getChildCount() + " :: " + renderer);
		}

		// A skin already liked shows the selected button, and any running like animation is
		// cancelled and hidden so it cannot cover the button.
		if (skinInfo.containsKey("LIKED_BY_ME")) {
			boolean likedByMe = ((Boolean) skinInfo.get("LIKED_BY_ME"));
			likeButton.setSelected(likedByMe);
			if(likeAnimation != null) {
				if (likedByMe) {
					if(likeAnimation.isAnimating()) {
						likeAnimation.cancelAnimation();
					}
					likeAnimation.clearAnimation();
					likeAnimation.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			likeButton.setSelected(false);
		}
		
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = likeButton.isSelected();
				Map props = new HashMap();
				props.put("button", selected ? "unlike" : "like");
				AnalyticsTracker.getInstance().trackEvent("skin_landing_button_tapped", props);
				toggleLike(!selected);
			}
		});

		// Counts above 9999 set the compact flag, in the same way as the like result handler.
		if (skinInfo.containsKey("LIKES")) {
			final int likes = (Integer) skinInfo.get("LIKES");
			likeCountView.setText(AppUtils.formatCount(likes, likes > 9999));
		} else {
			likeCountView.setText(getString(StringResources.not_available));
		}

		likeCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (skinInfo.containsKey("ID")) {
					openLikeList();
				}
			}
		});

		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map props = new HashMap();
				props.put("button", "open_comment");
				AnalyticsTracker.getInstance().trackEvent("skin_landing_button_tapped", props);
				openComments();
			}
		});

		if (skinInfo.containsKey("COMMENTS")) {
			final int comments = (Integer) skinInfo.get("COMMENTS");
			commentCountView.setText(AppUtils.formatCount(comments, comments > 9999));
		} else {
			commentCountView.setText(getString(StringResources.not_available));
		}

		commentCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (skinInfo.containsKey("ID")) {
					Map props = new HashMap();
					props.put("button", "open_comment");
					AnalyticsTracker.getInstance().trackEvent("skin_landing_button_tapped", props);
					openComments();
				}
			}
		});

		// Poll is enabled only when POLL is present, and selected according to its Boolean value.
		// Its animation view is hidden whenever the poll is active or absent.
		if (skinInfo.containsKey("POLL")) {
			boolean poll = ((Boolean) skinInfo.get("POLL"));
			pollButton.setEnabled(true);
			pollButton.setSelected(poll);
			if(pollAnimation != null && poll) {
				pollAnimation.setVisibility(View.INVISIBLE);
			}
		} else {
			pollButton.setEnabled(false);
			if(pollAnimation != null) {
				pollAnimation.setVisibility(View.INVISIBLE);
			}
		}

		// Opens the full preview with the same extras as openShareActivity, and logs an analytics
		// event first. EXTRA_SKIN_URL falls back to the title only when TITLE is non-null.
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map props = new HashMap();
				props.put("button", "skin_preview");
				AnalyticsTracker.getInstance().trackEvent("skin_landing_button_tapped", props);
				
				String title = String.valueOf(skinInfo.get("TITLE"));
				String model = String.valueOf(skinInfo.get("TYPE"));
				Intent i = new Intent(context, SkinShareActivity.class);
				i.putExtra("FULL_VIEW_FROM", mode);
				i.putExtra("FULL_VIEW_MODEL", model);
				if (skinInfo.get("URL") != null) {
					i.putExtra("EXTRA_SKIN_URL", String.valueOf(skinInfo.get("URL")));
				} else if (skinInfo.get("TITLE") != null) {
					i.putExtra("EXTRA_SKIN_URL", String.valueOf(skinInfo.get("TITLE")));
				}
				if ( mode.equals("FROM_WARDROBE") ){
					byte[] bytes = getWardrobeSkinBytes(title);
					i.putExtra("FULL_VIEW_BYTE", bytes);
				} else {
					byte[] bytes = renderer.getImageByte();
					if (bytes == null) {
						return;
					}
					i.putExtra("FULL_VIEW_BYTE", bytes);
				}

				startActivity(i);
			}
		});

	}

	/**
	 * The renderer calls this through the parent set by setParent. A non-null renderer updates
	 * is128Skin from its hdSkin flag and refreshes the list and the menu. For 128x128 skins, the
	 * notice appears unless the user opted out, and the support button shows.
	 */
	public void onRendererReady(ViewerSkinsRenderer loadedRenderer) {
		if (loadedRenderer != null) {
			is128Skin = loadedRenderer.hdSkin;
			DebugLog.logWarning(DebugLog.callerTag(), "Load.. renderer... refresh" + rendererHolder.getChildCount() + " :: " + renderer.hdSkin);
			BaseAdapter currentAdapter = adapter;
			if (currentAdapter != null) {
				currentAdapter.notifyDataSetChanged();
			}
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}
		if (is128Skin) {
			if (!context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getBoolean("SUPPORT_128_DO_NOT_SHOW_AGAIN", false)) {
				show128Notice(context, true);
			}
			if (support128Button != null) {
				support128Button.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			if (support128Button != null) {
				support128Button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hiding uses INVISIBLE, so the renderer keeps its layout space, and the character is hidden
	 * or shown to match.
	 */
	public void setRendererVisible(boolean visible) {
		if (rendererHolder != null) {
			if (renderer != null) {
				renderer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				renderer.setVisibleCharacter(visible);
				DebugLog.logWarning(DebugLog.callerTag(), "Visible Hint... "
						+ (rendererHolder != null ? Integer.valueOf(rendererHolder.getChildCount()) : "null")
						+ " :: " + visible);
			}
		}
	}

	/**
	 * Used when a pager hosts the viewer. The renderer is hidden on pages the user cannot see.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		setRendererVisible(isVisibleToUser);
	}

	/**
	 * After confirmation the skin is deleted by title. The change flags are raised and the page
	 * closes only after the "deleted" message is dismissed, and a failed delete leaves the page as
	 * it is.
	 */
	private void showWardrobeDeleteConfirm() {
		final String skinTitle = title;
		new MaterialDialog.Builder(context).title(StringResources.delete_title).content(StringResources.delete_message).positiveColorRes(ColorResources.danger)
				.positiveText(StringResources.delete).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dlg, DialogAction action) {
						boolean deleted = WardrobeDatabase.getInstance().deleteSkin(skinTitle);
						DebugLog.logWarning(DebugLog.callerTag(), "Deleted... " + deleted + ", " + skinTitle);
						if (deleted) {
							Dialogs.showInfoWithListener(context, getString(StringResources.delete_done),
									new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											ViewerFlags.wardrobeSkinChanged = true;
											AppConfig.wardrobeChanged = true;
											goBack();
										}
									});
						}
					}
				}).negativeText(StringResources.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dlg, DialogAction action) {
					}
				}).show();
	}

	/**
	 * Only a logged-in owner of a skin with an ID can unshare. The request runs on its own thread.
	 * On success AppConfig.skinShared is set and goBack closes the page through handler, and on
	 * failure an error is shown.
	 */
	private void showDeleteConfirm() {
		if (!UserSession.getInstance().isLoggedIn() || !isOwner) {
			return;
		}
		if (skinInfo == null || !skinInfo.containsKey("ID")) {
			return;
		}
		final String id = String.valueOf(skinInfo.get("ID"));
		new MaterialDialog.Builder(context).title(StringResources.unshare_title).content(StringResources.unshare_message)
				.positiveColorRes(ColorResources.danger).positiveText(StringResources.unshare)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dlg, DialogAction action) {
						AppUtils.showProgress(context, getString(StringResources.please_wait));
						new Thread() {
							@Override
							public void run() {
								UserSession.getInstance().deleteSkin(id, new UserSession.ApiCallback() {
									@Override
									public void onResult(boolean success, final JSONObject data) {
										AppUtils.dismissProgress(context);
										if (!success) {
											AppUtils.showError(context, data);
										} else {
											DebugLog.logWarning(DebugLog.callerTag(), "Skin uhshare Succeed.." + data);
											AppConfig.skinShared = true;
											
											goBack();
	
										}
									}
								});
							}
						}.start();
					}
				}).negativeText(StringResources.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dlg, DialogAction action) {
					}
				}).show();
	}

	// Accessors for the helper threads and callbacks of this package.
	static Context getContextOf(ViewerFragment f) { return f.context; }
	static String getItemTitle(ViewerFragment f) { return f.title; }
	static void setTitleOf(ViewerFragment f, String title) { f.title = title; }
	static HashMap getSkinInfoMap(ViewerFragment f) { return f.skinInfo; }
	static String getSourceMode(ViewerFragment f) { return f.mode; }
	static String getSkinTypeValue(ViewerFragment f) { return f.skinType; }
	static String getImageUrl(ViewerFragment f) { return f.imageUrl; }
	static void setImageUrl(ViewerFragment f, String path) { f.imageUrl = path; }
	static String getLocalPath(ViewerFragment f) { return f.localPath; }
	static void setLocalPath(ViewerFragment f, String path) { f.localPath = path; }
	static TextView getSaveStatusText(ViewerFragment f) { return f.saveStatusText; }
	static ViewerAdapter getListAdapter(ViewerFragment f) { return f.adapter; }
	/**
	 * Only changes the flag. The comment row shows the change at the next adapter bind.
	 */
	static void setLoadingState(ViewerFragment f, boolean loading) { f.commentsLoading = loading; }
	static void setOwnedFlag(ViewerFragment f, boolean owner) { f.isOwner = owner; }
	static boolean isSavedSkin(ViewerFragment f, String title) { return f.isSavedSkin(title); }
	static HashMap buildMetaMap(ViewerFragment f, Map info, String viewMode) { return f.buildCreditInfo(info, viewMode); }
	static void saveSkinFor(ViewerFragment f, String title, String url, Bitmap bitmap, boolean overwrite, String type, String desc, SaveCallback callback) { f.saveSkinData(title, url, bitmap, overwrite, type, desc, callback); }
	static void saveSkinInfo(ViewerFragment f, Map map, SaveCallback callback) { f.saveSkinInfo(map, callback); }
	static boolean showInterstitialAd(ViewerFragment f, int type, AdManager.AdResultListener listener) { return f.showInterstitialAd(type, listener); }
	static void saveSkinWithTitle(ViewerFragment f, boolean guessTitle, String title, boolean edit) { f.saveWithTitle(guessTitle, title, edit); }
	static void saveToWardrobe(ViewerFragment f, Map info, boolean forceOverwrite) { f.saveToWardrobe(info, forceOverwrite); }
	/**
	 * Opens the 128x128 conversion dialog, whose input goes to RenameListener.
	 */
	static void reopenRenameDialog(ViewerFragment f, boolean showExport) { f.showConvert128Dialog(showExport); }
	static void showSaveAsDialog(ViewerFragment f, boolean showExport) { f.showSaveAsDialog(showExport); }
	/**
	 * Goes through loadComments, so the comment row switches to its loading state as well.
	 */
	static void fetchSkinMeta(ViewerFragment f, String id, SkinLoadCallback callback) { f.loadComments(id, callback); }
	static void reloadSkinInfo(ViewerFragment f) { f.loadSkinInfo(); }
	static void applySkinInfo(ViewerFragment f) { f.setupContent(); }
	static void showExportUrl(ViewerFragment f, String url) { f.openUrl(url); }
	static Context contextOf(ViewerFragment f) { return f.context; }
	static String titleOf(ViewerFragment f) { return f.title; }
	static HashMap skinDataOf(ViewerFragment f) { return f.skinInfo; }
}
