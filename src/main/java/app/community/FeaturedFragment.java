/*
 * Shows a vertical list of featured groups, each with a title, a date, a "more" button and a
 * horizontal strip of skin thumbnails, loaded page by page through UserSession.getFeaturedSkins.
 * fetchFeatured starts the request on a new thread, using the current row count as the offset.
 * Rows from the reply pass through handleFeaturedData into FeaturedAdapter, and UI updates are
 * posted to a main-looper Handler. Binding the last row calls fetchFeatured again for the next
 * page, while the loading and empty flags hold back duplicate or pointless requests. Each strip is
 * a SkinAdapter whose Fresco postprocessor turns the downloaded image into a scaled, shadowed
 * thumbnail.
 */
package app.community;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.JsonUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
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
import skin.wardrobe.WardrobeDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedFragment extends Fragment {
    private int selectedIndex =  -1;
    private Context context;
    private RecyclerView recyclerView;
    private FeaturedAdapter adapter;
    private int viewCount =  0;
    private Handler handler;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set while a request is in flight, and fetchFeatured returns at once while it is true. It is
     * cleared only by a reply from the current generation or by resetAndFetch.
     */
    private boolean loading;
    /**
     * Set when the server returns no rows. From then on fetchFeatured does nothing until
     * resetAndFetch clears it, so reaching the end of a finished list sends no more requests.
     */
    private boolean empty;
    private RecyclerView.LayoutManager layoutManager;
    private boolean menuVisible;
    private int defaultType;
    private int sourceType;
    /**
     * Bumped by resetAndFetch and captured by each request. It is volatile because the reply
     * callback is reached from the fetch thread rather than the main thread, and must see the
     * latest value.
     */
    private volatile int requestGeneration;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The reload is delayed by 1000 ms and posted on the refresh layout, so it runs on the
            // main thread after the swipe gesture.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    resetAndFetch();
                }
            }, 1000);
        }
    };

    /**
     * Logs the row count and hides the view with id W3. The early return covers a posted Runnable
     * that runs after the fragment's view is gone.
     */
    private void hideEmptyView() {
        if (getView() == null) {
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. " + (adapter == null ? "NULL" : adapter.getItemCount()));

        if (getView() != null) {
            getView().findViewById(ResourceIds.W3).setVisibility(View.GONE);
        }
    }

    private void onEmptyLoaded() {
    }

    /**
     * Receives the "data" array of one page. A null or zero-length array marks the list finished
     * and stops the spinner without touching the adapter. Otherwise each element is copied into a
     * HashMap through JsonUtils.toMapOrEmpty, appended after the existing rows, and the redraw is
     * posted through refreshAdapter.
     */
    private void handleFeaturedData(JSONArray array) {
        if (array == null || array.length() == 0) {
            empty = true;
            stopRefreshing();
            return;
        }

        try {
            ArrayList items = new ArrayList();

            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObj = array.optJSONObject(i);
                HashMap item = new HashMap();
                item.putAll(JsonUtils.toMapOrEmpty(itemObj));
                items.add(item);
            }

            adapter.addItems(items);
            refreshAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a request is running or after an empty page. Otherwise it shows the
     * spinner and starts one background request for the next page.
     */
    private void fetchFeatured() {
        if (loading || empty) {
            return;
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        // The offset is the number of rows already shown. With 20 rows the request asks for items
        // from 20, and right after resetAndFetch clears the list it asks from 0.
        final int startCount = recyclerView != null && recyclerView.getAdapter().getItemCount() > 0 ? recyclerView.getAdapter().getItemCount() : 0;
        // Set before the thread starts, so a second bind of the last row that arrives before the
        // reply is turned away by the guard above.
        loading = true;
        final int generation = requestGeneration;

        // The network call is started from a new thread, so the main thread never waits on it.
        new Thread() {
            @Override
            public void run() {
                DebugLog.logWarning(DebugLog.callerTag(), "Featured Get.. " + startCount + ", " + recyclerView.getAdapter().getItemCount() + ", " + recyclerView.getAdapter().getItemCount());
                UserSession.getInstance().getFeaturedSkins(startCount, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject response) {
                        // A response to a request made before the last reset is ignored.
                        if (generation != requestGeneration) {
                            return;
                        }
                        // A stale reply returns before this line, so it leaves the flag to the
                        // newer request.
                        loading = false;
                        // On failure the error is shown and the spinner stopped. empty stays
                        // false, so the next last-row bind or refresh retries the same offset.
                        if (success == false) {
                            AppUtils.showError(FeaturedFragment.this.getContext(), response);
                            stopRefreshing();
                            return;
                        }

                        handleFeaturedData(response.optJSONArray("data"));
                    }
                });
            }
        }.start();
    }

    /**
     * Order matters. Rows are cleared before fetchFeatured reads the item count for the offset,
     * and `empty` and `loading` are reset so the guard lets the request through. A response to
     * an earlier request is then ignored.
     */
    private void resetAndFetch() {
        ((FeaturedAdapter)recyclerView.getAdapter()).clearItems();
        // Told right after the clear so the RecyclerView drops the old rows before any new page is
        // appended.
        recyclerView.getAdapter().notifyDataSetChanged();
        empty = false;
        requestGeneration++;
        loading = false;
        fetchFeatured();
    }

    /**
     * Reached from the request callback, so the redraw is posted to the main-thread handler.
     * getActivity is checked both before posting and inside the Runnable, because the fragment can
     * be detached in between.
     */
    private void refreshAdapter() {
        if (getActivity() == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                    if (AppConfig.extrasDisabled == false) {
                        onEmptyLoaded();
                    }
                }

                hideEmptyView();
                stopRefreshing();
            }
        });
    }

    /**
     * Posted to the main thread like refreshAdapter, since it is also called from the request
     * callback. It only turns the spinner off if it is showing.
     */
    private void stopRefreshing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutResources.t0, container, false);
    }

    /**
     * Must run after onCreateView, since it reads getView(). It also creates the handler that
     * refreshAdapter and stopRefreshing post to, so those must not run before it. The first load
     * goes through resetAndFetch, so it starts at offset 0 with a fresh generation.
     */
    private void initViews() {
        this.context = getContext();
        this.handler = new Handler(Looper.getMainLooper());

        this.refreshLayout = (SwipeRefreshLayout)getView().findViewById(ResourceIds.W9);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(ColorResources.k);

        recyclerView = (RecyclerView)getView().findViewById(ResourceIds.E4);
        this.layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Lets the list take part in nested scrolling with an enclosing scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);

        // Binding the last row triggers this listener, which is how further pages are requested as
        // the user scrolls.
        adapter = new FeaturedAdapter(getContext(), new OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logWarning(DebugLog.callerTag(), "Last Item Viewed..");
                fetchFeatured();
            }
        });
        recyclerView.setAdapter(adapter);

        refreshLayout.setRefreshing(true);
        resetAndFetch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inside CommunityReportSkinListActivity the type comes from defaultType. Everywhere else
        // it is the pager tab position that FragmentPagerItem stores in the arguments.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            sourceType = defaultType;
        } else {
            sourceType = FragmentPagerItem.getPosition(getArguments());
        }

        initViews();

        DebugLog.logWarning(DebugLog.callerTag(), "INIT " + sourceType + " :: " + getArguments());
    }

    /**
     * Called as this page becomes current or leaves. When it is shown with no rows, for example
     * after a failed first request, it asks for a page again. Before initViews the adapter is
     * null, so nothing is fetched that early.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        this.menuVisible = visible;
        if (visible) {
            DebugLog.logWarning(DebugLog.callerTag(), "CommunityPage Resumed " + this.sourceType);
            if (getContext() != null) {
                if (this.adapter != null && this.adapter.getItemCount() == 0) {
                    fetchFeatured();
                }
            }
        }
    }

    /**
     * Outer list adapter. Each row is one HashMap from the server, and its "skins" list feeds a
     * nested horizontal SkinAdapter. Binding the last position notifies the OnLastItemListener so
     * the fragment can load more.
     */
    private class FeaturedAdapter extends RecyclerView.Adapter {
        public OnLastItemListener listener;
        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList items;
        private int columnCount;
        private int screenWidth;
        private int screenHeight;
        private int spacing;

        /**
         * One shared listener for every row's "more" button. The row's map is read from the view
         * tag, which bindItem sets on each bind. Under MainActivity it pushes a
         * CommunityFeedFragment and passes on the SAVE_WARDROBE_WHEN_VIEWER_OPEN flag when it is
         * set. Elsewhere it opens FrameActivity with the "featuredmore" fragment key and the row
         * map as DATA.
         */
        private View.OnClickListener moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap data = ((HashMap)view.getTag());
                DebugLog.logWarning(DebugLog.callerTag(), "Clicked.. more.. " + data);

                if (getActivity() instanceof MainActivity) {
                    boolean saveWardrobe = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);
                    Fragment fragment = CommunityFeedFragment.newInstance(100, getString(StringResources.K4), data);
                    if (saveWardrobe == true) {
                        fragment.getArguments().putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", saveWardrobe);
                    }

                    ((MainActivity)getActivity()).pushFragment(fragment);
                } else {
                    Intent intent = new Intent(context, FrameActivity.class);
                    intent.putExtra("TITLE", context.getString(StringResources.K4));
                    intent.putExtra("FRAGMENT", "featuredmore");
                    intent.putExtra("DATA", data);

                    context.startActivity(intent);
                }
            }
        };

        /**
         * A null listener is simply not stored, and notifyLastItemViewed checks for null before
         * calling it.
         */
        public FeaturedAdapter(Context context, OnLastItemListener listener) {
            this.context = context;

            if (listener != null) {
                this.listener = listener;
            }

            // The context must be an Activity, because it is cast below to reach the window
            // manager for the screen size.
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList();
            columnCount = android.R.attr.columnCount;

            // Get Screen Size
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            spacing = (int)(context.getResources().getDimension(DimenResources.a));
            spacing = BitmapUtils.pxToDp(spacing);
        }

        private void notifyLastItemViewed() {
            if (listener != null) {
                DebugLog.logWarning(DebugLog.callerTag(), "Last Item viewd...... listener called..");
                listener.onLastItemViewed();
            }
        }

        /**
         * Appends rows in the given order and does not check for duplicates.
         */
        public void addItems(List data) {
            items.addAll(data);
        }

        public void clearItems() {
            items.clear();
        }

        /**
         * Rows are added only by handleFeaturedData, which builds each one as a HashMap, so the
         * cast holds.
         */
        public HashMap getItem(int position) {
            return (HashMap) items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row uses view type 0, so onCreateViewHolder always takes its first case.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public FeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = inflater.inflate(LayoutResources.t1, parent, false);
                    FeaturedViewHolder viewHolder = new FeaturedViewHolder(view);

                    // Child views are looked up once here and stored by key, so bindItem need not
                    // search the tree on each bind. The 5 dp decoration is added when the holder
                    // is created rather than on bind, so reused holders do not pile up
                    // decorations.
                    viewHolder.putView("txt_title", view.findViewById(ResourceIds.xb));
                    viewHolder.putView("txt_date", view.findViewById(ResourceIds.vb));
                    viewHolder.putView("btn_more", view.findViewById(ResourceIds.j1));
                    viewHolder.putView("list_skins", view.findViewById(ResourceIds.k7));

                    ((RecyclerView)viewHolder.findTypedView("list_skins", RecyclerView.class)).addItemDecoration(new SpacingDecoration(BitmapUtils.dpToPx(5)));
                    return viewHolder;
                }

                // Registers no views. It is not reached, since getItemViewType always returns 0.
                default: {
                    View view = inflater.inflate(LayoutResources.t1, parent, false);
                    return new FeaturedViewHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem(((FeaturedViewHolder)holder), position);
        }

        /**
         * Fills a recycled holder from the row map. Every field is set or hidden in both branches,
         * so no value left by an earlier row shows through.
         */
        public void bindItem(FeaturedViewHolder holder, int position) {
            // True only for the last position: with 10 rows, binding position 9 gives 10 <= 10 and
            // asks for the next page. Repeated binds while a request is running are stopped by
            // fetchFeatured's guard.
            if (getItemCount() <= position + 1) {
                DebugLog.logWarning(DebugLog.callerTag(), "Last Item viewed......");
                notifyLastItemViewed();
            }

            Map itemData = getItem(position);

            if (itemData.containsKey("title")) {
                ((TextView)holder.findTypedView("txt_title", TextView.class)).setText(String.valueOf(itemData.get("title")));
            } else {
                ((TextView)holder.findTypedView("txt_title", TextView.class)).setText("");
            }

            // The server value is taken as seconds and turned into milliseconds, so 1500 becomes
            // 1500000. A value of any other type leaves the current time.
            if (itemData.containsKey("updated")) {
                long updatedTime = System.currentTimeMillis();

                DebugLog.logWarning(DebugLog.callerTag(), "Val :: " + itemData.get("updated").getClass());

                if (itemData.get("updated") instanceof Double) {
                    updatedTime = (long)((double)((Double)itemData.get("updated")));
                    updatedTime *= 1000L;
                } else if (itemData.get("updated") instanceof Long) {
                    updatedTime = (long)((Long)itemData.get("updated"));
                    updatedTime *= 1000L;
                } else if (itemData.get("updated") instanceof Integer) {
                    updatedTime = (long)((Integer)itemData.get("updated"));
                    updatedTime *= 1000L;
                }

                ((TextView)holder.findTypedView("txt_date", TextView.class)).setText(AppUtils.formatDate(updatedTime));
                ((TextView)holder.findTypedView("txt_date", TextView.class)).setVisibility(View.VISIBLE);
            } else {
                ((TextView)holder.findTypedView("txt_date", TextView.class)).setVisibility(View.INVISIBLE);
            }

            ((Button)holder.findTypedView("btn_more", Button.class)).setOnClickListener(moreClickListener);
            ((Button)holder.findTypedView("btn_more", Button.class)).setTag(itemData);

            // The nested list must be shown or hidden on every bind, because holders are reused
            // between rows that do and don't have skins.
            RecyclerView listSkins = (RecyclerView)holder.findTypedView("list_skins", RecyclerView.class);
            if (itemData.containsKey("skins")) {
                listSkins.setVisibility(View.VISIBLE);

                // The cast requires "skins" to have been converted into an ArrayList of maps.
                ArrayList list = ((ArrayList)itemData.get("skins"));
                // A reused holder keeps its layout manager and SkinAdapter, so they are created
                // only the first time. After that the items are swapped and the strip redrawn.
                if (listSkins.getLayoutManager() == null) {
                    listSkins.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                }

                if (listSkins.getAdapter() == null) {
                    listSkins.setAdapter(new SkinAdapter(context));
                }

                SkinAdapter adapter = (SkinAdapter)listSkins.getAdapter();
                adapter.clearItems();
                adapter.addItems(list);
                adapter.notifyDataSetChanged();
            } else {
                listSkins.setVisibility(View.GONE);
            }
        }

        /**
         * Holds the row's child views by string key. findTypedView returns null for a key that was
         * never stored, because Hashtable.get returns null and Class.cast passes null through.
         */
        public class FeaturedViewHolder extends RecyclerView.ViewHolder {
            private Hashtable views = new Hashtable();

            public FeaturedViewHolder(View itemView) {
                super(itemView);
            }

            public View findView(String key) {
                return (View)views.get(key);
            }

            public Object findTypedView(String key, Class clazz) {
                return clazz.cast(findView(key));
            }

            public void putView(String key, View value) {
                views.put(key, value);
            }
        }
    }

    /**
     * Adapter for one horizontal strip of skins. Each item is a map with optional title, likes,
     * comments, url and arm3px, and a click opens the skin in a viewer.
     */
    private class SkinAdapter extends RecyclerView.Adapter {
        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList items;
        private int screenWidth;
        private int screenHeight;
        private int spacing;

        public SkinAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList();

            // Get Screen Size
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            spacing = (int)(context.getResources().getDimension(DimenResources.a));
            spacing = BitmapUtils.pxToDp(spacing);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public SkinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = inflater.inflate(LayoutResources.v1, parent, false);
                    SkinViewHolder viewHolder = new SkinViewHolder(view);
                    // The keys stored here are the ones bindItem reads, so a new child view must
                    // be registered under the same key in both places.
                    viewHolder.putView("txt_title", view.findViewById(ResourceIds.h6));
                    viewHolder.putView("img_skin", view.findViewById(ResourceIds.f6));
                    viewHolder.putView("txt_like", view.findViewById(ResourceIds.g6));
                    viewHolder.putView("txt_comment", view.findViewById(ResourceIds.d6));
                    return viewHolder;
                }

                default: {
                    View view = inflater.inflate(LayoutResources.v1, parent, false);
                    return new SkinViewHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem(((SkinViewHolder)holder), position);
        }

        /**
         * Reads the skin map for this position and fills title, counts and image. It also sets a
         * click listener that captures that same map.
         */
        public void bindItem(SkinViewHolder holder, int position) {
            final Map itemData = getItem(position);
            DebugLog.logWarning(DebugLog.callerTag(), "Sub Items : " + position + " :: " + itemData);

            if (itemData.containsKey("title")) {
                ((TextView)holder.findTypedView("txt_title", TextView.class)).setText(String.valueOf(itemData.get("title")));
            } else {
                ((TextView)holder.findTypedView("txt_title", TextView.class)).setText("XXX");
            }

            // The number may arrive as Double, Integer or Long and is narrowed to int for
            // AppUtils.formatCount: a Double of 12.0 is shown as the formatted 12. Any other type
            // leaves the literal text "likes".
            if (itemData.containsKey("likes")) {
                String count = "likes";
                if (itemData.get("likes") instanceof Double) {
                    count = AppUtils.formatCount((int)((double)((Double)itemData.get("likes"))), true);
                } else if (itemData.get("likes") instanceof Integer) {
                    count = AppUtils.formatCount(((Integer)itemData.get("likes")), true);
                } else if (itemData.get("likes") instanceof Long) {
                    count = AppUtils.formatCount((int)(long)((Long)itemData.get("likes")), true);
                }

                ((TextView)holder.findTypedView("txt_like", TextView.class)).setText(count);
            } else {
                ((TextView)holder.findTypedView("txt_like", TextView.class)).setText("0");
            }

            // Same conversion as for likes. A value of another type shows the literal text
            // "comments".
            if (itemData.containsKey("comments")) {
                String count = "comments";
                if (itemData.get("comments") instanceof Double) {
                    count = AppUtils.formatCount((int)((double)((Double)itemData.get("comments"))), true);
                } else if (itemData.get("comments") instanceof Integer) {
                    count = AppUtils.formatCount(((Integer)itemData.get("comments")), true);
                } else if (itemData.get("comments") instanceof Long) {
                    count = AppUtils.formatCount((int)(long)((Long)itemData.get("comments")), true);
                }

                ((TextView)holder.findTypedView("txt_comment", TextView.class)).setText(count);
            } else {
                ((TextView)holder.findTypedView("txt_comment", TextView.class)).setText("0");
            }

            // The arm3px flag picks the body model passed to the thumbnail postprocessor: "alex"
            // when it is true and "steve" otherwise.
            if (itemData.containsKey("url")) {
                String url = String.valueOf(itemData.get("url"));
                String model = (itemData.containsKey("arm3px") && (Boolean)itemData.get("arm3px") == true ? "alex" : "steve");
                ((SimpleDraweeView)holder.findTypedView("img_skin", SimpleDraweeView.class)).setVisibility(View.VISIBLE);
                loadImage(((SimpleDraweeView)holder.findTypedView("img_skin", SimpleDraweeView.class)), url, model);
            } else {
                ((SimpleDraweeView)holder.findTypedView("img_skin", SimpleDraweeView.class)).setVisibility(View.INVISIBLE);
            }

            // Values are read from the captured map at click time. A missing key becomes the text
            // "null" through String.valueOf.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String id = String.valueOf(itemData.get("id"));
                    final String title = String.valueOf(itemData.get("title"));
                    final boolean arm3px = Boolean.TRUE.equals(itemData.get("arm3px"));
                    final String url = String.valueOf(itemData.get("url"));

                    // This local map shadows the captured one and uses the upper-case keys passed
                    // to ViewerFragment.newInstance.
                    HashMap itemData = new HashMap();
                    itemData.put("ID", id);
                    itemData.put("TYPE", arm3px ? "ALEX" : "STEVE");
                    itemData.put("TITLE", title);
                    itemData.put("URL", url);

                    // Under MainActivity a ViewerFragment is pushed. With the save-wardrobe flag
                    // the title is first replaced by WardrobeDatabase.findUniqueWardrobeTitle, and
                    // the fragment is pushed through pushFragmentWithAd. Outside MainActivity,
                    // ViewerActivity is started with the id and title only.
                    if (getActivity() instanceof MainActivity) {
                        boolean saveWardrobe = getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false);
                        if (saveWardrobe == true) {
                            itemData.put("TITLE", WardrobeDatabase.getInstance().findUniqueWardrobeTitle(title));
                            ViewerFragment fragment = ViewerFragment.newInstance(itemData, "FROM_COMMUNITY", true);
                            ((MainActivity)getActivity()).pushFragmentWithAd(fragment);
                        } else {
                            ViewerFragment fragment = ViewerFragment.newInstance(itemData, "FROM_COMMUNITY", false);
                            ((MainActivity)getActivity()).pushFragment(fragment);
                        }
                    } else {
                        Intent intent = new Intent(context, ViewerActivity.class);
                        intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                        intent.putExtra("EXTRA_SKIN_ID", id);
                        intent.putExtra("EXTRA_TITLE", title);
                        context.startActivity(intent);
                    }
                }
            });
        }

        /**
         * setImageURI is followed by a new controller that carries the postprocessed request.
         * Passing the old controller lets Fresco reuse it when the holder is recycled. The image
         * is resized to 80 dp on each side before the postprocessor sees it.
         */
        private void loadImage(SimpleDraweeView view, String url, String model) {
            Uri uri = Uri.parse(url);

            view.setImageURI(uri);

            final String uniqueKey = uri.toString();
            BasePostprocessor postprocessor =
                new SkinPostprocessor(model, uniqueKey);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(BitmapUtils.dpToPx(80), BitmapUtils.dpToPx(80)))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(view.getController())
                    .build();
            view.setController(controller);
        }

        public void addItems(List data) {
            items.addAll(data);
        }

        public void clearItems() {
            items.clear();
        }

        public HashMap getItem(int position) {
            return (HashMap) items.get(position);
        }

        public class SkinViewHolder extends RecyclerView.ViewHolder {
            private Hashtable views = new Hashtable();

            public SkinViewHolder(View itemView) {
                super(itemView);
            }

            public View findView(String key) {
                return (View)views.get(key);
            }

            public Object findTypedView(String key, Class clazz) {
                return clazz.cast(findView(key));
            }

            public void putView(String key, View value) {
                views.put(key, value);
            }
        }


        /**
         * Builds the thumbnail for one skin image. Its cache key is the URL string alone, so
         * Fresco stores one processed result per URL.
         */
        private class SkinPostprocessor extends BasePostprocessor {
            private String model;
            private String uniqueKey;

            public SkinPostprocessor(String model, String uniqueKey) {
                this.model = model;
                this.uniqueKey = uniqueKey;
            }
            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(uniqueKey);
            }

            /**
             * Makes the thumbnail with BitmapUtils for the chosen model, scales it to a square,
             * adds a gray shadow, and copies the result into a bitmap from Fresco's factory so
             * Fresco owns the memory.
             */
            @Override
            public CloseableReference process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                Bitmap thumbnail = BitmapUtils.makeThumbnail(sourceBitmap, model, true, true);
                // 33 px per density unit, but never below 99. Density 2.0 gives 66, which is
                // raised to 99; density 3.5 gives 115.
                int size = (int)(33 * DensityUtil.getDensity(context));
                size = (size < 99 ? 99 : size);
                // filter is false, so scaling uses nearest-neighbour sampling and the thumbnail
                // keeps its hard pixel edges.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, size, size, false);
                thumbnail = BitmapUtils.createShadow(thumbnail, thumbnail.getHeight(), thumbnail.getWidth(), Color.GRAY, 1,  1.f, 1.f);

                // The target has the same size as the shadowed thumbnail, since the shadow step
                // may change its dimensions.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(thumbnail.getWidth(), thumbnail.getHeight());
                try {
                    Bitmap bitmap = bitmapRef.get();
                    bitmap.setHasAlpha(true);
                    // Copied pixel by pixel with alpha enabled, so transparent areas around the
                    // shadow stay transparent.
                    for (int x = 0; x < thumbnail.getWidth(); x++) {
                        for (int y = 0; y < thumbnail.getHeight(); y++) {
                            bitmap.setPixel(x, y, thumbnail.getPixel(x, y));
                        }
                    }
                    // The caller receives a clone, and the finally block closes the local
                    // reference. Only the clone keeps the bitmap alive after this method returns.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }
    }

    /**
     * Implemented by the fragment and called by FeaturedAdapter when its last row is bound.
     */
    public interface OnLastItemListener {
        void onLastItemViewed();
    }

    /**
     * Adds the given spacing only to the right edge of each item: 5 dp between the thumbnails of a
     * skin strip, and nothing on the other sides.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacing;
        }
    }
}
