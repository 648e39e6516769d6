/*
 * Posts a skin image to the community, or edits the title and description of a skin already posted
 * when the share type is "SHARE_TYPE_EDIT". onCreate reads the values newInstance put in the
 * arguments, and InitUI binds the views once the activity exists. The share menu action then runs
 * the update or the share upload on a background thread through NetworkManager. In share mode the
 * image is loaded twice through Fresco, and each copy goes through a postprocessor that builds a
 * scaled, shadowed thumbnail for the outer or inner variant. An optional credit to another user is
 * kept in fields and in the arguments bundle; clicks on the credit row switch it, and
 * RefreshCreditInfo fills it from outside.
 */
package com.dalsabex.pelnedex.community;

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

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.dalsabex.pelnedex.viewer.ViewerConstants;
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
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle order matters here: onCreate reads the arguments, onCreateView captures the
 * context, and onActivityCreated runs InitUI, which needs both of them and a non-null view.
 */
public class CommunityShareFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SHARE_CREDIT_NAME = "SHARE_CREDIT_NAME";
    private static final String ARG_SHARE_CREDIT_ID = "SHARE_CREDIT_ID";
    private static final String ARG_SHARE_CREDIT_USER_ID= "SHARE_CREDIT_USER_ID";
    private static final String ARG_SHARE_EDIT_TITLE = "SHARE_EDIT_TITLE";
    private static final String ARG_SHARE_EDIT_DESC = "SHARE_EDIT_DESC";
    private static final String ARG_SHARE_SKIN_TYPE = "SKIN_TYPE";
    private static final String ARG_SHARE_TYPE = "SHARE_TYPE";
    private static final String ARG_SHARE_IMAGE_PATH = "IMAGE_PATH";

    /**
     * In edit mode this holds the skin id rather than a file path, and UpdateProcess sends it as
     * that id.
     */
    private String mImagePath;
    private String mSkinType;
    /**
     * Compared with "SHARE_TYPE_EDIT" in onCreate, InitUI and onOptionsItemSelected; any other
     * value is treated as a new share.
     */
    private String mShareType;
    private String mSkinCreditName;
    private String mSkinCreditUserId;
    /**
     * Server id of the credited skin, used by RefreshCreditData to look up the credited user's id
     * and name.
     */
    private String mSkinCreditId;
    private String mSkinTitle;
    private String mSkinDesc;

    private OnFragmentInteractionListener mListener;
    private String mTitle;
    private SimpleDraweeView mImageOuter;
    private SimpleDraweeView mImageInner;
    private EditText mShareDesc;
    private EditText mShareTitle;
    private Context mContext;
    private View mCreditLayout;
    private View mCreditChecker;
    private TextView mCredit;

    /**
     * Otto subscriber that forwards results posted on ActivityResultBus to this fragment's
     * onActivityResult. It is registered only between onStart and onStop, so results posted while
     * the fragment is stopped never reach it.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();

            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * setHasOptionsMenu(true) is what makes the host call onCreateOptionsMenu and
     * onOptionsItemSelected here; without it the share action would not appear.
     */
    public CommunityShareFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CommunityShareFragment.
     */
    public static CommunityShareFragment newInstance(String imagePath, String sType, String shareType, String title, String desc, String creditId, String creditUserName) {
        CommunityShareFragment fragment = new CommunityShareFragment();
        Bundle args = new Bundle();

        args.putString(ARG_SHARE_IMAGE_PATH, imagePath);
        args.putString(ARG_SHARE_SKIN_TYPE, sType);
        args.putString(ARG_SHARE_TYPE, shareType);

        args.putString(ARG_SHARE_EDIT_TITLE, title);
        args.putString(ARG_SHARE_EDIT_DESC, desc);
        args.putString(ARG_SHARE_CREDIT_ID, creditId);
        args.putString(ARG_SHARE_CREDIT_NAME, creditUserName);
        // The credit user id always starts as null, so when a credit id and name are passed,
        // RefreshCreditData fetches the user id from the server.
        args.putString(ARG_SHARE_CREDIT_USER_ID, null);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop so the bus never holds a subscriber for a
        // stopped fragment.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the result; choosing a credit user reaches this screen through
        // RefreshCreditInfo instead.
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingManager.instance().viewEvent("COMMUNITY_SHARE");
        if (getArguments() != null) {
            mImagePath = getArguments().getString(ARG_SHARE_IMAGE_PATH);
            mSkinType = getArguments().getString(ARG_SHARE_SKIN_TYPE);
            mShareType = getArguments().getString(ARG_SHARE_TYPE);
            // The default title is the share title, replaced by the edit title for
            // "SHARE_TYPE_EDIT"; InitUI later pushes it to CommunityActivity.
            mTitle = getString(R.string.community_share);
            if (mShareType.equals("SHARE_TYPE_EDIT")) {
                mTitle = getString(R.string.viewer_more_menu_edit_community);
            }

            mSkinTitle = getArguments().getString(ARG_SHARE_EDIT_TITLE);
            mSkinDesc = getArguments().getString(ARG_SHARE_EDIT_DESC);

            mSkinCreditId = getArguments().getString(ARG_SHARE_CREDIT_ID);
            mSkinCreditName = getArguments().getString(ARG_SHARE_CREDIT_NAME);
            mSkinCreditUserId = getArguments().getString(ARG_SHARE_CREDIT_USER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_community_share, container, false);
        mContext = root.getContext();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI calls getView(), so it can only run after onCreateView has returned the root
        // view.
        InitUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_community_share, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            Logger.W(Logger.getTag(), "Send share.. " + mShareType);
            // Edit mode sends only the changed text to UpdateProcess; any other type goes through
            // ShareProcess, which may first show the posting warning.
            if (mShareType.equals("SHARE_TYPE_EDIT")) {
                UpdateProcess();
            } else {
                ShareProcess();
            }
            return true;
        }
        return false;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.W(Logger.getTag(), "Chart resume..");

    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.W(Logger.getTag(), "Chart pause..");

    }

    private void InitChartBoostAds() {
        if (!Constants.USE_CHART_BOOST) return;
    }

    private void UpdateProcess() {
        final String titleStr = mShareTitle.getText().toString();
        final String descStr = mShareDesc.getText().toString();
        // In edit mode the image path argument carries the skin id, so it is sent as-is.
        final String skinId = mImagePath; // get skinID..

        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));
        new Thread() {
            @Override
            public void run() {
                // mSkinCreditUserId may still be null here when no credit is set or the credit
                // lookup has not finished.
                NetworkManager.instance().UpdateSkin(skinId, titleStr, descStr, mSkinCreditUserId, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject object) {
                        // Stop Progress
                        CommUtils.DismissProgress(mContext);
                        if (!bSuccess) {
                            // Error
                            CommUtils.MakeNetworkAlert(mContext, object);
                        } else {
                            Logger.W(Logger.getTag(), "Skin Edit Succeed.." + object);

                            // The update flag is set and the fragment popped only when the host is
                            // CommunityActivity; in any other host the success is only logged.
                            if (getActivity() != null && getActivity() instanceof CommunityActivity) {
                                ViewerConstants.SKIN_DATA_UPDATED = true;
                                ((CommunityActivity)getActivity()).requestPopFragment();
                            }

                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Returns true only when it has shown the agreement dialog, so the caller must stop and wait.
     * Stored user info that is missing, already agreed, or unparseable returns false and lets the
     * share go ahead.
     */
    private boolean needShowPostWarning() {
        SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        String userInfo = pref.getString("PREF_COMMUNITY_USER_INFO", null);
        // With no stored community user info there is nothing to check, so the share proceeds
        // without a warning.
        if (userInfo == null) {
            return false;
        }
        Logger.W(Logger.getTag(), "NeedShowPostWarning " + userInfo);
        try {
            JSONObject obj = new JSONObject(userInfo);
            boolean bAgree = false;

            if (obj.has("post_agree")) {
                bAgree = obj.getBoolean("post_agree");
            }

            // A missing "post_agree" key counts as not agreed, so the dialog is shown.
            if (bAgree) return false;


            // A full-screen dialog with a transparent window background, so the warning layout
            // sets its own look.
            final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_warning_post, null));

            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));
                    new Thread() {
                        @Override
                        public void run() {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("post_agree", true);
                            NetworkManager.instance().UpdateUserWithParams(params, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(final boolean bSuccess, final JSONObject object) {
                                    // The network callback may run off the main thread, so the
                                    // dialog and alerts are handled through a Handler on the main
                                    // looper.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommUtils.DismissProgress(mContext);
                                            if (!bSuccess) {
                                                CommUtils.MakeNetworkAlert(mContext, object);
                                            } else {
                                                dialog.dismiss();
                                                // After the agreement is saved, ShareProcess runs
                                                // again from the start and rechecks the stored
                                                // preference before sharing.
                                                ShareProcess();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }.start();

                }
            });

            dialog.setCanceledOnTouchOutside(false);
            // Outside touches and the back key cannot dismiss the dialog; only the two buttons
            // close it.
            dialog.setCancelable(false);
            dialog.show();

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the stored user info is not valid JSON, and the share then continues
        // without a warning.
        return false;
    }

    private void ShareProcess() {
        // When the warning dialog is shown, the share is resumed later from its agree button.
        if (needShowPostWarning()) return;

        final String title = mShareTitle.getText().toString();
        final String desc = mShareDesc.getText().toString();
        // Skin type "steve" in any case gives arm3px false; any other type, such as "ALEX", gives
        // true.
        final boolean arm3px = mSkinType.equalsIgnoreCase("STEVE") ? false : true;

        // In the free build an interstitial is requested before the upload progress appears.
        if (!Constants.PRO_VERSION) {
            AdsManager.instance().showInterstitial(mContext, null);
        }

        Alert.showProgress(mContext, getString(R.string.progress_processing));
        new Thread() {
            @Override
            public void run() {
                NetworkManager.instance().ShareSkin(mImagePath, title, desc, arm3px, mSkinCreditUserId, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject object) {
                        Alert.dismissProgress();

                        if (!bSuccess) {
                            // There is error..
                            CommUtils.MakeNetworkAlert(mContext, object);
                        } else {
                            Logger.W(Logger.getTag(), "Share : " + object);
                            // Continue..
                            try {
                                // On success the response must hold data.message. If either key is
                                // missing, the exception is only printed, and the progress has
                                // already been dismissed, so no alert appears.
                                JSONObject data = object.getJSONObject("data");
                                String message = data.getString("message");

                                CommUtils.MakeAlertWithCompletion(mContext, message, new CommUtils.AlertComplete() {
                                    @Override
                                    public void onComplete() {
                                        if (getActivity() != null && getActivity() instanceof CommunityActivity) {
                                            // Setting the profile flag before popping lets the
                                            // screen underneath see that the user's posts changed.
                                            Constants.bUpdatedProfile = true;
                                            ((CommunityActivity)getActivity()).requestPopFragment();
                                        }
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Clears the credit in the UI, the fields and the arguments bundle, so a fragment rebuilt from
     * its arguments also starts without a credit. The row click is then switched back to adding a
     * credit.
     */
    private void resetCredit() {
        mCredit.setText(null);
        mCredit.setVisibility(View.GONE);
        mSkinCreditName = mSkinCreditId = mSkinCreditUserId = null;
        mCreditChecker.setSelected(false);

        getArguments().putString(ARG_SHARE_CREDIT_NAME, mSkinCreditName);
        getArguments().putString(ARG_SHARE_CREDIT_ID, mSkinCreditId);
        getArguments().putString(ARG_SHARE_CREDIT_USER_ID, mSkinCreditUserId);

        mCreditLayout.setOnClickListener(OnAddCreditListener);
    }

    /**
     * Used as the credit row click while a credit is shown, so tapping the row removes the credit.
     */
    private View.OnClickListener OnRemoveCreditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "remove credit listener");
            resetCredit();
        }
    };

    /**
     * Used as the credit row click while no credit is set.
     */
    private View.OnClickListener OnAddCreditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "Open Add credit listener");
            // Open Credit view
            Intent intent = new Intent(getContext(), CommunityCreditActivity.class);
            // The activity starts the picker with REQUEST_CODE_SHARE_CREDIT, so the result arrives at the
            // activity, not at this fragment.
            getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_SHARE_CREDIT);
        }
    };


    /**
     * Must run after onCreateView because every view lookup goes through getView().
     */
    private void InitUI() {
        try {
            // The title is set only when the host is CommunityActivity; a null pointer during that
            // step is printed and setup continues.
            if (getActivity() != null && getActivity() instanceof CommunityActivity) {
                ((CommunityActivity)getActivity()).setTitle(mTitle);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        mImageOuter = (SimpleDraweeView)getView().findViewById(R.id.iv_outer);
        mImageInner = (SimpleDraweeView)getView().findViewById(R.id.iv_inner);
        mShareTitle = (EditText)getView().findViewById(R.id.et_title);
        mShareDesc = (EditText)getView().findViewById(R.id.et_description);
        mCreditLayout = getView().findViewById(R.id.layout_credit);
        mCredit = (TextView)getView().findViewById(R.id.tv_credit);
        mCreditChecker = getView().findViewById(R.id.iv_credit_checker);

        // Edit mode hides the preview and loads no images; it only pre-fills the text fields and
        // refreshes the credit.
        if (mShareType.equals("SHARE_TYPE_EDIT")) {
            getView().findViewById(R.id.skin_preview_layer).setVisibility(View.GONE);
            // append adds the stored text after whatever the field already holds.
            if (mSkinTitle != null) mShareTitle.append(mSkinTitle);
            if (mSkinDesc != null) mShareDesc.append(mSkinDesc);

            RefreshCreditData();
        } else {
            RefreshData();
        }

        if (!Constants.PRO_VERSION) {
            InitChartBoostAds();
        }
    }

    private void RefreshData() {
        // Without an image path neither the previews nor the credit row are refreshed.
        if (mImagePath == null) return;
        Uri imageUri;

        if (mImagePath.startsWith("http")) {
            imageUri = Uri.parse(mImagePath);
        } else {
            // load local
            imageUri = Uri.fromFile(new File(mImagePath));
        }
        // The same URI feeds both views, and the outer/inner flag picks which thumbnail the
        // postprocessor builds.
        setImageWithUri(mImageOuter, imageUri, mSkinType, true);
        setImageWithUri(mImageInner, imageUri, mSkinType, false);
        RefreshCreditData();
    }

    /**
     * Sets the credit row from mSkinCreditName. A non-empty name shows it with a selected checker
     * and makes a click remove it; an empty or null name hides it and makes a click open the
     * picker.
     */
    private void RefreshCreditData() {
        if (mSkinCreditName != null && mSkinCreditName.length() > 0) {
            mCredit.setText(mSkinCreditName);
            mCreditLayout.setOnClickListener(OnRemoveCreditListener);
            mCreditChecker.setSelected(true);
            mCredit.setVisibility(View.VISIBLE);
        } else {
            mCreditLayout.setOnClickListener(OnAddCreditListener);
            mCreditChecker.setSelected(false);
            mCredit.setVisibility(View.GONE);
        }

        // Runs the lookup only for a credit passed by id and name without a user id. newInstance
        // always passes a null user id, and RefreshCreditInfo passes one, which skips this step.
        if (mSkinCreditUserId == null && mSkinCreditName != null && mSkinCreditId != null) {
            Alert.showProgress(mContext, getString(R.string.progress_loading));
            new Thread() {
                @Override
                public void run() {
                    NetworkManager.instance().GetCommunitySkinWithId(mSkinCreditId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject object) {
                            Alert.dismissProgress();

                            if (!bSuccess) {
                                // Error
                                CommUtils.MakeNetworkAlert(mContext, object);
                            } else {
                                // Success
                                try {
                                    JSONObject skindatas = object.getJSONObject("data");
                                    JSONObject user = skindatas.getJSONObject("user");
                                    // optString gives an empty string when a key is missing. These
                                    // values update only the fields; the credit text and the
                                    // arguments bundle are not refreshed here.
                                    mSkinCreditName = user.optString("username");
                                    mSkinCreditUserId = user.optString("userid");
                                    Logger.W(Logger.getTag(), "Skin Credit user Id : " + mSkinCreditUserId + ", " + mSkinCreditName);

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

    /**
     * userId is stored under ARG_SHARE_CREDIT_USER_ID and also as the credit user id. With a non-null
     * userId, the lookup in RefreshCreditData is skipped. RefreshData also reloads both preview
     * images.
     */
    public void RefreshCreditInfo(String userId, String nick) {
        getArguments().putString(ARG_SHARE_CREDIT_USER_ID, userId);
        getArguments().putString(ARG_SHARE_CREDIT_NAME, nick);
        mSkinCreditUserId = userId;
        mSkinCreditName = nick;
        // RefreshData returns early when mImagePath is null, and then the credit row is not
        // redrawn with the new nick.
        RefreshData();
    }

    private void setImageWithUri(final SimpleDraweeView v, Uri uri, String type, boolean outer) {
        v.setImageURI(uri);

        // The post-processed bitmap is cached under the URI string and the outer flag passed as key.
        OperationPostprocessor postprocessor = new OperationPostprocessor(type, outer, uri.toString() + (outer ? "#outer" : "#inner"));
        // The source is decoded down to about 150 by 150 pixels before the postprocessor sees it.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setPostprocessor(postprocessor)
                .setResizeOptions(new ResizeOptions(150, 150))
                .build();
        // Passing the old controller lets Fresco reuse the view's existing controller instead of
        // building a new one each refresh.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(v.getController())
                .build();

        v.setController(controller);
    }

    private Bitmap makeThumbnailImage(Bitmap bitmap, String stype, boolean outer) {
        float density = ResolutionUtils.getDensity(getContext());
        // thumbnail size 33dp, at least 99px
        int dstSize = (int) (33 * density);
        // The side is 33 dp with a floor of 99 px: density 2.0 gives 66, raised to 99, while
        // density 4.0 gives 132.
        if (dstSize < 99) dstSize = 99;

        Bitmap thumbnail = BitmapUtils.MakeThumbnailImage(bitmap, stype, true, outer);
        // Scaling with filtering off copies the nearest source pixel, so the thumbnail's pixels
        // are not blended into each other.
        Bitmap target = Bitmap.createScaledBitmap(thumbnail, dstSize, dstSize, false);
        target = BitmapUtils.addShadow(target, target.getHeight(), target.getWidth(), Color.GRAY, 1, 1.0f, 1.0f);
        return target;
    }

    /**
     * Turns each decoded image into the skin thumbnail for its type and side. The explicit cache
     * key lets Fresco cache the result separately for the outer and inner views of the same URI.
     */
    private class OperationPostprocessor extends BasePostprocessor {
        private String type;
        private boolean outer;
        private String key;

        public OperationPostprocessor(String type, boolean outer, String key) {
            super();

            this.type = type;
            this.outer = outer;
            this.key = key;
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public CacheKey getPostprocessorCacheKey() {
            // Built from the URI plus "#outer" or "#inner", so the two variants never share a
            // cached result.
            return new SimpleCacheKey(key);
        }

        @Override
        public CloseableReference<Bitmap> process(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory) {
            Bitmap back = makeThumbnailImage(bitmap, type, outer);

            // The output buffer comes from Fresco's bitmap factory with the thumbnail's size, and
            // the pixels are then copied one by one.
            CloseableReference<Bitmap> bitmapRef = platformBitmapFactory.createBitmap(back.getWidth(), back.getHeight());
            try {
                Bitmap dstBitmap = bitmapRef.get();
                // Marks the buffer as having alpha so transparent pixels from the thumbnail and
                // its shadow stay transparent.
                dstBitmap.setHasAlpha(true);
                for (int x = 0; x < back.getWidth(); x++) {
                    for (int y = 0; y < back.getHeight(); y++) {
                        int pixel = back.getPixel(x, y);
                        dstBitmap.setPixel(x, y, pixel);
                    }
                }
                // The clone is what Fresco receives and owns; the finally block closes only this
                // method's own reference, so the bitmap stays alive through the clone.
                return CloseableReference.cloneOrNull(bitmapRef);
            } finally {
                CloseableReference.closeSafely(bitmapRef);
            }


        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
