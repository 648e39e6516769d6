/*
 * Shows one page of a tabbed skin browser: featured skins from a keyword search, community skins,
 * or community users, chosen by the pager position. A query set through setSearchString starts a
 * background request through NetworkManager. Each callback parses the JSON into HashMap rows and
 * posts them to guiThreadHandler, which applies them to mItemList on the UI thread and pushes that
 * list into the grid or list adapter. Community skin results page forward from mServerOffset when
 * the grid is scrolled to its end. In the non-pro build, checkNativeAds splices one native ad row
 * into mItemList at a random early index, and checkEmptyResult shows an empty message, treating a
 * lone ad row as no results.
 */
package com.dalsabex.pelnedex.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.utils.SkinUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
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

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one pager page, and the page index read from the FragmentPagerItem
 * arguments fixes both the layout and the data source for the fragment's lifetime. The network
 * callbacks here hand their changes to mItemList through guiThreadHandler posts, and the adapters
 * draw from that same list.
 */
public class SkinSearchPageFragment extends Fragment {
    /**
     * Argument key. When the fragment's arguments hold true under it, OpenViewer sets the global
     * Constants flag of the same name before launching the viewer.
     */
    static final public String SAVE_WARDROBE_WHEN_VIEWER_OPEN = "SAVE_WARDROBE_WHEN_VIEWER_OPEN";

    /**
     * Pager index from the arguments: 0 is featured skins, 1 is community skins and 2 is community
     * users, as mapped in onViewCreated.
     */
    private int mPagePosition;
    /**
     * 0 shows local files (paths are opened with Uri.fromFile), 1 shows featured search results
     * and asks for a model on tap, and 2 shows community data with titles and like and comment
     * counts.
     */
    private int mSkinViewType;
    /**
     * Read only when mSkinViewType is 2: 0 searches skins in the grid, and 1 searches users and
     * switches the page to the list view.
     */
    private int mCommunitySearchType;

    /**
     * Created in InitUI on the thread that runs onViewCreated, so its posts run on the UI thread.
     * Worker threads and network callbacks use it to touch views and mItemList.
     */
    private Handler guiThreadHandler;
    private DynamicGridView mGridView;
    private WardrobeGridAdapter mGridViewAdapter;
    private ListView mListView;
    private UserListAdapter mListViewAdapter;

    /**
     * Rows for both adapters. A row holds keys such as URL, ID, TITLE, TYPE (STEVE, ALEX or ADS),
     * LIKES and COMMENTS, or USER_* keys on the user page. The grid adapter receives the list
     * through set, while the list adapter was built over this same list object, so a notify is
     * enough there as long as the list is filled in place.
     */
    private ArrayList<HashMap> mItemList;
    private String mSearchString;
    private ProgressBar mProgress;
    private boolean mLoadMore;
    private int mPreLast;
    /**
     * Number of server results already received for the current community query, used as the start
     * index of the next page. It counts entries before filtering and never counts the ad row, so
     * it can differ from mItemList.size().
     */
    private int mServerOffset;
    /**
     * Created only in the free build, so it stays null when PRO_VERSION is set.
     */
    private AdsManager mAds;
    private Dialog mSelectModelDialog;
    /**
     * Set when a load-more page comes back empty, which stops further paging; RefreshList clears
     * it whenever a new result set is shown.
     */
    private boolean bLast;
    /**
     * True while a load-more request is in flight, so scroll callbacks that fire during the
     * request start no second one.
     */
    private boolean bLoadingMore;
    /**
     * Mirrors the last setMenuVisibility value; ad rows are handed to AdsManager only while this
     * page is the visible one.
     */
    private boolean bVisiblePage;

    /**
     * Set by mCompleteLoadAds when AdsManager finishes loading; while false, checkNativeAds only
     * refreshes the adapters and inserts no ad.
     */
    private boolean bLoadedNativeAds;
    /**
     * Built in InitSkinView when USE_MOPUB_NATIVE_ADS is on, wrapping mGridViewAdapter.
     */
    private MoPubAdAdapter moPubAdAdapter;
    private MoPubNative moPubNative;

