/*
 * Shows one tab of community skins as a paged grid, with pull-to-refresh, loading on scroll and
 * one native ad row mixed into the list. onViewCreated maps the pager position or page index to
 * tabType and sortMode, then initViews builds the grid, footer and adapter. loadSkins asks
 * CommunityManager for a page and handles the answer on the main handler, adding HashMap rows to
 * the shared skins list. postUiUpdate then runs insertAds, checkEmpty and stopRefreshing, and the
 * adapter gets a fresh copy of skins on each update. Resets bump resetCount, so pages asked for
 * earlier are dropped, and clicks either open the viewer or hand the row back to the report
 * activity.
 */
package app.feed;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import app.util.AdManager;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.DensityUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Colors;
import com.dalsabex.pelnedex.CommunityManager;
import com.dalsabex.pelnedex.Dimens;
import com.dalsabex.pelnedex.Ids;
import com.dalsabex.pelnedex.Layouts;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.Strings;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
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

import skin.wardrobe.WardrobeDatabase;

/**
 * Shown as a pager tab, or inside CommunityReportSkinListActivity, where a click returns the
 * chosen skin instead of opening the viewer.
 */
public class SkinFeedFragment extends Fragment {
    private GridViewWithHeaderAndFooter gridView;

    private String userName;

    private CommunityManager.SortType sortMode;

    /**
     * Server paging token for RECENT and FEEDS, and null for the first page; for POPULAR it is
     * overwritten with loadedCount as text before each request.
     */
    private String cursor;

    /**
     * Gates loading on scroll: the end-of-list check in onScroll only fetches while this is true.
     */
    private boolean hasMore;
    /**
     * Offset for POPULAR paging; it grows by the raw size of each answer, keyword-filtered rows
     * included, so an answer of 30 with 2 filtered adds 30 here but only 28 rows to skins.
     */
    private int loadedCount;

    private AVLoadingIndicatorView loadingIndicator;
    private SkinGridAdapter adapter = null;


    private Context context;

    /**
     * Used as tabType only when hosted in CommunityReportSkinListActivity, so setPageIndex has to
     * be called before onViewCreated.
     */
    private int pageIndex;

    /**
     * 0 is popular, 1 recent and 2 feeds; -1 or any other value leaves sortMode null.
     */
    private int tabType = -1;

    private int adCounter = 0;
    /**
     * Index in skins where the last ad row was inserted, or -1 when there is none; insertAds uses
     * it to decide whether the newest page already holds an ad.
     */
    private int adPosition = -1;

    /**
     * End position at which the last end-of-list check fired, so repeated onScroll calls at the
     * same bottom position don't fetch the same page twice.
     */
    private int lastItemIndex;

    /**
     * Counts the resets of the list. A page asked for before the last reset belongs to the old list,
     * so its answer is dropped rather than added to the new one.
     */
    private int resetCount;

    /**
     * True while a page asked for since the last reset has not answered yet.
     */
    private boolean loading;

