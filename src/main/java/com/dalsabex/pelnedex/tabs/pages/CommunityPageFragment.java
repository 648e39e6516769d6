/*
 * Shows a grid of community skins for one tab (popular, recent or feeds), or for the report
 * activity's list. It loads pages from NetworkManager.GetCommunitySkins, adds more at the bottom
 * and reloads on pull-to-refresh. RefreshListData runs the request on a background thread; the
 * callback updates the paging state, turns each JSON skin into a HashMap row and posts the rows to
 * the main thread. There they are appended to mItemList, and RefreshList inserts a native ad in
 * non-pro builds, pushes a copy to SkinGridAdapter, updates the empty message and stops the
 * spinners. onViewCreated must pick the page position and request type before any load runs.
 */
package com.dalsabex.pelnedex.tabs.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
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

/**
 * Community Fragment to show skin list
 */
public class CommunityPageFragment extends Fragment {
    private Context mContext;
    /**
     * Value of firstVisibleItem + visibleItemCount the last time the bottom was reached. It stops
     * one bottom position from starting repeated loads and is reset to 0 when the list is
     * reloaded.
     */
    private int mPreLast;
    /**
     * Paging cursor sent with each request. For POPULAR it is rebuilt as the count of skins
     * received so far; for the other types it is the cursor returned by the server, and null asks
     * for the first page.
     */
    private String mFrontCursor;
    /**
     * Count of popular skins returned by the server so far, including any that were dropped by the
     * content filter. It is used as the next offset.
     */
    private int mPopularSkinCount;
    private GridViewWithHeaderAndFooter mGridView;
    private SwipeRefreshLayout mRefresh;
    private AVLoadingIndicatorView mFooterLoadingView;
    private String mDownloadUrlString;
    /**
     * True when the last response carried a non-empty cursor. Only then does reaching the bottom
     * of the grid request another page.
     */
    private boolean mLoadMore;
    /**
     * Set when a request starts and cleared on the main thread when its result or failure arrives.
     * setUserVisibleHint checks it to avoid starting a second load while the list is still empty.
     */
    private boolean mLoading;
    /**
     * Master list of rows: skins from the server plus at most the inserted ad maps. The adapter
     * never holds this list itself, only copies made when the grid is refreshed.
     */
    private ArrayList<HashMap> mItemList;
    private SkinGridAdapter mGridViewAdapter;
    /**
     * Stays -1 until onViewCreated. Then 0 means popular, 1 recent and 2 feeds, and the value also
     * picks row colours, ad placement and empty-result messages.
     */
    private int mPagePosition = -1;
    /**
     * Stays null when mPagePosition is not 0, 1 or 2; that null is then passed on as the request
     * type.
     */
    private NetworkManager.COMM_TYPE mCommSkinType;
    private String mUserName;
    /**
     * Page position given through setType; it is only used when the host is the report activity.
     */
    private int mType;
    private int retryCount = 0;

    /**
     * Last visibility reported by the pager. setFilter uses it to decide whether to reload now or
     * defer the reload.
     */
    private boolean bVisiblePage;
    /**
     * Index in mItemList where the last ad was inserted, or -1 after a reset. checkNativeAds uses
     * it to avoid stacking ads into the same page.
     */
    private int lastAdInsertedIdx = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_page_community_skins, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for InitUI and checkNativeAds, which read preferences, layouts and column counts
        // through it.
        mContext = getContext();

