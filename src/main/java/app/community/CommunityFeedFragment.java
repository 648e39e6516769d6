/*
 * Shows a scrollable feed of skin posts, read from the "DATA" map placed in the fragment arguments
 * by newInstance, in a RecyclerView that is a single list or, on tablets, a grid. The lifecycle
 * runs initViews from onActivityCreated, which builds the layout manager, decorations and
 * FeedAdapter and then calls refreshAdapter; that clears the adapter and calls
 * populateFromArguments, which copies the "skins" list, may mix in ad placeholder maps, and hands
 * the result back to the adapter. updateUi and stopRefreshIfAttached then post to the shared
 * handler to redraw the list and stop the refresh spinner. Tapping a bound item opens the skin
 * viewer as a fragment inside MainActivity or as a separate ViewerActivity.
 */
package app.community;

import app.util.BitmapUtils;
import app.util.DensityUtil;
import app.util.DebugLog;
import app.util.FileUtils;
import app.util.AppUtils;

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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.AppConfig;
import skin.wardrobe.WardrobeDatabase;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

/**
 * Community Fragment
 */
public class CommunityFeedFragment extends Fragment {
    /**
     * Created in initViews and read by setMenuVisibility and updateUi, which treat null as "views
     * not built yet".
     */
    private FeedAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private AutofitTextView titleView, descriptionView;
    /**
     * Created in initViews on the thread that runs it, so the runnables posted by updateUi and
     * stopRefreshIfAttached run on that same thread's looper.
     */
    private Handler handler;

    /**
     * A pull to refresh waits one second before it reloads; setRefreshing(true) keeps the spinner
     * showing while refreshAdapter rebuilds the list from the arguments.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener(){

        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshAdapter();
                }
            }, 1*1000);
        }
    };

    /**
     * Called by FeedAdapter.bind when the last position is bound.
     */
    public interface LastItemListener {
        abstract void onLastItemViewed();
    }

    /**
     * Each item is a Map decoded from the feed data: skin posts with keys such as "title", "url",
     * "user", "likes" and "created_time", or ad maps that carry "ADS".
     */
    private class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList items;
        private int columnCount;
        private boolean binding;
        private int itemSpacing;
        LastItemListener listener;
        private int screenWidth;
        private int screenHeight;
        private ArrayList cache;

        /**
         * Does nothing when the adapter was built without a listener.
         */
        private void notifyLastItemViewed () {
            if (listener != null) {
                DebugLog.logDebug(DebugLog.getTag(), "Last Item viewd...... listener called..");
                listener.onLastItemViewed();
            }
        }

        /**
         * Builds one layer of a skin preview: outer selects the outer layer, and the model string
         * is passed to BitmapUtils.makeThumbnail to pick the arm shape.
         */
        private class SkinPostprocessor extends BasePostprocessor {
            private String model;
            private String url;
            private boolean outer;

