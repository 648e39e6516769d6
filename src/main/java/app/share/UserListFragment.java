/*
 * Shows a scrollable list of users who liked an item, follow a user, or are followed by a user,
 * chosen by the list type given to newInstance, and lets the viewer open profiles and follow or
 * unfollow from each row. Arguments are read in onCreate and the layout is inflated in
 * onCreateView. onActivityCreated then runs setupViews, which builds the adapter over the shared
 * users list and starts the first fetch. Fetches run on a worker thread through UserSession and
 * return to userCallback, which stores the paging cursor, then queues parsing, ad insertion and
 * the empty-state check on a main-thread handler in that order. Reaching the bottom requests the
 * next page while a cursor remains, and pull-to-refresh clears the list and starts over.
 */
package app.share;

import app.util.ActivityResult2;
import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.AppUtils;
import app.util.Dialogs;
import app.util.FileUtils;
import app.util.MainThreadBus;
import app.frames.FrameManager;
import app.frames.FrameSize;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds3;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.viewer.UserProfileFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wang.avi.AVLoadingIndicatorView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends Fragment {
    private Context context;
    private ListView listView;

    private View footerView;
    private UserListAdapter adapter;
    /**
     * Rows backing the adapter; each entry is a HashMap, either a user row with keys such as
     * USER_ID and USERNAME or an ad item from AdManager. The same list object is handed to the
     * ArrayAdapter, so refresh and follow updates clear and refill it in place.
     */
    private ArrayList users;
    /**
     * Main-looper handler; parsing, ad insertion and the end-of-load steps are posted through it
     * so they touch users and the adapter on the UI thread.
     */
    private Handler handler;

    /**
     * 0 for likes, 1 for followers, 2 for following; it selects the title, the request made in
     * fetchUsers and the empty-list text. Any other value fetches a follower list.
     */
    private int listType;
    private String userId;

    /**
     * Paging token from the last successful response; it is null on the first request and after a
     * refresh, and userCallback sets it to null when the response carries none.
     */
    private String cursor;
    /**
     * End position (first visible plus visible count) at which onScroll last reached the bottom;
     * another scroll event at the same position does not fetch again.
     */
    private int lastItemIndex;
    /**
     * True while the last response carried a non-empty cursor; onScroll fetches another page only
     * when it is set.
     */
    private boolean hasMore;
    private String title;
    private AVLoadingIndicatorView loadingView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Bus subscriber, registered between onStart and onStop, that forwards activity results posted
     * as ActivityResult2 events to onActivityResult.
     */
    private Object activityResultListener = new Object() {
        @Subscribe
        public void onActivityResultReceived (ActivityResult2 activityResult) {
            int resultCode = activityResult.getResultCode();
            int requestCode = activityResult.getRequestCode();
            Intent data = activityResult.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Requests an options menu for the fragment; onCreateOptionsMenu adds no items of its own.
     */
    public UserListFragment () {
        setHasOptionsMenu(true);
    }

    /**
     * Resolves the title, wires pull-to-refresh, attaches the loading footer and the adapter, then
     * shows the loader and starts the first fetch. It reads getView(), so it must run after
     * onCreateView has returned.
     */
    private void setupViews() {
        handler = new Handler(Looper.getMainLooper());
        if (listType == 0) {
            title = getString(StringResources.titleLikes);
        } else if (listType == 1) {
            title = getString(StringResources.titleFollowers);
        } else if (listType == 2) {
            title = getString(StringResources.titleFollowing);
        }

        // Only a CommunityActivity host gets the title; if setting it throws a
        // NullPointerException, the host activity is closed.
        if (getActivity() instanceof CommunityActivity) {
            try {
                ((CommunityActivity) getActivity()).setTitleText(title);
            } catch (NullPointerException e) {
                e.printStackTrace(); getActivity().finish();
            }
        }

        refreshLayout = getView().findViewById(ResourceIds.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(ResourceIds3.refreshColor);

        // A fresh list on every setup, so the adapter built below starts empty.
        users = new ArrayList();
        listView = getView().findViewById(ResourceIds.userListView);

        // Adds the loading footer only when the list has none yet, so a repeated setup on the same
        // ListView does not stack footers; it is added as non-selectable with footer dividers
        // turned off.
        if (listView.getFooterViewsCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            footerView = inflater.inflate(ResourceIds2.listFooterLoading, null, false);
            loadingView = footerView.findViewById(ResourceIds.loadingIndicator);
            listView.setFooterDividersEnabled(false);
            listView.addFooterView(footerView, null, false);
        }

        adapter = new UserListAdapter(getContext(), ResourceIds2.userListItem, users);
        listView.setAdapter(adapter);
        listView.setClickable(false);

        // Inside MainActivity both views take part in nested scrolling so list scrolling can drive
        // the surrounding layout; under any other host the refresh layout opts out.
        if (getActivity() instanceof MainActivity) {
            ViewCompat.setNestedScrollingEnabled(refreshLayout, true);
            ViewCompat.setNestedScrollingEnabled(listView, true);
        } else {
            refreshLayout.setNestedScrollingEnabled(false);
        }

        listView.setOnScrollListener(scrollListener);
        setLoadingVisible(true);
        fetchUsers();
    }

    /**
     * Parses the data array of a page response into row maps and appends them to users on the main
     * thread. It does not notify the adapter itself; the rows appear when a later insertAd call
     * does. If the fragment has no activity by the time the post runs, the page is dropped.
     */
    private void addUsersFromJson(final JSONObject json){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    try {
                        JSONArray userArray = json.getJSONArray("data");
                        if (users == null) {
                            users = new ArrayList();
                        }

                        // Each element must have userid and username; a missing one throws
                        // JSONException, which ends the loop and leaves the rows already added
                        // from this page in place.
                        for (int i = 0; i < userArray.length(); ++i) {
                            HashMap userItem = new HashMap();

                            String userId = userArray.getJSONObject(i).getString("userid");
                            String userName = userArray.getJSONObject(i).getString("username");

                            // Without an avatar object both values stay null and the frame key is
                            // left out, so the row shows no frame. With an avatar, optString
                            // yields an empty string rather than null when frameid is absent, so
                            // the frame key is still stored.
                            String avatarUrl = null, avatarFrameId = null;
                            if (userArray.getJSONObject(i).has("avatar")) {
                                avatarUrl = userArray.getJSONObject(i).getJSONObject("avatar").getString("url");
                                avatarFrameId = userArray.getJSONObject(i).getJSONObject("avatar").optString("frameid");
                            }
                            // Missing flags default to false: not followed, and not the signed-in
                            // user.
                            boolean followedByMe = false;
                            if (userArray.getJSONObject(i).has("followed_by_me")) {
                                followedByMe = userArray.getJSONObject(i).getBoolean("followed_by_me");
                            }

                            boolean isMe = false;
                            if (userArray.getJSONObject(i).has("me")) {
                                isMe = userArray.getJSONObject(i).getBoolean("me");
                            }

                            userItem.put("USER_ID", userId);
                            userItem.put("USER_AVATAR_URL", avatarUrl);
                            if (avatarFrameId != null) userItem.put("USER_AVATAR_FRAME_ID", avatarFrameId);
                            userItem.put("USER_FOLLOWED_BY_ME", followedByMe);
                            userItem.put("IS_ME", isMe);
                            userItem.put("USERNAME", userName);
                            users.add(userItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Queues the end-of-load steps on the main thread: insert an ad slot and refresh the adapter,
     * show or hide the empty label and loader, then stop the pull-to-refresh spinner. It is
     * skipped when the fragment has no activity. When called after addUsersFromJson, it runs
     * behind the parse on the same handler, so the new rows are already in users.
     */
    private void finishRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    insertAd();
                    updateEmptyState();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Loads the next page for the current cursor on a new thread; the result arrives in
     * userCallback. Likes need a userId, and without one the load ends at once through
     * finishRefresh, which shows the empty text.
     */
    private void fetchUsers() {
        setLoadingVisible(true);
        new Thread() {
            public void run() {
                // Starts as FOLLOWERS, so list types other than 1 and 2 that reach getFollowList
                // request followers.
                UserSession.FollowType followType = UserSession.FollowType.FOLLOWERS;
                if (listType == 1) {
                    followType = UserSession.FollowType.FOLLOWERS;
                } else if (listType == 2) {
                    followType = UserSession.FollowType.FOLLOWING;
                }

                if (listType == 0) {
                    if (userId == null) {
                        finishRefresh();
                        return;
                    }
                    UserSession.getInstance().getSkinLikes(userId, cursor, userCallback);
                } else {
                    UserSession.getInstance().getFollowList(userId, followType, cursor, userCallback);
                }

                // Queues an extra ad-insertion pass once the request call has returned, unless ads
                // are disabled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    if (!AppConfig.adsDisabled) insertAd();
                    }
                });
            }
        }.start();
    }

    /**
     * Waits one second before reloading, then resets paging and ad state and empties the list in
     * place so the adapter keeps the same object; fetchUsers then reloads from a null cursor.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // lastItemIndex 0 lets the next bottom-of-list scroll trigger a load again,
                    // and adPosition -1 lets insertAd pick a fresh slot.
                    lastItemIndex = 0;
                    cursor = null;
                    adPosition = -1;
                    if (users != null) {
                        users.clear();
                    } else {
                        users = new ArrayList();
                    }
                    fetchUsers();
                }
            }, 1000);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        // Enables pull-to-refresh only when the first row is at the top and its top edge is in
        // view, so a downward swipe in the middle of the list scrolls instead of refreshing.
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (absListView.getChildAt(0) != null)
            {
                boolean enable = false;
                if(firstVisibleItem == 0 && absListView.getChildAt(0).getTop() >= 0){
                    enable = true;
                }

                refreshLayout.setEnabled(enable);
            }

            // Bottom-of-list check; totalItemCount includes the footer. Example: first visible 12
            // and 8 visible with 20 total gives len 20, equal to the total. If lastItemIndex is
            // not 20, a page is fetched when hasMore holds and lastItemIndex becomes 20, so later
            // events at 20 do nothing until the list grows.
            int len = firstVisibleItem + visibleItemCount;
            DebugLog.logWarning(DebugLog.callerTag()," Scroll... "+len+", "+totalItemCount+", "+lastItemIndex+", "+hasMore);
            if (len == totalItemCount && lastItemIndex != len) {
                if (hasMore) {
                    fetchUsers();
                }
                lastItemIndex = len;
            }
        }
    };

    /**
     * Handles each page response. A failure dismisses the progress dialog, ends the load and shows
     * the error without changing cursor or hasMore. A success stores the new cursor, then queues
     * parsing and the finish steps on the main handler.
     */
    private UserSession.ApiCallback userCallback = new UserSession.ApiCallback(){
        public void onResult(boolean success, JSONObject response){
            AppUtils.dismissProgress(context);
            if (!success) {
                finishRefresh();
                AppUtils.showError(context, response);
                return;
            }

            DebugLog.logWarning(DebugLog.callerTag(),"UserList : "+response);
            // optString returns an empty string when the key is absent, so both a missing and an
            // empty cursor become null with hasMore false, which stops scroll paging.
            cursor = response.optString("cursor");
            if (cursor == null || cursor.length() == 0) {
                cursor = null;
                hasMore = false;
            } else {
                hasMore = true;
            }

            addUsersFromJson(response);
            finishRefresh();
        }
    };

    /**
     * Shows the text for the list type when there are no rows, or when the only row is a map
     * holding the ADS key, and hides the loader once past the view check. In the lone-entry case
     * that entry is removed and the adapter notified, so it is not drawn above the empty text.
     */
    private void updateEmptyState() {
        if (getView() == null)
            return;

        DebugLog.logWarning(DebugLog.callerTag(),"Empty Check.. "+users.size());

        if (users.size() == 0 || (users.size() == 1 && ((HashMap)users.get(0)).containsKey("ADS"))) {
            TextView emptyLabel = (TextView) getView().findViewById(ResourceIds.emptyTextView);
            emptyLabel.setVisibility(View.VISIBLE);

            String emptyText = getString(StringResources.emptyFollowers);
            if (listType == 0) {
                emptyText = getString(StringResources.emptyLikes);
            } else if (listType == 1) {
                emptyText = getString(StringResources.emptyFollowers);
            } else if (listType == 2) {
                emptyText = getString(StringResources.emptyFollowing);
            }
            emptyLabel.setText(emptyText);
            if (users.size() == 1) {
                users.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            try {
                TextView emptyLabel = (TextView) getView().findViewById(ResourceIds.emptyTextView);
                emptyLabel.setVisibility(View.GONE);
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
        }

        setLoadingVisible(false);
    }

    /**
     * Changes visibility only when it differs from the current state. Showing the loader also
     * shows the footer and hides the empty label, and a NullPointerException from a missing view
     * is caught and logged. It does nothing until setupViews has found the loader.
     */
    private void setLoadingVisible (boolean visible) {
        if (loadingView == null) return;
        if (!visible && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        } else if (visible && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }
            try {
                TextView emptyLabel = (TextView) getView().findViewById(ResourceIds.emptyTextView);
                emptyLabel.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * adPosition is the index of the last inserted ad row, or -1 when none is placed for the
     * current list.
     */
    private int adOffset = 0;
    private int adPosition = -1;
    /**
     * Places at most one ad item into users per call. Most exits call notifyDataSetChanged, which
     * is what makes rows parsed by addUsersFromJson show. handlePos, 30, is the window size that
     * spaces ads apart.
     */
    private void insertAd() {
        if (AppConfig.adsDisabled) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        if (users == null || users.size() == 0) return;
        int handlePos = 30;
        boolean exist = false;
        // Skips a new ad while the previous slot lies within the last 30 entries. Example: an ad
        // at 12 with 31 entries gives 12 > 1, so nothing is inserted; once another page brings 61
        // entries, 12 > 31 fails and a new slot is chosen. At exactly 30 entries the slot is reset
        // and a new ad is placed.
        if (adPosition > (users.size() - handlePos)) {
            if (users.size() == handlePos) {
                adPosition = -1;
            } else {
                if (adPosition >= 0) {
                    // For a short list with a placed ad, checks whether an entry with TYPE ADS is
                    // still present; either way the call returns without inserting.
                    if (users.size() < handlePos) {
                        for (Object item : users) {
                            if (!(item instanceof HashMap)) continue;

                            HashMap itemMap = (HashMap)item;
                            if (itemMap.containsKey("TYPE")) {
                                String type = itemMap.get("TYPE").toString();
                                if (type.equalsIgnoreCase("ADS")) {
                                    exist = true; break;
                                }
                            }
                        }
                    }
                    if (!exist) {
                        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist ");
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist checked ");
                        return;
                    }
                }
            }
        }

        // A null item means AdManager has none available, and the adapter is refreshed through the
        // handler so newly parsed rows still show.
        HashMap item = AdManager.getInstance().getNativeAdItem();

        if (item == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Ads empty..");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            return;
        }

        adOffset = 0;
        // For lists of up to 30 entries, any earlier slot is forgotten before a new one is picked.
        if (users.size() > 0 && users.size() <= handlePos) {
            adPosition = -1;
        }

        // Picks one ad slot per call within a 30-row window. For 75 users, windowStart = (2-1)*30 =
        // 30 and windowSize = 30, so the index falls in 30..59. For 10 users, windowStart = max(0,
        // -30) = 0 and windowSize = 10, so it falls in 0..9. windowSize is at least 1 because the
        // list was checked non-empty above, which nextInt requires.
        int windowStart = Math.max(0, ((users.size()/handlePos)-1) * handlePos);
        int windowSize = Math.min(handlePos, users.size());
        int index = windowStart + new Random(System.currentTimeMillis()).nextInt(windowSize);
        if (users.size() <= index) {
            index = users.size()-1;
        }

        // On short lists the ad is kept near the top, with count the column count times 2 in
        // landscape and times 3 otherwise. Example: 2 columns in portrait gives 6; with 20 entries
        // and a first pick of 14, 14 > 6, so the index is picked again from 0..5.
        if (users.size() <= handlePos) {
            int count = Application.getColumnCount(getContext());
            if (Application.isLandscape(context)) {
                count *= 2;
            } else {
                count *= 3;
            }

            int overCount = users.size();
            if (index > count) {
                index = new Random(System.currentTimeMillis()).nextInt(Math.min(count, overCount));
            }
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at "+index+" total : "+users.size()+" : "+adPosition);

        // Inserting shifts later rows down by one; adPosition records the slot for the spacing
        // check on the next call.
        users.add(index, item);
        adPosition = index;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Packs the user id, the list type and a title for that type into the arguments; list types
     * other than 1 and 2 get the likes title. onCreate reads ID and USER_LIST_TYPE back.
     */
    public static UserListFragment newInstance(String userId, int listType) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putString("ID", userId);
        args.putInt("USER_LIST_TYPE", listType);
        if (listType == 1) {
            args.putString("section_title", Application.getAppContext().getString(StringResources.titleFollowers));
        } else if (listType == 2) {
            args.putString("section_title", Application.getAppContext().getString(StringResources.titleFollowing));
        } else {
            args.putString("section_title", Application.getAppContext().getString(StringResources.titleLikes));
        }
        args.putInt("section_number", 200);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * setupViews runs here because it reads getView(), which is null until onCreateView has
     * returned, and checks the type of the host activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    /**
     * Receives results forwarded by activityResultListener as well as those the framework
     * delivers, and only logs them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.logWarning(DebugLog.callerTag(),"Activity Result..."+data+", "+requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reads the list owner and type. Without arguments, userId stays null and listType 0, so the
     * likes load ends with the empty text. One analytics event is logged for each known list type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString("ID");
            listType = getArguments().getInt("USER_LIST_TYPE");
            if (listType == 0) { //Likes
                AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_USER_LIST_LIKE");
            } else if (listType == 1) { //Followers
                AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_USER_LIST_FOLLOWER");
            } else if (listType == 2) { //Following
                AnalyticsTracker.getInstance().trackSimpleEvent("COMMUNITY_USER_LIST_FOLLOWING");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Keeps the root view's context, used later for inflating the footer, dialogs, the landscape
     * check and the ad background color.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIds2.fragmentUserList, container, false);
        context = rootView.getContext();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Registration with the bus is tied to the started state and undone in onStop, so results are
     * forwarded only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainThreadBus.getInstance().register(activityResultListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(activityResultListener);
    }

    /**
     * Binds each map in users to a row. User rows get an avatar, frame, name, bio and follow
     * button, and ad rows get ad fields or a view built by AdManager. It also owns the follow
     * toggle, which calls the server and then updates both the button and the stored flag.
     */
    class UserListAdapter extends ArrayAdapter {
        private int avatarSize;
        private ImageButton lastFollowButton;

        public UserListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            int displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;

            // Avatar side is 15% of the screen width; for example, a 1080 px wide display gives
            // 162 px.
            avatarSize = (int) ((float) displayWidth * 0.15f);
            DebugLog.logWarning(DebugLog.callerTag(), "Init ListAdapter : "+displayWidth+", "+avatarSize);
        }

        /**
         * Builds a new row and ViewHolder when there is no view to reuse or the reused one carries
         * no holder tag. Positions at or beyond the size of users return the view without binding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null || (view.getTag() == null)) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(ResourceIds2.userListItem, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.avatarView = view.findViewById(ResourceIds.avatarImage);
                holder.frameView = view.findViewById(ResourceIds.avatarFrame);
                holder.nameView = view.findViewById(ResourceIds.userNameText);
                holder.bioView = view.findViewById(ResourceIds.bioText);
                holder.followButton = view.findViewById(ResourceIds.followButton);
                holder.adContainer = view.findViewById(ResourceIds.adContainer);
                holder.ctaView = view.findViewById(ResourceIds.adCtaText);
                holder.choiceIconView = view.findViewById(ResourceIds.adChoiceIcon);
                holder.adLabelView = view.findViewById(ResourceIds.adLabel);
                holder.defaultBackground = view.getBackground() != null ? view.getBackground().getConstantState() : null;
                view.setTag(holder);
            }

            if (users.size() > position) {
                ViewHolder holder = (ViewHolder)view.getTag();
                HashMap info = (HashMap)getItem(position);
                if (info.containsKey("TYPE")
                        && info.get("TYPE").toString().equals("ADS")) {
                    // Native ad rows marked for AdManager's own layout are returned as the view it
                    // inflates instead of the holder view.
                    boolean isAdmobNative = info.containsKey("ADMOB_NATIVE") && (boolean)info.get("ADMOB_NATIVE");

                    if (isAdmobNative) {
                        Object nativeAdModel = info.get("ADMOB_ITEM");
                        return AdManager.getInstance().inflateNativeAdView(1, parent, nativeAdModel);
                    }

                    DebugLog.logWarning(DebugLog.callerTag(), position+"] ADS info : "+info);

                    String imageUrl = (String) info.get("URL");
                    holder.avatarView.setImageURI(Uri.parse(imageUrl));
                    holder.avatarView.setOnClickListener(null);

                    String adTitle = (String) info.get("TITLE");
                    holder.nameView.setText(adTitle);
                    holder.nameView.setOnClickListener(null);

                    String adDesc = (String) info.get("DESC");
                    holder.bioView.setText(adDesc);
                    holder.bioView.setVisibility(View.VISIBLE);
                    holder.followButton.setVisibility(View.GONE);

                    // The second native flag shows the call-to-action text, choice icon and ad
                    // label when present; other ad rows hide those parts.
                    if (info.containsKey("FACEBOOK_NATIVE")
                            && (boolean)info.get("FACEBOOK_NATIVE")) {
                        holder.adContainer.setVisibility(View.VISIBLE);
                        if (info.containsKey("CTA")) {
                            holder.ctaView.setVisibility(View.VISIBLE);
                            String cta = (String) info.get("CTA");
                            holder.ctaView.setText(cta);
                        } else {
                            holder.ctaView.setVisibility(View.GONE);
                        }

                        if (info.containsKey("CHOICE_ICON")) {
                            holder.choiceIconView.setVisibility(View.VISIBLE);
                            String choiceIconUrl = (String) info.get("CHOICE_ICON");
                            holder.choiceIconView.setImageURI(Uri.parse(choiceIconUrl));
                        } else {
                            holder.choiceIconView.setVisibility(View.GONE);
                        }

                        holder.adLabelView.setVisibility(View.VISIBLE);
                    } else {
                        holder.adLabelView.setVisibility(View.GONE);
                        holder.adContainer.setVisibility(View.GONE);
                        holder.choiceIconView.setVisibility(View.GONE);
                    }

                    // Ad rows get a fixed background color; user rows below restore the saved
                    // default, since views are reused between both kinds.
                    int bgColor = ContextCompat.getColor(context, ResourceIds3.adBackground);
                    view.setBackgroundColor(bgColor);
                    return view;
                }
                holder.adLabelView.setVisibility(View.GONE);
                holder.adContainer.setVisibility(View.GONE);
                holder.choiceIconView.setVisibility(View.GONE);
                // newDrawable gives this row its own copy of the original background, replacing
                // any ad color left by reuse.
                view.setBackground(holder.defaultBackground != null ? holder.defaultBackground.newDrawable() : null);

                String userId = (String) info.get("USER_ID");
                String userName = (String) info.get("USERNAME");

                // Both the avatar and the name carry this id and name as their tag, so the shared
                // profileClickListener knows which user was tapped.
                final HashMap tagMap = new HashMap();
                tagMap.put("USER_ID", userId);
                tagMap.put("USER_NAME", userName);

                String avatarUrl = (String) info.get("USER_AVATAR_URL");
                FileUtils.loadResizedImage(holder.avatarView, avatarUrl);
                holder.avatarView.setOnClickListener(profileClickListener);
                holder.avatarView.setTag(tagMap);

                if (info.containsKey("USER_AVATAR_FRAME_ID")) {
                    String avatarFrameId = String.valueOf(info.get("USER_AVATAR_FRAME_ID"));
                    FrameManager.getInstance().showFrame(avatarFrameId, holder.frameView, FrameSize.SMALL_150);
                } else {
                    FrameManager.getInstance().clearFrame(holder.frameView);
                }

                holder.nameView.setText(Html.fromHtml(userName));
                holder.nameView.setClickable(true);
                holder.nameView.setOnClickListener(profileClickListener);
                holder.nameView.setTag(tagMap);

                if (info.containsKey("USER_BIO")) {
                    String userBio = (String) info.get("USER_BIO");
                    holder.bioView.setVisibility(View.VISIBLE);
                    // Escaping "<" before Html.fromHtml makes tag-like text in a bio show as plain
                    // text, while entities such as &amp; are still decoded.
                    userBio = userBio.replaceAll("<", "&lt;");
                    holder.bioView.setText(Html.fromHtml(userBio));
                } else {
                    holder.bioView.setVisibility(View.GONE);
                }

                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setOnClickListener(followClickListener);
                // The button's tag holds the id and the current follow state; followClickListener
                // reads the state to send the opposite request.
                boolean followedByme = (Boolean) info.get("USER_FOLLOWED_BY_ME");

                HashMap followTag = new HashMap();
                followTag.put("USER_ID", info.get("USER_ID"));
                followTag.put("FOLLOWED", followedByme);

                holder.followButton.setTag(followTag);
                setButtonSelected(followedByme, holder.followButton);

                // For the signed-in user's own row, the whole area holding the follow button is
                // hidden.
                RelativeLayout layout = (RelativeLayout) holder.followButton.getParent();
                if (info.containsKey("IS_ME") && (boolean)info.get("IS_ME")) {
                    layout.setVisibility(View.GONE);
                } else {
                    // recycled rows may still have the follow area hidden
                    layout.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        /**
         * Sets the follow flag on every row with a matching USER_ID, skipping rows without one,
         * then rewrites users under a lock on the list. The copy holds the same map objects as
         * users, so the flag change reaches the list before the rewrite. The adapter is not
         * notified here.
         */
        private void updateFollowedFlag(String userId, boolean followed) {
            if (users == null) return;

            ArrayList itemList = new ArrayList();
            itemList.addAll(users);

            for (Object item : itemList) {
                HashMap info = (HashMap)item;
                if (!info.containsKey("USER_ID")) continue;
                String itemId = (String)info.get("USER_ID");
                if (itemId.equals(userId)) {
                    info.put("USER_FOLLOWED_BY_ME", followed);
                }
            }

            synchronized (users) {
                users.clear();
                users.addAll(itemList);
            }
        }

        /**
         * No row is selectable or clickable as a whole; taps are handled by the avatar, name and
         * follow button listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Opens the tapped user's profile by pushing a profile fragment inside MainActivity, or
         * otherwise by starting CommunityActivity with the profile view type. Tapping one's own
         * row does nothing.
         */
        private View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map tag = (Map)view.getTag();
                DebugLog.logWarning(DebugLog.callerTag(),"Skin view : "+tag);
                String userId = String.valueOf(tag.get("USER_ID"));
                String currentId = UserSession.getInstance().getCurrentUserId();
                // A missing id becomes the text "null" through String.valueOf, and that value is
                // never treated as the current user.
                if (!userId.contentEquals("null") && userId.equalsIgnoreCase(currentId)) {
                    return;
                }

                String useName = String.valueOf(tag.get("USER_NAME"));
                if (getActivity() instanceof MainActivity) {
                    UserProfileFragment profileFragment = UserProfileFragment.newInstance(userId, useName);
                    ((MainActivity) getActivity()).pushFragment(profileFragment);
                } else {
                    Intent intent = new Intent(getContext(), CommunityActivity.class);
                    intent.putExtra("EXTRA_USER_ID", userId);
                    intent.putExtra("EXTRA_USER_NAME", useName);
                    intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                    startActivity(intent);
                }
            }
        };

        /**
         * Requires a signed-in user, then sends the opposite of the stored follow state on a
         * worker thread while a progress dialog shows. On success it logs a follow or unfollow
         * event and, on the UI thread, flips the button, replaces its tag and updates the stored
         * flag. On failure it shows the error and leaves the button unchanged.
         */
        private View.OnClickListener followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserSession.getInstance().isLoggedIn()) {
                    Dialogs.showAlertOnUiThread(context, null, getString(StringResources.loginRequired));
                    return;
                }

                HashMap tagMap = (HashMap)view.getTag();
                // Kept so the result callback can update the tapped button after the worker thread
                // finishes.
                lastFollowButton =  (ImageButton)view;
                final boolean followed = (boolean) tagMap.get("FOLLOWED");
                final String userId = (String) tagMap.get("USER_ID");
                DebugLog.logWarning(DebugLog.callerTag(),"Info : "+followed+", "+userId);

                AppUtils.showProgress(getContext(), getString(StringResources.progressMessage));
                new Thread() {
                    public void run() {
                        UserSession.getInstance().followUser(userId, !followed, new UserSession.ApiCallback() {
                            @Override
                            public void onResult(boolean success, JSONObject response) {
                                if (!success) {
                                    AppUtils.dismissProgress(getContext());
                                    AppUtils.showError(getContext(), response);
                                    return;
                                }

                                HashMap params = new HashMap();
                                params.put("place", "users");
                                params.put("result", "success");
                                AnalyticsTracker.getInstance().trackEvent(!followed ? "follow" : "unfollow", params);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setButtonSelected(!followed, lastFollowButton);
                                            HashMap followTag = new HashMap();
                                            followTag.put("USER_ID", userId);
                                            followTag.put("FOLLOWED", !followed);
                                            lastFollowButton.setTag(followTag);
                                            updateFollowedFlag(userId, !followed);
                                            AppUtils.dismissProgress(getContext());
                                        }
                                    });
                                }
                            }
                        });
                    }
                }.start();
            }
        };

        private void setButtonSelected(boolean selected, ImageButton button) {
            button.setSelected(selected);
        }
    }

    /**
     * Caches a row's child views and its original background so getView does not look them up
     * again when the row is reused.
     */
    private class ViewHolder {
        public SimpleDraweeView avatarView;
        public SimpleDraweeView frameView;
        public TextView nameView;
        public TextView bioView;
        public ImageButton followButton;

        public View adContainer;
        public AutofitTextView ctaView;
        public SimpleDraweeView choiceIconView;
        public TextView adLabelView;
        /**
         * Captured when the row is first inflated, before any ad color is applied, so user rows
         * can return to it.
         */
        public Drawable.ConstantState defaultBackground;
    }
}
