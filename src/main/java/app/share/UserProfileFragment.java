/*
 * Shows one community user's profile: a header with avatar, counts and bio, and a two-tab pager of
 * CommunityFragment pages, plus follow, block, report and list actions. onCreate reads the user id
 * and name from the arguments, onCreateView builds the views in bindViews, and bindViews ends by
 * calling loadProfile. loadProfile fetches the user on a new thread and hands the JSON to
 * bindProfile, which parses it and posts every view change to mainHandler. The follow and block
 * flows follow the same pattern: progress dialog, worker thread, UserSession callback, then a UI
 * update posted to the main looper. The fields userId, userName, blocked and the cached follow
 * styling are shared by all of these steps.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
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

import com.squareup.otto.Subscribe;
import app.community.CommunityFragment;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import app.util.ActivityResult2;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ClickableLinkMovementMethod;
import app.util.DebugLog;
import app.util.Dialogs;
import app.util.FileUtils;
import app.util.MainThreadBus;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds3;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a CommunityActivity for the list, report and title actions, since those paths
 * cast getActivity() to that type.
 */
public class UserProfileFragment extends Fragment {

    /**
     * Taken from the inflated root view in onCreateView, and used by background callbacks that
     * show or dismiss progress and errors.
     */
    private Context context;
    /**
     * May be null or empty when the profile was opened by name only; bindProfile replaces it with
     * the server's "userid" once loaded.
     */
    private String userId;
    private String userName;
    /**
     * Bound to the main looper, so runnables posted from UserSession callbacks, whatever thread
     * those run on, touch views on the UI thread.
     */
    private Handler mainHandler;
    private SimpleDraweeView avatarView;
    private AutofitTextView skinsView, followersView, followingView;
    private TextView bioView;
    private DeactivatableViewPager viewPager;
    /**
     * Last selected pager position, starting at 0, so the first selection of the first tab is not
     * reported to analytics.
     */
    private int currentTab;
    private Button followButton, editButton;
    /**
     * Filled by loadResources before any call to styleFollowButton; follow* is the "already
     * following" look, unfollow* the "follow" prompt.
     */
    private Drawable followIcon, unfollowIcon;
    private String followText, unfollowText;
    private int followColor, unfollowColor;
    /**
     * True when the current user has blocked this profile; it decides both the block menu title
     * and the direction of the next toggleBlock.
     */
    private boolean blocked;
    /**
     * Kept from onCreateOptionsMenu so later block-state changes can retitle the block item; it
     * stays null until the menu is created.
     */
    private Menu optionsMenu;

