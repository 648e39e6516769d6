/*
 * Shows one community user's profile: a header with avatar, counts, bio and a follow or edit
 * button, plus a two-tab pager of CommunitySkinsPageFragment pages for the same user. onCreateView
 * builds the views through InitUI, which ends by starting LoadUserInfo on a background thread;
 * setCommunityDatas parses the reply and posts all view changes to the main thread through
 * guiThreadHandler. Follow and block actions follow the same pattern: a new thread runs a
 * NetworkManager call, and the result is posted back to update the button or menu. bUserBlocked
 * and mMenu are shared by the menu code, the profile load and BlockUser, so the block item's title
 * follows whichever of them ran last.
 */
package com.dalsabex.pelnedex.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.pages.CommunitySkinsPageFragment;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TextViewFixTouchConsume;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass showing a community user's profile.
 */
public class CommunityProfileFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_USER_NAME = "USER_NAME";
    private static final String ARG_USER_ID = "USER_ID";

    /**
     * Starts from the arguments, then setCommunityDatas overwrites it with the server's
     * "username".
     */
    private String mUserName;
    /**
     * Starts from the arguments, then setCommunityDatas overwrites it with the server's "userid".
     * When it is null or empty, LoadUserInfo looks the user up by name instead of by id.
     */
    private String mUserId;

    /**
     * onButtonPressed forwards to this listener only while it is non-null; onDetach sets it back
     * to null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Main-looper handler created in onCreateView. Network callbacks post every view change
     * through it, so it must exist before LoadUserInfo starts.
     */
    private Handler guiThreadHandler;
    private Context mContext;
    /**
     * Kept from onCreateOptionsMenu so later network results can retitle the block item. It stays
     * null until the menu is created, and every use checks for that.
     */
    private Menu mMenu;

    private SimpleDraweeView ivAvatar;
    private AutofitTextView tvShared, tvFollower, tvFollowing;
    private TextView tvBio;
    private DeactivatableViewPager mViewPager;
    private Button mBtnEditProfile;
    private Button mBtnFollow;

    /**
     * Follow-button icons, colors and labels for both states, loaded by InitUISet before
     * changeFollowButton can run.
     */
    private Drawable mImageFollowed;
    private Drawable mImageFollow;
    private int mColorFollowed;
    private int mColorFollow;
    private String mStringFollowed;
    private String mStringFollow;

    /**
     * True when the logged-in user has blocked this profile's user. It stays false until
     * setCommunityDatas reads "blocked_by_me", and BlockUser rewrites it from the server's reply.
     */
    private boolean bUserBlocked;

    /**
     * Index of the last page selected in the pager; only the page listener writes it.
     */
    private int mPrePage;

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
     * Calling setHasOptionsMenu here covers every instance, including ones the framework recreates
     * through this empty constructor, so onCreateOptionsMenu is always called.
     */
    public CommunityProfileFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CommunityProfileFragment.
     */
    public static CommunityProfileFragment newInstance(String userId, String userName) {
        // Stores both values as arguments so they survive recreation; onCreate reads them back
        // into mUserId and mUserName.
        CommunityProfileFragment fragment = new CommunityProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_USER_NAME, userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so bus results reach this fragment
        // only while it is started. Keep the two calls paired.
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
        // Only logs the result; no request code changes any state here.
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a view event each time onCreate runs, including when the fragment is recreated.
        TrackingManager.instance().viewEvent("COMMUNITY_USER_PROFILE");

        // Without arguments both fields stay null, and LoadUserInfo then takes the by-name path
        // with a null name.
        if (getArguments() != null) {
            mUserId = getArguments().getString(ARG_USER_ID);
            mUserName = getArguments().getString(ARG_USER_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_community_profile, container, false);
        // The inflated view's context is used later for progress dialogs, toasts, and the span
        // color in UsernameSpan.
        mContext = v.getContext();

        guiThreadHandler = new Handler(Looper.getMainLooper());

        // Must come after guiThreadHandler is set, because InitUI ends with LoadUserInfo, and its
        // callback posts to that handler.
        InitUI(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // getString throws IllegalStateException when the fragment has no context. The catch drops
        // that case and leaves the menu as inflated.
        try {
            inflater.inflate(R.menu.menu_community_profile, menu);
            mMenu = menu;

            // Before the profile has loaded, bUserBlocked is still false, so the item reads
            // "block" until setCommunityDatas retitles it.
            if(bUserBlocked == true) {
                menu.findItem(R.id.action_block_user).setTitle(getString(R.string.action_unblock));
            } else {
                menu.findItem(R.id.action_block_user).setTitle(getString(R.string.action_block));
            }

            super.onCreateOptionsMenu(menu, inflater);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true to consume the event; any other id returns false so the host
        // or other fragments can handle it.
        switch (item.getItemId()) {
            case R.id.action_view_followers:
                ViewFollowers();
                return true;
            case R.id.action_view_following:
                ViewFollowing();
                return true;

            case R.id.action_report_user:
                ReportUser();
                return true;

            case R.id.action_block_user:
                BlockUser();
                return true;
        }

        return false;
    }

    /**
     * Forwards the uri only while a listener is set; otherwise the call does nothing.
     */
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

    /**
     * Lets a host receive interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Tapping the shared-skins count jumps the pager to the first tab.
     */
    private View.OnClickListener mSharedSkins = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mViewPager != null) {
                mViewPager.setCurrentItem(0);
            }
        }
    };

    private View.OnClickListener mViewFollowers = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewFollowers();
        }
    };

    private View.OnClickListener mViewFollowing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewFollowing();
        }
    };

    /**
     * Needs the host activity to be a CommunityActivity. It opens the user-list view with this
     * profile's id and the follower list type.
     */
    private void ViewFollowers() {
        CommunityActivity activity = (CommunityActivity)getActivity();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("EXTRA_USER_ID", mUserId);
        extra.put("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWER");
        activity.openFragmentByType("VIEW_TYPE_USER_LIST", extra);
    }

    /**
     * Same as ViewFollowers, but asks for the list of users this profile follows.
     */
    private void ViewFollowing() {
        CommunityActivity activity = (CommunityActivity)getActivity();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("EXTRA_USER_ID", mUserId);
        extra.put("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWING");
        activity.openFragmentByType("VIEW_TYPE_USER_LIST", extra);
    }

    /**
     * Opens the report view for this profile's user id; no other extras are passed.
     */
    private void ReportUser() {
        CommunityActivity activity = (CommunityActivity)getActivity();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("EXTRA_USER_ID", mUserId);
        activity.openFragmentByType("VIEW_TYPE_REPORT", extra);
    }

    private void BlockUser() {
        // The request asks for the opposite of the current state, but the server's reply decides
        // the final state. Example: bUserBlocked is false, so a block is requested; a reply
        // message of "Blocked" sets it to true (case is ignored), the item becomes "unblock", and
        // the toast reads the name followed by the blocked text. Any other message sets it to
        // false.
        final boolean bBlockThisUser = !bUserBlocked;
        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));

        new Thread() {
            @Override
            public void run() {
                NetworkManager.instance().SetUserBlock(bBlockThisUser, mUserId, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject json) {
                        // The progress dialog is dismissed on both outcomes; on failure only the
                        // network alert is shown, and bUserBlocked keeps its old value.
                        CommUtils.DismissProgress(mContext);
                        if (bSuccess == false) {
                            CommUtils.MakeNetworkAlert(mContext, json);
                            return;
                        }

                        Logger.W(Logger.getTag(), "Block : " + json);
                        // If "data" or "message" is missing, bUserBlocked keeps its old value, but
                        // the toast below still runs and reports that old state.
                        try {
                            final JSONObject data = json.getJSONObject("data");
                            String message = data.getString("message");
                            bUserBlocked = message.equalsIgnoreCase("blocked") ? true : false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Menu and toast changes run on the main thread. The getActivity check
                        // skips them once the fragment is detached.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getActivity() == null) return;
                                if(mMenu != null) {
                                    if (bUserBlocked == true) {
                                        mMenu.findItem(R.id.action_block_user).setTitle(getString(R.string.action_unblock));
                                    } else {
                                        mMenu.findItem(R.id.action_block_user).setTitle(getString(R.string.action_block));
                                    }
                                }

                                if(bUserBlocked == true) {
                                    Toast.makeText(mContext, mUserName + " " + getString(R.string.toast_user_blocked), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, mUserName + " " + getString(R.string.toast_user_unblocked), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * The button's tag holds the current follow state as a Boolean, which setCommunityDatas sets.
     * A missing tag means the profile has not loaded yet, so the tap is ignored. Example: tag true
     * (already following) sends Follow(id, false); on success the button is redrawn as "follow"
     * and the tag becomes false. On failure the tag and look stay the same.
     */
    private View.OnClickListener mFollowOrUnFollowClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!NetworkManager.instance().isValidCommunityLogIn()) {
                Alert.showErrorMessage(mContext, null, getString(R.string.community_login_first_message));
                return;
            }

            if (view == null) {
                return;
            }

            if (view.getTag() == null) {
                return;
            }

            // The tag is unboxed from the Boolean that setCommunityDatas or the success callback
            // stored.
            final boolean bFollow = (boolean) view.getTag();
            final Button button = (Button) view;
            CommUtils.MakeProgress(getContext(), getString(R.string.progress_processing));

            new Thread() {
                public void run() {
                    NetworkManager.instance().Follow(mUserId, !bFollow, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject json) {
                            CommUtils.DismissProgress(getContext());
                            if (!bSuccess) {
                                CommUtils.MakeNetworkAlert(getContext(), json);
                                return;
                            }

                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(getActivity() == null) return;
                                    // The look and the tag flip together, so the next tap sends
                                    // the opposite request.
                                    changeFollowButton(!bFollow, button);
                                    button.setTag(!bFollow);
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    };

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only the last selected index is kept in mPrePage; scroll events are ignored.
            Logger.W(Logger.getTag(), "Page selected : " + position);
            // Only the last selected position is kept.
            mPrePage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Marks the parent RelativeLayout as selected, so a state-based background can follow, and
     * finds the check icon among its children. The parent must be a RelativeLayout or the cast
     * fails. The icon is tinted with SRC_ATOP in the same color as the text. A missing icon raises
     * NullPointerException, which is caught, so the text may stay unchanged in that case.
     */
    private void changeFollowButton (boolean isFollow, Button btnFollow) {
        ((RelativeLayout) btnFollow.getParent()).setSelected(isFollow);
        ImageView imageView = ((ImageView)((RelativeLayout) btnFollow.getParent()).findViewById(R.id.community_profile_follow_check));

        try {
            if (isFollow) {
                imageView.setImageDrawable(mImageFollowed);
                imageView.setColorFilter(mColorFollowed, PorterDuff.Mode.SRC_ATOP);
                btnFollow.setTextColor(mColorFollowed);
                btnFollow.setText(mStringFollowed);
            } else {
                imageView.setImageDrawable(mImageFollow);
                imageView.setColorFilter(mColorFollow, PorterDuff.Mode.SRC_ATOP);
                btnFollow.setTextColor(mColorFollow);
                btnFollow.setText(mStringFollow);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two tab titles. Its length also sets the pager's off-screen limit, so both pages stay alive.
     */
    private static int[] tabs() {
        return new int[]{
                R.string.fragment_my_skins_tab_title_2,
                R.string.fragment_my_skins_tab_title_3
        };
    }

    private class UsernameSpan extends ClickableSpan {
        String clicked;

        public UsernameSpan(String clicked) {
            this.clicked = clicked;
        }

        @Override
        public void onClick(View widget) {
            // The click sound is played by hand, because a span click has no view of its own to
            // play it.
            widget.playSoundEffect(SoundEffectConstants.CLICK);
            Logger.W(Logger.getTag(), "Clicked : " + clicked);
            if(clicked.contains("@")) {
                String userName = clicked.replace("@", "");
                Intent intent = new Intent(mContext, CommunityActivity.class);
                intent.putExtra("EXTRA_USER_NAME", userName);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                startActivity(intent);
            } else if(clicked.contains("#")) {
                String hashtag = clicked.replace("#", "");
                Intent intent = new Intent(mContext, CommunityActivity.class);
                intent.putExtra("EXTRA_HASHTAG", hashtag);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_HASHTAG");
                startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); // set to false to remove underline
            // All spans use the accent color with no underline; mContext must be set, which
            // onCreateView does first.
            ds.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        }
    }

    /**
     * Uses getContext, so it must run while the fragment is attached; InitUI calls it first.
     */
    private void InitUISet() {
        mImageFollowed = ContextCompat.getDrawable(getContext(), R.drawable.check_icon);
        mImageFollow = ContextCompat.getDrawable(getContext(), R.drawable.plus);
        mColorFollowed = ContextCompat.getColor(getContext(), R.color.colorAccent);
        mColorFollow = ContextCompat.getColor(getContext(), R.color.white);
        mStringFollowed = getString(R.string.fragment_community_profile_following);
        mStringFollow = getString(R.string.fragment_community_profile_follow);
    }

    private void InitUI(View v) {
        InitUISet();

        try {
            // The title is set early from the argument name and set again after loading, using the
            // server's username.
            if (getActivity() != null && getActivity() instanceof CommunityActivity) {
                ((CommunityActivity) getActivity()).setTitle(mUserName);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ivAvatar = (SimpleDraweeView) v.findViewById(R.id.community_profile_image);
        tvShared = (AutofitTextView) v.findViewById(R.id.community_profile_skins);
        tvFollower = (AutofitTextView) v.findViewById(R.id.community_profile_followers);
        tvFollowing = (AutofitTextView) v.findViewById(R.id.community_profile_following);
        tvBio = (TextView) v.findViewById(R.id.community_profile_bio);

        // Each tab gets a bundle with the same user id and name, under keys written here as
        // literals rather than through this class's constants.
        FragmentPagerItems pages = new FragmentPagerItems(mContext);
        for(int title: tabs()) {
            Bundle bundle = new Bundle();
            bundle.putString("ARG_USER_ID", mUserId);
            bundle.putString("ARG_USER_NAME", mUserName);
            pages.add(FragmentPagerItem.of(getString(title), CommunitySkinsPageFragment.class, bundle));
        }

        mViewPager = (DeactivatableViewPager) v.findViewById(R.id.viewpager);
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
        mViewPager.setAdapter(adapter);
        // A limit of 2 is above the page count minus one, so neither page is destroyed when the
        // user switches tabs.
        mViewPager.setOffscreenPageLimit(tabs().length);

        SmartTabLayout viewPagerTab = (SmartTabLayout) v.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(mViewPager);
        viewPagerTab.setOnPageChangeListener(mPageChangeListener);

        // True only when logged in and the logged-in id equals mUserId. A profile opened by name
        // alone has a null mUserId, so it takes the follow branch.
        boolean isMyProfile = false;
        if(NetworkManager.instance().isValidCommunityLogIn()) {
            String loggedUsrId = NetworkManager.instance().getCommunityUserId();

            if(mUserId != null && loggedUsrId != null && loggedUsrId.contentEquals(mUserId)) {
                // my profile
                isMyProfile = true;
            } else {
                // others
                isMyProfile = false;
            }
        }

        // Only one of mBtnEditProfile and mBtnFollow is set, and the other stays null.
        // setCommunityDatas checks mBtnFollow for null for this reason.
        if(isMyProfile == true) {
            v.findViewById(R.id.form_follow).setVisibility(View.GONE);
            v.findViewById(R.id.form_edit_profile).setVisibility(View.VISIBLE);

            mBtnEditProfile = (Button) v.findViewById(R.id.community_edit_profile);
            mBtnEditProfile.setOnClickListener(mEditProfileClicked);
        } else {
            v.findViewById(R.id.form_follow).setVisibility(View.VISIBLE);
            v.findViewById(R.id.form_edit_profile).setVisibility(View.GONE);

            mBtnFollow = (Button) v.findViewById(R.id.community_profile_follow_btn);
            mBtnFollow.setOnClickListener(mFollowOrUnFollowClickedListener);
        }

        LoadUserInfo();
    }

    private void LoadUserInfo() {
        // The progress dialog is dismissed in each completion callback, whether the call succeeds
        // or fails.
        CommUtils.MakeProgress(mContext, getString(R.string.progress_loading));
        new Thread() {
            @Override
            public void run() {
                // The logged-in user's own id is sent with either lookup, alongside the target id
                // or name.
                final String id = NetworkManager.instance().getCommunityUserId();
                // Null or empty mUserId means the fragment was opened by username, so the name
                // lookup is used.
                if(mUserId == null || mUserId.length() <= 0){
                    NetworkManager.instance().GetCommunityUserWithName(id, mUserName, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject json) {
                            CommUtils.DismissProgress(mContext);
                            if (bSuccess == false) {
                                CommUtils.MakeNetworkAlert(mContext, json);
                                return;
                            }

                            Logger.W(Logger.getTag(), "User with name : " + json);
                            setCommunityDatas(json);
                        }
                    });
                } else {
                    NetworkManager.instance().GetCommunityUserWithId(id, mUserId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject json) {
                            CommUtils.DismissProgress(mContext);
                            if (bSuccess == false) {
                                CommUtils.MakeNetworkAlert(mContext, json);
                                return;
                            }

                            Logger.W(Logger.getTag(), "User with id : " + json);
                            setCommunityDatas(json);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Parsing runs on the caller's thread, which is the network callback here, and all view work
     * is posted to the main thread. "data", "username", "userid" and "avatar.url" are required: if
     * any is missing, a JSONException is caught and nothing is shown. Counts default to 0, the bio
     * to "", and both flags to false. IllegalStateException is caught as well.
     */
    public void setCommunityDatas(JSONObject json) {
        try {
            final JSONObject data = json.getJSONObject("data");

            mUserName = data.getString("username");
            mUserId = data.getString("userid");
            final String bio = data.optString("bio");

            int shared = 0;
            // Each count is read only when "counts" exists; a missing key inside it gives 0
            // through optInt.
            if(data.has("counts")) shared = data.getJSONObject("counts").optInt("skins");
            int follower = 0;
            if(data.has("counts")) follower = data.getJSONObject("counts").optInt("followers");
            int following = 0;
            if(data.has("counts")) following = data.getJSONObject("counts").optInt("following");
            final String avatarUrl = data.getJSONObject("avatar").getString("url");

            final boolean bFollowedByMe = data.optBoolean("followed_by_me");

            // Written before the post, so a menu created in the meantime already shows the right
            // title.
            bUserBlocked = data.optBoolean("blocked_by_me");

            // Copies are made because the Runnable can capture only effectively final locals.
            final int sharedFinal = shared;
            final int followerFinal = follower;
            final int followingFinal = following;
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() == null) return;
                    boolean isPt = false;
                    // The flag is true on non-tablets and is passed to getCountString for each
                    // count. If the context lookup fails, it stays false.
                    try {isPt = !Application.isTablet(getContext());} catch (NullPointerException e) {e.printStackTrace();}

                    setImageWithInfoForProfile(ivAvatar, avatarUrl);
                    tvShared.setText(CommUtils.getCountString(sharedFinal, isPt));
                    tvFollower.setText(CommUtils.getCountString(followerFinal, isPt));
                    tvFollowing.setText(CommUtils.getCountString(followingFinal, isPt));

                    tvShared.setOnClickListener(mSharedSkins);
                    tvFollower.setOnClickListener(mViewFollowers);
                    tvFollowing.setOnClickListener(mViewFollowing);

                    if(bio != null && bio.length() > 0) {
                        tvBio.setVisibility(View.VISIBLE);

                        // A plain bio is shown as literal text with line breaks. "<" is escaped
                        // and newlines become <br/> before Html.fromHtml. For example, "a<b\nc"
                        // becomes "a&lt;b<br/>c", shown as "a<b" then "c" on the next line.
                        if(bio.contains("@") == false && bio.contains("#") == false) {
                            // A bio with no "@" and no "#" is shown as literal text with line
                            // breaks: for example "a<b\nc" becomes "a&lt;b<br/>c", shown as "a<b",
                            // then "c" on the next line.
                            tvBio.setText(Html.fromHtml(bio.replaceAll("<", "&lt;").replaceAll("\n", "<br/>")));
                        } else {
                            List<String> foundedAtList = CommUtils.getMentionLists(bio);

                            SpannableString text = new SpannableString(bio);
                            // Every occurrence of each mention is scanned: indexOf restarts at
                            // start + 1. Example: mention "@al" in "hi @al" is found at 3, and the
                            // span covers 3 to 6.
                            for (String mention : foundedAtList) {
                                int start = -1;
                                for(;;) {
                                    start = bio.indexOf(mention, start + 1);
                                    if(start == -1) break;

                                    // An occurrence is skipped when CommUtils.isContainBreaker
                                    // returns false for the index just past it.
                                    if(CommUtils.isContainBreaker(bio, start + mention.length()) == false) {
                                        continue;
                                    }

                                    text.setSpan(new UsernameSpan(mention), start, start + mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            tvBio.setText(text);
                            // This movement method makes the spans respond to taps.
                            tvBio.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                        }
                        // Applied to both branches, so links in either kind of bio get the custom
                        // handling.
                        CommUtils.setUrlSpanCustomWebview(tvBio);
                    } else {
                        tvBio.setVisibility(View.GONE);
                    }

                    // mBtnFollow is null on the user's own profile, so the follow state is only
                    // applied to other users.
                    if(mBtnFollow != null) {
                        changeFollowButton(bFollowedByMe, mBtnFollow);
                        mBtnFollow.setTag(bFollowedByMe);
                    }

                    // This repeats the title choice from onCreateOptionsMenu, for the case where
                    // the menu was built before the data arrived.
                    if(getActivity() != null && mMenu != null) {
                        if (bUserBlocked == true) {
                            mMenu.findItem(R.id.action_block_user).setTitle(getString(R.string.action_unblock));
                        } else {
                            mMenu.findItem(R.id.action_block_user).setTitle(getString(R.string.action_block));
                        }
                    }

                    if(getActivity() instanceof CommunityActivity) {
                        try {
                            ((CommunityActivity)getActivity()).setTitle(mUserName);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new CommunityActivity in edit-profile mode; no user id is passed.
     */
    private View.OnClickListener mEditProfileClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.W(Logger.getTag(), "Edit profile clicked");
            Intent intent = new Intent(getContext(), CommunityActivity.class);
            intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_EDIT_PROFILE");
            startActivity(intent);
        }
    };

    private void setImageWithInfoForProfile(final SimpleDraweeView view, String url) {
        // The first setImageURI shows the image right away. The controller set next replaces it
        // with a request that runs the postprocessor. setOldController lets Fresco reuse the
        // existing controller.
        final Uri uri = Uri.parse(url);
        view.setImageURI(uri);

        // The url string is the postprocessor's cache key, so the processed image is cached once
        // per avatar url.
        OperationPostprocessorForProfile processor = new OperationPostprocessorForProfile(view, uri.toString());

        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setPostprocessor(processor)
                        .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(view.getController())
                .build();

        view.setController(controller);
    }

    /**
     * Fresco postprocessor that turns the avatar into a square sized from the window width, copied
     * into a bitmap with alpha.
     */
    private class OperationPostprocessorForProfile extends BasePostprocessor {

        private Point mWindowSize;
        private SimpleDraweeView view;
        private String key;

        public OperationPostprocessorForProfile(SimpleDraweeView v, String key) {
            super();

            // With no activity it returns before setting any field, so mWindowSize, view and key
            // stay null, and getPostprocessorCacheKey returns null.
            if(getActivity() == null) return;
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            mWindowSize = new Point();
            display.getSize(mWindowSize);

            this.view = v;
            this.key = key;
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public CacheKey getPostprocessorCacheKey() {
            // A null key returns no cache key, so the processed result is not cached under a
            // postprocessor key.
            if(key == null) {
                return null;
            }

            return new SimpleCacheKey(key);
        }

        @Override
        public CloseableReference<Bitmap> process(
                Bitmap sourceBitmap,
                PlatformBitmapFactory bitmapFactory) {
            //adjust bitmap size for thumbnail for profile
            int size = (int)(mWindowSize.x*0.2f);
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, size, size, false);

            // The destination comes from Fresco's bitmap factory, and each pixel is copied across.
            // cloneOrNull hands the caller its own reference, while finally closes the local one,
            // so only the caller's reference remains.
            CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            try {
                Bitmap destBitmap = bitmapRef.get();
                destBitmap.setHasAlpha(true);
                for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                    for (int y = 0; y < sourceBitmap.getHeight(); y++) {
                        destBitmap.setPixel(x, y, sourceBitmap.getPixel(x, y));
                    }
                }
                return CloseableReference.cloneOrNull(bitmapRef);
            } finally {
                CloseableReference.closeSafely(bitmapRef);
            }
        }
    }

    /**
     * Returns the server's id once the profile has loaded, and the argument value before that.
     */
    public String getUserId() {
        return mUserId;
    }
}