        if (getActivity() instanceof CommunityReportSkinListActivity) {
            // report list uses the type set by setType
            mPagePosition = mType;
            // The report activity has no pager arguments, so the position comes from setType,
            // which must be called before this point.
            Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments());
        }
        else {
            // With the featured segment enabled, one is subtracted from the pager position: pager
            // position 1 becomes 0 (popular), and pager position 0 becomes -1, which matches no
            // case below.
            if (mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                mPagePosition = FragmentPagerItem.getPosition(getArguments()) - 1;
            }
            else {
                mPagePosition = FragmentPagerItem.getPosition(getArguments());
            }
            Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments() + " :: " + getActivity());
        }
        // Positions outside 0 to 2 leave mCommSkinType unset.
        switch (mPagePosition) {
            case 0:
                mCommSkinType = NetworkManager.COMM_TYPE.POPULAR;
                break;
            case 1:
                mCommSkinType = NetworkManager.COMM_TYPE.RECENT;
                break;
            case 2:
                mCommSkinType = NetworkManager.COMM_TYPE.FEEDS;
                break;
        }

        // Must run after the position is known and before any load, because it creates mItemList,
        // the adapter and the main-thread handler that loads depend on.
        InitUI();

        // The report list loads immediately. Main-activity tabs wait for setUserVisibleHint,
        // setFilter or InitDatas, unless they were opened to save a skin into the wardrobe.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            RefreshAllDatas();
        }
        else {
            // load right away when opened for saving to the wardrobe
            try {
                // A missing arguments bundle throws here; the exception is caught and printed, and
                // no load starts.
                boolean toSave = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);
                if (toSave){
                    RefreshAllDatas();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only takes effect when called before onViewCreated and when the host is the report activity.
     */
    public void setType(int type) {
        mType = type;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (bVisiblePage != isVisibleToUser){
            bVisiblePage = isVisibleToUser;
        }

        Logger.W(Logger.getTag(), "UserVisibleHint " + mPagePosition + " :: " + isVisibleToUser + " :: " + isAdded() + " :: " + isResumed() + " :: " + bVisiblePage + " :: needRefresh " + bNeedRefresh);

        if (bVisiblePage && bNeedRefresh) {
            RefreshAllDatas();
        }
        else if (bVisiblePage) {
            // check when empty data
            if (mItemList != null && mItemList.size() == 0 && !mLoading) {
                RefreshListData();
            }

            if (!Constants.PRO_VERSION) {
                checkNativeAds();
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    private Handler guiThreadHandler;

    private void InitUI() {
        // Network callbacks arrive on other threads; every UI change from them goes through this
        // main-looper handler.
        guiThreadHandler = new Handler(Looper.getMainLooper());

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);

        mGridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);

        // The adapter is given this same list at construction. Every later update hands the
        // adapter a fresh copy through set.
        mItemList = new ArrayList<>();

        // Also passed to the adapter, which divides the screen width by it to size thumbnail
        // decodes.
        int columnCount = Application.getColumnCount(getContext());

        // add footer
        View footer = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null);
        mFooterLoadingView = footer.findViewById(R.id.load_more_progress);
        float height = getResources().getDimension(R.dimen.load_more_height_big);
        footer.findViewById(R.id.footer).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height));
        // The footer row holds the load-more spinner and is added as not selectable, so tapping it
        // does nothing.
        mGridView.addFooterView(footer, null, false);

        mGridView.setNumColumns(columnCount);

        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, columnCount);
        mGridView.setAdapter(mGridViewAdapter);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only while the first row is at the very top. Anywhere
                // else, a downward drag scrolls the grid instead.
                if (absListView.getChildAt(0) != null) {
                    mRefresh.setEnabled((firstVisibleItem == 0 && absListView.getChildAt(0).getTop() >= 0));
                }

                int lastItem = firstVisibleItem + visibleItemCount;
                // Fires once per bottom position. For example, with firstVisibleItem 20, 12
                // visible and 32 total, lastItem is 32 and a page is requested; mPreLast becomes
                // 32, so further scroll events at that bottom are ignored until new rows raise the
                // total.
                if (lastItem == totalItemCount && mPreLast != lastItem) {
                    Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore);
                    if (mLoadMore) {
                        RefreshListData();
                    }

                    // Updated even when no load is allowed. After a failed request the same bottom
                    // does not trigger again until the total count changes.
                    mPreLast = lastItem;
                }
            }
        });

        // Read once here and sent as the user name with every request from this page.
        mUserName = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_COMMUNITY_USER_NAME", null);
    }

    /**
     * Public hook for the host to recheck the ad when the tab is selected; pro builds skip it.
     */
    public void CheckNativeAdsWhenTab() {
        if (!Constants.PRO_VERSION) {
            checkNativeAds();
        }
    }

    /**
     * Hands the adapter a copy, so later add or clear calls on mItemList do not reach the grid
     * until the next set. The copy is shallow, so the row maps are shared.
     */
    private void refreshList() {
        if (mGridViewAdapter != null) {
            ArrayList<HashMap> tempList = new ArrayList<>();
            tempList.addAll(mItemList);

            mGridViewAdapter.set(tempList);
            mGridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inserts at most one ad per page of about 30 rows into mItemList, then pushes the list to the
     * adapter. Most early returns still refresh the grid, but the empty-list and
     * ad-already-present cases do not.
     */
    private void checkNativeAds() {
        if (Constants.PRO_VERSION) {
            refreshList();
            return;
        }

        // With no rows there is nothing to place an ad among, and the adapter is left as it is.
        if (mItemList == null || mItemList.size() == 0) {
            return;
        }

        // check position
        if (lastAdInsertedIdx > (mItemList.size() - 30)) {
            // RefreshAllDatas does not clear lastAdInsertedIdx, so after a reload that returns
            // exactly 30 rows an old index can remain. Resetting it here lets a fresh ad be
            // inserted.
            if (mItemList.size() == 30) {
                lastAdInsertedIdx = -1;
            }
            else if (lastAdInsertedIdx >= 0) {
                // Ads was added exist..
                if (mItemList.size() < 30) {
                    // On a first page shorter than 30 rows, an ad row already in the list ends the
                    // check without pushing the list to the adapter.
                    for (Object obj : mItemList) {
                        if (obj instanceof HashMap) {
                            if (((HashMap) obj).containsKey("TYPE") && ((HashMap) obj).get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                Logger.W(Logger.getTag(), "Ads Inserted at pass because exist checked " + mPagePosition);
                                return;
                            }
                        }
                    }
                }

                refreshList();

                Logger.W(Logger.getTag(), "Ads Inserted at pass because exist " + mPagePosition);
                return;
            }
        }

        // just get ads.
        HashMap adsInfo = AdsManager.instance().GetNativeAdsInfo();

        // With no ad available the rows are still shown, just without an ad.
        if (adsInfo == null) {
            Logger.W(Logger.getTag(), "Ads empty..");
            refreshList();

            return;
        }
        else {
            retryCount = 0;
        }

        // get random position
        if (mItemList.size() > 0 && mItemList.size() <= 30) {
            lastAdInsertedIdx = -1;
        }

        // Ads are placed among the last 30 items. With 75 items nextIndex is 0..29, so the ad
        // lands at 45..74. With 20 items, max(0, -10) is 0 and the position is 0..19. The bound
        // passed to nextInt is positive here because an empty list returned earlier.
        int nextIndex = (new Random(System.currentTimeMillis())).nextInt(Math.min(30, mItemList.size()));
        int adsPosition = Math.max(0, mItemList.size() - 30) + nextIndex;

        // On the popular page the first rows get highlight colours, so the ad is kept out of the
        // first two rows. With 3 columns, popSourceIdx is 6, and a pick of 4 is moved to 6 + 0..2,
        // which is the third row.
        if (mPagePosition == 0) {
            // check popular column
            int columnCount = Application.getColumnCount(mContext);
            int popSourceIdx = (columnCount * 2);
            if (adsPosition < popSourceIdx) {
                adsPosition = popSourceIdx + (new Random(System.currentTimeMillis())).nextInt(columnCount);

            }
        }

        Logger.W(Logger.getTag(), "Ads Inserted at select : " + adsPosition);
        // Keeps the index inside the list, which puts the ad just before the last row. For
        // example, 5 rows with a pick of 7 becomes index 4.
        if (mItemList.size() <= adsPosition) {
            adsPosition = mItemList.size() - 1;
        }

        // On a first page the ad is pulled into the first screen: 3 rows in portrait or 2 in
        // landscape. With 3 columns in portrait the limit is 9, so a pick of 15 is redrawn from
        // 0..8; a pick of exactly 9 is kept. This can undo the popular-row adjustment above.
        if (mItemList.size() <= 30) {
            // check startPosition..
            int columnCount = Application.getColumnCount(getContext());
            int viewItemCount = columnCount * (Application.isLandscape(mContext) ? 2 : 3);

            if (adsPosition > viewItemCount) {
                adsPosition = (new Random(System.currentTimeMillis())).nextInt(Math.min(viewItemCount, mItemList.size()));
            }
        }

        Logger.W(Logger.getTag(), "Ads Inserted at " + adsPosition + " total : " + mItemList.size() + " screenViewCount :  : " + lastAdInsertedIdx);

        mItemList.add(adsPosition, adsInfo);
        // Remembered so that later calls, such as tab switches, do not insert a second ad into the
        // same page.
        lastAdInsertedIdx = adsPosition;

        if (mGridViewAdapter != null) {
            ArrayList<HashMap> tempList = new ArrayList<>();
            tempList.addAll(mItemList);

            mGridViewAdapter.set(tempList);
            mGridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refresh all data
     */
    public void RefreshAllDatas() {
        mPopularSkinCount = 0;
        mFrontCursor = null;
        mPreLast = 0;
        if (mItemList != null) {
            mItemList.clear();
        }
        else {
            mItemList = new ArrayList<>();
        }

        // Pushing the empty copy makes the old rows disappear before the new request returns.
        if (mGridViewAdapter != null) {
            ArrayList<HashMap> tempList = new ArrayList<>();
            tempList.addAll(mItemList);

            mGridViewAdapter.set(tempList);
            mGridViewAdapter.notifyDataSetChanged();
        }

        RefreshListData();

        if (bNeedRefresh) {
            bNeedRefresh = false;
        }
    }

    /**
     * Only the popular page preloads when the host calls this; the other positions do nothing.
     */
    public void InitDatas() {
        if (mPagePosition == 0) {
            RefreshListData();
        }
    }

    /**
     * Refresh List of skins
     */
    private void RefreshListData() {
        // Feeds need a community login. Without one, the spinners stop and checkEmptyResult shows
        // the login-first message instead of sending a request.
        if (mCommSkinType == NetworkManager.COMM_TYPE.FEEDS && !NetworkManager.instance().isValidCommunityLogIn()) {
            disableRefresh();
            checkEmptyResult();
            return;
        }

        // Shows the footer spinner while the request is in flight.
        checkLoadMore(true);
        mLoading = true;

        // The request is started off the main thread. The completion callback changes the paging
        // state and posts the new items to the main thread, which adds them to mItemList and calls
        // RefreshList.
        new Thread() {
            @Override
            public void run() {
                if (mCommSkinType == NetworkManager.COMM_TYPE.POPULAR) {
                    // The popular request pages by offset. After two full pages of 30 skins the
                    // value sent is "60".
                    mFrontCursor = String.valueOf(mPopularSkinCount);
                }

                // 0 means no height filter. A filter that starts with "128" requests 128 and any
                // other non-null filter requests 64.
                int skinHeight = 0;
                Logger.W(Logger.getTag(), "GetCommunitySkins filter : " + mFilter);
                if (mFilter != null) {
                    if (mFilter.startsWith("128")) {
                        skinHeight = 128;
                    }
                    else {
                        skinHeight = 64;
                    }
                }

                NetworkManager.instance().GetCommunitySkins(null, mUserName, mCommSkinType, skinHeight, mFrontCursor, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean success, JSONObject object) {
                        // On failure the footer is hidden and the pull spinner stops. mLoadMore
                        // keeps its old value and no rows are added.
                        if (!success) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLoading = false;
                                    checkLoadMore(false);
                                }
                            });
                            disableRefresh();
                            return;
                        }

                        Logger.W(Logger.getTag(), "Get Skin result  : " + object);

                        JSONArray skins = null;
                        final ArrayList<HashMap> newItems = new ArrayList<>();
                        try {
                            skins = object.getJSONArray("data");
                            // A missing or empty cursor is normalised to null, and null ends
                            // paging below.
                            String cursor = object.optString("cursor");
                            if (cursor == null || cursor.length() == 0) {
                                cursor = null;
                            }

                            if (mCommSkinType == NetworkManager.COMM_TYPE.POPULAR) {
                                // Counts every skin returned, before filtering. For example, 30
                                // returned with 2 filtered out shows 28 rows but advances the
                                // offset by 30.
                                mPopularSkinCount += skins.length();

                            }
                            else {
                                // A null cursor here, together with mLoadMore becoming false,
                                // means the next request would start from the first page; only a
                                // full reload does that.
                                mFrontCursor = cursor;
                            }

                            // More pages are allowed only when the server returned a cursor.
                            mLoadMore = (cursor != null);

                            for (int i = 0; i < skins.length(); i++) {
                                HashMap item = new HashMap();

                                JSONObject skinInfo = skins.getJSONObject(i);

                                // arm3px selects the model: true maps to "ALEX" and false to
                                // "STEVE". The adapter passes this TYPE on to the thumbnail
                                // renderer.
                                boolean typeBool = skinInfo.getBoolean("arm3px");

                                String skinUrl = skinInfo.getString("url");
                                int likeCount = skinInfo.getInt("likes");
                                int commentCount = skinInfo.getInt("comments");
                                String communityId = skinInfo.getString("id");
                                String title = skinInfo.getString("title");


                                // Skins whose title or description CommUtils flags are skipped,
                                // but they are still counted in mPopularSkinCount.
                                if (CommUtils.isFiltered(title, skinInfo.optString("description"))) {
                                    continue;
                                }

                                item.put("ID", communityId);
                                item.put("TYPE", typeBool ? "ALEX" : "STEVE");
                                item.put("URL", skinUrl);
                                item.put("LIKES", likeCount);
                                item.put("COMMENTS", commentCount);
                                item.put("TITLE", title);
                                newItems.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // mItemList is only changed on the main thread; this post adds the page
                        // and then runs the display steps.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoading = false;
                                mItemList.addAll(newItems);
                                RefreshList();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the empty-result message when no rows remain, or when the only row has an "ADS" key;
     * otherwise it hides the message. It ends by hiding the footer spinner.
     */
    private void checkEmptyResult() {
        if (getView() == null) {
            return;
        }

        Logger.W(Logger.getTag(), "Empty Check.. " + ((mItemList == null) ? "NULL" : mItemList.size()));
        if (mItemList != null && (mItemList.size() == 0 || (mItemList.size() == 1 && mItemList.get(0).containsKey("ADS")))) {
            TextView textView = getView().findViewById(R.id.empty_result_message);
            textView.setVisibility(View.VISIBLE);

            String msg = getString(R.string.empty_result_feeds);
            // Popular and recent pages share the search message. Feeds uses its own message,
            // switched to login-first when the user is not logged in, and any other position keeps
            // the feeds message.
            if (mPagePosition == 0) {
                msg = getString(R.string.empty_result_search_skin);
            }
            else if (mPagePosition == 1) {
                msg = getString(R.string.empty_result_search_skin);
            }
            else if (mPagePosition == 2) {
                msg = getString(R.string.empty_result_feeds);

                // check login
                try {
                    if (!NetworkManager.instance().isValidCommunityLogIn()) {
                        msg = getString(R.string.community_login_first_message);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            textView.setText(msg);

            // When a single row was treated as empty, it is removed and the grid is emptied.
            if (mItemList.size() == 1) {
                mItemList.clear();
                if (mGridViewAdapter != null) {
                    ArrayList<HashMap> tempList = new ArrayList<>();
                    tempList.addAll(mItemList);

                    mGridViewAdapter.set(tempList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        }
        else {
            if (getView() != null) {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            }
        }

        // check footer
        checkLoadMore(false);
    }

    /**
     * Changes the footer spinner's visibility only when it differs from the requested state.
     * Before InitUI the spinner is null and nothing happens.
     */
    private void checkLoadMore(boolean on) {
        if (mFooterLoadingView == null) {
            return;
        }

        if (!on && mFooterLoadingView.getVisibility() != View.GONE) {
            mFooterLoadingView.setVisibility(View.GONE);
        }
        else if (on && mFooterLoadingView.getVisibility() != View.VISIBLE) {
            mFooterLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also called from the network callback thread, so the spinner change is posted to the main
     * thread and skipped once the fragment has left its activity.
     */
    private void disableRefresh() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (mRefresh != null && mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Unlike refreshList, which only copies rows into the adapter, this runs the full post-load
     * sequence on the main thread. The ad is inserted before the empty check so the copy handed to
     * the grid includes it.
     */
    private void RefreshList() {
        if (getActivity() == null) {
            return;
        }

        // must main thread..
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mGridViewAdapter != null) {
                    if (getActivity() == null) {
                        return;
                    }

                    checkNativeAds();

                    checkEmptyResult();

                    disableRefresh();
                }
            }
        });
    }

    /**
     * Opens the skin viewer only inside MainActivity. When the page was opened to save into the
     * wardrobe, the viewer receives a copy whose title has DatabaseManager's prefix applied, and
     * it replaces the current sub-fragment instead of being stacked.
     */
    private void OpenViewer(Map item) {
        if (getActivity() instanceof MainActivity) {
            boolean isFromWardrobe = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);
            if (isFromWardrobe) {
                // set unique title to save favorite..
                String title  = String.valueOf(item.get("TITLE"));
                String saveTitle = DatabaseManager.instance().GetTitleSaveWithPrefix(title);

                // Copying keeps the grid row's own title unchanged.
                HashMap target = new HashMap();
                target.putAll(item);
                target.put("TITLE", saveTitle);

                ViewerSkinsFragment editorFragment = ViewerSkinsFragment.newInstance(target, "FROM_COMMUNITY", true);

                ((MainActivity) getActivity()).AddSubFragmentAfterPop(editorFragment);
            }
            else {
                ViewerSkinsFragment editorFragment = ViewerSkinsFragment.newInstance(item, "FROM_COMMUNITY", false);

                ((MainActivity) getActivity()).AddSubFragment(editorFragment);
            }
        }
    }

    ////////////////////////// Refresh handling ////////////////////////////////////

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // After a 1000 ms delay the paging state is reset and mItemList is cleared. Unlike
            // RefreshAllDatas, the adapter is not emptied, so the old rows stay visible until the
            // new page arrives.
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // refresh start
                    mRefresh.setRefreshing(true);

                    // refresh List
                    mPopularSkinCount = 0;
                    mFrontCursor = null;

                    if (mItemList != null) {
                        mItemList.clear();
                    }
                    else {
                        mItemList = new ArrayList<>();
                    }

                    mPreLast = 0;

                    RefreshListData();
                }
            }, 1000);
        }
    };

    /**
     * Every row must have a TYPE value, or the toString call throws. Ad rows are ignored, the
     * report activity gets the row map back, and other hosts open the viewer.
     */
    protected void actionItemClicked(Map item) {
        if (item.get("TYPE").toString().equals("ADS")) {
            // ads clicks are not handled here
            Logger.W(Logger.getTag(), "Clicked.. Ads");

            return;
        }

        if (getActivity() instanceof CommunityReportSkinListActivity) {
            ((CommunityReportSkinListActivity) getActivity()).returnSkinResult(item);
        }
        else {
            OpenViewer(item);
        }
    }

    /**
     * Adapter of Skin GridView
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        /**
         * Width of one grid column in pixels, for example 1080 / 3 = 360. It is used as the Fresco
         * resize target, so thumbnails are decoded near cell size.
         */
        private int scaledDraweeViewSize;

        /**
         * One shared instance, 96 dp square with a 15 dp top margin and centred horizontally, is
         * assigned to every skin image view.
         */
        RelativeLayout.LayoutParams mDefaultImageParams;

        /**
         * On the popular page, rows 0, 1 and 2 each get a cell colour and a matching colour for
         * the counts strip; all other rows use the default pair.
         */
        private int mPopularBgColor1;
        private int mPopularBgColor1Sub;

        private int mPopularBgColor2;
        private int mPopularBgColor2Sub;

        private int mPopularBgColor3;
        private int mPopularBgColor3Sub;

        private int mDefaultBgColor;
        private int mDefaultBgColorSub;
        private int mCTABgColor;

        private int mColumnCount;

        public void refreshDatas(List<?> newList) {
            getItems().clear();
            set(newList);
            notifyDataSetChanged();
        }

        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);

            // Uses the adapter's getContext, the same context passed to the constructor.
            this.scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;

            mPopularBgColor1 = ContextCompat.getColor(context, R.color.light_khaki);
            mPopularBgColor1Sub = ContextCompat.getColor(context, R.color.light_sage);

            mPopularBgColor2 = ContextCompat.getColor(context, R.color.light_sage_four);
            mPopularBgColor2Sub = ContextCompat.getColor(context, R.color.light_sage_two);

            mPopularBgColor3 = ContextCompat.getColor(context, R.color.light_sage_three);
            mPopularBgColor3Sub = ContextCompat.getColor(context, R.color.beige_four);

            mDefaultBgColor = ContextCompat.getColor(context, R.color.white_five);
            mDefaultBgColorSub = ContextCompat.getColor(context, R.color.white_four);

            mCTABgColor = Color.parseColor("#6acbde");

            mColumnCount = columnCount;

            // dpToPx converts the 96 dp and 15 dp sizes to pixels for this screen.
            mDefaultImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Fresco postprocessor that turns a downloaded skin texture into a shadowed thumbnail. Its
         * cache key holds only the URL, so two requests for the same URL share one processed
         * result whatever their type.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String type;
            private String key;

            public OperationPostprocessor(String sType, String url) {
                type = sType;
                key = url;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap bitmap, PlatformBitmapFactory platformBitmapFactory) {
                // do operation
                int minSize = 99;
                // Target size is 33 dp in pixels with a floor of 99 px. At density 2 the result is
                // 66, raised to 99; at density 4 it is 132.
                int shadowSize = (int) (33 * ResolutionUtils.getDensity(getContext()));
                if (shadowSize < minSize) {
                    shadowSize = minSize;
                }

                // Renders the thumbnail for the ALEX or STEVE model given in type.
                Bitmap finalBitmap = BitmapUtils.MakeThumbnailImage(bitmap, type, true, true);
                // filter is false, so scaling uses nearest-neighbour sampling and pixel edges stay
                // sharp instead of being blurred.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, shadowSize, shadowSize, false);

                // create shadow
                Bitmap shadowBitmap = BitmapUtils.addShadow(scaledBitmap, scaledBitmap.getHeight(), scaledBitmap.getWidth(), Color.GRAY, 1, 1.0f, 1.0f);

                // Fresco allocates the output bitmap and owns it; the shadowed image is copied
                // into it one pixel at a time.
                CloseableReference<Bitmap> bitmapRef = platformBitmapFactory.createBitmap(shadowBitmap.getWidth(), shadowBitmap.getHeight());

                try {
                    Bitmap destBitmap = bitmapRef.get();
                    destBitmap.setHasAlpha(true);
                    for (int x = 0; x < shadowBitmap.getWidth(); x++) {
                        for (int y = 0; y < shadowBitmap.getHeight(); y++) {
                            destBitmap.setPixel(x, y, shadowBitmap.getPixel(x, y));
                        }
                    }

                    // The clone gives Fresco its own reference. The finally block releases the
                    // local one, so the bitmap lives until Fresco closes the clone.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap item = (HashMap) getItem(position);
            if (item.get("TYPE").toString().equals("ADS")) {
                // Ads
                if (item.containsKey("ADMOB_NATIVE") && ((Boolean) item.get("ADMOB_NATIVE"))) {
                    return AdsManager.instance().populateAdmobNativeView(0, parent, item.get("ADMOB_ITEM"));
                }
                else if (item.containsKey("STARTAPP_NATIVE") && ((Boolean) item.get("STARTAPP_NATIVE"))) {
                    return AdsManager.instance().populateStartAppNativeView(0, parent, item.get("STARTAPP_ITEM"));
                }
                else if (item.containsKey("INMOBI_NATIVE") && ((Boolean)item.get("INMOBI_NATIVE"))) {
                    return AdsManager.instance().populateInmobiNativeView(0, parent, item.get("INMOBI_ITEM"));
                }

                // The fallback ad cell reuses the skin layout with the counts strip and checker
                // hidden. It is inflated fresh each time and gets no tag.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.item_skin, parent, false);

                SimpleDraweeView image = view.findViewById(R.id.item_skin_image);
                TextView title = view.findViewById(R.id.item_skin_text);
                ImageView checker = view.findViewById(R.id.item_skin_edit_checker);
                View container = view.findViewById(R.id.top_layer);
                LinearLayout commLayer = view.findViewById(R.id.item_skin_comm_layer);
                commLayer.setVisibility(View.GONE);

                checker.setVisibility(View.GONE);

                // ads components
                AutofitTextView tvCta = view.findViewById(R.id.ads_cta);
                SimpleDraweeView ivAds = view.findViewById(R.id.ads_img);
                TextView adsSponsored = view.findViewById(R.id.ads_sponsored);

                tvCta.setVisibility(View.GONE);
                ivAds.setVisibility(View.GONE);
                adsSponsored.setVisibility(View.GONE);

                // Backgrounds are set on the inner container, not on the top layer looked up
                // above.
                container = view.findViewById(R.id.container);

                image.setImageURI(Uri.parse((String) item.get("URL")));
                image.setLayoutParams(mDefaultImageParams);
                checker.setVisibility(View.GONE);

                tvCta.setBackground(BitmapUtils.setTint(tvCta.getBackground(), mCTABgColor));

                // bgColor
                if (mPagePosition == 0) {
                    if ((position / mColumnCount) == 0) {
                        container.setBackgroundColor(mPopularBgColor1);
                    }
                    else if ((position / mColumnCount) == 1) {
                        container.setBackgroundColor(mPopularBgColor2);
                    }
                    else if ((position / mColumnCount) == 2) {
                        container.setBackgroundColor(mPopularBgColor3);
                    }
                    else {
                        container.setBackgroundColor(mDefaultBgColor);
                    }
                }
                else {
                    container.setBackgroundColor(mDefaultBgColor);
                }

                // check FB native
                if (item.containsKey("FACEBOOK_NATIVE") && ((Boolean) item.get("FACEBOOK_NATIVE"))) {
                    // check FB
                    if (item.containsKey("CTA")) {
                        tvCta.setVisibility(View.VISIBLE);
                        tvCta.setText((String) item.get("CTA"));
                    }
                    else {
                        // INVISIBLE keeps the button's space so fallback ad cells keep the same
                        // layout.
                        tvCta.setVisibility(View.INVISIBLE);
                    }

                    if (item.containsKey("CHOICE_ICON")) {
                        ivAds.setVisibility(View.VISIBLE);
                        ivAds.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                    }
                    else {
                        ivAds.setVisibility(View.GONE);
                    }

                    adsSponsored.setVisibility(View.VISIBLE);
                }
                else {
                    adsSponsored.setVisibility(View.GONE);

                    if (item.containsKey("CTA")) {
                        tvCta.setVisibility(View.VISIBLE);
                        tvCta.setText(String.valueOf(item.get("CTA")));

                        // A CTA that converts to empty text is hidden but still takes up its
                        // space.
                        if (tvCta.getText().length() == 0) {
                            tvCta.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        tvCta.setVisibility(View.INVISIBLE);
                    }

                    ivAds.setVisibility(View.GONE);
                }

                if (item.containsKey("TITLE")) {
                    title.setText((String) item.get("TITLE"));
                }
                else {
                    title.setText(null);
                }

                commLayer.setVisibility(View.GONE);

                return view;
            }
            else {
                View cell;

                // Only cells tagged with a ViewHolder are reused. The fallback ad cell has no tag,
                // so it is never rebound as a skin.
                if (convertView == null || convertView.getTag() == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cell = inflater.inflate(R.layout.item_skin, parent, false);

                    // item skin
                    CommunityPageFragment.ViewHolder holder = new CommunityPageFragment.ViewHolder();

                    holder.image = cell.findViewById(R.id.item_skin_image);
                    holder.title = cell.findViewById(R.id.item_skin_text);
                    holder.checker = cell.findViewById(R.id.item_skin_edit_checker);
                    holder.commLayer = cell.findViewById(R.id.item_skin_comm_layer);
                    holder.like = cell.findViewById(R.id.item_skin_like_count);
                    holder.comment = cell.findViewById(R.id.item_skin_comment_count);

                    holder.commLayer.setVisibility(View.GONE);

                    holder.checker.setVisibility(View.GONE);

                    // ads components
                    holder.tvCta = cell.findViewById(R.id.ads_cta);
                    holder.ivAds = cell.findViewById(R.id.ads_img);
                    holder.adsSponsored = cell.findViewById(R.id.ads_sponsored);

                    holder.tvCta.setVisibility(View.GONE);
                    holder.ivAds.setVisibility(View.GONE);
                    holder.adsSponsored.setVisibility(View.GONE);

                    holder.container = cell.findViewById(R.id.container);

                    cell.setTag(holder);
                }
                else {
                    cell = convertView;
                }

                // check data exist.
                if (mItemList.size() <= position) {
                    return cell;
                }

                final CommunityPageFragment.ViewHolder holder = (CommunityPageFragment.ViewHolder) cell.getTag();

                final SimpleDraweeView image = holder.image;
                final TextView title = holder.title;
                View container = holder.container;

                container.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_five));
                holder.commLayer.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    title.setTag(item);
                }

                // bgColor
                if (mPagePosition == 0) {
                    if ((position / mColumnCount) == 0) {
                        container.setBackgroundColor(mPopularBgColor1);
                        holder.commLayer.setBackgroundColor(mPopularBgColor1Sub);
                    }
                    else if ((position / mColumnCount) == 1) {
                        container.setBackgroundColor(mPopularBgColor2);
                        holder.commLayer.setBackgroundColor(mPopularBgColor2Sub);
                    }
                    else if ((position / mColumnCount) == 2) {
                        container.setBackgroundColor(mPopularBgColor3);
                        holder.commLayer.setBackgroundColor(mPopularBgColor3Sub);
                    }
                    else {
                        container.setBackgroundColor(mDefaultBgColor);
                        holder.commLayer.setBackgroundColor(mDefaultBgColorSub);
                    }
                }
                else {
                    container.setBackgroundColor(mDefaultBgColor);
                    holder.commLayer.setBackgroundColor(mDefaultBgColorSub);
                }

                holder.adsSponsored.setVisibility(View.GONE);
                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);

                // action
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionItemClicked(item);
                    }
                });

                image.setLayoutParams(mDefaultImageParams);
                // A local PATH takes priority over URL, and a missing TYPE falls back to "STEVE".
                // With neither key the image view keeps what it showed before.
                if (item.containsKey("PATH")) {
                    setImageWithInfo(image, item, item.get("PATH").toString(), item.get("TYPE").toString());
                }
                else if (item.containsKey("URL")) {
                    if (item.containsKey("TYPE")) {
                        setImageWithInfo(image, item, item.get("URL").toString(), item.get("TYPE").toString());
                    }
                    else {
                        setImageWithInfo(image, item, item.get("URL").toString(), "STEVE");
                    }
                }

                if (item.containsKey("TITLE")) {
                    // Escaping "<" before Html.fromHtml keeps tags in user titles from being read
                    // as markup, while entities such as &amp; are still decoded.
                    title.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
                }
                else {
                    title.setText("");
                }

                if (item.containsKey("COMMENTS")) {
                    // The counts were stored as int values during parsing. When a key is missing,
                    // a recycled cell keeps the text of the row it showed before.
                    int count = (int) item.get("COMMENTS");
                    String countStr = CommUtils.getCountString(count, true);
                    holder.comment.setText(countStr);
                }

                if (item.containsKey("LIKES")) {
                    int count = (int) item.get("LIKES");
                    String countStr = CommUtils.getCountString(count, true);
                    holder.like.setText(countStr);
                }

                return cell;
            }
        }

        /**
         * setImageURI starts a plain load, which is then replaced by a controller carrying the
         * thumbnail postprocessor and a column-sized resize. Passing the old controller lets
         * Fresco reuse it for recycled cells.
         */
        private void setImageWithInfo(SimpleDraweeView drawee, HashMap item, String url, String type) {
            Uri uri = Uri.parse(url);
            drawee.setImageURI(uri);

            OperationPostprocessor postprocessor = new OperationPostprocessor(type, uri.toString());
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                    .build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(drawee.getController())
                    .build();

            drawee.setController(controller);
            drawee.setTag(item);
        }
    }

    /**
     * Read on the background request thread to choose the skin height; null requests no height
     * filter.
     */
    private String mFilter = null;
    /**
     * Reloads now if the page is visible. Otherwise it sets bNeedRefresh, and setUserVisibleHint
     * reloads when the page next becomes visible.
     */
    public void setFilter(String val) {
        mFilter = val;
        Logger.W(Logger.getTag(), "IS VISIBLE ? " + bVisiblePage + " : " + isVisible() + " : " + mPagePosition);

        if (bVisiblePage) {
            RefreshAllDatas();
        }
        else {
            bNeedRefresh = true;
        }
    }

    /**
     * Set by setFilter for hidden pages and cleared by RefreshAllDatas.
     */
    private boolean bNeedRefresh = false;

    /**
     * Stored as the tag of skin cells so getView can rebind them without further findViewById
     * lookups.
     */
    static class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public ImageView checker;

        public LinearLayout commLayer;
        public AutofitTextView like;
        public AutofitTextView comment;

        public AutofitTextView tvCta;
        public SimpleDraweeView ivAds;
        public TextView adsSponsored;
        public View container;
    }
}
