/*
 * Shows one user's community skins in a grid, as either their shared list (page 0) or their liked
 * list (page 1). A background thread asks NetworkManager for one cursor page. The result is posted
 * to the main thread, parsed into HashMap rows appended to mItemList, and may get one native ad
 * row per block of 30. A fresh copy of the list is then handed to SkinGridAdapter. A fetch starts
 * when page 0's UI is built, when the page becomes visible with an empty list, when a user id is
 * resolved from the parent profile fragment, on pull-to-refresh and when scrolling reaches the end
 * while another page exists. InitUI creates guiThreadHandler, which every network callback posts
 * through, so it must run before a response arrives.
 */
package com.dalsabex.pelnedex.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityProfileFragment;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.tabs.utils.ScrollTouchForLowVersion;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerProfileFragment;
import com.dalsabex.pelnedex.viewer.ViewerSkinsFragment;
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
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunitySkinsPageFragment extends Fragment {

    /**
     * Argument keys read in onViewCreated; ARG_USER_ID is also written back once the id is
     * resolved from a parent fragment.
     */
    public static final String ARG_USER_ID = "ARG_USER_ID";
    public static final String ARG_USER_NAME = "ARG_USER_NAME";

    /**
     * Reset to zero in checkNativeAds whenever AdsManager returns an ad row.
     */
    private int retryCount;
    /**
     * Index in mItemList where the last ad row was inserted, or -1 for none; checkNativeAds
     * compares it with the newest 30 rows to decide whether another ad is due.
     */
    private int lastAdInsertedIdx;
    /**
     * Main-looper handler created in InitUI; network callbacks post their list and spinner updates
     * through it so views are only touched on the UI thread.
     */
    private Handler guiThreadHandler;
    private Context mContext;

    public CommunitySkinsPageFragment() {
        retryCount = 0;
        lastAdInsertedIdx = -1;
    }

    /**
     * Master list of rows: parsed skin maps plus any inserted ad map. The adapter is given copies
     * of it, so edits here reach the grid only after refreshList or an equivalent copy-and-set.
     */
    private ArrayList<HashMap> mItemList;
    private String mUserId;
    private String mUserName;
    private GridViewWithHeaderAndFooter mGridView;
    private SkinGridAdapter mGridViewAdapter;
    private SwipeRefreshLayout mRefresh;
    /**
     * Value of firstVisible + visibleCount at which load-more last fired, so repeated scroll
     * events at the same end do not request the same page again.
     */
    private int mPreLast;
    /**
     * True when the last parsed response carried a non-empty cursor, meaning another page can be
     * requested.
     */
    private boolean mLoadMore;
    private int mPagePosition;
    /**
     * Cursor sent with the next request; null asks for the first page, which is why both refresh
     * paths clear it together with the list.
     */
    private String mFrontCursor;
    private ArrayList<Object> mSelectedPages;

    private AVLoadingIndicatorView mFooterLoadingView;

    private int mCommunityType; // 0: shared 1: liked
    private int mType;
    private int mSkinViewType;

    /**
     * Mirrors the last value passed to setMenuVisibility.
     */
    private boolean bVisiblePage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_community_skins, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The pager stores the page position in the arguments. Position 0 selects the shared list
        // and position 1 the liked list. Any other position keeps the int defaults, which give
        // mCommunityType 0, the shared list.
        mPagePosition = FragmentPagerItem.getPosition(getArguments());

        mUserId = getArguments().getString(ARG_USER_ID);
        mUserName = getArguments().getString(ARG_USER_NAME);

        switch (mPagePosition) {
            case 0:
                mSkinViewType = 2;
                mCommunityType = 0;
                break;

            case 1:
                mSkinViewType = 2;
                mCommunityType = 1;
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Handles a page shown without a user id. The id is taken from the parent
        // CommunityProfileFragment or ViewerProfileFragment and stored in the arguments. A load
        // starts only if nothing is listed yet. A parent returning null leaves the page unloaded
        // until the next visibility change.
        if (isVisibleToUser) {
            if (mUserId == null) {
                Logger.W(Logger.getTag(), "User ID Ckeck.... " + mUserId + " :: " + getParentFragment());

                if (getParentFragment() instanceof CommunityProfileFragment) {
                    mUserId = ((CommunityProfileFragment)getParentFragment()).getUserId();
                    if (mUserId == null) return;

                    getArguments().putString(ARG_USER_ID, mUserId);

                    if (mItemList == null || mItemList.size() == 0) {
                        RefreshAllDatas();
                    }
                } else
                if (getParentFragment() instanceof ViewerProfileFragment) {
                    mUserId = ((ViewerProfileFragment)getParentFragment()).getUserId();
                    if (mUserId == null) return;

                    getArguments().putString(ARG_USER_ID, mUserId);

                    if (mItemList == null || mItemList.size() == 0) {
                        RefreshAllDatas();
                    }
                }
            }
        }
    }

    /**
     * Fetches the next page for mFrontCursor and appends it to mItemList; it never clears the list
     * itself, so callers wanting a fresh list clear the list and cursor first, as RefreshAllDatas
     * does.
     */
    private void RefreshDatas () {
        // The request is started from a new thread. Its callback's thread is not assumed, so
        // parsing and list updates are posted to guiThreadHandler.
        Thread thr = new Thread() {
            @Override
            public void run() {

                Logger.W(Logger.getTag(),"User ID Ckeck.... " + mUserId);

                // Type 0 requests the user's shared skins with the profile comm type; type 1
                // requests the skins the user liked.
                if (mCommunityType == 0) {
                    NetworkManager.instance().GetCommunitySkins(mUserId, mUserName, NetworkManager.COMM_TYPE.PROFILE, 0, mFrontCursor, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bResult, JSONObject body) {

                            // On failure an alert is shown and the list is not refreshed, but the
                            // pull-to-refresh spinner is stopped.
                            if (bResult == false) {
                                CommUtils.MakeNetworkAlert(getContext(), body);
                                disableRefresh();
                                return;
                            }

                            Logger.W(Logger.getTag(),"Shared Skin : " + body);

                            final JSONObject result = body;
                            // Parsing runs on the main thread too, so mItemList is only mutated
                            // there and the adapter never sees a half-appended list.
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parsingCommunitySkinData(result);
                                    RefreshList();
                                }
                            });
                        }
                    });
                } else if (mCommunityType == 1) {
                    // Without a user id the liked request is skipped, but RefreshList still runs
                    // so the empty message is shown and the spinner stops.
                    if (mUserId == null) {

                        RefreshList();
                        return;
                    }
                    NetworkManager.instance().GetCommunitySkinsUserLiked(mUserId, mFrontCursor, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bResult, JSONObject body) {

                            if (bResult == false) {
                                CommUtils.MakeNetworkAlert(getContext(), body);
                                disableRefresh();
                                return;
                            }

                            Logger.W(Logger.getTag(),"Liked Skin : " + body);

                            final JSONObject result = body;
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parsingCommunitySkinData(result);
                                    RefreshList();
                                }
                            });
                        }
                    });

                }

            }
        };
        thr.start();
    }

    /**
     * Turns each entry of the response's "data" array into a row map and appends it to mItemList,
     * then updates the cursor. The required fields use get*, so a missing field throws. The catch
     * ends the loop, keeps the rows added before it and skips the cursor update, so mFrontCursor
     * and mLoadMore keep their previous values.
     */
    private void parsingCommunitySkinData (JSONObject body) {
        try {
            JSONArray datas = body.optJSONArray("data");

            for (int i = 0; i < datas.length(); i++) {
                JSONObject skinData = datas.getJSONObject(i);

                HashMap item = new HashMap();

                // arm3px true marks a slim-arm model and becomes TYPE "ALEX", otherwise "STEVE";
                // the adapter passes this TYPE to the thumbnail postprocessor.
                boolean bAlex = skinData.getBoolean("arm3px");
                String url = skinData.getString("url");
                int likes = skinData.getInt("likes");
                int comments = skinData.getInt("comments");
                String id = skinData.getString("id");
                String title = skinData.getString("title");
                String desc = skinData.optString("description");
                // Entries whose title or description CommUtils.isFiltered rejects are dropped
                // before a row is built; the description is only used for this check.
                if (CommUtils.isFiltered(title, desc)) continue;

                item.put("ID", id);
                item.put("TYPE", bAlex ? "ALEX" : "STEVE");
                item.put("URL", url);
                item.put("LIKES", likes);
                item.put("COMMENTS", comments);
                item.put("TITLE", title);

                // Lazily created so parsing still works if a response arrives before InitUI has
                // built the list.
                if (mItemList == null) mItemList = new ArrayList<>();
                mItemList.add(item);

            }
            // optString yields "" for a missing cursor. Example: "" makes mFrontCursor null and
            // mLoadMore false, so scrolling to the end requests nothing further.
            String cursor = body.optString("cursor");
            if (cursor == null || cursor.length() == 0) {
                mFrontCursor = null;
            } else {
                mFrontCursor = cursor;
            }
            mLoadMore = mFrontCursor != null;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI needs getView(), which exists once onViewCreated has run, and a context for the
        // adapter and footer.
        InitUI();
    }

    public void setType (int mode) {
        mType = mode;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        bVisiblePage = menuVisible;

        // The pager calls this when the page becomes current. The first time the page shows with
        // an empty list it fetches; a page without a context is not attached yet and is skipped.
        if (menuVisible) {
            Logger.W(Logger.getTag(), "CommunityPage Resumed " + mPagePosition + " :: " + isAdded() + " :: " + isResumed());

            Context context = getContext();
            if (context == null) {
                return;
            }

            if (mItemList == null || mItemList.size() == 0) {
                RefreshDatas();
            }
        }
    }

    private void InitUI() {
        // Builds the grid, adapter, footer spinner and listeners. It replaces mItemList with a new
        // empty list, so it must run before any rows are parsed, and only page 0 loads from here.
        guiThreadHandler = new Handler(Looper.getMainLooper());
        mContext = getContext();

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);

        mGridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);

        // The adapter is constructed with this list object, and later updates pass it copies of
        // it.
        mItemList = new ArrayList<>();

        // The column count sets both the grid columns and the adapter's thumbnail decode size
        // (screen width divided by columns).
        int rowCount = Application.getColumnCount(getContext());
        mGridView.setNumColumns(rowCount);

        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, rowCount);

        //footer
        final View loadMoreView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null);
        mFooterLoadingView = (AVLoadingIndicatorView) loadMoreView.findViewById(R.id.load_more_progress);

        // getDimension returns pixels, used as the footer height, so the footer has a fixed height
        // whether or not its spinner is visible.
        float density = getResources().getDimension(R.dimen.load_more_height_big);

        loadMoreView.findViewById(R.id.footer).setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)density));

        mGridView.addFooterView(loadMoreView, null, false);

        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is allowed only when the first row is at the very top: position
                // 0 with its top at or below 0. Example: scrolled up by 5 px gives top -5, so
                // refresh is disabled.
                if (listView.getChildAt(0) != null) {
                    boolean enable = false;
                    if (firstVisibleItem == 0) {
                        // check if we reached the top of the list
                        int top = listView.getChildAt(0).getTop();
                        int topoff = 0;
                        if (top >= topoff) {
                            enable = true;
                        } else {
                            enable = false;
                        }
                    } else {
                        enable = false;
                    }
                    mRefresh.setEnabled(enable);

                    // On Lollipop and above the top-of-list check alone decides.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mRefresh.setEnabled(enable);
                    } else {

                        // Below Lollipop inside MainActivity, one ScrollTouchForLowVersion touch
                        // listener is created and kept as the list's tag. Later scrolls only
                        // update its enabled flag, and refresh additionally requires the app bar
                        // to be expanded.
                        if (getActivity() instanceof MainActivity) {

                            MainActivity activity = (MainActivity)getActivity();
                            if (listView.getTag() == null) {
                                Logger.W(Logger.getTag(), "Scroll Touch.. Make " + activity.isAppBarExpanded());
                                ScrollTouchForLowVersion touch = new ScrollTouchForLowVersion(activity);
                                touch.setEnabled(activity.isAppBarExpanded());
                                touch.setRefresh(mRefresh);
                                listView.setOnTouchListener(touch);
                                listView.setTag(touch);
                            } else {
                                if (listView.getTag() instanceof ScrollTouchForLowVersion) {
                                        Logger.W(Logger.getTag(), "Scroll Touch.. Made " + enable);
                                        ((ScrollTouchForLowVersion)listView.getTag()).setEnabled(enable);
                                } else {
                                    Logger.W(Logger.getTag(), "Scroll Touch.. null");
                                }
                            }

                            if (enable) {
                                enable = activity.isAppBarExpanded();
                            }
                        }

                        mRefresh.setEnabled(enable);
                    }
                }

                // Load-more fires when the last visible position reaches the total count. Example:
                // first 10 plus 8 visible with total 18 gives lastItem 18. That fires once and
                // stores 18, and the next trigger needs the total to change.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (mPreLast != lastItem) { //to avoid multiple calls for last item
                        Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore);

                        if (mLoadMore) RefreshDatas();

                        // Stored even when mLoadMore is false, so the same end position cannot
                        // trigger twice.
                        mPreLast = lastItem;
                    }
                }
            }
        });

        // Only the first page loads eagerly; the liked page waits for setMenuVisibility or
        // setUserVisibleHint.
        if (mPagePosition == 0) RefreshDatas();
    }

    /**
     * Gives the adapter a new ArrayList copied from mItemList, so the adapter's list and mItemList
     * are separate objects after this call.
     */
    private void refreshList () {
        if (mGridViewAdapter != null) {
            ArrayList array = new ArrayList();
            array.addAll(mItemList);
            mGridViewAdapter.set(array);
            mGridViewAdapter.notifyDataSetChanged();
        }
    }
    private void checkNativeAds() {

        //Pro Version
        if (Constants.PRO_VERSION) {

            // With the pro build no ad is inserted; the list is just pushed to the adapter.
            refreshList();
            return;
        }

        // An empty list gets no ad and no adapter update here; checkEmptyResult then shows the
        // empty message.
        if (mItemList == null || mItemList.size() == 0) return;

        // An ad already inside the newest 30 rows blocks another one. Example: after one ad, 31
        // rows and lastAdInsertedIdx 5: 5 > 1, so the copy is pushed unchanged. After
        // pull-to-refresh, 10 rows and 5 > -20, so again no ad is added. Exactly 30 rows resets
        // the index and goes on to insert.
        if (lastAdInsertedIdx > mItemList.size() - 30) {
            if (mItemList.size() == 30) {
                lastAdInsertedIdx = -1;
            } else
            if (lastAdInsertedIdx >= 0) {
                // Below 30 items, the list is scanned for an existing "ADS" row. If one is found,
                // a new copy is pushed to the adapter without adding another ad.
                if (mItemList.size() < 30) {
                    // The scan and the fall-through both push the list and return, so below 30
                    // rows no ad is inserted while an old index is set.
                    for (Object item : mItemList) {
                        if (item instanceof HashMap) {
                            HashMap map = (HashMap) item;
                            if (map.containsKey("TYPE") && map.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                Logger.W(Logger.getTag(), "Ads Inserted at pass because exist checked " + mPagePosition);
                                refreshList();
                                return;
                            }
                        }
                    }
                }
                Logger.W(Logger.getTag(), "Ads Inserted at pass because exist " + mPagePosition);

                refreshList();
                return;
            }
        }

        // No ad available: the rows are pushed as they are and lastAdInsertedIdx stays unchanged.
        HashMap ads = AdsManager.instance().GetNativeAdsInfo();
        if (ads == null) {
            Logger.W(Logger.getTag(), "Ads empty.." );

            if (mGridViewAdapter != null) {
                ArrayList array = new ArrayList();
                array.addAll(mItemList);
                mGridViewAdapter.set(array);
                mGridViewAdapter.notifyDataSetChanged();
            }
            return;
        } else {
            retryCount = 0;
        }

        if (mItemList.size() > 0) {
            if (mItemList.size() <= 30) {
                lastAdInsertedIdx = -1;
            }
        }

        //select one position within the latest block of 30 items
        int start = Math.max(0, mItemList.size() - 30);

        Random random = new Random(System.currentTimeMillis());

        // Picks a random position in the newest block of up to 30 rows. Example: 61 rows gives
        // start 31, actual 30, offset 0..29, so the ad lands at index 31..60.
        int actual = Math.min(30, mItemList.size());
        int offset = random.nextInt(actual);

        int index = start + offset;
        Logger.W(Logger.getTag(), "Ads Inserted at select : " + index );

        if (mItemList.size() <= index) index = mItemList.size() - 1;

        // For short lists the ad is kept roughly on the first screen: columns times 2 rows in
        // landscape or 3 in portrait. Example: 3 columns portrait gives 9; a pick of 20 is redrawn
        // from 0..8, while 9 itself is kept.
        if (mItemList.size() <= 30) {
            int viewCount = Application.getColumnCount(getContext());
            viewCount *= Application.isLandscape(mContext) ? 2 : 3;
            if (index > viewCount) index = new Random(System.currentTimeMillis()).nextInt(Math.min(viewCount, mItemList.size()));
        }
        Logger.W(Logger.getTag(), "Ads Inserted at " + index + " total : " + mItemList.size() + " screenViewCount : " + lastAdInsertedIdx);
        // Insertion shifts later rows by one, and the inserted position is remembered for the next
        // call's 30-row check.
        mItemList.add(index, ads);
        lastAdInsertedIdx = index;

        refreshList();
    }

    /**
     * Restarts from the first page: clears the cursor and the rows, then fetches. It is public so
     * parent screens can force a reload, and the grid keeps its old copy until the response is
     * handled.
     */
    public void RefreshAllDatas () {
        mFrontCursor = null;
        if (mItemList != null) mItemList.clear();
        else mItemList = new ArrayList<>();
        RefreshDatas();
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Waits one second, then clears cursor and list and fetches like RefreshAllDatas; the
            // spinner keeps turning until disableRefresh runs after the response or a failure.
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFrontCursor = null;
                    if (mItemList != null) mItemList.clear();
                    else mItemList = new ArrayList<>();

                    RefreshDatas();
                }
            }, 1000);
        }
    };

    private void checkEmptyResult () {

        // Views may be gone if the response arrives after the fragment's view is destroyed.
        if (getView() == null) return;

        Logger.W(Logger.getTag(), "Empty Check.. " + (mItemList == null ? "NULL" : mItemList.size()));

        // The list counts as empty when it has no rows, or exactly one row carrying an "ADS" key.
        // In the one-row case that row is removed and an empty copy is pushed, so a lone ad is not
        // shown under the message.
        if (mItemList != null && (mItemList.size() == 0 || mItemList.size() == 1 && mItemList.get(0).containsKey("ADS"))) {
            TextView emptyResultMessage = (TextView) getView().findViewById(R.id.empty_result_message);
            emptyResultMessage.setVisibility(View.VISIBLE);

            // Page 0 shows the shared-empty text and page 1 the liked-empty text; other positions
            // keep the shared text.
            String message = getString(R.string.empty_result_shared);
            switch (mPagePosition) {
                case 0:
                    message = getString(R.string.empty_result_shared);
                    break;
                case 1:
                    message = getString(R.string.empty_result_liked);
                    break;
            }

            emptyResultMessage.setText(message);

            if (mItemList.size() == 1) {
                mItemList.clear();

                if (mGridViewAdapter != null) {
                    ArrayList array = new ArrayList();
                    array.addAll(mItemList);
                    mGridViewAdapter.set(array);
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        } else {
            if (getView() != null)
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
        }

        // Called after every list update, so the footer spinner is hidden whenever a response has
        // been handled.
        checkLoadMore(false);
    }

    private void checkLoadMore (boolean bLoading) {
        if (mFooterLoadingView == null) return;

        // Visibility is only changed when it differs from the requested state, avoiding redundant
        // layout passes.
        if (bLoading == false && mFooterLoadingView.getVisibility() != View.GONE) mFooterLoadingView.setVisibility(View.GONE);
        else
        if (bLoading && mFooterLoadingView.getVisibility() != View.VISIBLE) mFooterLoadingView.setVisibility(View.VISIBLE);
    }

    private void disableRefresh () {
        // Network failures call this from the callback thread, so stopping the spinner is posted
        // to the main thread and skipped once the fragment is detached.
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run ()
            {
                if (getActivity() == null) return;

                if (mRefresh != null && mRefresh.isRefreshing()) mRefresh.setRefreshing(false);
            }
        });
    }


    /**
     * Runs the post-response steps on the main thread in order. Ads are inserted first so the
     * empty check can see a lone ad row. The empty message comes next, and the spinner is stopped
     * last.
     */
    private void RefreshList () {

        if (getActivity() == null) return;

        guiThreadHandler.post(new Runnable() {
            @Override
            public void run ()
            {
                if (mGridViewAdapter == null) return;
                if (getActivity() == null) return;

                checkNativeAds();
                checkEmptyResult();
                disableRefresh();
            }
        });
    }

    private void OpenViewer(Map item) {
        // Inside MainActivity the viewer is pushed as a sub-fragment with the whole row map;
        // elsewhere ViewerActivity is started with the row's fields as extras.
        if (getActivity() instanceof MainActivity) {
            ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(item, "FROM_COMMUNITY", false);
            ((MainActivity) getActivity()).AddSubFragment(fragment);
        } else {
            // String.valueOf turns a missing key into the text "null" rather than throwing.
            String skinId = String.valueOf(item.get("ID"));
            String skinType = String.valueOf(item.get("TYPE"));
            String skinTitle = String.valueOf(item.get("TITLE"));
            String skinPath = String.valueOf(item.get("URL"));

            Intent intent = new Intent(getActivity(), ViewerActivity.class);
            intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
            intent.putExtra("EXTRA_SKIN_ID", skinId);
            intent.putExtra("EXTRA_IMAGE_PATH", skinPath);
            intent.putExtra("EXTRA_TYPE", skinType);
            intent.putExtra("EXTRA_TITLE", skinTitle);

            startActivity(intent);
        }
    }

    protected void actionItemClicked(Map item) {
        // Clicks on ad rows only log. Inside the report list activity the chosen skin row is
        // handed back to it. Anywhere else the viewer opens.
        if (item.get("TYPE").toString().equals("ADS")) {
            Logger.W(Logger.getTag(), "Clicked.. " + "Ads");

        } else {

            if (getActivity() instanceof CommunityReportSkinListActivity) {
                ((CommunityReportSkinListActivity) getActivity()).returnSkinResult(item);

            } else {
                OpenViewer(item);

            }

        }
    }

    /**
     * Grid adapter that renders ad rows and skin rows from the same list of maps. Skin rows reuse
     * views through ViewHolder, while ad rows are built fresh each time.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {

        /**
         * Clears the adapter's own list before setting the new one and redrawing.
         */
        public void refreshDatas(List<?> items) {
            this.getItems().clear();
            this.set(items);
            notifyDataSetChanged();
        }

        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);

            mColumnCount = columnCount;
            int widthPixels = getContext().getResources().getDisplayMetrics().widthPixels;

            // Decode size of each thumbnail in pixels. Example: 1080 px wide with 3 columns gives
            // 360, passed to Fresco as resize options.
            scaledDraweeViewSize = widthPixels / columnCount;

            // Shared layout for the skin image: 96dp square, 15dp top margin, centred
            // horizontally.
            mDefaultImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();
        }

        /**
         * Returns the wrapped drawable carrying the tint; callers must set the returned drawable
         * back on the view for the tint to show.
         */
        public Drawable setTint(Drawable d, int color) {
            Drawable compatDr = DrawableCompat.wrap(d);

            DrawableCompat.setTint(compatDr, color);

            return compatDr;
        }

        /**
         * Fresco postprocessor that turns a downloaded skin texture into a square, shadowed
         * thumbnail. The skin type passed in is handed to BitmapUtils.MakeThumbnailImage.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String key;
            private String type;

            public OperationPostprocessor(String type, String key) {
                this.type = type;
                this.key = key;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {

                // The cache key is just the image URI string. Type is not part of it, so two
                // requests for the same URL with different types share one cached processed
                // result.
                return new SimpleCacheKey(this.key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                //dp
                int size = (int)(33 * ResolutionUtils.getDensity(getContext()));
                // Target size is 33dp in pixels, never below 99. Example: density 2.0 gives 66,
                // raised to 99; density 4.0 gives 132.
                size = size < 99 ? 99 : size;

                Bitmap src = BitmapUtils.MakeThumbnailImage(sourceBitmap, type, true, true);
                // Filtering is off, so scaling picks nearest pixels and keeps hard pixel edges.
                src = Bitmap.createScaledBitmap(src, size, size, false);
                src = BitmapUtils.addShadow(src, src.getHeight(), src.getWidth(), Color.GRAY, 1, 1, 1);

                // The result is copied into a bitmap from Fresco's factory so the pipeline owns
                // and can recycle the returned memory.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(src.getWidth(), src.getHeight());

                try {
                    Bitmap destBitmap = bitmapRef.get();
                    destBitmap.setHasAlpha(true);

                    // Copies pixel by pixel from the processed bitmap, including alpha, since
                    // destBitmap was marked as having alpha.
                    for(int x = 0; x < src.getWidth(); x++) {
                        for(int y = 0; y < src.getHeight(); y++) {
                            destBitmap.setPixel(x, y, src.getPixel(x, y));
                        }
                    }

                    // The clone is what the caller receives. The finally block then closes this
                    // method's own reference, so the clone remains the only owner of the bitmap.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {

                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }

        private int mColumnCount;
        private int scaledDraweeViewSize;
        RelativeLayout.LayoutParams mDefaultImageParams;

        /**
         * Ad rows get a new view each time. Skin rows are bound through a ViewHolder kept as the
         * row's tag, and views are recycled, so every visibility and background is reset before
         * binding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap item = (HashMap)getItem(position);

            if (item.get("TYPE").toString().equals("ADS")) {
                //AdmobNative

                if (item.containsKey("ADMOB_NATIVE") && ((Boolean)item.get("ADMOB_NATIVE")) == true) {
                    // An ad flagged as an AdMob, StartApp or InMobi native ad gets its view from
                    // AdsManager, checked in that order. Any other ad row uses the fallback layout
                    // below.
                    return AdsManager.instance().populateAdmobNativeView(0, parent, item.get("ADMOB_ITEM"));
                } else if (item.containsKey("STARTAPP_NATIVE") && ((Boolean)item.get("STARTAPP_NATIVE")) == true) {
                    return AdsManager.instance().populateStartAppNativeView(0, parent, item.get("STARTAPP_ITEM"));
                } else  if (item.containsKey("INMOBI_NATIVE") && ((Boolean)item.get("INMOBI_NATIVE")) == true) {
                    return AdsManager.instance().populateInmobiNativeView(0, parent, item.get("INMOBI_ITEM"));
                }

                // The fallback ad row is inflated without a tag. When it is later passed in as
                // convertView, the tag check below forces a new skin row.
                LayoutInflater layout = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = layout.inflate(R.layout.item_skin, parent, false);

                SimpleDraweeView image = (SimpleDraweeView) row.findViewById(R.id.item_skin_image);
                TextView title = (TextView) row.findViewById(R.id.item_skin_text);
                View container = row.findViewById(R.id.top_layer);
                ImageView checker = (ImageView) row.findViewById(R.id.item_skin_edit_checker);
                LinearLayout commLayer = (LinearLayout) row.findViewById(R.id.item_skin_comm_layer);
                commLayer.setVisibility(View.GONE);
                checker.setVisibility(View.GONE);

                AutofitTextView tvCta = (AutofitTextView)row.findViewById(R.id.ads_cta);
                SimpleDraweeView ivAds = (SimpleDraweeView) row.findViewById(R.id.ads_img);
                TextView adsSponsored = (TextView) row.findViewById(R.id.ads_sponsored);

                tvCta.setVisibility(View.GONE);
                ivAds.setVisibility(View.GONE);
                adsSponsored.setVisibility(View.GONE);

                View adsContainer = row.findViewById(R.id.container);

                image.setImageURI(Uri.parse((String) item.get("URL")));
                image.setLayoutParams(mDefaultImageParams);
                checker.setVisibility(View.GONE);

                // The call-to-action background is tinted a fixed colour and set back, because
                // setTint returns a wrapped drawable.
                int colorTint = Color.parseColor("#6acbde");
                Drawable drawable = tvCta.getBackground();
                drawable = setTint(drawable, colorTint);
                tvCta.setBackground(drawable);

                // Facebook native ads show their CTA text, the ad-choices icon when given and the
                // sponsored label. The CTA is set invisible rather than gone, so the layout keeps
                // its space.
                if (item.containsKey("FACEBOOK_NATIVE") && ((Boolean)item.get("FACEBOOK_NATIVE")) == true) {
                    if (item.containsKey("CTA")) {
                        tvCta.setVisibility(View.VISIBLE);
                        tvCta.setText((String)item.get("CTA"));
                    } else {
                        tvCta.setVisibility(View.INVISIBLE);
                    }
                    //FBAdChoicesLayout
                    if (item.containsKey("CHOICE_ICON")) {
                        ivAds.setVisibility(View.VISIBLE);
                        ivAds.setImageURI(Uri.parse((String)item.get("CHOICE_ICON")));
                    } else {
                        ivAds.setVisibility(View.GONE);
                    }

                    //Sponsored
                    adsSponsored.setVisibility(View.VISIBLE);
                } else {
                    // Other ads hide the sponsored label and icon. The CTA shows only when its
                    // text is non-empty; an empty CTA stays invisible.
                    adsSponsored.setVisibility(View.GONE);

                    if (item.containsKey("CTA")) {

                        tvCta.setVisibility(View.VISIBLE);
                        tvCta.setText(String.valueOf(item.get("CTA")));
                        if (tvCta.getText().length() == 0) tvCta.setVisibility(View.INVISIBLE);
                    } else {
                        tvCta.setVisibility(View.INVISIBLE);
                    }
                    //No Image..
                    ivAds.setVisibility(View.GONE);
                }

                // The title is set or cleared explicitly so a fallback ad row never shows text it
                // does not have.
                if (item.containsKey("TITLE")) {
                    title.setText((String) item.get("TITLE"));
                } else {
                    title.setText(null);
                }

                commLayer.setVisibility(View.GONE);
                return row;
            } else

            if (convertView == null || convertView.getTag() == null) {
                // Created when there is no view to reuse, or when the view to reuse has no
                // ViewHolder tag.
                LayoutInflater layout = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layout.inflate(R.layout.item_skin, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.item_skin_image);
                holder.title = (TextView) convertView.findViewById(R.id.item_skin_text);
                holder.checker = (ImageView) convertView.findViewById(R.id.item_skin_edit_checker);
                holder.commLayer = (LinearLayout) convertView.findViewById(R.id.item_skin_comm_layer);
                holder.like = (AutofitTextView) convertView.findViewById(R.id.item_skin_like_count);
                holder.comment = (AutofitTextView) convertView.findViewById(R.id.item_skin_comment_count);

                holder.commLayer.setVisibility(View.GONE);
                holder.checker.setVisibility(View.GONE);

                holder.tvCta = (AutofitTextView)convertView.findViewById(R.id.ads_cta);
                holder.ivAds = (SimpleDraweeView) convertView.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) convertView.findViewById(R.id.ads_sponsored);

                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);
                holder.adsSponsored.setVisibility(View.GONE);

                holder.container = convertView.findViewById(R.id.container);

                convertView.setTag(holder);
            }

            // The bound size is checked against mItemList, not against the adapter's copy. While
            // mItemList has been cleared for a refresh and the old copy is still shown, such rows
            // are returned without rebinding.
            if (mItemList.size() <= position == true) return convertView;

            ViewHolder holder = (ViewHolder) convertView.getTag();
            SimpleDraweeView image = holder.image;
            TextView title = holder.title;
            // Background, counts layer and ad widgets are reset on every bind, because a recycled
            // view may have shown another row.
            holder.container.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_five));
            holder.commLayer.setVisibility(View.VISIBLE);

            // Below Lollipop the title view also carries the row map as its tag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                title.setTag(item);
            }

            holder.adsSponsored.setVisibility(View.GONE);
            holder.tvCta.setVisibility(View.GONE);
            holder.ivAds.setVisibility(View.GONE);

            // A new listener per bind captures this row's map, so a recycled view opens the item
            // it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        actionItemClicked(item);
                    } else {
                        actionItemClicked(item);
                    }

                }
            });

            image.setLayoutParams(mDefaultImageParams);

            // A local PATH wins over a URL. Parsed rows carry URL and TYPE, so their thumbnails
            // use ALEX or STEVE; a row without TYPE is treated as STEVE.
            if (item.containsKey("PATH") == true) setImageWithInfo(image, item, item.get("PATH").toString(), String.valueOf(item.get("TYPE")));
            else if (item.containsKey("URL") == true) {

                if (item.containsKey("TYPE") ) {
                    setImageWithInfo(image, item, item.get("URL").toString(), String.valueOf(item.get("TYPE")));
                } else {
                    setImageWithInfo(image, item, item.get("URL").toString(), "STEVE");
                }
            }
            if (item.containsKey("TITLE") == true) {
                // "<" is escaped before Html.fromHtml. Tags in a title then show as literal text,
                // while entities such as &amp; are still decoded.
                title.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
            } else {
                // Cleared rather than left alone so a recycled view does not keep a previous
                // title.
                title.setText("");
            }
            // Parsed rows store likes and comments as Integer, which is what the int cast expects;
            // CommUtils formats them for display.
            if (item.containsKey("COMMENTS") == true) {
                holder.comment.setText(CommUtils.getCountString((int) item.get("COMMENTS"), true));
            }
            if (item.containsKey("LIKES") == true) {
                holder.like.setText(CommUtils.getCountString((int) item.get("LIKES"), true));
            }

            return convertView;
        }

        /**
         * Sets the plain URI first, then replaces the controller with one whose request resizes to
         * scaledDraweeViewSize and runs OperationPostprocessor.
         */
        private void setImageWithInfo (SimpleDraweeView draweeView, final HashMap item, final String source, final String type) {

            Uri uri = Uri.parse(source);

            draweeView.setImageURI(uri);

            BasePostprocessor operation = new OperationPostprocessor(type, uri.toString());

            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(operation)
                    .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                    .build();
            // Passing the old controller lets Fresco reuse it when the view is recycled, instead
            // of building a new one for every bind.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                    .setOldController(draweeView.getController()).build();
            draweeView.setController(controller);
            // The row map is kept on the image view as its tag.
            draweeView.setTag(item);
        }
    }

    /**
     * Child views of one item_skin row, found once at inflation and stored as the row's tag, so
     * later binds skip the view lookups.
     */
    static class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public View container;
        public ImageView checker;
        public LinearLayout commLayer;
        public AutofitTextView like;
        public AutofitTextView comment;
        public AutofitTextView tvCta;
        public SimpleDraweeView ivAds;
        public TextView adsSponsored;
    }
}
