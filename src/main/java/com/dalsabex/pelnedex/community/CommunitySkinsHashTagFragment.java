/*
 * Shows a paged grid of community skins for one hashtag and, in non-PRO builds, mixes native ad
 * rows into it. onViewCreated reads the tag and calls InitUI, which builds the grid and starts the
 * first RefreshDatas request on a background thread. A successful reply is parsed into HashMap
 * rows that are appended to mItemList. RefreshCommunitySkinList then hands the adapter a copy on
 * the UI thread and runs checkNativeAds and checkEmptyResult. mFrontCursor and mLoadMore carry the
 * paging state between requests; reaching the end of the grid fetches the next page, while
 * swipe-to-refresh and the filter dialog clear the list and cursor first.
 */
package com.dalsabex.pelnedex.community;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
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
 * Create instances through newInstance: onViewCreated dereferences getArguments() directly, so the
 * arguments bundle must already hold the hashtag.
 */
public class CommunitySkinsHashTagFragment extends Fragment {
    /**
     * Bundle key that newInstance writes and onViewCreated reads to get the hashtag being browsed.
     */
    public static final String ARG_HASH_TAG = "ARG_HASH_TAG";

    private GridViewWithHeaderAndFooter mGridView;
    private SkinGridAdapter mGridViewAdapter;

    /**
     * Rows owned by the fragment. Skin rows carry "ID", "TYPE" ("ALEX" or "STEVE"), "URL",
     * "LIKES", "COMMENTS" and "TITLE"; ad rows come from AdsManager. After the initial list is
     * set, the adapter is only given copies of this list.
     */
    private ArrayList<HashMap> mItemList;
    private Context mContext;
    private SwipeRefreshLayout mRefresh;
    /**
     * Cursor sent with the next request. It is null for the first request and after a refresh or
     * filter change; after a parsed reply it holds that reply's cursor, or null when the cursor
     * was empty.
     */
    private String mFrontCursor;
    /**
     * True only while the last fully parsed reply carried a non-empty cursor; the scroll listener
     * fetches another page only when this is set.
     */
    private boolean mLoadMore;

    /**
     * Value of firstVisibleItem + visibleItemCount at which the end of the grid was last handled.
     * It is reset to 0 on refresh and filter change so the end of the new list can trigger a fetch
     * again.
     */
    private int mPreLast;

    private AVLoadingIndicatorView mFooterLoadingView;
    private String mHashTag;
    /**
     * Null means all skins; otherwise it holds the label chosen in openFilterDialog, which
     * RefreshDatas turns into a numeric filter type.
     */
    private String mFilter;

    private boolean bVisiblePage;

    private int retryCount = 0;
    /**
     * Index in mItemList where the latest ad row was inserted, or -1 when none is recorded.
     * checkNativeAds compares it with size - 30 so that only one ad goes into each window of the
     * newest 30 rows.
     */
    private int lastAdInsertedIdx = -1;
    /**
     * Main-looper handler used to move the failure handling of the network callback onto the UI
     * thread.
     */
    private Handler guiThreadHandler;

    public CommunitySkinsHashTagFragment() {
    }

    /**
     * The hashtag is stored twice: under ARG_HASH_TAG, which this class reads, and under
     * "section_title", next to a fixed "section_number" of 200. This class does not read those
     * last two keys.
     */
    public static CommunitySkinsHashTagFragment newInstance(String hashTag) {
        CommunitySkinsHashTagFragment fragment = new CommunitySkinsHashTagFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HASH_TAG, hashTag);
        args.putString("section_title", hashTag);
        args.putInt("section_number", 200);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_community_skins_hashtag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHashTag = getArguments().getString(ARG_HASH_TAG);
        // Created before InitUI because InitUI starts the first request, whose failure path posts
        // through this handler.
        guiThreadHandler = new Handler(Looper.getMainLooper());
        InitUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Order matters here. mContext must be set before InitGridView inflates the footer with it.
     * The grid and adapter must exist before RefreshDatas, so that checkLoadMore finds the footer
     * spinner and the reply has an adapter to fill.
     */
    private void InitUI() {
        mContext = this.getContext();

        if (getActivity() != null && getActivity() instanceof CommunityActivity) {
            ((CommunityActivity) getActivity()).setTitle(mHashTag);
        }

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        // A pull-down runs mRefreshListener, which reloads from the first page after a delay.
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        InitGridView();
        RefreshDatas();
    }

