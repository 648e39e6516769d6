/*
 * Runs a tabbed search page whose mode comes from its pager position: keyword skin search, the
 * community popular feed and community skin search, or community user search. setSearchString
 * clears mItemList, shows the footer spinner and starts a worker thread for the matching
 * NetworkManager request. A successful callback turns the JSON reply into HashMap rows, posts the
 * list change to guiThreadHandler, then calls RefreshList, whose runnable queues behind it to
 * maybe place a native ad row and update the empty message and spinner. Skins show in a grid whose
 * adapter is handed copies; users show in a list adapter sharing mItemList.
 */
package com.dalsabex.pelnedex.tabs.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.PngChunkITXT;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.utils.SkinUtils;
import com.dalsabex.pelnedex.utils.TrackingManager;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerProfileFragment;
import com.dalsabex.pelnedex.viewer.ViewerSkinsFragment;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging and search state lives in plain fields that are written both on the main thread and on
 * worker or network-callback threads. isSearching blocks a second request, mLoadMore and
 * bLoadingMore gate scroll paging, and mServerOffset and mFrontCursor tell the server where the
 * next page starts. The empty public constructor lets the fragment manager recreate the page,
 * which then learns its mode only from the pager arguments read in onViewCreated.
 */
public class SkinSearchPageFragment extends Fragment {

    private GridViewWithHeaderAndFooter mGridView;
    private ListView mListView;
    private UserListAdapter mListViewAdapter;

    /**
     * Rows for the page, one HashMap each. Skin rows use keys such as URL, ID, TITLE, TYPE, LIKES
     * and COMMENTS; user rows use USER_ID, USERNAME, USER_AVATAR_URL, USER_BIO and
     * USER_FOLLOWED_BY_ME. An ad row has TYPE equal to ADS, and the click and bind code check that
     * key before treating a row as content.
     */
    private ArrayList<HashMap> mItemList;
    private WardrobeGridAdapter mGridViewAdapter;

    private Context mContext;

    /**
     * URL of the last tapped item; it is kept in a field because the model dialog's click handler
     * and OpenViewer's metadata lookup read it after the tap has returned.
     */
    private String mDownloadUrlString;
    private Dialog mSelectModelDialog;

    /**
     * True while the server may have another page. The community callbacks set it, and the scroll
     * listener starts a load-more only while it holds.
     */
    private boolean mLoadMore;
    /**
     * Set while a load-more request is in flight, so a burst of scroll events at the bottom sends
     * one request; the keyword and popular load-more callbacks clear it.
     */
    private boolean bLoadingMore;
    /**
     * The lastItem value the scroll listener last acted on. RefreshList(true) resets it to -1 so
     * reaching the bottom again can trigger another load.
     */
    private int mPreLast;
    /**
     * Number of results the server has returned for the current query, sent as the start offset of
     * the next keyword page. Popular items dropped by CommUtils.isFiltered still count toward it,
     * because the server did send them.
     */
    private int mServerOffset;
    /**
     * Main-looper handler. Every list change made from a network callback is posted here, and
     * because posts on one looper run in order, a list update posted before RefreshList is applied
     * before RefreshList's runnable reads the list.
     */
    private Handler guiThreadHandler;

    /**
     * Set only by InitUserView; in grid mode it stays null and checkLoadMore toggles only the
     * spinner inside the grid's footer.
     */
    private View mFooterView;
    private AVLoadingIndicatorView mFooterLoadingView;
    private String mSearchString;
    private int mPagePosition;

    /**
     * 1 for keyword skin search and 2 for the community pages. The grid adapter also handles 0,
     * where item keys are treated as local file paths instead of URLs.
     */
    private int mSkinViewType;
    /**
     * Read only when mSkinViewType is 2: 0 selects community skins in the grid, 1 selects user
     * search in the list.
     */
    private int mCommunitySearchType;
    /**
     * Cursor for the popular feed. Null means the next popular reply is a first page, which
     * replaces the list instead of appending; setSearchString and setFilter reset it.
     */
    private String mFrontCursor;
    /**
     * Mirrors the last setUserVisibleHint value. Keyword requests on a hidden page return without
     * calling the server, and search tracking and the search interstitial run only for the visible
     * page.
     */
    private boolean bVisiblePage;

    private MoPubNative moPubNative;
    private MoPubAdAdapter moPubAdAdapter;

    /**
     * Receives MoPub native ad results; both the load and the failure are only logged.
     */
    private MoPubNative.MoPubNativeNetworkListener moPubNativeListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(final NativeAd nativeAd) {
            Logger.W(Logger.getTag(), "Mopub Native Ads Loaded..." + nativeAd);
        }

