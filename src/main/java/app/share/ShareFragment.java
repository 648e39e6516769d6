/*
 * Lets the user publish a skin image to the community, or change the title, description and credit
 * of an existing post. Arguments built by newInstance are read into fields in onCreate.
 * onActivityCreated then binds the views, and for a new share copies the image into the cache and
 * shows it in two Fresco views through a postprocessor that thumbnails, scales and shadows it. The
 * share menu item calls editSkin or shareSkin depending on the share type. shareSkin may first
 * show an agreement dialog that calls shareSkin again once the server accepts. Credit id, name and
 * user id live in fields and are mirrored into the arguments bundle, while the credit button
 * switches between the add and remove listeners.
 */
package app.share;

import app.util.AdManager;
import app.util.ActivityResult2;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.Dialogs;
import app.util.MainThreadBus;

import com.squareup.otto.Subscribe;

import app.editor.EditorLauncher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.CognitoProvider;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityCreditActivity;
import com.dalsabex.pelnedex.viewer.ViewerFlags;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends Fragment {


	/**
	 * Both views show the same image: previewView is processed with viewthumbnail true and
	 * thumbnailView with false.
	 */
	private SimpleDraweeView previewView, thumbnailView;
	private EditText descEdit, titleEdit;
	private View creditButton, creditSelector;
	private TextView creditText;
	/**
	 * creditUserId stays null while only creditId and creditName are known, and updateCreditView
	 * fetches it then; shareType is only compared against "SHARE_TYPE_EDIT".
	 */
	private String  creditUserId, creditName, creditId, shareType;
	private String imagePath, skinType, title, editTitle, editDesc;
	private Context context;
	/**
	 * Most recent cache copy made by loadPreview; it is deleted before a new copy replaces it and
	 * again in onDestroy.
	 */
	private File previewTempFile;


	/**
	 * Without this flag onCreateOptionsMenu is not called, so the share action would never appear.
	 */
	public ShareFragment() {
		// Required empty public constructor
		setHasOptionsMenu(true);
	}

	/**
	 * Remote paths are used as they are, and a local file is copied under a random name, so each
	 * call gets a new URI and a new postprocessor cache key instead of an earlier cached result.
	 */
	private void loadPreview(){

		if (imagePath == null){
			return;
		}

		Uri imageUri;

		// The prefix check also matches "https" URLs.
		if (imagePath.startsWith("http")){
			imageUri = Uri.parse(imagePath);
		} else {
			// local file
			try {
				File localFile = new File(imagePath);
				// The previous copy is removed first so copies from repeated calls, such as each
				// setCredit, do not pile up in the cache.
				if (previewTempFile != null) {
					previewTempFile.delete();
				}
				File tempFile = new File(context.getCacheDir(), "shared_skin_" + UUID.randomUUID() + ".png");
				previewTempFile = tempFile;
				try (InputStream in = new FileInputStream(localFile);
					 OutputStream out = new FileOutputStream(tempFile)) {
					byte[] buf = new byte[4096];
					int len;
					// read returns -1 at end of stream; the loop also stops on 0, which a blocking
					// file stream does not return before the end.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				imageUri = Uri.fromFile(tempFile);
			} catch (IOException e) {
				e.printStackTrace();
				// On a failed copy the original file is shown directly; previewTempFile still
				// points at the partly written copy, so it is still deleted later.
				imageUri = Uri.fromFile(new File(imagePath));
			}
		}

		showPreview(previewView, imageUri, skinType, true);
		showPreview(thumbnailView, imageUri, skinType, false);
		// Runs after the previews so the credit row matches fields that setCredit may just have
		// changed.
		updateCreditView();
	}

	private void shareSkin(){

		// When the agreement dialog is shown the upload waits; accepting it calls shareSkin again,
		// which checks the stored preferences once more.
		if (showPostWarning()){
			return;
		}

		final String title = titleEdit.getText().toString();
		final String desc = descEdit.getText().toString();
		// Any skin type other than "STEVE", compared ignoring case, is sent as slim; skinType must
		// be non-null here.
		final boolean isSlim = skinType.equalsIgnoreCase("STEVE") ? false: true;
		
		if (!AppConfig.isAdFree){
			AdManager.getInstance().showAdmobInterstitial(getActivity(), null);
		}

		// The progress dialog opened here is dismissed in the callback for success and failure
		// alike.
		Dialogs.showProgress(context, getString(StringResources.shareProgress));
		new Thread() {
			public void run() {

				// creditUserId may be null when no credit is set or its lookup has not finished
				// yet.
				UserSession.getInstance().shareSkin(imagePath, title, desc, isSlim,creditUserId, new UserSession.ApiCallback() {
					@Override
					public void onResult(boolean succeed, final JSONObject json) {

						Dialogs.dismissProgress();

						if (succeed) {

							DebugLog.logWarning(DebugLog.callerTag(), "Share : " + json);

							String editorUsed = EditorLauncher.getSavedEditorMode(context);

							HashMap<String, String> properties = new HashMap<>();
							// The analytics property falls back to "notset" when no editor mode
							// has been saved.
							properties.put("editor", editorUsed == null ? "notset" : editorUsed);
							AnalyticsTracker.getInstance().trackEvent("publish_community_skin", properties);

							try {
								// The reply must hold data.message; if either key is missing the
								// catch runs, no message is shown and the fragment stays open.
								JSONObject data = json.getJSONObject("data");
								String msg = data.getString("message");
								AppUtils.showMessageWithCallback(context, msg, new AppUtils.OnCompleteListener() {
									@Override
									public void onComplete() {
										// The fragment is popped and a viewer refresh is flagged
										// only when hosted by CommunityActivity, and only after
										// the user closes the message.
										if (getActivity() != null && getActivity() instanceof CommunityActivity){
											ViewerFlags.needsRefresh =true;
											((CommunityActivity) getActivity()).requestPopFragment();
										}
									}
								});

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							// A null reply is treated as no server answer, so the credential
							// provider is refreshed and a generic message is shown instead of the
							// server error.
							if (json != null) {
								AppUtils.showError(context, json);
							} else {
								CognitoProvider.getInstance().refresh();
								AppUtils.showMessage(context, "Failed to share skin. Please try later.");
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Edit path: no agreement check and no ad, and the title field's text is passed as
	 * updateSkin's second argument.
	 */
	private void editSkin(){
		final String username = titleEdit.getText().toString();
		final String desc = descEdit.getText().toString();
		final String imagePng = this.imagePath;

		AppUtils.showProgress(this.context, getString(StringResources.shareProgress));
		new Thread() {
			public void run() {
				UserSession.getInstance().updateSkin(imagePng, username, desc, creditUserId, new UserSession.ApiCallback() {
					@Override
					public void onResult(boolean success, JSONObject json) {

						AppUtils.dismissProgress(context);

						if (!success) {
							AppUtils.showError(context, json);
						} else {
							DebugLog.logWarning(DebugLog.callerTag(), "Skin Edit Succeed.." + json);

							// The edit flag and RESULT_OK let the host and the viewer know the
							// post changed before the fragment is popped.
							if (getActivity() != null && getActivity() instanceof CommunityActivity) {
								ViewerFlags.skinEdited = true;
								getActivity().setResult(Activity.RESULT_OK);
								((CommunityActivity) getActivity()).requestPopFragment();
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Fitting size is 33 px per density unit with a floor of 99, e.g. density 2.0 gives 66 and is
	 * raised to 99, while density 3.5 gives 115.
	 */
	private Bitmap scaleAndRound(Bitmap bitmap,String skinType, boolean viewthumbnail) {


		int fittingSize = (int)(33 * DensityUtil.getDensity(getContext()));

		if( fittingSize < 99)
			fittingSize = 99;

		Bitmap targetBitmap = BitmapUtils.makeThumbnail(bitmap, skinType, true, viewthumbnail);

		// Filtering is off, so scaling picks the nearest pixel and keeps the hard pixel edges of
		// the skin.
		targetBitmap = Bitmap.createScaledBitmap(targetBitmap, fittingSize, fittingSize, false);

		targetBitmap = BitmapUtils.createShadow(targetBitmap, targetBitmap.getHeight(), targetBitmap.getWidth(), Color.GRAY, 1, 1.f, 1.f);

		return targetBitmap;
	}

	/**
	 * Returns true only when the agreement dialog was shown; no stored user info or unreadable
	 * JSON returns false and sharing goes ahead.
	 */
	private boolean showPostWarning(){

		SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
		String userInfo = prefs.getString("PREF_COMMUNITY_USER_INFO", null);
		if (userInfo == null){
			return false;
		}

		DebugLog.logWarning(DebugLog.callerTag(), "NeedShowPostWarning " + userInfo);

		try {
			JSONObject json = new JSONObject(userInfo);
			// a missing "post_agree" entry counts as not agreed
			boolean postAgreed = json.has("post_agree") ? json.getBoolean("post_agree"): false;

			if(!postAgreed) {
				// Full-screen theme with a transparent background, so the inflated layout supplies
				// all the visible chrome.
				final Dialog dialog = new Dialog(this.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.setContentView(getLayoutInflater().inflate(ResourceIds2.dialogPostWarning, null));

				dialog.findViewById(ResourceIds.closeButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.findViewById(ResourceIds.agreeButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AppUtils.showProgress(context, getString(StringResources.shareProgress));

						// The agreement is sent to the server off the UI thread, with the flag
						// post_agree set to true.
						new Thread() {

							public void run() {
								HashMap<String, Object> params = new HashMap<>();
								params.put("post_agree", true);
								UserSession.getInstance().updateUser(params, new UserSession.ApiCallback() {
									@Override
									public void onResult(final boolean success, JSONObject json) {
										// The result is posted to the main looper so that
										// dismissing the dialog and calling shareSkin run on the
										// UI thread.
										final Handler handler = new Handler(Looper.getMainLooper());
										handler.post(new Runnable() {
											@Override
											public void run() {
												AppUtils.dismissProgress(context);

												// On failure the dialog stays open so the user can
												// try again or close it.
												if (!success) {
													AppUtils.showError(context, json);
												} else {
													dialog.dismiss();
													shareSkin();
												}
											}
										}); // handler
									}
								}); // update user
							}
						}.start();
					}
				}); // onclick agree
				// Back presses and outside touches are ignored, so only the close and agree
				// buttons end the dialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();

				return true;
			} // show agreement dialog

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}



	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ShareFragment.
	 */
	public static ShareFragment newInstance(String imagePath,String skinType, String shareType, String editTitle, String editDesc, String creditId, String creditName) {
		// The credit user id starts null, so updateCreditView looks it up from creditId when a
		// name is also given.
		ShareFragment fragment = new ShareFragment();
		Bundle args = new Bundle();
		args.putString("IMAGE_PATH", imagePath);
		args.putString("SKIN_TYPE", skinType);
		args.putString("SHARE_TYPE", shareType);
		args.putString("SHARE_EDIT_TITLE", editTitle);
		args.putString("SHARE_EDIT_DESC", editDesc);
		args.putString("SHARE_CREDIT_ID", creditId);
		args.putString("SHARE_CREDIT_NAME", creditName);
		args.putString("SHARE_CREDIT_USER_ID", null);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Clears the fields and the arguments too, so a recreated fragment reading its arguments in
     * onCreate does not bring the credit back.
     */
    private void clearCredit() {

        creditText.setText(null);
        creditText.setVisibility(View.GONE);
        creditUserId = null;
        creditName = null;
        creditId = null;
        creditSelector.setSelected(false);

        // update argument
        getArguments().putString("SHARE_CREDIT_NAME", creditName);
        getArguments().putString("SHARE_CREDIT_ID", creditId);
        getArguments().putString("SHARE_CREDIT_USER_ID", creditUserId);

        creditButton.setOnClickListener(addCreditListener);
    }

	private void showPreview(SimpleDraweeView targetView, Uri imageUri, String skinType, boolean viewthumbnail){
		BasePostprocessor postprocessor;
		ImageRequest request;
		DraweeController controller;

		// A plain image is set first, then replaced by the controller below, which adds the
		// postprocessor and a 150 by 150 resize hint.
		targetView.setImageURI(imageUri);

		postprocessor = new PixelCopyPostprocessor(skinType,viewthumbnail,imageUri.toString());
		request = ImageRequestBuilder.newBuilderWithSource(imageUri)
				.setPostprocessor(postprocessor)
				.setResizeOptions(new ResizeOptions(150, 150))
				.build();
		controller = Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setOldController(targetView.getController())
				.build();
		targetView.setController(controller);
	}

	/**
	 * Runs scaleAndRound on the decoded bitmap and copies the result into a bitmap from Fresco's
	 * factory, which Fresco then owns and caches.
	 */
	private class PixelCopyPostprocessor extends BasePostprocessor {

		private String skinType;
		private String cacheUrl;
		private boolean viewthumbnail;

		public PixelCopyPostprocessor(String skinType, boolean viewthumbnail, String url){
			this.skinType = skinType;
			this.viewthumbnail = viewthumbnail;
			this.cacheUrl = url;
		}

		@Override
		public String getName() {
			return super.getName();
		}

		/**
		 * The key is the source URI string plus the thumbnail setting, so one cached result serves
		 * every request for that URI and setting.
		 */
		@Override
		public CacheKey getPostprocessorCacheKey(){

			return new SimpleCacheKey(cacheUrl + "#" + viewthumbnail);
		}

		@Override
		public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {

			// Called from Fresco's processing, it reads the fragment's context through
			// scaleAndRound for the density.
			Bitmap srcBitmap = ShareFragment.this.scaleAndRound(sourceBitmap, skinType, viewthumbnail);

			CloseableReference<Bitmap> destBitmapRef = bitmapFactory.createBitmap(
					srcBitmap.getWidth(), srcBitmap.getHeight());

			try {
				Bitmap destBitmap = destBitmapRef.get();

				// copy to bitmap
				destBitmap.setHasAlpha(true);
				// A pixel-by-pixel copy, e.g. a 99 by 99 source means 9801 get and set calls.
				for (int col = 0; col < srcBitmap.getWidth(); col++) {
					for (int row = 0; row < srcBitmap.getHeight(); row++) {
						destBitmap.setPixel(col, row, srcBitmap.getPixel(col, row));
					}
				}

				// The clone is a new reference owned by the caller; the finally block closes the
				// local one, so the bitmap lives only through the returned clone.
				return CloseableReference.cloneOrNull(destBitmapRef);

			} finally {
				CloseableReference.closeSafely(destBitmapRef);
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// local callback

	private Object activityResultListener = new Object(){
		@Subscribe
		public void onActivityResultReceived(ActivityResult2 result){

			int resultCode = result.getResultCode();
			int requestCode = result.getRequestCode();
			Intent data = result.getData();

			ShareFragment.this.onActivityResult(requestCode, resultCode, data);
		}
	};

	private View.OnClickListener removeCreditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			DebugLog.logWarning(DebugLog.callerTag(), "remove credit listener");

			// Resets the credit state and rewires the button back to the add listener.
			clearCredit();
		}
	};

	private View.OnClickListener addCreditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			DebugLog.logWarning(DebugLog.callerTag(), "Open Add credit listener");

			Intent intent = new Intent(getContext(), CommunityCreditActivity.class);
			// Started from the activity with request code 9997, so the activity, not this
			// fragment, receives the result; setCredit is the public way to apply a chosen credit.
			getActivity().startActivityForResult(intent, 9997);

		}
	};

	// ----------------------------------------------------------------------------------------------------------------
	// life cycle

	private void readConfig(){

		String publisherId = AppConfig.publisherId;

	}

	/**
	 * Needs getView, so it must run after onCreateView; onActivityCreated calls it.
	 */
	private void bindViews(){

		try{
			// title was chosen in onCreate from the share type.
			if (getActivity() != null && getActivity() instanceof CommunityActivity){
				((CommunityActivity)getActivity()).setTitleText(title);
			}
		} catch (NullPointerException e){
			e.printStackTrace();
		}


		previewView = (SimpleDraweeView)getView().findViewById(ResourceIds.previewImage);
		thumbnailView = (SimpleDraweeView)getView().findViewById(ResourceIds.thumbnailImage);
		titleEdit = (EditText)getView().findViewById(ResourceIds.titleEdit);
		descEdit = (EditText)getView().findViewById(ResourceIds.descEdit);

		creditButton = getView().findViewById(ResourceIds.creditButton);
		creditText = (TextView)getView().findViewById(ResourceIds.creditText);
        creditSelector = getView().findViewById(ResourceIds.creditSelector);

		// Edit mode hides the title layout, pre-fills the text fields and skips the preview; a new
		// share loads the preview, which also refreshes the credit view.
		if (shareType.equals("SHARE_TYPE_EDIT")){

            // hide TitleLayout
            getView().findViewById(ResourceIds.titleLayout).setVisibility(View.GONE);

			if (editTitle != null){
				// append adds after any text already in the field, such as text restored with the
				// view.
				titleEdit.append(editTitle);
			}

			if (editDesc != null){
				descEdit.append(editDesc);
			}

			updateCreditView();

		} else {
			loadPreview();
		}

		if (!AppConfig.isAdFree){
			readConfig();
		}

	}

    private void updateCreditView() {

        // An empty name counts as no credit, the same as null.
        if( creditName != null && creditName.length() > 0 ) {
            creditText.setText(creditName);
            creditButton.setOnClickListener(removeCreditListener);
            creditSelector.setSelected(true);
            creditText.setVisibility(View.VISIBLE);

        } else {
            creditButton.setOnClickListener(addCreditListener);
            creditSelector.setSelected(false);
            creditText.setVisibility(View.GONE);
        }

		// When only the id and name are known, the skin is fetched to learn its owner; the result
		// updates only creditName and creditUserId, for the later upload.
		if (creditUserId == null && creditName != null && creditId != null) {

			Dialogs.showProgress(context, getString(StringResources.creditProgress));
			new Thread() {
				@Override
				public void run() {
					UserSession.getInstance().getSkin(creditId, new UserSession.ApiCallback() {
						@Override
						public void onResult(boolean success, JSONObject json) {

							Dialogs.dismissProgress();

							if (!success) {
								AppUtils.showError(context, json);
							} else {
								try {

									JSONObject data = json.getJSONObject("data");
									JSONObject user = data.getJSONObject("user");

									// optString gives an empty string, not null, when a key is
									// missing.
									creditName = user.optString("username");
									creditUserId = user.optString("userid");

									DebugLog.logWarning(DebugLog.callerTag(), "Skin Credit user Id : " + creditUserId + ", " + creditName);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(ResourceIds2.fragmentShare, container, false);

		// Kept for dialogs, preferences and the cache directory; set before bindViews runs.
		context = view.getContext();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are bound here because the fragment's view exists by now.
		bindViews();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_SHARE");

		// Without arguments shareType stays null and its later equals calls throw, so the fragment
		// is expected to come from newInstance.
		if( getArguments() != null ) {

			this.imagePath = getArguments().getString("IMAGE_PATH");
			this.skinType = getArguments().getString("SKIN_TYPE");
			this.shareType = getArguments().getString("SHARE_TYPE");

			this.title = getString(StringResources.shareTitle);
			if( shareType.equals("SHARE_TYPE_EDIT") )
				this.title = getString(StringResources.editTitle);

			this.editTitle = getArguments().getString("SHARE_EDIT_TITLE");
			this.editDesc = getArguments().getString("SHARE_EDIT_DESC");

			this.creditId = getArguments().getString("SHARE_CREDIT_ID" );
			this.creditName = getArguments().getString("SHARE_CREDIT_NAME");
			this.creditUserId = getArguments().getString("SHARE_CREDIT_USER_ID");
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(ColorResources.shareMenu, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		// Any other item returns false so other handlers may process it.
		if (item.getItemId() == ResourceIds.actionShare){

			DebugLog.logWarning(DebugLog.callerTag(), "Send share.. " + shareType);

			if(shareType.equals("SHARE_TYPE_EDIT"))
				editSkin();
			else
				shareSkin();
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultcode, Intent intent){
		super.onActivityResult(requestCode, resultcode, intent);

		DebugLog.logWarning(DebugLog.callerTag(), "Activity Result..." + intent + ", " + requestCode);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the last cache copy when the fragment is destroyed.
		if (previewTempFile != null) {
			previewTempFile.delete();
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();

		DebugLog.logWarning(DebugLog.callerTag(), "Chart pause..");
	}

	@Override
	public void onResume() {
		super.onResume();

		DebugLog.logWarning(DebugLog.callerTag(), "Chart resume..");
	}

	@Override
	public void onStart() {
		super.onStart();

		// Pairs with the unregister in onStop, so results are forwarded only while the fragment is
		// started.
		MainThreadBus.getInstance().register(activityResultListener);

	}

	@Override
	public void onStop(){
		super.onStop();

		MainThreadBus.getInstance().unregister(activityResultListener);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// utilities

	public void setCredit(String userId, String name){

		// Updates the arguments and the fields, then reloads the preview, which copies the image
		// again and refreshes the credit view.
		getArguments().putString("SHARE_CREDIT_USER_ID", userId);
		getArguments().putString("SHARE_CREDIT_NAME", name);

		creditUserId = userId;
		creditName = name;
		loadPreview();
	}
}
