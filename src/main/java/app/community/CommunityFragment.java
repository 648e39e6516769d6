/*
 * Shows a paged grid of skin thumbnails for one profile, either its community skins or its liked
 * skins, with native ad items mixed into the list. onViewCreated reads the page type and user id
 * from the arguments, and onActivityCreated then builds the views. Loads start from the first
 * page's setup, from the page becoming visible while empty, from a parent profile fragment
 * supplying the user id, from scrolling to the end, and from pull to refresh. loadSkins asks
 * UserSession for the page after cursor, and parseSkins appends maps to the shared skins list and
 * advances cursor and hasMore. refreshViews then moves to the main thread to insert an ad, update
 * the empty message and hand the adapter a copy of the list.
 */
package app.community;

import app.util.AdManager;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.DensityUtil;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import app.share.UserProfileFragment;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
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

public class CommunityFragment extends Fragment {

    private static final int PAGESIZE_30 = 2;

    /**
     * Grid showing the adapter rows plus one footer that holds the loading indicator and a blank
     * spacer.
     */
    private GridViewWithHeaderAndFooter gridView;

    /**
     * Gets copies of skins through set(), so changes to skins show only after refreshAdapter or
     * one of the inline copy blocks runs.
     */
    private SkinGridAdapter adapter;

    /**
     * Profile whose skins are loaded. It comes from the arguments or later from the parent profile
     * fragment, and the liked request is skipped while it is null.
     */
    private String userId;
    private String userName;
    /**
     * Paging token from the last response; null asks for the first page, and parseSkins turns an
     * empty token into null.
     */
    private String cursor;

    private int pageSize;
    /**
     * Pager position: 0 loads as soon as views exist and uses the community empty text, 1 uses the
     * favorites empty text.
     */
    private int pageType;
    /**
     * 0 calls getCommunitySkins and 1 calls getLikedSkins; set from pageType in onViewCreated and
     * left at 0 for any other position.
     */
    private int requestType;

    /**
     * Value of firstVisibleItem + visibleItemCount when the end was last reached, so repeated
     * scroll callbacks at the same end start only one load; pull to refresh resets it to 0.
     */
    private int lastCount;

    private boolean menuVisible;

    /**
     * True while the last response carried a cursor; the scroll listener reads it before loading
     * more.
     */
    private boolean hasMore;

    private SwipeRefreshLayout refreshLayout;

    private Context context;

    /**
     * The fragment's own list of item maps, skins and inserted ad maps alike. parseSkins fills it
     * from the API callback, and reload and pull to refresh clear it.
     */
    private ArrayList skins;

    private AVLoadingIndicatorView loadingView;

    private int adCounter = 0;

    /**
     * Index in skins of the last inserted ad, or -1; insertAd compares it with skins.size() - 30
     * to decide whether a new ad is due.
     */
    private int lastAdIndex = -1;

    /**
     * Bound to the main looper so results from callback threads reach the views on the UI thread.
     */
    private Handler handler;