            public SkinPostprocessor (String model, String url, boolean outer) {
                this.model = model;
                this.url = url;
                this.outer = outer;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                // The key joins the URL and the layer, so the inner and outer previews of one skin
                // are cached separately rather than one replacing the other.
                return new SimpleCacheKey(url + (outer ? "#outer" : "#inner"));
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                // Target side in pixels, 33 times the screen density but never under 99; at
                // density 2 that gives 66, raised to 99, and at density 4 it gives 132.
                int size = (int) (33*DensityUtil.getDensity(context));
                if (size < 99) size = 99;
                Bitmap thumbnail = BitmapUtils.makeThumbnail(sourceBitmap, this.model, true, outer);
                // Scales to a square with filtering off, so the small skin texture is enlarged
                // without blurring.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, size, size, false);
                thumbnail = BitmapUtils.createShadow(thumbnail, thumbnail.getHeight(), thumbnail.getWidth(), Color.GRAY, 1, 1f, 1f);

                // The result must come from the pipeline's bitmap factory, so the shadowed
                // thumbnail is copied into it pixel by pixel at the same size.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(thumbnail.getWidth(), thumbnail.getHeight());
                try {
                    Bitmap bmp = bitmapRef.get();
                    bmp.setHasAlpha(true);
                    for (int x=0; x < thumbnail.getWidth(); x++) {
                        for (int y=0; y < thumbnail.getHeight(); y++) {
                            bmp.setPixel(x, y, thumbnail.getPixel(x, y));
                        }
                    }
                    // The clone handed back keeps the bitmap alive after the finally block closes
                    // this method's own reference.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }

        /**
         * Called twice per bound item, once for each layer, on two views that share one URL.
         */
        private void loadSkinImage (SimpleDraweeView img, String url, String model, boolean outer) {
            Uri uri = Uri.parse(url);
            // Sets a plain request at once; the controller built below replaces it with the
            // post-processed, resized request.
            img.setImageURI(uri);

            SkinPostprocessor skinprocessor = new SkinPostprocessor(model, uri.toString(), outer);
            // Decoding is capped at 93 dp square (64 + 29) before the post-processor runs.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(skinprocessor)
                    .setResizeOptions(new ResizeOptions(BitmapUtils.dpToPx(64+29),
                            BitmapUtils.dpToPx(64+29))).build();

            // Passing the old controller lets Fresco reuse it when a recycled row is bound again.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(img.getController()).build();
            img.setController(controller);
        }

        /**
         * The context must be an Activity, because it is cast to read the display size.
         */
        public FeedAdapter(Context c, int columnCount, LastItemListener listener) {
            this.context = c;
            // A null listener is not stored, so the field stays null and notifyLastItemViewed does
            // nothing.
            if (listener != null) {
                this.listener = listener;
            }
            this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList();
            this.columnCount = columnCount;
            Display display = ((Activity) c).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
            DebugLog.logDebug(DebugLog.getTag(), "Changed...... " + screenWidth +", " + screenHeight);
            // Only set for a grid; with a single column itemSpacing keeps its default of 0.
            if (this.columnCount > 1) {
                itemSpacing = BitmapUtils.pxToDp(8)*this.columnCount;
            }
            this.cache = new ArrayList();
        }

        public void addItems (List items) {
            this.items.addAll(items);
        }

        public void clearItems () {
            this.items.clear();
        }

        /**
         * Throws ClassCastException if an element added through addItems is not a HashMap.
         */
        public HashMap getItem (int pos) {
            return (HashMap) items.get(pos);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Fills every keyed view from the item map, writing a default wherever a key is missing,
         * so a recycled holder never keeps text from the item it showed before.
         */
        public void bind (final FeedViewHolder holder, final int pos) {
            binding = true;

            DebugLog.logDebug(DebugLog.getTag(), "Binding start " + pos);
            final Map item = getItem(pos);
            if (item.containsKey("title")) {
                ((TextView) holder.findView("txt_title", TextView.class)).setText(String.valueOf(item.get("title")));
            } else {
                ((TextView) holder.findView("txt_title", TextView.class)).setText("");
            }
            if (item.containsKey("description")) {
                ((TextView) holder.findView("txt_desc", TextView.class)).setText(String.valueOf(item.get("description")));
            } else {
                ((TextView) holder.findView("txt_desc", TextView.class)).setText("");
            }
            if (item.containsKey("created_time")) {
                // The server time is in seconds and is multiplied by 1000 for milliseconds: an
                // Integer 1500 becomes 1500000 ms. A value of any other type leaves the current
                // time.
                long createdTime = System.currentTimeMillis();
                if (item.get("created_time") instanceof Double) {
                    createdTime = (long) ((double) item.get("created_time"));
                    createdTime *= 1000;
                } else if (item.get("created_time") instanceof Long) {
                    createdTime = (long) item.get("created_time");
                    createdTime *= 1000;
                } else if (item.get("created_time") instanceof Integer) {
                    createdTime = (long) ((int)item.get("created_time"));
                    createdTime *= 1000;
                }
                ((TextView) holder.findView("txt_created", TextView.class)).setText(AppUtils.formatDate(createdTime));
                ((TextView) holder.findView("txt_created", TextView.class)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.findView("txt_created", TextView.class)).setVisibility(View.INVISIBLE);
            }
            if (item.containsKey("user")) {
                // The user and avatar values must be Maps; any other type throws
                // ClassCastException here.
                Map user = (Map) item.get("user");
                if (user.containsKey("username")) {
                    ((TextView) holder.findView("txt_username", TextView.class)).setText(String.valueOf(user.get("username")));
                } else {
                    ((TextView) holder.findView("txt_username", TextView.class)).setText("");
                }

                if (user.containsKey("avatar")) {
                    Map avatar = (Map) user.get("avatar");
                    if (avatar.containsKey("url")) {
                        final String avatar_url = String.valueOf(avatar.get("url"));
                        final SimpleDraweeView iv_avatar = ((SimpleDraweeView) holder.findView("iv_avatar", SimpleDraweeView.class));
                        FileUtils.loadResizedImage(iv_avatar, avatar_url);
                    }
                }
            }
            if (item.containsKey("url")) {
                String url = String.valueOf(item.get("url"));

                // Unlike the click handler below, this cast throws if "arm3px" holds something
                // other than a Boolean.
                String model = "steve";
                if (item.containsKey("arm3px")) {
                    if ((boolean)item.get("arm3px")) {
                        model = "alex";
                    }
                }
                ((SimpleDraweeView) holder.findView("iv_skin_inner", SimpleDraweeView.class)).setVisibility(View.VISIBLE);
                ((SimpleDraweeView) holder.findView("iv_skin_outer", SimpleDraweeView.class)).setVisibility(View.VISIBLE);
                loadSkinImage((SimpleDraweeView) holder.findView("iv_skin_inner", SimpleDraweeView.class), url, model, false);
                loadSkinImage((SimpleDraweeView) holder.findView("iv_skin_outer", SimpleDraweeView.class), url, model, true);
            } else {
                ((SimpleDraweeView) holder.findView("iv_skin_inner", SimpleDraweeView.class)).setVisibility(View.INVISIBLE);
                ((SimpleDraweeView) holder.findView("iv_skin_outer", SimpleDraweeView.class)).setVisibility(View.INVISIBLE);
            }
            // These labels stay as the words "likes" and "comments" when the count is of a type
            // other than Double, Integer or Long; a Double 12.0 is cut to the int 12 and passed to
            // AppUtils.formatCount.
            String likes_x = "likes", comments_x = "comments";
            if (item.containsKey("likes")) {
                int sz_likes = 0;
                if (item.get("likes") instanceof Double) {
                    sz_likes = (int) ((double) item.get("likes"));
                    likes_x = AppUtils.formatCount(sz_likes, true);
                } else if (item.get("likes") instanceof Integer) {
                    sz_likes = (int)item.get("likes");
                    likes_x = AppUtils.formatCount(sz_likes, true);
                } else if (item.get("likes") instanceof Long) {
                    sz_likes = (int) ((long) item.get("likes"));
                    likes_x = AppUtils.formatCount(sz_likes, true);
                }
                ((TextView) holder.findView("txt_like", TextView.class)).setText(likes_x);
            } else {
                ((TextView) holder.findView("txt_like", TextView.class)).setText("0");
            }
            if (item.containsKey("comments")) {
                int sz_comments = 0;
                if (item.get("comments") instanceof Double) {
                    sz_comments = (int) ((double) item.get("comments"));
                    comments_x = AppUtils.formatCount(sz_comments, true);
                } else if (item.get("comments") instanceof Integer) {
                    sz_comments = (int) item.get("comments");
                    comments_x = AppUtils.formatCount(sz_comments, true);
                } else if (item.get("comments") instanceof Long) {
                    sz_comments = (int) ((long) item.get("comments"));
                    comments_x = AppUtils.formatCount(sz_comments, true);
                }
                ((TextView) holder.findView("txt_comment", TextView.class)).setText(comments_x);
            } else {
                ((TextView) holder.findView("txt_comment", TextView.class)).setText("0");
            }

            // The listener is created for each bind and captures this item's map, so a recycled
            // row always opens the skin it shows now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ad places open nothing; only skins open the viewer.
                    if (item.containsKey("ADS")) return;
                    // A missing key gives the string "null", since String.valueOf is used.
                    String id = String.valueOf(item.get("id"));
                    String title = String.valueOf(item.get("title"));
                    // Boolean.TRUE.equals treats a missing or non-Boolean "arm3px" as false, which
                    // gives the STEVE type.
                    boolean arm3px = Boolean.TRUE.equals(item.get("arm3px"));
                    String url = String.valueOf(item.get("url"));

                    HashMap map = new HashMap();
                    map.put("ID", id);
                    map.put("TYPE", arm3px ? "ALEX" : "STEVE");
                    map.put("TITLE", title);
                    map.put("URL", url);

                    // Inside MainActivity the viewer is shown as a fragment; any other host falls
                    // through to start ViewerActivity with only the id and title.
                    if (getActivity() instanceof MainActivity) {
                        // if viewer mode is add to wardrobe ...
                        if (getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
                            // In wardrobe-saving mode the title is swapped for a unique wardrobe
                            // title, and the viewer replaces the whole fragment stack instead of
                            // being pushed on it.
                            map.put("TITLE", WardrobeDatabase.getInstance().findUniqueWardrobeTitle(title));
                            ViewerFragment f = ViewerFragment.newInstance(map, "FROM_COMMUNITY", true);
                            ((MainActivity) getActivity()).replaceAllWithFragment(f);
                        } else {
                            ViewerFragment f = ViewerFragment.newInstance(map, "FROM_COMMUNITY", false);
                            ((MainActivity) getActivity()).pushFragment(f);
                        }
                        return;
                    }

                    Intent intent = new Intent(context, ViewerActivity.class);
                    intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                    intent.putExtra("EXTRA_SKIN_ID", id);
                    intent.putExtra("EXTRA_TITLE", title);
                    context.startActivity(intent);
                }
            });
            // True only when pos is the last index: with 10 items, binding position 9 gives 10 <=
            // 10.
            if (getItemCount() <= pos+1) {
                DebugLog.logDebug(DebugLog.getTag(), "Last Item viewed......");
                notifyLastItemViewed();
            }
            binding = false;
        }

