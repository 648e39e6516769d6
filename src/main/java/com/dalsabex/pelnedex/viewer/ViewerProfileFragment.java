/*
 * Shows a community user's profile as two swipeable tabs of that user's community skins. It loads
 * the user's record on a background thread and offers a "more" menu to view following or
 * followers, block or unblock, or report the user. onCreateView reads the id and name from the
 * arguments and creates the main-thread handler. onActivityCreated then builds the pager before
 * starting the load, because the load needs the context that InitUI stores. The arguments bundle
 * also caches the loaded user JSON, so reloadUserData can pass it to MainActivity again without a
 * network call.
 */
package com.dalsabex.pelnedex.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityViewUserListFragment;
import com.dalsabex.pelnedex.pages.CommunitySkinsPageFragment;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerProfileFragment extends Fragment {
    private final static String ARG_USER_ID = "USER_ID";
    private final static String ARG_USER_NAME = "USER_NAME";
    private final static String ARG_USER_DATA = "USER_DATA";

    private View mRootView;

    private String mUserId;
    private boolean isMe;
    /**
     * Stays -1 until a user record loads. setUserData then sets it from "blocked_by_me", and each
     * block request overwrites it from the server reply. openProfileMoreDialog reads it to decide
     * which block entry to offer.
     */
    private int mBlockState = -1;   //-1:unknown, 0:unblocked, 1:blocked
    /**
     * Only stored and returned in this class, through setProfileExpanded and getProfileExpanded.
     */
    private boolean bExpandedProfile = true;

    private int mPrePage;

    /**
     * Bound to the main looper in onCreateView. The network callbacks post UI work such as
     * navigating back, toasts and menu refreshes through it.
     */
    public Handler guiThreadHandler;
    private String mUserName;
    /**
     * Set in InitUI, so it is null until onActivityCreated has run. Progress indicators, alerts,
     * the more dialog and the launch intents all use it.
     */
    private Context mContext;
    private DeactivatableViewPager mViewPager;

    public ViewerProfileFragment() {
        // Set in the constructor so that every instance takes part in options-menu creation from
        // the start.
        setHasOptionsMenu(true);
    }

    /**
     * The caller may pass an id, a name or both. LoadUserInfo looks the user up by id when the id
     * is non-empty and by name otherwise. ROOT_TAB_IDX is not set here, so isVisibleTab returns
     * false until that argument is added to the bundle.
     */
    public static ViewerProfileFragment newInstance(String userId, String userName) {
        ViewerProfileFragment fragment = new ViewerProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_USER_NAME, userName);
        args.putString("section_title", userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TrackingManager.instance().viewEvent("PROFILE_VIEW");

        mRootView = inflater.inflate(R.layout.fragment_viewer_profile, container, false);
        guiThreadHandler = new Handler(Looper.getMainLooper());

        // getArguments() is dereferenced without a check, so the fragment must carry an arguments
        // bundle, as newInstance provides.
        mUserId = getArguments().getString(ARG_USER_ID, null);
        mUserName = getArguments().getString(ARG_USER_NAME, null);

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI needs getView(), which is only non-null after onCreateView has returned. It must
        // run before LoadUserInfo because it sets mContext.
        InitUI();
        LoadUserInfo();
        // Rebuilds the options menu so onCreateOptionsMenu re-checks the visible tab and whether
        // this is the user's own profile.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as mBlockState across configuration changes. The
        // view callbacks still run again, which repeats InitUI and the network load.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus delivers events only to registered objects, so activity results published while
        // the fragment is stopped never reach it.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            ViewerProfileFragment.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu only when this fragment's root tab is the tab currently selected in
        // MainActivity.
        if(isVisibleTab()) {
            //if is my profile, no more actions is required
            if(NetworkManager.instance().isValidCommunityLogIn()) {
                // When logged in, the menu is skipped for the user's own profile. The match is by
                // exact id or by case-insensitive name, so either identifier is enough.
                if(mUserId != null && mUserId.contentEquals(NetworkManager.instance().getCommunityUserId())) return;
                if(mUserName != null && mUserName.toLowerCase().contentEquals(NetworkManager.instance().getCommunityUserName().toLowerCase())) return;
            }

            inflater.inflate(R.menu.menu_profile_viewer, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false in every case, including after the dialog opens, so the selection is never
        // reported as consumed.
        if(isVisibleTab() == false) return false;

        if (item.getItemId() == R.id.item_more) {
            openProfileMoreDialog();
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.W(Logger.getTag(), "Attached ViewerActivityFragment... "+ getTag());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.W(Logger.getTag(), "Detached ViewerActivityFragment... "+ getTag());
    }

    private void openProfileMoreDialog() {
        // Builds all five labels, then removes block entries by their text according to
        // mBlockState. For example, a state of 0 leaves four entries (following, followers, block,
        // report), and -1 leaves three.
        String[] items = {getString(R.string.action_view_following), getString(R.string.action_view_followers), getString(R.string.action_block_user), getString(R.string.action_unblock_user), getString(R.string.action_report_user)};
        final ArrayList<String> menus = new ArrayList<String>(Arrays.asList(items));
        if(mBlockState == -1) {
            menus.remove(getString(R.string.action_block_user));
            menus.remove(getString(R.string.action_unblock_user));
        }else if(mBlockState == 0) {
            menus.remove(getString(R.string.action_unblock_user));
        }else{
            menus.remove(getString(R.string.action_block_user));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Inflates a new row on every call without reusing convertView. Each row's text comes from
        // menus, which is added in the same order, so a position maps to one label.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.item_default) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = getLayoutInflater().inflate(R.layout.item_default, null, true);
                TextView textView = view.findViewById(R.id.text);
                textView.setText(menus.get(position));
                return view;
            }
        };

        arrayAdapter.addAll(menus);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dispatch compares the tapped label's text against each resource string, so the
                // five strings must differ. If two were equal, the earlier branch would win.
                String selected = menus.get(which);
                if(selected.equals(getString(R.string.action_view_following))) {
                    Logger.W(Logger.getTag(), "View following");
                    OpenViewFollowing();
                }else if(selected.equals(getString(R.string.action_view_followers))) {
                    Logger.W(Logger.getTag(), "View followers");
                    OpenViewFollowers();
                }else if(selected.equals(getString(R.string.action_block_user))) {
                    Logger.W(Logger.getTag(), "Block user");
                    OpenBlockDialog(true);
                }else if(selected.equals(getString(R.string.action_unblock_user))) {
                    Logger.W(Logger.getTag(), "Unblock user");
                    OpenBlockDialog(false);
                }else if(selected.equals(getString(R.string.action_report_user))) {
                    Logger.W(Logger.getTag(), "Report user");
                    OpenReportUser();
                }
            }
        });
        builder.show();
    }



    private boolean isVisibleTab() {
        // A missing index defaults to -1 and returns false. Otherwise the result is true only when
        // the host is MainActivity and its selected tab equals the stored index.
        int ROOT_TAB_IDX = getArguments().getInt("ROOT_TAB_IDX", -1);
        if(ROOT_TAB_IDX < 0) return false;
        if(getActivity() instanceof  MainActivity && ROOT_TAB_IDX == ((MainActivity) getActivity()).getSelectedTabIdx()) return true;
        return false;
    }

    public void showSharedPage() {
        // Page 0 is the first entry of tabs().
        if(mViewPager != null) mViewPager.setCurrentItem(0);
    }

    public String getUserId() {
        return mUserId;
    }

    public void setProfileExpanded(boolean bExpanded) {
        bExpandedProfile = bExpanded;
    }

    public boolean getProfileExpanded() {
        return bExpandedProfile;
    }

    /**
     * Each title resource becomes one CommunitySkinsPageFragment page. The array's length also
     * sets the offscreen page limit, so both pages stay alive.
     */
    private static int[] tabs() {
        return new int[] {
                R.string.fragment_my_skins_tab_title_2,
                R.string.fragment_my_skins_tab_title_3
        };
    }
    /**
     * Only logs the selected page and records its index in mPrePage. Scroll events are ignored.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {}
        @Override
        public void onPageSelected(int i) {
            Logger.W(Logger.getTag(), "Page selected : "+i);

            mPrePage = i;
        }
        @Override
        public void onPageScrollStateChanged(int i) {}
    };

    private void InitUI() {
        Logger.W(Logger.getTag(), "Init.. "+ "ViewerActivityFragment... ");
        mContext = getContext();
        // Every page gets the same user id and name under the "ARG_USER_ID" and "ARG_USER_NAME"
        // keys. These are captured when the pager is built, so a profile opened by name alone
        // passes a null id to the pages.
        FragmentPagerItems fragmentPagerItems = new FragmentPagerItems(mContext);
        for (int tabTitleId : tabs()) {
            Bundle args = new Bundle();
            args.putString("ARG_USER_ID", mUserId);
            args.putString("ARG_USER_NAME", mUserName);
            fragmentPagerItems.add(FragmentPagerItem.of(getString(tabTitleId), CommunitySkinsPageFragment.class, args));
        }

        // The child fragment manager nests the page fragments under this fragment, so they share
        // its lifecycle.
        final FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), fragmentPagerItems);
        mViewPager = getView().findViewById(R.id.viewpager);
        mViewPager.setAdapter(adapter);
        mViewPager.setOffscreenPageLimit(tabs().length);
        SmartTabLayout viewPagerTab = getView().findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(mViewPager);
        viewPagerTab.setOnPageChangeListener(mPageChangeListener);

        // Compares only user ids; a name match does not set isMe here. It stays false when not
        // logged in or when either id is null.
        isMe = false;
        if(NetworkManager.instance().isValidCommunityLogIn()) {
            String myUserId = NetworkManager.instance().getCommunityUserId();
            if (mUserId != null && myUserId != null && myUserId.contentEquals(mUserId)) isMe = true;
        }
    }

    private void LoadUserInfo() {
        // The progress indicator is shown before the thread starts and is dismissed at the top of
        // each completion callback, on both success and failure.
        CommUtils.MakeProgress(mContext, getString(R.string.progress_loading));

        new Thread(){
            @Override
            public void run() {
                // The viewer's own id is sent along with the lookup and may be null when no
                // community login exists.
                String myUserId = NetworkManager.instance().getCommunityUserId();
                // An empty id counts as absent, so the name lookup is used for both null and ""
                // ids.
                if(mUserId != null && mUserId.length() > 0) {
                    NetworkManager.instance().GetCommunityUserWithId(myUserId, mUserId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success, JSONObject jsonResult) {
                            CommUtils.DismissProgress(mContext);
                            if (!success) {
                                // On failure, once the alert completes, it posts to the main
                                // thread and goes back. The getActivity check skips this if the
                                // fragment has detached by then. The cast requires mContext to be
                                // an Activity.
                                CommUtils.MakeNetworkAlertWithCompletion(mContext, jsonResult, new CommUtils.AlertComplete() {
                                    @Override
                                    public void onComplete() {
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) return;
                                                if (mContext != null)
                                                    ((Activity) mContext).onBackPressed();
                                            }
                                        });
                                    }
                                });
                                return;
                            }

                            Logger.W(Logger.getTag(), "User with id : " + jsonResult);
                            setUserData(jsonResult);
                        }
                    });
                }else{
                    // Same handling as the id branch, but the lookup uses mUserName.
                    NetworkManager.instance().GetCommunityUserWithName(myUserId, mUserName, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success, JSONObject jsonResult) {
                            CommUtils.DismissProgress(mContext);
                            if (!success) {
                                CommUtils.MakeNetworkAlertWithCompletion(mContext, jsonResult, new CommUtils.AlertComplete() {
                                    @Override
                                    public void onComplete() {
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null) return;
                                                if (mContext != null)
                                                    ((Activity) mContext).onBackPressed();
                                            }
                                        });
                                    }
                                });
                                return;
                            }

                            Logger.W(Logger.getTag(), "User with name : " + jsonResult);
                            setUserData(jsonResult);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Re-sends the JSON cached by setUserData to MainActivity, or null when nothing has been
     * cached yet. It also recovers a missing id from that record and writes it back to the
     * arguments.
     */
    public void reloadUserData() {
        String userDataString = getArguments().getString(ARG_USER_DATA, null);
        Logger.W(Logger.getTag(), "reload USER Data... "+userDataString);
        if(userDataString == null) {
            if(getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setProfileDatas(null);
            return;
        }
        try {
            JSONObject userData = new JSONObject(userDataString);
            // A missing "username" or "userid" throws here, and the exception is caught, so
            // MainActivity is not updated for that record.
            mUserName = userData.getString("username");

            if(mUserId == null){
                mUserId = userData.getString("userid");
                getArguments().putString(ARG_USER_ID, mUserId);
            }

            if(getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setProfileDatas(userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the record under a "data" key, holding "username", "userid" and an optional
     * "blocked_by_me". A null input clears the profile in MainActivity. The data object is cached
     * in the arguments before any field is read, so a record lacking "username" is still cached.
     */
    public void setUserData(JSONObject jsonObject) {
        try {
            if(jsonObject == null) {
                if(getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setProfileDatas(null);
                return;
            }
            JSONObject userData = jsonObject.getJSONObject("data");
            getArguments().putString(ARG_USER_DATA, userData.toString());
            mUserName = userData.getString("username");


            if(mUserId == null){
                mUserId = userData.getString("userid");
                getArguments().putString(ARG_USER_ID, mUserId);
            }

            // For example, "blocked_by_me": true gives 1, while false or a missing key gives 0.
            // This also moves the state off -1, so the more dialog then offers a block entry.
            mBlockState = 0;
            if(userData.optBoolean("blocked_by_me", false)) {
                mBlockState = 1;
            }

            // The profile data and menu refresh reach only a MainActivity host; other hosts get
            // just the fields set above.
            if(getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setProfileDatas(userData);
                getActivity().invalidateOptionsMenu();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (java.lang.IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Inside MainActivity the list opens as a sub-fragment with list type 2 (followers use 1). In
     * any other host it starts CommunityActivity with string extras naming the list type.
     */
    private void OpenViewFollowing(){
        final String userId = getUserId();

        if(getActivity() instanceof MainActivity) {
            CommunityViewUserListFragment communityViewUserListFragment = CommunityViewUserListFragment.newInstance(userId, 2);
            ((MainActivity) getActivity()).AddSubFragment(communityViewUserListFragment);
        }else {
            Intent communityIntent = new Intent(mContext, CommunityActivity.class);
            communityIntent.putExtra("EXTRA_USER_ID", userId);
            communityIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
            communityIntent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWING");
            startActivity(communityIntent);
        }
    }

    private void OpenViewFollowers(){
        final String userId = getUserId();

        if(getActivity() instanceof MainActivity) {
            CommunityViewUserListFragment communityViewUserListFragment = CommunityViewUserListFragment.newInstance(userId, 1);
            ((MainActivity) getActivity()).AddSubFragment(communityViewUserListFragment);
        }else {
            Intent communityIntent = new Intent(mContext, CommunityActivity.class);
            communityIntent.putExtra("EXTRA_USER_ID", userId);
            communityIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_USER_LIST");
            communityIntent.putExtra("EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_FOLLOWER");
            startActivity(communityIntent);
        }
    }

    /**
     * Sends the block or unblock request right away, behind a progress indicator, with no
     * confirmation step. The flag picks which action is sent.
     */
    private void OpenBlockDialog(final boolean bBlockThisUser) {
        CommUtils.MakeProgress(mContext, getString(R.string.progress_processing));

        new Thread(){
            @Override
            public void run() {
                NetworkManager.instance().SetUserBlock(bBlockThisUser, mUserId, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean success, JSONObject jsonResult) {
                        CommUtils.DismissProgress(mContext);
                        if(!success) {
                            CommUtils.MakeNetworkAlert(mContext, jsonResult);
                            return;
                        }

                        Logger.W(Logger.getTag(), "Block : "+jsonResult);
                        try {
                            // The new state comes from the server's message, not the requested
                            // flag: "blocked", in any case, gives 1 and anything else gives 0. If
                            // parsing fails, mBlockState keeps its old value and the toast below
                            // still reports that value.
                            String message = jsonResult.getJSONObject("data").getString("message");
                            if(message.equalsIgnoreCase("blocked")) {
                                mBlockState = 1;
                            }else {
                                mBlockState = 0;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // getActivity is checked both before posting and inside the runnable,
                        // because the fragment can detach between the two.
                        if(getActivity() != null) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    if (mBlockState == 1) {
                                        Alert.showSuccessMessage(mContext, mUserName + " " + getString(R.string.toast_user_blocked));
                                    } else {
                                        Alert.showSuccessMessage(mContext, mUserName + " " + getString(R.string.toast_user_unblocked));
                                    }

                                    // Refreshes the menu after a block change. The dialog itself
                                    // rereads mBlockState each time it is opened.
                                    getActivity().invalidateOptionsMenu();
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Always opens CommunityActivity's report view, even inside MainActivity, unlike the following
     * and followers actions.
     */
    private void OpenReportUser() {
        Intent communityIntent = new Intent(mContext, CommunityActivity.class);
        communityIntent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_REPORT");
        communityIntent.putExtra("EXTRA_USER_ID", getUserId());
        startActivity(communityIntent);
    }
}