    /**
     * Main-looper handler; network callbacks and UI updates are posted through it so skins and
     * views are only changed on the main thread.
     */
    private Handler handler;
    /**
     * Raw list of HashMap rows, both skins and ads; the adapter never holds this list itself, only
     * copies made at each update.
     */
    private ArrayList skins;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Waits 1 s, then clears paging state and skins and fetches the first page; unlike
     * resetAndLoad it doesn't push an empty list to the adapter, so the old rows stay visible
     * until the answer arrives.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    // Bumping the counter makes any page still in flight fail the reset check in
                    // the callback.
                    resetCount++;
                    loading = false;
                    loadedCount = 0;
                    cursor = null;
                    hasMore = false;
                    adPosition = -1;
                    if (skins != null) {
                        skins.clear();
                    } else {
                        skins = new ArrayList();
                    }
                    lastItemIndex = 0;
                    loadSkins();
                }
            }, 1000);


        }
    };

    /**
     * Both views are looked up lazily on the first showAdsView call; hideAdsView relies on that
     * call having already run.
     */
    private TextView adsText;
    private ViewGroup adsContainer;

    /**
     * Null asks for size 0; a value starting with "128" asks for size 128 and any other value for
     * 64.
     */
    private String filter = null;
    /**
     * Mirrors the last value given to setUserVisibleHint, so setFilter can decide between loading
     * now and deferring.
     */
    private boolean userVisible;
    /**
     * Set by setFilter while the tab is hidden and consumed by resetAndLoad once the tab becomes
     * visible.
     */
    private boolean needRefresh = false;

    /**
     * Needs getView() to be non-null, so it runs from onViewCreated; it creates the handler, the
     * skins list and the adapter that the loading methods depend on.
     */
    private void initViews() {

        handler = new Handler(Looper.getMainLooper());


        refreshLayout = (SwipeRefreshLayout) getView().findViewById(Ids.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(Colors.refresh_indicator);

        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(Ids.grid_view);

        ViewCompat.setNestedScrollingEnabled(gridView, true);

        skins = new ArrayList();

        int columnCount = Application.getColumnCount(getContext());

        // Inflated without a parent, so the footer container gets explicit layout params below to
        // fix its height.
        View footerView = LayoutInflater.from(context).inflate(Layouts.footer_loading, null);

        loadingIndicator = (AVLoadingIndicatorView) footerView.findViewById(Ids.loading_indicator);


        float height = getResources().getDimension(Dimens.footer_height);

        footerView.findViewById(Ids.footer_container).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height));//height


        // The false flag makes the footer unselectable, so taps on the spinner row are not treated
        // as item clicks.
        gridView.addFooterView(footerView, null, false);

        gridView.setNumColumns(columnCount);

        adapter = new SkinGridAdapter(getContext(), skins, columnCount);


        gridView.setAdapter(adapter);


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first cell is at the top with its top
                // edge not scrolled off, so a swipe down elsewhere scrolls the grid instead of
                // refreshing.
                if (view.getChildAt(0) != null) {
                    refreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
                }
                // The end is reached when first + visible equals total; for example, first 20 and
                // visible 12 with total 32 gives 32, and if lastItemIndex is already 32 nothing
                // new is loaded.
                if (visibleItemCount + firstVisibleItem == totalItemCount && lastItemIndex != visibleItemCount + firstVisibleItem) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Last item !!!! " + hasMore);
                    if (hasMore) {
                        // When a load-more ad may be shown, the overlay text stays up for 1 s,
                        // then the interstitial is shown and the next page is requested.
                        if (AdManager.getInstance().canShowLoadMore()) {
                            showAdsView();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideAdsView();
                                    AdManager.getInstance().showLoadMoreInterstitial(Application.getAppContext());
                                    loadSkins();
                                }
                            }, 1000);
                        } else {
                            loadSkins();
                        }
                    }
                    // Recorded even when hasMore is false, so the same end position doesn't
                    // retrigger until the total changes.
                    lastItemIndex = visibleItemCount + firstVisibleItem;
                }
            }
        });

        // Stored user name sent with every page request; it is null when the preference is unset.
        userName = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_COMMUNITY_USER_NAME", null);
    }


    /**
     * Works only when the host is MainActivity. With the save-wardrobe flag it copies the row into
     * a new map whose title is made unique by WardrobeDatabase, so the row in skins keeps its own
     * title.
     */
    private void openViewer(Map userPack) {
        if (getActivity() instanceof MainActivity) {
            if (getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
                String title = String.valueOf(userPack.get("TITLE"));
                WardrobeDatabase mDb = WardrobeDatabase.getInstance();
                String skinName = mDb.findUniqueWardrobeTitle(title);
                HashMap newMap = new HashMap();
                newMap.putAll(userPack);
                newMap.put("TITLE", skinName);
                ViewerFragment fragment = ViewerFragment.newInstance(newMap, "FROM_COMMUNITY", true);
                ((MainActivity) getActivity()).pushFragmentWithSave(fragment);
            } else {
                ViewerFragment fragment = ViewerFragment.newInstance(userPack, "FROM_COMMUNITY", false);
                ((MainActivity) getActivity()).pushFragment(fragment);
            }
            return;
        }

    }

    /**
     * Called from the main-thread answer handler; posting once more defers the ad insertion and
     * empty check to a later message, and both are skipped if the fragment has been detached by
     * then.
     */
    private void postUiUpdate() {

        if (getActivity() == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && getActivity() != null) {
                    insertAds();
                    checkEmpty();
                    stopRefreshing();
                }
            }
        });


    }

    /**
     * FEEDS needs a signed-in user; without one only the spinner is stopped, and loading stays
     * untouched.
     */
    private void loadSkins() {

        if (sortMode == CommunityManager.SortType.FEEDS) {
            if (!CommunityManager.getInstance().isSignedIn()) {
                stopRefreshing();
                return;
            }
        }


        showLoading(true);
        loading = true;
        // Snapshot of the reset counter; the answer is used only if no reset happened after this
        // request was made.
        final int reset = resetCount;

        new Thread() {
            @Override
            public void run() {


                // popular skins are paged by offset instead of by server cursor
                if (sortMode == CommunityManager.SortType.POPULAR) {
                    // For example, with 60 rows already received the request carries cursor "60".
                    cursor = String.valueOf(loadedCount);
                }

                DebugLog.logWarning(DebugLog.callerTag(), "GetCommunitySkins filter : " + filter);

                // For example, filter "128x" gives 128, "64" gives 64 and a null filter gives 0.
                int size = 0;

                if (filter != null) {
                    if (filter.startsWith("128")) {
                        size = 128;
                    } else {
                        size = 64;
                    }
                }

                CommunityManager.getInstance().getCommunitySkins(null, userName, sortMode, size, cursor, new CommunityManager.Callback() {
                    @Override
                    public void onResult(final boolean success, final JSONObject json) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                        // A page asked for before the last reset is dropped here without touching
                        // loading or the spinner, which the reset handles itself.
                        if (reset != resetCount) {
                            return;
                        }
                        loading = false;
                        // On failure the pull-to-refresh spinner and the footer loading indicator
                        // are stopped.
                        if (!success) {
                            stopRefreshing();
                            showLoading(false);
                            return;
                        }

                        DebugLog.logWarning(DebugLog.callerTag(), "Get Skin result  : " + json);
                        try {
                            JSONArray dataArray = json.getJSONArray("data");

                            // optString gives an empty string when the key is missing, and that
                            // empty string is turned into null below so it ends paging.
                            String newCursor = json.optString("cursor");

                            if (newCursor != null && newCursor.length() == 0) {
                                newCursor = null;
                            }


                            // For POPULAR the server cursor is not kept, since paging uses
                            // loadedCount; newCursor then only sets hasMore.
                            if (sortMode == CommunityManager.SortType.POPULAR) {
                                loadedCount += dataArray.length();
                            } else {
                                cursor = newCursor;
                            }

                            // A next page exists only while the answer carries a cursor.
                            hasMore = newCursor != null;

                            for (int i = 0; i < dataArray.length(); i++) {
                                HashMap item = new HashMap();
                                JSONObject data = dataArray.getJSONObject(i);
                                // These getters throw JSONException on a missing or mistyped
                                // field, which ends the loop in the catch; rows added before it
                                // stay in skins, but postUiUpdate is not reached for this page.
                                boolean arm = data.getBoolean("arm3px");
                                String url = data.getString("url");
                                int likes = data.getInt("likes");
                                int comments = data.getInt("comments");
                                String id = data.getString("id");
                                String title = data.getString("title");
                                String description = data.optString("description");

                                // Rows hit by the keyword filter are left out of skins but were
                                // already counted into loadedCount above.
                                if (AppUtils.isFilteredByKeyword(title, description)) {
                                    continue;
                                }


                                item.put("ID", id);
                                // arm3px true maps to ALEX and false to STEVE; the adapter later
                                // passes this type to the thumbnail postprocessor.
                                item.put("TYPE", arm ? "ALEX" : "STEVE");
                                item.put("URL", url);
                                item.put("LIKES", likes);
                                item.put("COMMENTS", comments);
                                item.put("TITLE", title);

                                skins.add(item);
                            }


                            postUiUpdate();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                            }
                        });
                    }
                });

            }
        }.start();
    }

    /**
     * Treats the grid as empty when skins has no rows or only one row carrying an "ADS" key, then
     * chooses the message by tabType.
     */
    private void checkEmpty() {

        if (getView() == null) {
            return;
        }


        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. " + (skins != null ? skins.size() : "NULL"));
        if (skins != null && (skins.size() == 0 || (skins.size() == 1 && ((HashMap) skins.get(0)).containsKey("ADS")))) {
            TextView emptyText = (TextView) getView().findViewById(Ids.empty_text);
            emptyText.setVisibility(View.VISIBLE);


            String text = getString(Strings.no_feeds);
            if (tabType == 0) {
                text = getString(Strings.no_skins);
            } else if (tabType == 1) {
                text = getString(Strings.no_skins);
            } else if (tabType == 2) {
                text = getString(Strings.no_feeds);
                // A NullPointerException from the sign-in check is caught, so the feeds message is
                // kept instead.
                try {
                    if (!CommunityManager.getInstance().isSignedIn()) {
                        text = getString(Strings.login_required);
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
            }

            emptyText.setText(text);


            // Given the condition above, a size of 1 here means the lone row is the ad, so it is
            // removed and an empty copy is pushed to the adapter.
            if (skins.size() == 1) {
                skins.clear();
                if (adapter != null) {
                    ArrayList list = new ArrayList();
                    list.addAll(skins);

                    adapter.set(list);
                    adapter.notifyDataSetChanged();
                }
            }

        } else {
            if (getView() != null) {
                TextView emptyText = (TextView) getView().findViewById(Ids.empty_text);
                emptyText.setVisibility(View.GONE);
            }
        }

        // Runs in both branches, so every UI update ends with the footer spinner hidden.
        showLoading(false);

    }

    /**
     * Changes visibility only when it differs from the wanted state, so repeated calls don't reset
     * the view.
     */
    private void showLoading(boolean show) {
        if (loadingIndicator != null) {
            if (!show && loadingIndicator.getVisibility() != View.GONE) {
                loadingIndicator.setVisibility(View.GONE);
            } else if (show && loadingIndicator.getVisibility() != View.VISIBLE) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Puts at most one native ad into the newest page of 30 rows, reusing an earlier ad while it
     * still lies in that page; every path ends by pushing a copy of skins to the adapter, except
     * an early return when an ad row is found.
     */
    private void insertAds() {

        if (AppConfig.adsRemoved) {
            refreshAdapter();
            return;
        }

        // An empty answer still empties the grid, which a pull to refresh left showing the old rows.
        if (skins == null || skins.size() == 0) {
            refreshAdapter();
            return;
        }
        // True when the last ad lies within the last 30 rows; for example, with 45 rows and
        // adPosition 20, 20 > 15, so the page already has its ad. At exactly 30 rows, adPosition
        // is cleared and a new ad is placed.
        if (adPosition > skins.size() - 30) {
            if (skins.size() == 30) {
                adPosition = -1;
            } else {
                // With fewer than 30 rows, an existing row whose TYPE is ADS stops the method at
                // once, without refreshing the adapter.
                if (adPosition >= 0) {
                    // checkExistAds

                    if (skins.size() < 30) {
                        for (Object object : skins) {
                            if (object instanceof HashMap) {
                                HashMap map = (HashMap) object;
                                if (map.containsKey("TYPE") && map.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                    DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist checked " + tabType);
                                    return;
                                }
                            }
                        }
                    }

                    refreshAdapter();
                    DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at pass because exist " + tabType);
                    return;
                }
            }
        }

        // A null answer means no ad is ready; the rows are still refreshed so the new page shows
        // up.
        HashMap ads = AdManager.getInstance().getNativeAdItem();

        if (ads == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Ads empty..");
            refreshAdapter();
            return;
        }

        adCounter = 0;

        if (skins.size() > 0 && skins.size() <= 30) {
            adPosition = -1;
        }


        // random slot within the last page of 30 items
        int position = new Random(System.currentTimeMillis()).nextInt(Math.min(30, skins.size())) + Math.max(0, skins.size() - 30);


        // On the popular tab, the ad is pushed out of the first two rows; with 3 columns, a slot
        // below 6 is redrawn as 6..8.
        if (tabType == 0) {
            int columnCount = Application.getColumnCount(context);//cols

            if (position < columnCount * 2)
            {
                position = new Random(System.currentTimeMillis()).nextInt(columnCount) + (columnCount * 2);
            }
        }


        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at select : " + position);


        // Keeps the slot inside the list, so with 5 rows a slot of 7 becomes 4.
        if (skins.size() <= position) {
            position = skins.size() - 1;
        }

        // Short lists keep the ad within the first 2 rows in landscape or 3 in portrait; with 3
        // columns in portrait the limit is 9, and slot 12 is redrawn in 0..min(9, size) - 1.
        if (skins.size() <= 30) {
            int columnCount = Application.getColumnCount(getContext());//cols

            int maxPosition = columnCount * (Application.isLandscape(context) ? 2 : 3);

            if (position > maxPosition) {
                position = new Random(System.currentTimeMillis()).nextInt(Math.min(maxPosition, skins.size()));
            }
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Ads Inserted at " + position + " total : " + skins.size() + " screenViewCount :  : " + adPosition);
        // Inserting shifts every later row by one, and adPosition records the slot for the next
        // call.
        skins.add(position, ads);
        adPosition = position;


        if (adapter != null) {
            ArrayList list = new ArrayList();
            list.addAll(skins);

            adapter.set(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts to the main handler and checks getActivity() when the post runs, so it also works when
     * called after the fragment has left.
     */
    private void stopRefreshing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && refreshLayout != null) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }


    private void hideAdsView() {
        adsContainer.setVisibility(View.GONE);
    }

    /**
     * Hands the adapter a copy of skins, so later edits to skins show up only on the next refresh.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            ArrayList list = new ArrayList();
            list.addAll(skins);

            adapter.set(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the overlay views the first time it is called, then shows one of three texts picked at
     * random.
     */
    private void showAdsView() {
        if (adsContainer == null) {
            adsContainer = (ViewGroup) getView().findViewById(Ids.ads_container);
        }

        adsContainer.setVisibility(View.VISIBLE);
        String[] texts = {
                "Quick ad\u2014more skins next!",
                "Mini ad break \u2014 then the skins! \ud83c\udfae",
                "Loading skins... after a quick ad!"
        };

        int select = new Random().nextInt(texts.length);

        if (adsText == null) {
            adsText = (TextView) getView().findViewById(Ids.ads_text);
        }
        adsText.setText(texts[select]);
    }


    /**
     * Public entry to retry ad placement, for example once an ad has loaded; it does nothing when
     * ads are removed.
     */
    public void refreshAds() {
        if (!AppConfig.adsRemoved) {
            insertAds();
        }
    }

    /**
     * Fetches the next page for the popular tab without a reset; since POPULAR pages by
     * loadedCount, the rows are appended.
     */
    public void reloadIfPopular() {
        if (tabType == 0) {
            loadSkins();
        }
    }

    /**
     * Unlike the pull-to-refresh path, it clears the grid right away with no delay; it also clears
     * needRefresh, since the pending reload is now done.
     */
    public void resetAndLoad() {
        resetCount++;
        loading = false;
        loadedCount = 0;
        cursor = null;
        hasMore = false;
        lastItemIndex = 0;
        adPosition = -1;
        if (skins != null) {
            skins.clear();
        } else {
            skins = new ArrayList();
        }
        if (adapter != null) {
            ArrayList list = new ArrayList();
            list.addAll(skins);

            adapter.set(list);
            adapter.notifyDataSetChanged();
        }

        loadSkins();
        needRefresh = false;
    }

    /**
     * Binds skin rows and ad rows into grid cells; ad rows get their own views, and skin rows
     * reuse cells through a ViewHolder tag.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {


        private int columnWidth;
        RelativeLayout.LayoutParams thumbnailLayoutParams;
        private int firstColumnColor;

        private int firstColumnFooterColor;

        private int secondColumnColor;

        private int secondColumnFooterColor;
        private int thirdColumnColor;

        private int thirdColumnFooterColor;

        private int defaultColor;

        private int defaultFooterColor;
        private int columnCount;
        private int adColor;

        public SkinGridAdapter(@NonNull Context context, @NonNull List<?> objects, int columnCount) {
            super(context, objects, columnCount);

            // Square target size for decoding; a 1080 px wide screen with 3 columns gives 360.
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;

            columnWidth = screenWidth / columnCount;

            firstColumnColor = ContextCompat.getColor(context, Colors.popular_row1);

            firstColumnFooterColor = ContextCompat.getColor(context, Colors.popular_row1_footer);

            secondColumnColor = ContextCompat.getColor(context, Colors.popular_row2);

            secondColumnFooterColor = ContextCompat.getColor(context, Colors.popular_row2_footer);

            thirdColumnColor = ContextCompat.getColor(context, Colors.popular_row3);

            thirdColumnFooterColor = ContextCompat.getColor(context, Colors.popular_row3_footer);

            defaultColor = ContextCompat.getColor(context, Colors.skin_item_background);


            defaultFooterColor = ContextCompat.getColor(context, Colors.skin_item_footer);

            adColor = Color.parseColor("#6acbde");
            this.columnCount = columnCount;

            // One LayoutParams object shared by every thumbnail: 96 dp square, 15 dp top margin,
            // centered.
            thumbnailLayoutParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));

            thumbnailLayoutParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            thumbnailLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }


        /**
         * setImageURI starts a plain load, and setController then replaces it with a request that
         * is resized and postprocessed; passing the old controller lets the drawee reuse it when
         * the cell is recycled.
         */
        private void loadImage(SimpleDraweeView thumbnail, HashMap item, String imageUrl, String skinType) {
            Uri uri = Uri.parse(imageUrl);

            thumbnail.setImageURI(uri);


            ThumbnailPostprocessor ThumbnailPostprocessor = new ThumbnailPostprocessor(skinType, uri.toString());


            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(ThumbnailPostprocessor)
                    .setResizeOptions(new ResizeOptions(columnWidth, columnWidth))
                    .build();

            thumbnail.setController(
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(thumbnail.getController())
                            .build());

            thumbnail.setTag(item);

        }


        /**
         * Ad rows return early. AdMob rows are inflated by AdManager, and other ad views carry no
         * ViewHolder tag, so the tag check below never reuses them for a skin row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final HashMap item = (HashMap) getItem(position);
            // Every row must carry TYPE; loadSkins always sets it, and ad maps are expected to
            // carry it too.
            if (item.get("TYPE").toString().equals("ADS")) {
                if (item.containsKey("ADMOB_NATIVE") && (boolean) item.get("ADMOB_NATIVE")) {
                    return AdManager.getInstance().inflateNativeAdView(0, parent, item.get("ADMOB_ITEM"));
                } else {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View thumbnailView = inflater.inflate(Layouts.item_community_skin,
                            parent, false);

                    SimpleDraweeView thumbnail = (SimpleDraweeView) thumbnailView
                            .findViewById(Ids.item_thumbnail);

                    TextView titleTextView = (TextView) thumbnailView
                            .findViewById(Ids.item_title);

                    thumbnailView.findViewById(Ids.likes_layout);

                    ImageView iconView = (ImageView) thumbnailView
                            .findViewById(Ids.item_icon);

                    LinearLayout footer = (LinearLayout) thumbnailView.findViewById(Ids.item_footer);


                    footer.setVisibility(View.GONE);
                    iconView.setVisibility(View.GONE);

                    AutofitTextView ctaView = thumbnailView.findViewById(Ids.ad_cta);
                    SimpleDraweeView choiceIcon = thumbnailView.findViewById(Ids.ad_choice_icon);
                    TextView adLabel = thumbnailView.findViewById(Ids.ad_label);
                    ctaView.setVisibility(View.GONE);
                    choiceIcon.setVisibility(View.GONE);
                    adLabel.setVisibility(View.GONE);

                    View colorBar = thumbnailView.findViewById(Ids.color_bar);


                    thumbnail.setImageURI(Uri.parse((String) item.get("URL")));

                    thumbnail.setLayoutParams(thumbnailLayoutParams);


                    iconView.setVisibility(View.GONE);


                    ctaView.setBackground(BitmapUtils.tintDrawable(ctaView.getBackground(), adColor));

                    // position / columnCount is the row number; with 3 columns position 4 is row 1
                    // and gets the second color, and rows from 3 on use the default.
                    if (tabType == 0) {
                        if (position / columnCount == 0) {
                            colorBar.setBackgroundColor(firstColumnColor);
                        } else if (position / columnCount == 1) {
                            colorBar.setBackgroundColor(secondColumnColor);
                        } else if (position / columnCount == 2) {
                            colorBar.setBackgroundColor(thirdColumnColor);
                        } else {
                            colorBar.setBackgroundColor(defaultColor);
                        }
                    } else {
                        colorBar.setBackgroundColor(defaultColor);
                    }


                    // Facebook ads show the ad label and, when present, the CTA and choice icon;
                    // other ads hide the label and the choice icon, and show the CTA only when its
                    // text is not empty.
                    if (item.containsKey("FACEBOOK_NATIVE") && (boolean) item.get("FACEBOOK_NATIVE")) {
                        if (item.containsKey("CTA")) {
                            ctaView.setVisibility(View.VISIBLE);
                            ctaView.setText((String) item.get("CTA"));
                        } else {
                            ctaView.setVisibility(View.INVISIBLE);
                        }

                        if (item.containsKey("CHOICE_ICON")) {
                            choiceIcon.setVisibility(View.VISIBLE);
                            choiceIcon.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                        } else {
                            choiceIcon.setVisibility(View.GONE);
                        }

                        adLabel.setVisibility(View.VISIBLE);
                    } else {
                        adLabel.setVisibility(View.GONE);
                        if (item.containsKey("CTA")) {
                            ctaView.setVisibility(View.VISIBLE);
                            ctaView.setText(String.valueOf(item.get("CTA")));

                            if (ctaView.getText().length() == 0) {
                                ctaView.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            ctaView.setVisibility(View.INVISIBLE);
                        }
                        choiceIcon.setVisibility(View.GONE);
                    }


                    if (item.containsKey("TITLE")) {
                        titleTextView.setText((String) item.get("TITLE"));
                    } else {
                        titleTextView.setText(null);
                    }


                    footer.setVisibility(View.GONE);
                    return thumbnailView;
                }

            }

            View thumbnailView = convertView;


            // Reuses a recycled cell only when it carries a ViewHolder; otherwise a new skin cell
            // is inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                thumbnailView = inflater.inflate(Layouts.item_community_skin,
                        parent, false);
                // set up the ViewHolder
                ViewHolder viewHolder = new ViewHolder();

                viewHolder.thumbnail = (SimpleDraweeView) thumbnailView
                        .findViewById(Ids.item_thumbnail);

                viewHolder.titleView = (TextView) thumbnailView
                        .findViewById(Ids.item_title);

                viewHolder.iconView = (ImageView) thumbnailView
                        .findViewById(Ids.item_icon);

                viewHolder.footer = (LinearLayout) thumbnailView.findViewById(Ids.item_footer);

                viewHolder.likesView = (AutofitTextView) thumbnailView
                        .findViewById(Ids.item_likes);
                viewHolder.commentsView = (AutofitTextView) thumbnailView
                        .findViewById(Ids.item_comments);


                viewHolder.footer.setVisibility(View.GONE);
                viewHolder.iconView.setVisibility(View.GONE);

                viewHolder.ctaView = thumbnailView.findViewById(Ids.ad_cta);
                viewHolder.choiceIcon = thumbnailView.findViewById(Ids.ad_choice_icon);
                viewHolder.adLabel = thumbnailView.findViewById(Ids.ad_label);

                viewHolder.ctaView.setVisibility(View.GONE);
                viewHolder.choiceIcon.setVisibility(View.GONE);
                viewHolder.adLabel.setVisibility(View.GONE);

                viewHolder.colorBar = thumbnailView.findViewById(Ids.color_bar);


                // store the holder with the view.
                thumbnailView.setTag(viewHolder);
            }

            // Checks the fragment's skins list, not the adapter's copy; a position past its end
            // returns the cell without binding.
            if (skins.size() > position) {
                ViewHolder holder = (ViewHolder) thumbnailView.getTag();
                SimpleDraweeView thumbnail = holder.thumbnail;
                TextView titleTextView = holder.titleView;

                holder.colorBar.setBackgroundColor(ContextCompat.getColor(getContext(), Colors.skin_item_background));

                holder.footer.setVisibility(View.VISIBLE);

                // Tab 0 gets per-row colors on both the bar and the footer, and the same row
                // numbering as the ad cells.
                if (tabType == 0)//Popular
                {
                    if (position / columnCount == 0) {
                        holder.colorBar.setBackgroundColor(firstColumnColor);
                        holder.footer.setBackgroundColor(firstColumnFooterColor);
                    } else if (position / columnCount == 1) {
                        holder.colorBar.setBackgroundColor(secondColumnColor);
                        holder.footer.setBackgroundColor(secondColumnFooterColor);
                    } else if (position / columnCount == 2) {
                        holder.colorBar.setBackgroundColor(thirdColumnColor);
                        holder.footer.setBackgroundColor(thirdColumnFooterColor);
                    } else {
                        holder.colorBar.setBackgroundColor(defaultColor);
                        holder.footer.setBackgroundColor(defaultFooterColor);
                    }
                } else {
                    holder.colorBar.setBackgroundColor(defaultColor);
                    holder.footer.setBackgroundColor(defaultFooterColor);
                }


                // Resets the ad-only views, since a cell can be reused.
                holder.adLabel.setVisibility(View.GONE);

                holder.ctaView.setVisibility(View.GONE);
                holder.choiceIcon.setVisibility(View.GONE);


                // A new listener on each bind captures this row's map, so a recycled cell never
                // opens the row it showed before.
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClicked(item);
                    }
                });

                thumbnail.setLayoutParams(thumbnailLayoutParams);

                // A PATH entry is preferred over URL, and rows without TYPE are rendered as STEVE.
                if (item.containsKey("PATH")) {
                    loadImage(thumbnail, item, item.get("PATH").toString(), item.get("TYPE").toString());
                } else if (item.containsKey("URL")) {
                    if (item.containsKey("TYPE")) {
                        loadImage(thumbnail, item, item.get("URL").toString(), item.get("TYPE").toString());
                    } else {
                        loadImage(thumbnail, item, item.get("URL").toString(), "STEVE");
                    }
                }


                if (item.containsKey("TITLE")) {
                    // Escaping "<" keeps tags in titles from being parsed, while entities are
                    // still decoded; "a<b" becomes "a&lt;b" and is shown as "a<b".
                    titleTextView.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));

                } else {
                    titleTextView.setText("");
                }

                if (item.containsKey("COMMENTS")) {
                    // The cast expects an Integer, which is what loadSkins stores for COMMENTS and
                    // LIKES.
                    holder.commentsView.setText(AppUtils.formatCount((int) item.get("COMMENTS"), true));
                }
                if (item.containsKey("LIKES")) {
                    holder.likesView.setText(AppUtils.formatCount((int) item.get("LIKES"), true));
                }

            }

            return thumbnailView;
        }

        /**
         * Turns a raw skin texture into the rendered figure shown in the grid, using the skin type
         * for the model.
         */
        class ThumbnailPostprocessor extends BasePostprocessor {
            private String url;
            private String skinType;

            public ThumbnailPostprocessor(String requestSkinType, String requestUrl) {
                super();

                this.skinType = requestSkinType;
                this.url = requestUrl;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            /**
             * The cache key is the URL alone, so two requests for the same URL share one result
             * whatever skin type they carry.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(url);
            }

            @Override
            public CloseableReference<Bitmap> process(
                    Bitmap sourceBitmap,
                    PlatformBitmapFactory bitmapFactory) {

                // 33 dp with a floor of 99 px; density 2 gives 66, which is raised to 99, and
                // density 4 gives 132.
                int sizeInPx = (int) (33 * DensityUtil.getDensity(getContext()));

                if (sizeInPx < 99) {
                    sizeInPx = 99;
                }


                Bitmap thumbnail = BitmapUtils.makeThumbnail(sourceBitmap, skinType, true, true);

                // The false filter flag disables bilinear filtering, so the scaled figure keeps
                // hard pixel edges.
                Bitmap drawable = Bitmap.createScaledBitmap(thumbnail,
                        sizeInPx, sizeInPx, false);


                int backgroundColor = android.graphics.Color.GRAY;
                int shadowIntensity = 1;


                drawable = BitmapUtils.createShadow(drawable, drawable.getHeight(), drawable.getWidth(), backgroundColor, shadowIntensity, 1f, 1f);


                // The result is copied pixel by pixel into a bitmap owned by the pipeline's
                // factory; the returned clone is the caller's reference, and the finally block
                // closes the local one.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(drawable.getWidth(), drawable.getHeight());

                Bitmap destBitmap = null;

                try {
                    destBitmap = bitmapRef.get();
                    destBitmap.setHasAlpha(true);

                    for (int x = 0; x < drawable.getWidth(); x++) {
                        for (int y = 0; y < drawable.getHeight(); y++) {
                            destBitmap.setPixel(x, y, drawable.getPixel(x, y));
                        }
                    }
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Caches a skin cell's child views, so rebinding a recycled cell needs no findViewById calls.
     */
    static class ViewHolder {
        SimpleDraweeView thumbnail;
        ImageView iconView;
        TextView titleView;
        AutofitTextView likesView;
        AutofitTextView commentsView;
        LinearLayout footer;

        AutofitTextView ctaView;
        SimpleDraweeView choiceIcon;
        TextView adLabel;
        View colorBar;
    }


    /**
     * Reloads from the first page at once when the tab is visible; otherwise it sets needRefresh
     * so the next setUserVisibleHint(true) reloads.
     */
    public void setFilter(String filter) {
        this.filter = filter;
        DebugLog.logWarning(DebugLog.callerTag(), "IS VISIBLE ? " + userVisible + " : " + isVisible() + " : " + tabType);
        if (userVisible) {
            resetAndLoad();
        } else {
            needRefresh = true;
        }


    }

    /**
     * Ad rows do nothing on click, the report activity receives the row map, and anything else
     * goes to openViewer.
     */
    protected void onItemClicked(Map item) {
        if (item.get("TYPE").toString().equals("ADS")) {
            DebugLog.logWarning(DebugLog.callerTag(), "Clicked.. Ads");
            return;
        }
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            ((CommunityReportSkinListActivity) getActivity()).returnSkinResult(item);
            return;
        }
        openViewer(item);
    }

    /**
     * Needed only for CommunityReportSkinListActivity, where this value becomes tabType.
     */
    public void setPageIndex(int i) {
        this.pageIndex = i;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.fragment_skin_feed, container,
                false);
        return rootView;
    }

    /**
     * The pager position is lowered by one when the featured segment is on, since that segment
     * takes position 0; position 1 then gives tab 0 (POPULAR), and position 0 gives -1 with no
     * sortMode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        if (!(getActivity() instanceof CommunityReportSkinListActivity)) {

            if (context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                    .getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                tabType = FragmentPagerItem.getPosition(getArguments()) - 1;
            } else {
                tabType = FragmentPagerItem.getPosition(getArguments());
            }

            DebugLog.logWarning(DebugLog.callerTag(), "INIT " + tabType + " :: " + getArguments() + " :: " + getActivity());
        } else {
            tabType = pageIndex;
            DebugLog.logWarning(DebugLog.callerTag(), "INIT " + tabType + " :: " + getArguments());
        }

        switch (tabType) {
            case 0: {
                sortMode = CommunityManager.SortType.POPULAR;
                break;
            }
            case 1: {
                sortMode = CommunityManager.SortType.RECENT;
                break;
            }
            case 2: {
                sortMode = CommunityManager.SortType.FEEDS;
                break;
            }
        }

        initViews();

        // The report activity and the save-wardrobe mode load at once, while pager tabs wait for
        // setUserVisibleHint.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            resetAndLoad();
            return;
        }

        // A null arguments bundle raises an exception here, which is caught and logged, so no load
        // starts.
        try {
            if (getArguments().getBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", false)) {
                resetAndLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }


    /**
     * Handles each visibility change: a deferred filter reload comes first, otherwise an empty
     * list with no page pending starts the first page, and ad placement is retried.
     */
    @Override
    public void setUserVisibleHint(boolean userVisible) {
        super.setUserVisibleHint(userVisible);
        if (this.userVisible != userVisible) {
            this.userVisible = userVisible;
        }
        DebugLog.logWarning(DebugLog.callerTag(), "UserVisibleHint " + tabType + " :: " + userVisible + " :: " + isAdded() + " :: " + isResumed() + " :: " + this.userVisible + " :: " + "needRefresh " + needRefresh);
        if (this.userVisible) {
            if (needRefresh) {
                resetAndLoad();
                return;
            }
        }
        if (userVisible) {
            // Checking loading keeps a second first-page request from starting while one is still
            // pending.
            if (skins != null && skins.size() == 0 && !loading) {
                loadSkins();
            }

            if (!AppConfig.adsRemoved) {
                insertAds();
            }
        }
    }
}