        @Override
        public void onNativeFail(final NativeErrorCode errorCode) {
            Logger.W(Logger.getTag(), "Mopub Native Ads Load Failed..." + errorCode);
        }
    };

    public SkinSearchPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_skin_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The position fixes the page's mode for its whole life: 0 gives keyword skin search, 1
        // community skins, 2 community users. Any other position leaves both types at 0, so InitUI
        // builds the grid.
        mPagePosition = FragmentPagerItem.getPosition(getArguments());
        switch (mPagePosition) {
            case 0: {
                mSkinViewType = 1;
                break;
            }
            case 1: {
                mSkinViewType = 2;
                mCommunitySearchType = 0;
                break;
            }
            case 2: {
                mSkinViewType = 2;
                mCommunitySearchType = 1;
                break;
            }
        }
        // Called here rather than in onCreateView because both view builders look up their widgets
        // through getView(), which is only set once onCreateView has returned.
        InitUI();
    }

    @Override
    public void onResume() {
        if (Constants.USE_MOPUB_NATIVE_ADS) {
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (Constants.USE_MOPUB_NATIVE_ADS) {
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before onViewCreated; it is recorded here so the search methods can
        // later check whether their page is showing.
        if (bVisiblePage != isVisibleToUser) {
            bVisiblePage = isVisibleToUser;
        }

        // Becoming visible with an empty list loads the page default when no query was set, or
        // re-runs the last query. mItemList is null until InitUI runs, so a hint that arrives
        // before the view exists only records visibility.
        if (isVisibleToUser) {
            if (mItemList != null && mItemList.size() == 0) {
                if (mSearchString == null) {
                    InitSearchData();
                } else {
                    Logger.W(Logger.getTag(), "Reload searching.. ");
                    setSearchString(mSearchString);
                }
            }
            // Non-pro builds re-check ad placement each time the page shows; with a null or empty
            // list checkNativeAds logs and returns without inserting anything.
            if (!Constants.PRO_VERSION) {
                checkNativeAds();
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    private void InitUI() {
        // Created before any search can start, since every network callback posts its list changes
        // through this handler.
        guiThreadHandler = new Handler(Looper.getMainLooper());
        mContext = getContext();

        if (mSkinViewType == 2 && mCommunitySearchType == 1) {
            InitUserView();
        } else {
            InitSkinView();
        }
    }

    private void InitUserView() {
        // The list adapter below wraps this very ArrayList object, so later code that fills the
        // user list must keep the same instance and change its contents instead of assigning a new
        // list.
        mItemList = new ArrayList<>();

        getView().findViewById(R.id.list_items).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.grid_items).setVisibility(View.GONE);

        mListView = (ListView) getView().findViewById(R.id.list_items);
        ViewCompat.setNestedScrollingEnabled(mListView, true);
        mListViewAdapter = new UserListAdapter(getContext(), R.layout.item_user, mItemList);

        // The footer is added only once; the count check stops a second loader row if the view is
        // set up again. Passing false to addFooterView makes the footer row unselectable.
        if (mListView.getFooterViewsCount() == 0) {
            mFooterView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null, false);
            mFooterLoadingView = (AVLoadingIndicatorView) mFooterView.findViewById(R.id.load_more_progress);
            mListView.setFooterDividersEnabled(false);
            mListView.addFooterView(mFooterView, null, false);
        }

        mListView.setAdapter(mListViewAdapter);
        mListView.setClickable(false);

        if (mPagePosition == 0 && !Constants.PRO_VERSION) {
            checkNativeAds();
        }
    }

    /**
     * Builds the skin grid used by the keyword and community skin pages. One column count drives
     * both the grid's columns and the adapter's thumbnail size, so the two stay in step.
     */
    private void InitSkinView() {
        getView().findViewById(R.id.list_items).setVisibility(View.GONE);
        getView().findViewById(R.id.grid_items).setVisibility(View.VISIBLE);

        mGridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);

        mItemList = new ArrayList<>();
        int colCnt = Application.getColumnCount(getContext());

        View footer = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null);
        mFooterLoadingView = (AVLoadingIndicatorView) footer.findViewById(R.id.load_more_progress);

        // The keyword page uses the smaller loader height and the community pages the larger one.
        // The height is set here because the footer was inflated without a parent, so its layout
        // parameters from the XML root are not applied.
        float height = mSkinViewType == 1 ? getResources().getDimension(R.dimen.load_more_height) : getResources().getDimension(R.dimen.load_more_height_big);
        footer.findViewById(R.id.footer).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height));
        mGridView.addFooterView(footer, null, false);

        mGridView.setNumColumns(colCnt);

        mGridViewAdapter = new WardrobeGridAdapter(getContext(), mItemList, colCnt);
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(mItemClickListener);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no first child the grid has not laid out any rows yet, so the item counts
                // are not worth acting on.
                if (absListView.getChildAt(0) == null) {
                    return;
                }

                // Only the community skin page pages by scrolling; keyword search fills its grid
                // from one response and the listener ignores it.
                if (mSkinViewType == 2 && mCommunitySearchType == 0) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore + " :: " + mPreLast + " :: " + lastItem);
                    // For example, with firstVisibleItem 24, visibleItemCount 6 and totalItemCount
                    // 30, lastItem is 30 and the bottom has been reached. The first such event
                    // loads more and stores 30 in mPreLast; further events with the same numbers
                    // are ignored until the count grows or mPreLast is reset.
                    if (lastItem == totalItemCount) {
                        Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore + " :: " + mPreLast + " :: " + lastItem);
                        if (mPreLast != lastItem) { //to avoid multiple calls for last item
                            Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore);
                            if (mLoadMore) {
                                checkLoadMore(true);
                                LoadMoreSearchByKeywordInCommunitySkin();
                            }
                            // mPreLast is updated even when mLoadMore is false, so a list with no
                            // more pages is not re-checked on every scroll event at the bottom.
                            mPreLast = lastItem;
                        }

                    }
                }
            }
        });

        if (Constants.USE_MOPUB_NATIVE_ADS) {
            moPubNative = new MoPubNative(getContext(), "YOUR_MOPUB_AD_UNIT_ID", moPubNativeListener);

            final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.item_mopub_native_ads)
                    .iconImageId(R.id.native_ad_icon_image)
                    .build();
            final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
            EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.ICON_IMAGE);
            final RequestParameters requestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();

            moPubNative.makeRequest(requestParameters);
            moPubAdAdapter = new MoPubAdAdapter(getActivity(), mGridViewAdapter, adPositioning);
            moPubAdAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        }

        // With the wardrobe-save argument the grid starts loading at once instead of waiting for a
        // visibility hint; InitDatas acts only on the keyword page.
        Bundle bundle = getArguments();
        if (bundle.getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
            InitDatas();
        }
    }

    /**
     * Re-runs the current query, or the page default when none or an empty one is set.
     * setSearchString clears the list first, so results reload from the first page.
     */
    public void RefreshAllDatas() {
        if (mSearchString != null && mSearchString.length() > 0) {
            setSearchString(mSearchString);
        } else {
            InitSearchData();
        }
    }

    /**
     * Only the keyword page (position 0) loads here, and only when it has no rows; the community
     * pages wait for a visibility hint or a search.
     */
    public void InitDatas() {
        if (mPagePosition != 0) { //Search
            //DO Nothing
        } else {
            if (mItemList == null || mItemList.size() == 0) {
                InitSearchData();
            }
        }
    }

    /**
     * The keyword page defaults to FEATURED and the community skin page to POPULAR. FEATURED goes
     * to the server as an ordinary keyword; POPULAR is routed to the cursor-paged popular feed.
     * The user page has no default, so it only shows the empty-result message.
     */
    private void InitSearchData() {
        if (mSkinViewType == 1) {
            setSearchString("FEATURED");
        } else if (mSkinViewType == 2) {
            if (mCommunitySearchType == 0) {
                setSearchString("POPULAR");
            } else if (mCommunitySearchType == 1) {
                checkEmptyResult();
            }
        }
    }

    /**
     * Runs on the main thread after results arrive. It shows the empty message when the list has
     * no rows, or just one row that has an ADS key, and hides the message otherwise. It ends by
     * hiding the footer loader in every case.
     */
    private void checkEmptyResult() {
        // A callback can land after the view is destroyed; getView() is then null and nothing is
        // updated.
        if (getView() == null) return;
        Logger.W(Logger.getTag(), "Empty Check.. " + mItemList.size());
        if (mItemList.size() == 0 || (mItemList.size() == 1 && mItemList.get(0).containsKey("ADS"))) {
            TextView tv = (TextView) getView().findViewById(R.id.empty_result_message);
            tv.setVisibility(View.VISIBLE);

            String str = getString(R.string.empty_result_search_skin);
            if (mPagePosition == 2) {
                str = getString(R.string.empty_result_search_user);
            } else {
                str = getString(R.string.empty_result_search_skin);
            }
            tv.setText(str);

            // In the single-row case that row is dropped from mItemList, so an ad does not sit
            // alone under the message; the grid gets an empty copy and the user list is notified.
            if (mItemList.size() == 1) {
                mItemList.clear();

                if (mGridViewAdapter != null) {
                    ArrayList list = new ArrayList();
                    list.addAll(mItemList);
                    mGridViewAdapter.set(list);
                    mGridViewAdapter.notifyDataSetChanged();
                }

                if (mListViewAdapter != null) {
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
        } else {
            try {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Every result path in RefreshList reaches this call, so the spinner is hidden once rows
        // or the empty message are on screen.
        checkLoadMore(false);
    }

    /**
     * Shows (true) or hides (false) the footer spinner, and the user-list footer when there is
     * one. Each branch acts only when the visibility would change, so repeated calls do nothing.
     * Showing the spinner also hides the empty message, since a request is now pending.
     */
    private void checkLoadMore(boolean isLoadMore) {
        if (mFooterLoadingView == null) return;
        if (!isLoadMore && (mFooterLoadingView.getVisibility() != View.GONE)) {
            mFooterLoadingView.setVisibility(View.GONE);
            if (mFooterView != null) {
                mFooterView.setVisibility(View.GONE);
            }
        } else if (isLoadMore && (mFooterLoadingView.getVisibility() != View.VISIBLE)) {
            mFooterLoadingView.setVisibility(View.VISIBLE);
            if (mFooterView != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }

            try {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pushes mItemList to whichever adapter exists. The grid adapter gets a new ArrayList through
     * set, so it keeps the contents as of this call; the user list adapter reads mItemList
     * directly and only needs notifying.
     */
    private void refreshList() {
        if (mGridViewAdapter != null) {
            ArrayList list = new ArrayList();
            list.addAll(mItemList);
            mGridViewAdapter.set(list);
            mGridViewAdapter.notifyDataSetChanged();
        }

        if (mListViewAdapter != null) {
            mListViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Decides whether to add a native ad row to the current results. The keyword page and pro
     * builds only refresh. Otherwise lastAdInsertedIdx tracks the row where the last ad went, so
     * each list gets at most one ad while that ad stays within the last 30 rows, and a further
     * page of results can get its own.
     */
    private void checkNativeAds() {
        if (mSkinViewType == 1) {
            Logger.W(Logger.getTag(), "Check NativeAds Skin Search");
            refreshList();
        } else if (Constants.PRO_VERSION) {
            Logger.W(Logger.getTag(), "Check NativeAds Pro version");
            refreshList();
        } else {
            if (mItemList != null && mItemList.size() != 0) {
                // For example, with 45 rows the test passes for indexes above 15: an ad already at
                // 20 keeps the list as it is, while an ad at 10, or none recorded (-1), lets a new
                // ad go into rows 15 to 44. With 20 rows the bound is -10, so -1 passes and falls
                // through to insertion.
                if (lastAdInsertedIdx > (mItemList.size() - 30)) { //insert 할 수 있는 범위
                    // Exactly 30 rows is read as a fresh first page, so the old index is forgotten
                    // and a new ad is placed.
                    if (mItemList.size() == 30) { //새로 로드됐음. 추가할공간이 없는 경우
                        lastAdInsertedIdx = -1;
                    } else {
                        //중복 추가인지 체크한다.
                        if (lastAdInsertedIdx >= 0) { //이미 한 상태면
                            // An index in range means an ad was already placed. A list shorter
                            // than 30 is scanned for an ad row; with or without a match the list
                            // is only refreshed and no second ad is added.
                            if (mItemList.size() < 30) {
                                for (Object obj : mItemList) {
                                    if (obj instanceof HashMap) {
                                        HashMap map = (HashMap) obj;
                                        if (map.containsKey("TYPE")) {
                                            String type = map.get("TYPE").toString();
                                            if (type.equalsIgnoreCase("ADS")) {
                                                Logger.W(Logger.getTag(), "Ads Inserted at pass because exist checked " + mPagePosition);
                                                refreshList();
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                            refreshList();
                            Logger.W(Logger.getTag(), "Ads Inserted at pass because exist " + mPagePosition);

                            return;
                        }
                    }
                }
            } else {
                // A null or empty list has no row for an ad to sit beside, and nothing is
                // refreshed here; RefreshList's following checkEmptyResult handles the empty
                // state.
                Logger.W(Logger.getTag(), "Check NativeAds No Items " + (mItemList == null ? "Null" : mItemList.size()));
                return;
            }

            // AdsManager returns a ready ad row map, or null when no native ad is loaded; with
            // null the list is just refreshed as it is.
            HashMap resultMap = AdsManager.instance().GetNativeAdsInfo();
            if (resultMap == null) {
                Logger.W(Logger.getTag(), "Ads empty..");
                refreshList();
                return;
            }

            retryCount = 0;

            // Columns times two rows in landscape or three in portrait, so 3 columns in portrait
            // gives 9; the value is only logged.
            int screenViewCount = Application.getColumnCount(getContext()) * (Application.isLandscape(mContext) ? 2 : 3);

            // A list of 1 to 30 rows is treated as a first page, so any earlier index is cleared
            // before the new ad is placed.
            if (mItemList.size() > 0 && mItemList.size() <= 30) {
                lastAdInsertedIdx = -1;
            }

            // Picks a random slot in the last 30 items; lists shorter than 30 use the whole list.
            // Size 10 gives 0..9, size 30 gives 0..29, size 45 gives 15..44. nextInt needs a
            // positive bound, which the empty-list return above guarantees.
            int insertedpos = (new Random(System.currentTimeMillis())).nextInt(Math.min(30, mItemList.size())) + Math.max(0, mItemList.size() - 30);

            Logger.W(Logger.getTag(), "Ads Inserted at " + insertedpos);
            // The random range tops out at size minus 1, so this guard keeps the index inside the
            // list before add shifts the rows after it.
            if (mItemList.size() <= insertedpos) {
                insertedpos = mItemList.size() - 1;
            }

            Logger.W(Logger.getTag(), "Ads Inserted at " + insertedpos + " total : " + mItemList.size() + " screenViewCount : " + screenViewCount + " : " + lastAdInsertedIdx);

            // The ad goes into mItemList itself, pushing later rows down by one. Saving its index
            // makes the range test skip the next call while the ad stays within the last 30 rows.
            mItemList.add(insertedpos, resultMap);
            lastAdInsertedIdx = insertedpos;
            refreshList();
        }
    }

    private int retryCount = 0;
    /**
     * -1 means no ad has been placed in the current list.
     */
    private int lastAdInsertedIdx = -1;

    /**
     * Handles taps on grid cells. The keyword page asks for a model before opening the skin;
     * community pages open the viewer at once with the row's ID, TYPE and TITLE.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past the end of mItemList, such as the loader footer, do nothing.
            if (position >= mItemList.size()) {
                return;
            }
            if (mItemList.get(position).containsKey("TYPE") && mItemList.get(position).get("TYPE").toString().equalsIgnoreCase("ADS")) {
                return;
            }


            try { //잘못 들어가는 adapterview가 있다.
                // A thumbnail still marked LOADING by setImageWithInfo ignores the tap. A cell
                // with no tag, or a tag that is not a ViewHolder, is caught here and the tap goes
                // on to open the item.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder.image.getContentDescription() != null && holder.image.getContentDescription().equals("LOADING")) {
                    Logger.W(Logger.getTag(), "TEST DEBUG Image Loading..." + holder.image.getContentDescription());
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            // Stored in a field before branching, because the model dialog and OpenViewer's
            // metadata lookup read it after this listener returns.
            HashMap map = mItemList.get(position);
            mDownloadUrlString = map.get("URL").toString();

            if (mSkinViewType == 1) {
                OpenSelectTypeDialog(mDownloadUrlString);
            } else {
                String skinId = (String) map.get("ID");
                String type;
                String title = (String) map.get("TITLE");

                if (map.containsKey("TYPE"))
                    type = (String) map.get("TYPE");
                else {
                    type = null;
                }
                OpenViewer(skinId, mDownloadUrlString, type, title);
            }
        }
    };

    /**
     * Gathers viewer parameters and adds a ViewerSkinsFragment through MainActivity. Community
     * opens send the skin ID with FROM_COMMUNITY; keyword opens send no ID and FROM_SEARCH. The
     * title is taken from the caller first, then from the title in the cached PNG's metadata, and
     * for searches finally from a fixed string resource.
     */
    private void OpenViewer(String skinId, String downloadUrlString, String type, String title) {
        String openFrom = "FROM_SEARCH";
        HashMap params = new HashMap();
        if (mSkinViewType == 1) { //search
        } else { //community popular or trend type
            params.put("ID", skinId);
            openFrom = "FROM_COMMUNITY";
        }
        params.put("TYPE", type);
        params.put("URL", downloadUrlString);
        if (title != null) {
            params.put("TITLE", title);
        } else {
            // The metadata lookup reads mDownloadUrlString, not the parameter, and gives null
            // unless the image is already in Fresco's disk cache.
            Map animatedMetaInfo = getMetadataFromUrlString(mDownloadUrlString);
            if (animatedMetaInfo != null && animatedMetaInfo.containsKey("title")) {
                title = String.valueOf(animatedMetaInfo.get("title"));
                params.put("TITLE", title);
            }
        }

        // Only keyword opens get the fixed default title; a community skin with no title still has
        // null here.
        if (openFrom.equalsIgnoreCase("FROM_SEARCH") &&  title == null) {
            title = getString(R.string.download_from_skin_search_title);
            params.put("TITLE", title);
        }

        Bundle bundle = getArguments();
        // With the wardrobe-save argument, a still-null title is replaced by a generated name
        // built from the search prefix, the viewer is created with true as its third argument, and
        // it is added through AddSubFragmentAfterPop instead of AddSubFragment.
        if (bundle.getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
            final String origTitle = title;
            params.put("TITLE", origTitle == null ? DatabaseManager.instance().GetTitleSaveWithPrefix(getString(R.string.prefix_title_from_search)) : origTitle);
            ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(params, openFrom, true);
            ((MainActivity) getActivity()).AddSubFragmentAfterPop(fragment);
        } else {
            ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(params, openFrom, false);
            ((MainActivity) getActivity()).AddSubFragment(fragment);
        }
    }

    /**
     * Reads metadata embedded in the text chunks of a PNG already held in Fresco's disk cache;
     * nothing is downloaded, so an uncached URL gives null. The text is parsed by BitmapUtils into
     * a map whose title and model keys the callers read. Any failure while reading gives null as
     * well.
     */
    private Map getMetadataFromUrlString(String url) {
        Map result = null;
        // The XMP standard stores its packet in a PNG text chunk under this keyword, which PNGJ's
        // metadata helper looks up.
        final String key = "XML:com.adobe.xmp";
        if(Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(url))) {
            BinaryResource resource = Fresco.getImagePipelineFactory().getDiskCachesStoreSupplier().get().getMainFileCache().getResource(new SimpleCacheKey(url));
            PngReader reader = null;

            try {
                reader = new PngReader(resource.openStream(), true);
                String metadataStr = reader.getMetadata().getTxtForKey(key);

                // When the keyword lookup finds nothing, the value of the first iTXt chunk is used
                // instead; with no iTXt chunk the string stays null or empty.
                if(metadataStr == null || metadataStr.isEmpty()) {
                    Logger.D(Logger.getTag(), "Metadata : Error not found metadata.." + metadataStr + ", " + reader.getChunksList().toStringFull());

                    if(reader.getChunksList().getById1("iTXt") == null) {
                        Logger.D(Logger.getTag(), "Metadata : Error not found metadata..retry " + metadataStr);
                    } else {
                        metadataStr = ((PngChunkITXT) reader.getChunksList().getById1("iTXt")).getVal();
                    }
                }

                // end() finishes the read on the success path; if an exception is thrown first,
                // the catch closes the reader instead.
                reader.end();

                // A literal "null" string is treated the same as no metadata, leaving the result
                // null.
                if(metadataStr != null && !metadataStr.equalsIgnoreCase("null")) {
                    Logger.D(Logger.getTag(), "META : " + metadataStr);
                    result = BitmapUtils.getMetaFromMetaString(metadataStr);
                    Logger.W(Logger.getTag(), "META DATA : " + result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(reader != null) {
                    reader.close();
                }
            }
        }

        return result;
    }

    /**
     * Width filter set by setFilter: a value starting with 128 requests 128, any other non-null
     * value 64, and null sends 0.
     */
    String mFilter = null;

    /**
     * Restarts the current query with the new filter from the first page, since the cursor is
     * cleared. Without a query the page default is chosen; the user page has none, so it shows the
     * empty message, and setSearchString(null) then returns at once.
     */
    public void setFilter(String filter) {
        mFilter = filter;

        mFrontCursor = null;
        if (mSearchString == null) {
            if (mSkinViewType == 1) {
                mSearchString = "FEATURED";
            } else if (mSkinViewType == 2) {
                if (mCommunitySearchType == 0) {
                    mSearchString = "POPULAR";
                } else if (mCommunitySearchType == 1) {
                    checkEmptyResult();
                }
            }
        }
        setSearchString(mSearchString);
    }

    /**
     * True from the start of a request until its callback runs. A search started in the meantime
     * only clears the list and waits for restartIfStale to send it.
     */
    private boolean isSearching = false;
    /**
     * Starts a search for the given query, clearing the list and showing the loader first. The
     * request runs on a new thread, and the network callback later fills the list through the
     * main-thread handler.
     */
    public void setSearchString(String search) {
        Logger.W(Logger.getTag(), "Search  : real.." + search + " :: " + mSearchString + " : isSearching..? " + isSearching);
        if (search == null) {
            return;
        }

        // Any non-empty string starts a fresh search, even one equal to the current query; only an
        // empty string equal to the current query is ignored. For example, "" while mSearchString
        // is "" only notifies the adapter, but "" while it is "abc" searches for "".
        if (!(search == null || (search.length() == 0 && search.equalsIgnoreCase(mSearchString)))) {
            mSearchString = search;

            mItemList.clear();
            mFrontCursor = null;
            // A page has only one adapter, so the else branch covers the user list.
            if (mGridViewAdapter != null) {
                mGridViewAdapter.clear();
                mGridViewAdapter.notifyDataSetChanged();
            } else if (mListViewAdapter != null) {
                mListViewAdapter.clear();
                mListViewAdapter.notifyDataSetChanged();
            }
            checkLoadMore(true);
        } else {
            Logger.W(Logger.getTag(), "Search  : real. empty.");
            if (mGridViewAdapter != null) {
                mGridViewAdapter.notifyDataSetChanged();
            } else if (mListViewAdapter != null) {
                mListViewAdapter.notifyDataSetChanged();
            }
            return;
        }

        // A request already in flight keeps running. This call has cleared the list; when the
        // earlier request completes, its results are dropped and this search is sent then.
        if (isSearching) {
            Logger.W(Logger.getTag(), "Already Searching..");
            return;
        } else if (bVisiblePage && !mSearchString.equalsIgnoreCase("FEATURED") && !mSearchString.equalsIgnoreCase("POPULAR")) {
            TrackingManager.instance().searchEvent(mSearchString);
			
            Logger.W(Logger.getTag(), "ADS] Search.. visible " + bVisiblePage);

            if (!Constants.PRO_VERSION) {
                AdsManager.instance().showSearchInterstitial(getActivity());
            }
        }
        // Set on the calling thread before the worker starts, so a second call made right away
        // already sees a request in flight.
        isSearching = true;

        // The worker reads mSearchString when it runs, not the argument, and picks the request
        // from the page mode: keyword search, the popular feed, community keyword search or user
        // search.
        Thread t = new Thread() {
            public void run() {
                if (mSkinViewType == 1) {
                    SearchByKeyword(mSearchString);
                } else if (mSkinViewType == 2) {
                    if (mCommunitySearchType == 0) {
                        if (mSearchString.equals("POPULAR")) {
                            int width = 0;
                            if (mFilter != null) {
                                // For example, a filter of "128..." sends 128, any other filter
                                // 64, and no filter 0.
                                width = mFilter.startsWith("128") ? 128 : 64;
                            }
                            InitListToCommunityPopularList(width);
                        } else {
                            SearchByKeywordInCommunity(mSearchString);
                        }
                    } else if (mCommunitySearchType == 1) {
                        SearchUsersByKeywordInCommunity(mSearchString);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Returns true when the finished request's keyword no longer equals mSearchString, telling the
     * caller to throw away its results. The replacement search is posted to the main thread and
     * skipped if the fragment has left its activity by then.
     */
    private boolean restartIfStale(String keyword) {
        if (keyword.equals(mSearchString)) {
            return false;
        }
        // The query changed while this request ran, so the current query is sent instead.
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    setSearchString(mSearchString);
                }
            }
        });
        return true;
    }

    /**
     * Runs one keyword request for the keyword page. There is no paging, so mLoadMore is cleared
     * and the grid never asks for more. A hidden page clears isSearching and returns without a
     * request, leaving the list empty until setUserVisibleHint runs the search again.
     */
    private void SearchByKeyword(String keyword) { //검색 탭: 스킨 검색
        if (!bVisiblePage) {
            isSearching = false;
            mLoadMore = false;
            return;
        }
        Logger.W(Logger.getTag(), "Search by keyword :: skinsearch :: " + " " + keyword + " :: isVisible :: " + bVisiblePage);

        NetworkManager.instance().SkinSearchWithKeywords(keyword, new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject result) {
                // Cleared before the staleness check so that the restarted search posted by
                // restartIfStale is not blocked by this finished one.
                isSearching = false;
                if (restartIfStale(keyword)) {
                    return;
                }
                Logger.W(Logger.getTag(), "Search Keyword :: " + bSuccess + " :: " + result);
                mLoadMore = false;
                if (!bSuccess) {
                    // A failed request still refreshes, so the spinner goes away and the empty
                    // message shows; the server's error.message is shown when the reply has one.
                    RefreshList(true);

                    Logger.W(Logger.getTag(), "Search Failed");
                    if (result != null) {
                        Logger.W(Logger.getTag(), "Error " + result.toString());
                        try {
                            JSONObject error = result.getJSONObject("error");
                            String errorString = error.getString("message");

                            Alert.showErrorMessage(getContext(), errorString, null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                Logger.W(Logger.getTag(), "Result " + result.toString());
                try {
                    // mItemList is replaced on the main thread, not cleared; the grid sees the new
                    // list only after refreshList copies it.
                    final ArrayList<HashMap> newItems = new ArrayList<HashMap>();
                    // Two reply shapes are accepted: a data array of full URLs, or a files array
                    // with a skinpath prefix. For example, skinpath p and file name f give the URL
                    // p/f, and empty file names are skipped.
                    if (!result.isNull("data")) {
                        JSONArray data = result.getJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {
                            HashMap map = new HashMap();

                            map.put("URL", data.get(i).toString());

                            newItems.add(map);
                        }
                    } else {
                        JSONArray files = result.getJSONArray("files");
                        String path = result.getString("skinpath");

                        for (int i = 0; i < files.length(); i++) {
                            HashMap map = new HashMap();
                            String fileName = files.get(i).toString();
                            if(fileName == null || fileName.length() == 0) {
                                continue;
                            }
                            String downloadUrl = path + "/" + fileName;
                            map.put("URL", downloadUrl);

                            newItems.add(map);
                        }
                    }

                    // Both posts go onto the same main-thread queue, so the new list is in place
                    // before RefreshList's runnable places an ad and checks for an empty result.
                    guiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItemList = newItems;
                        }
                    });
                    RefreshList(true);

                } catch (JSONException e) {
                    // A reply missing the expected keys, or a null result, still ends in
                    // RefreshList(true) so the spinner is cleared.
                    RefreshList(true);
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    RefreshList(true);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads one page of the popular feed on a new thread, sending the community user name from
     * preferences, the width filter and mFrontCursor. It serves both the first load and scroll
     * paging, so its callback clears isSearching and bLoadingMore together.
     */
    private void InitListToCommunityPopularList(int width) { //popular (trend) list
        Thread t = new Thread() {
            public void run() {
                SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                String userName = pref.getString("PREF_COMMUNITY_USER_NAME", null);

                NetworkManager.instance().GetCommunitySkins(null, userName, NetworkManager.COMM_TYPE.POPULAR, width, mFrontCursor, new NetworkManager.OnCompleteListener() {
                    public void onComplete(boolean bSuccess, JSONObject result) {
                        isSearching = false;
                        bLoadingMore = false;
                        // A popular reply that arrives after a keyword search started is dropped,
                        // and that search is sent instead.
                        if (restartIfStale("POPULAR")) {
                            return;
                        }

                        // A failed page stops scroll paging and refreshes without resetting
                        // mPreLast.
                        if (!bSuccess) {
                            mLoadMore = false;
                            RefreshList(false);
                            return;
                        }

                        Logger.W(Logger.getTag(), "Get Skin result  : " + result);
                        // Read before the cursor is updated below, so it tells whether this reply
                        // answers a request sent without a cursor, that is, a first page.
                        final boolean firstPage = mFrontCursor == null;
                        final ArrayList<HashMap> newItems = new ArrayList<HashMap>();
                        int received = 0;
                        try {
                            JSONArray data = result.getJSONArray("data");
                            received = data.length();
                            for (int i = 0; i < data.length(); i++) {
                                HashMap map = new HashMap();

                                JSONObject obj = data.getJSONObject(i);
                                boolean is3xModel = obj.getBoolean("arm3px");

                                String thumbnailUrlString = obj.getString("url");

                                int likes = obj.getInt("likes");
                                int comments = obj.getInt("comments");

                                String skinId = obj.getString("id");
                                String title = obj.getString("title");

                                final String desc = obj.optString("description");
                                // Items whose title or description CommUtils.isFiltered rejects
                                // are left out of the list but still counted in received.
                                if (CommUtils.isFiltered(title, desc)) {
                                    continue;
                                }

                                map.put("ID", skinId);
                                // arm3px marks the slim-armed model, stored as ALEX; other skins
                                // are STEVE, the same values the keyword model dialog uses.
                                map.put("TYPE", is3xModel ? "ALEX" : "STEVE"); //for community skin
                                map.put("URL", thumbnailUrlString);
                                map.put("LIKES", likes);
                                map.put("COMMENTS", comments);
                                map.put("TITLE", title);

                                newItems.add(map);
                            }

                            //다음글 있으면 failed 아닐때까지 계속 추가한다.
                            if (result.has("cursor")) {
                                // A cursor in the reply both records where the next page starts
                                // and re-enables scroll paging; a reply without one ends paging.
                                mFrontCursor = result.getString("cursor");
                                mLoadMore = true;
                            } else {
                                mLoadMore = false;
                            }

                        } catch (JSONException e) {
                            // On a parse error the rows read so far are still posted, and
                            // mLoadMore keeps its earlier value.
                            e.printStackTrace();
                        }

                        final int receivedCount = received;
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mItemList == null) {
                                    mItemList = new ArrayList<HashMap>();
                                } else if (firstPage) {
                                    mItemList.clear();
                                }
                                mItemList.addAll(newItems);
                                // For example, a first page of 30 items sets the offset to 30, and
                                // a following page of 30 raises it to 60; a first page also clears
                                // the old rows before adding.
                                mServerOffset = firstPage ? receivedCount : mServerOffset + receivedCount;
                            }
                        });
                        // Called with true for first and later pages alike, so mPreLast is reset
                        // and the bottom can trigger the next page.
                        RefreshList(true);
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Runs the user search for the user page; there is no paging. A hidden page returns without a
     * request, as in the other keyword searches.
     */
    private void SearchUsersByKeywordInCommunity(String keyword) {
        if (!bVisiblePage) {
            isSearching = false;
            mLoadMore = false;
            return;
        }
        Logger.W(Logger.getTag(), "Search by keyword :: usersearch :: " + " " + keyword + " :: isVisible :: " + bVisiblePage);

        NetworkManager.instance().GetCommunityUsersWithKeyword(keyword, new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject result) {
                isSearching = false;
                if (restartIfStale(keyword)) {
                    return;
                }

                if (!bSuccess) {
                    try {
                        // getString throws IllegalStateException once the fragment is detached;
                        // the message is then skipped and the list is still refreshed.
                        Alert.showErrorMessage(getContext(), getString(R.string.error_community_search_failed), null);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    RefreshList(true);
                    return;
                }

                Logger.W(Logger.getTag(), "UserSearchResult : " + result);
                try {
                    JSONArray items = result.getJSONArray("data");

                    // Each user row stores ID, name, avatar URL, bio and follow state. optString
                    // turns a missing bio into an empty string, and optBoolean turns a missing
                    // followed_by_me into false.
                    final ArrayList temp = new ArrayList();
                    for (int i = 0; i < items.length(); i++) {
                        HashMap map = new HashMap();

                        String userId = items.getJSONObject(i).getString("userid");
                        String userName = items.getJSONObject(i).getString("username");

                        JSONObject avatar = items.getJSONObject(i).getJSONObject("avatar");
                        String avatarUrl = avatar.getString("url");
                        String bio = items.getJSONObject(i).optString("bio");

                        boolean followedByme = items.getJSONObject(i).optBoolean("followed_by_me");

                        map.put("USER_ID", userId);
                        map.put("USERNAME", userName);
                        map.put("USER_AVATAR_URL", avatarUrl);
                        if (bio != null) {
                            map.put("USER_BIO", bio);
                        }

                        map.put("USER_FOLLOWED_BY_ME", followedByme);

                        temp.add(map);
                    }

                    // The list is cleared and refilled in place, on the main thread, because the
                    // user adapter holds this same instance.
                    guiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mItemList == null) {
                                mItemList = new ArrayList<HashMap>();
                            } else {
                                mItemList.clear();
                            }
                            mItemList.addAll(temp);
                            // The runnable refreshes right after filling the list, and the
                            // RefreshList posted below runs after it to place an ad and check for
                            // an empty result.
                            refreshList();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after a JSON error too, so the spinner is always cleared once the reply is
                // handled.
                RefreshList(true);
            }
        });
    }

    /**
     * Fetches the next community page when the scroll listener reaches the bottom. The popular
     * feed pages by cursor and every other query by mServerOffset; bLoadingMore makes an
     * overlapping call return at once.
     */
    private void LoadMoreSearchByKeywordInCommunitySkin() {
        if (bLoadingMore) return;

        bLoadingMore = true;

        int start;
        if (mItemList.size() > 0) {
            // The offset sent to the server is the number of results it has sent, so an inserted
            // ad row does not count.
            start = mServerOffset;
        } else {
            start = 0;
        }

        Logger.W(Logger.getTag(), "Load More... :: " + start);
        final int tmpStart = start;
        final int width = mFilter != null ? (mFilter.startsWith("128") ? 128 : 64) : 0;
        // The popular feed pages through its own method; bLoadingMore stays set until that
        // method's callback clears it.
        if ("POPULAR".equals(mSearchString)) {
            InitListToCommunityPopularList(width);
            return;
        }
        Thread t = new Thread() {
            public void run() {
                NetworkManager.instance().GetCommunitySkinsWithKeyword(null, null, mSearchString, width, NetworkManager.COMM_SEARCH_TYPE.SKIN, tmpStart, new NetworkManager.OnCompleteListener() {
                    public void onComplete(boolean bSuccess, JSONObject result) {
                        bLoadingMore = false;

                        // Once detached, paging stops and nothing is posted.
                        if (getActivity() == null) {
                            mLoadMore = false;
                            return;
                        }

                        // A failed page stops paging, shows an error and hides the spinner,
                        // leaving the loaded rows in place.
                        if (!bSuccess) {
                            mLoadMore = false;
                            Alert.showErrorMessage(getContext(), getString(R.string.error_community_search_failed), null);

                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    checkLoadMore(false);
                                }
                            });
                            return;
                        }

                        Logger.W(Logger.getTag(), "SearchResult : " + result);
                        final ArrayList<HashMap> newItems = new ArrayList<HashMap>();
                        try {
                            JSONArray items = result.getJSONArray("data");

                            for (int i = 0; i < items.length(); i++) {
                                HashMap map = new HashMap();

                                String id = items.getJSONObject(i).getString("id");
                                String title = items.getJSONObject(i).getString("title");
                                String thumbnail = items.getJSONObject(i).getString("url");
                                int comments = items.getJSONObject(i).getInt("comments");
                                int likes = items.getJSONObject(i).getInt("likes");
                                boolean is3xModel = items.getJSONObject(i).getBoolean("arm3px");

                                map.put("ID", id);
                                map.put("TITLE", title);
                                map.put("URL", thumbnail);
                                map.put("COMMENTS", comments);
                                map.put("LIKES", likes);
                                map.put("TYPE", is3xModel ? "ALEX" : "STEVE");

                                newItems.add(map);
                            }

                            // Paging continues until a page comes back empty.
                            mLoadMore = items.length() != 0;
                            Logger.W(Logger.getTag(), "Load More... :: length :: " + items.length() + " :: " + mLoadMore);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mItemList.addAll(newItems);
                                mServerOffset += newItems.size();
                            }
                        });
                        // false keeps mPreLast, so the next load needs a different lastItem, which
                        // the grown list gives once the user scrolls to its new end.
                        RefreshList(false);
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Runs the first community keyword search for the community skin page. The reply replaces the
     * list and resets mServerOffset, and load-more continues from there.
     */
    private void SearchByKeywordInCommunity(String keyword) { //검색탭: 커뮤니티 검색
        if (!bVisiblePage) {
            isSearching = false;
            mLoadMore = false;
            return;
        }
        Logger.W(Logger.getTag(), "Search by keyword :: skincommunitysearch :: " + " " + keyword + " :: isVisible :: " + bVisiblePage);

        NetworkManager.COMM_SEARCH_TYPE commSearchType = NetworkManager.COMM_SEARCH_TYPE.SKIN;
        String nameKeyword = null;
        // Type 0 searches skins with no name keyword; any other type searches by user name,
        // sending the keyword as both query and name.
        if (mCommunitySearchType == 0) {
            commSearchType = NetworkManager.COMM_SEARCH_TYPE.SKIN;
            nameKeyword = null;
        } else {
            commSearchType = NetworkManager.COMM_SEARCH_TYPE.USER;
            nameKeyword = keyword;
        }

        if (mItemList == null) {
            mItemList = new ArrayList<HashMap>();
        }
        // setSearchString clears mItemList just before starting this request, so the offset sent
        // is the list's size at that moment.
        NetworkManager.instance().GetCommunitySkinsWithKeyword(null, nameKeyword, keyword, mFilter != null ? (mFilter.startsWith("128") ? 128 : 64) : 0, commSearchType, mItemList.size(), new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject result) {
                isSearching = false;
                if (restartIfStale(keyword)) {
                    return;
                }

                if (getActivity() == null) {
                    return;
                }

                if (!bSuccess) {
                    Alert.showErrorMessage(getContext(), getString(R.string.error_community_search_failed), null);
                    RefreshList(true);
                    return;
                }

                Logger.W(Logger.getTag(), "SearchResult : " + result);
                final ArrayList<HashMap> newItems = new ArrayList<HashMap>();
                int received = 0;
                try {
                    JSONArray items = result.getJSONArray("data");
                    received = items.length();

                    // Paging is switched on after any successful reply; a first page with no items
                    // ends it only at the next load-more, whose empty reply clears mLoadMore.
                    mLoadMore = true;
                    for (int i = 0; i < items.length(); i++) {
                        HashMap map = new HashMap();

                        String id = items.getJSONObject(i).getString("id");
                        String title = items.getJSONObject(i).getString("title");
                        String thumbnail = items.getJSONObject(i).getString("url");
                        int comments = items.getJSONObject(i).getInt("comments");
                        int likes = items.getJSONObject(i).getInt("likes");
                        boolean is3xModel = items.getJSONObject(i).getBoolean("arm3px");

                        map.put("ID", id);
                        map.put("TITLE", title);
                        map.put("URL", thumbnail);
                        map.put("COMMENTS", comments);
                        map.put("LIKES", likes);
                        map.put("TYPE", is3xModel ? "ALEX" : "STEVE");

                        newItems.add(map);
                    }

                    Logger.W(Logger.getTag(), "SearchResult .... : " + newItems.size());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final int receivedCount = received;
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mItemList == null) {
                            mItemList = new ArrayList<HashMap>();
                        } else {
                            mItemList.clear();
                        }
                        mItemList.addAll(newItems);
                        // The offset counts server items only, so an ad row inserted later does
                        // not shift the next page's start.
                        mServerOffset = receivedCount;
                    }
                });
                RefreshList(true);
            }
        });
    }

    /**
     * Posts the steps that follow a reply to the main thread: ad placement, then the empty-message
     * and spinner check. true resets mPreLast so the scroll listener can fire again at the new
     * bottom; false keeps it. Nothing happens once the fragment has left its activity.
     */
    private void RefreshList(final boolean refreshLoadMore) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (refreshLoadMore) {
                    mPreLast = -1; //임의의 값으로 넣는다.
                }

                checkNativeAds();
                checkEmptyResult();
            }
        });
    }

    private void OpenSelectTypeDialog(String skinURL) {
        // Builds a dialog, 320dp wide, that offers the tapped skin in two models; the size choice
        // in the shared layout is hidden.
        mSelectModelDialog = new Dialog(getContext());
        mSelectModelDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mSelectModelDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_create_new_from_template, null));
        mSelectModelDialog.getWindow().setLayout(BitmapUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);

        mSelectModelDialog.findViewById(R.id.skin_size_layout).setVisibility(View.GONE);

        int pixelSizes = BitmapUtils.dpToPx(110);

        SimpleDraweeView iv_steve = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_classic);
        SimpleDraweeView iv_alex = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_slim_armed);

        iv_steve.setAspectRatio(1);
        iv_alex.setAspectRatio(1);

        // Both previews come from the same URL at 110dp and differ only in the boolean passed to
        // SkinUtils, matching the STEVE and ALEX tags set below.
        SkinUtils.setImageWithInfo(iv_steve, null, skinURL, false, pixelSizes, true, true, null);
        SkinUtils.setImageWithInfo(iv_alex, null, skinURL, true, pixelSizes, true, true, null);

        TextView tv_steve = (TextView) mSelectModelDialog.findViewById(R.id.btn_classic);
        TextView tv_alex = (TextView) mSelectModelDialog.findViewById(R.id.btn_slim_armed);

        ((RelativeLayout) iv_steve.getParent()).setOnClickListener(mSelectTypeViewer);
        ((RelativeLayout) iv_alex.getParent()).setOnClickListener(mSelectTypeViewer);

        ((RelativeLayout) iv_steve.getParent()).setTag("STEVE");
        ((RelativeLayout) iv_alex.getParent()).setTag("ALEX");

        // Each preview's parent layout and its text button carry the same tag, so tapping either
        // gives mSelectTypeViewer the same model string.
        tv_steve.setOnClickListener(mSelectTypeViewer);
        tv_alex.setOnClickListener(mSelectTypeViewer);

        tv_steve.setTag("STEVE");
        tv_alex.setTag("ALEX");

        mSelectModelDialog.show();
    }

    /**
     * Opens the viewer with the model picked in the dialog, using mDownloadUrlString and no skin
     * ID, so OpenViewer takes its keyword-search path.
     */
    private View.OnClickListener mSelectTypeViewer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String skinType = (String) v.getTag();

                if (mSelectModelDialog != null) {
                    mSelectModelDialog.dismiss();
                }
                String downloadUrlString = mDownloadUrlString;

                Bundle bundle = getArguments();
                String title = null;
                // With the wardrobe-save argument a generated title from the search prefix is
                // used; otherwise OpenViewer picks a title itself.
                if (bundle.getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
                    title = DatabaseManager.instance().GetTitleSaveWithPrefix(getString(R.string.prefix_title_from_search));
                }

                if (!Constants.PRO_VERSION) {
                    SharedPreferences pref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                    // The ratio comes from preferences with 0 as the default, and
                    // AdsManager.checkRatio decides from it whether an interstitial is shown
                    // before the viewer opens.
                    double offset = pref.getFloat("PREF_INTERSTITIAL_SKIN_DOWNLOAD_RATIO", 0);
                    Logger.W(Logger.getTag(), "Interstitial Ads check .. on search" + skinType + "] " + offset);
                    if (AdsManager.instance().checkRatio(offset)) {
                        boolean showing = AdsManager.instance().ShowAds(mContext, null);

                        Logger.W(Logger.getTag(), "Interstitial Ads check .. " + offset + " :: " + showing);
                    }
                }

                OpenViewer(null, downloadUrlString, skinType, title);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Views of one recycled grid cell, stored as the cell's tag. The ad fields are hidden on every
     * bind because a cell may be reused.
     */
    static class ViewHolder {
        public View topLayer;
        public SimpleDraweeView image;
        public TextView title;
        public View container;

        public LinearLayout commLayer;
        public AutofitTextView like;
        public AutofitTextView comment;

        public TextView adsSponsored;
        public SimpleDraweeView ivAds;
        public AutofitTextView tvCta;
        public ImageView check;
    }

    /**
     * Grid adapter over the copy refreshList passes through set. Content cells are recycled
     * through ViewHolder tags and get thumbnails from Fresco with OperationPostprocessor, which
     * turns a skin texture into a shaded preview; ad rows are built fresh each time.
     */
    private class WardrobeGridAdapter extends BaseDynamicGridAdapter {

        private int scaledDraweeViewSize;
        private int mDefaultBgColor;
        private int mDefaultBgColorSub;

        public void refreshDatas(List<?> items) {
            try {
                getItems().clear();
                set(items);
                notifyDataSetChanged();
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }

        public WardrobeGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
            // One thumbnail edge per column, e.g. 1080 pixels across 3 columns gives 360, used as
            // the resize target for each request.
            scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;
            mDefaultBgColor = ContextCompat.getColor(context, R.color.white_five);
            mDefaultBgColorSub = ContextCompat.getColor(context, R.color.white_four);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap item = (HashMap) getItem(position);
            if (item != null) {
                // Ad rows go to the matching ad network's view builder in AdsManager, first match
                // winning; passing 0 asks for the grid form.
                if (item.containsKey("TYPE") && item.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                    if (item.containsKey("ADMOB_NATIVE") && (boolean) item.get("ADMOB_NATIVE") == true) {
                        return AdsManager.instance().populateAdmobNativeView(0, parent, item.get("ADMOB_ITEM"));
                    } else if (item.containsKey("STARTAPP_NATIVE") && (boolean) item.get("STARTAPP_NATIVE") == true) {
                        return AdsManager.instance().populateStartAppNativeView(0, parent, item.get("STARTAPP_ITEM"));
                    } else if (item.containsKey("INMOBI_NATIVE") && (boolean) item.get("INMOBI_NATIVE") == true) {
                        return AdsManager.instance().populateInmobiNativeView(0, parent, item.get("INMOBI_ITEM"));
                    }

                    Logger.W(Logger.getTag(), position + "] ADS info : " + item);

                    // Populate a list item layout with the content of the native ad.
                    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.item_skin, parent, false);

                    SimpleDraweeView image = (SimpleDraweeView) itemView.findViewById(R.id.item_skin_image);
                    TextView title = (TextView) itemView.findViewById(R.id.item_skin_text);
                    final ImageView check = (ImageView) itemView.findViewById(R.id.item_skin_edit_checker);
                    check.setVisibility(View.GONE);
                    LinearLayout commLayer = (LinearLayout) itemView.findViewById(R.id.item_skin_comm_layer);
                    commLayer.setVisibility(View.GONE);

                    AutofitTextView tvCta = (AutofitTextView) itemView.findViewById(R.id.ads_cta);
                    SimpleDraweeView ivAds = (SimpleDraweeView) itemView.findViewById(R.id.ads_img);
                    TextView adsSponsored = (TextView) itemView.findViewById(R.id.ads_sponsored);
                    View container = itemView.findViewById(R.id.container);

                    image.setImageURI(Uri.parse((String) item.get("URL")));
                    container.setBackgroundColor(mDefaultBgColor);
                    // Cta bg color.
                    Drawable bg = tvCta.getBackground();
                    // The call-to-action background is tinted with a fixed colour on each build.
                    bg = BitmapUtils.setTint(bg, Color.parseColor("#6acbde"));
                    tvCta.setBackground(bg);

                    // Facebook ads show the CTA when present and their choice icon with the
                    // sponsored label; other ads hide both and show the CTA only when it has text.
                    if (item.containsKey("FACEBOOK_NATIVE") && (boolean) item.get("FACEBOOK_NATIVE") == true) {
                        // If the ad includes a call-to-action, add it to the view.
                        if (item.containsKey("CTA")) {
                            tvCta.setVisibility(View.VISIBLE);
                            tvCta.setText((String) item.get("CTA"));
                        } else {
                            tvCta.setVisibility(View.INVISIBLE);
                        }

                        //반드시 보이도록 한다.
                        if (item.containsKey("CHOICE_ICON")) {
                            ivAds.setVisibility(View.VISIBLE);
                            ivAds.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));

                            //Set Promotion TEXT
                            adsSponsored.setVisibility(View.VISIBLE);
                        } else {
                            ivAds.setVisibility(View.GONE);
                        }
                    } else {
                        //콘텐츠 광고

                        adsSponsored.setVisibility(View.GONE);

                        if (item.containsKey("CTA")) {
                            tvCta.setVisibility(View.VISIBLE);
                            tvCta.setText(String.valueOf(item.get("CTA")));
                            if(tvCta.getText().length() == 0) {
                                tvCta.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            tvCta.setVisibility(View.INVISIBLE);
                        }
                        ivAds.setVisibility(View.GONE);
                    }


                    if (item.containsKey("TITLE")) {
                        title.setText((String) item.get("TITLE"));
                    } else {
                        title.setText(null);
                    }

                    return itemView;
                }
            }

            View rowView = convertView;

            // A cell is inflated anew when there is none to reuse or the old one has no holder
            // tag, such as a fallback ad cell.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.item_skin, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.image = (SimpleDraweeView) rowView.findViewById(R.id.item_skin_image);
                holder.title = (TextView) rowView.findViewById(R.id.item_skin_text);


                holder.topLayer = rowView.findViewById(R.id.top_layer);
                holder.topLayer.setVisibility(View.GONE);
                holder.check = (ImageView) rowView.findViewById(R.id.item_skin_edit_checker);
                holder.commLayer = (LinearLayout) rowView.findViewById(R.id.item_skin_comm_layer);

                holder.like = (AutofitTextView) rowView.findViewById(R.id.item_skin_like_count);
                holder.comment = (AutofitTextView) rowView.findViewById(R.id.item_skin_comment_count);
                holder.check.setVisibility(View.GONE);
                ((LinearLayout) (holder.commLayer.getParent())).setBackgroundColor(Color.TRANSPARENT);

                // Title and like/comment bar visibility is fixed per page mode when the cell is
                // created: type 2 shows both, type 1 hides both, type 0 shows only the title.
                if (mSkinViewType == 2) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.commLayer.setVisibility(View.VISIBLE);
                }
                if (mSkinViewType == 1) {
                    holder.title.setVisibility(View.GONE);
                    holder.commLayer.setVisibility(View.GONE);
                }
                if (mSkinViewType == 0) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.commLayer.setVisibility(View.GONE);
                }

                holder.tvCta = (AutofitTextView) rowView.findViewById(R.id.ads_cta);
                holder.ivAds = (SimpleDraweeView) rowView.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) rowView.findViewById(R.id.ads_sponsored);

                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);
                holder.container = rowView.findViewById(R.id.container);

                rowView.setTag(holder);
            }

            // Binding is skipped when the position lies past mItemList or the item is null,
            // leaving the cell's old content.
            if (position < mItemList.size() && item != null) {
                ViewHolder holder = (ViewHolder) rowView.getTag();
                SimpleDraweeView image = holder.image;
                TextView title = holder.title;

                // A recycled cell may have held other content, so background and ad parts are
                // reset first.
                holder.container.setBackgroundColor(mDefaultBgColor);
                holder.adsSponsored.setVisibility(View.GONE);
                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);


                if (mSkinViewType == 2) {
                    holder.topLayer.setVisibility(View.VISIBLE);
                    holder.commLayer.setVisibility(View.VISIBLE);
                }

                // A PATH key wins over URL, and such an item must also carry TYPE. A URL item
                // without TYPE is passed as UNKNOWN, which makes the postprocessor read the model
                // from cached metadata.
                if (item.containsKey("PATH")) {
                    setImageWithInfo(image, item, item.get("PATH").toString(), item.get("TYPE").toString());
                } else if (item.containsKey("URL")) {
                    if (item.containsKey("TYPE")) {
                        setImageWithInfo(image, item, item.get("URL").toString(), item.get("TYPE").toString());
                    } else {
                        setImageWithInfo(image, item, item.get("URL").toString(), "UNKNOWN");
                    }
                }

                if (item.containsKey("TITLE")) {
                    // Escaping '<' first makes user titles show markup as text, while entities
                    // such as &amp; still decode.
                    String filterTitle = item.get("TITLE").toString().replaceAll("<", "&lt;");
                    title.setText(Html.fromHtml(filterTitle));
                } else {
                    title.setText("");
                }

                if (item.containsKey("COMMENTS")) {
                    // LIKES and COMMENTS are stored as Integer by the parsers, so the int casts
                    // hold; CommUtils formats them for display.
                    int cnt = (int) item.get("COMMENTS");
                    String countString = CommUtils.getCountString(cnt, true);
                    holder.comment.setText(countString);
                }

                if (item.containsKey("LIKES")) {
                    int cnt = (int) item.get("LIKES");
                    String countString = CommUtils.getCountString(cnt, true);
                    holder.like.setText(countString);
                }

            }

            return rowView;
        }

        /**
         * Turns a downloaded skin texture into a small shaded preview inside Fresco's pipeline.
         * type picks the model (ALEX or STEVE), and key is the source URI used as the
         * postprocessor cache key.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String type;
            private String key;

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
                // The cache key is the URI string alone, so Fresco reuses the processed preview
                // for any later request of the same URI.
                return new SimpleCacheKey(key);
            }


            @Override
            public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory bitmapFactory) {
                // 33dp in pixels, floored at 99. For example density 2 gives 66 and is raised to
                // 99; density 3.5 gives 115.
                int thumbnailSize = (int) (33 * ResolutionUtils.getDensity(getContext()));

                //사이즈가 작아지면 보여지는게 볕로로 없다. 어댑터에서 유지 하기 위해서 최소 사이즈는 일정 이상 나오도록 수정
                if (thumbnailSize < 99) {
                    thumbnailSize = 99;
                }

                // Matches the UNKNOWN constant getView passes for items without TYPE. A model of
                // slim-armed in the cached metadata selects ALEX; any other model, or no metadata,
                // selects STEVE.
                if(type == "UNKNOWN") {
                    Map animatedMetaInfo = getMetadataFromUrlString(key);
                    if (animatedMetaInfo != null && animatedMetaInfo.containsKey("model")) {
                        String model = String.valueOf(animatedMetaInfo.get("model"));
                        if(model.equalsIgnoreCase("slim-armed")) {
                            type = "ALEX";
                        } else {
                            type = "STEVE";
                        }
                    } else {
                        type = "STEVE";
                    }
                }
                Bitmap thumbnail = BitmapUtils.MakeThumbnailImage(source, type, true, true);
                Bitmap output = Bitmap.createScaledBitmap(thumbnail, thumbnailSize, thumbnailSize, false);
                output = BitmapUtils.addShadow(output, output.getHeight(), output.getWidth(), Color.GRAY, 1, 1, 1);

                // The shaded result is copied pixel by pixel into a bitmap from Fresco's factory.
                // cloneOrNull hands the caller its own reference, and the finally block closes
                // this method's one.
                CloseableReference<Bitmap> shadowed = bitmapFactory.createBitmap(output.getWidth(), output.getHeight());
                try {
                    Bitmap shadowedBitmap = shadowed.get();
                    shadowedBitmap.setHasAlpha(true);

                    for (int x = 0; x < output.getWidth(); x++) {
                        for (int y = 0; y < output.getHeight(); y++) {
                            shadowedBitmap.setPixel(x, y, output.getPixel(x, y));
                        }
                    }

                    return CloseableReference.cloneOrNull(shadowed);
                } finally {
                    CloseableReference.closeSafely(shadowed);
                }
            }
        }


        /**
         * Starts a Fresco load for one grid thumbnail. Mode 0 treats the key as a local file path
         * and other modes as a URL. The request is resized to the column width and passes through
         * OperationPostprocessor with the item's model type.
         */
        private void setImageWithInfo(SimpleDraweeView view, HashMap<String, Object> item, String key, String type) {
            Uri uri = null;
            if (mSkinViewType == 0) { //my wardrobe
                uri = Uri.fromFile(new File(key));
            } else {
                uri = Uri.parse(key);
            }

            view.setImageURI(uri);
            view.setContentDescription("LOADING");  //Loading 중에 데이터 받으면 업데이트 안됨.

            OperationPostprocessor postprocessor = new OperationPostprocessor(type, uri.toString());
            ImageRequest request = null;
            // Resizing to the column size limits the decoded bitmap before the postprocessor
            // shrinks it further.
            request = ImageRequestBuilder.newBuilderWithSource(uri).setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).
                    setOldController(view.getController()).setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    // Marks the thumbnail ready for onItemClick. A failed load never reaches this,
                    // so its cell stays LOADING and taps on it are ignored.
                    view.setContentDescription("LOADED");
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

                @Override
                public void onFailure(String id, Throwable throwable) {

                }

                @Override
                public void onRelease(String id) {
                }
            }).build();
            view.setController(controller);

            // The item map is kept on the image view itself; the cell's ViewHolder tag is on the
            // row view.
            view.setTag(item);
        }
    }

    /**
     * List adapter for user results that wraps mItemList directly. Rows are disabled as list
     * items; avatar, name and follow button take their own clicks. Ad rows are built fresh, user
     * rows recycled through ListViewHolder.
     */
    private class UserListAdapter extends ArrayAdapter {
        private List items;

        private int scaledDraweeViewSize;
        /**
         * The follow button last tapped, kept so the UI-thread part of the follow callback can
         * update it.
         */
        private ImageButton btnFollow;

        public UserListAdapter(Context context, int layoutResourceId, List items) {
            super(context, layoutResourceId, items);

            final int deviceWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            float ratio = 0.15f;
            // Avatar cell size is 15% of screen width, e.g. 1080 pixels gives 162.
            this.scaledDraweeViewSize = (int) (deviceWidth * ratio);

            Logger.W(Logger.getTag(), "Init ListAdapter : " + deviceWidth + ", " + scaledDraweeViewSize);
        }

        public void refreshDatas(final List<?> list) {
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Every row reports disabled, so the list itself never handles row clicks.
         */
        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            final HashMap item = (HashMap) getItem(position);
            // Ad rows are recognised by an exact ADS match here; passing 1 asks AdsManager for the
            // list form. The fallback layout reads the ad's URL, TITLE and DESC keys.
            if (item != null && item.containsKey("TYPE") && item.get("TYPE").toString().equals("ADS")) {
                if (item.containsKey("ADMOB_NATIVE") && (boolean) item.get("ADMOB_NATIVE") == true) {
                    return AdsManager.instance().populateAdmobNativeView(1, parent, item.get("ADMOB_ITEM"));
                } else if (item.containsKey("STARTAPP_NATIVE") && (boolean) item.get("STARTAPP_NATIVE") == true) {
                    return AdsManager.instance().populateStartAppNativeView(1, parent, item.get("STARTAPP_ITEM"));
                } else if (item.containsKey("INMOBI_NATIVE") && (boolean) item.get("INMOBI_NATIVE") == true) {
                    return AdsManager.instance().populateInmobiNativeView(1, parent, item.get("INMOBI_ITEM"));
                }

                Logger.W(Logger.getTag(), mPagePosition + "," + position + "] ADS info : " + item);

                // Populate a list item layout with the content of the native ad.
                final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View itemView = inflater.inflate(R.layout.item_user, parent, false);

                SimpleDraweeView ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar_image);
                TextView tvUsername = (TextView) itemView.findViewById(R.id.user_name);
                TextView tvBio = (TextView) itemView.findViewById(R.id.bio);
                ImageButton btnFollow = (ImageButton) itemView.findViewById(R.id.btn_follow_unfollow);
                View adsLayer = itemView.findViewById(R.id.ads_layer);
                AutofitTextView tvCta = (AutofitTextView) itemView.findViewById(R.id.ads_cta);
                SimpleDraweeView ivAds = (SimpleDraweeView) itemView.findViewById(R.id.ads_img);
                TextView adsSponsored = (TextView) itemView.findViewById(R.id.ads_sponsored);

                ivAvatar.setImageURI(Uri.parse((String) item.get("URL")));
                tvUsername.setText((String) item.get("TITLE"));
                tvBio.setText((String) item.get("DESC"));
                tvBio.setVisibility(View.VISIBLE);
                btnFollow.setVisibility(View.GONE);

                // Cta bg color.
                Drawable bg = tvCta.getBackground();
                bg = BitmapUtils.setTint(bg, Color.parseColor("#6acbde"));
                tvCta.setBackground(bg);

                if (item.containsKey("FACEBOOK_NATIVE") && (boolean) item.get("FACEBOOK_NATIVE") == true) {
                    adsLayer.setVisibility(View.VISIBLE);
                    // If the ad includes a call-to-action, add it to the view.
                    if (item.containsKey("CTA")) {
                        tvCta.setVisibility(View.VISIBLE);
                        tvCta.setText((String) item.get("CTA"));
                    } else {
                        tvCta.setVisibility(View.GONE);
                    }
                    //반드시 보이도록 한다.
                    if (item.containsKey("CHOICE_ICON")) {
                        ivAds.setVisibility(View.VISIBLE);
                        ivAds.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                    } else {
                        ivAds.setVisibility(View.GONE);
                    }

                    //Set Promotion TEXT
                    adsSponsored.setVisibility(View.VISIBLE);
                } else {
                    adsSponsored.setVisibility(View.GONE);
                    adsLayer.setVisibility(View.GONE);
                    ivAds.setVisibility(View.GONE);
                }

                itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white_five));

                return itemView;
            }

            // As in the grid, a cell without a holder tag, such as a fallback ad row, is inflated
            // anew rather than reused.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.item_user, parent, false);
                ListViewHolder holder = new ListViewHolder();
                holder.ivAvatar = (SimpleDraweeView) rowView.findViewById(R.id.avatar_image);
                holder.tvUsername = (TextView) rowView.findViewById(R.id.user_name);
                holder.tvBio = (TextView) rowView.findViewById(R.id.bio);

                holder.btnFollow = (ImageButton) rowView.findViewById(R.id.btn_follow_unfollow);
                holder.adsLayer = rowView.findViewById(R.id.ads_layer);
                holder.adsCta = (AutofitTextView) rowView.findViewById(R.id.ads_cta);
                holder.adsIcon = (SimpleDraweeView) rowView.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) rowView.findViewById(R.id.ads_sponsored);

                rowView.setTag(holder);
            }

            if (position < mItemList.size() && item != null) {
                final ListViewHolder holder = (ListViewHolder) rowView.getTag();

                try {
                    // Ad parts are hidden on every bind because the recycled cell may have shown
                    // an ad-like layout.
                    holder.adsSponsored.setVisibility(View.GONE);
                    holder.adsLayer.setVisibility(View.GONE);
                    holder.adsIcon.setVisibility(View.GONE);

                    final String userId = (String) item.get("USER_ID");
                    final String userName = (String) item.get("USERNAME");
                    final HashMap avatarInfo = new HashMap();
                    avatarInfo.put("USER_ID", userId);
                    avatarInfo.put("USER_NAME", userName);
                    final String url = (String) item.get("USER_AVATAR_URL");
                    // setImageWithInfo replaces the avatar's tag with its contentDescription
                    // argument (null here), so the profile info tag must be set after this call.
                    setImageWithInfo(holder.ivAvatar, null, url, true, false);
                    holder.ivAvatar.setOnClickListener(mClickProfile);
                    holder.ivAvatar.setTag(avatarInfo);

                    holder.tvUsername.setText(Html.fromHtml(userName));
                    holder.tvUsername.setClickable(true);
                    holder.tvUsername.setOnClickListener(mClickProfile);
                    holder.tvUsername.setTag(avatarInfo);

                    if (item.containsKey("USER_BIO")) {
                        String bio = (String) item.get("USER_BIO");
                        holder.tvBio.setVisibility(View.VISIBLE);
                        // The bio gets the same escaping as grid titles, so markup in a bio shows
                        // as text.
                        holder.tvBio.setText(Html.fromHtml(bio.replaceAll("<", "&lt;")));
                    } else {
                        holder.tvBio.setVisibility(View.GONE);
                    }

                    // A row for the signed-in user hides the follow button; the match compares IDs
                    // only when a community login is valid.
                    boolean bMine = false;
                    if (NetworkManager.instance().isValidCommunityLogIn()) {
                        String myId = NetworkManager.instance().getCommunityUserId();
                        String userId1 = item.get("USER_ID").toString();
                        if (myId != null && userId1 != null && myId.contentEquals(userId1)) {
                            bMine = true;
                        }
                    }

                    //구독 관련해서 내프로파일 - 기본 팔로우/ 쉐어등 없음
                    if (bMine) {
                        holder.btnFollow.setVisibility(View.GONE);
                    } else {    //남의 프로필
                        holder.btnFollow.setVisibility(View.VISIBLE);
                        holder.btnFollow.setOnClickListener(mClickFollow);

                        // Every search row carries USER_FOLLOWED_BY_ME, set by optBoolean in the
                        // user search, so the cast has a value. The tag carries the state the tap
                        // handler will flip.
                        boolean bFollow = (boolean) item.get("USER_FOLLOWED_BY_ME");
                        HashMap followInfo = new HashMap();
                        followInfo.put("USER_ID", item.get("USER_ID"));
                        followInfo.put("FOLLOWED", bFollow);
                        holder.btnFollow.setTag(followInfo);

                        changeFollowButton(bFollow, holder.btnFollow);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            return rowView;
        }

        /**
         * Builds the avatar image for a user row. Faces are scaled as they are; other sources are
         * turned into a skin preview for the chosen model and shaded.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private boolean bFace;
            private String type;
            private String key;

            public OperationPostprocessor(boolean isFace, boolean is3x, String key) {
                this.bFace = isFace;
                if (is3x) {
                    this.type = "ALEX";
                } else {
                    this.type = "STEVE";
                }
                this.key = key;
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
            public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory bitmapFactory) {
                //Make Thumbnail
                final float ratio = 0.95f;
                // 95% of the avatar cell minus 16dp, e.g. 162 pixels at density 3 gives 153 minus
                // 48, which is 105.
                int thumbnailSize = (int) (scaledDraweeViewSize * ratio) - CommUtils.dpToPx(16);
                Bitmap resized;

                if (bFace) {
                    resized = Bitmap.createScaledBitmap(source, thumbnailSize, thumbnailSize, false);
                } else {
                    Bitmap avatar = BitmapUtils.MakeThumbnailImage(source, type, true, true);
                    resized = Bitmap.createScaledBitmap(avatar, thumbnailSize, thumbnailSize, false);

                    resized = BitmapUtils.addShadow(resized, resized.getHeight(), resized.getWidth(), Color.GRAY, 1, 1, 1);
                }

                // The same pooled-bitmap copy as the grid postprocessor: the caller gets a cloned
                // reference and this method's own reference is closed in finally.
                CloseableReference<Bitmap> shadowed = bitmapFactory.createBitmap(resized.getWidth(), resized.getHeight());
                try {
                    Bitmap shadowedBitmap = shadowed.get();
                    shadowedBitmap.setHasAlpha(true);

                    for (int x = 0; x < resized.getWidth(); x++) {
                        for (int y = 0; y < resized.getHeight(); y++) {
                            shadowedBitmap.setPixel(x, y, resized.getPixel(x, y));
                        }
                    }

                    return CloseableReference.cloneOrNull(shadowed);
                } finally {
                    CloseableReference.closeSafely(shadowed);
                }
            }
        }

        /**
         * Starts a Fresco load for an avatar with no resize options. The view's tag is set to
         * contentDescription, so callers that need a tag set it afterwards.
         */
        private void setImageWithInfo(SimpleDraweeView view, String contentDescription, String url, boolean isFace, boolean is3x) {
            Uri uri = Uri.parse(url);
            view.setImageURI(uri);

            OperationPostprocessor postprocessor = new OperationPostprocessor(isFace, is3x, uri.toString());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setPostprocessor(postprocessor).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(view.getController()).build();

            view.setController(controller);
            view.setTag(contentDescription);
        }

        private void changeFollowButton(boolean bFollow, ImageButton btnFollow) {
            // The follow state is shown only through the button's selected state.
            btnFollow.setSelected(bFollow);
        }

        /**
         * Opens the profile of the user in the tapped view's tag map, only when the host activity
         * is MainActivity.
         */
        private View.OnClickListener mClickProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map map = (Map) v.getTag();
                Logger.W(Logger.getTag(), "Skin view : " + map);

                if (getActivity() instanceof MainActivity) {
                    ViewerProfileFragment fragment = ViewerProfileFragment.newInstance(String.valueOf(map.get("USER_ID")), String.valueOf(map.get("USER_NAME")));
                    ((MainActivity) getActivity()).AddSubFragment(fragment);
                }
            }
        };

        private View.OnClickListener mClickSkinItem = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDraweeView skin_view = (SimpleDraweeView) v;
                String skinId = (String) skin_view.getTag();

                Intent intent = new Intent(getContext(), ViewerActivity.class);
                intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                intent.putExtra("EXTRA_SKIN_ID", skinId);
                startActivity(intent);
            }
        };

        /**
         * Follows or unfollows the user whose ID and current state are in the button's tag.
         * Without a valid community login only a message is shown. The request runs on a new
         * thread; on success the button, its tag and the row map are updated on the UI thread so a
         * recycled row shows the new state.
         */
        private View.OnClickListener mClickFollow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkManager.instance().isValidCommunityLogIn()) {
                    Alert.showErrorMessage(getContext(), null, getString(R.string.community_login_first_message));
                } else {
                    HashMap followInfo = (HashMap) v.getTag();
                    btnFollow = (ImageButton) v;
                    final boolean bFollow = (boolean) followInfo.get("FOLLOWED");
                    final String userId = (String) followInfo.get("USER_ID");

                    Logger.W(Logger.getTag(), "Info : " + bFollow + ", " + userId);

                    // The progress indicator is dismissed on both the failure and the success
                    // paths.
                    CommUtils.MakeProgress(getContext(), getString(R.string.progress_processing));
                    Thread t = new Thread() {
                        public void run() {
                            NetworkManager.instance().Follow(userId, !bFollow, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bSuccess, JSONObject result) {
                                    if (!bSuccess) {
                                        CommUtils.DismissProgress(getContext());
                                        CommUtils.MakeNetworkAlert(getContext(), result);
                                        return;
                                    }

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The flipped state is written to the button and a
                                                // fresh tag, so a second tap sends the opposite
                                                // request.
                                                changeFollowButton(!bFollow, btnFollow);

                                                HashMap followInfo = new HashMap();
                                                followInfo.put("USER_ID", userId);
                                                followInfo.put("FOLLOWED", !bFollow);
                                                btnFollow.setTag(followInfo);

                                                ChangeFollowItem(userId, !bFollow);
                                                CommUtils.DismissProgress(getContext());
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    };
                    t.start();
                }
            }
        };

        /**
         * Writes the new follow state into every row with the given user ID. The copy holds the
         * same map objects, so the edits reach mItemList's rows; clearing and refilling under the
         * list's lock then keeps the order and instance that the adapter reads.
         */
        private void ChangeFollowItem(String userId, boolean bFollow) {
            if (mItemList == null) return;
            ArrayList temp = new ArrayList();
            temp.addAll(mItemList);
            Iterator iterator = temp.iterator();
            while (iterator.hasNext()) {
                HashMap item = (HashMap) iterator.next();
                if (item.containsKey("USER_ID")) {
                    final String uid = (String) item.get("USER_ID");
                    if (uid.equals(userId)) {
                        item.put("USER_FOLLOWED_BY_ME", bFollow);
                    }
                }
            }
            synchronized (mItemList) {
                mItemList.clear();
                mItemList.addAll(temp);
            }
        }
    }

    /**
     * Views of one recycled user row, stored as the row's tag so getView can rebind without
     * searching the layout again.
     */
    private class ListViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvUsername;
        public TextView tvBio;
        public ImageButton btnFollow;
        public View adsLayer;
        public SimpleDraweeView adsIcon;
        public AutofitTextView adsCta;
        public TextView adsSponsored;
    }
}