    /**
     * URL of the last tapped featured item. The model dialog's listener is shared by four views
     * that carry only the model tag, so it reads the URL from here.
     */
    private String mDownloadUrlString;
    /**
     * Receives the result of the native ad request made in InitSkinView; both callbacks only log.
     */
    private MoPubNative.MoPubNativeNetworkListener moPubNativeListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(NativeAd ad) {
            Logger.W(Logger.getTag(), "Mopub Native Ads Loaded..." + ad);
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            Logger.W(Logger.getTag(), "Mopub Native Ads Load Failed..." + errorCode);
        }
    };
    /**
     * -1 until the first ad is placed. After that each checkNativeAds call reuses this index, so
     * the ad keeps the same slot across refreshes and later pages.
     */
    private int adsInsertedIdx = -1;
    /**
     * Counts delayed checkNativeAds retries while the ad data is still missing; reset to 0 only
     * once an ad is returned.
     */
    private int retryCount = 0;
    /**
     * Passed to AdsManager.LoadAds in InitUI; its result decides whether checkNativeAds tries to
     * insert an ad at all.
     */
    private AdsManager.Complete mCompleteLoadAds = new AdsManager.Complete() {
        @Override
        public void onComplete(boolean bLoaded) {
            Logger.W(Logger.getTag(), "Complete Load Ads " + bLoaded);
            bLoadedNativeAds = bLoaded;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_page_skin_search, container, false);
    }

    private String mFrontCursor;

    @Override
    public void onDestroy() {
        if (Constants.USE_MOPUB_NATIVE_ADS) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (Constants.USE_MOPUB_NATIVE_ADS) {
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The index must be read before InitUI, since it decides whether the grid or the list is
        // built.
        mPagePosition = FragmentPagerItem.getPosition(getArguments());

        // Maps the page to its mode. For an index outside 0 to 2 both fields stay 0, which gives
        // the grid in local-file mode.
        switch (mPagePosition) {
            case 0:
                mSkinViewType = 1;
                break;
            case 1:
                mSkinViewType = 2;
                mCommunitySearchType = 0;
                break;
            case 2:
                mSkinViewType = 2;
                mCommunitySearchType = 1;
                break;
            default:
                break;
        }

        InitUI();
    }

    private void InitUI() {
        // Bound to the looper of the calling thread, which is the UI thread inside onViewCreated;
        // every later post from worker threads relies on this.
        guiThreadHandler = new Handler();
        // Ads are loaded only in the free build; the result arrives later in mCompleteLoadAds.
        if (Constants.PRO_VERSION == false) {
            mAds = new AdsManager();
            mAds.LoadAds(getContext(), false, mCompleteLoadAds);
        }

        // Looked up once; every progress show and hide checks for null because the lookup result
        // is not checked.
        if (mProgress == null) {
            mProgress = (ProgressBar) getView().findViewById(R.id.loading_progress);
        }

        // Only the community user page (type 2, search type 1) uses the list; every other mode
        // uses the grid.
        if (mSkinViewType == 2 && mCommunitySearchType == 1) {
            InitUserView();
        } else {
            InitSkinView();
        }
    }

    @Override
    public void setMenuVisibility(boolean bVisible) {
        // The pager calls this as pages change, and it drives lazy loading. The first time a page
        // becomes visible with no rows, InitSearchData starts its query; later visits only push
        // the existing rows into the grid again.
        super.setMenuVisibility(bVisible);
        bVisiblePage = bVisible;
        if (bVisible) {
            Logger.W(Logger.getTag(), "SkinSearchPage Resumed " + mPagePosition);
            // This can run before the fragment is attached; without a context no request or
            // adapter work can run, so it returns.
            if (getContext() == null) {
                return;
            }

            if (mItemList == null || mItemList.size() == 0) {
                // For the user page InitSearchData sets no query, so that page stays empty until
                // setSearchString is called from outside.
                InitSearchData();
            } else {
                if (mGridViewAdapter != null) {
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void InitSkinView() {
        // Both views live in the same layout; the one not used is hidden.
        getView().findViewById(R.id.list_items).setVisibility(View.GONE);
        getView().findViewById(R.id.grid_items).setVisibility(View.VISIBLE);
        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        // A new list is created here and handed to the adapter below, so mItemList and the adapter
        // start from the same object.
        mItemList = new ArrayList<>();
        // Shared by the grid, the adapter's cell size and the ad slot range in checkNativeAds.
        int nColCount = Application.getColumnCount(getContext());

        // Drag to reorder stays off; the grid is used as a plain grid.
        mGridView.setEditModeEnabled(false);
        mGridView.setNumColumns(nColCount);
        mGridViewAdapter = new WardrobeGridAdapter(getContext(), mItemList, nColCount);
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(mItemClickListener);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback while the last visible position reaches the item
                // count, for example positions 12 to 19 visible out of 20 gives 12 + 8 == 20. Only
                // community skin pages page forward, and the flags in the load-more method drop
                // repeated calls.
                if (totalItemCount > 0 && mSkinViewType == 2 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    LoadMoreSearchByKeywordInCommunitySkin();
                }
            }
        });
        // When the flag is on, a native ad request for a main image and an icon is sent, and an ad
        // adapter with server-side positioning is built around mGridViewAdapter with a static
        // renderer bound to the native ad layout.
        if (Constants.USE_MOPUB_NATIVE_ADS) {
            moPubNative = new MoPubNative(getContext(), "YOUR_MOPUB_AD_UNIT_ID", moPubNativeListener);
            ViewBinder testViewBinder =
                    new ViewBinder.Builder(R.layout.item_mopub_native_ads).iconImageId(R.id.native_ad_icon_image).build();
            MoPubStaticNativeAdRenderer staticAdRenderer = new MoPubStaticNativeAdRenderer(testViewBinder);
            MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();

            EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.ICON_IMAGE);
            RequestParameters requestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
            moPubNative.makeRequest(requestParameters);
            moPubAdAdapter = new MoPubAdAdapter(getActivity(), mGridViewAdapter, serverPositioning);
            moPubAdAdapter.registerAdRenderer(staticAdRenderer);
        }

        // Only the first page starts its query here. The other pages wait for setMenuVisibility,
        // so pages that were never shown send no request.
        if (mPagePosition == 0) {
            InitSearchData();
        }
    }

    private void InitUserView() {
        // The list is created before the adapter so the adapter wraps this same object; the user
        // search fills it in place for that reason.
        mItemList = new ArrayList<>();
        getView().findViewById(R.id.list_items).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.grid_items).setVisibility(View.GONE);
        mListView = (ListView) getView().findViewById(R.id.list_items);
        mListViewAdapter = new UserListAdapter(getContext(), R.layout.item_user, mItemList);
        mListView.setAdapter(mListViewAdapter);
        // Rows are not clickable as a whole; getView attaches listeners to the avatar, the name
        // and the follow button instead.
        mListView.setClickable(false);
    }


    /**
     * Loads the popular community list on a background thread. On success the list is cleared and
     * refilled, and entries that CommUtils.isFiltered rejects are dropped, so the list can be
     * shorter than the data array. A JSON error keeps the entries parsed so far and still
     * refreshes. A failed request posts no refresh; it only hides the progress bar.
     */
    private void InitListToCommunityPopularList() {
        new Thread() {
            @Override
            public void run() {
                // The stored community user name may be null; it is passed to the request
                // unchanged.
                SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                String userName = pref.getString("PREF_COMMUNITY_USER_NAME", null);

                NetworkManager.instance().GetCommunitySkins(null,
                        userName,
                        NetworkManager.COMM_TYPE.POPULAR,
                        null,
                        new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, JSONObject responseObj) {
                                if (bSuccess) {
                                    // Rows are collected in a local list off the UI thread and
                                    // applied to mItemList only inside the posted runnable.
                                    final ArrayList<HashMap> newItems = new ArrayList<HashMap>();
                                    int received = 0;
                                    try {
                                        JSONArray dataArray = responseObj.getJSONArray("data");
                                        // received counts every entry, filtered ones included, so
                                        // the next page starts where the server left off. For
                                        // example 20 entries with 3 filtered give 17 rows and an
                                        // offset of 20.
                                        received = dataArray.length();

                                        for (int i = 0; i < dataArray.length(); i++) {
                                            HashMap<String, Object> item = new HashMap<String, Object>();
                                            JSONObject dataObject = dataArray.getJSONObject(i);
                                            boolean bAlex = dataObject.getBoolean("arm3px");
                                            String imagePath = dataObject.getString("url");
                                            int likes = dataObject.getInt("likes");
                                            int comments = dataObject.getInt("comments");
                                            String skinId = dataObject.getString("id");
                                            String title = dataObject.getString("title");
                                            // description is read with optString so a missing one
                                            // does not throw; the required fields use get* and a
                                            // missing one ends the loop through the JSONException.
                                            String description = dataObject.optString("description");
                                            if (CommUtils.isFiltered(title, description) == false) {
                                                item.put("ID", skinId);
                                                item.put("TYPE", bAlex ? "ALEX" : "STEVE");
                                                item.put("URL", imagePath);
                                                item.put("LIKES", likes);
                                                item.put("COMMENTS", comments);
                                                item.put("TITLE", title);
                                                newItems.add(item);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    final int receivedCount = received;
                                    // This post and the one inside RefreshList go to the same
                                    // Handler queue in this order, so the list is replaced before
                                    // the adapter reads it.
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mItemList == null) {
                                                mItemList = new ArrayList<HashMap>();
                                            } else {
                                                mItemList.clear();
                                            }
                                            mItemList.addAll(newItems);
                                            mServerOffset = receivedCount;
                                        }
                                    });
                                    RefreshList();
                                } else {
                                    hideProgressOnUiThread();
                                }
                            }
                        });
            }
        }.start();
    }

    private void InitSearchData() {
        if (mSkinViewType == 1) {
            setSearchString("FEATURED");
        } else if (mSkinViewType == 2) {
            if (mCommunitySearchType == 0) {
                setSearchString("POPULAR");
            }
        }
    }

    /**
     * Appends the next page of community skin results, using the number of results received from
     * the server as the offset. bLoadingMore lets only one
     * request run at a time, and bLast stops paging after an empty page.
     */
    private void LoadMoreSearchByKeywordInCommunitySkin() {
        if (!bLoadingMore && !bLast) {
            bLoadingMore = true;
            // The offset is read on the calling thread before the worker starts, so this request
            // asks for the page that follows the rows shown when the scroll fired.
            final int start = mServerOffset;
            Logger.W(Logger.getTag(), "Load More... :: " + start);
            new Thread() {
                public void run() {
                    String userId = null; // 전체 검색
                    // The current query string is sent as the keyword for every further page.
                    String keyword = mSearchString;

                    NetworkManager.instance().GetCommunitySkinsWithKeyword(null,
                            userId,
                            keyword,
                            NetworkManager.COMM_SEARCH_TYPE.SKIN,
                            start,
                            new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bSuccess, JSONObject responseObj) {
                                    // Cleared before the detached check, so a request that
                                    // finishes after the fragment has gone does not leave paging
                                    // blocked.
                                    bLoadingMore = false;
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    if (bSuccess == false) {
                                        // A failed page shows an error, posts nothing, and leaves
                                        // bLast unchanged, so the next scroll to the end tries the
                                        // same offset again.
                                        Alert.showErrorMessage(getContext(), getString(R.string.error_community_search_failed), null);
                                    } else {
                                        Logger.W(Logger.getTag(), "SearchResult : " + responseObj);
                                        final ArrayList<HashMap> newItems = new ArrayList<HashMap>();
                                        try {
                                            JSONArray dataArray = responseObj.getJSONArray("data");
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                HashMap<String, Object> item = new HashMap<String, Object>();

                                                String skinId = dataArray.getJSONObject(i).getString("id");
                                                String title = dataArray.getJSONObject(i).getString("title");
                                                String skinPath = dataArray.getJSONObject(i).getString("url");
                                                int comments = dataArray.getJSONObject(i).getInt("comments");
                                                int likes = dataArray.getJSONObject(i).getInt("likes");
                                                boolean bAlex = dataArray.getJSONObject(i).getBoolean("arm3px");

                                                item.put("ID", skinId);
                                                item.put("TITLE", title);
                                                item.put("URL", skinPath);
                                                item.put("COMMENTS", comments);
                                                item.put("LIKES", likes);
                                                item.put("TYPE", bAlex ? "ALEX" : "STEVE");
                                                newItems.add(item);
                                            }
                                            Logger.W(Logger.getTag(), "Load More... :: length :: " + dataArray.length());
                                            // An empty page marks the end of the results; with no
                                            // new rows the offset stays the same as well.
                                            if (dataArray.length() == 0) {
                                                bLast = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Rows are appended, the offset grows by the rows actually
                                        // added, and the full list is pushed to the grid.
                                        // checkNativeAds then places the ad again at its
                                        // remembered slot only if the list lacks it.
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mItemList.addAll(newItems);
                                                mServerOffset += newItems.size();
                                                mGridViewAdapter.set(mItemList);
                                                mGridViewAdapter.notifyDataSetChanged();
                                                checkEmptyResult();
                                                checkNativeAds();
                                            }
                                        });
                                    }
                                }
                            });
                }
            }.start();
        }
    }

    /**
     * Shared by the four dialog views. Their tag is STEVE or ALEX, and together with
     * mDownloadUrlString it opens the viewer. getString throws IllegalStateException when the
     * fragment is detached; that is caught and the tap then does nothing.
     */
    private View.OnClickListener mSelectTypeViewer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String classic = (String) v.getTag();
                // The dialog is dismissed before the viewer starts, so it is gone when the user
                // returns.
                if (mSelectModelDialog != null) mSelectModelDialog.dismiss();
                String downloadSkinUrl = mDownloadUrlString;

                String title = getString(R.string.download_from_skin_search_title);

                OpenViewer(null, downloadSkinUrl, classic, title);

            } catch (IllegalStateException ie) {
                ie.printStackTrace();
            }
        }
    };

    /**
     * The extras tell the viewer where the skin came from; a skin ID is only sent for community
     * skins, and skinId is null for featured ones. The global flag is only ever set to true here,
     * never cleared.
     */
    private void OpenViewer(String skinId, String downloadSkinUrl, String type, String title) {
        Bundle arguments = getArguments();
        // getArguments is expected to be non-null here; the pager supplies arguments when it
        // creates each page.
        if (arguments.getBoolean(SAVE_WARDROBE_WHEN_VIEWER_OPEN, false)) {
            Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = true;
        }

        Intent intent = new Intent(getActivity(), ViewerActivity.class);

        if (mSkinViewType == 1) {
            intent.putExtra("EXTRA_VIEW_FROM", "FROM_SEARCH");
        } else if (mSkinViewType == 2) {
            intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
            intent.putExtra("EXTRA_SKIN_ID", skinId);
        }
        intent.putExtra("EXTRA_IMAGE_PATH", downloadSkinUrl);
        intent.putExtra("EXTRA_TYPE", type);

        intent.putExtra("EXTRA_TITLE", title);

        startActivity(intent);
    }

    /**
     * Posts the adapter update to the UI thread and skips it when the fragment has no activity.
     * bLast is reset so paging can resume on a fresh result set. The ad insert runs before the
     * empty check, so a lone ad is removed and never counted as a result.
     */
    private void RefreshList() {
        if (getActivity() != null) {
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    bLast = false;
                    // The adapter is cleared before the new list is set, so no rows from the
                    // previous result set remain.
                    mGridViewAdapter.clear();
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                    checkNativeAds();
                    checkEmptyResult();
                }
            });
        }
    }

    /**
     * Public entry point for running a query. It starts only when no query has run yet or the
     * current string does not end with the new one: "POPULAR" given twice runs once, while
     * "POPULAR" then "cat" starts a new search. The progress bar is shown here and hidden by
     * checkEmptyResult or hideProgressOnUiThread.
     */
    public void setSearchString(String searchString) {
        if (mSearchString == null ||
                mSearchString.endsWith(searchString) == false) {
            mSearchString = searchString;

            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
            }

            // Dispatch: featured pages use the plain keyword search. Community skin pages load the
            // popular list for the literal "POPULAR" and run a keyword search for anything else,
            // and the user page searches users.
            new Thread() {
                public void run() {
                    if (mSkinViewType == 1) {
                        SearchByKeyword(mSearchString);
                    } else if (mSkinViewType == 2) {
                        if (mCommunitySearchType == 0) {
                            if (mSearchString.equals("POPULAR")) {
                                InitListToCommunityPopularList();
                            } else {
                                SearchByKeywordInCommunity(mSearchString);
                            }
                        } else if (mCommunitySearchType == 1) {
                            SearchUsersByKeywordInCommunity(mSearchString);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Featured search. A failure hides the progress bar and shows the server's error.message when
     * the body carries one. A success accepts two shapes: a "data" array of ready URLs, or a
     * "files" array joined to "skinpath" with a slash, so skinpath "skins" and file "a.png" give
     * "skins/a.png".
     */
    private void SearchByKeyword(String keyword) {
        Logger.W(Logger.getTag(), "Search by keyword :: " + keyword);
        NetworkManager.instance().SkinSearchWithKeywords(keyword, new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, final JSONObject response) {
                Logger.W(Logger.getTag(), "Search Keyword :: " + bSuccess + " :: " + response);
                if (bSuccess == false) {
                    hideProgressOnUiThread();
                    Logger.W(Logger.getTag(), "Search Failed");
                    if (response != null) {
                        Logger.W(Logger.getTag(), "Error " + response.toString());
                        try {
                            JSONObject errorObj = response.getJSONObject("error");
                            String message = errorObj.getString("message");
                            Alert.showErrorMessage(getContext(), message, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.W(Logger.getTag(), "Result " + response.toString());
                    try {
                        JSONArray fileArray = null;
                        String skinPath = null;
                        final ArrayList newItems = new ArrayList();
                        // isNull is true both for a missing key and for a JSON null, so either
                        // case takes the "files" branch.
                        if (response.isNull("data") == false) {
                            fileArray = response.getJSONArray("data");
                            for (int i = 0; i < fileArray.length(); i++) {
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("URL", fileArray.get(i).toString());
                                newItems.add(item);
                            }
                        } else {
                            fileArray = response.getJSONArray("files");
                            skinPath = response.getString("skinpath");
                            for (int i = 0; i < fileArray.length(); i++) {
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                String file = fileArray.get(i).toString();
                                // Empty file names are skipped, so the row count can be lower than
                                // the array length.
                                if (file == null || file.length() == 0) {
                                    continue;
                                }
                                item.put("URL", skinPath + "/" + file);
                                newItems.add(item);
                            }
                        }
                        // The mItemList reference is replaced instead of being filled;
                        // RefreshList, posted right after on the same queue, then hands the new
                        // list to the grid.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mItemList = newItems;
                            }
                        });
                        RefreshList();
                    } catch (JSONException e) {
                        hideProgressOnUiThread();
                        e.printStackTrace();
                    } catch (NullPointerException ne) {
                        hideProgressOnUiThread();
                        ne.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called from setSearchString only when mCommunitySearchType is 0, so userId stays null and
     * the type is SKIN. The results replace mItemList starting from offset 0 and set mServerOffset
     * to the number received, ready for paging.
     */
    private void SearchByKeywordInCommunity(final String keyword) {
        String userId = null; // 전체 검색일 경우
        if (mCommunitySearchType != 0) {
            userId = keyword;
        }

        NetworkManager.COMM_SEARCH_TYPE type = mCommunitySearchType == 0 ? NetworkManager.COMM_SEARCH_TYPE.SKIN : NetworkManager.COMM_SEARCH_TYPE.USER;
        // The list is created on the worker thread if missing, so the posted clear below never
        // runs on null.
        if (mItemList == null) {
            mItemList = new ArrayList<HashMap>();
        }

        NetworkManager.instance().GetCommunitySkinsWithKeyword(null, userId, keyword, type, 0, new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject responseObj) {
                // A callback that arrives after the fragment has left its activity is dropped,
                // because getString and the alert need an attached fragment.
                if (getActivity() == null) {
                    return;
                }

                if (bSuccess == false) {
                    hideProgressOnUiThread();
                    Alert.showErrorMessage(getContext(), getString(R.string.error_community_search_failed), null);
                } else {
                    Logger.W(Logger.getTag(), "SearchResult : " + responseObj);
                    final ArrayList<HashMap> newItems = new ArrayList<HashMap>();
                    int received = 0;
                    try {
                        JSONArray dataArray = responseObj.getJSONArray("data");
                        received = dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            HashMap<String, Object> item = new HashMap<String, Object>();

                            String skinId = dataArray.getJSONObject(i).getString("id");
                            String title = dataArray.getJSONObject(i).getString("title");
                            String skinPath = dataArray.getJSONObject(i).getString("url");
                            int comments = dataArray.getJSONObject(i).getInt("comments");
                            int likes = dataArray.getJSONObject(i).getInt("likes");
                            boolean bAlex = dataArray.getJSONObject(i).getBoolean("arm3px");

                            item.put("ID", skinId);
                            item.put("TITLE", title);
                            item.put("URL", skinPath);
                            item.put("COMMENTS", comments);
                            item.put("LIKES", likes);
                            item.put("TYPE", bAlex ? "ALEX" : "STEVE");
                            newItems.add(item);
                        }
                    } catch (JSONException e) {
                        // A JSON error keeps the rows parsed before it and still refreshes, so a
                        // partial page can be shown.
                        e.printStackTrace();
                    }

                    final int receivedCount = received;
                    // As in the popular load, this post runs before the one queued by RefreshList,
                    // so the grid reads the new rows.
                    guiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItemList.clear();
                            mItemList.addAll(newItems);
                            mServerOffset = receivedCount;
                        }
                    });
                    RefreshList();
                }
            }
        });
    }


    /**
     * User search. The parsing runs on the UI thread inside the post and fills mItemList in place,
     * so the list adapter, which wraps that list, sees the rows. RefreshList is not used here:
     * checkNativeAds and checkEmptyResult notify the adapter and hide the progress bar.
     */
    private void SearchUsersByKeywordInCommunity(final String keyword) {
        NetworkManager.instance().GetCommunityUsersWithKeyword(keyword, new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, final JSONObject responseObj) {
                if (bSuccess == false) {
                    hideProgressOnUiThread();
                    // getString throws IllegalStateException once the fragment is detached; it is
                    // caught so a late failure does not crash.
                    try {
                        Alert.showErrorMessage(getContext(), getString(R.string.error_community_search_failed), null);
                    } catch (IllegalStateException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    Logger.W(Logger.getTag(), "UserSearchResult : " + responseObj);
                    guiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray dataArray = responseObj.getJSONArray("data");
                                if (mItemList == null) {
                                    mItemList = new ArrayList<HashMap>();
                                } else {
                                    mItemList.clear();
                                }

                                for (int i = 0; i < dataArray.length(); i++) {
                                    HashMap<String, Object> item = new HashMap<String, Object>();

                                    String userId = dataArray.getJSONObject(i).getString("userid");
                                    String username = dataArray.getJSONObject(i).getString("username");
                                    // The avatar URL sits in a nested object. A row without it
                                    // throws, which ends the loop and keeps only the rows parsed
                                    // before it.
                                    String avatarUrl = dataArray.getJSONObject(i).getJSONObject("avatar").getString("url");
                                    String bio = dataArray.getJSONObject(i).optString("bio");
                                    // optBoolean yields false when the field is absent, so every
                                    // stored row has a boolean USER_FOLLOWED_BY_ME for getView to
                                    // cast.
                                    boolean bFollowedByMe = dataArray.getJSONObject(i).optBoolean("followed_by_me");

                                    item.put("USER_ID", userId);
                                    item.put("USERNAME", username);
                                    item.put("USER_AVATAR_URL", avatarUrl);
                                    if (bio != null) {
                                        item.put("USER_BIO", bio);
                                    }
                                    item.put("USER_FOLLOWED_BY_ME", bFollowedByMe);
                                    mItemList.add(item);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            checkNativeAds();
                            checkEmptyResult();
                        }
                    });
                }
            }
        });
    }

    /**
     * Taps on a cell whose image is still loading are ignored; setImageWithInfo marks the image
     * LOADING until the final image is set. A missing or foreign tag throws, the exception is
     * caught, and the tap goes on. position indexes mItemList directly, so adapter positions must
     * match the list.
     */
    private AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        ViewHolder holder = (ViewHolder) view.getTag();

                        if (holder.image.getContentDescription() != null &&
                                holder.image.getContentDescription().equals("LOADING")) {
                            Logger.W(Logger.getTag(), "TEST DEBUG Image Loading..." + holder.image.getContentDescription());
                            return;
                        }
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    } catch (ClassCastException ce) {
                        ce.printStackTrace();
                    }

                    HashMap<String, Object> selctedItem = mItemList.get(position);
                    final String downloadSkinUrl = selctedItem.get("URL").toString();
                    mDownloadUrlString = downloadSkinUrl;
                    // Featured rows carry no model type, so the user picks one in a dialog;
                    // community rows already hold TYPE and open the viewer at once.
                    if (mSkinViewType == 1) {
                        OpenSelectTypeDialog(downloadSkinUrl);
                    } else {
                        String skinId = (String) selctedItem.get("ID");
                        String title = (String) selctedItem.get("TITLE");
                        final String type = selctedItem.containsKey("TYPE") ? (String) selctedItem.get("TYPE") : null;

                        OpenViewer(skinId, downloadSkinUrl, type, title);
                    }
                }
            };

    /**
     * Shows the skin on the classic and slim models side by side, each 152 dp square. Both image
     * containers and both labels are tagged STEVE or ALEX, so the shared mSelectTypeViewer knows
     * which one was chosen.
     */
    private void OpenSelectTypeDialog(String downloadUrl) {
        mSelectModelDialog = new Dialog(getContext());
        // Window features must be requested before setContentView, or Android throws, so this call
        // stays ahead of the content.
        mSelectModelDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mSelectModelDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_create_new_from_template, null));
        SimpleDraweeView draweeStaticView = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_classic);
        SimpleDraweeView draweeSlimView = (SimpleDraweeView) mSelectModelDialog.findViewById(R.id.iv_slim_armed);

        draweeStaticView.setAspectRatio(1.0f);
        draweeSlimView.setAspectRatio(1.0f);

        // The same pixel size is passed for both previews so they render alike.
        int size = BitmapUtils.dpToPx(152);
        SkinUtils.setImageWithInfo(draweeStaticView, null, downloadUrl, false, size, true, true, null);
        SkinUtils.setImageWithInfo(draweeSlimView, null, downloadUrl, true, size, true, true, null);

        TextView modelStaticClassic = (TextView) mSelectModelDialog.findViewById(R.id.btn_classic);
        TextView modelSlim = (TextView) mSelectModelDialog.findViewById(R.id.btn_slim_armed);

        RelativeLayout draweeStaticViewContainer = (RelativeLayout) draweeStaticView.getParent();
        RelativeLayout draweeStaticViewSlim = (RelativeLayout) draweeSlimView.getParent();

        draweeStaticViewContainer.setOnClickListener(mSelectTypeViewer);
        draweeStaticViewSlim.setOnClickListener(mSelectTypeViewer);

        draweeStaticViewContainer.setTag("STEVE");
        draweeStaticViewSlim.setTag("ALEX");

        modelStaticClassic.setOnClickListener(mSelectTypeViewer);
        modelSlim.setOnClickListener(mSelectTypeViewer);

        modelStaticClassic.setTag("STEVE");
        modelSlim.setTag("ALEX");

        mSelectModelDialog.show();
    }

    /** Hides the progress bar from any thread: the hiding is posted to guiThreadHandler. */
    private void hideProgressOnUiThread() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns true when nothing real is shown. Without a view it returns at once; otherwise it
     * hides the progress bar. A list holding only the ad row counts as empty and is cleared, so
     * the message is not shown next to a lone ad.
     */
    private boolean checkEmptyResult() {
        if (getView() == null) {
            return true;
        }
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        Logger.W(Logger.getTag(), "Empty Check.. " + mItemList.size());
        if (mItemList.size() == 0 ||
                (mItemList.size() == 1 && "ADS".equals(mItemList.get(0).get("TYPE")))) {
            TextView emptyMessage = (TextView) getView().findViewById(R.id.empty_result_message);
            emptyMessage.setVisibility(View.VISIBLE);
            String message = getString(R.string.empty_result_search_skin);
            // Page 2 is the user page, so it gets the user wording; every other page gets the skin
            // wording.
            if (mPagePosition == 2) {
                message = getString(R.string.empty_result_search_user);
            } else {
                message = getString(R.string.empty_result_search_skin);
            }
            emptyMessage.setText(message);

            // Inside this branch a size of 1 can only be the lone ad row.
            if (mItemList.size() == 1) {
                mItemList.clear();
                if (mGridViewAdapter != null) {
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
                if (mListViewAdapter != null) {
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
            return true;
        } else {
            try {
                // The lookup can fail while the view is being torn down; that case is caught.
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Decides whether to splice the ad row into mItemList and then pushes the list to the
     * adapters. Featured pages return at once with no ad and no push, since RefreshList has
     * already pushed them. Pro builds, and builds whose ads did not load, only push the list.
     */
    private void checkNativeAds() {
        if (mSkinViewType == 1) {
            return;
        }
        if (Constants.PRO_VERSION) {
            if (mGridViewAdapter != null) {
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            if (mListViewAdapter != null) {
                mListViewAdapter.notifyDataSetChanged();
            }
            return;
        }
        if (bLoadedNativeAds == false) {
            if (mGridViewAdapter != null) {
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            if (mListViewAdapter != null) {
                mListViewAdapter.notifyDataSetChanged();
            }
            return;
        }

        // Null while the native ad has not arrived yet.
        final HashMap adsInfo = mAds.GetNativeAdsInfo();
        Logger.W(Logger.getTag(), mPagePosition + "] Native Ads info : " + adsInfo);
        if (adsInfo == null) {
            // Retry up to 3 times while the native ad is not ready yet
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Trace: a miss at count 0 pushes the list and schedules a retry, which raises
                    // the count to 1. Misses at 1 and 2 push nothing and schedule again. A miss at
                    // 3 pushes the list, and its scheduled runnable then does nothing. The count
                    // stays at 3 until an ad arrives, so later misses push the list and do not
                    // schedule again.
                    if (retryCount < 3) {
                        retryCount = retryCount + 1;

                        // The retry is skipped when the fragment has been detached during the one
                        // second wait.
                        if (getContext() != null) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNativeAds();
                                }
                            });
                        }
                    }
                }
            }, 1000);

            // Only the first miss, or a call after the retries have run out, pushes the plain list
            // at once, so results show without waiting for the ad. Retries that still miss skip
            // this refresh.
            if (retryCount == 0 || retryCount >= 3) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGridViewAdapter != null) {
                            mGridViewAdapter.set(mItemList);
                            mGridViewAdapter.notifyDataSetChanged();
                        }
                        if (mListViewAdapter != null) {
                            mListViewAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            return;
        } else {
            // A returned ad resets the count, so a later miss gets its three retries again.
            retryCount = 0;
        }

        // Reuses the first slot. contains compares maps with equals, so the same ad row is never
        // added twice. An IndexOutOfBoundsException, raised when a new result set is shorter than
        // the remembered slot, is caught; the ad is then left out and that call pushes nothing to
        // the adapter.
        if (adsInsertedIdx >= 0) {
            try {
                if (mGridViewAdapter != null) {
                    if (mItemList.contains(adsInfo) == false) {
                        mItemList.add(adsInsertedIdx, adsInfo);
                    }
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
                if (mListViewAdapter != null) {
                    if (mItemList.contains(adsInfo) == false) {
                        mItemList.add(adsInsertedIdx, adsInfo);
                    }
                    mListViewAdapter.notifyDataSetChanged();
                }
            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }
        } else {
            // The slot falls within the first three grid rows and within the list. With 3 columns
            // and 20 rows the bound is min(9, 20) = 9, so the slot is 0 to 8; with 5 rows it is 0
            // to 4; with no rows the bound is 1, so the slot is 0.
            int maxIdx = Application.getColumnCount(getContext()) * 3;
            if (mItemList.size() > 0) {
                maxIdx = Math.min(maxIdx, mItemList.size());
            } else {
                maxIdx = 1;
            }
            adsInsertedIdx = new Random(System.currentTimeMillis()).nextInt(maxIdx);
            Logger.W(Logger.getTag(), "Ads Inserted at " + adsInsertedIdx);
            mItemList.add(adsInsertedIdx, adsInfo);
            if (mGridViewAdapter != null) {
                mGridViewAdapter.set(mItemList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            if (mListViewAdapter != null) {
                mListViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Grid adapter whose cells show either a skin thumbnail or an ad. The cell size is the screen
     * width divided by the column count, for example 1080 px / 3 = 360 px, and it is used as the
     * decode resize target.
     */
    private class WardrobeGridAdapter extends BaseDynamicGridAdapter {
        private int scaledDraweeViewSize;

        public WardrobeGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            scaledDraweeViewSize = width / columnCount;
        }

        /**
         * Empties the adapter's own list before setting the new one, so no rows from the old set
         * remain.
         */
        public void refreshDatas(List<?> datas) {
            getItems().clear();
            set(datas);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is built only when a view is inflated. The title and count visibility set
            // here depend only on mSkinViewType, which is fixed for the page, so recycled views
            // keep the right state.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_skin, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.image = (SimpleDraweeView) convertView
                        .findViewById(R.id.item_skin_image);
                holder.title = (TextView) convertView.findViewById(R.id.item_skin_text);
                holder.check = (ImageView) convertView.findViewById(R.id.item_skin_edit_checker);
                holder.commLayer = (LinearLayout) convertView.findViewById(R.id.item_skin_comm_layer);
                holder.like = (AutofitTextView) convertView.findViewById(R.id.item_skin_like_count);
                holder.comment = (AutofitTextView) convertView.findViewById(R.id.item_skin_comment_count);

                holder.check.setVisibility(View.GONE);
                ((LinearLayout) holder.commLayer.getParent()).setBackgroundColor(Color.TRANSPARENT);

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

                holder.tvCta = (AutofitTextView) convertView.findViewById(R.id.ads_cta);
                holder.ivAds = (SimpleDraweeView) convertView.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) convertView.findViewById(R.id.ads_sponsored);

                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);

                holder.container = convertView.findViewById(R.id.container);

                convertView.setTag(holder);
            }

            if (mItemList.size() <= position) {
                return convertView; // 데이터 없이 새로 불렸을때
            }

            // getItem reads the adapter's own list, while the bounds check above uses mItemList;
            // the two must hold the same rows.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final SimpleDraweeView imageView = holder.image;
            final TextView textView = holder.title;
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(
                    position);

            convertView.setClickable(false);
            // Ad rows are recognised by TYPE, ignoring case, and drawn from their own URL without
            // the skin postprocessor.
            if (item.containsKey("TYPE") && item.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                Logger.W(Logger.getTag(), position + "] ADS info : " + item);
                String adsUrl = (String) item.get("URL");
                imageView.setImageURI(Uri.parse(adsUrl));

                //나타나을때 이벤트.
                if (bVisiblePage) {
                    // The cell is handed to AdsManager only while this page is visible, so
                    // off-screen pages report no ad views.
                    mAds.SetEventNativeView(convertView);
                }

                holder.container.setBackgroundColor(Color.TRANSPARENT);
                holder.commLayer.setVisibility(View.GONE);

                // Rows marked FACEBOOK_NATIVE show their call to action and choice icon when those
                // keys are present; other ad rows hide every ad element.
                if (item.containsKey("FACEBOOK_NATIVE") &&
                        (boolean) item.get("FACEBOOK_NATIVE") == true) {
                    if (item.containsKey("CTA")) {
                        holder.tvCta.setVisibility(View.VISIBLE);
                        String cta = (String) item.get("CTA");
                        holder.tvCta.setText(cta);
                    } else {
                        holder.tvCta.setVisibility(View.GONE);
                    }

                    if (item.containsKey("CHOICE_ICON")) {
                        holder.ivAds.setVisibility(View.VISIBLE);
                        String url = (String) item.get("CHOICE_ICON");
                        int width = (int) item.get("CHOICE_ICON_WIDTH");
                        int height = (int) item.get("CHOICE_ICON_HEIGHT");

                        holder.ivAds.setImageURI(Uri.parse(url));
                        holder.adsSponsored.setVisibility(View.VISIBLE);
                    } else {
                        holder.ivAds.setVisibility(View.GONE);
                    }
                } else {
                    holder.adsSponsored.setVisibility(View.GONE);
                    holder.tvCta.setVisibility(View.GONE);
                    holder.ivAds.setVisibility(View.GONE);
                }

                if (item.containsKey("TITLE")) {
                    textView.setText((String) item.get("TITLE"));
                } else {
                    textView.setText(null);
                }

                // Ad cells get a tinted background; the else branch resets it to transparent
                // because recycled views keep their last color.
                convertView.setBackgroundColor(Color.parseColor("#f2eeee"));
            } else {
                // Every ad-only element is reset here, since this view may have shown an ad
                // before.
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder.adsSponsored.setVisibility(View.GONE);
                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);

                if (mSkinViewType == 2) {
                    holder.commLayer.setVisibility(View.VISIBLE);
                }
                // Local rows use PATH and must also carry TYPE; remote rows use URL.
                if (item.containsKey("PATH")) {
                    String skinPath = item.get("PATH").toString();
                    setImageWithInfo(imageView, item, skinPath, item.get("TYPE").toString());
                } else if (item.containsKey("URL")) {
                    if (item.containsKey("TYPE")) {
                        setImageWithInfo(imageView, item, item.get("URL").toString(), item.get("TYPE").toString());
                    } else {
                        // Rows without TYPE, such as featured results, are drawn on the classic
                        // model.
                        setImageWithInfo(imageView, item, item.get("URL").toString(), "STEVE");
                    }
                }
                if (item.containsKey("TITLE")) {
                    // "<" is escaped before Html.fromHtml, so tags in a title show as text.
                    // Entities such as "&amp;" are still decoded. For example, "a<b>" shows
                    // literally instead of bolding.
                    textView.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
                } else {
                    textView.setText("");
                }
                // Counts are formatted by CommUtils.getCountString; rows without these keys keep
                // the text the recycled view already had.
                if (item.containsKey("COMMENTS")) {
                    int count = (int) item.get("COMMENTS");
                    String countString = CommUtils.getCountString(count, true);
                    holder.comment.setText(countString);
                }

                if (item.containsKey("LIKES")) {
                    int count = (int) item.get("LIKES");
                    String countString = CommUtils.getCountString(count, true);
                    holder.like.setText(countString);
                }
            }

            return convertView;
        }

        /**
         * Loads the skin through Fresco, with OperationPostprocessor turning the raw texture into
         * a model thumbnail and the decode resized to the cell size. The view is marked LOADING
         * first and LOADED in onFinalImageSet, which the item click listener checks; onFailure
         * leaves it as LOADING, and the listener keeps ignoring that cell.
         */
        private void setImageWithInfo(final SimpleDraweeView imageView, HashMap<String, Object> item, String path, final String type) {
            Uri pathUri;
            // Local-file mode holds plain file paths, which need a file URI; the other modes
            // already hold URLs.
            if (mSkinViewType == 0) {
                pathUri = Uri.fromFile(new File(path));
            } else {
                pathUri = Uri.parse(path);
            }

            imageView.setImageURI(pathUri);
            imageView.setContentDescription("LOADING");
            OperationPostprocessor operationPostprocessor = new OperationPostprocessor(type, pathUri.toString());
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(pathUri)
                    .setPostprocessor(operationPostprocessor)
                    .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                    .build();

            PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(imageView.getController());

            controller.setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    imageView.setContentDescription("LOADED");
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
            });

            imageView.setController(controller.build());
            imageView.setTag(item);
        }

        /**
         * Turns a skin texture into a square model thumbnail with BitmapUtils.MakeThumbnailImage,
         * then scales it up without filtering so the texture pixels stay sharp.
         */
        private class OperationPostprocessor extends BasePostprocessor{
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
                // Cached by the source URI string, so each URL is processed once and later loads
                // reuse the result.
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                // The output side is 33 px times the screen density, never less than 99 px. A
                // density of 2 gives 66, raised to 99; a density of 4 gives 132.
                int pxSize = 32 + 1;
                int minSize = pxSize * 3;
                Bitmap scaledBitmap = BitmapUtils.MakeThumbnailImage(sourceBitmap, type, true, true);
                int size = (int)(pxSize * ResolutionUtils.getDensity(getContext()));
                if (size < minSize) {
                    size = minSize;
                }
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, size, size, false);

                // The pixels are copied into a bitmap from Fresco's factory. cloneOrNull hands the
                // caller its own reference, and the finally block closes the local one, so only
                // the returned clone keeps the bitmap alive.
                final CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                try {
                    Bitmap bitmap = bitmapRef.get();
                    bitmap.setHasAlpha(true);
                    for (int x = 0; x < scaledBitmap.getWidth(); x++) {
                        for (int y = 0; y < scaledBitmap.getHeight(); y++) {
                            bitmap.setPixel(x, y, scaledBitmap.getPixel(x, y));
                        }
                    }
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }
    }

    /**
     * Stored as each grid cell's tag; the item click listener reads image from it to check the
     * loading mark.
     */
    static class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;

        public LinearLayout commLayer;
        public ImageView check;
        public AutofitTextView like;
        public AutofitTextView comment;

        public AutofitTextView tvCta; // cta
        public SimpleDraweeView ivAds;
        public TextView adsSponsored;
        public View container;
    }

    /**
     * List adapter for user rows and ad rows over mItemList. Rows are disabled, so interaction
     * comes from listeners on the child views. scaledDraweeViewSize is 15% of the screen width,
     * for example 1080 px gives 162 px, and it is the base size for the avatar postprocessing.
     */
    private class UserListAdapter extends ArrayAdapter {
        private List items;
        /**
         * Holds the last tapped follow button for the request callback to update.
         */
        private ImageButton btnFollow;
        private int scaledDraweeViewSize;

        public UserListAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);

            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            scaledDraweeViewSize = (int) (width * 0.15f);

            Logger.W(Logger.getTag(), "Init ListAdapter : " + width + ", " + scaledDraweeViewSize);
        }

        private View.OnClickListener mClickSkinItem = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDraweeView imageView = (SimpleDraweeView) v;
                String skinId = (String) imageView.getTag();

                Intent intent = new Intent(getContext(), ViewerActivity.class);
                intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                intent.putExtra("EXTRA_SKIN_ID", skinId);
                startActivity(intent);
            }
        };

        /**
         * The tag is the map built in getView with USER_ID and USER_NAME; both go to the profile
         * screen.
         */
        private View.OnClickListener mClickProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> item = (Map<String, Object>) v.getTag();
                Logger.W(Logger.getTag(), "Skin view : " + item);

                Intent intent = new Intent(getContext(), CommunityActivity.class);
                intent.putExtra("EXTRA_USER_ID", (String) item.get("USER_ID"));
                intent.putExtra("EXTRA_USER_NAME", (String) item.get("USER_NAME"));
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                startActivity(intent);
            }
        };

        /**
         * Sets USER_FOLLOWED_BY_ME on every row for that user, so a recycled row redraws with the
         * new state instead of the one loaded from the server.
         */
        private void ChangeFollowItem(String userId, boolean isFollowing) {
            if (mItemList == null) {
                return;
            }

            ArrayList<HashMap> newMap = new ArrayList<HashMap>();
            newMap.addAll(mItemList);

            for (HashMap item : newMap) {
                if (item.containsKey("USER_ID") && ((String) item.get("USER_ID")).equals(userId)) {
                    item.put("USER_FOLLOWED_BY_ME", isFollowing);
                }
            }

            synchronized (mItemList) {
                mItemList.clear();
                mItemList.addAll(newMap);
            }
        }

        /**
         * Needs a valid community login. It reads the button's tag map, requests the opposite of
         * FOLLOWED, and shows a progress dialog until the callback. On success, on the UI thread,
         * the button's look, its tag and the matching rows are all flipped, and a second tap sends
         * the reverse request.
         */
        private View.OnClickListener mClickFollow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkManager.instance().isValidCommunityLogIn() == false) {
                    Alert.showErrorMessage(getContext(), null, getString(R.string.community_login_first_message));
                    return;
                }

                HashMap<String, Object> item = (HashMap<String, Object>) v.getTag();
                btnFollow = (ImageButton) v;
                // FOLLOWED is written into the tag by getView and by the success handler below, so
                // it is always a Boolean here.
                final boolean isFollowing = (boolean) item.get("FOLLOWED");
                final String userId = (String) item.get("USER_ID");
                Logger.W(Logger.getTag(), "Info : " + isFollowing + ", " + userId);
                CommUtils.MakeProgress(getContext(),
                        getString(R.string.progress_processing));

                new Thread() {
                    public void run() {
                        NetworkManager.instance().Follow(userId,
                                (isFollowing == true) ? false : true, new NetworkManager.OnCompleteListener() {
                                    @Override
                                    public void onComplete(boolean bSuccess, JSONObject responseObj) {
                                        if (bSuccess == false) {
                                            CommUtils.DismissProgress(getContext());
                                            CommUtils.MakeNetworkAlert(getContext(), responseObj);
                                        } else {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    changeFollowButton((isFollowing == true) ? false : true, btnFollow);
                                                    HashMap info = new HashMap();
                                                    info.put("USER_ID", userId);
                                                    info.put("FOLLOWED", ((isFollowing == true) ? false : true));
                                                    btnFollow.setTag(info);
                                                    ChangeFollowItem(userId, ((isFollowing == true) ? false : true));

                                                    CommUtils.DismissProgress(getContext());
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                }.start();
            }
        };

        @Override
        public boolean isEnabled(int position) {
            // Rows themselves take no clicks; the avatar, name and follow button handle them.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Rows come from mItemList, which this adapter shares, so notifying is enough.
         */
        public void refreshDatas(List<?> datas) {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_user, parent, false);

                ListViewHolder viewHolder = new ListViewHolder();
                viewHolder.ivAvatar = (SimpleDraweeView) v.findViewById(R.id.avatar_image);
                viewHolder.tvUsername = (TextView) v.findViewById(R.id.user_name);
                viewHolder.tvBio = (TextView) v.findViewById(R.id.bio);
                viewHolder.btnFollow = (ImageButton) v.findViewById(R.id.btn_follow_unfollow);

                viewHolder.adsLayer = v.findViewById(R.id.ads_layer);
                viewHolder.adsCta = (AutofitTextView) v.findViewById(R.id.ads_cta);
                viewHolder.adsIcon = (SimpleDraweeView) v.findViewById(R.id.ads_img);
                viewHolder.adsSponsored = (TextView) v.findViewById(R.id.ads_sponsored);

                v.setTag(viewHolder);
            }

            if (mItemList.size() <= position) { // 데이터 없을 때
                return v;
            }

            ListViewHolder holder = (ListViewHolder) v.getTag();
            try {
                final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                // Ad rows reuse the avatar, name and bio views for the ad's image, title and body.
                if (item.containsKey("TYPE") && item.get("TYPE").toString().equals("ADS")) {

                    Logger.W(Logger.getTag(), mPagePosition + "," + position + "] ADS info : " + item);

                    String skinViewUrl = (String) item.get("URL");
                    holder.ivAvatar.setImageURI(Uri.parse(skinViewUrl));

                    //나타나을때 이벤트.
                    if (bVisiblePage) {
                        mAds.SetEventNativeView(v);
                    }

                    String title = (String) item.get("TITLE");
                    holder.tvUsername.setText(title);
                    holder.tvUsername.setTextColor(Color.parseColor("#635b52"));

                    String body = (String) item.get("DESC");
                    holder.tvBio.setText(body);
                    holder.tvBio.setVisibility(View.VISIBLE);

                    // The follow control is hidden for ad rows; the user branch shows it again on
                    // recycled views.
                    RelativeLayout followLayer = (RelativeLayout) holder.btnFollow.getParent();
                    followLayer.setVisibility(View.GONE);
                    if (item.containsKey("FACEBOOK_NATIVE") &&
                            (boolean) item.get("FACEBOOK_NATIVE") == true) {
                        holder.adsLayer.setVisibility(View.VISIBLE);
                        if (item.containsKey("CTA")) {
                            holder.adsCta.setVisibility(View.VISIBLE);
                            String cta = (String) item.get("CTA");
                            holder.adsCta.setText(cta);
                        } else {
                            holder.adsCta.setVisibility(View.GONE);
                        }

                        if (item.containsKey("CHOICE_ICON")) {
                            holder.adsIcon.setVisibility(View.VISIBLE);
                            String url = (String) item.get("CHOICE_ICON");

                            holder.adsIcon.setImageURI(Uri.parse(url));
                        } else {
                            holder.adsIcon.setVisibility(View.GONE);
                        }

                        holder.adsSponsored.setVisibility(View.VISIBLE);

                    } else {
                        holder.adsSponsored.setVisibility(View.GONE);
                        holder.adsLayer.setVisibility(View.GONE);
                        holder.adsIcon.setVisibility(View.GONE);
                    }

                    v.setBackgroundColor(Color.parseColor("#f1eeee"));

                } else {

                    // Every ad element and the background are reset because this view may have
                    // shown an ad before.
                    v.setBackgroundColor(Color.TRANSPARENT);
                    holder.adsSponsored.setVisibility(View.GONE);
                    holder.adsLayer.setVisibility(View.GONE);
                    holder.adsIcon.setVisibility(View.GONE);
                    String userId = (String) item.get("USER_ID");

                    String userName = (String) item.get("USERNAME");
                    String userAvatarUrl = (String) item.get("USER_AVATAR_URL");

                    // The map tagged on the avatar and name views, read by mClickProfile.
                    HashMap<String, Object> skinInfo = new HashMap<String, Object>();
                    skinInfo.put("USER_ID", userId);
                    skinInfo.put("USER_NAME", userName);
                    // Must run before setTag(skinInfo) below: it tags the view with skinId, null
                    // here, and would otherwise wipe the map mClickProfile reads. bFace true
                    // scales the avatar as is, with no skin thumbnail.
                    setImageWithInfo(holder.ivAvatar, null, userAvatarUrl, true, false);
                    holder.ivAvatar.setOnClickListener(mClickProfile);
                    holder.ivAvatar.setTag(skinInfo);

                    // The name and bio go through Html.fromHtml, so markup and entities in them
                    // are rendered.
                    holder.tvUsername.setText(Html.fromHtml(userName));
                    holder.tvUsername.setClickable(true);
                    holder.tvUsername.setOnClickListener(mClickProfile);
                    holder.tvUsername.setTag(skinInfo);

                    holder.tvUsername.setTextColor(Color.parseColor("#d57650"));


                    if (item.containsKey("USER_BIO")) {
                        String bioText = (String) item.get("USER_BIO");
                        holder.tvBio.setVisibility(View.VISIBLE);
                        holder.tvBio.setText(Html.fromHtml(bioText));
                    } else {
                        holder.tvBio.setVisibility(View.GONE);
                    }

                    // The follow control is hidden on the signed-in user's own row; without a
                    // valid login every row shows it.
                    boolean isToMe = false;
                    if (NetworkManager.instance().isValidCommunityLogIn()) {
                        String myUserId = NetworkManager.instance().getCommunityUserId();
                        String otherUserId = item.get("USER_ID").toString();
                        if (myUserId != null && otherUserId != null && myUserId.contentEquals(otherUserId)) {
                            isToMe = true;
                        }
                    }

                    if (isToMe) {
                        RelativeLayout followLayer = (RelativeLayout) holder.btnFollow.getParent();
                        followLayer.setVisibility(View.GONE);
                    } else {
                        RelativeLayout followLayer = (RelativeLayout) holder.btnFollow.getParent();
                        followLayer.setVisibility(View.VISIBLE);

                        holder.btnFollow.setOnClickListener(mClickFollow);
                        // USER_FOLLOWED_BY_ME is always stored as a boolean by the user search, so
                        // the cast holds for user rows.
                        boolean isFollowedByMe = (boolean) item.get("USER_FOLLOWED_BY_ME");
                        HashMap info = new HashMap();
                        info.put("USER_ID", item.get("USER_ID"));
                        info.put("FOLLOWED", isFollowedByMe);
                        holder.btnFollow.setTag(info);

                        changeFollowButton(isFollowedByMe, holder.btnFollow);
                    }
                }

            } catch (IndexOutOfBoundsException ie) {
                ie.printStackTrace();
            }

            return v;
        }

        /**
         * The parent's selected state and the icon switch together: a white check when following,
         * a dark peach plus when not.
         */
        private void changeFollowButton(boolean isFollowing, ImageButton button) {
            RelativeLayout parent = (RelativeLayout) button.getParent();
            parent.setSelected(isFollowing);

            ImageView followBackground = (ImageView) ((RelativeLayout) button.getParent()).findViewById(R.id.btn_follow_unfollow_image);
            if (isFollowing) {
                followBackground.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.check_icon));
                followBackground.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                button.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            } else {
                followBackground.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.plus));
                followBackground.setColorFilter(ContextCompat.getColor(getContext(), R.color.dark_peach), PorterDuff.Mode.SRC_ATOP);
                button.setColorFilter(ContextCompat.getColor(getContext(), R.color.dark_peach), PorterDuff.Mode.SRC_ATOP);
            }
        }

        /**
         * Loads the avatar URL through Fresco with the list postprocessor, cached by the URL
         * string, then tags the view with skinId.
         */
        private void setImageWithInfo(SimpleDraweeView imageView, String skinId, String url, boolean bFace, boolean bAlex) {
            Uri uri = Uri.parse(url);
            imageView.setImageURI(uri);
            OperationPostprocessor operationPostprocessor = new OperationPostprocessor(bFace, bAlex, uri.toString());
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setPostprocessor(operationPostprocessor)
                    .build();
            imageView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(imageView.getController())
                    .build());
            imageView.setTag(skinId);
        }

        /**
         * Avatar and skin postprocessor for the list. The bAlex flag becomes the model type passed
         * to MakeThumbnailImage.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private boolean bFace;
            private String type;
            private String key;

            public OperationPostprocessor(boolean bFace, boolean bAlex, String key) {
                this.bFace = bFace;
                if (bAlex) {
                    type = "ALEX";
                } else {
                    type = "STEVE";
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
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                int pxSize = scaledDraweeViewSize;
                // The output side is 95% of the base size minus 16 dp. For a base of 162 px: 162 ×
                // 0.95 = 153.9, truncated to 153; if dpToPx(16) gives 48, the side is 105 px.
                int sdTypeSize = (int)(pxSize * 0.95f) - CommUtils.dpToPx(16);
                Bitmap scaledBitmap = sourceBitmap;
                if (bFace) {
                    // Avatars are scaled directly; skin textures are first made into a model
                    // thumbnail, scaled, and given an opaque black shadow.
                    scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, sdTypeSize, sdTypeSize, false);
                } else {
                    scaledBitmap = BitmapUtils.MakeThumbnailImage(scaledBitmap, type, true, true);
                    scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, sdTypeSize, sdTypeSize, false);
                    scaledBitmap = BitmapUtils.addShadow(scaledBitmap, scaledBitmap.getHeight(), scaledBitmap.getWidth(), 0xFF000000, 3, 1.0f, 1.0f);
                }

                // As in the grid postprocessor, the copy goes into a factory bitmap, and only the
                // returned clone stays open after the finally block.
                final CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                try {
                    Bitmap bitmap = bitmapRef.get();
                    bitmap.setHasAlpha(true);
                    for (int x = 0; x < scaledBitmap.getWidth(); x++) {
                        for (int y = 0; y < scaledBitmap.getHeight(); y++) {
                            bitmap.setPixel(x, y, scaledBitmap.getPixel(x, y));
                        }
                    }
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }
    }

    /**
     * Tagged on each user list row. It holds the user views and the ad views, which getView shows
     * or hides for each row.
     */
    private class ListViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvUsername;
        public ImageButton btnFollow;
        public TextView tvBio;

        public View adsLayer;
        public AutofitTextView adsCta;
        public SimpleDraweeView adsIcon;
        public TextView adsSponsored;
    }
}
