/*
 * Shows a paged grid of community skins for one hashtag, with pull-to-refresh, load-on-scroll, a
 * size filter and one native ad placed among the items. onViewCreated reads the tag and creates a
 * main-thread handler, then initViews builds the grid and starts the first loadSkins. loadSkins
 * fetches a page on a new thread; on success parseSkins appends entries to the shared skins list
 * and moves the cursor, then updateAdapter copies that list into the adapter on the UI thread,
 * inserts an ad and updates the empty state. Refresh and a filter change both reset cursor,
 * lastItemCount, adPosition and skins before loading again.
 */
package app.share;

import app.util.AdManager;
import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DensityUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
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
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaggedSkinsFragment extends Fragment {
    private Context context;
    private Handler handler;

    /**
     * Read from the arguments in onViewCreated; sent as the tag of the API request and shown as
     * the title in a CommunityActivity.
     */
    private String hashTag;
    private int adsInserted = 0;
    /**
     * Index in skins where the last ad was inserted, or -1 when none is placed; insertAdItem reads
     * it to avoid adding a second ad for the same page.
     */
    private int adPosition = -1;

    private SwipeRefreshLayout swipeRefresh;
    private GridViewWithHeaderAndFooter gridView;
    private SkinAdapter adapter;
    /**
     * Holds HashMap entries for both skins and ad items; the adapter receives copies of this list,
     * so changes reach the grid only through adapter.set.
     */
    private ArrayList skins;

    /**
     * Item count at which the last end-of-list check fired, so the same bottom position does not
     * start a load on every scroll callback.
     */
    private int lastItemCount;
    /**
     * Null means all skins; otherwise the text of the chosen dialog option, which loadSkins turns
     * into an image size by its prefix.
     */
    private String filter;

    /**
     * Paging token from the last response; null requests the first page.
     */
    private String cursor;
    /**
     * True only when the last parsed response carried a non-empty cursor.
     */
    private boolean hasMore;
    /**
     * Lives in the grid header; stays null until initGrid runs, and setLoading does nothing while
     * it is null.
     */
    private AVLoadingIndicatorView loadingIndicator;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The reset and reload run 1000 ms after the gesture, posted on the swipe layout.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing the cursor fetches the first page, zeroing lastItemCount lets the
                    // end-of-list check fire again, and adPosition -1 lets a new ad be placed.
                    cursor = null;
                    lastItemCount = 0;
                    adPosition = -1;
                    // The list is cleared in place rather than replaced, because the adapter only
                    // sees it through copies made in updateAdapter.
                    if (skins != null) {
                        skins.clear();
                    } else {
                        skins = new ArrayList();
                    }
                    loadSkins();
                }
            }, 1000);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view.getChildAt(0) != null) {
                // Pull-to-refresh is allowed only when the first item is visible and its top is
                // not scrolled above the grid, so a downward pull mid-list scrolls instead of
                // refreshing.
                swipeRefresh.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
            }

            // One past the last visible index; it equals totalItemCount when the bottom of the
            // grid is on screen.
            int currentLastItemIndex = firstVisibleItem + visibleItemCount;

            // Example: total 30, first visible 18, 12 visible gives 30, and lastItemCount 0
            // differs, so a load starts; later callbacks with the same numbers are skipped until a
            // new page raises the total.
            if (currentLastItemIndex == totalItemCount && lastItemCount != currentLastItemIndex) {
                DebugLog.logWarning(DebugLog.callerTag(), "Last item !!!! " + hasMore);
                if (hasMore) {
                    loadSkins();
                }
                // Updated even when hasMore is false, so the end is not checked again until the
                // item count changes.
                lastItemCount = currentLastItemIndex;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            HashMap map = (HashMap) skins.get(position);
            if (map != null && !map.get("TYPE").toString().equals("ADS")) {
                if (getActivity() instanceof MainActivity) {
                    ViewerFragment viewerFragment = ViewerFragment.newInstance(map, "FROM_COMMUNITY", false);
                    ((MainActivity) getActivity()).pushFragment(viewerFragment);
                } else {
                    Intent viewer = new Intent(getActivity(), ViewerActivity.class);
                    viewer.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");

                    String path = (String) map.get("URL");
                    String type = (String) map.get("TYPE");
                    String title = (String) map.get("TITLE");
                    String skinId = (String) map.get("ID");

                    viewer.putExtra("EXTRA_IMAGE_PATH", path);
                    viewer.putExtra("EXTRA_TYPE", type);
                    viewer.putExtra("EXTRA_TITLE", title);
                    viewer.putExtra("EXTRA_SKIN_ID", skinId);

                    startActivity(viewer);
                }
            }
        }
    };

    /**
     * Builds the grid and its header, and binds the adapter to a fresh skins list; initViews calls
     * it before the first load so the loading indicator exists.
     */
    private void initGrid() {
        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gridView);
        ViewCompat.setNestedScrollingEnabled(gridView, true);
        // The column count also feeds SkinAdapter, which divides the screen width by it to size
        // thumbnails.
        int columns = Application.getColumnCount(getContext());
        gridView.setNumColumns(columns);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The header holds the loading indicator and a banner wrapper sized to
        // community_banner_height; it is added as not selectable.
        View headerView = inflater.inflate(R.layout.grid_header_view, null);
        loadingIndicator = (AVLoadingIndicatorView) headerView.findViewById(R.id.progress);
        float headerHeight = getResources().getDimension(R.dimen.community_banner_height);
        headerView.findViewById(R.id.profileBannerWrapper).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) headerHeight));
        gridView.addHeaderView(headerView, null, false);

        skins = new ArrayList();
        adapter = new SkinAdapter(getContext(), skins, columns);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(scrollListener);
    }

    private void initViews() {
        // The context captured here is used later by insertAdItem and showFilterDialog, so those
        // need the view to have been created first.
        context = getContext();

        if (getActivity() != null && getActivity() instanceof CommunityActivity) {
            ((CommunityActivity) getActivity()).setTitleText(hashTag);
        }
        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_3);
        // initGrid must come before loadSkins: the grid, adapter and loading indicator it creates
        // are used as soon as the load starts.
        initGrid();
        loadSkins();
    }

    /**
     * Chooses how to open a skin by the host activity: attached inside CommunityActivity, pushed
     * inside MainActivity, or otherwise started as ViewerActivity with the URL, TYPE, TITLE and ID
     * values as extras.
     */
    private void openViewer(Map map) {
        if (getActivity() instanceof CommunityActivity) {
            ViewerFragment viewerFragment = ViewerFragment.newInstance(map, "FROM_COMMUNITY", false);
            ((CommunityActivity) getActivity()).attachFragment(viewerFragment);
        } else if (getActivity() instanceof MainActivity) {
            ViewerFragment viewerFragment = ViewerFragment.newInstance(map, "FROM_COMMUNITY", false);
            ((MainActivity) getActivity()).pushFragment(viewerFragment);
        } else {
            Intent viewer = new Intent(getActivity(), ViewerActivity.class);
            viewer.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
            String path = (String) map.get("URL");
            String type = (String) map.get("TYPE");
            String title = (String) map.get("TITLE");
            String id = (String) map.get("ID");
            viewer.putExtra("EXTRA_IMAGE_PATH", path);
            viewer.putExtra("EXTRA_TYPE", type);
            viewer.putExtra("EXTRA_TITLE", title);
            viewer.putExtra("EXTRA_SKIN_ID", id);
            startActivity(viewer);
        }
    }

    /**
     * Does nothing once the fragment has no activity, so a response arriving after detach does not
     * touch the views.
     */
    private void updateAdapter() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        // The adapter gets a copy, so later changes to skins show only on the next
                        // set.
                        ArrayList newSkins = new ArrayList();
                        newSkins.addAll(skins);
                        adapter.set(newSkins);
                        adapter.notifyDataSetChanged();
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        // The order matters: insertAdItem resets the adapter again with the ad
                        // included, and updateEmptyState runs last because it hides the loading
                        // indicator.
                        if (!AppConfig.adsDisabled) {
                            insertAdItem();
                        }
                        updateEmptyState();
                    }
                }
            });
        }
    }

    /**
     * Fetches one page on a background thread, using the current cursor and filter. On failure
     * an error is shown and the spinners are stopped; skins and cursor are left as they were.
     */
    private void loadSkins() {
        // Shown before the thread starts; it is hidden either on the failure path below or at the
        // end of updateEmptyState.
        setLoading(true);

        new Thread() {
            @Override
            public void run() {
                // Size 0 is sent when no filter is set; "128 x 128" gives 128 and "64 x 64" gives
                // 64, since any other filter text falls to 64.
                int imageSize = 0;
                if (filter != null) {
                    imageSize = filter.startsWith("128") ? 128 : 64;
                }
                // Requests the page after cursor for this hashtag; a null cursor asks for the
                // first page.
                UserSession.getInstance().getCommunitySkins(null, hashTag, UserSession.ApiSkinType.HASHTAG, imageSize, cursor, new UserSession.ApiCallback() {
                    @Override
                    public void onResult(boolean success, JSONObject response) {
                        if (!success) {
                            AppUtils.showError(getContext(), response);
                            // The view changes go through the main-looper handler so they run on
                            // the main thread whatever thread delivers the callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(false);
                                    setLoading(false);
                                }
                            });
                        } else {
                            DebugLog.logWarning(DebugLog.callerTag(), "tagged Skin : " + response);
                            // Parsing must finish before updateAdapter, whose copy of skins has to
                            // include the new page.
                            parseSkins(response);
                            updateAdapter();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Runs last in updateAdapter, after the ad is placed. It returns early if the view is gone,
     * because the request can finish after the view is destroyed. Apart from the failure path of
     * loadSkins, this is the only place that hides the loading indicator.
     */
    private void updateEmptyState() {
        if (getView() == null) {
            return;
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. " + ((skins == null ? "NULL" : skins.size())));
        // Counted as empty when the list has no entries, or exactly one entry whose map has an
        // "ADS" key.
        if (skins != null && (skins.size() == 0 || skins.size() == 1 && ((HashMap) skins.get(0)).containsKey("ADS"))) {
            TextView textView = (TextView) getView().findViewById(R.id.emptyText);
            textView.setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.no_image_found));

            // A lone entry of that kind is removed and the adapter is reset to the empty copy, so
            // the grid shows only the empty text.
            if (skins.size() == 1) {
                skins.clear();
                if (adapter != null) {
                    ArrayList newSkins = new ArrayList();
                    newSkins.addAll(skins);
                    adapter.set(newSkins);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            if (getView() != null) {
                getView().findViewById(R.id.emptyText).setVisibility(View.GONE);
            }
        }
        setLoading(false);
    }

    /**
     * Changes visibility only when it differs from the wanted state; called from the UI paths and
     * from the handler.
     */
    private void setLoading(boolean isLoading) {
        if (loadingIndicator != null) {
            if (!isLoading && loadingIndicator.getVisibility() != View.GONE) {
                loadingIndicator.setVisibility(View.GONE);
            } else if (isLoading && loadingIndicator.getVisibility() != View.VISIBLE) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    private void insertAdItem() {
        // With ads off, the adapter is only refreshed from skins and nothing is inserted.
        if (AppConfig.adsDisabled) {
            if (adapter != null) {
                ArrayList newSkins = new ArrayList();
                newSkins.addAll(skins);
                adapter.set(newSkins);
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // An empty result gets no ad, so updateEmptyState can still show the empty text.
        if (skins == null || skins.size() == 0) {
            return;
        }

        // An ad was already placed within the last page: keep it instead of adding another
        if (adPosition > skins.size() - 30) {
            // Example: adPosition 50 with 71 items gives 50 > 41, so the old ad is kept; with
            // exactly 30 items the old position is dropped and a new ad is inserted below.
            if (skins.size() == 30) {
                adPosition = -1;
            } else if (adPosition >= 0) {
                // For fewer than 30 items the list is scanned for an entry with TYPE "ADS"; if one
                // exists it returns at once, since updateAdapter already handed the adapter a copy
                // with it.
                if (skins.size() < 30) {
                    for (Object o : skins) {
                        if (o instanceof HashMap) {
                            HashMap m = (HashMap) o;
                            if (m.containsKey("TYPE") && m.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist checked ");
                                return;
                            }
                        }
                    }
                }
                // With more than 30 items, or no ad entry found, the adapter is refreshed and no
                // new ad is added.
                if (adapter != null) {
                    ArrayList newSkins = new ArrayList();
                    newSkins.addAll(skins);
                    adapter.set(newSkins);
                    adapter.notifyDataSetChanged();
                }
                DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist ");
                return;
            }
        }

        // AdManager may have no ad ready; then the adapter is just refreshed and adPosition keeps
        // its value.
        HashMap adItem = AdManager.getInstance().getNativeAdItem();
        if (adItem == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Ads empty..");
            if (adapter != null) {
                ArrayList newSkins = new ArrayList();
                newSkins.addAll(skins);
                adapter.set(newSkins);
                adapter.notifyDataSetChanged();
            }
        } else {
            int ads_per_fifty = 30;
            adsInserted = 0;
            if (skins.size() > 0) {
                // With 30 or fewer items the previous position is cleared before a new one is
                // chosen.
                if (skins.size() <= ads_per_fifty) {
                    adPosition = -1;
                }
            }
            // First index of the last 30 items, never below 0. For 75 items: 75-30 = 45. For 20
            // items: 20-30 = -10, raised to 0.
            int minimum = Math.max(0, skins.size() - ads_per_fifty);//Initial position
            // Offset inside that block, below min(30, size). For 75 items the ad lands at 45..74;
            // for 20 items at 0..19.
            int random = new Random(System.currentTimeMillis()).nextInt(Math.min(ads_per_fifty, skins.size()));//Random after that
            // The largest possible index is size - 1, since minimum + min(30, size) - 1 equals
            // size - 1 in both cases.
            int index = random + minimum;
            DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at " + index);
            if (skins.size() <= index) {
                index = skins.size() - 1;
            }
            // Small lists keep the ad within the first screenful: columns times 3 rows in portrait
            // or 2 in landscape. Example: 3 portrait columns give 9, so an index of 15 is redrawn
            // in 0..8.
            if (skins.size() <= ads_per_fifty) {
                int columnCount = Application.getColumnCount(getContext());
                int totalVisibleCount = columnCount * (Application.isLandscape(context) ? 2 : 3);
                if (index > totalVisibleCount) {
                    index = new Random(System.currentTimeMillis()).nextInt(Math.min(totalVisibleCount, skins.size()));
                }
            }
            DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at " + index + " total : " + skins.size() + " : " + adPosition);
            // The ad goes into skins itself, so it shifts later skins by one and counts toward the
            // size in later checks; adPosition records where it went.
            skins.add(index, adItem);
            adPosition = index;
            if (adapter != null) {
                ArrayList newSkins = new ArrayList();
                newSkins.addAll(skins);
                adapter.set(newSkins);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the tag under ARG_HASH_TAG, which onViewCreated reads, plus a section title and
     * section number 200.
     */
    public static TaggedSkinsFragment newInstance(String hashTag) {
        TaggedSkinsFragment taggedSkinsFragment = new TaggedSkinsFragment();
        Bundle args = new Bundle();
        args.putString(TaggedSkinsFragment.ARG_HASH_TAG, hashTag);
        args.putString("section_title", hashTag);
        args.putInt("section_number", 200);
        taggedSkinsFragment.setArguments(args);
        return taggedSkinsFragment;
    }

    private void parseSkins(JSONObject response) {
        try {
            // Each page is appended to skins; refresh and filter clear the list before the first
            // page.
            JSONArray data = response.optJSONArray("data");
            // All fields are required. An entry with a missing or mistyped field is skipped, and
            // the rest of the page is still added.
            for (int index = 0; index < data.length(); index++) {
                JSONObject skinJson = data.getJSONObject(index);
                HashMap skin = new HashMap();
                try {
                    boolean arm3px = skinJson.getBoolean("arm3px");
                    String url = skinJson.getString("url");
                    int likes = skinJson.getInt("likes");
                    int comments = skinJson.getInt("comments");
                    String id = skinJson.getString("id");
                    String title = skinJson.getString("title");
                    skin.put("ID", id);
                    // arm3px true gives type "ALEX", otherwise "STEVE"; the thumbnail
                    // postprocessor receives this type.
                    skin.put("TYPE", arm3px ? "ALEX" : "STEVE");
                    skin.put("URL", url);
                    // Likes and comments are stored as Integer; getView casts them back to int for
                    // formatting.
                    skin.put("LIKES", likes);
                    skin.put("COMMENTS", comments);
                    skin.put("TITLE", title);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                skins.add(skin);
            }
            // optString gives an empty string when "cursor" is absent; empty becomes null, so
            // hasMore turns false and scrolling stops loading pages.
            String nextCursor = response.optString("cursor");
            if (nextCursor == null || nextCursor.length() == 0) {
                nextCursor = null;
            }
            cursor = nextCursor;
            hasMore = nextCursor != null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final String ARG_HASH_TAG = "ARG_HASH_TAG";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Only inflates the layout; setup waits for onViewCreated because initViews looks views up
        // through getView.
        return inflater.inflate(R.layout.tagged_skins_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment needs arguments, as set by newInstance; without them getArguments is null
        // and this line throws.
        hashTag = getArguments().getString(ARG_HASH_TAG);

        HashMap params = new HashMap();
        params.put("tag", hashTag);

        // Logs a view_tagged_skins event carrying the tag.
        AnalyticsTracker.getInstance().trackEvent("view_tagged_skins",params);

        // Created before initViews, because the failure path of the first load posts to it.
        handler = new Handler(Looper.getMainLooper());
        initViews();
    }

    /**
     * Grid adapter drawing skin cards with a postprocessed thumbnail, title and counts, and
     * drawing ad items either through AdManager or as a card with ad controls.
     */
    private class SkinAdapter extends BaseDynamicGridAdapter {
        private int columnCount;
        private int itemWidth;
        private int primaryColor;
        private int tertiaryColor;
        private int secondaryColor;
        private int borderColor;
        private int adBackgroundColor;
        private int textColor;
        private int highlightColor;
        private int dividerColor;

        RelativeLayout.LayoutParams imageLayoutParams;

        public SkinAdapter(Context ctx, List items, int columnCount) {
            super(ctx, items, columnCount);
            // Screen width in pixels divided by the column count; for example 1080 / 3 = 360, used
            // as the thumbnail resize target.
            this.itemWidth = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;
            this.primaryColor = ContextCompat.getColor(ctx, R.color.primary_color);
            this.secondaryColor = ContextCompat.getColor(ctx, R.color.secondary_color);
            this.tertiaryColor = ContextCompat.getColor(ctx, R.color.tertiary_color);
            this.highlightColor = ContextCompat.getColor(ctx, R.color.highlight_color);
            this.textColor = ContextCompat.getColor(ctx, R.color.track_text_color);
            this.borderColor = ContextCompat.getColor(ctx, R.color.skin_border_color);
            this.dividerColor = ContextCompat.getColor(ctx, R.color.divider_color);
            this.adBackgroundColor = ContextCompat.getColor(ctx, R.color.ads_background_color);

            this.columnCount = columnCount;

            // One shared layout instance sizes every skin image to 96 dp square, centered, 15 dp
            // from the top.
            imageLayoutParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            imageLayoutParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        /**
         * Cached on a skin card's tag; ad cards never get one, which is how getView tells a
         * reusable skin view apart.
         */
        private class ViewHolder {
            public SimpleDraweeView image;
            public TextView title;
            public ImageView badge;
            public LinearLayout footer;
            public AutofitTextView likesView;
            public AutofitTextView commentsView;

            public AutofitTextView adCallToAction;
            public SimpleDraweeView adChoiceIcon;
            public TextView adSponsoredLabel;
            public View divider;
        }

        /**
         * Sets the URI, then replaces the controller with a request that resizes to itemWidth and
         * runs the thumbnail postprocessor; the old controller is passed in for reuse. The skin
         * map becomes the view's tag.
         */
        private void bindImage(SimpleDraweeView imageView, HashMap skin, String path, String type) {
            Uri uri = Uri.parse(path);
            imageView.setImageURI(uri);

            ThumbnailPostprocessor postprocessor = new ThumbnailPostprocessor(type, uri.toString());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(itemWidth, itemWidth))
                    .build();
            imageView.setController(
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(imageView.getController())
                            .build());

            imageView.setTag(skin);
        }

        /**
         * Turns a downloaded skin texture into a shadowed thumbnail sized from screen density,
         * keyed in cache by image URI.
         */
        private class ThumbnailPostprocessor extends BasePostprocessor {
            private String skinType;
            private String imageUri;

            public ThumbnailPostprocessor(String type, String uri) {
                this.skinType = type;
                this.imageUri = uri;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                // The key is the URI alone, so one processed result is cached per URI whatever the
                // skin type.
                return new SimpleCacheKey(this.imageUri);
            }

            @Override
            public CloseableReference process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                // Side length is 33 px per density unit but at least 99 px; density 2 gives 66,
                // raised to 99, and density 3.5 gives 115.
                int padding = (int) (33 * DensityUtil.getDensity(getContext()));
                if (padding < 99) {
                    padding = 99;
                }

                Bitmap background = BitmapUtils.makeThumbnail(sourceBitmap, skinType, true, true);
                // Scaling with filtering off keeps hard pixel edges.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(background, padding, padding, false);

                Bitmap currentSkin = BitmapUtils.createShadow(resizedBitmap, resizedBitmap.getHeight(), resizedBitmap.getWidth(), Color.GRAY, 1, 1.0f, 1.0f);

                // The shadowed bitmap is copied pixel by pixel into a bitmap owned by the image
                // pipeline.
                CloseableReference<Bitmap> bitmapRef =
                        bitmapFactory.createBitmap(currentSkin.getWidth(), currentSkin.getHeight());
                try {
                    Bitmap finalBitmap = bitmapRef.get();
                    finalBitmap.setHasAlpha(true);

                    for (int x = 0; x < currentSkin.getWidth(); x++) {
                        for (int y = 0; y < currentSkin.getHeight(); y++) {
                            finalBitmap.setPixel(x, y, currentSkin.getPixel(x, y));
                        }
                    }
                    // The clone is what the pipeline receives; the finally block closes the local
                    // reference, leaving the clone as the holder.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }

        @Override
        public View getView(int position, View itemConvertView, ViewGroup parent) {
            View convertView = itemConvertView;
            HashMap item = (HashMap) getItem(position);
            // Every item must have a TYPE; ad items carry "ADS".
            if (item.get("TYPE").toString().equals("ADS")) {
                if (item.containsKey("ADMOB_NATIVE") && (boolean) item.get("ADMOB_NATIVE")) {
                    // AdMob native items are drawn entirely by AdManager.
                    return AdManager.getInstance().inflateNativeAdView(0, parent, item.get("ADMOB_ITEM"));
                }
                // Ad cards are inflated fresh on each call and never get a ViewHolder tag.
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.skin_card_item, parent, false);

                // get fresco view elements
                SimpleDraweeView image = (SimpleDraweeView) convertView.findViewById(R.id.image);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                convertView.findViewById(R.id.info);
                ImageView badge = (ImageView) convertView.findViewById(R.id.badgeView);
                LinearLayout footer = (LinearLayout) convertView.findViewById(R.id.footer);
                footer.setVisibility(View.GONE);
                badge.setVisibility(View.GONE);

                AutofitTextView adCallToAction = (AutofitTextView) convertView.findViewById(R.id.ad_cta);
                SimpleDraweeView adChoiceIcon = (SimpleDraweeView) convertView.findViewById(R.id.ad_choice);
                TextView adSponsoredLabel = (TextView) convertView.findViewById(R.id.ad_sponsored);
                adCallToAction.setVisibility(View.GONE);
                adChoiceIcon.setVisibility(View.GONE);
                adSponsoredLabel.setVisibility(View.GONE);
                View divider = convertView.findViewById(R.id.divider);

                image.setImageURI(Uri.parse((String) item.get("URL")));
                badge.setVisibility(View.GONE);

                divider.setBackgroundColor(dividerColor);
                adCallToAction.setBackground(BitmapUtils.tintDrawable(adCallToAction.getBackground(), Color.parseColor("#6acbde")));

                // Facebook native items show their call-to-action text and choice icon when
                // present, and always the sponsored label.
                if (item.containsKey("FACEBOOK_NATIVE") && (boolean) item.get("FACEBOOK_NATIVE")) {
                    if (item.containsKey("CTA")) {
                        adCallToAction.setVisibility(View.VISIBLE);
                        adCallToAction.setText((String) item.get("CTA"));
                    } else {
                        adCallToAction.setVisibility(View.INVISIBLE);
                    }

                    if (item.containsKey("CHOICE_ICON")) {
                        adChoiceIcon.setVisibility(View.VISIBLE);
                        adChoiceIcon.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                    } else {
                        adChoiceIcon.setVisibility(View.GONE);
                    }
                    adSponsoredLabel.setVisibility(View.VISIBLE);
                } else {
                    adSponsoredLabel.setVisibility(View.GONE);
                    // Other ads show the call-to-action only when its text is non-empty; INVISIBLE
                    // keeps its space in the card.
                    if (item.containsKey("CTA")) {
                        adCallToAction.setVisibility(View.VISIBLE);
                        adCallToAction.setText(String.valueOf(item.get("CTA")));
                        if (adCallToAction.getText().length() == 0) {
                            adCallToAction.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        adCallToAction.setVisibility(View.INVISIBLE);
                    }
                    adChoiceIcon.setVisibility(View.GONE);
                }

                if (item.containsKey("TITLE")) {
                    title.setText((String) item.get("TITLE"));
                } else {
                    title.setText(null);
                }

                footer.setVisibility(View.GONE);
            } else {
                // Inflates when there is nothing to reuse or the recycled view came from the ad
                // branch and so has no holder.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.skin_card_item, parent, false);
                    ViewHolder holder = new ViewHolder();

                    // get fresco view elements
                    holder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.badge = (ImageView) convertView.findViewById(R.id.badgeView);
                    holder.footer = (LinearLayout) convertView.findViewById(R.id.footer);

                    holder.likesView = (AutofitTextView) convertView.findViewById(R.id.likesView);
                    holder.commentsView = (AutofitTextView) convertView.findViewById(R.id.commentsView);
                    holder.footer.setVisibility(View.GONE);
                    holder.badge.setVisibility(View.GONE);

                    holder.adCallToAction = (AutofitTextView) convertView.findViewById(R.id.ad_cta);
                    holder.adChoiceIcon = (SimpleDraweeView) convertView.findViewById(R.id.ad_choice);
                    holder.adSponsoredLabel = (TextView) convertView.findViewById(R.id.ad_sponsored);
                    holder.adCallToAction.setVisibility(View.GONE);
                    holder.adChoiceIcon.setVisibility(View.GONE);
                    holder.adSponsoredLabel.setVisibility(View.GONE);

                    holder.divider = convertView.findViewById(R.id.divider);
                    convertView.setTag(holder);
                }
                // Binding happens only when the position is within the fragment's skins list;
                // otherwise the view is returned as inflated or recycled.
                if (skins.size() > position) {
                    ViewHolder holder = (ViewHolder) convertView.getTag();
                    SimpleDraweeView image = holder.image;
                    TextView title = holder.title;

                    holder.footer.setVisibility(View.VISIBLE);

                    holder.divider.setBackgroundColor(dividerColor);
                    holder.footer.setBackgroundColor(adBackgroundColor);
                    holder.adSponsoredLabel.setVisibility(View.GONE);
                    holder.adCallToAction.setVisibility(View.GONE);
                    holder.adChoiceIcon.setVisibility(View.GONE);

                    // Set on every bind so a recycled view opens the item it now shows.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSkinClicked(item);
                        }
                    });

                    image.setLayoutParams(imageLayoutParams);
                    // A PATH value wins over URL, and a missing TYPE defaults to "STEVE".
                    if (item.containsKey("PATH")) {
                        bindImage(image, item, item.get("PATH").toString(), item.get("TYPE").toString());
                    } else if (item.containsKey("URL")) {
                        if (item.containsKey("TYPE")) {
                            bindImage(image, item, item.get("URL").toString(), item.get("TYPE").toString());
                        } else {
                            bindImage(image, item, item.get("URL").toString(), "STEVE");
                        }
                    }

                    if (item.containsKey("TITLE")) {
                        // Only "<" is escaped before Html.fromHtml, so titles cannot form tags
                        // while entities such as &amp; are still decoded.
                        title.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
                    } else {
                        title.setText("");
                    }

                    // When a count is absent the text from a recycled view stays as it was.
                    if (item.containsKey("COMMENTS")) {
                        holder.commentsView.setText(AppUtils.formatCount((int) item.get("COMMENTS"), true));
                    }

                    if (item.containsKey("LIKES")) {
                        holder.likesView.setText(AppUtils.formatCount((int) item.get("LIKES"), true));
                    }
                }
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }


    /**
     * Ad clicks are only logged; in CommunityReportSkinListActivity the skin map is returned to
     * the activity, and otherwise openViewer shows it.
     */
    protected void onSkinClicked(Map map) {
        if (map.get("TYPE").toString().equals("ADS")) {
            DebugLog.logWarning(DebugLog.callerTag(), "Clicked.. Ads");
        } else {
            if (getActivity() instanceof CommunityReportSkinListActivity) {
                ((CommunityReportSkinListActivity) getActivity()).returnSkinResult(map);
            } else {
                openViewer(map);
            }
        }
    }

    /**
     * Returns null when all skins are shown, otherwise the chosen option text.
     */
    public String getFilter() {
        return this.filter;
    }

    public void showFilterDialog() {
        // Uses the context captured in initViews, so it must be called after the view is created.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final String[] options = {"All Skins", "64 x 64", "128 x 128"};
        final ArrayAdapter filterAdapter = new ArrayAdapter(context, R.layout.select_dialog_singlechoice_material) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(R.layout.select_dialog_singlechoice_material, null, true);
                TextView text = (TextView) view.findViewById(R.id.itemText);
                text.setText(options[position]);

                // Highlights the active option: the first row when no filter is set, otherwise the
                // row whose text matches the filter, ignoring case.
                if (filter == null) {
                    if (position == 0) {
                        text.setTextColor(Color.parseColor("#88c249"));
                        text.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    } else {
                        text.setTextColor(Color.parseColor("#858585"));
                        text.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                } else {
                    if (filter.equalsIgnoreCase(options[position])) {
                        text.setTextColor(Color.parseColor("#88c249"));
                        text.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    } else {
                        text.setTextColor(Color.parseColor("#858585"));
                        text.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }

                return view;
            }
        };
        filterAdapter.addAll(options);
        dialogBuilder.setAdapter(filterAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selection) {
                // Option 0 clears the filter; the others store their text, which loadSkins reads
                // by its "128" prefix.
                if (selection == 0) {
                    filter = null;
                } else {
                    String item = (String) filterAdapter.getItem(selection);
                    filter = item;
                }
                // In MainActivity the filter icon reflects whether a filter is active.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setCommunityFilterIcon(filter!=null);
                }
                // Same reset as pull-to-refresh, but the reload starts at once.
                cursor = null;
                lastItemCount = 0;
                adPosition = -1;
                if (skins != null) {
                    skins.clear();
                } else {
                    skins = new ArrayList();
                }
                loadSkins();
            }
        });
        dialogBuilder.show();
    }

}