    /**
     * Needs getView() to be non-null, so it runs from onActivityCreated. Only page type 0 starts a
     * load here; other pages wait for the visibility hooks.
     */
    private void initViews() {

        handler = new Handler(Looper.getMainLooper());

        context = getContext();

        refreshLayout = (SwipeRefreshLayout) getView().findViewById( R.id.swipe_container);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress_color);

        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.community_gridview);
        ViewCompat.setNestedScrollingEnabled(gridView, true );

        skins = new ArrayList();

        // The same column count drives the grid and the adapter's columnWidth, which bounds image
        // decoding.
        int columnSize = Application.getColumnCount(getContext());
        gridView.setNumColumns(columnSize);
        adapter = new SkinGridAdapter(getContext(), skins, columnSize);

        View footerView = LayoutInflater.from(context).inflate(R.layout.grid_footer_view, null);
        loadingView = (AVLoadingIndicatorView)footerView.findViewById(R.id.avProgressBarCenter);
        float height = getResources().getDimension(R.dimen.grid_footer_height);
        // The spacer gets grid_footer_height as its height, truncated to whole pixels.
        footerView.findViewById(R.id.blankView).setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height));
        // The footer is added without data and as not selectable (false).
        gridView.addFooterView(footerView, null, false);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull to refresh is enabled only while the first row sits at the very top, so a
                // downward swipe lower in the grid scrolls instead. The null check skips this
                // while the grid has no children.
                if (view.getChildAt(0) != null) {
                    boolean enable = firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0;
                    refreshLayout.setEnabled(enable);
                    refreshLayout.setEnabled(enable);
                }

                // The end is reached when the visible range touches totalItemCount. Example: with
                // 32 entries, reaching the end gives 32, which differs from lastCount, so one load
                // starts and lastCount becomes 32; later callbacks with 32 do nothing until the
                // list grows.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (lastCount != firstVisibleItem + visibleItemCount) {
                        DebugLog.logDebug(DebugLog.callerTag(), "Last item !!!! " + hasMore);
                        if (hasMore)
                            loadSkins();
                        
                        lastCount = firstVisibleItem + visibleItemCount;
                    }
                }
            }
        });

        // Pages other than 0 are loaded from setMenuVisibility or setUserVisibleHint instead.
        if (pageType == 0)
            loadSkins();
    }

    /**
     * Inside MainActivity the viewer is pushed as a fragment. Elsewhere ViewerActivity is started
     * with the item's fields as string extras, where String.valueOf turns a missing key into the
     * text "null".
     */
    private void openSkin(Map skinItem) {
        if (getActivity() instanceof MainActivity) {
            ViewerFragment skinViewFragment = ViewerFragment.newInstance(skinItem, "FROM_COMMUNITY", false);
            ((MainActivity)getActivity()).showFragment(skinViewFragment);
        } else {
            String skinId = String.valueOf(skinItem.get("ID"));
            String type = String.valueOf(skinItem.get("TYPE"));
            String title = String.valueOf(skinItem.get("TITLE"));
            String imagePath = String.valueOf(skinItem.get("URL"));
            Intent intent = new Intent(getActivity(), ViewerActivity.class);
            intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
            intent.putExtra("EXTRA_SKIN_ID", skinId);
            intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
            intent.putExtra("EXTRA_TYPE", type);
            intent.putExtra("EXTRA_TITLE", title);
            startActivity(intent);
        }
    }

    /**
     * Fetches the page after cursor (first page when cursor is null) on a new thread. On failure
     * the error is shown and refreshing stops; skins and the cursor are left as they are.
     */
    private void loadSkins() {
        // The request is started off the UI thread. The callbacks run parseSkins where they arrive
        // and leave all view work to refreshViews and stopRefreshing, which post to the main
        // handler.
        new Thread() {
            @Override
            public void run() {
                DebugLog.logDebug(DebugLog.callerTag(), "User ID Ckeck.... " + userId);
                if (requestType == 0) {
                    UserSession.getInstance().getCommunitySkins(userId, userName,
                            UserSession.ApiSkinType.PROFILE, 0, cursor, new UserSession.ApiCallback() {
                                @Override
                                public void onResult(boolean success, JSONObject responseData) {
                                    if (!success) {
                                        AppUtils.showError(getContext(), responseData);
                                        stopRefreshing();
                                        return;
                                    }

                                    DebugLog.logDebug(DebugLog.callerTag(), "Shared Skin : " + responseData);

                                    parseSkins(responseData);

                                    refreshViews();
                                }
                            });
                } else if (requestType == 1) {
                    // The liked list cannot be requested without a user, but refreshViews still
                    // runs so the empty message and the loading footer are updated.
                    if (userId == null) {
                        refreshViews();
                        return;
                    }
                    UserSession.getInstance().getLikedSkins(userId, cursor, new UserSession.ApiCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject responseData) {
                            if (!success) {
                                AppUtils.showError(getContext(), responseData);
                                stopRefreshing();
                                return;
                            }

                            DebugLog.logDebug(DebugLog.callerTag(), "Liked Skin : " + responseData);

                            parseSkins(responseData);

                            refreshViews();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Returns early once detached. The posted block checks the activity again because the fragment
     * can detach before it runs. Order matters: insertAd pushes the list to the adapter,
     * checkEmpty may then drop an ad-only list, and the spinner stops last.
     */
    private void refreshViews() {

        if (getActivity() == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && getActivity() != null) {
                    insertAd();

                    checkEmpty();

                    stopRefreshing();
                }
            }
        });
    }

    /**
     * Shows the empty message when skins has no items or holds a single map carrying an "ADS" key.
     * pageType picks the text, and any other content hides the message. Whenever the view exists,
     * the loading footer is hidden at the end.
     */
    private void checkEmpty() {
        if (getView() == null) return;
        DebugLog.logDebug(DebugLog.callerTag(), "Empty Check.. " + (skins == null ? "NULL" : skins.size()));
        if (skins != null && (skins.size() == 0
                || skins.size() == 1 && ((HashMap)skins.get(0)).containsKey("ADS"))) {
            TextView emptyView = (TextView) getView().findViewById(R.id.emptyTextView);
            emptyView.setVisibility(View.VISIBLE);
            int emptyText = R.string.community_empty_message;
            if (pageType == 0) {
                emptyText = R.string.community_empty_message;
            } else if (pageType == 1) {
                emptyText = R.string.community_empty_favorites_message;
            }
            emptyView.setText(emptyText);

            // Only an ad is left, so drop it as well
            if (skins.size() == 1) {
                skins.clear();

                if (adapter != null) {
                    ArrayList passItems = new ArrayList();
                    passItems.addAll(skins);
                    adapter.set(passItems);

                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            if (getView() != null)
                getView().findViewById(R.id.emptyTextView).setVisibility(View.GONE);
        }

        setLoadingVisible(false);
    }

    /**
     * Changes visibility only when it differs from the requested state; does nothing before
     * initViews has created loadingView.
     */
    private void setLoadingVisible(boolean visible) {
        if (loadingView != null) {
            if (!visible && loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            } else if (visible && loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decides whether the newest block of items gets one ad, places it and pushes the list to the
     * adapter. When ads are disabled or the list is empty, the list is pushed as is.
     */
    private void insertAd() {
        if (AppConfig.disableAds) {
            refreshAdapter();
            return;
        }

        // An empty answer still empties the grid, which a pull to refresh left showing the old rows.
        if (skins == null || skins.size() == 0) {
            refreshAdapter();
            return;
        }

        // The last ad lies within the newest 30 items. A size of exactly 30 is a fresh first page,
        // so the old index is dropped and a new ad is placed. Example: 45 items with lastAdIndex
        // 20 gives 20 > 15, so the branches below push the list without a new ad.
        if ((lastAdIndex > skins.size() - 30)) {
            if (skins.size() == 30) {
                lastAdIndex = -1;
            } else {
                if (lastAdIndex >= 0) {
                    boolean exist = false;
                    // With fewer than 30 items, an existing item whose TYPE is ADS in any case
                    // makes the method return without touching the adapter. Without such an item,
                    // the list is pushed with no new ad.
                    if (skins.size() < 30) {
                        for (Object item : skins) {
                            if (item instanceof HashMap) {
                                HashMap hashMap = (HashMap)item;
                                if (hashMap.containsKey("TYPE")) {
                                    if (hashMap.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                        exist = true;
                                        DebugLog.logDebug(DebugLog.callerTag(), "Ads Inserted at pass because exist checked " + pageType);
                                        break;
                                    }
                                }
                            }
                        }

                        if (!exist) {
                            DebugLog.logDebug(DebugLog.callerTag(), "Ads Inserted at pass because exist " + pageType);
                            refreshAdapter();
                            return;
                        } else {
                            return;
                        }
                    } else {
                        // More than 30 items and the last ad is still among the newest 30, so the
                        // list is pushed without another ad.
                        DebugLog.logDebug(DebugLog.callerTag(), "Ads Inserted at pass because exist " + pageType);
                        refreshAdapter();
                        return;
                    }
                }
            }
        }

        // When AdManager has no ad, the list is still pushed to the adapter, just without an ad.
        HashMap map = AdManager.getInstance().getNativeAdItem();
        if (map == null) {
            DebugLog.logDebug(DebugLog.callerTag(), "Ads empty..");
            if (adapter != null) {
                ArrayList passItems = new ArrayList();
                passItems.addAll(skins);
                adapter.set(passItems);

                adapter.notifyDataSetChanged();
            }
            return;
        }

        adCounter = 0;

        int insertIndex;
        // A list of at most 30 items is one page, so any earlier index no longer counts.
        if (skins.size() > 0 && skins.size() <= 30)
            lastAdIndex = -1;

        // Random position within the last 30 items
        insertIndex = (new Random(System.currentTimeMillis()).nextInt(Math.min(30, skins.size()))) +
                Math.max(0, skins.size() - 30);
        // The draw above lands in the newest 30 items. With 60 items it is nextInt(30) + 30, so
        // 30..59; with 10 items it is nextInt(10) + 0, so 0..9.
        DebugLog.logDebug(DebugLog.callerTag(), "Ads Inserted at select : " + insertIndex);
        // Keeps insertIndex inside the list; given the draw above, it is already at most size - 1.
        if (skins.size() <= insertIndex)
            insertIndex = skins.size() - 1;

        // On a single page the ad is kept near the top: maxIndex is the columns times 3 rows in
        // portrait, or 2 rows in landscape. Example: 3 columns in portrait gives 9, so a draw of
        // 15 on 20 items is redrawn in 0..8, while a draw of exactly 9 stays.
        if (skins.size() <= 30) {
            int maxIndex = Application.getColumnCount(getContext()) * (Application.isLandscape(context) ? 2 : 3);
            if (insertIndex > maxIndex) {
                insertIndex = new Random(System.currentTimeMillis()).nextInt(Math.min(maxIndex, skins.size()));
            }
        }
        DebugLog.logDebug(DebugLog.callerTag(), "Ads Inserted at " + insertIndex + " total : " + skins.size() + " screenViewCount : " + lastAdIndex);
        // The ad goes before the item at insertIndex and shifts later items by one; its position
        // is remembered for the next call.
        skins.add(insertIndex, map);
        lastAdIndex = insertIndex;
        refreshAdapter();
    }


    /**
     * Posted to the main handler because the API callbacks call it directly on their own thread.
     */
    private void stopRefreshing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }


    /**
     * Appends parsed skins to skins. arm3px maps to TYPE "ALEX", otherwise "STEVE". Items caught
     * by the keyword filter are skipped. A missing required field throws JSONException, which
     * stops the loop with earlier items already added; cursor and hasMore have already advanced.
     */
    private void parseSkins(JSONObject responseData) {
        try {
            JSONArray array = responseData.optJSONArray("data");
            // optString yields "" when the key is absent. Turning that into null ends paging
            // through hasMore; the null cursor would otherwise request the first page again.
            cursor = responseData.optString("cursor");

            if (cursor != null && cursor.length() == 0) cursor = null;
            hasMore = cursor != null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                HashMap map = new HashMap();

                // Required fields use get* and throw when missing; only the description is
                // optional.
                boolean arm3px = obj.getBoolean("arm3px");
                String url = obj.getString("url");
                int likeCount = obj.getInt("likes");
                int commentsCount = obj.getInt("comments");
                String skinId = obj.getString("id");
                String title = obj.getString("title");
                String description = obj.optString("description");

                // Filtered items are skipped before any map is stored, so they never reach skins.
                if (AppUtils.isFilteredByKeyword(title, description))
                    continue;

                map.put("ID", skinId);
                map.put("TYPE", arm3px ? "ALEX" : "STEVE");
                map.put("URL", url);
                map.put("LIKES", likeCount);
                map.put("COMMENTS", commentsCount);
                map.put("TITLE", title);

                // Recreates the list if it is null so parsing can still append.
                if (skins == null) skins = new ArrayList();
                skins.add(map);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the adapter a fresh ArrayList holding the current items of skins.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            ArrayList passItems = new ArrayList();
            passItems.addAll(skins);
            adapter.set(passItems);

            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Ad maps get an AdManager view or a freshly built card. Skin maps reuse cards tagged with a
     * ViewHolder and load thumbnails through ThumbnailPostprocessor.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {

        private int columnWidth;

        private int columnCount;

        RelativeLayout.LayoutParams itemLayoutParams;

        public SkinGridAdapter(Context context, List data, int columnSize) {
            super(context, data, columnSize);
            // Screen width in pixels per column, used as the decode size; for example, 1080 px
            // over 3 columns gives 360.
            columnWidth = getContext().getResources().getDisplayMetrics().widthPixels / columnSize;
            columnCount = columnSize;

            // One LayoutParams object is shared by every card image: 96dp square, 15dp top margin,
            // centered horizontally.
            itemLayoutParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            itemLayoutParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            itemLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        /**
         * setImageURI is followed by a controller built for the same URI with the postprocessor
         * and the column-width resize. setOldController lets Fresco reuse the view's current
         * controller. The item map is stored as the image view's tag.
         */
        private void loadImage(SimpleDraweeView iv, HashMap tag, final String imagePath, final String skinType) {
            final Uri uri = Uri.parse(imagePath);
            iv.setImageURI(uri);
            ThumbnailPostprocessor postprocessor = new ThumbnailPostprocessor(skinType, uri.toString());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(columnWidth, columnWidth))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(iv.getController())
                    .build();
            iv.setController(controller);
            iv.setTag(tag);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap item = (HashMap) getItem(position);

            if (item.get("TYPE").toString().equals("ADS")) {
                // AdMob native items are built entirely by AdManager from the stored ADMOB_ITEM.
                if (item.containsKey("ADMOB_NATIVE") && (Boolean)item.get("ADMOB_NATIVE")) {
                    return AdManager.getInstance().inflateNativeAdView(0,
                            parent, item.get("ADMOB_ITEM"));
                } else {

                    // Other ads inflate a new card on every call and never tag it. A recycled ad
                    // card therefore fails the tag check below and is not reused for a skin.
                    LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View adsConvertView = li.inflate(R.layout.grid_card_item, parent, false);

                    // Card target
                    SimpleDraweeView adsImage = (SimpleDraweeView)adsConvertView.findViewById(R.id.cardItemImageView);
                    TextView adsTitle = (TextView) adsConvertView.findViewById(R.id.cardTitle);
                    adsConvertView.findViewById(R.id.cardAd);
                    ImageView adsTypeBadge = (ImageView)adsConvertView.findViewById(R.id.cardThumbTypeIcon);
                    LinearLayout adsInfoLayout = (LinearLayout)adsConvertView.findViewById(R.id.cardInfoLayout);
                    adsInfoLayout.setVisibility(View.GONE);
                    adsTypeBadge.setVisibility(View.GONE);
                    AutofitTextView adsCTAView = adsConvertView.findViewById(R.id.ctaview);
                    SimpleDraweeView choiceView = (SimpleDraweeView)adsConvertView.findViewById(R.id.addChoice);
                    TextView sponsoredView = (TextView) adsConvertView.findViewById(R.id.sponsored);
                    adsCTAView.setVisibility(View.GONE);
                    choiceView.setVisibility(View.GONE);
                    sponsoredView.setVisibility(View.GONE);
                    adsConvertView.findViewById(R.id.gridViewDivider);
                    adsImage.setImageURI(Uri.parse((String) item.get("URL")));
                    adsImage.setLayoutParams(itemLayoutParams);
                    adsTypeBadge.setVisibility(View.GONE);
                    // The CTA background is tinted with a fixed color; DrawableCompat.wrap may
                    // return a new drawable, so the result is set back.
                    adsCTAView.setBackground(tintDrawable(adsCTAView.getBackground(), Color.parseColor("#6acbde")));
                    // Facebook native ads always show the sponsored label, plus the CTA and choice
                    // icon when supplied. Other ads hide the label and choice icon and show the
                    // CTA only when its text is non-empty; a null CTA becomes the text "null".
                    if (item.containsKey("FACEBOOK_NATIVE") && (Boolean)item.get("FACEBOOK_NATIVE")) {
                        if (item.containsKey("CTA")) {
                            adsCTAView.setVisibility(View.VISIBLE);
                            adsCTAView.setText((String)item.get("CTA"));
                        } else {
                            adsCTAView.setVisibility(View.INVISIBLE);
                        }
                        if (item.containsKey("CHOICE_ICON")) {
                            choiceView.setVisibility(View.VISIBLE);
                            choiceView.setImageURI(Uri.parse((String)item.get("CHOICE_ICON")));
                        } else {
                            choiceView.setVisibility(View.GONE);
                        }
                        sponsoredView.setVisibility(View.VISIBLE);
                    } else {
                        sponsoredView.setVisibility(View.GONE);
                        if (item.containsKey("CTA")) {
                            adsCTAView.setVisibility(View.VISIBLE);
                            adsCTAView.setText(String.valueOf(item.get("CTA")));
                            if (adsCTAView.getText().length() == 0)
                                adsCTAView.setVisibility(View.INVISIBLE);
                        } else {
                            adsCTAView.setVisibility(View.INVISIBLE);
                        }
                        choiceView.setVisibility(View.GONE);
                    }
                    if (item.containsKey("TITLE")) {
                        adsTitle.setText((String) item.get("TITLE"));
                    } else {
                        adsTitle.setText(null);
                    }
                    adsInfoLayout.setVisibility(View.GONE);
                    return adsConvertView;
                }
            }

            // Reuses only cards that carry a ViewHolder tag; an untagged or missing view gets a
            // new card with the ad-only parts hidden.
            if (convertView == null || convertView.getTag() == null) {

                LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.grid_card_item, parent, false);

                ViewHolder holder = new ViewHolder();

                holder.image = (SimpleDraweeView)convertView.findViewById(R.id.cardItemImageView);
                holder.title = (TextView) convertView.findViewById(R.id.cardTitle);
                holder.typeBadge = (ImageView)convertView.findViewById(R.id.cardThumbTypeIcon);
                holder.infoLayout = (LinearLayout)convertView.findViewById(R.id.cardInfoLayout);
                holder.likesView = (AutofitTextView) convertView.findViewById(R.id.cardLikeCount);
                holder.commentsView = (AutofitTextView) convertView.findViewById(R.id.cardCommentCount);
                holder.infoLayout.setVisibility(View.GONE);
                holder.typeBadge.setVisibility(View.GONE);
                holder.ctaView = convertView.findViewById(R.id.ctaview);
                holder.choiceView = convertView.findViewById(R.id.addChoice);
                holder.sponsorLabel = convertView.findViewById(R.id.sponsored);
                holder.ctaView.setVisibility(View.GONE);
                holder.choiceView.setVisibility(View.GONE);
                holder.sponsorLabel.setVisibility(View.GONE);

                holder.dividerView = convertView.findViewById(R.id.gridViewDivider);

                convertView.setTag(holder);
            }

            // item comes from the adapter's copy, while this checks the fragment's live list.
            // Reload and refresh clear that list before the adapter is updated, so binding is
            // skipped for positions beyond it.
            if (skins.size() > position) {
                final ViewHolder holder = (ViewHolder)convertView.getTag();

                final SimpleDraweeView image = holder.image;
                final TextView title = holder.title;

                // Each bind shows the info row and hides the ad parts again on the reused card.
                holder.dividerView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.grid_divider_color));
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.sponsorLabel.setVisibility(View.GONE);
                holder.ctaView.setVisibility(View.GONE);
                holder.choiceView.setVisibility(View.GONE);

                // A new listener per bind captures this position's item, so a reused card opens
                // the right skin.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(item);
                    }
                });

                image.setLayoutParams(itemLayoutParams);
                // PATH is preferred over URL, and a missing TYPE falls back to STEVE. With neither
                // key the image view is left as it was.
                if (item.containsKey("PATH")) {
                    loadImage(image, item, item.get("PATH").toString(), item.get("TYPE").toString());
                } else if (item.containsKey("URL")) {
                    if (item.containsKey("TYPE")) {
                        loadImage(image, item, item.get("URL").toString(), item.get("TYPE").toString());
                    } else {
                        loadImage(image, item, item.get("URL").toString(), "STEVE");
                    }
                }

                if (item.containsKey("TITLE")) {
                    // '<' is escaped first so angle brackets in titles show literally instead of
                    // being parsed as tags, while entities such as &amp; are still decoded.
                    title.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
                } else {
                    title.setText("");
                }

                // parseSkins stores both counts as Integer, so the int casts hold. When a key is
                // absent, the view keeps its earlier text.
                if (item.containsKey("COMMENTS")) {
                    holder.commentsView.setText(AppUtils.formatCount((int)item.get("COMMENTS"), true));
                }
                if (item.containsKey("LIKES")) {
                    holder.likesView.setText(AppUtils.formatCount((int)item.get("LIKES"), true));
                }
            }
            return convertView;
        }

        /**
         * Turns a downloaded skin image into a square thumbnail with a gray shadow. Its cache key
         * is the URI alone, so Fresco keeps one processed result per URL whatever the skinType.
         */
        private class ThumbnailPostprocessor extends BasePostprocessor {

            private String skinType;
            private String uriKey;
            public ThumbnailPostprocessor(String skinType, String uriKey) {
                this.skinType = skinType;
                this.uriKey = uriKey;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(uriKey);
            }

            @Override
            public CloseableReference process(@Nullable Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                // 33 pixels per density unit, at least 99: density 2 gives 66, raised to 99;
                // density 4 gives 132.
                int thumbnailSize = (int)(33 * DensityUtil.getDensity(getContext()));
                if (thumbnailSize < 99)
                    thumbnailSize = 99;

                // filter false scales without smoothing, so the thumbnail pixels stay sharp-edged.
                Bitmap newBitmap = Bitmap.createScaledBitmap(
                        BitmapUtils.makeThumbnail(sourceBitmap, skinType, true, true),
                        thumbnailSize, thumbnailSize, false);
                newBitmap = BitmapUtils.createShadow(newBitmap, newBitmap.getHeight(), newBitmap.getWidth(),
                        Color.GRAY, 1, 1f, 1f);
                // The result is copied pixel by pixel into a bitmap allocated by the pipeline's
                // factory, which Fresco then owns.
                CloseableReference<Bitmap> bmpRef = bitmapFactory.createBitmap(newBitmap.getWidth(), newBitmap.getHeight());
                try {
                    Bitmap bitmap = bmpRef.get();
                    bitmap.setHasAlpha(true);
                    for (int x = 0; x < newBitmap.getWidth(); x++) {
                        for (int y = 0; y < newBitmap.getHeight(); y++) {
                            bitmap.setPixel(x, y, newBitmap.getPixel(x, y));
                        }
                    }
                    // Returns a clone for the pipeline; the finally block closes only the local
                    // reference, and the clone keeps the bitmap alive.
                    return CloseableReference.cloneOrNull(bmpRef);
                } finally {
                    CloseableReference.closeSafely(bmpRef);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public Drawable tintDrawable(Drawable d, @ColorInt int tint) {

            d =  androidx.core.graphics.drawable.DrawableCompat.wrap(d);
            androidx.core.graphics.drawable.DrawableCompat.setTint(d, tint);

            return d;
        }

    }

    /**
     * Ad items ignore clicks. In CommunityReportSkinListActivity the choice goes back to the
     * activity; elsewhere the viewer opens.
     */
    protected void onItemClick(Map item) {

        if (item.get("TYPE").toString().equals("ADS")) {
            DebugLog.logDebug(DebugLog.callerTag(), "Clicked.. Ads");
            return;
        }
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            ((CommunityReportSkinListActivity)getActivity()).returnSkinResult(item);
        } else {
            openSkin(item);
        }
    }

    /**
     * initViews runs here because it needs the inflated view and the pageType and requestType set
     * in onViewCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community, container, false);
    }

    /**
     * Reads the pager position and user from the arguments, so the fragment must be created with
     * arguments.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pageType = FragmentPagerItem.getPosition(getArguments());
        userId = getArguments().getString("ARG_USER_ID");
        userName = getArguments().getString("ARG_USER_NAME");
        switch (pageType) {
            case 0:
                pageSize = PAGESIZE_30;
                requestType = 0;
                break;
            case 1:
                pageSize = PAGESIZE_30;
                requestType = 1;
                break;
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
        if (menuVisible) {
            DebugLog.logDebug(DebugLog.callerTag(), "CommunityPage Resumed " + pageType + " :: " + isAdded() + " :: " + isResumed());
            // getContext is null before attach. Loading happens only when the page is shown with
            // nothing loaded yet.
            // A liked list without its user waits for setUserVisibleHint, or two loads fill it twice.
            if (getContext() != null && (skins == null || skins.size() == 0) && (requestType == 0 || userId != null)) {
                loadSkins();
            }
        }
    }

    /**
     * Acts only while the user id is unknown and the parent is one of the two profile fragment
     * classes. The id is written back into the arguments so onViewCreated finds it when the view
     * is recreated. A load starts only if nothing is loaded yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && userId == null) {

            DebugLog.logDebug(DebugLog.callerTag(), "User ID Ckeck.... " + userId + " :: " + getParentFragment());

            if (getParentFragment() instanceof UserProfileFragment) {
                userId = ((UserProfileFragment) getParentFragment()).getUserId();
                if (userId == null)
                    return;
                getArguments().putString("ARG_USER_ID", userId);

                if (skins == null || skins.size() == 0) {
                    reload();
                }
            } else if (getParentFragment() instanceof com.dalsabex.pelnedex.viewer.UserProfileFragment) {
                userId = ((com.dalsabex.pelnedex.viewer.UserProfileFragment) getParentFragment()).getUserId();
                if (userId == null)
                    return;
                getArguments().putString("ARG_USER_ID", userId);

                if (skins == null || skins.size() == 0) {
                    reload();
                }
            }

        }
    }

    /**
     * Starts over from the first page. Unlike pull to refresh, it keeps lastCount and lastAdIndex.
     */
    public void reload() {
        cursor = null;
        if (skins != null)
            skins.clear();
        else
            skins = new ArrayList();

        loadSkins();
    }

    /**
     * After a one-second delay, resets the cursor, list and the scroll and ad markers, then loads.
     * Resetting lastCount lets the end-of-list trigger fire again, and lastAdIndex -1 lets the new
     * first page receive an ad.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cursor = null;
                    lastCount = 0;
                    lastAdIndex = -1;
                    if (skins != null)
                        skins.clear();
                    else
                        skins = new ArrayList();

                    loadSkins();
                }
            }, 1000);
        }
    };

    /**
     * Views of one skin card, looked up once at inflate and stored as the card's tag.
     */
    static class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public LinearLayout infoLayout;
        public AutofitTextView likesView;
        public AutofitTextView commentsView;
        public ImageView typeBadge;
        public AutofitTextView ctaView;
        public SimpleDraweeView choiceView;
        public TextView sponsorLabel;
        public View dividerView;
    }
}