        @Override
        public FeedAdapter.FeedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Only view type 0 registers the keyed views that bind looks up, and getItemViewType
            // returns 0 for every position.
            switch (viewType) {
                case 0:
                    View view = this.inflater.inflate(R.layout.item_community_feed, viewGroup, false);
                    FeedViewHolder holder = new FeedViewHolder(view);

                    holder.addView("iv_avatar", view.findViewById(R.id.iv_photo));
                    holder.addView("txt_username", view.findViewById(R.id.txv_name));
                    holder.addView("txt_created", view.findViewById(R.id.txt_created));

                    holder.addView("iv_skin_inner", view.findViewById(R.id.img_skin));
                    holder.addView("iv_skin_outer", view.findViewById(R.id.img_skin_2)); // outer layer

                    holder.addView("txt_like", view.findViewById(R.id.txv_likes));
                    holder.addView("txt_comment", view.findViewById(R.id.txv_comments));

                    holder.addView("txt_title", view.findViewById(R.id.txv_title));
                    holder.addView("txt_desc", view.findViewById(R.id.txv_description));
                    return holder;
                default:
                    return new FeedViewHolder(this.inflater.inflate(R.layout.item_community_feed, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(FeedViewHolder feedViewHolder, int position) {
            bind(feedViewHolder, position);
        }

        /**
         * Holds the row's views under string keys so bind can fetch them by name instead of
         * calling findViewById on each bind.
         */
        public class FeedViewHolder extends RecyclerView.ViewHolder {
            private Hashtable views = new Hashtable();

            public FeedViewHolder(View v) {
                super(v);
            }

            public View getView (String key) {
                return (View) views.get(key);
            }

            /**
             * Returns null for a key that was never added, and throws ClassCastException if the
             * stored view is not of the given type.
             */
            public Object findView (String key, Class type) {
                return type.cast(getView(key));
            }

            public void addView (String key, View view) {
                this.views.put(key, view);
            }
        }
    }

    /**
     * Used for the single-column list; adds space under each row only.
     */
    public class BottomSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int bottomSpacing;

        public BottomSpacingDecoration(int bottomSpacing) {
            this.bottomSpacing = bottomSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = bottomSpacing;
        }
    }

    /**
     * Each cell gets the spacing on all four sides, so two neighbouring cells sit twice as far
     * apart as a cell sits from the list edge: 3 dp edges give a 6 dp gap.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public GridSpacingDecoration (int spacing) {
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
     * Needs the fragment's view and activity to exist, which is why it runs from onActivityCreated
     * and not from the constructor.
     */
    private void initViews () {
        View v = getView();
        handler = new Handler();
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.community_feed_dz_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress);

        recyclerView = (RecyclerView) v.findViewById(R.id.community_feed_rv_list);
        ViewCompat.setNestedScrollingEnabled(this.recyclerView, true);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int columnCount = 1;
        if (Application.isTablet(getContext())) {
            // one column per 300dp of screen width
            columnCount = BitmapUtils.pxToDp(size.x) / 300;
        }
        DebugLog.logDebug(DebugLog.getTag(), "Featured Grid column Count " + columnCount + " :: " + size.x + " DP :: " + BitmapUtils.pxToDp(size.x));
        // Integer division means a tablet width of 1280 dp gives 4 columns and 600 dp gives 2;
        // below 600 dp the result is 1 or 0, and both fall back to the linear list.
        if (columnCount > 1) {
            layoutManager = new GridLayoutManager(getContext(), columnCount, LinearLayoutManager.VERTICAL, false);
            recyclerView.addItemDecoration(new GridSpacingDecoration(BitmapUtils.dpToPx(3)));
        } else {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.addItemDecoration(new BottomSpacingDecoration(BitmapUtils.dpToPx(8)));
        }
        recyclerView.setLayoutManager(layoutManager);

        // Its listener only logs, so reaching the end of the list loads nothing more.
        adapter = new FeedAdapter(getContext(), columnCount, new LastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logDebug(DebugLog.getTag(), "Last Item Viewed..");
            }
        });
        recyclerView.setAdapter(adapter);