    /**
     * Otto subscriber registered in onStart and unregistered in onStop, so activity results posted
     * on MainThreadBus reach this fragment only while it is started.
     */
    private Object eventReceiver = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResult2 result) {
            int resultCode = result.getResultCode();
            int requestCode = result.getRequestCode();
            Intent data = result.getData();
            // The request and result codes are passed in the order that onActivityResult takes,
            // which is the reverse of the order they were read.
            onActivityResult(requestCode, resultCode, data);
        }
    };

    public UserProfileFragment() {
        // Without this flag the fragment manager would never call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Asks the server to flip the block state on a worker thread, then updates the menu title and
     * shows a toast on the main thread.
     */
    private void toggleBlock() {
        // The target state is computed before the request, so a second tap while one request is in
        // flight sends the same target again.
        final boolean block = !blocked;
        AppUtils.showProgress(context, getString(StringResources.please_wait));

        new Thread() {
            @Override
            public void run() {
                UserSession.getInstance().setUserBlocked(block, userId, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        AppUtils.dismissProgress(context);

                        if (!success) {
                            AppUtils.showError(context, result);
                            return;
                        }

                        DebugLog.logDebug(DebugLog.callerTag(), "Block : " + result);

                        // The stored state comes from the server's reply, not from the requested
                        // value. If "data.message" is missing, the JSONException leaves blocked
                        // unchanged, but the toast below is still shown.
                        try {
                            JSONObject data = result.getJSONObject("data");
                            String message = data.getString("message");
                            // For example, a message of "Blocked" sets true, and any other text,
                            // such as "unblocked", sets false.
                            blocked = message.equalsIgnoreCase("blocked");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the fragment was detached while the request ran, getString
                                // and the toast would have no activity, so the update is dropped.
                                if (getActivity() == null) {
                                    return;
                                }

                                // A blocked user gets the "unblock" title so that the item always
                                // offers the opposite action.
                                if (optionsMenu != null) {
                                    if (blocked) {
                                        optionsMenu.findItem(ResourceIds.action_block).setTitle(
                                                getString(StringResources.unblock));
                                    }
                                    else {
                                        optionsMenu.findItem(ResourceIds.action_block).setTitle(
                                                getString(StringResources.block));
                                    }
                                }

                                if (blocked) {
                                    Toast.makeText(context, userName + " " + getString(
                                            StringResources.blocked_notice),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, userName + " " + getString(
                                            StringResources.unblocked_notice),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private class MentionSpan extends ClickableSpan {
        String text;

        public MentionSpan(String text) {
            this.text = text;
        }

        public void onClick(View tv) {
            tv.playSoundEffect(SoundEffectConstants.CLICK);
            DebugLog.logDebug(DebugLog.callerTag(), "Clicked : " + text);

            // "@" is checked first, so a token holding both characters opens a profile. replace
            // removes every "@", not just the leading one.
            if (text.contains("@")) {
                String user = text.replace("@", "");
                Intent user_intent = new Intent(context, CommunityActivity.class);
                user_intent.putExtra("EXTRA_USER_NAME", user);
                user_intent.putExtra("EXTRA_VIEW_TYPE",
                                     "VIEW_TYPE_PROFILE");
                startActivity(user_intent);
            } else if (text.contains("#")) {
                String hash = text.replace("#", "");
                Intent hash_intent = new Intent(context, CommunityActivity.class);
                hash_intent.putExtra("EXTRA_HASHTAG", hash);
                hash_intent.putExtra("EXTRA_VIEW_TYPE",
                                     "VIEW_TYPE_HASHTAG");
                startActivity(hash_intent);
            }
        }

        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setUnderlineText(false); // set to false to remove underline
            ds.setColor(ContextCompat.getColor(context, ResourceIds3.highlight));
        }
    }

    /**
     * The skins count jumps to the first pager tab.
     */
    private View.OnClickListener skinsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (viewPager != null) {
                viewPager.setCurrentItem(0);
            }
        }
    };

    private View.OnClickListener followersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFollowerList();
        }
    };

    private View.OnClickListener followingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFollowingList();
        }
    };

    /**
     * A static class chain in which each level holds only the one above it, so the request thread
     * and its callbacks reach the fragment through listener.fragment.
     */
    private static class FollowClickListener implements View.OnClickListener {
        final UserProfileFragment fragment;

        FollowClickListener(UserProfileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {

            // Logged-out users get an alert instead of a request.
            if (!UserSession.getInstance().isLoggedIn()) {
                Dialogs.showAlertOnUiThread(fragment.context, null,
                        fragment.getString(StringResources.login_required));
                return;
            }

            // The tag holds the current followed state as a Boolean and is set only by bindProfile
            // or after a successful toggle, so taps before the profile loads do nothing.
            if (view != null && view.getTag() != null) {
                boolean followed = (boolean) view.getTag();
                Button button = (Button) view;

                AppUtils.showProgress(fragment.getContext(), fragment.getString(StringResources.please_wait));

                // The button is passed along so the UI updater can restyle it and flip its tag
                // after the server answers.
                new FollowRequestThread(this, followed, button).start();
            }
        }

        private static class FollowRequestThread extends Thread {
            final FollowClickListener listener;
            final boolean followed;
            final Button button;

            FollowRequestThread(FollowClickListener listener, boolean followed, Button button) {
                this.listener = listener;
                this.followed = followed;
                this.button = button;
            }

            @Override
            public void run() {
                // Sends the target state: followed true asks to unfollow, false asks to follow.
                UserSession.getInstance()
                        .followUser(listener.fragment.userId, !followed,
                                      new FollowResponseCallback(this));
            }

            /**
             * Ends the progress dialog, reports failures, logs analytics on success, and posts the
             * button update to the main thread.
             */
            private static class FollowResponseCallback implements UserSession.ApiCallback {
                final FollowRequestThread request;

                FollowResponseCallback(FollowRequestThread request) {
                    this.request = request;
                }

                @Override
                public void onResult(boolean success, JSONObject result) {
                    AppUtils.dismissProgress(request.listener.fragment.getContext());

                    if (!success) {
                        AppUtils.showError(request.listener.fragment.getContext(), result);
                        return;
                    }

                    HashMap<String, String> params = new HashMap<>();
                    params.put("place", "profile");
                    params.put("result", "success");
                    // The event name describes the action taken, so a user who was followed yields
                    // "unfollow".
                    AnalyticsTracker.getInstance().trackEvent(request.followed ? "unfollow" : "follow", params);

                    // The button restyle is done on the main looper because this callback may run
                    // off the UI thread.
                    request.listener.fragment.mainHandler.post(new FollowUiUpdater(this));
                }

                private static class FollowUiUpdater implements Runnable {
                    final FollowResponseCallback callback;

                    FollowUiUpdater(FollowResponseCallback callback) {
                        this.callback = callback;
                    }

                    @Override
                    public void run() {
                        // Skips the restyle once the fragment has lost its activity.
                        if (callback.request.listener.fragment.getActivity() == null) {
                            return;
                        }
                        // The style and tag both change to the new state. A second tap then reads
                        // the flipped tag and sends the opposite request.
                        callback.request.listener.fragment.styleFollowButton(!callback.request.followed,
                                                                             callback.request.button);
                        callback.request.button.setTag(!callback.request.followed);
                    }
                }
            }
        }
    }

    /**
     * Only onPageSelected does any work; the two scroll callbacks are left empty.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            DebugLog.logDebug(DebugLog.callerTag(), "Page selected : " + position);

            // Repeated selection of the same tab is not tracked; only real switches send the tab's
            // title as analytics.
            if (currentTab != position) {
                HashMap<String, String> params = new HashMap<>();
                params.put("tab", String.valueOf(
                        viewPager.getAdapter().getPageTitle(position)));
                AnalyticsTracker.getInstance()
                        .trackEvent("community_profile_tab_switch", params);
            }

            currentTab = position;
        }
    };

    /**
     * A single listener instance is shared by every follow button binding in bindViews.
     */
    private View.OnClickListener followClickListener = new FollowClickListener(this);

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logDebug(DebugLog.callerTag(), "Edit profile clicked");
            Intent intent = new Intent(getContext(), CommunityActivity.class);
            intent.putExtra("EXTRA_VIEW_TYPE",
                            "VIEW_TYPE_EDIT_PROFILE");
            startActivity(intent);
        }
    };

    /**
     * Wires the header, pager and action buttons, then starts the profile fetch; it runs from
     * onCreateView after context and mainHandler are set.
     */
    private void bindViews(View rootView) {

        // Must run before any styleFollowButton call, since that method reads the cached
        // drawables, colors and texts.
        loadResources();

        try {
            if (getActivity() != null && getActivity() instanceof CommunityActivity) {
                ((CommunityActivity) getActivity()).setTitleText(userName);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        avatarView = (SimpleDraweeView) rootView.findViewById(ResourceIds.profile_avatar);
        skinsView = (AutofitTextView) rootView.findViewById(ResourceIds.profile_skins_count);
        followersView = (AutofitTextView) rootView.findViewById(ResourceIds.profile_followers_count);
        followingView = (AutofitTextView) rootView.findViewById(ResourceIds.profile_following_count);
        bioView = (TextView) rootView.findViewById(ResourceIds.profile_bio);

        // Each tab gets its own Bundle with the same user id and name. When the profile was opened
        // by name, the id put here is whatever onCreate read, possibly null.
        FragmentPagerItems fList = new FragmentPagerItems(context);

        for (int tabTitle : getTabTitles()) {
            Bundle args = new Bundle();
            args.putString("ARG_USER_ID", userId);
            args.putString("ARG_USER_NAME", userName);
            fList.add(FragmentPagerItem.of(
                    getString(tabTitle), CommunityFragment.class, args));
        }

        FragmentPagerItemAdapter fAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(), fList);

        viewPager = (DeactivatableViewPager) rootView.findViewById(ResourceIds.profile_pager);
        viewPager.setAdapter(fAdapter);
        // The limit equals the tab count (2), so both pages stay alive and neither is recreated
        // when switching.
        viewPager.setOffscreenPageLimit(getTabTitles().length);

        SmartTabLayout pagerTabs = (SmartTabLayout) rootView.findViewById(ResourceIds.profile_tabs);
        pagerTabs.setViewPager(viewPager);
        pagerTabs.setOnPageChangeListener(pageChangeListener);

        // The current user viewing their own profile gets the edit button. Anyone else, or a
        // logged-out viewer, gets the follow button, and followButton stays null on the
        // own-profile path.
        if (UserSession.getInstance().isLoggedIn()) {
            String current_user_id = UserSession.getInstance().getCurrentUserId();

            // contentEquals needs both ids non-null; a profile opened by name alone has no userId
            // yet and so shows the follow button.
            if (userId != null && current_user_id != null &&
                current_user_id.contentEquals(userId)) {
                rootView.findViewById(ResourceIds.follow_layout).setVisibility(View.GONE);
                rootView.findViewById(ResourceIds.edit_profile_layout).setVisibility(View.VISIBLE);
                editButton = (Button) rootView.findViewById(ResourceIds.edit_profile_button);
                editButton.setOnClickListener(editClickListener);
            } else {
                rootView.findViewById(ResourceIds.follow_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(ResourceIds.edit_profile_layout).setVisibility(View.GONE);
                followButton = (Button) rootView.findViewById(ResourceIds.follow_button);
                followButton.setOnClickListener(followClickListener);
            }
        } else {
            rootView.findViewById(ResourceIds.follow_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(ResourceIds.edit_profile_layout).setVisibility(View.GONE);
            followButton = (Button) rootView.findViewById(ResourceIds.follow_button);
            followButton.setOnClickListener(followClickListener);
        }

        // Called last so the views that bindProfile writes to are already found.
        loadProfile();
    }

    /**
     * Resolves the follow-button styling once per view creation so that each toggle reuses the
     * same Drawable and color values.
     */
    private void loadResources() {
        followIcon = ContextCompat.getDrawable(getContext(), DrawableResources.ic_following);
        unfollowIcon = ContextCompat.getDrawable(getContext(), DrawableResources.ic_follow);
        followColor = ContextCompat.getColor(getContext(), ResourceIds3.highlight);
        unfollowColor = ContextCompat.getColor(getContext(), ResourceIds3.muted);
        followText = getString(StringResources.following);
        unfollowText = getString(StringResources.follow);
    }

    /**
     * Shows a progress dialog and queries the user on a new thread; each callback dismisses the
     * dialog, then either reports the error or passes the JSON to bindProfile.
     */
    private void loadProfile() {
        AppUtils.showProgress(context, getString(StringResources.loading_profile));

        new Thread() {
            @Override
            public void run() {
                String current_user_id = UserSession.getInstance().getCurrentUserId();

                // An empty or missing id means the profile was opened by name, so the lookup goes
                // by userName; otherwise it goes by userId.
                if (userId == null || userId.length() <= 0) {
                    UserSession.getInstance().getUserByName(current_user_id, userName,
                            new UserSession.ApiCallback() {
                                @Override
                                public void onResult(boolean success, JSONObject result) {
                                    AppUtils.dismissProgress(context);

                                    if (!success) {
                                        AppUtils.showError(context, result);
                                        return;
                                    }

                                    DebugLog.logDebug(DebugLog.callerTag(),
                                            "User with name : " + result);
                                    bindProfile(result);
                                }
                            });
                } else {
                    // The current user's id is sent with both lookups; it may be null when logged
                    // out.
                    UserSession.getInstance().getUserById(current_user_id, userId,
                            new UserSession.ApiCallback() {
                                @Override
                                public void onResult(boolean success, JSONObject result) {
                                    AppUtils.dismissProgress(context);

                                    if (!success) {
                                        AppUtils.showError(context, result);
                                        return;
                                    }

                                    DebugLog.logDebug(DebugLog.callerTag(),
                                            "User with id : " + result);
                                    bindProfile(result);
                                }
                            });
                }
            }
        }.start();
    }

    /**
     * The report and list openers cast the host to CommunityActivity and pass userId as
     * "EXTRA_USER_ID" for the target view.
     */
    private void openReport() {
        CommunityActivity activity = (CommunityActivity) getActivity();
        HashMap<String, String> args = new HashMap<>();
        args.put("EXTRA_USER_ID", userId);
        activity.openFragmentByType(
                "VIEW_TYPE_REPORT",
                args);
    }

    /**
     * The follower and following openers differ only in the list type value.
     */
    private void openFollowerList() {
        CommunityActivity activity = (CommunityActivity) getActivity();
        HashMap<String, String> args = new HashMap<>();
        args.put("EXTRA_USER_ID", userId);
        args.put("EXTRA_VIEW_USER_LIST_TYPE",
                 "USER_LIST_TYPE_FOLLOWER");
        activity.openFragmentByType("VIEW_TYPE_USER_LIST",
                                            args);
    }

    private void openFollowingList() {
        CommunityActivity activity = (CommunityActivity) getActivity();
        HashMap<String, String> args = new HashMap<>();
        args.put("EXTRA_USER_ID", userId);
        args.put("EXTRA_VIEW_USER_LIST_TYPE",
                 "USER_LIST_TYPE_FOLLOWING");
        activity.openFragmentByType("VIEW_TYPE_USER_LIST",
                                            args);
    }

    /**
     * follow true means the user is already followed: the parent layout is selected, and the icon
     * and text use the highlight color and "following" text; false uses the muted "follow" look.
     */
    private void styleFollowButton(boolean follow, Button button) {
        ((RelativeLayout) button.getParent()).setSelected(follow);
        ImageView follow_image = (ImageView) ((RelativeLayout) button.getParent()).findViewById(
                ResourceIds.follow_icon);

        // If the parent has no follow_icon view, the NullPointerException is caught after the
        // parent's selected state has already changed.
        try {
            if (follow) {
                follow_image.setImageDrawable(followIcon);
                follow_image.setColorFilter(followColor, PorterDuff.Mode.SRC_ATOP);
                button.setTextColor(followColor);
                button.setText(followText);
            } else {
                follow_image.setImageDrawable(unfollowIcon);
                follow_image.setColorFilter(unfollowColor, PorterDuff.Mode.SRC_ATOP);
                button.setTextColor(unfollowColor);
                button.setText(unfollowText);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument keys written here are the same ones onCreate reads back.
     */
    public static UserProfileFragment newInstance(String user_id, String user_name) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putString("USER_ID", user_id);
        args.putString("USER_NAME", user_name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The array order sets the tab order. Index 0 is the page the skins count opens, and index 1
     * is the page bindProfile refreshes.
     */
    private static int[] getTabTitles() {
        return new int[]{
                StringResources.profile_tab_skins,
                StringResources.profile_tab_secondary
        };
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Parses the profile JSON on the calling thread and updates userName, userId and blocked at
     * once; all view changes go through mainHandler.
     */
    public void bindProfile(JSONObject result) {
        try {
            JSONObject data = result.getJSONObject("data");
            userName = data.getString("username");
            userId = data.getString("userid");
            // The liked page, shown before the user was known (a profile opened by name), takes the user now.
            Fragment liked = ((FragmentPagerItemAdapter) viewPager.getAdapter()).getPage(1);
            // The hint is re-set only when page 1 already reports itself visible, so a hidden page
            // is not forced visible.
            if (liked != null && liked.getUserVisibleHint()) {
                liked.setUserVisibleHint(true);
            }
            final String bio = data.optString("bio");
            // A missing "counts" object gives 0 for all three counts; a missing key inside it also
            // gives 0 through optInt.
            final int skins = data.has("counts") ? data.getJSONObject("counts").optInt("skins") : 0;
            final int followers = data.has("counts") ? data.getJSONObject("counts").optInt("followers") : 0;
            final int following = data.has("counts") ? data.getJSONObject("counts").optInt("following") : 0;
            // Unlike the optional fields, a missing avatar or url throws JSONException, which
            // skips the whole UI update.
            final String avatarUrl = data.getJSONObject("avatar").getString("url");
            final boolean followed = data.optBoolean("followed_by_me");
            // Set before the post so the menu title and a later toggleBlock see the loaded state
            // even if the UI runnable is dropped.
            blocked = data.optBoolean("blocked_by_me");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    // Phones get the short count format and tablets the full one; if the tablet
                    // check throws, the full format is kept.
                    boolean short_format = false;
                    try {
                        short_format = !Application.isTablet(getContext());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    FileUtils.loadResizedImage(avatarView, avatarUrl);
                    skinsView.setText(AppUtils.formatCount(skins, short_format));
                    followersView.setText(AppUtils.formatCount(followers, short_format));
                    followingView.setText(AppUtils.formatCount(following, short_format));

                    skinsView.setOnClickListener(skinsClickListener);
                    followersView.setOnClickListener(followersClickListener);
                    followingView.setOnClickListener(followingClickListener);

                    // An empty or missing bio hides the view; optString returns "" for a missing
                    // key, so the length check covers that case.
                    if (bio != null && bio.length() > 0) {
                        bioView.setVisibility(View.VISIBLE);
                        // Bios with "@" or "#" are shown as plain text with a MentionSpan over
                        // each extracted tag; other bios go through Html.fromHtml.
                        if (bio.contains("@") || bio.contains("#")) {
                            List<String> hashtags_list = AppUtils.extractTags(bio);
                            SpannableString link = new SpannableString(bio);
                            int link_index;

                            for (String hash : hashtags_list) {
                                // Starting at -1 makes the first search begin at index 0; each
                                // later search starts one character past the previous match. For
                                // example, "hi @bob and @bob" with tag "@bob" finds 3, then 12,
                                // then stops.
                                link_index = -1;
                                while ((link_index = bio.indexOf(hash, ++link_index)) != -1) {
                                    // A span is added only where AppUtils.isAtEnd accepts the
                                    // position just after the match.
                                    if (AppUtils.isAtEnd(bio, link_index + hash.length())) {
                                        link.setSpan(new MentionSpan(hash), link_index,
                                                     link_index + hash.length(),
                                                     Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                            }

                            bioView.setText(link);
                            bioView.setMovementMethod(ClickableLinkMovementMethod.getInstance());
                        } else {
                            // "<" is escaped so the bio cannot inject tags, and newlines become
                            // <br/> so line breaks survive the HTML conversion.
                            bioView.setText(Html.fromHtml(
                                    bio.replaceAll("<", "&lt;").replaceAll("\n", "<br/>")));
                        }

                        // Runs after either branch, so URLs become clickable in tagged and plain
                        // bios alike.
                        AppUtils.makeLinksClickable(bioView);
                    } else {
                        bioView.setVisibility(View.GONE);
                    }

                    // The tag is set together with the style, which enables FollowClickListener;
                    // on the user's own profile followButton is null and this is skipped.
                    if (followButton != null) {
                        styleFollowButton(followed, followButton);
                        followButton.setTag(followed);
                    }

                    // The menu may not exist yet; in that case onCreateOptionsMenu reads blocked
                    // itself when it builds the menu.
                    if (getActivity() != null && optionsMenu != null) {
                        if (blocked) {
                            optionsMenu.findItem(ResourceIds.action_block)
                                    .setTitle(getString(StringResources.unblock));
                        } else {
                            optionsMenu.findItem(ResourceIds.action_block)
                                    .setTitle(getString(StringResources.block));
                        }
                    }

                    // The title is set again here because a profile opened by name only learns its
                    // canonical userName from the response.
                    if (getActivity() instanceof CommunityActivity) {
                        try {
                            ( (CommunityActivity) getActivity()).setTitleText(userName);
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reached directly through the bus subscriber as well as through the framework; it only logs
     * the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logDebug(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reads the target user from the arguments written by newInstance; both values stay null when
     * no arguments were set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_USER_PROFILE");

        if (getArguments() != null) {
            userId = getArguments().getString("USER_ID");
            userName = getArguments().getString("USER_NAME");
        }
    }

    /**
     * Stores the menu for later retitling and sets the block title from the current state; before
     * the profile loads, blocked is false, so it shows "block".
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(ColorResources.menu_user_profile, menu);
            optionsMenu = menu;

            // Same title rule as toggleBlock and bindProfile: a blocked user is offered "unblock".
            if (blocked) {
                menu.findItem(ResourceIds.action_block)
                        .setTitle(getString(StringResources.unblock));
            } else {
                menu.findItem(ResourceIds.action_block)
                        .setTitle(getString(StringResources.block));
            }

            super.onCreateOptionsMenu(menu, inflater);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated detached from the container, as fragments require.
        View rootView = inflater.inflate(ResourceIds2.fragment_user_profile, container, false);
        context = rootView.getContext();
        // Created before bindViews because loadProfile's callbacks post through it.
        mainHandler = new Handler(Looper.getMainLooper());

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handles the four profile actions and returns false for any other item so the host can handle
     * it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourceIds.action_followers) {
            openFollowerList();
            return true;
        } else if (item.getItemId() == ResourceIds.action_following) {
            openFollowingList();
            return true;
        } else if (item.getItemId() == ResourceIds.action_block) {
            HashMap<String, String> params = new HashMap<>();
            // The event records the action chosen, which is the inverse of the current blocked
            // state.
            params.put("action", blocked ? "unblock" : "block");
            AnalyticsTracker.getInstance().trackEvent("community_profile_popup_action", params);

            toggleBlock();
            return true;
        } else if (item.getItemId() == ResourceIds.action_report) {
            HashMap<String, String> params = new HashMap<>();
            params.put("action", "report");
            AnalyticsTracker.getInstance().trackEvent("community_profile_popup_action", params);

            openReport();
            return true;
        }

        // Unhandled item ids fall through without consuming the event.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so the bus never holds this
        // receiver while the fragment is stopped.
        MainThreadBus.getInstance().register(eventReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops activity results from reaching a stopped fragment.
        MainThreadBus.getInstance().unregister(eventReceiver);
    }
}
