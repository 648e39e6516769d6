/*
 * Shows a paged, vertically scrolling list of featured collections, each with a title, a date and
 * a horizontal strip of skin thumbnails. Pages are fetched from NetworkManager on a background
 * thread, starting at the number of rows already shown. Each result is posted to the main thread,
 * converted to maps and appended to ItemAdapter, and binding the last row asks for the next page
 * through OnLastItemListener. The fields bLoading, isEndOfItems and mLoadGeneration are shared
 * between RefreshData and the network callbacks: they stop duplicate requests, stop loading after
 * an empty page and drop responses that arrive after a pull-to-refresh. Tapping "more" or a skin
 * opens a sub-fragment when the host is MainActivity, or a separate activity in any other host,
 * and skin images are reshaped by a Fresco postprocessor into shadowed square thumbnails.
 */
package com.dalsabex.pelnedex.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import app.util.JsonUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPageFeaturedFragment extends Fragment {

    private SwipeRefreshLayout mRefresh;

    private View mFooterListView;
    private AVLoadingIndicatorView mFooterLoadingView;

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mListView;
    private ItemAdapter mAdapter;

    /**
     * Tracks whether the pager currently shows this page; it is updated from setMenuVisibility.
     */
    private boolean bVisiblePage;
    private boolean bLoadedNativeAds;

    private int adsInsertedIdx = -1;
    /**
     * Set through setType, and used as the page position only when the host is
     * CommunityReportSkinListActivity.
     */
    private int mType;
    private int mPagePosition;

    private int retryCount = 0;
    /**
     * Set once the server returns an empty or missing page, and it blocks further loads until
     * RefreshData resets it.
     */
    private boolean isEndOfItems;
    /**
     * True while a request is in flight, so repeated last-row binds start only one request.
     */
    private boolean bLoading;
    /**
     * Incremented by each RefreshData. A request captures the value when it starts, and its result
     * is ignored if the value has moved on, so a page fetched before a refresh is never appended
     * to the cleared list.
     */
    private int mLoadGeneration;

    /**
     * Handler on the main looper; network results and spinner changes are posted through it so
     * list state is only touched on the main thread.
     */
    private Handler guiThreadHandler;
    private Context mContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_community_featured, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In pager hosts the position is read from the FragmentPagerItem arguments. In the report
        // activity it comes from mType instead, so setType must already have been called.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            mPagePosition = mType;
        } else {
            mPagePosition = FragmentPagerItem.getPosition(getArguments());
        }
        // InitUI reads getView(), which is only non-null once onCreateView has returned, so it has
        // to run from here.
        InitUI();
        Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments());
    }

    /**
     * When hosted by CommunityReportSkinListActivity this must be called before the view is
     * created, because onViewCreated copies the value into mPagePosition at that point.
     */
    public void setType(int type) {
        mType = type;
    }

    /**
     * Called when the pager selects or leaves this page.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        bVisiblePage = visible;
        if (bVisiblePage) {
            Logger.W(Logger.getTag(), "CommunityPage Resumed " + mPagePosition );
            // mAdapter is null until InitUI has run, so a visibility change before the view exists
            // does nothing. An empty list on a visible page starts a load, which the bLoading and
            // isEndOfItems guards turn into a no-op if a load is already running or the end was
            // reached.
            if (getContext() != null && mAdapter != null && mAdapter.getItemCount() == 0) {
                LoadNextData();
            }
        }
    }

    /**
     * Wires the pull-to-refresh control and the vertical list, then starts the first load with the
     * spinner already showing.
     */
    private void InitUI() {
        mContext = getContext();
        guiThreadHandler = new Handler(Looper.getMainLooper());

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);

        mListView = (RecyclerView) getView().findViewById(R.id.featured_items);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListView.setLayoutManager(mLayoutManager);
        ViewCompat.setNestedScrollingEnabled(mListView, true);

        // The adapter calls this listener when it binds its last row; the guards in LoadNextData
        // keep repeated binds from stacking requests.
        mAdapter = new ItemAdapter(getContext(), new CommunityPageFeaturedFragment.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                Logger.W(Logger.getTag(), "Last Item Viewed..");
                LoadNextData();
            }
        });
        mListView.setAdapter(mAdapter);

        mRefresh.setRefreshing(true);
        RefreshData();
    }

    /**
     * Resets paging for a full reload. The rows are emptied, the end marker is cleared and the
     * generation is bumped, so any request still in flight is discarded when it returns. bLoading
     * is cleared so the new request is not blocked by that older one.
     */
    private void RefreshData() {
        ((ItemAdapter)mListView.getAdapter()).clear();
        mListView.getAdapter().notifyDataSetChanged();
        isEndOfItems = false;
        mLoadGeneration++;
        bLoading = false;

        LoadNextData();
    }

    /**
     * Fetches the next page using the current row count as the offset. For example, with 20 rows
     * shown the request asks for items from 20, and an empty list asks from 0.
     */
    private void LoadNextData() {

        // Returning before the spinner is touched means the spinner is only turned on when a
        // request will actually be made.
        if (bLoading) return;
        if (isEndOfItems) return;
        if (mRefresh != null) mRefresh.setRefreshing(true);

        int start = 0;

        if (mListView != null) {
            if (mListView.getAdapter().getItemCount() > 0) start = mListView.getAdapter().getItemCount();
        }

        // Set before the thread starts, so a second call coming from another bind sees it and
        // returns at once.
        bLoading = true;

        final int finalStart = start;
        // Captured so the callback can tell whether RefreshData ran while this request was
        // pending.
        final int generation = mLoadGeneration;
        new Thread() {

            @Override
            public void run() {
                Logger.W(Logger.getTag(), "Featured Get.. " + finalStart + ", " +mListView.getAdapter().getItemCount() +", " + mListView.getAdapter().getItemCount());

                NetworkManager.instance().GetFeaturedSkins(finalStart, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean success, final JSONObject jsonObject) {
                        // Handled on the main thread, where RefreshData clears the list.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A stale response leaves bLoading alone, because RefreshData
                                // already cleared it and the newer request now owns it.
                                if (generation != mLoadGeneration) return;
                                bLoading = false;
                                // On failure an alert is built from the returned JSON and the
                                // spinner is stopped. bLoading is already false, so the next
                                // last-row bind or page show tries again.
                                if (!success) {
                                    CommUtils.MakeNetworkAlert(getContext(), jsonObject);
                                    disableRefresh();
                                    return;
                                }
                                // A response without a data array yields null, which parsingDatas
                                // treats as the end of the list.
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                parsingDatas(jsonArray);
                            }
                        });
                    }
                });
            }
        }.start();

    }

    /**
     * Appends one page of items. A null or empty array marks the end of the list, so later
     * last-row binds stop requesting. Each entry becomes a HashMap through JsonUtils.toMap, and
     * the page is added only after every entry converts, so a JSONException drops the whole page.
     */
    private void parsingDatas(JSONArray jsonArray) {

        if (jsonArray == null || jsonArray.length() == 0) {
            isEndOfItems = true;
            disableRefresh();
            return;
        }
        try {
            ArrayList dataList = new ArrayList<HashMap>();
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject itemObject = jsonArray.optJSONObject(i);
                HashMap<String, Object> itemMap = new HashMap<>();
                itemMap.putAll(JsonUtils.toMap(itemObject));
                dataList.add(itemMap);
            }
            mAdapter.addAll(dataList);
            RefreshList();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the empty-result message whenever the fragment still has a view; the item count is
     * only logged.
     */
    private void checkEmptyResult() {

        if (getView() == null) return;
        Logger.W(Logger.getTag(), "Empty Check.. " + (mAdapter == null ? "NULL" : mAdapter.getItemCount()));

        if (getView() != null) {
            View txtEmpty = getView().findViewById(R.id.empty_result_message);
            txtEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the spinner on the main thread. Posting makes this callable from any thread, and the
     * activity check skips the work once the fragment is detached.
     */
    private void disableRefresh() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (mRefresh != null && mRefresh.isRefreshing()) mRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Posts the adapter notification after parsingDatas has appended a page, then hides the empty
     * message and stops the spinner from that same posted task, so the spinner goes away only
     * after the new rows are announced.
     */
    private void RefreshList() {
        if (getActivity() == null) return;
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    if (!Constants.PRO_VERSION)
                        checkNativeAds();
                }
                checkEmptyResult();
                disableRefresh();
            }
        });
    }

    private void checkNativeAds() {
        return;
    }

    /**
     * A pull-to-refresh waits 1000 ms on the refresh view before clearing and reloading;
     * setRefreshing(true) keeps the spinner shown for the reload itself.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefresh.setRefreshing(true);
                    RefreshData();
                }
            }, 1000);
        }
    };

    /**
     * Holds one HashMap per featured collection, in the order the server sent them. clear and
     * addAll change the list without notifying, so callers must call notifyDataSetChanged
     * afterwards, as RefreshData and RefreshList do.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<HashMap> mItemList;

        public OnLastItemListener mOnLastItemListener;
        private int sw, sh;
        private int mColumnCount;
        private int dimenHorizontal;

        /**
         * The context must be an Activity, because it is cast to read the display size. sw and sh
         * hold that size in pixels, and dimenHorizontal holds the horizontal margin passed through
         * BitmapUtils.pxToDp.
         */
        public ItemAdapter(final Context context, OnLastItemListener l) {
            mContext = context;
            if (l != null) mOnLastItemListener = l;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            mColumnCount = android.R.attr.columnCount;

            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            sw = size.x;
            sh = size.y;
            dimenHorizontal = (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
            dimenHorizontal = BitmapUtils.pxToDp(dimenHorizontal);
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        public void clear() {
            mItemList.clear();
        }

        public void addAll(List<HashMap> list) {
            mItemList.addAll(list);
        }

        public HashMap getItem(int idx) {
            return mItemList.get(idx);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Binding the final row asks for more data. For example, with 10 rows, binding
            // position 9 gives 10 <= 10 and calls the listener, while earlier positions do not.
            if (getItemCount() <= position+1) {
                Logger.W(Logger.getTag(), "Last Item viewed......");
                loadNextItem();
            }
            Map item = getItem(position);
            if (getItemViewType(position) == 1) {
                LinearLayout adsContainer = holder.getView("ads_container", LinearLayout.class);
                if (adsContainer.getTag() != null && adsContainer.getTag().toString().endsWith(item.get("ID").toString()) == false) {
                    if (adsContainer.getChildCount() > 0) {
                        adsContainer.removeAllViews();
                    }
                }
                if (adsContainer.getChildCount() == 0) {

                    NativeExpressAdView mAdsView = new NativeExpressAdView(mContext);
                    final String unit_id = item.get("AD_UNIT_ID").toString();

                    int adWidth;
                    if (mColumnCount > 1) {
                        adWidth = (BitmapUtils.pxToDp(sw) / mColumnCount) - (dimenHorizontal * 2) - BitmapUtils.dpToPx(8);
                    } else {
                        adWidth = BitmapUtils.pxToDp(sw) - dimenHorizontal*2;
                        if (adWidth == 375) adWidth = 375;
                    }
                    int adHeight = 350 * adWidth / 375;
                    if (adWidth < 280 || adHeight < 132) {
                        Logger.W(Logger.getTag(), "Not match size :: " + adWidth + " :: " + adHeight);
                    } else {
                        if (adWidth < 280) adWidth = 280;
                        if (adWidth > 1200) adWidth = 1200;
                        if (adHeight < 132) adHeight = 132;
                        if (adHeight > 1200) adHeight = 1200;
                        Logger.W(Logger.getTag(), "DEBUG NATIVE :: Native ads unit id :: " + unit_id + " :: " + BitmapUtils.pxToDp(sw) + " :: " + adWidth + " :: " + mColumnCount + " :: " + dimenHorizontal);
                        mAdsView.setAdSize(new AdSize(adWidth, adHeight));

                        mAdsView.setAdUnitId(unit_id);

                        mAdsView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                Logger.W(Logger.getTag(), "Remove..............................." + getItemCount() + " :: " + i);
                                if (position < mItemList.size()) {
                                    mAdsView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                                }
                                Logger.W(Logger.getTag(), "Remove..............................." + getItemCount());
                            }
                        });

                        adsContainer.setTag("ID:"+item.get("ID"));
                        adsContainer.addView(mAdsView);

                        AdRequest adRequest = AdsManager.instance().getAdRequest();
                        if (adRequest != null) {
                            mAdsView.loadAd(adRequest);
                        }
                    }
                }
            } else {
                // A collection without a title gets empty text, which also clears any title left
                // in a recycled row.
                if (item.containsKey("title")) {
                    holder.getView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
                } else {
                    holder.getView("txt_title", TextView.class).setText("");
                }
                // Whichever numeric type JSON parsing produced, the value is truncated to whole
                // seconds and scaled to milliseconds; for example, 1500 becomes 1500000. Any other
                // type leaves the current time, so the row shows now.
                if (item.containsKey("updated")) {
                    long val = System.currentTimeMillis();

                    Logger.W(Logger.getTag(), "Val :: "+String.valueOf(item.get("updated").getClass()));
                    // Server timestamps are in seconds
                    if (item.get("updated") instanceof Double) {
                        long v = (long)((Double)item.get("updated")).doubleValue();
                        val = v * 1000;
                    } else if (item.get("updated") instanceof Long) {
                        long v = (Long) item.get("updated");
                        val = v * 1000;
                    } else if (item.get("updated") instanceof Integer) {
                        long v = (Integer) item.get("updated");
                        val = v * 1000;
                    }
                    String date = CommUtils.getDate(val);
                    holder.getView("txt_date", TextView.class).setText(date);
                    holder.getView("txt_date", TextView.class).setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the space for the date, so rows without one
                    // lay out like rows with one.
                    holder.getView("txt_date", TextView.class).setVisibility(View.INVISIBLE);
                }
                // The item map is stored in the button's tag so the shared mMoreClicked listener
                // can tell which collection was tapped.
                holder.getView("btn_more", Button.class).setOnClickListener(mMoreClicked);
                holder.getView("btn_more", Button.class).setTag(item);

                RecyclerView skinList = holder.getView("list_skins", RecyclerView.class);
                // The nested horizontal list gets its layout manager and SkinAdapter once per view
                // holder, and later binds of a recycled row only replace the adapter's contents.
                // The skins value must be an ArrayList, or the cast fails.
                if (item.containsKey("skins")) {
                    skinList.setVisibility(View.VISIBLE);
                    ArrayList skins = (ArrayList) item.get("skins");
                    if (skinList.getLayoutManager() == null) {
                        skinList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                    } if (skinList.getAdapter() == null) {
                        skinList.setAdapter(new SkinAdapter(mContext));
                    }
                    SkinAdapter skinAdapter = (SkinAdapter) skinList.getAdapter();
                    skinAdapter.clear();
                    skinAdapter.addAll(skins);
                    skinAdapter.notifyDataSetChanged();
                } else {
                    skinList.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Forwards to the listener given at construction; with none, reaching the last row does
         * nothing.
         */
        private void loadNextItem() {
            if (mOnLastItemListener != null) {
                Logger.W(Logger.getTag(), "Last Item viewd...... listener called..");
                mOnLastItemListener.onLastItemViewed();
            }
        }

        /**
         * Opens the full collection for the tagged item. Inside MainActivity it becomes a
         * sub-fragment that inherits the SAVE_WARDROBE_WHEN_VIEWER_OPEN flag from this fragment's
         * arguments; otherwise FrameActivity is started with the item as the DATA extra.
         */
        private View.OnClickListener mMoreClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap item = (HashMap) view.getTag();
                Logger.W(Logger.getTag(), "Clicked.. more.. " + item);
                if (getActivity() instanceof MainActivity) {
                    boolean isWardrobeOpen = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);
                    Fragment moreFragment = CommunityPageFeaturedMoreFragment.newInstance(100, getString(R.string.feature_activity_title), item);
                    if (isWardrobeOpen) {
                        moreFragment.getArguments().putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", isWardrobeOpen);
                    }
                    ((MainActivity) getActivity()).AddSubFragment(moreFragment);
                } else {
                    Intent i = new Intent(mContext, FrameActivity.class);
                    i.putExtra("TITLE", mContext.getString(R.string.feature_activity_title));
                    i.putExtra("FRAGMENT", "featuredmore");
                    i.putExtra("DATA", item);
                    mContext.startActivity(i);
                }
            }
        };

        /**
         * Only type 0 holders register the named child views that binding looks up, and
         * getItemViewType returns 0 for every position. The spacing decoration is added here once
         * per holder, so recycling does not stack decorations.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 0) {
                View itemView = mInflater.inflate(R.layout.item_featured, parent, false);
                ViewHolder holder = new ViewHolder(itemView);
                return holder;
            }
                View itemView = mInflater.inflate(R.layout.item_featured, parent, false);
                ViewHolder holder = new ViewHolder(itemView);

                holder.setView("txt_title", itemView.findViewById(R.id.txt_featured_title));
                holder.setView("txt_date", itemView.findViewById(R.id.txt_featured_date));
                holder.setView("btn_more", itemView.findViewById(R.id.btn_featured_more));
                holder.setView("list_skins", itemView.findViewById(R.id.list_featured_skins));
                holder.getView("list_skins", RecyclerView.class).addItemDecoration(new HorizontalSpaceItemDecoration(BitmapUtils.dpToPx(5)));
                return holder;
        }

        /**
         * Looks up child views by string key instead of fields. An unknown key yields null, and
         * the typed getView casts the stored view, throwing ClassCastException if it has another
         * type.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private Hashtable<String, View> holder = new Hashtable<>();

            public ViewHolder (View itemView) {
                super(itemView);
            }

            public void setView(String key, View view) {
                holder.put(key, view);
            }
            public View getView(String key) {
                return holder.get(key);
            }
            public <T> T getView(String key, Class<T> view) {
                return view.cast(getView(key));
            }

        }
    }

    /**
     * ItemAdapter calls this when its last row is bound, and the fragment answers by loading the
     * next page.
     */
    public interface OnLastItemListener {

        public void onLastItemViewed();

    }

    /**
     * Adds a fixed gap to the right of every child; it is used as 5 dp spacing between the skins
     * in each strip.
     */
    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int horizontalSpaceWidth;

        public HorizontalSpaceItemDecoration(int horizontalSpaceWidth) {
            this.horizontalSpaceWidth = horizontalSpaceWidth;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.right = horizontalSpaceWidth;
        }

    }

    /**
     * Adapter for one collection's horizontal strip, holding one HashMap per skin. Like
     * ItemAdapter, it needs an Activity context and leaves notification to the caller after clear
     * and addAll.
     */
    private class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.ViewHolder> {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<HashMap> mItemList;
        private int sw, sh;
        private int dimenHorizontal;

        public SkinAdapter(final Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            sw = size.x;
            sh = size.y;
            dimenHorizontal = (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);
            dimenHorizontal = BitmapUtils.pxToDp(dimenHorizontal);
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        public void clear() {
            mItemList.clear();
        }

        public void addAll(List<HashMap> list) {
            mItemList.addAll(list);
        }

        public HashMap getItem(int idx) {
            return mItemList.get(idx);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keyed child view lookup that matches ItemAdapter's holder; binding reads the four keys
         * registered in onCreateViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private Hashtable<String, View> holder = new Hashtable<>();

            public ViewHolder (View itemView) {
                super(itemView);
            }

            public void setView(String key, View view) {
                holder.put(key, view);
            }
            public View getView(String key) {
                return holder.get(key);
            }
            public <T> T getView(String key, Class<T> view) {
                return view.cast(getView(key));
            }

        }

        /**
         * Holders of any type other than 0 register no views; binding only ever sees type 0,
         * because getItemViewType returns 0.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 0) {
                View itemView = mInflater.inflate(R.layout.item_featured_skin_small, parent, false);
                return new ViewHolder(itemView);
            }
            View itemView = mInflater.inflate(R.layout.item_featured_skin_small, parent, false);
            ViewHolder holder = new ViewHolder(itemView);

            holder.setView("txt_title", itemView.findViewById(R.id.item_skin_text));
            holder.setView("img_skin", itemView.findViewById(R.id.item_skin_image));
            holder.setView("txt_like", itemView.findViewById(R.id.item_skin_like_count));
            holder.setView("txt_comment", itemView.findViewById(R.id.item_skin_comment_count));
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Map item = getItem(position);
            Logger.W(Logger.getTag(), "Sub Items : " + position + " :: " + item);
            // A missing title shows the placeholder text XXX, and missing likes or comments show
            // 0.
            if (item.containsKey("title")) {
                holder.getView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
            } else {
                holder.getView("txt_title", TextView.class).setText("XXX");
            }
            // Counts may arrive as Double, Integer or Long and are turned into an int before
            // CommUtils.getCountString formats them. A value of any other type shows the word
            // likes instead.
            if (item.containsKey("likes")) {
                if (item.get("likes") instanceof Double ) {
                    int v = (int) ((Double)item.get("likes")).doubleValue();
                    String val = CommUtils.getCountString(v, true);
                    holder.getView("txt_like", TextView.class).setText(val);
                } else if (item.get("likes") instanceof Integer ) {
                    int v = ((Integer)item.get("likes")).intValue();
                    String val = CommUtils.getCountString(v, true);
                    holder.getView("txt_like", TextView.class).setText(val);
                } else if (item.get("likes") instanceof Long ) {
                    int v = (int) ((Long)item.get("likes")).longValue();
                    String val = CommUtils.getCountString(v, true);
                    holder.getView("txt_like", TextView.class).setText(val);
                } else {
                    holder.getView("txt_like", TextView.class).setText("likes");
                }
            } else {
                holder.getView("txt_like", TextView.class).setText("0");
            }
            // Same conversion as for likes; an unrecognised type shows the word comments.
            if (item.containsKey("comments")) {
                if (item.get("comments") instanceof Double ) {
                    int v = (int) ((Double)item.get("comments")).doubleValue();
                    String val = CommUtils.getCountString(v, true);
                    holder.getView("txt_comment", TextView.class).setText(val);
                } else if (item.get("comments") instanceof Integer ) {
                    int v = ((Integer)item.get("comments")).intValue();
                    String val = CommUtils.getCountString(v, true);
                    holder.getView("txt_comment", TextView.class).setText(val);
                } else if (item.get("comments") instanceof Long ) {
                    int v = (int) ((Long)item.get("comments")).longValue();
                    String val = CommUtils.getCountString(v, true);
                    holder.getView("txt_comment", TextView.class).setText(val);
                } else {
                    holder.getView("txt_comment", TextView.class).setText("comments");
                }
            } else {
                holder.getView("txt_comment", TextView.class).setText("0");
            }

            // Skins with arm3px true use the alex thumbnail layout, and all others use steve.
            // arm3px must be a Boolean here or the cast fails, whereas the click handler treats
            // any value other than TRUE as steve.
            if (item.containsKey("url")) {
                String url_target = String.valueOf(item.get("url"));
                String _type = "steve";
                if (item.containsKey("arm3px")) {
                    boolean isAlex = (boolean) item.get("arm3px");
                    if (isAlex) _type = "alex";
                }
                holder.getView("img_skin", SimpleDraweeView.class).setVisibility(View.VISIBLE);
                setImageWithInfo(holder.getView("img_skin", SimpleDraweeView.class), url_target, _type);
            } else {
                holder.getView("img_skin", SimpleDraweeView.class).setVisibility(View.INVISIBLE);
            }
            // Each bind sets a fresh listener that captures this row's item, so a recycled view
            // opens the skin it now shows. Missing keys become the text null through
            // String.valueOf.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String skinID = String.valueOf(item.get("id"));
                    String title = String.valueOf(item.get("title"));
                    boolean isAlex = Boolean.TRUE.equals(item.get("arm3px"));
                    String skinUrl = String.valueOf(item.get("url"));
                    HashMap data = new HashMap<String, Object>();
                    data.put("ID", skinID);
                    data.put("TYPE", isAlex ? "ALEX" : "STEVE");
                    data.put("TITLE", title);
                    data.put("URL", skinUrl);
                    // In MainActivity with the wardrobe flag set, the title is prefixed through
                    // DatabaseManager and the viewer is added through AddSubFragmentAfterPop;
                    // without the flag the viewer is added with AddSubFragment. Other hosts start
                    // ViewerActivity with only the id and title.
                    if (getActivity() instanceof MainActivity) {
                        boolean isWardrobeOpen = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);
                        if (isWardrobeOpen) {
                            data.put("TITLE", DatabaseManager.instance().GetTitleSaveWithPrefix(title));
                            ViewerSkinsFragment newFragment = ViewerSkinsFragment.newInstance(data, "FROM_COMMUNITY", true);
                            ((MainActivity) getActivity()).AddSubFragmentAfterPop(newFragment);
                        } else {
                            ViewerSkinsFragment newFragment = ViewerSkinsFragment.newInstance(data, "FROM_COMMUNITY", false);
                            ((MainActivity) getActivity()).AddSubFragment(newFragment);
                        }
                    } else {
                        Intent i = new Intent(mContext, ViewerActivity.class);
                        i.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                        i.putExtra("EXTRA_SKIN_ID", skinID);
                        i.putExtra("EXTRA_TITLE", title);
                        mContext.startActivity(i);
                    }
                }
            });
        }

        /**
         * Sets the URI, then replaces the controller with one whose request decodes at an 80 dp
         * square and runs OperationPostprocessor. Passing the old controller lets Fresco reuse it
         * when views are recycled.
         */
        private void setImageWithInfo(SimpleDraweeView imageView, String imgUrl, String type) {

            Uri uri = Uri.parse(imgUrl);
            imageView.setImageURI(uri);

            OperationPostprocessor imagePostprocessor = new OperationPostprocessor(type, uri.toString());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(imagePostprocessor)
                    .setResizeOptions(new ResizeOptions(BitmapUtils.dpToPx(80), BitmapUtils.dpToPx(80)))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(imageView.getController())
                    .build();

            imageView.setController(controller);
        }

        /**
         * Turns a downloaded skin image into a square thumbnail with a gray shadow, then copies
         * the result into a bitmap allocated by Fresco's factory.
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

            /**
             * The cache key is the image URL alone, so Fresco caches the processed thumbnail once
             * per URL.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {

                // The side length is 33 scaled by screen density, with a floor of 99 px. For
                // example, density 2 gives 66, which is raised to 99, while density 4 gives 132.
                int width = 33;
                width *= ResolutionUtils.getDensity(mContext);
                int thumblen = width;
                if (thumblen < 99) thumblen = 99;
                // MakeThumbnailImage builds the thumbnail for the steve or alex type, and it is
                // then scaled to the square side without filtering.
                Bitmap thumbnail = BitmapUtils.MakeThumbnailImage(sourceBitmap, type, true, true);
                thumbnail = Bitmap.createScaledBitmap(thumbnail, thumblen, thumblen, false);

                Bitmap sbmp = BitmapUtils.addShadow(thumbnail, thumbnail.getHeight(), thumbnail.getWidth(), Color.GRAY, 1, 1f, 1f);
                // The shadowed bitmap is copied pixel by pixel into a bitmap from bitmapFactory,
                // so the bitmap returned to Fresco is one its factory allocated.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(sbmp.getWidth(), sbmp.getHeight());
                try {
                    Bitmap bmp = bitmapRef.get();
                    bmp.setHasAlpha(true);
                    for (int x=0; x<sbmp.getWidth(); x++) {
                        for (int y=0; y<sbmp.getHeight(); y++) {
                            int color = sbmp.getPixel(x, y);
                            bmp.setPixel(x, y, color);
                        }
                    }
                    // cloneOrNull gives the caller its own reference, and the finally block closes
                    // the local one, so exactly one reference stays open after returning.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }

            }
        }
    }
}
