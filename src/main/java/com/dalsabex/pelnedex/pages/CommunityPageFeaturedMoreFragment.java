/*
 * Shows one featured community collection as a scrolling list, or on tablets a grid, of skin
 * cards, with ad slots mixed in when Constants.PRO_VERSION is false. The data is the "DATA" map in
 * the fragment arguments: LoadNextData copies its "skins" list, inserts ad marker maps at random
 * positions and hands the result to ItemAdapter. The adapter's bind step draws skin thumbnails
 * through Fresco postprocessors or creates a NativeExpressAdView for each ad slot. InitUI, run
 * from onActivityCreated, creates the handler, views and adapter that the refresh methods use. Ads
 * that fail to load are queued and later removed from the adapter's list on the main thread, and
 * tapping a skin opens it in the viewer.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerSkinsFragment;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

public class CommunityPageFeaturedMoreFragment extends Fragment {

    /**
     * Created in InitUI, which runs on the main thread, so tasks posted here run on that thread.
     * RefreshList and disableRefresh post their view updates through it.
     */
    private Handler guiThreadHandler;

    private int mType;
    private AutofitTextView mTxtTitle, mTxtDesc;

    private SwipeRefreshLayout mRefresh;
    private RecyclerView mListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ItemAdapter mAdapter;


    /**
     * The map is stored with putSerializable, so the runtime object must implement Serializable or
     * the cast throws ClassCastException. A HashMap qualifies. LoadNextData later reads its
     * "title", "description" and "skins" keys.
     */
    public static CommunityPageFeaturedMoreFragment newInstance(int sectionNumber, String sectionTitle, Map data) {
        CommunityPageFeaturedMoreFragment fragment = new CommunityPageFeaturedMoreFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        args.putSerializable("DATA", (Serializable) data);
        fragment.setArguments(args);
        return fragment;
    }

    public CommunityPageFeaturedMoreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_page_community_featured_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * A pager calls this when the page becomes the current one. The data is reloaded only when the
     * adapter already exists and holds no rows, so switching back to a filled page keeps its list.
     * mAdapter is still null before InitUI, so an early call does nothing.
     */
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

        if (isVisibleToUser && getContext() != null && mAdapter != null && mAdapter.getItemCount() == 0) {
            RefreshData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // InitUI is called here, not in onViewCreated, because it needs both getView() and
        // getActivity() for the display size.
        InitUI();
    }

    private void InitUI() {
        guiThreadHandler = new Handler();

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);

        mListView = (RecyclerView) getView().findViewById(R.id.featured_items);
        ViewCompat.setNestedScrollingEnabled(mListView, true);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Phones always get one column. Tablets get one column per 300 dp of screen width, rounded
        // down by integer division. A 900 dp wide tablet gets 3 columns. A tablet narrower than
        // 600 dp gets 1 and falls through to the linear layout.
        int bColCount;
        if (Application.isTablet(getContext())) {
            bColCount = BitmapUtils.pxToDp(point.x) / 300;
        } else {
            bColCount = 1;
        }
        Logger.W(Logger.getTag(), "Featured Grid column Count " + bColCount + " :: " + point.x + " DP :: " + BitmapUtils.pxToDp(point.x));

        // With several columns, each cell is padded 3 dp on all sides, so neighbours end up 6 dp
        // apart. A single column only gets an 8 dp gap below each card.
        if (bColCount > 1) {
            mLayoutManager = new GridLayoutManager(getContext(), bColCount, LinearLayoutManager.VERTICAL, false);
            mListView.addItemDecoration(new RectSpaceItemDecoration(BitmapUtils.dpToPx(3)));
        } else {
            mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            mListView.addItemDecoration(new VerticalSpaceItemDecoration(BitmapUtils.dpToPx(8)));
        }

        mListView.setLayoutManager(mLayoutManager);

        // The listener passed here only logs. The adapter calls it when the last row is bound.
        mAdapter = new ItemAdapter(getContext(), bColCount, new OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                Logger.W(Logger.getTag(), "Last Item Viewed..");
            }
        });
        mListView.setAdapter(mAdapter);

        mTxtTitle = (AutofitTextView) getView().findViewById(R.id.txt_featured_title);
        mTxtDesc = (AutofitTextView) getView().findViewById(R.id.txt_featured_detail);

        // The spinner is shown at once, and the first load runs immediately rather than waiting
        // for a swipe.
        mRefresh.setRefreshing(true);
        RefreshData();
    }

    /**
     * A swipe waits one second before reloading. The reload rebuilds the list from the same
     * argument map, so ad slots get new random positions.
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
     * The adapter is cleared and notified before LoadNextData runs. This keeps RecyclerView from
     * holding positions into rows that no longer exist while the new list is built.
     */
    private void RefreshData() {
        ItemAdapter adapter = ((ItemAdapter) mListView.getAdapter());
        adapter.clear();
        mListView.getAdapter().notifyDataSetChanged();

        LoadNextData();
    }

    /**
     * Builds the full row list, skins plus ad markers, in a local copy. It then replaces the
     * adapter contents in one step and lets RefreshList notify the view and stop the spinner. A
     * missing argument map or a missing "skins" list throws NullPointerException inside the try.
     * That exception is caught below, so the adapter keeps whatever it held before.
     */
    private void LoadNextData() {
        if (mRefresh != null) {
            mRefresh.setRefreshing(true);
        }

        try {
            Map args = (Map) getArguments().getSerializable("DATA");

            if (args.containsKey("title")) {
                mTxtTitle.setText(String.valueOf(args.get("title")));
            }

            if (args.containsKey("description")) {
                mTxtDesc.setText(String.valueOf(args.get("description")));
            }

            ArrayList temp = new ArrayList();
            // Copying into temp keeps the inserts below from changing the list stored in the
            // arguments, so a later refresh starts again from the plain skins.
            temp.addAll((List) args.get("skins"));

            if (!Constants.PRO_VERSION) {
                float ratio = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getFloat("PREF_COMMUNITY_FEATURED_ADMOB_NATIVE_RATIO", 0.15f);
                Logger.W(Logger.getTag(), "DEBUG NATIVE :: Ratio :: " + ratio);
                // The share of ad slots comes from a saved preference, defaulting to 0.15, and is
                // rounded up. For example, a ratio of 0.15 over 10 skins gives ceil(1.5) = 2
                // slots. An empty skins list gives 0 slots, so the loop below never divides.
                int bTotalCount = (int) Math.ceil((ratio) * temp.size());
                Logger.W(Logger.getTag(), "DEBUG NATIVE :: Insert Count ::  " + bTotalCount + " :: " + temp.size());

                for (int i = 0; i < bTotalCount; i++) {
                    // Slot i goes at a random offset inside the i-th stride. temp.size() is read
                    // again on every pass, so it counts the slots already inserted. With 10 skins
                    // and 2 slots the stride is 10/2 = 5, then 11/2 = 5. Slot 0 lands at 0–4 and
                    // slot 1 at 5–9.
                    int bInsertIdx = (temp.size() / bTotalCount * i) + getRandomIdx(temp.size() / bTotalCount);

                    // Ad rows are plain maps marked by the "ADS" key. getItemViewType uses that
                    // key to pick view type 1.
                    Map item = new HashMap();
                    item.put("ADS", true);
                    // "ID" becomes the container tag in onBindViewHolder. There it tells whether a
                    // recycled ad container already shows this slot's ad.
                    item.put("ID", mAdapter.getItemCount() + bInsertIdx);

                    try {
                        if (getString(R.string.native_ad_express_featured_unit_id) != null) {
                            item.put("AD_UNIT_ID", getString(R.string.native_ad_express_featured_unit_id));
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        item.put("AD_UNIT_ID", "ca-app-pub-0000000000000000/0000000000");
                    }

                    temp.add(bInsertIdx, item);
                    Logger.W(Logger.getTag(), "DEBUG NATIVE :: " + i + " :: " + item);
                }
            }

            mAdapter.clear();
            mAdapter.addAll(temp);
            RefreshList();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a truncated value in [0, max) when max is positive, and 0 when max is 0. For max 5,
     * a draw of 0.87 gives 4.35, which returns 4. A new Random is seeded from the clock on each
     * call.
     */
    public static int getRandomIdx(int max) {
        double min = 0;
        Random r = new Random(System.currentTimeMillis());
        double v = ((max - min) * r.nextDouble()) + min;

        Logger.W(Logger.getTag(), "Idx " + max + ", " + (int) v);

        return (int) v;
    }

    /**
     * Always hides the empty-result message once the view exists. The adapter count is only
     * logged.
     */
    private void checkEmptyResult() {
        if (getView() == null) {
            return;
        }

        Logger.W(Logger.getTag(), "Empty Check.. " + (mAdapter == null ? "NULL" : mAdapter.getItemCount()));

        if (getView() != null) {
            getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
        }
    }

    /**
     * Turns off the spinner through the main-thread handler. The activity check skips the update
     * if the fragment was detached before the task ran.
     */
    private void disableRefresh() {
        guiThreadHandler.post(new Runnable() {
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
     * Posted rather than run directly, so the notify, the empty-message update and the spinner
     * reset happen on the main thread in that order. getActivity() is checked again when the task
     * runs because the fragment may detach in between.
     */
    private void RefreshList() {
        if (getActivity() == null) {
            return;
        }

        guiThreadHandler.post(new Runnable() {
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                checkEmptyResult();
                disableRefresh();
            }
        });
    }

    /**
     * Adds a fixed gap below every item and nothing on the other sides. It is used for the
     * single-column list.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpaceHeight;

        public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = verticalSpaceHeight;
        }
    }

    /**
     * Pads every grid cell equally on all four sides. It is used when there is more than one
     * column.
     */
    public class RectSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public RectSpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;

            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }

    /**
     * Holds the rows as maps. Skin maps come from the "skins" argument list, and ad maps are built
     * in LoadNextData. The maps are shared with the failure listeners, which queue them in
     * needRemoveItems. bBinding is true while onBindViewHolder runs, and checkNativeRemoveItems
     * waits on it before changing mItemList.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
        OnLastItemListener mOnLastItemListener;

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<HashMap> mItemList;
        private int mColumnCount;
        private int screenWidth, screenHeight, marginHorizontal;
        private ArrayList needRemoveItems;
        private boolean bBinding;

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        public void clear() {
            mItemList.clear();
        }

        @Override
        public int getItemViewType(int position) {
            if (mItemList.get(position).containsKey("ADS")) {
                return 1;
            }

            return 0;
        }

        public void addAll(List<HashMap> items) {
            mItemList.addAll(items);
        }

        public HashMap getItem(int position) {
            return mItemList.get(position);
        }

        public ItemAdapter(Context context, int columnCount, OnLastItemListener lastItemListener) {
            this.mContext = context;
            if (lastItemListener != null) {
                this.mOnLastItemListener = lastItemListener;
            }
            this.mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mItemList = new ArrayList<>();
            this.mColumnCount = columnCount;

            // The context must be an Activity, because the cast is needed to reach the window
            // manager. The screen width saved here later sizes single-column ads.
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            this.screenWidth = p.x;
            this.screenHeight = p.y;

            Logger.W(Logger.getTag(), "Changed...... " + screenWidth + ", " + screenHeight);

            if (mColumnCount > 1) {
                marginHorizontal = BitmapUtils.pxToDp(8) * mColumnCount;
            }
            needRemoveItems = new ArrayList();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = mInflater.inflate(
                            R.layout.item_featured_skin, parent, false);

                    ViewHolder holder = new ViewHolder(view);
                    holder.setView("iv_avatar", view.findViewById(R.id.iv_item_avatar));
                    holder.setView("txt_username", view.findViewById(R.id.txt_username));
                    holder.setView("txt_created", view.findViewById(R.id.txt_created));
                    holder.setView("iv_skin_inner", view.findViewById(R.id.iv_skin_inner));
                    holder.setView("iv_skin_outer", view.findViewById(R.id.iv_skin_outer));
                    holder.setView("txt_like", view.findViewById(R.id.txt_skin_like_count));
                    holder.setView("txt_comment", view.findViewById(R.id.txt_skin_comment_count));
                    holder.setView("txt_title", view.findViewById(R.id.txt_title));
                    holder.setView("txt_desc", view.findViewById(R.id.txt_desc));

                    return holder;
                }

                case 1: {
                    View view = mInflater.inflate(
                            R.layout.item_admob_native_express, parent, false);

                    ViewHolder holder = new ViewHolder(view);
                    holder.setView("ads_container", view.findViewById(R.id.ads_container));

                    return holder;
                }
            }

            View view = mInflater.inflate(
                    R.layout.item_featured_skin, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Called when the last row is bound. Its effect depends only on the listener given to the
         * constructor.
         */
        private void LoadNextItem() {
            if (mOnLastItemListener != null) {
                Logger.W(Logger.getTag(), "Last Item viewd...... listener called..");
                mOnLastItemListener.onLastItemViewed();
            }
        }

        /**
         * Runs off the main thread. It polls every 500 ms until no bind is in progress. Building
         * the copy of the list without the failed ad maps, the swap and notifyDataSetChanged
         * run on the main thread, because RecyclerView data may only change there.
         */
        private void checkNativeRemoveItems() {
            new Thread() {
                @Override
                public void run() {
                    // A previous run may already have removed the queued rows and cleared the
                    // queue. In that case there is nothing to do.
                    if (needRemoveItems.isEmpty()) {
                        return;
                    }

                    while (true) {
                        if (!bBinding) {
                            break;
                        } else {
                            Logger.W(Logger.getTag(), "Wait Binding Completed.. " + needRemoveItems.size());
                        }

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Logger.W(Logger.getTag(), "Remove Start with Binding Completed.. " + needRemoveItems.size());

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            while (true) {
                                if (!bBinding) {
                                    break;
                                } else {
                                    Logger.W(Logger.getTag(), "Wait Last Binding Completed.. " + needRemoveItems.size());
                                }
                            }

                            // Rows are removed from a copy with List.remove, which matches by
                            // equals. Queued ad maps are therefore found by content. The queue is
                            // cleared before the swap, so a failure reported later starts a new
                            // batch.
                            final ArrayList tmp = new ArrayList();
                            tmp.addAll(mItemList);

                            for (Object item : needRemoveItems) {
                                tmp.remove(item);
                            }
                            needRemoveItems.clear();

                            mItemList.clear();
                            mItemList.addAll(tmp);
                            ItemAdapter.this.notifyDataSetChanged();

                            Logger.W(Logger.getTag(), "Remove Completed.. " + needRemoveItems.size());
                        }
                    });
                }
            }.start();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            bBinding = true;
            Logger.W(Logger.getTag(), "Binding start " + position);

            final Map item = getItem(position);
            if (getItemViewType(position) == 1) {
                final LinearLayout bAdContainer = holder.getView("ads_container", LinearLayout.class);

                // A recycled holder may still show an ad created for another slot. Its tag then
                // differs from "ID:" plus this row's ID, so the old ad view is dropped. A new one
                // is then created below.
                if (bAdContainer.getTag() != null && !bAdContainer.getTag().toString().equals("ID:" + item.get("ID"))) {
                    if (bAdContainer.getChildCount() > 0) {
                        bAdContainer.removeAllViews();
                    }
                }

                // If the container already holds this slot's ad, it is reused. No new request is
                // made when the row is scrolled back into view.
                if (bAdContainer.getChildCount() == 0) {
                    final NativeExpressAdView bAdView = new NativeExpressAdView(this.mContext);
                    String bAdUnitID = item.get("AD_UNIT_ID").toString();

                    // Grid cells use a fixed 288 by 255 dp ad. In the single column the width is
                    // the screen width in dp minus 18. For a 360 dp screen that is 342. The height
                    // formula cancels the width and always gives 253.
                    if (mColumnCount > 1) {
                        int bAdWidth = 288;
                        int bAdHeight = 255;
                        bAdView.setAdSize(new AdSize(bAdWidth, bAdHeight));
                    } else {
                        int bAdWidth = BitmapUtils.pxToDp(screenWidth) - 16 - 2;
                        int bAdHeight = (bAdWidth * 253) / bAdWidth;
                        AdSize bAdSize = new AdSize(bAdWidth, bAdHeight);
                        bAdView.setAdSize(bAdSize);
                    }

                    bAdView.setAdUnitId(bAdUnitID);
                    bAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);

                            Logger.W(Logger.getTag(), "Remove..............................." + getItemCount() + " :: " + i);

                            if (!needRemoveItems.contains(item)) {
                                needRemoveItems.add(item);
                            }

                            Logger.W(Logger.getTag(), "Remove..............................." + getItemCount() + " Need Remove :: " + needRemoveItems.size());

                            if (needRemoveItems.size() > 0) {
                                checkNativeRemoveItems();
                            }
                        }
                    });

                    // The "ID:" prefix is followed by the slot ID; the check above compares the
                    // whole tag.
                    bAdContainer.setTag("ID:" + item.get("ID"));
                    bAdContainer.addView(bAdView);
                    // If AdsManager has no request ready, the ad view stays in the container
                    // without loading.
                    AdRequest bAdRequest = AdsManager.instance().getAdRequest();
                    if (bAdRequest != null) {
                        bAdView.loadAd(bAdRequest);
                    }
                }

                // Fires when the row being bound is the last one. For 12 rows that is position 11.
                if (getItemCount() <= (position + 1)) {
                    Logger.W(Logger.getTag(), "Last Item viewed......");

                    LoadNextItem();
                }
                bBinding = false;

                return;
            }

            // Each text field is set in both branches. A recycled holder therefore never keeps the
            // previous row's title or description.
            if (item.containsKey("title")) {
                holder.getView("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
            } else {
                holder.getView("txt_title", TextView.class).setText("");
            }

            if (item.containsKey("description")) {
                holder.getView("txt_desc", TextView.class).setText(String.valueOf(item.get("description")));
            } else {
                holder.getView("txt_desc", TextView.class).setText("");
            }

            if (item.containsKey("created_time")) {
                // The current time is the fallback when "created_time" has a type other than the
                // three handled. The stored value is in seconds and is multiplied to milliseconds.
                // An Integer 1500000000 becomes 1500000000000 through the 1000L factor, which
                // widens it to long before multiplying. A Double is truncated to whole seconds
                // before the multiply.
                long time = System.currentTimeMillis();
                if (item.get("created_time") instanceof Double) {
                    time = (long) ((double) item.get("created_time")) * 1000;
                } else if (item.get("created_time") instanceof Long) {
                    time = (long) item.get("created_time") * 1000;
                } else if (item.get("created_time") instanceof Integer) {
                    time = (int) item.get("created_time") * 1000L;
                }

                String created = CommUtils.getDate(time);
                holder.getView("txt_created", TextView.class).setText(created);
                holder.getView("txt_created", TextView.class).setVisibility(View.VISIBLE);
            } else {
                holder.getView("txt_created", TextView.class).setVisibility(View.INVISIBLE);
            }

            if (item.containsKey("user")) {
                Map bUser = (Map) item.get("user");

                if (bUser.containsKey("username")) {
                    holder.getView("txt_username", TextView.class).setText(String.valueOf(bUser.get("username")));
                } else {
                    holder.getView("txt_username", TextView.class).setText("");
                }

                if (bUser.containsKey("avatar")) {
                    Map bAvatar = (Map) bUser.get("avatar");

                    if (bAvatar.containsKey("url")) {
                        String url = String.valueOf(bAvatar.get("url"));
                        setImageWithInfoForProfile(holder.getView("iv_avatar", SimpleDraweeView.class), url);
                    }
                }
            }

            if (item.containsKey("url")) {
                String url = String.valueOf(item.get("url"));

                // "arm3px" set to true selects the "alex" thumbnail type. A missing or false flag
                // selects "steve".
                String type = "steve";
                if (item.containsKey("arm3px") && (boolean) item.get("arm3px")) {
                    type = "alex";
                }

                holder.getView("iv_skin_inner", SimpleDraweeView.class).setVisibility(View.VISIBLE);
                holder.getView("iv_skin_outer", SimpleDraweeView.class).setVisibility(View.VISIBLE);
                // Both views load the same URL. The second flag, false for the inner view and true
                // for the outer one, is passed through to BitmapUtils.MakeThumbnailImage.
                setImageWithInfo(holder.getView("iv_skin_inner", SimpleDraweeView.class), url, type, false);
                setImageWithInfo(holder.getView("iv_skin_outer", SimpleDraweeView.class), url, type, true);
            } else {
                holder.getView("iv_skin_inner", SimpleDraweeView.class).setVisibility(View.INVISIBLE);
                holder.getView("iv_skin_outer", SimpleDraweeView.class).setVisibility(View.INVISIBLE);
            }

            String count = "likes";
            // Parsed JSON numbers may arrive as Double, Integer or Long. Each type is narrowed to
            // int before CommUtils formats it. For example, a Double 1234.0 is passed as 1234. A
            // missing key shows "0".
            if (item.containsKey("likes")) {
                if (item.get("likes") instanceof Double) {
                    count = CommUtils.getCountString((int) (double) item.get("likes"), true);
                } else if (item.get("likes") instanceof Integer) {
                    count = CommUtils.getCountString((Integer) item.get("likes"), true);
                } else if (item.get("likes") instanceof Long) {
                    count = CommUtils.getCountString((int) (long) item.get("likes"), true);
                }
                holder.getView("txt_like", TextView.class).setText(count);
            } else {
                holder.getView("txt_like", TextView.class).setText("0");
            }

            count = "comments";
            if (item.containsKey("comments")) {
                if (item.get("comments") instanceof Double) {
                    count = CommUtils.getCountString((int) (double) item.get("comments"), true);
                } else if (item.get("comments") instanceof Integer) {
                    count = CommUtils.getCountString((Integer) item.get("comments"), true);
                } else if (item.get("comments") instanceof Long) {
                    count = CommUtils.getCountString((int) (long) item.get("comments"), true);
                }
                holder.getView("txt_comment", TextView.class).setText(count);
            } else {
                holder.getView("txt_comment", TextView.class).setText("0");
            }

            // Opens the selected skin in the viewer
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map is captured when the row is bound. A click therefore opens the skin
                    // this holder showed at that time.
                    String id = ((String.valueOf(item.get("id"))));
                    String title = (String.valueOf(item.get("title")));
                    boolean sm = item.containsKey("arm3px") && ((boolean) item.get("arm3px"));
                    String url = (String.valueOf(item.get("url")));

                    Map args = new HashMap();
                    args.put("ID", id);
                    // The viewer gets the model type in upper case, "ALEX" or "STEVE". The
                    // thumbnail code above uses lower case.
                    args.put("TYPE", sm ? "ALEX" : "STEVE");
                    args.put("TITLE", title);
                    args.put("URL", url);

                    if (getActivity() instanceof MainActivity) {
                        ViewerSkinsFragment fragment;
                        // newInstance never sets "SAVE_WARDROBE_WHEN_VIEWER_OPEN", so this branch
                        // runs only if a caller adds the flag to the arguments. In that case the
                        // title gets the database prefix and the viewer is added at the root.
                        // Otherwise it is pushed as a sub-fragment.
                        if (getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
                            args.put("TITLE", DatabaseManager.instance().GetTitleSaveWithPrefix(title));
                            fragment = ViewerSkinsFragment.newInstance(args, "FROM_COMMUNITY", true);

                            ((MainActivity) getActivity()).AddSubFragmentToRoot(fragment);
                        } else {
                            fragment = ViewerSkinsFragment.newInstance(args, "FROM_COMMUNITY", false);

                            ((MainActivity) getActivity()).AddSubFragment(fragment);
                        }
                    } else {
                        // Outside MainActivity, a separate viewer activity is started. Only the id
                        // and title are passed, not the URL or model type.
                        Intent intent = new Intent(mContext, ViewerActivity.class);
                        intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                        intent.putExtra("EXTRA_SKIN_ID", id);
                        intent.putExtra("EXTRA_TITLE", title);

                        mContext.startActivity(intent);
                    }
                }
            });

            if (getItemCount() <= (position + 1)) {
                Logger.W(Logger.getTag(), "Last Item viewed......");

                LoadNextItem();
            }
            bBinding = false;
        }

        private void setImageWithInfoForProfile(SimpleDraweeView imageView, String url) {
            // The first setImageURI is replaced right away by a controller whose request carries
            // the postprocessor. setOldController lets Fresco reuse the view's existing
            // controller.
            Uri uri = Uri.parse(url);

            imageView.setImageURI(uri);

            OperationPostprocessorForProfile postprocessor = new OperationPostprocessorForProfile(imageView, uri.toString());
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .build();

            imageView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(imageView.getController())
                    .build());
        }

        /**
         * ResizeOptions asks Fresco to decode the source at about 93 dp square. The postprocessor
         * then rescales the result to its own size.
         */
        private void setImageWithInfo(SimpleDraweeView imageView, String url, String type, boolean second) {
            Uri uri = Uri.parse(url);

            imageView.setImageURI(uri);

            OperationPostprocessor postprocessor = new OperationPostprocessor(type, uri.toString(), second);
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(BitmapUtils.dpToPx(93), BitmapUtils.dpToPx(93)))
                    .build();

            imageView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(imageView.getController())
                    .build());
        }

        /**
         * Scales the avatar to a 32 dp square. It then copies every pixel into a bitmap taken from
         * Fresco's pool, with alpha turned on.
         */
        private class OperationPostprocessorForProfile extends BasePostprocessor {
            private SimpleDraweeView view;
            private String key;

            public OperationPostprocessorForProfile(SimpleDraweeView imageView, String cacheKey) {
                view = imageView;
                key = cacheKey;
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
            public CloseableReference<Bitmap> process(
                    Bitmap sourceBitmap,
                    PlatformBitmapFactory bitmapFactory) {
                int viewSize = BitmapUtils.dpToPx(32);
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, viewSize, viewSize, false);

                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(
                        sourceBitmap.getWidth(),
                        sourceBitmap.getHeight());
                try {
                    Bitmap destBitmap = bitmapRef.get();
                    destBitmap.setHasAlpha(true);

                    for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
                            destBitmap.setPixel(x, y, sourceBitmap.getPixel(x, y));
                        }
                    }

                    // cloneOrNull hands the caller its own reference. The finally block closes the
                    // local one, so only the returned reference keeps the pooled bitmap alive.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }

        /**
         * Turns a skin texture into a shadowed thumbnail. BitmapUtils.MakeThumbnailImage builds
         * the thumbnail from the type and second flags. The result is then scaled, shadowed in
         * gray and copied into a pooled bitmap.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String type;
            private String key;
            private boolean second;

            public OperationPostprocessor(String imageType, String cacheKey, boolean second) {
                type = imageType;
                key = cacheKey;
                this.second = second;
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
            public CloseableReference<Bitmap> process(
                    Bitmap sourceBitmap,
                    PlatformBitmapFactory bitmapFactory) {
                // The target size is 33 dp in pixels, but never below 99 px. At density 2 this
                // gives 66, which is raised to 99. At density 4 it gives 132.
                int bImgSize = (int)(33 * ResolutionUtils.getDensity(ItemAdapter.this.mContext));

                if (bImgSize < 99) {
                    bImgSize = 99;
                }
                // Scaling with filtering off keeps hard pixel edges instead of blending
                // neighbouring pixels.
                sourceBitmap = Bitmap.createScaledBitmap(BitmapUtils.MakeThumbnailImage(sourceBitmap, type, true, second), bImgSize, bImgSize, false);

                sourceBitmap = BitmapUtils.addShadow(sourceBitmap, sourceBitmap.getHeight(), sourceBitmap.getWidth(), Color.GRAY, 1, 1f, 1f);

                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(
                        sourceBitmap.getWidth(),
                        sourceBitmap.getHeight());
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
         * Child views are looked up by name in a Hashtable. A name that was never set returns
         * null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private Hashtable<String, View> holder = new Hashtable<String, View>();

            public ViewHolder(View itemView) {
                super(itemView);
            }

            public void setView(String name, View view) {
                holder.put(name, view);
            }

            public View getView(String name) {
                return holder.get(name);
            }

            /**
             * The typed lookup casts with Class.cast. It throws ClassCastException if the stored
             * view has another type, and returns null for a missing name.
             */
            public <T> T getView(String name, Class<T> cl) {
                return cl.cast(getView(name));
            }
        }
    }

    /**
     * Implemented in InitUI. ItemAdapter calls it from LoadNextItem when the last row is bound.
     */
    public interface OnLastItemListener {
        void onLastItemViewed();
    }
}