    /**
     * Builds the grid with a column count taken from Application, a loading footer and an adapter
     * over mItemList. It also attaches the scroll listener that drives paging.
     */
    private void InitGridView() {
        mGridView = (GridViewWithHeaderAndFooter) this.getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);
        int columnCount = Application.getColumnCount(getContext());
        mGridView.setNumColumns(columnCount);
        View footer = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null);
        mFooterLoadingView = (AVLoadingIndicatorView) footer.findViewById(R.id.load_more_progress);
        float height = this.getResources().getDimension(R.dimen.load_more_height_big);
        // Sets the footer to full width and load_more_height_big tall, so the spinner has room
        // below the last row.
        footer.findViewById(R.id.footer).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height));
        // Passing false makes the footer unselectable, so it does not act like a skin cell.
        mGridView.addFooterView(footer, null, false);
        mItemList = new ArrayList<HashMap>();
        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, columnCount);
        mGridView.setAdapter(mGridViewAdapter);
        // This one listener both enables swipe-to-refresh only at the top and fetches the next
        // page at the bottom.
        mGridView.setOnScrollListener(mScrollDownListener);
    }

    /**
     * Inserts at most one ad row per call among the newest 30 rows of mItemList, then gives the
     * adapter a copy of the list. Example: a first page of 30 skins gets an ad at some index from
     * 0 to 29, which makes the size 31. A second page of 30 brings the size to 61, so the window
     * starts at 31. The old index is at most 29, which is not above 31, so a new ad goes somewhere
     * from 31 to 60.
     */
    private void checkNativeAds() {
        // PRO builds never get ads; the list is only republished as it is.
        if (Constants.PRO_VERSION) {
            if (mGridViewAdapter != null) {
                ArrayList tempList = new ArrayList();
                tempList.addAll(mItemList);
                mGridViewAdapter.set(tempList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            return;
        }
        // With no rows there is nothing to place an ad next to. Nothing is republished either.
        if (mItemList == null || mItemList.size() == 0)
            return;

        // The previous ad already lies inside the newest-30 window, so normally no second ad is
        // added to it.
        if (lastAdInsertedIdx > mItemList.size() - 30) {
            // Exactly 30 rows is treated as a fresh first page, so the old index (possibly left
            // from before a refresh) is forgotten and insertion goes ahead.
            if (mItemList.size() == 30)
                lastAdInsertedIdx = -1;
            else {
                if (lastAdInsertedIdx >= 0) {
                    // Below 30 rows, an existing row whose TYPE is "ADS" ends the call without
                    // republishing. The adapter already received a copy from
                    // RefreshCommunitySkinList.
                    if (mItemList.size() < 30) {
                        for (Object obj : mItemList) {
                            if (obj instanceof HashMap) {
                                HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
                                if (hashMap.containsKey("TYPE") && hashMap.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                    Logger.W(Logger.getTag(), "Ads Inserted at pass because exist checked ");
                                    return;
                                }
                            }
                        }
                    }
                    // No ad row was found, or the list has 30 or more rows; the copy is
                    // republished unchanged and no ad is added.
                    if (mGridViewAdapter != null) {
                        ArrayList tempList = new ArrayList();
                        tempList.addAll(mItemList);
                        mGridViewAdapter.set(tempList);
                        mGridViewAdapter.notifyDataSetChanged();
                    }
                    Logger.W(Logger.getTag(), "Ads Inserted at pass because exist ");
                    return;
                }
            }
        }

        // A null result means AdsManager has no native ad to give; the list is still republished
        // so the new page appears.
        HashMap<String, Object> hashMap = AdsManager.instance().GetNativeAdsInfo();
        if (hashMap == null) {
            Logger.W(Logger.getTag(), "Ads empty..");
            if (mGridViewAdapter != null) {
                ArrayList tempList = new ArrayList();
                tempList.addAll(mItemList);
                mGridViewAdapter.set(tempList);
                mGridViewAdapter.notifyDataSetChanged();
            }
            return;
        }
        retryCount = 0;

        // A list of up to 30 rows counts as a first page, so any earlier insertion index no longer
        // applies.
        if (mItemList.size() > 0 && mItemList.size() <= 30)
            lastAdInsertedIdx = -1;
        // This picks the start of the last 30 items. With 60 items it is 30, so idx falls in
        // 30..59. With 45 items it is 15, so idx falls in 15..44. With 20 items it is -10, which
        // is clamped to 0.
        int insertSection = mItemList.size() - 30;

        insertSection = Math.max(0, insertSection);
        // Upper bound for the random offset: 30, or the whole size when there are fewer rows. With
        // 20 rows, nextInt(20) gives 0..19 and insertSection is 0.
        int lastPointer = Math.min(30, mItemList.size());

        // Seeded with the current time, so the ad position changes from one load to the next.
        Random random = new Random(System.currentTimeMillis());
        int idx = insertSection + random.nextInt(lastPointer);

        Logger.W(Logger.getTag(), "Ads Inserted at " + idx);

        // Keeps idx on an existing row, so add(idx, ...) inserts before that row instead of
        // appending.
        if (mItemList.size() <= idx) {
            idx = mItemList.size() - 1;
        }
        // On a short first page, the ad is kept within the first screen: columns × 3 rows in
        // portrait, or × 2 in landscape. Example: 3 columns in portrait gives maxPosition 9, so an
        // idx of 14 on a 20-row list is redrawn from 0..8.
        if (mItemList.size() <= 30) {
            int maxPosition = Application.getColumnCount(getContext()) * (Application.isLandscape(mContext) ? 2 : 3);
            if (idx > maxPosition) {
                idx = new Random(System.currentTimeMillis()).nextInt(Math.min(maxPosition, mItemList.size()));
            }
        }
        Logger.W(Logger.getTag(), "Ads Inserted at " + idx + " total : " + mItemList.size() + " : " + lastAdInsertedIdx);
        // Insertion shifts every later row down by one. getView and actionItemClicked read the
        // "TYPE" key of every row, so the ad map placed here must carry one.
        mItemList.add(idx, hashMap);
        lastAdInsertedIdx = idx;
        if (mGridViewAdapter != null) {
            ArrayList tempList = new ArrayList();
            tempList.addAll(mItemList);
            mGridViewAdapter.set(tempList);
            mGridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps mFilter to a filter type and requests the next page for mHashTag with the current
     * cursor on a new thread. On success, the rows are appended and then published; on failure,
     * only the spinners are stopped.
     */
    private void RefreshDatas() {
        // The footer spinner is shown before the request. It is hidden in checkEmptyResult after
        // a successful reply has been applied, or right away when the request fails.
        checkLoadMore(true);

        Thread connectThread = new Thread() {

            public void run() {
                // The filter mapping is: null gives 0, a label starting with "128" gives 128, and
                // any other label gives 64. So "128 x 128" becomes 128 and "64 x 64" becomes 64.
                int filterType = 0;
                if (mFilter != null) {
                    if (mFilter.startsWith("128")) {
                        filterType = 128;
                    } else {
                        filterType = 64;
                    }
                }
                NetworkManager.instance().GetCommunitySkins(null, mHashTag, NetworkManager.COMM_TYPE.HASHTAG, filterType, mFrontCursor, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean isSuccess, JSONObject jsonData) {
                        if (isSuccess == false) {
                            // The alert is raised directly in the callback; only the view updates
                            // below are posted to the main thread.
                            CommUtils.MakeNetworkAlert(getContext(), jsonData);
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Ends a swipe-refresh spinner, if one is running, and hides
                                    // the footer, so a failed request leaves no loading indicator.
                                    if (mRefresh.isRefreshing())
                                        mRefresh.setRefreshing(false);
                                    checkLoadMore(false);
                                }
                            });
                            return;
                        }
                        Logger.W(Logger.getTag(), "tagged Skin : " + jsonData);

                        // Parsing must append to mItemList before RefreshCommunitySkinList copies
                        // it. Otherwise the new page would not reach the adapter.
                        parsingCommunitySkinData(jsonData);
                        RefreshCommunitySkinList();
                    }
                });
            }
        };
        connectThread.start();
    }

    /**
     * Appends one row per entry of the reply's "data" array and advances the paging cursor. If any
     * entry is missing a required field, the getX call throws. The catch then keeps the rows
     * already appended but skips the cursor update, so mFrontCursor and mLoadMore keep their
     * previous values.
     */
    private void parsingCommunitySkinData(JSONObject skinData) {
        try {
            JSONArray jsArray = skinData.optJSONArray("data");

            for (int i = 0; i < jsArray.length(); i++) {
                JSONObject object = jsArray.getJSONObject(i);
                HashMap<String, Object> table = new HashMap<>();
                boolean hasAlex = object.getBoolean("arm3px");
                String path = object.getString("url");
                int likes = object.getInt("likes");
                int comments = object.getInt("comments");
                String id = object.getString("id");
                String name = object.getString("title");

                table.put("ID", id);
                // The arm3px flag picks the model type. The type is later passed to
                // BitmapUtils.MakeThumbnailImage through the postprocessor.
                table.put("TYPE", hasAlex ? "ALEX" : "STEVE");
                table.put("URL", path);
                table.put("LIKES", likes);
                table.put("COMMENTS", comments);
                table.put("TITLE", name);

                mItemList.add(table);
            }

            // 다음 커서 가져오기... 가져온 커서가 공백이면 다음 페이지는 없음.
            String cursor = skinData.optString("cursor");
            // A missing "cursor" key also reads as "" from optString, so it ends paging the same
            // way.
            if (cursor != null && cursor.length() == 0)
                cursor = null;
            mFrontCursor = cursor;

            // With no next cursor, the scroll listener stops requesting pages until a refresh or
            // filter change.
            mLoadMore = (mFrontCursor != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter that holds its own copy of the rows, set through set(). It binds skin cells through
     * a ViewHolder and builds ad cells per ad provider.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        private int mPopularBgColor1;
        private int mPopularBgColor1Sub;
        private int mPopularBgColor2;
        private int mPopularBgColor2Sub;
        private int mPopularBgColor3;
        private int mPopularBgColor3Sub;
        private int mDefaultBgColor;
        private int mDefaultBgColorSub;
        private int mColumnCount;
        private int scaledDraweeViewSize;
        RelativeLayout.LayoutParams mDefaultImageParams;

        public void refreshDatas(List<?> items) {
            getItems().clear();
            this.set(items);
            this.notifyDataSetChanged();
        }

        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);

            // Each cell is sized as screen width divided by columns; for example, 1080 px across 3
            // columns gives 360. It is used as the decode resize target, so full-size images are
            // not decoded.
            this.scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;

            mPopularBgColor1 = ContextCompat.getColor(context, R.color.light_khaki);
            mPopularBgColor1Sub = ContextCompat.getColor(context, R.color.light_sage);
            mPopularBgColor2 = ContextCompat.getColor(context, R.color.light_sage_four);
            mPopularBgColor2Sub = ContextCompat.getColor(context, R.color.light_sage_two);
            mPopularBgColor3 = ContextCompat.getColor(context, R.color.light_sage_three);
            mPopularBgColor3Sub = ContextCompat.getColor(context, R.color.beige_four);
            mDefaultBgColor = ContextCompat.getColor(context, R.color.white_five);
            mDefaultBgColorSub = ContextCompat.getColor(context, R.color.white_four);
            mColumnCount = columnCount;

            // A single 96 dp square with a 15 dp top margin, centred horizontally. This one params
            // object is shared by every skin image.
            mDefaultImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // The row comes from the adapter's copy, not from mItemList, so it matches what the
            // grid is currently showing.
            final HashMap item = (HashMap) getItem(position);
            // Rows flagged for AdMob, StartApp or InMobi get their view from AdsManager. Any other
            // ad row, including one flagged FACEBOOK_NATIVE, is built here from item_skin.
            if (item.get("TYPE").toString().equals("ADS")) {
                // The flag values are cast to boolean, so each one must be stored as a Boolean.
                if (item.containsKey("ADMOB_NATIVE") && (boolean) item.get("ADMOB_NATIVE")) {
                    return AdsManager.instance().populateAdmobNativeView(0, parent, item.get("ADMOB_ITEM"));
                } else if (item.containsKey("STARTAPP_NATIVE") && (boolean) item.get("STARTAPP_NATIVE")) {
                    return AdsManager.instance().populateStartAppNativeView(0, parent, item.get("STARTAPP_ITEM"));
                } else if (item.containsKey("INMOBI_NATIVE") && (boolean) item.get("INMOBI_NATIVE")) {
                    return AdsManager.instance().populateInmobiNativeView(0, parent, item.get("INMOBI_ITEM"));
                } else {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The fallback ad cell is always inflated fresh and gets no ViewHolder tag. If
                    // it is later recycled for a skin row, it fails the tag check below and is
                    // inflated again.
                    convertView = inflater.inflate(R.layout.item_skin, parent, false);
                    SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.item_skin_image);
                    TextView textView = (TextView) convertView.findViewById(R.id.item_skin_text);
                    View topLayer = convertView.findViewById(R.id.top_layer);
                    ImageView checker = (ImageView) convertView.findViewById(R.id.item_skin_edit_checker);
                    LinearLayout commLayer = (LinearLayout) convertView.findViewById(R.id.item_skin_comm_layer);
                    commLayer.setVisibility(View.GONE);
                    checker.setVisibility(View.GONE);
                    AutofitTextView tvCta = (AutofitTextView) convertView.findViewById(R.id.ads_cta);
                    SimpleDraweeView ivAds = (SimpleDraweeView) convertView.findViewById(R.id.ads_img);
                    TextView sponsored = (TextView) convertView.findViewById(R.id.ads_sponsored);
                    tvCta.setVisibility(View.GONE);
                    ivAds.setVisibility(View.GONE);
                    sponsored.setVisibility(View.GONE);
                    View containerView = convertView.findViewById(R.id.container);

                    imageView.setImageURI(Uri.parse((String) item.get("URL")));
                    checker.setVisibility(View.GONE);
                    containerView.setBackgroundColor(mDefaultBgColor);
                    tvCta.setBackground(BitmapUtils.setTint(tvCta.getBackground(), Color.parseColor("#6acbde")));

                    // Facebook-flagged ads show the sponsored label and, when present, the choice
                    // icon. Other ads hide both.
                    if (item.containsKey("FACEBOOK_NATIVE") && (boolean) item.get("FACEBOOK_NATIVE")) {
                        if (item.containsKey("CTA")) {
                            tvCta.setVisibility(View.VISIBLE);
                            tvCta.setText((String) item.get("CTA"));
                        } else {
                            // INVISIBLE keeps the CTA's space in the layout, so ad cells keep the
                            // same height whether or not a CTA is present.
                            tvCta.setVisibility(View.INVISIBLE);
                        }

                        if (item.containsKey("CHOICE_ICON")) {
                            ivAds.setVisibility(View.VISIBLE);
                            ivAds.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                        } else {
                            ivAds.setVisibility(View.GONE);
                        }
                        sponsored.setVisibility(View.VISIBLE);
                    } else {
                        sponsored.setVisibility(View.GONE);
                        if (item.containsKey("CTA")) {
                            tvCta.setVisibility(View.VISIBLE);
                            tvCta.setText(String.valueOf(item.get("CTA")));
                            // An empty CTA string hides the button but keeps its space.
                            if (tvCta.getText().length() == 0)
                                tvCta.setVisibility(View.INVISIBLE);
                        } else {
                            tvCta.setVisibility(View.INVISIBLE);
                        }
                        ivAds.setVisibility(View.GONE);
                    }

                    if (item.containsKey("TITLE")) {
                        textView.setText((String) item.get("TITLE"));
                    } else {
                        textView.setText(null);
                    }
                    commLayer.setVisibility(View.GONE);
                    return convertView;
                }
            }

            ViewHolder holder;
            // Reuses a recycled view only if it carries a ViewHolder; ad cells and new views are
            // inflated here.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.item_skin, parent, false);

                holder = new ViewHolder();
                holder.image = (SimpleDraweeView) convertView.findViewById(R.id.item_skin_image);
                holder.title = (TextView) convertView.findViewById(R.id.item_skin_text);
                holder.checker = (ImageView) convertView.findViewById(R.id.item_skin_edit_checker);
                holder.commLayer = (LinearLayout) convertView.findViewById(R.id.item_skin_comm_layer);
                holder.like = (AutofitTextView) convertView.findViewById(R.id.item_skin_like_count);
                holder.comment = (AutofitTextView) convertView.findViewById(R.id.item_skin_comment_count);
                // Comment counts, the edit checker and the ad widgets start hidden; the bind code
                // below shows only what a skin row needs.
                holder.commLayer.setVisibility(View.GONE);
                holder.checker.setVisibility(View.GONE);
                holder.tvCta = (AutofitTextView) convertView.findViewById(R.id.ads_cta);
                holder.ivAds = (SimpleDraweeView) convertView.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) convertView.findViewById(R.id.ads_sponsored);
                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);
                holder.adsSponsored.setVisibility(View.GONE);
                holder.container = convertView.findViewById(R.id.container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The adapter's copy can be longer than mItemList. For example, a refresh clears
            // mItemList before the new page is published. Such positions return the view without
            // binding, so the cell keeps whatever it showed before.
            if (mItemList.size() <= position) {
                return convertView;
            }

            SimpleDraweeView imageView = holder.image;
            TextView textView = holder.title;
            holder.commLayer.setVisibility(View.VISIBLE);
            // On API levels below Lollipop, the title view also carries the row map as its tag.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                textView.setTag(item);
            holder.container.setBackgroundColor(mDefaultBgColor);
            holder.commLayer.setBackgroundColor(mDefaultBgColorSub);
            holder.adsSponsored.setVisibility(View.GONE);
            holder.tvCta.setVisibility(View.GONE);
            holder.ivAds.setVisibility(View.GONE);
            // The listener is set again on every bind, so a recycled cell always opens the row it
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionItemClicked(item);
                }
            });
            // Resets the size and placement of the image view, since the same view may be reused
            // for different rows.
            imageView.setLayoutParams(mDefaultImageParams);
            // A "PATH" key takes precedence over "URL". Rows parsed in this class carry only
            // "URL", and a row without "TYPE" is drawn as "STEVE".
            if (item.containsKey("PATH")) {
                setImageWithInfo(imageView, item, item.get("PATH").toString(), item.get("TYPE").toString());
            } else if (item.containsKey("URL")) {
                if (item.containsKey("TYPE")) {
                    setImageWithInfo(imageView, item, item.get("URL").toString(), item.get("TYPE").toString());
                } else {
                    setImageWithInfo(imageView, item, item.get("URL").toString(), "STEVE");
                }
            }

            if (item.containsKey("TITLE")) {
                // Only "<" is escaped, so markup in a title shows as text. Entities such as &amp;
                // are still decoded by fromHtml.
                textView.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
            } else {
                textView.setText("");
            }
            if (item.containsKey("COMMENTS")) {
                // The counts are cast to int, so they must be stored as Integers, as
                // parsingCommunitySkinData does.
                holder.comment.setText(CommUtils.getCountString((int) item.get("COMMENTS"), true));
            }
            if (item.containsKey("LIKES")) {
                holder.like.setText(CommUtils.getCountString((int) item.get("LIKES"), true));
            }
            return convertView;
        }

        /**
         * Sets the URI first, then replaces the controller with one whose request has the
         * postprocessor and a square resize to the cell width. Passing the old controller lets
         * Fresco reuse it when the cell is recycled.
         */
        private void setImageWithInfo(SimpleDraweeView holderImageView, HashMap<String, Object> item, String path, String type) {
            Uri uri = Uri.parse(path);
            holderImageView.setImageURI(uri);
            // The postprocessor's cache key is the URL string alone.
            OperationPostprocessor postprocessor = new OperationPostprocessor(type, uri.toString());
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                    .build();
            holderImageView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(holderImageView.getController()).build());
            holderImageView.setTag(item);
        }

        /**
         * Fresco postprocessor that turns a downloaded skin image into a square thumbnail with a
         * shadow, drawn for the given model type.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String key;
            private String type;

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
                // Giving a non-null cache key lets Fresco cache the postprocessed bitmap under
                // that key.
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                // The output side is max(99, 33 × density). Examples: density 2.0 gives 66, which
                // rises to 99; density 3.0 gives 99; density 4.0 gives 132.
                int destinationWidth = 99; // min
                int requireSize = (int) (33 * ResolutionUtils.getDensity(getContext()));
                destinationWidth = requireSize >= destinationWidth ? requireSize : destinationWidth;

                Bitmap thumbBitmap = BitmapUtils.MakeThumbnailImage(sourceBitmap, type, true, true);
                // Scaling with filtering turned off avoids bilinear blending, so each thumbnail
                // pixel takes the value of one source pixel.
                thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, destinationWidth, destinationWidth, false);

                Bitmap shadowBitmap = BitmapUtils.addShadow(thumbBitmap, thumbBitmap.getHeight(), thumbBitmap.getWidth(), Color.GRAY, 1, 1.0f, 1.0f);

                // The shadowed result is copied into a bitmap taken from Fresco's factory, so the
                // returned bitmap is one that the pipeline manages and releases.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(
                        shadowBitmap.getWidth(), shadowBitmap.getHeight());
                try {
                    Bitmap destBitmap = bitmapRef.get();
                    destBitmap.setHasAlpha(true);
                    for (int x = 0; x < shadowBitmap.getWidth(); x++) {
                        for (int y = 0; y < shadowBitmap.getHeight(); y++) {
                            destBitmap.setPixel(x, y, shadowBitmap.getPixel(x, y));
                        }
                    }
                    // cloneOrNull hands the caller its own reference; the finally block then
                    // closes the local one, leaving only the clone open.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }
    }

    /**
     * Waits 1000 ms, then drops the cursor, end-of-list marker and rows, and requests the first
     * page again. The adapter keeps showing its old copy until the new reply is published.
     * lastAdInsertedIdx is left as it is; checkNativeAds forgets it once the list holds 30 rows or
     * fewer.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFrontCursor = null;
                    mPreLast = 0;
                    if (mItemList != null) {
                        mItemList.clear();
                    } else {
                        mItemList = new ArrayList<>();
                    }
                    RefreshDatas();
                }
            }, 1000);
        }
    };

    private AbsListView.OnScrollListener mScrollDownListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Scroll해서 끝까지 오면 데이터를 더 가져온다.
            if (view.getChildAt(0) != null) {
                // Swipe-to-refresh is enabled only when the first row is at the top and not
                // scrolled partly out of view, so a pull mid-list scrolls the grid instead of
                // refreshing.
                mRefresh.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
            }

            final int lastItem = firstVisibleItem + visibleItemCount;
            // Fires whenever the last item is on screen. The mPreLast check lets each total count
            // trigger one fetch: repeated scroll events at the same count are ignored, and a new
            // fetch happens only after a page makes the list grow.
            if (lastItem == totalItemCount) {
                if (mPreLast != lastItem) { //to avoid multiple calls for last item
                    Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore);
                    if (mLoadMore) {
                        RefreshDatas();
                    }
                    mPreLast = lastItem;
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap itemView = mItemList.get(position);
            if (itemView != null && !itemView.get("TYPE").toString().equals("ADS")) {
                if (getActivity() instanceof MainActivity) {
                    ViewerSkinsFragment viewerSkinsFragment = ViewerSkinsFragment.newInstance(itemView, "FROM_COMMUNITY", false);
                    ((MainActivity) getActivity()).AddSubFragment(viewerSkinsFragment);
                } else {
                    Intent intent = new Intent(getActivity(), ViewerActivity.class);
                    intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                    String path = (String) itemView.get("URL");
                    String type = (String) itemView.get("TYPE");
                    String name = (String) itemView.get("TITLE");
                    String skinId = (String) itemView.get("ID");
                    intent.putExtra("EXTRA_IMAGE_PATH", path);
                    intent.putExtra("EXTRA_TYPE", type);
                    intent.putExtra("EXTRA_TITLE", name);
                    intent.putExtra("EXTRA_SKIN_ID", skinId);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Publishes mItemList to the adapter on the UI thread, but only while an activity is attached.
     * A reply that arrives after detach is still appended to mItemList but is not shown.
     */
    private void RefreshCommunitySkinList() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGridViewAdapter != null) {
                        ArrayList tempList = new ArrayList();
                        tempList.addAll(mItemList);
                        mGridViewAdapter.set(tempList);
                        // Publishing before checkNativeAds puts the new page on screen even when
                        // no ad is added. The ad step may then republish a copy with the ad in it.
                        mGridViewAdapter.notifyDataSetChanged();
                        if (mRefresh.isRefreshing())
                            mRefresh.setRefreshing(false);

                        if(!Constants.PRO_VERSION) {
                            checkNativeAds();
                        }
                        // Runs last, so the empty message and the footer spinner reflect the final
                        // list, ads included.
                        checkEmptyResult();
                    }
                }
            });
        }
    }

    /**
     * Shows the empty-result message when there are no rows, or only one row and that row has an
     * "ADS" key. In the one-row case the row is removed and an empty copy is published, so no lone
     * ad is left in the grid. The footer spinner is always hidden at the end.
     */
    private void checkEmptyResult() {
        if (getView() == null)
            return;
        Logger.W(Logger.getTag(), "Empty Check.. " + (mItemList == null ? "NULL" :
                mItemList.size()));
        if (mItemList != null && (mItemList.size() == 0 || (mItemList.size() == 1 && mItemList.get(0).containsKey("ADS")))) {
            TextView tv = (TextView) getView().findViewById(R.id.empty_result_message);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.empty_result_skins));
            if (mItemList.size() == 1) {
                mItemList.clear();
                if (mGridViewAdapter != null) {
                    ArrayList tempList = new ArrayList();
                    tempList.addAll(mItemList);
                    mGridViewAdapter.set(tempList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        } else if (getView() != null) {
            getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
        }
        checkLoadMore(false);
    }

    /**
     * Shows the footer spinner when bLoading is set and hides it otherwise. It changes visibility
     * only when the state differs, and does nothing before InitGridView has created the footer.
     */
    private void checkLoadMore(boolean bLoading) {
        if (mFooterLoadingView == null)
            return;
        if (!bLoading && mFooterLoadingView.getVisibility() != View.GONE) {
            mFooterLoadingView.setVisibility(View.GONE);
        } else if (bLoading && mFooterLoadingView.getVisibility() != View.VISIBLE) {
            mFooterLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ad rows ignore taps. Under CommunityReportSkinListActivity, the chosen row map is handed
     * back to that activity; in any other host, the skin opens in the viewer.
     */
    protected void actionItemClicked(Map selectedSkin) {
        if (selectedSkin.get("TYPE").toString().equals("ADS")) {
            Logger.W(Logger.getTag(), "Clicked.. Ads");
            return;
        }
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            ((CommunityReportSkinListActivity) getActivity()).returnSkinResult(selectedSkin);
        } else {
            OpenViewer(selectedSkin);
        }
    }

    /**
     * Picks how to show the viewer from the host activity: attachFragment in CommunityActivity,
     * AddSubFragment in MainActivity, otherwise a new ViewerActivity. The activity path passes
     * "URL", "TYPE", "TITLE" and "ID" as String extras, so those values must be Strings.
     */
    private void OpenViewer(Map itemView) {
        if (getActivity() instanceof CommunityActivity) {
            ViewerSkinsFragment viewerSkinsFragment = ViewerSkinsFragment.newInstance(itemView, "FROM_COMMUNITY", false);
            ((CommunityActivity) getActivity()).attachFragment(viewerSkinsFragment);
        } else if (getActivity() instanceof MainActivity) {
            ViewerSkinsFragment viewerSkinsFragment = ViewerSkinsFragment.newInstance(itemView, "FROM_COMMUNITY", false);
            ((MainActivity) getActivity()).AddSubFragment(viewerSkinsFragment);
        } else {
            Intent intent = new Intent(getActivity(), ViewerActivity.class);
            intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
            String path = (String) itemView.get("URL");
            String type = (String) itemView.get("TYPE");
            String name = (String) itemView.get("TITLE");
            String skinId = (String) itemView.get("ID");
            intent.putExtra("EXTRA_IMAGE_PATH", path);
            intent.putExtra("EXTRA_TYPE", type);
            intent.putExtra("EXTRA_TITLE", name);
            intent.putExtra("EXTRA_SKIN_ID", skinId);
            startActivity(intent);
        }
    }

    /**
     * Child views of one skin cell, looked up once when the cell is inflated and stored as the
     * cell's tag.
     */
    private class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public AutofitTextView comment, like;
        public ImageView checker;
        public LinearLayout commLayer;
        public View container;
        public AutofitTextView tvCta;
        public TextView adsSponsored;
        public SimpleDraweeView ivAds;
    }

    /**
     * Offers three choices. The first clears the filter; the others store their label, which
     * RefreshDatas maps to 64 or 128. Picking any entry, even the current one, resets paging and
     * reloads. mContext must already be set by InitUI when this is called.
     */
    public void openFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final String[] items = new String[]{
                "All Skins",
                "64 x 64",
                "128 x 128"
        };
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.item_default) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getLayoutInflater here resolves to the enclosing Fragment's inflater. Each row
                // is inflated fresh, without reusing convertView.
                View view = getLayoutInflater().inflate(R.layout.item_default, null, true);
                TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(items[position]);
                textView.setTextColor(Color.parseColor("#858585"));
                textView.setBackgroundColor(Color.parseColor("#ffffff"));
                // The active choice is highlighted: row 0 when no filter is set, otherwise the row
                // whose label matches mFilter.
                if (mFilter == null) {
                    if (position == 0) {
                        textView.setTextColor(Color.parseColor("#88c249"));
                        textView.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    }
                } else if (mFilter.equalsIgnoreCase(items[position])) {
                    textView.setTextColor(Color.parseColor("#88c249"));
                    textView.setBackgroundColor(Color.parseColor("#f1f1f1"));
                }
                return view;
            }
        };
        // The adapter was created without a list, so the labels are added here. The dialog reads
        // its row count from the adapter, and getView reads labels from items.
        arrayAdapter.addAll(items);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mFilter = null;
                } else {
                    mFilter = arrayAdapter.getItem(which);
                }
                // Tells MainActivity whether a filter is now active, so it can update its menu.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateCommunityChildMenu(mFilter != null);
                }
                mFrontCursor = null;
                mPreLast = 0;
                if (mItemList != null) {
                    mItemList.clear();
                } else {
                    mItemList = new ArrayList<>();
                }
                RefreshDatas();
            }
        });
        builder.show();
    }

    /**
     * Returns null when all skins are shown; otherwise returns the chosen size label.
     */
    public String getFilter() {
        return mFilter;
    }
}