        titleView = (AutofitTextView) v.findViewById(R.id.fragment_community_feed_atxv_title);
        descriptionView = (AutofitTextView) v.findViewById(R.id.fragment_community_feed_atxv_desc);

        // Loads the first data now that adapter and views exist.
        refreshLayout.setRefreshing(true);
        refreshAdapter();
    }

    /**
     * Rebuilds the adapter's items from the arguments; the NullPointerException catch covers a
     * missing "DATA" map or "skins" list, and then the adapter is left unchanged and updateUi is
     * not called.
     */
    private void populateFromArguments() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(true);
        }
        try {
            // Title and description views change only when their keys are present; otherwise they
            // keep whatever text they already show.
            Map data = (Map) getArguments().getSerializable("DATA");
            if (data.containsKey("title")) {
                titleView.setText(String.valueOf(data.get("title")));
            }
            if (data.containsKey("description")) {
                descriptionView.setText(String.valueOf(data.get("description")));
            }
            ArrayList skins_raw = new ArrayList();
            // Copies the list so the ad maps inserted below do not change the list kept in the
            // arguments.
            skins_raw.addAll((List) data.get("skins"));
            if (!AppConfig.noAds) {
                // insert native ad placeholders at random positions
                float ratio = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getFloat("PREF_COMMUNITY_FEATURED_ADMOB_NATIVE_RATIO", 0.15f);
                DebugLog.logDebug(DebugLog.getTag(), "DEBUG NATIVE :: Ratio :: " + ratio);
                // Rounds up, so with the default ratio 0.15 and 10 skins there are 2 ads; an empty
                // list gives 0 and the loop does not run.
                int ins_cnt = (int) Math.ceil(ratio*skins_raw.size());
                DebugLog.logDebug(DebugLog.getTag(), "DEBUG NATIVE :: Insert Count ::  "  + ins_cnt + " :: " +skins_raw.size());

                for (int i = 0; i < ins_cnt; i++) {
                    // Splits the list into ins_cnt bands and puts one ad at a random spot in each
                    // band, using the size that has grown from earlier inserts. With 10 skins and
                    // 2 ads: i=0 gives 10/2*0 plus 0..4; after that insert the size is 11, so i=1
                    // gives 11/2*1 = 5 plus 0..4, which is 5..9.
                    int insertAt = skins_raw.size()/ins_cnt*i + randomIndex(skins_raw.size()/ins_cnt);
                    HashMap adItem = new HashMap();
                    adItem.put("ADS", true);
                    // The ad id adds the adapter's current count to the insert position; when
                    // called through refreshAdapter the adapter has just been cleared, so the id
                    // equals the position.
                    adItem.put("ID", adapter.getItemCount()+insertAt);
                    try {
                        // The fallback unit id is only used if reading the resource throws
                        // NullPointerException.
                        if(getString(R.string.admob_native_ad_unit_id) != null) {
                            adItem.put("AD_UNIT_ID", getString(R.string.admob_native_ad_unit_id));
                        }
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        adItem.put("AD_UNIT_ID", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    }
                    // An index never goes past the list size, because the band start plus an
                    // offset below the band width stays within the list.
                    skins_raw.add(insertAt, adItem);
                    DebugLog.logDebug(DebugLog.getTag(), "DEBUG NATIVE :: " + i + " :: " +adItem);
                }
            }


            // Clears before adding, so a second call gives the new list and not the old one twice.
            adapter.clearItems();
            adapter.addItems(skins_raw);
            updateUi();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tells the RecyclerView at once that the list is empty, before populateFromArguments fills it
     * again.
     */
    private void refreshAdapter() {
        ((FeedAdapter) recyclerView.getAdapter()).clearItems();
        recyclerView.getAdapter().notifyDataSetChanged();
        populateFromArguments();
    }

    /**
     * Both checks are needed: the activity can go away between this call and the moment the posted
     * runnable runs.
     */
    private void updateUi()  {
        if (getActivity() == null) return;
        // The adapter is notified inside the posted runnable, on the handler's thread, and not
        // directly here.
        handler.post(new Runnable() {
            public void run() {
                if (getActivity() == null) return; // activity not attached ?
                if (adapter != null) adapter.notifyDataSetChanged();
                hideEmptyView();
                stopRefreshIfAttached();
            }
        });
    }

    /**
     * Hides the empty view whenever the fragment's view exists, whatever the item count; the count
     * is only logged.
     */
    private void hideEmptyView() {
        //update empty recycler view
        if (getView() != null) {
            DebugLog.logDebug(DebugLog.getTag(), "Empty Check.. " + String.valueOf(adapter == null ? "NULL" : String.valueOf(adapter.getItemCount())));
            if (getView() != null) getView().findViewById(R.id.grid_room_viewerroom_empty_view).setVisibility(View.GONE);
        }
    }

    /**
     * Posts once more, so the spinner stops on a later message than the one that notified the
     * adapter.
     */
    private void stopRefreshIfAttached() {
        handler.post(new Runnable() {
            public void run() {
                if (getActivity() != null && refreshLayout != null) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Returns a value in 0..idx-1 for a positive idx and 0 when idx is 0; a new Random seeded from
     * the clock is made on each call.
     */
    public static int randomIndex(int idx) {
        Random r = new Random(System.currentTimeMillis());

        int index = (int) (r.nextDouble()*idx);

        DebugLog.logDebug(DebugLog.getTag(), "Idx " + idx + ", " + index);
        return index;
    }

    /**
     * The map must be Serializable, or the cast throws ClassCastException; populateFromArguments
     * reads it back under "DATA".
     */
    public static CommunityFeedFragment newInstance(int idx, String title, Map jsonMap) {
        CommunityFeedFragment feedFragment = new CommunityFeedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", idx);
        bundle.putString("section_title", title);
        bundle.putSerializable("DATA", (Serializable) jsonMap);
        feedFragment.setArguments(bundle);
        return feedFragment;
    }

    /**
     * initViews runs here because it calls getView() and getActivity(), which both need the view
     * and host to exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * When the fragment becomes visible with an empty list it reloads from its arguments; before
     * initViews the adapter is null and nothing happens.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && this.getContext() != null) {
            if (adapter != null && adapter.getItemCount() == 0) {
                refreshAdapter();
            }
        }
    }
}
