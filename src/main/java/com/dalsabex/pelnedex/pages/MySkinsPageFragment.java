/*
 * Shows one page of a four-page skin screen. Page 0 is the local wardrobe read from the database,
 * pages 1 and 2 are community skins the user shared or liked, and page 3 is the user's activity
 * feed. Every page keeps its items in mItemList, which backs either a draggable skin grid or an
 * activity list. Community pages fetch their items page by page with a cursor on worker threads,
 * then parse and rebind through guiThreadHandler. Outside pro builds, checkNativeAds splices an ad
 * map from AdsManager into mItemList at a random early index. The wardrobe grid also has an edit
 * mode with multi-select, drag reordering saved as sequence numbers, copy, delete and rename.
 */
package com.dalsabex.pelnedex.pages;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.navdrawer.MySkinsFragment;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BackupUtils;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerConstants;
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
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import me.grantland.widget.AutofitTextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance backs one pager page. onViewCreated uses the page to decide whether it shows a
 * draggable skin grid or an activity list, and all of the page's state lives in the fields below.
 */
public class MySkinsPageFragment extends Fragment {
    /**
     * Page position supplied through setType. It is read only when the host is
     * CommunityReportSkinListActivity, where it replaces the pager position taken from the
     * arguments.
     */
    private int mType;
    private DynamicGridView mGridView;
    private SkinGridAdapter mGridViewAdapter;
    private AdsManager mAds;

    /**
     * Mirrors the last setMenuVisibility value, so it is true only while this page is the current
     * one. Ad rows register their view with AdsManager only while it is true.
     */
    private boolean bVisiblePage;
    /**
     * Becomes true once AdsManager reports a successful load. Until then checkNativeAds just
     * rebinds the adapters without inserting an ad.
     */
    private boolean bLoadedNativeAds;

    /**
     * Set from BackupUtils.restoreWardrobe and cleared when a migration finishes. While it is
     * true, migrateFromFileIfExist keeps moving wardrobe entries from preferences into the
     * database.
     */
    private boolean bNeedMigrate;
    /**
     * Stops a second migration from starting while one is running, including the background one
     * from migrateOnThread, whose completion post clears it when the grid adapter exists.
     */
    private boolean bMigrateProcessing = false;

    /**
     * Created in InitUI on the thread that runs onViewCreated, the main thread, so every post
     * through it runs there. Worker threads and network callbacks use it to reach the views.
     */
    private Handler guiThreadHandler;
    /**
     * Page index 0 to 3. It decides the view type in onViewCreated and the empty-result message,
     * and only page 0 reacts directly to the ad-load callback.
     */
    private int mPagePosition;
    /**
     * Cursor returned by the last community fetch and sent with the next one. Null asks for the
     * first page, and a pull refresh resets it to null.
     */
    private String mFrontCursor;

    private SwipeRefreshLayout mRefresh;
    /**
     * Backing list for whichever adapter this page owns: skin maps for the grid or activity maps
     * for the list, plus any ad map spliced in by checkNativeAds. Keys such as TYPE, TITLE, URL
     * and ID are shared by the parsers, the adapters and the click handlers.
     */
    private ArrayList<HashMap> mItemList;

    /**
     * True when the last community response carried a non-empty cursor. The scroll listener
     * fetches the next page only while it is true.
     */
    private boolean mLoadMore;
    /**
     * Item count at which the scroll listener last reached the bottom. Comparing against it keeps
     * one bottom position from fetching more than once.
     */
    private int mPreLast;
    private ListView mListView;
    private ActivitiesListAdapter mListViewAdapter;

    // View type Wardrobe, Shared, liked, activity
    private int mSkinViewType;
    /**
     * Values stored in mSkinViewType. The community type constants below further split the
     * community and activity pages by which request RefreshDatas sends.
     */
    private static final int VIEW_TYPE_OWNED = 0;
    private static final int VIEW_TYPE_COMMUNITY = 2;
    private static final int VIEW_TYPE_ACTIVITIES = 3;

    // Community Type profile, like, activity
    private int mCommunityType;
    /**
     * Choose the request in RefreshDatas: the user's own shared skins, the skins the user liked,
     * or the activity feed.
     */
    private static final int COMMUNITY_TYPE_PROFILE = 0;
    private static final int COMMUNITY_TYPE_LIKE = 1;
    private static final int COMMUNITY_TYPE_ACTIVITIES = 2;

    // For wardrobe edit
    private ArrayList<Object> mSelectedPages;
    /**
     * Start and end grid positions of the latest drag. The move they describe is applied to
     * mItemList when the next drag starts or when editing stops; equal values mean no move is
     * pending.
     */
    private int mWardrobeMoveStartIdx;
    private int mWardrobeMoveEndIdx;

    // For native ads
    private int adsInsertedIdx = -1;
    /**
     * Counts the delayed re-checks made while AdsManager has no ad ready. It is capped at three
     * and resets once an ad arrives. adsInsertedIdx above stays -1 until the first ad is placed.
     */
    private int retryCount = 0;
    /**
     * Worker thread of the newest community fetch. Callbacks from an older thread compare
     * themselves against it and drop their result.
     */
    private Thread mRefreshThread;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_page_myskins, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inside the report activity the page position comes from mType, so setType has to be
        // called before the view is created. Elsewhere the pager stores the position in the
        // fragment arguments.
        if(getActivity() instanceof CommunityReportSkinListActivity){
            mPagePosition = mType;
            Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments());
        }else {
            mPagePosition = FragmentPagerItem.getPosition(getArguments());
        }

        // Maps the position to view and request type; for example, position 2 gives a community
        // grid that loads liked skins. A position outside 0 to 3 leaves both fields at 0, which is
        // the wardrobe grid.
        switch (mPagePosition) {
            case 0: mSkinViewType = VIEW_TYPE_OWNED; break;

            case 1: mSkinViewType = VIEW_TYPE_COMMUNITY;
                    mCommunityType = COMMUNITY_TYPE_PROFILE; break;
            case 2: mSkinViewType = VIEW_TYPE_COMMUNITY;
                    mCommunityType = COMMUNITY_TYPE_LIKE; break;
            case 3: mSkinViewType = VIEW_TYPE_ACTIVITIES;
                    mCommunityType = COMMUNITY_TYPE_ACTIVITIES; break;
        }

        // InitUI reads mSkinViewType, so the switch above has to run first.
        InitUI();

        // In the report activity the first fetch starts here, rather than when setMenuVisibility
        // marks the page visible.
        if(getActivity() instanceof CommunityReportSkinListActivity) {
            RefreshDatas();
        }
    }

    public void setType(int type) { mType = type; }

    /**
     * Views of one grid cell, kept as the row's tag so a recycled row is rebound without looking
     * its children up again.
     */
    private class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;

        // Wardrobe
        public ImageView check;

        // For community
        public LinearLayout commLayer;
        // like
        public AutofitTextView like;
        // comment
        public AutofitTextView comment;

        // For ads
        public AutofitTextView tvCta;
        public SimpleDraweeView ivAds;
        public TextView adsSponsored;

        public View container;
    }

    /**
     * Same role for one row of the activity list, including the native-ad views that stay hidden
     * on ordinary rows.
     */
    private class ListViewHolder {
        public SimpleDraweeView ivAvatar;
        public SimpleDraweeView ivSkin;
        public ImageButton btnFollow;
        public TextView tvActivities;

        public View adsLayer;
        public AutofitTextView adsCta;
        public SimpleDraweeView adsIcon;
        public TextView adsSponsored;
    }

    // Insert native ads into the item list and refresh adapters, deferred while editing
    private void checkNativeAds() {
        // While the grid is being edited, the list is left untouched and bReloadAds records the
        // request. stopEditing runs this method again once editing ends.
        if(mGridView != null && mGridView.isEditMode()){
            bReloadAds = true;
        }else{
            // Pro builds never insert an ad and only rebind the adapters.
            if (Constants.PRO_VERSION) {
                if(mGridViewAdapter != null) {
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
                if (mListViewAdapter != null) mListViewAdapter.notifyDataSetChanged();
            } else {
                // Before AdsManager has reported a successful load there is no ad to insert, so
                // the adapters are just rebound.
                if (!bLoadedNativeAds) {
                    if (mGridViewAdapter != null) {
                        mGridViewAdapter.set(mItemList);
                        mGridViewAdapter.notifyDataSetChanged();
                    }
                    if(mListViewAdapter != null) mListViewAdapter.notifyDataSetChanged();
                } else {
                    HashMap adsInfo = mAds.GetNativeAdsInfo();

                    Logger.W(Logger.getTag(), mPagePosition + "] Native Ads info : " + ((adsInfo == null) ? false : true) + ", " + adsInsertedIdx);
                    // No ad is ready yet, so the check runs again after one second, up to three
                    // times in total. Each re-check that still finds none schedules the next, and
                    // the chain stops once the fragment has no context. retryCount returns to 0
                    // only when an ad is found.
                    if (adsInfo == null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(retryCount < 3) {
                                    retryCount++;
                                    if(getContext() != null)
                                        checkNativeAds();
                                }
                            }
                        }, 1000);

                        // ReRefresh both View
                        if(retryCount == 0) {
                            // Only the first attempt of a chain, while retryCount is still 0,
                            // rebinds the adapters at once, so freshly loaded data shows without
                            // waiting for the ad.
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mGridViewAdapter != null) {
                                        mGridViewAdapter.set(mItemList);
                                        mGridViewAdapter.notifyDataSetChanged();
                                    }
                                    if (mListViewAdapter != null) mListViewAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        retryCount = 0;
                        // An ad has been placed before and the list may since have been refilled,
                        // so the ad is put back or moved rather than placed from scratch.
                        if(adsInsertedIdx >= 0) {
                            if(mGridViewAdapter != null) {
                                try {
                                    // contains compares maps by content, as HashMap.equals does.
                                    // If the ad is missing and the slot at adsInsertedIdx does not
                                    // already hold an ADS entry, the ad goes back into that slot.
                                    // If the ad is still present, it is removed and reinserted at
                                    // a random position in the first row. If it is missing but the
                                    // slot already holds an ADS entry, nothing is inserted.
                                    Map info = mItemList.get(adsInsertedIdx);
                                    if(!mItemList.contains(adsInfo)
                                            && (!info.containsKey("TYPE")
                                            || !info.get("TYPE").equals("ADS"))) {
                                        mItemList.add(adsInsertedIdx, adsInfo);
                                    }else if(mItemList.contains(adsInfo)) {
                                        mItemList.remove(adsInfo);
                                        // Random slot within the first row. With 4 columns and 10
                                        // remaining items, randomMax is 4 and the ad lands at
                                        // index 0 to 3; with 2 remaining items it lands at 0 or 1.
                                        int rowSkinCount = Application.getColumnCount(getContext());
                                        int randomMax = (mItemList.size() > 0) ? Math.min(rowSkinCount, mItemList.size()) : 1;
                                        adsInsertedIdx = new Random(System.currentTimeMillis()).nextInt(randomMax);
                                        mItemList.add(adsInsertedIdx, adsInfo);
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    // The list has become shorter than adsInsertedIdx, for example
                                    // after a pull refresh emptied it. Nothing is inserted on this
                                    // pass, and the next pass starts from slot 0.
                                    adsInsertedIdx = 0;
                                }
                                mGridViewAdapter.set(mItemList);
                                mGridViewAdapter.notifyDataSetChanged();
                            }
                            // List pages have no grid adapter and take this branch instead, since
                            // only one of the two adapters exists for a page.
                            if(mListViewAdapter != null){
                                if(!mItemList.contains(adsInfo)) {
                                    // Clamping keeps add in range: a stored index of 5 with 3
                                    // items left inserts the ad at index 3, the end of the list.
                                    adsInsertedIdx = Math.min(adsInsertedIdx, mItemList.size());
                                    mItemList.add(adsInsertedIdx, adsInfo);
                                }else {
                                    mItemList.remove(adsInfo);
                                    int rowSkinCount = Application.getColumnCount(getContext());
                                    int randomMax = (mItemList.size() > 0) ? Math.min(rowSkinCount, mItemList.size()) : 1;
                                    adsInsertedIdx = new Random(System.currentTimeMillis()).nextInt(randomMax);
                                    mItemList.add(adsInsertedIdx, adsInfo);
                                }
                                Logger.W(Logger.getTag(), mPagePosition + "] Native Ads info List view: " + mItemList.size() + ", " + adsInsertedIdx);
                                mListViewAdapter.notifyDataSetChanged();
                            }
                        }else {
                            // First placement goes to a random index within the first three rows.
                            // With 4 columns and 20 items, randomMax is 12 and the ad lands at 0
                            // to 11. An empty list gives randomMax 1 and index 0, and with 5 items
                            // the ad lands at 0 to 4, never after the last item.
                            int rowSkinCount = Application.getColumnCount(getContext()) * 3;
                            int randomMax = (mItemList.size() > 0) ? Math.min(rowSkinCount, mItemList.size()) : 1;
                            adsInsertedIdx = new Random(System.currentTimeMillis()).nextInt(randomMax);
                            Logger.W(Logger.getTag(), "Ads Inserted at " + adsInsertedIdx);
                            mItemList.add(adsInsertedIdx, adsInfo);
                            if (mGridViewAdapter != null) {
                                mGridViewAdapter.set(mItemList);
                                mGridViewAdapter.notifyDataSetChanged();
                            }
                            if (mListViewAdapter != null) mListViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set when checkNativeAds is called during grid editing. stopEditing clears it and performs
     * the deferred check.
     */
    private boolean bReloadAds;

    /**
     * Each page has its own AdsManager, created in InitUI. A failed load changes nothing. On
     * success every page can insert ads, but only page 0 does so at once; the other pages insert
     * theirs on their next list refresh.
     */
    private AdsManager.Complete mCompleteLoadAds = new AdsManager.Complete() {
        @Override
        public void onComplete(boolean bSuccess) {
            if(bSuccess){
                Logger.W(Logger.getTag(), "Complete Load Ads " + bSuccess);
                bLoadedNativeAds = bSuccess;
                if(mPagePosition == 0)
                    checkNativeAds();
            }
        }
    };

    /**
     * The pager reports through this call which page is current, and the fragment uses it as its
     * visibility signal. bVisiblePage is kept for every page, but only community and activity
     * pages act on becoming visible, and only once a context exists.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        bVisiblePage = menuVisible;

        Logger.W(Logger.getTag(), "MySkinsPage Visible " + mPagePosition + ", " + bVisiblePage);
        if(bVisiblePage && getContext() != null && mSkinViewType != VIEW_TYPE_OWNED) {
            // The empty message is refreshed and the spinner shown before deciding whether to
            // fetch. disableRefresh clears the spinner again, either in the else branch below or
            // when the fetch ends.
            if(mRefresh != null) {
                checkEmptyResult();
                mRefresh.setRefreshing(true);
            }

            // A list that is empty, or holds only the lone ad map, counts as not loaded yet and is
            // fetched. The cursor is left as it is.
            if(mItemList == null || mItemList.size() == 0) {
                RefreshDatas();
            }else if(mItemList.size() == 1 && mItemList.get(0).containsKey("TYPE")
                    && mItemList.get(0).get("TYPE").equals("ADS")) {
                RefreshDatas();
            }else{
                // Data is already present, so the adapters are only rebound, letting ad rows pick
                // up the current visibility, and the spinner is stopped.
                Logger.W(Logger.getTag(), "!!! MySkinsPage Visible " + mPagePosition + ", " + mGridViewAdapter);
                if(mGridViewAdapter != null) {
                    mGridViewAdapter.set(mItemList);
                    mGridViewAdapter.notifyDataSetChanged();
                }
                if(mListViewAdapter != null) mListViewAdapter.notifyDataSetChanged();
                disableRefresh();
            }
        }
    }

    /**
     * SKIN_UPDATED is a shared static flag. The wardrobe page reloads from the database and clears
     * it, so only the first wardrobe page to resume after a change reloads.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(mSkinViewType == VIEW_TYPE_OWNED && ViewerConstants.SKIN_UPDATED){
            RefreshWardrobeList();
            ViewerConstants.SKIN_UPDATED = false;
            Logger.W(Logger.getTag(), "MySkinsPage Refreshed ");
        }
    }

    /**
     * Needs getView, so it runs from onViewCreated. The handler is created first because setup and
     * later callbacks post to it, and the edit bar starts hidden.
     */
    private void InitUI(){
        guiThreadHandler = new Handler();

        setEditMode(false);
        mRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        mRefresh.setNestedScrollingEnabled(false);

        // Show first login required
        if(mSkinViewType != VIEW_TYPE_OWNED && !NetworkManager.instance().isValidCommunityLogIn()){
            // Community pages without a valid login only show the login prompt. No grid, list,
            // adapter or ads are created, so later code finds those fields null.
            getView().findViewById(R.id.layout_community_login_first).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.layout_community_login_first).setVisibility(View.GONE);
            if(mSkinViewType == VIEW_TYPE_ACTIVITIES){
                // Only the activity page uses the list; wardrobe and community skin pages use the
                // grid.
                InitListView();
            }else {
                InitGridView();
            }
            // Ad loading starts only outside pro builds, and mAds stays null otherwise. The result
            // arrives in mCompleteLoadAds.
            if (!Constants.PRO_VERSION) {
                mAds = new AdsManager();
                mAds.LoadAds(getContext(), false, mCompleteLoadAds);
            }
        }
    }

    /**
     * Reloads one second after the pull. The wardrobe rereads the database, while community pages
     * drop the cursor and empty the list so the fetch starts again from the first page instead of
     * appending.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mSkinViewType == VIEW_TYPE_OWNED){
                        RefreshWardrobeList();
                    }else {
                        mFrontCursor = null;
                        if (mItemList != null) mItemList.clear();
                        else mItemList = new ArrayList<>();
                        RefreshDatas();
                    }
                }
            },1000);
        }
    };

    /**
     * Stops the spinner through a post to the main thread, so the network callbacks can call it
     * from whatever thread they run on. It does nothing before InitUI has created mRefresh.
     */
    private void disableRefresh(){
        if(mRefresh != null) {
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRefresh.isRefreshing())
                        mRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Appends one page of community skins to mItemList and stores the next cursor. The try covers
     * the whole loop, so a field missing from any item ends parsing there: the later items are
     * dropped, and mFrontCursor and mLoadMore keep their old values.
     */
    private void parsingCommunitySkinData(JSONObject json){
        try {
            JSONArray array = json.optJSONArray("data");
            for (int i=0;i<array.length();i++){
                JSONObject j = array.getJSONObject(i);

                HashMap map = new HashMap();
                boolean arm3px = j.getBoolean("arm3px");
                String url = j.getString("url");
                int likes = j.getInt("likes");
                int comments = j.getInt("comments");
                String id = j.getString("id");
                String title = j.getString("title");
                String description = j.optString("description");

                // Items rejected by CommUtils.isFiltered are skipped, but the cursor still
                // advances past them.
                if(CommUtils.isFiltered(title, description))
                    continue;

                map.put("ID", id);
                // arm3px selects the model name stored in TYPE. The grid passes TYPE to
                // BitmapUtils.MakeThumbnailImage when it draws the thumbnail.
                map.put("TYPE", arm3px ? "ALEX" : "STEVE");
                map.put("URL", url);
                map.put("LIKES", likes);
                map.put("COMMENTS", comments);
                map.put("TITLE", title);

                mItemList.add(map);
            }

            // optString returns an empty string when the key is absent, so a missing cursor and an
            // empty one both become null, which ends paging through mLoadMore.
            String cursor = json.optString("cursor");
            if(cursor != null && cursor.length() == 0) cursor = null;
            mFrontCursor = cursor;

            if(mFrontCursor != null){
                mLoadMore = true;
            }else{
                mLoadMore = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one page of activity entries to mItemList. The user and skin blocks are optional per
     * entry. As in the skin parser, a missing required field ends the page and leaves the cursor
     * unchanged.
     */
    private void parsingCommunityActivityData(JSONObject json){
        try {
            JSONArray array = json.optJSONArray("data");
            for (int i=0;i<array.length();i++){
                HashMap map = new HashMap();
                JSONObject j = array.getJSONObject(i);

                String id = j.getString("id");
                String type = j.getString("type");
                // TIME is in seconds; the list adapter multiplies it by 1000 before comparing it
                // with the current time in milliseconds.
                double time = j.getDouble("time");

                String cursor = json.optString("cursor");
                if(cursor != null && cursor.length() == 0) cursor = null;

                map.put("ID", id);
                map.put("TYPE", type);
                map.put("TIME", time);

                // optInt yields 0 when the key is absent, so COUNT is stored only for positive
                // counts.
                int count = j.optInt("count");
                if(count > 0) map.put("COUNT", count);

                if(j.has("user")) {
                    JSONObject user = j.getJSONObject("user");
                    String userid = user.getString("userid");
                    String username = user.getString("username");
                    map.put("USER_ID", userid);
                    map.put("USERNAME", username);
                    // USER_INFO keeps the whole user object as a JSON string. USER_FOLLOWED_BY_ME
                    // defaults to false through optBoolean and drives the follow button of follow
                    // rows.
                    map.put("USER_INFO", user.toString());
                    map.put("USER_FOLLOWED_BY_ME", user.optBoolean("followed_by_me"));
                    if(user.has("avatar")) {
                        map.put("USER_AVATAR_URL", user.getJSONObject("avatar").getString("url"));
                    }
                }

                // SKIN_ARM3PX later picks the model type for the skin thumbnail in the activity
                // list.
                if(j.has("skin")) {
                    JSONObject skin = j.getJSONObject("skin");
                    String sid = skin.getString("id");
                    String url = skin.getString("url");
                    boolean arm3px = skin.optBoolean("arm3px");
                    map.put("SKIN_ID", sid);
                    map.put("SKIN_URL", url);
                    map.put("SKIN_ARM3PX", arm3px);
                }

                mItemList.add(map);
            }

            String cursor = json.optString("cursor");
            if(cursor != null && cursor.length() == 0) cursor = null;
            mFrontCursor = cursor;

            if(mFrontCursor != null){
                mLoadMore = true;
            }else{
                mLoadMore = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a community fetch for the current cursor. Wardrobe pages are ignored, and without a
     * login only the spinner is stopped.
     */
    private void RefreshDatas(){
        if(mSkinViewType != VIEW_TYPE_OWNED) {
            if(!NetworkManager.instance().isValidCommunityLogIn()){
                Logger.W(Logger.getTag(), "Need to login first");
                disableRefresh();
            }else {
                // A running fetch is interrupted and forgotten before the new one starts.
                // Interrupting only flags that thread, and the self check in the callbacks throws
                // its late result away.
                if(mRefreshThread != null && mRefreshThread.isAlive()) {
                    mRefreshThread.interrupt();
                    mRefreshThread = null;
                }

                mRefreshThread = new Thread() {
                    @Override
                    public void run() {
                        // The request runs on a worker thread. The callbacks update the views only
                        // by posting to the main thread, through disableRefresh and the
                        // Refresh*List methods. A result that arrives after a newer request
                        // replaced this thread is dropped.
                        final Thread self = this;
                        String userId = NetworkManager.instance().getCommunityUserId();
                        if (mCommunityType == COMMUNITY_TYPE_PROFILE) {
                            String nameUrl = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                                    .getString("PREF_COMMUNITY_USER_NAME", null);

                            // mFrontCursor is read when the request is made and is null for the
                            // first page. The request also sends the user name saved under
                            // PREF_COMMUNITY_USER_NAME, null when none is saved. On failure only
                            // the spinner stops, so the list and cursor stay as they were.
                            NetworkManager.instance().GetCommunitySkins(userId, nameUrl, NetworkManager.COMM_TYPE.PROFILE, mFrontCursor, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bresult, JSONObject json) {
                                    if (!bresult) {
                                        disableRefresh();
                                    } else {
                                        final JSONObject result = json;
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (self != mRefreshThread) return;
                                                parsingCommunitySkinData(result);
                                                RefreshCommunitySkinList();
                                            }
                                        });
                                    }
                                }
                            });
                        } else if (mCommunityType == COMMUNITY_TYPE_LIKE) {
                            // Liked skins use the same map layout, so they go through the same
                            // parser and grid refresh as the profile skins.
                            NetworkManager.instance().GetCommunitySkinsUserLiked(userId, mFrontCursor, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bresult, JSONObject json) {
                                    if (!bresult) {
                                        disableRefresh();
                                    } else {
                                        final JSONObject result = json;
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (self != mRefreshThread) return;
                                                parsingCommunitySkinData(result);
                                                RefreshCommunitySkinList();
                                            }
                                        });
                                    }
                                }
                            });
                        } else if (mCommunityType == COMMUNITY_TYPE_ACTIVITIES) {
                            // The activity page parses into activity maps and refreshes the list
                            // instead of the grid.
                            NetworkManager.instance().GetActivities(userId, mFrontCursor, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bresult, JSONObject json) {
                                    if (!bresult) {
                                        disableRefresh();
                                    } else {
                                        final JSONObject result = json;
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (self != mRefreshThread) return;
                                                parsingCommunityActivityData(result);
                                                RefreshCommunityActivityList();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                };
                mRefreshThread.start();
            }
        }
    }

    // Grid adapter for wardrobe and community skins
    private class SkinGridAdapter extends BaseDynamicGridAdapter {

        /**
         * Each cell is the screen width divided by the column count; for example, 1080 px across 4
         * columns gives 270 px. Community images are decoded at that size before post-processing.
         */
        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
            scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;
        }

        /**
         * Empties the adapter's own item list before setting the new one, then rebinds.
         */
        public void refreshDatas(List<?> items){
            getItems().clear();
            set(items);
            notifyDataSetChanged();
        }

        /**
         * Turns a downloaded skin texture into the same thumbnail the wardrobe draws locally. Its
         * cache key is the image URL, so Fresco keeps one processed bitmap per URL.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String type;
            private String key;

            public OperationPostprocessor(String _type, String _key) {
                type = _type;
                key = _key;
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
                // The thumbnail is copied pixel by pixel into a bitmap from the pipeline's
                // factory, with alpha enabled so transparent pixels stay transparent. cloneOrNull
                // gives the caller its own reference while the finally block releases the local
                // one, so the caller's reference is what keeps the bitmap.
                Bitmap thumbImg = makeThumbnailImage(sourceBitmap , type);
                CloseableReference<Bitmap> bitmaps = bitmapFactory.createBitmap(thumbImg.getWidth(), thumbImg.getHeight());
                try {
                    Bitmap destBitmap = bitmaps.get();
                    destBitmap.setHasAlpha(true);

                    for (int x = 0; x < thumbImg.getWidth(); x++) {
                        for (int y = 0; y < thumbImg.getHeight(); y++) {
                            destBitmap.setPixel(x, y, thumbImg.getPixel(x, y));
                        }
                    }
                    return CloseableReference.cloneOrNull(bitmaps);
                } finally {
                    CloseableReference.closeSafely(bitmaps);
                }
            }
        }

        /**
         * scaledDraweeViewSize is set in the constructor. The two margins are read lazily from the
         * first bound row's image layout params, with 0 meaning not yet read. Ad rows use the
         * wider margin and skin rows restore the default.
         */
        private int scaledDraweeViewSize;
        private int adsMargin;
        private int defaultMargin;

        /**
         * The thumbnail edge is 33 px times the screen density, but never below 99 px: density 2.0
         * gives 66, raised to 99, while density 3.5 gives 115. Scaling without filtering keeps the
         * skin's pixels hard-edged.
         */
        private Bitmap makeThumbnailImage(Bitmap bitmap, String type){
            boolean add2LayerPaddings = true;
            int minSize = 32;
            int addPads = minSize + (add2LayerPaddings ? 1 : 0);
            int defaultSize = addPads * 3;
            int thumbnailSize = (int)(addPads * ResolutionUtils.getDensity(getContext()));
            if(thumbnailSize < defaultSize) thumbnailSize = defaultSize;
            Bitmap thumbBitmap = BitmapUtils.MakeThumbnailImage(bitmap,
                    type, true, add2LayerPaddings);
            return Bitmap.createScaledBitmap(thumbBitmap, thumbnailSize, thumbnailSize, false);
        }

        /**
         * Wardrobe maps carry the skin bytes under SKIN, decoded on the calling thread; if
         * decoding fails, the view is left as it was. Community maps are loaded by URL through
         * Fresco, resized to the cell size and post-processed into a thumbnail, reusing the view's
         * old controller. Either way the map becomes the view's tag.
         */
        private void setImageWithInfo(SimpleDraweeView dv, HashMap map){
            String type = (String)map.get("TYPE");

            if(mSkinViewType == VIEW_TYPE_OWNED){
                byte[] data = (byte[])map.get("SKIN");
                Bitmap bitmap = BitmapUtils.getImageFromByteArray(data);
                if(bitmap != null)
                    dv.setImageBitmap(makeThumbnailImage(bitmap, type));
            }else{
                Uri uri = Uri.parse((String)map.get("URL"));
                dv.setImageURI(uri);

                OperationPostprocessor postprocessor =
                        new OperationPostprocessor(type, uri.toString());

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setPostprocessor(postprocessor)
                        .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                        .build();

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(dv.getController())
                        .build();
                dv.setController(controller);
            }

            dv.setTag(map);
        }

        /**
         * Clears the ad view registration before every rebind. getView registers the ad row again
         * when it is bound while the page is visible.
         */
        @Override
        public void notifyDataSetChanged() {
            if(mAds != null)
                mAds.SetRemoveEventNativeView();
            super.notifyDataSetChanged();
        }

        /**
         * Binds one cell. Rows are recycled, so every branch resets the state another item type
         * may have left: checker selection, ad views, margins and background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A new row starts with the community counters, the edit checker and the ad views
            // hidden, and with a transparent background behind the counters.
            if(row== null){
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.item_skin, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.image = (SimpleDraweeView)row.findViewById(R.id.item_skin_image);
                holder.title = (TextView)row.findViewById(R.id.item_skin_text);
                holder.check = (ImageView) row.findViewById(R.id.item_skin_edit_checker);

                holder.commLayer = (LinearLayout)row.findViewById(R.id.item_skin_comm_layer);
                holder.like = (AutofitTextView) row.findViewById(R.id.item_skin_like_count);
                holder.comment = (AutofitTextView) row.findViewById(R.id.item_skin_comment_count);

                holder.commLayer.setVisibility(View.GONE);
                holder.check.setVisibility(View.GONE);
                ((LinearLayout)holder.commLayer.getParent()).setBackgroundColor(Color.TRANSPARENT);
                if(mSkinViewType == VIEW_TYPE_OWNED)
                    holder.commLayer.setVisibility(View.GONE);
                else
                    holder.check.setVisibility(View.GONE);

                // For native ads
                holder.tvCta = (AutofitTextView) row.findViewById(R.id.ads_cta);
                holder.ivAds = (SimpleDraweeView) row.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) row.findViewById(R.id.ads_sponsored);
                holder.tvCta.setVisibility(View.GONE);
                holder.ivAds.setVisibility(View.GONE);
                holder.adsSponsored.setVisibility(View.GONE);

                holder.container = row.findViewById(R.id.container);

                row.setTag(holder);
            }

            // Positions past the end of mItemList return the row unbound.
            if(mItemList.size() > position) {
                ViewHolder holder = (ViewHolder) row.getTag();

                SimpleDraweeView image = holder.image;
                TextView title = holder.title;

                // Reveal edit list if edit mode
                if(mSkinViewType == VIEW_TYPE_OWNED) {
                    // On the wardrobe grid the checker is cleared first and then set again from
                    // mSelectedPages, which holds positions, not items.
                    if(holder.check != null && holder.check.isSelected())
                        holder.check.setSelected(false);

                    // In edit mode the checker's parent gets the selection click listener, and the
                    // checker carries its position as its tag. mItemEditClickListener reads the
                    // position back from there.
                    if(mGridView.isEditMode()){
                        holder.check.setVisibility(View.VISIBLE);

                        holder.container.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_nine));
                        ((LinearLayout)holder.check.getParent()).setOnClickListener(mItemEditClickListener);
                        holder.check.setTag(position);

                        if(mSelectedPages != null && mSelectedPages.contains(position))
                            holder.check.setSelected(true);
                        else
                            holder.check.setSelected(false);
                    }else{
                        holder.check.setVisibility(View.GONE);
                        holder.container.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                // TYPE tells ad maps from skin maps; here the ADS value is compared ignoring case.
                HashMap map = (HashMap)getItem(position);
                boolean isAd = map.get("TYPE").toString()
                        .equalsIgnoreCase("ADS") ? true : false;

                // In an ad cell the ad image fills the skin image view with wider side margins. If
                // dpToPx(10) returns 30, a left margin of 8 px becomes 38 px on both sides.
                if(isAd){
                    image.setImageURI(Uri.parse((String)map.get("URL")));
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams)image.getLayoutParams();
                    if(adsMargin == 0) {
                        adsMargin = params.leftMargin + BitmapUtils.dpToPx(10);
                    }
                    if(defaultMargin == 0){
                        defaultMargin = params.leftMargin;
                    }

                    params.setMargins(adsMargin, params.topMargin, adsMargin, params.bottomMargin);
                    image.setLayoutParams(params);

                    // Registers the row with AdsManager only while the page is the current one.
                    if(bVisiblePage)
                        mAds.SetEventNativeView(row);

                    holder.check.setVisibility(View.GONE);

                    // Ads flagged as native show call-to-action text and a choice icon when the
                    // map has them, plus the sponsored label. Other ads hide all three.
                    if(map.containsKey("FACEBOOK_NATIVE") &&
                            (Boolean)map.get("FACEBOOK_NATIVE") == true){
                        if(map.containsKey("CTA")){
                            holder.tvCta.setVisibility(View.VISIBLE);
                            holder.tvCta.setText((String)map.get("CTA"));
                        }else {
                            holder.tvCta.setVisibility(View.GONE);
                        }

                        if(map.containsKey("CHOICE_ICON")){
                            holder.ivAds.setVisibility(View.VISIBLE);
                            String url = (String)map.get("CHOICE_ICON");
                            holder.ivAds.setImageURI(Uri.parse(url));
                        }else {
                            holder.ivAds.setVisibility(View.GONE);
                        }

                        holder.adsSponsored.setVisibility(View.VISIBLE);
                    }else{
                        holder.adsSponsored.setVisibility(View.GONE);
                        holder.tvCta.setVisibility(View.GONE);
                        holder.ivAds.setVisibility(View.GONE);
                    }

                    if(map.containsKey("TITLE"))
                        title.setText((String)map.get("TITLE"));
                    else
                        title.setText(null);

                    row.setBackgroundColor(Color.parseColor("#f2eeee"));
                }else{
                    // Skin cell: undoes what an ad may have left on this recycled row, including
                    // the widened margins, which go back to the remembered default.
                    row.setBackgroundColor(Color.TRANSPARENT);
                    holder.adsSponsored.setVisibility(View.GONE);
                    holder.tvCta.setVisibility(View.GONE);
                    holder.ivAds.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams)image.getLayoutParams();
                    if(defaultMargin == 0){
                        defaultMargin = params.leftMargin;
                    }
                    params.setMargins(defaultMargin, params.topMargin, defaultMargin, params.bottomMargin);
                    image.setLayoutParams(params);

                    setImageWithInfo(image, map);

                    String titleText = map.get("TITLE").toString();
                    // Escaping '<' before Html.fromHtml keeps a title from being read as tags,
                    // while entities still decode: "a<b" becomes "a&lt;b" and is shown as a<b.
                    title.setText(Html.fromHtml(titleText.replaceAll("<", "&lt;")));

                    // Like and comment counts exist only on community maps;
                    // CommUtils.getCountString formats them.
                    if(mSkinViewType == VIEW_TYPE_COMMUNITY) {
                        // like, comment
                        if(map.containsKey("LIKES")) {
                            int likes = (int)map.get("LIKES");
                            holder.like.setText(CommUtils.getCountString(likes, true));
                        }
                        if(map.containsKey("COMMENTS")) {
                            int comments = (int)map.get("COMMENTS");
                            holder.comment.setText(CommUtils.getCountString(comments, true));
                        }
                    }
                }
            }
            return row;
        }
    }

    /**
     * Rebuilds the wardrobe list from the database into a new list object, which checkNativeAds
     * later hands to the adapter. On the first call from InitGridView the adapter does not exist
     * yet, so InitGridView builds it on this list afterwards.
     */
    private void RefreshWardrobeList() {
        mItemList = new ArrayList<>();
        migrateFromFileIfExist();

        // Restore the temporarily saved skin if exists
        try {
            // When PREF_TEMP_SKIN_TITLE is set, the skin under that title is overwritten with the
            // bitmap decoded from PREF_TEMP_SKIN_RESTORE_PATH, with its TIME entry removed. The
            // list is then reread so it shows that image. A null context here throws
            // NullPointerException, which the catch below absorbs.
            String tempTitle = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                    .getString("PREF_TEMP_SKIN_TITLE", null);
            if(tempTitle != null) {
                String restorePath = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                        .getString("PREF_TEMP_SKIN_RESTORE_PATH", null);
                if(restorePath != null) {
                    HashMap map = new HashMap();
                    Map info = DatabaseManager.instance().GetSkinInfo(tempTitle);
                    if(info != null) map.putAll(info);
                    map.put("SKIN", BitmapFactory.decodeFile(restorePath));
                    map.remove("TIME");
                    DatabaseManager.instance().UpdateSkin(map);
                }

                List items = DatabaseManager.instance().GetWardrobeSkins();
                if(items != null) {
                    mItemList.clear();
                    mItemList.addAll(items);
                }
                Logger.W(Logger.getTag(), "Restore to previous image " + tempTitle + ", " + restorePath);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        // Skipped while the adapter is null, as it is during InitGridView.
        if(mGridViewAdapter != null) {
            checkNativeAds();
            disableRefresh();
        }
    }

    /**
     * Moves wardrobe entries from the PREF_WARDROBE string set into the database, then loads the
     * wardrobe from the database into mItemList. Nothing happens without a context or while a
     * migration is already running.
     */
    private void migrateFromFileIfExist(){
        if(getContext() == null) return ; if(bMigrateProcessing) return ;

        // Once true, the flag stays set until a migration completes, so
        // BackupUtils.restoreWardrobe is not asked again in between.
        if(!bNeedMigrate)
             bNeedMigrate = BackupUtils.restoreWardrobe(getContext());

        if(bNeedMigrate) {
            bMigrateProcessing = true;
            final SharedPreferences sharedPreferences = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            // Android forbids modifying the set returned by getStringSet, so a copy is taken.
            Set<String> tempSetData = new HashSet<>(sharedPreferences.getStringSet("PREF_WARDROBE", new HashSet<String>()));

            Logger.W(Logger.getTag(), "Migration : " + tempSetData.size());
            // A non-empty set is migrated on a background thread that fills mItemList itself, so
            // this call returns before reading the database.
            if(tempSetData.size() > 0) {
                migrateOnThread(tempSetData);
                return ;
            }else {
                // This branch runs with an empty set, and mItemList was just replaced with an
                // empty list by RefreshWardrobeList. The loops and sorts therefore see no items,
                // and what remains is recording PREF_MIGRATE_TO_DATABASE and resetting the flags.
                for (String item : tempSetData) {
                    mItemList.add(BackupUtils.genWardrobeItemFromKey(item));
                }

                Collections.sort(mItemList, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        return rhs.get("TIME").toString().compareTo(lhs.get("TIME").toString());
                    }
                });

                Collections.sort(mItemList, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        return Integer.parseInt(lhs.get("SEQ").toString()) - Integer.parseInt(rhs.get("SEQ").toString());
                    }
                });

                DatabaseManager.instance().InsertAllWardrobe(mItemList);
                for (HashMap map : mItemList) {
                    Logger.W(Logger.getTag(), "Migrate : Already exist : " + (String) map.get("PATH"));
                    BitmapUtils.RemoveFileWithAbsolutePath((String) map.get("PATH"));
                }

                // commit writes the flag synchronously before the flags are reset.
                sharedPreferences.edit().putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();

                bNeedMigrate = false;
                if(mItemList.size() > 0) mItemList.clear();
                bMigrateProcessing = false;
            }
        }

        // Reached when no background migration was started; appends the database wardrobe to
        // mItemList.
        List items = DatabaseManager.instance().GetWardrobeSkins();
        if(items != null){
            mItemList.addAll(items);
        }
    }

    /**
     * Background migration. It shows a progress dialog, builds entries from the saved keys next to
     * whatever mItemList already holds, sorts them, and writes them to the database. It then
     * deletes their source files, rereads the database and swaps the result into mItemList on the
     * main thread.
     */
    private void migrateOnThread(final Set<String> set){
        Alert.showProgress(getContext(), getString(R.string.progress_migrate));
        new Thread(){
            @Override
            public void run() {
                ArrayList<HashMap> tempList = new ArrayList<HashMap>();
                if(mItemList != null) tempList.addAll(mItemList);

                for (String item : set) {
                    tempList.add(BackupUtils.genWardrobeItemFromKey(item));
                }

                // Two sorts run in turn: first newest TIME first, comparing TIME as strings, then
                // by SEQ ascending. Collections.sort is stable, so entries with equal SEQ keep the
                // TIME order from the first pass.
                Collections.sort(tempList, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        return rhs.get("TIME").toString().compareTo(lhs.get("TIME").toString());
                    }
                });

                Collections.sort(tempList, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        return Integer.parseInt(lhs.get("SEQ").toString()) - Integer.parseInt(rhs.get("SEQ").toString());
                    }
                });

                DatabaseManager.instance().InsertAllWardrobe(tempList);
                for (HashMap map : tempList) {
                    Logger.W(Logger.getTag(), "Migrate : Already exist : " + (String) map.get("PATH"));
                    BitmapUtils.RemoveFileWithAbsolutePath((String) map.get("PATH"));
                }

                // The skins are read from the database on this worker thread, and mItemList is
                // refilled on the main thread in the post below.
                final List items = DatabaseManager.instance().GetWardrobeSkins();

                // Back on the main thread, this dismisses the progress, replaces the list
                // contents, rebinds and marks the migration done. bMigrateProcessing is cleared
                // only inside the adapter check.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Alert.dismissProgress();
                        if(mItemList.size() > 0) mItemList.clear();
                        if(items != null){
                            mItemList.addAll(items);
                        }

                        if(mGridViewAdapter != null) {
                            checkNativeAds();
                            disableRefresh();

                            bMigrateProcessing = false;
                        }

                        try {
                            // Records PREF_MIGRATE_TO_DATABASE; a null context after detaching
                            // lands in the catch.
                            getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }

                        bNeedMigrate = false;
                    }
                });
            }
        }.start();
    }

    /**
     * Called from the fetch callbacks once a page of skins is parsed. The ad check runs before the
     * empty check, which may then remove an ad left alone in the list. The spinner stops only when
     * the grid adapter exists.
     */
    private void RefreshCommunitySkinList() {
        if(getActivity() != null) {
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mGridViewAdapter != null) {
                        checkNativeAds();
                        checkEmptyResult();
                        disableRefresh();
                    }
                }
            }
            );
        }
    }

    /**
     * Runs the same sequence for the activity list.
     */
    private void RefreshCommunityActivityList() {
        if(getActivity() != null)
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListViewAdapter != null) {
                        checkNativeAds();
                        checkEmptyResult();
                        disableRefresh();
                    }
                }
            }
        );
    }

    /**
     * Shows the empty message for community pages. A list holding only one entry whose "TYPE" is
     * "ADS" counts as empty.
     */
    private void checkEmptyResult() {
        if(getView() != null) {
            Logger.W(Logger.getTag(), "Empty Check.. " + ((mItemList == null) ? "NULL" : mItemList.size()));
            if (mItemList != null && ((mItemList.size() == 0) ||
                    (mItemList.size() == 1 && "ADS".equals(mItemList.get(0).get("TYPE"))))) {
                TextView tvEmptyResult = (TextView) getView().findViewById(R.id.empty_result_message);
                tvEmptyResult.setVisibility(View.VISIBLE);

                String message = getString(R.string.empty_result_shared);
                // The message follows the page: 1 is shared, 2 is liked, 3 is activity. Any other
                // page keeps the shared message.
                if (mPagePosition == 1) {
                    message = getString(R.string.empty_result_shared);
                } else if (mPagePosition == 2) {
                    message = getString(R.string.empty_result_liked);
                } else if (mPagePosition == 3) {
                    message = getString(R.string.empty_result_activity);
                }

                tvEmptyResult.setText(message);

                // Size 1 here can only be the lone ad map, which is removed so the page shows just
                // the empty message.
                if (mItemList.size() == 1) {
                    mItemList.clear();
                    if (mGridViewAdapter != null) {
                        mGridViewAdapter.set(mItemList);
                        mGridViewAdapter.notifyDataSetChanged();
                    }
                    if (mListViewAdapter != null) mListViewAdapter.notifyDataSetChanged();
                }
            } else if (getView() != null) {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grid pages hide the list view, and drag editing is enabled only for the wardrobe. The
     * wardrobe is loaded before the adapter is built, because the adapter is constructed on
     * mItemList and that list must already exist.
     */
    private void InitGridView() {
        getView().findViewById(R.id.list_items).setVisibility(View.GONE);

        mGridView = (DynamicGridView)getView().findViewById(R.id.grid_items);
        int skinNumByWidth = Application.getColumnCount(getContext());
        mGridView.setEditModeEnabled(mSkinViewType == VIEW_TYPE_OWNED);
        mGridView.setNumColumns(skinNumByWidth);

        // Refresh Wardrobe
        if(mSkinViewType == VIEW_TYPE_OWNED) {
            RefreshWardrobeList();
        } else {
            mItemList = new ArrayList<>();
        }

        // The column count from Application.getColumnCount sets both the grid columns and the cell
        // size at which the adapter decodes images.
        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, skinNumByWidth);
        mGridView.setAdapter(mGridViewAdapter);

        mGridView.setOnDragListener(mItemDragListener);
        mGridView.setOnItemLongClickListener(mItemLongClickListener);
        mGridView.setOnItemClickListener(mItemClickListener);
        mGridView.setOnScrollListener(mScrollDownListener);
    }

    /**
     * Activity page: hides the grid and binds an empty list that the fetches fill. Rows are not
     * clickable as a whole, only the avatar, text, skin and follow views inside them.
     */
    private void InitListView() {
        getView().findViewById(R.id.grid_items).setVisibility(View.GONE);

        mItemList = new ArrayList<>();

        mListView = (ListView)getView().findViewById(R.id.list_items);
        mListViewAdapter = new ActivitiesListAdapter(getContext(), R.layout.item_activity, mItemList);
        mListView.setAdapter(mListViewAdapter);

        mListView.setClickable(false);
        mListView.setOnScrollListener(mScrollDownListener);
    }

    /**
     * Rename dialog for one wardrobe skin, keyed by a string from BackupUtils.genWardrobeItemKey.
     * The old title is parsed back out of that key and prefilled.
     */
    private void OpenEditTitleDialog(final String key){
        LayoutInflater li = LayoutInflater.from(getContext());

        View promptsView = li.inflate(R.layout.dialog_rename_wardrobe, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptsView);

        final HashMap infoMap = BackupUtils.genWardrobeItemFromKey(key);
        // Gen wardrobe item parse Title to TITLE key to map
        final String preTitle = (String)infoMap.get("TITLE");

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        userInput.append(preTitle);

        // set dialog buttons
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is not cancelable, so it closes only through its
                                // buttons. Either button dismisses it, even when the new title is
                                // rejected.
                                String title = userInput.getText().toString();

                                // Checks run in order and stop at the first failure: a title
                                // containing ", ", an empty title, then a title already in the
                                // database. Only a title that passes all three is written, and the
                                // wardrobe is reloaded when the update succeeds.
                                if(title.contains(", ")){
                                    // Error
                                    Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_separator));
                                }else if(title == null || title.length() == 0){
                                    // Error
                                    Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_empty));
                                }else if(DatabaseManager.instance().IsExistTitle(title)){
                                    Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_exist));
                                }else{
                                    if(DatabaseManager.instance().UpdateSkinTitle(preTitle, title)) {
                                        Toast.makeText(getContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                                        RefreshWardrobeList();
                                    }
                                }
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Buttons are recolored in onShow because getButton returns null until the dialog
                // has been shown.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
        });

        alertDialog.show();
    }

    private DynamicGridView.OnDragListener mItemDragListener = new DynamicGridView.OnDragListener() {
        @Override
        public void onDragStarted(int position) {
            // onDragStarted applies the move left pending by the previous drag and opens a new one
            // at the picked position, and onDragPositionsChanged moves its end. Dragging the item
            // at 2 across 3, 4 and 5 leaves start 2 and end 5; the next drag or stopEditing then
            // moves mItemList entry 2 to index 5.
            Logger.W(Logger.getTag(), "drag started at position " + position);
            // Apply the pending move
            try {
                if(mWardrobeMoveStartIdx != mWardrobeMoveEndIdx){
                    HashMap item = mItemList.get(mWardrobeMoveStartIdx);
                    mItemList.remove(mWardrobeMoveStartIdx);
                    mItemList.add(mWardrobeMoveEndIdx, item);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            mWardrobeMoveStartIdx = position;
            mWardrobeMoveEndIdx = position;
        }

        @Override
        public void onDragPositionsChanged(int oldPosition, int newPosition) {
            Logger.W(Logger.getTag(), String.format("drag item position changed from %d to %d", oldPosition, newPosition));
            // mSelectedPages stores positions, so a selected item carries its selection along as
            // it is dragged, and the items it displaces shift their recorded positions by one.
            if(mSelectedPages != null) {
                // Worked example: selections [1, 2, 4] with the item at 1 moved to 3 become [3, 1,
                // 4]. 2 slides back into the vacated range, and 4 lies outside it.
                for(int i = 0; i < mSelectedPages.size(); i++) {
                    int p = (int) mSelectedPages.get(i);
                    if(p == oldPosition) p = newPosition;
                    else if(oldPosition < newPosition && p > oldPosition && p <= newPosition) p--;
                    else if(oldPosition > newPosition && p >= newPosition && p < oldPosition) p++;
                    mSelectedPages.set(i, p);
                }
            }
            mWardrobeMoveEndIdx = newPosition;
        }
    };

    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press on any cell starts edit mode; startEditing does nothing outside the
            // wardrobe.
            startEditing();
            return true;
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores clicks on positions the list no longer holds.
            if(mItemList == null || mItemList.size() <= position) {
                return;
            }

            HashMap map = mItemList.get(position);

            boolean isAd = map.get("TYPE").toString()
                    .equals("ADS") ? true : false;

            if(isAd){
                Logger.W(Logger.getTag(), "Clicked.. Ads");
            }else{
                // Inside the report activity a click hands the skin map back to that activity
                // instead of opening it.
                if(getActivity() instanceof CommunityReportSkinListActivity) {
                    ((CommunityReportSkinListActivity)getActivity()).returnSkinResult(map);
                }else {
                    if (mGridView.isEditMode()) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        Logger.W(Logger.getTag(), "Check : " + position + ", " + holder.check.isSelected());
                        if (holder.check.isSelected()) {
                            holder.check.setSelected(false);
                        } else {
                            holder.check.setSelected(true);
                        }
                    } else {
                        // Wardrobe skins open in the viewer from their local file PATH. Community
                        // skins pass their URL in the same image-path extra, plus the skin ID.
                        Intent intent = new Intent(getActivity(), ViewerActivity.class);
                        if (mSkinViewType == VIEW_TYPE_OWNED) {
                            intent.putExtra("EXTRA_VIEW_FROM", "FROM_WARDROBE");
                            String path = (String) map.get("PATH");
                            String type = (String) map.get("TYPE");
                            String title = (String) map.get("TITLE");
                            intent.putExtra("EXTRA_IMAGE_PATH", path);
                            intent.putExtra("EXTRA_TYPE", type);
                            intent.putExtra("EXTRA_TITLE", title);
                        } else if (mSkinViewType == VIEW_TYPE_COMMUNITY) {
                            intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                            String path = (String) map.get("URL");
                            String type = (String) map.get("TYPE");
                            String title = (String) map.get("TITLE");
                            String skinId = (String) map.get("ID");
                            intent.putExtra("EXTRA_IMAGE_PATH", path);
                            intent.putExtra("EXTRA_TYPE", type);
                            intent.putExtra("EXTRA_TITLE", title);
                            intent.putExtra("EXTRA_SKIN_ID", skinId);
                        }
                        startActivity(intent);
                    }
                }
            }
        }
    };

    private View.OnClickListener mItemEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is the checker's parent, and its first child is the checker, whose
            // tag is the position set in getView.
            if(mGridView.isEditMode()) {
                LinearLayout parent = (LinearLayout)v;
                ImageView imgView = (ImageView)parent.getChildAt(0);
                int position = (int)imgView.getTag();

                Logger.W(Logger.getTag(), "Check : " + position + ", " + imgView.isSelected());
                if(mSelectedPages == null) mSelectedPages = new ArrayList<>();
                if (imgView.isSelected()) {
                    imgView.setSelected(false);
                    if(mSelectedPages.contains(position)) {
                        // Integer.valueOf makes remove drop the matching value; remove with a
                        // plain int would drop the element at that index instead.
                        mSelectedPages.remove(Integer.valueOf(position));
                    }
                } else {
                    imgView.setSelected(true);
                    mSelectedPages.add(position);
                }

                for(Object obj : mSelectedPages){
                    Logger.W(Logger.getTag(), "Selected Page : " + obj);
                }
                // Button states follow the new selection count.
                setEditButtonsEnable();
            }
        }
    };

    /**
     * Enters wardrobe edit mode. The grid keeps its first visible position across the
     * invalidation, then scrolls by 12 dp minus the first child's top. If dpToPx(12) is 36 and the
     * top is -20 px, it scrolls 56 px.
     */
    public void startEditing(){
        if(mSkinViewType != VIEW_TYPE_OWNED)
            return;

        int heightDP = BitmapUtils.dpToPx(12);

        View v = mGridView.getChildAt(0);
        int curPos = mGridView.getFirstVisiblePosition();

        int addVal = v != null ? (heightDP - v.getTop()) : heightDP;
        mGridView.startEditMode();
        mGridViewAdapter.notifyDataSetInvalidated();
        mGridView.setSelection(curPos);
        mGridView.scrollBy(0, addVal);

        ((MainActivity)getActivity()).setWardrobeEditing(true, this);

        // Pager swiping is stopped while editing when the parent is MySkinsFragment.
        if(getParentFragment() instanceof MySkinsFragment)
            ((MySkinsFragment)getParentFragment()).pagerScrollStop(true);
        setEditMode(true);

        // Plain item clicks are switched off; selection then goes through the checker click
        // listener set in getView.
        mGridView.setOnItemClickListener(null);

        setEditButtonsEnable();
        // Pull-to-refresh stays off for the whole edit, and the scroll listener also keeps it off
        // in edit mode.
        mRefresh.setEnabled(false);

        try {
            if(getActivity() instanceof MainActivity){
                // The edit menu item becomes the done action. A missing menu item ends in the
                // NullPointerException catch.
                MenuItem menuItem = ((MainActivity)getActivity()).getEditMenuItem();
                menuItem.setIcon(null);
                menuItem.setTitle(getString(R.string.action_edit_wardrobe_done));
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Leaves edit mode and saves the new order. It stops the grid's edit mode and restores item
     * clicks, releases the activity and pager, clears the selection and applies the pending move.
     * It then stores SEQ values, rebinds and runs any ad check deferred during editing.
     */
    public void stopEditing(){
        if(mSkinViewType != VIEW_TYPE_OWNED) return ;
        if(mGridView.isEditMode()) {
            mGridView.stopEditMode();
            mGridView.setOnItemClickListener(mItemClickListener);
        }

        if(getActivity() != null && getActivity() instanceof MainActivity) {
            Logger.W(Logger.getTag(), "DBG stop Editing " + getActivity());
            ((MainActivity)getActivity()).setWardrobeEditing(false, null);
        }

        if(getParentFragment() instanceof MySkinsFragment)
            ((MySkinsFragment)getParentFragment()).pagerScrollStop(false);
        setEditMode(false);

        if(mSelectedPages != null && mSelectedPages.size() > 0) {
            for (Object obj : mSelectedPages) {
                // Selected positions are used as child indexes of the grid. A position with no
                // child leaves the child null, and the NullPointerException catch skips it.
                View child = mGridView.getChildAt((int) obj);
                try {
                    child.findViewById(R.id.item_skin_edit_checker).setSelected(false);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            mSelectedPages.clear();
        }

        // Apply the pending move
        if(mWardrobeMoveStartIdx != mWardrobeMoveEndIdx) {
            try {
                HashMap item = mItemList.get(mWardrobeMoveStartIdx);
                mItemList.remove(mWardrobeMoveStartIdx);
                mItemList.add(mWardrobeMoveEndIdx, item);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // SEQ is the index in mItemList including any ad, and ads themselves are not saved: for
        // [A, ad, B], A gets 0 and B gets 2.
        ArrayList<HashMap> saveList = new ArrayList<>();
        for(int i=0;i<mItemList.size();i++) {
            HashMap item = mItemList.get(i);
            if(!item.get("TYPE").equals("ADS")) {
                HashMap _map = new HashMap();
                _map.put("SEQ", i);
                _map.put("TITLE", item.get("TITLE"));
                saveList.add(_map);
            }
        }
        DatabaseManager.instance().UpdateSkinSeq(saveList);

        mRefresh.setEnabled(true);

        // Ad views are unregistered before rebinding. A deferred ad check runs last, after the
        // list order is final.
        if(mAds != null)
            mAds.SetRemoveEventNativeView();

        mGridViewAdapter.set(mItemList);
        mGridViewAdapter.notifyDataSetChanged();
        try {
            if(getActivity() instanceof MainActivity){
                MenuItem menuItem = ((MainActivity)getActivity()).getEditMenuItem();
                menuItem.setIcon(R.drawable.edit_icon);
                menuItem.setTitle(getString(R.string.action_edit_wardrobe));
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        if(bReloadAds) {
            bReloadAds = false;
            checkNativeAds();
        }
    }

    /**
     * False while no grid exists, as on the activity page or a logged-out community page.
     */
    public boolean isEditing(){
        return mGridView == null ? false : mGridView.isEditMode();
    }

    /**
     * Enables or disables an edit button layout and tints its icons and text: greyish when
     * disabled, warm_grey when enabled.
     */
    private void setEnableWithId(int id, boolean enable){
        LinearLayout ll = (LinearLayout) getView().findViewById(id);
        ll.setEnabled(enable);
        for(int i=0;i<ll.getChildCount();i++){
            View v = ll.getChildAt(i);
            if(v instanceof ImageView) {
                ImageView iv = (ImageView)v;
                if(!enable)
                    iv.setColorFilter(ContextCompat.getColor(getContext(), R.color.greyish), PorterDuff.Mode.SRC_ATOP);
                else
                    iv.setColorFilter(ContextCompat.getColor(getContext(), R.color.warm_grey), PorterDuff.Mode.SRC_ATOP);
            }else if(v instanceof TextView){
                TextView tv = (TextView)v;
                if(!enable)
                    tv.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish));
                else
                    tv.setTextColor(ContextCompat.getColor(getContext(), R.color.warm_grey));
            }
        }
    }

    /**
     * Nothing selected disables all three buttons, and one item enables all three. Several items
     * keep delete and copy but disable rename, which works on a single item.
     */
    private void setEditButtonsEnable(){
        if(mSelectedPages == null || mSelectedPages.size() == 0){
            setEnableWithId(R.id.edit_btn_delete, false);
            setEnableWithId(R.id.edit_btn_copy, false);
            setEnableWithId(R.id.edit_btn_rename, false);
        } else if(mSelectedPages.size() == 1) {
            setEnableWithId(R.id.edit_btn_delete, true);
            setEnableWithId(R.id.edit_btn_copy, true);
            setEnableWithId(R.id.edit_btn_rename, true);
        } else {
            setEnableWithId(R.id.edit_btn_delete, true);
            setEnableWithId(R.id.edit_btn_copy, true);
            setEnableWithId(R.id.edit_btn_rename, false);
        }
    }

    /**
     * Shows or hides the edit bar. When it is shown, the buttons are tagged 0 for delete, 1 for
     * copy and 2 for rename, for editListener to read. A missing view ends in the
     * NullPointerException catch.
     */
    private void setEditMode(boolean bEnable){
        try {
            if(bEnable)
                getView().findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.edit_layout).setVisibility(View.GONE);

            if(bEnable) {
                LinearLayout btnDelete = (LinearLayout) getView().findViewById(R.id.edit_btn_delete);
                LinearLayout btnCopy = (LinearLayout) getView().findViewById(R.id.edit_btn_copy);
                LinearLayout btnRename = (LinearLayout) getView().findViewById(R.id.edit_btn_rename);

                btnDelete.setTag(0);
                btnDelete.setOnClickListener(editListener);
                btnCopy.setTag(1);
                btnCopy.setOnClickListener(editListener);
                btnRename.setTag(2);
                btnRename.setOnClickListener(editListener);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in setEditMode picks the action; rename needs exactly one selection.
            int selectType = (int)v.getTag();
            Logger.W(Logger.getTag(), "Edit btn clicked : " + selectType);
            if(selectType == 0) {
                if(mSelectedPages.size() > 0)
                    deleteFromWardrobe();
            } else if(selectType == 1) {
                if(mSelectedPages.size() > 0)
                    copyFromWardrobe();
            } else if(mSelectedPages.size() == 1){
                int memberSelected = (int)mSelectedPages.get(0);
                try {
                    String key = null;
                    // A selected position at or past the list end uses the item before it:
                    // position 5 in a 5-item list renames index 4. Anything further out ends in
                    // the IndexOutOfBoundsException catch with a toast.
                    if(memberSelected < mItemList.size())
                        key = BackupUtils.genWardrobeItemKey(mItemList.get(memberSelected));
                    else
                        key = BackupUtils.genWardrobeItemKey(mItemList.get(memberSelected -1));
                    renameFromWardrobe(key);
                }catch (IndexOutOfBoundsException e){
                    Toast.makeText(getContext(), getString(R.string.error_temporary), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Copies the selected skins on a worker thread. Each copy is a shallow map copy with a new
     * title, inserted at the top of mItemList in selection order, so two copies land at 0 and 1.
     * Titles are chosen against mItemList as it grows, so two copies of one skin get successive
     * copy numbers. The new entries go to the database in one call, then copyDone runs on the main
     * thread.
     */
    private void copyFromWardrobe() {
        final ArrayList<HashMap> addedItems = new ArrayList<>();

        Alert.showProgress(getContext(), getString(R.string.progress_copying));
        new Thread(){
            @Override
            public void run() {
                int addIdx = 0;
                for(Object obj : mSelectedPages) {
                    int memberSelected = (int)obj;

                    // Items are read from the grid by position rather than from mItemList.
                    HashMap item = (HashMap)mGridView.getItemAtPosition(memberSelected);
                    String tempTitle = (String)item.get("TITLE");
                    String dstTitle = getDstTitleInWardrobe(tempTitle, mItemList);

                    try {
                        // Copy single item
                        HashMap copiedItem = new HashMap();
                        copiedItem.putAll(item);

                        copiedItem.put("TITLE", dstTitle);
                        addedItems.add(copiedItem);

                        // Add new item to wardrobe
                        mItemList.add(addIdx, copiedItem);
                        addIdx++;
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }

                if (addedItems.size() > 0) {
                    // Insert new item to database
                    DatabaseManager.instance().InsertAllWardrobe(addedItems);
                    Logger.W(Logger.getTag(), "Insert to database " + addedItems.size());
                }

                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        copyDone(mSelectedPages);
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the count message, then selects positions 0 to n-1, which hold the n new copies.
     * Copying two skins leaves [0, 1] selected.
     */
    private void copyDone(List selectedItemPositions) {
        Alert.dismissProgress();

        String countOfItems = ""+selectedItemPositions.size();
        String strItem = (selectedItemPositions.size() == 1 ? getString(R.string.dialog_wardrobe_skin) : getString(R.string.dialog_wardrobe_skins));
        String strMessage = String.format(getString(R.string.dialog_copy_wardrobe_format_done),
                                    countOfItems, strItem);
        Alert.showSuccessMessage(getContext(), strMessage);

        int itemCount = selectedItemPositions.size();
        mSelectedPages.clear();
        for(int i=0;i<itemCount;i++){
            mSelectedPages.add(i);
        }
        mGridViewAdapter.set(mItemList);
        mGridViewAdapter.notifyDataSetChanged();
    }

    public void renameFromWardrobe(String title){
        OpenEditTitleDialog(title);
    }

    /**
     * Asks for confirmation first. The listener deletes each selected skin from the database; when
     * that succeeds, it removes the skin from mItemList by map equality and deletes its file at
     * PATH.
     */
    private void deleteFromWardrobe() {
        final SweetAlertDialog.OnSweetClickListener confirmListener =
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        final ArrayList<HashMap> deletedItemList = new ArrayList<>();

                        boolean bDeleted = false;
                        for (Object obj : mSelectedPages) {
                            int memberSelected = (int) obj;

                            HashMap item = (HashMap) mGridView.getItemAtPosition(memberSelected);
                            HashMap deletedItem = new HashMap();
                            deletedItem.putAll(item);

                            if (item != null) {
                                bDeleted = DatabaseManager.instance().DeleteSkin((String) item.get("TITLE"));
                                if (bDeleted) {
                                    // Delete from wardrobe
                                    mItemList.remove(item);
                                    // Delete from local storage
                                    BitmapUtils.RemoveFileWithAbsolutePath((String) item.get("PATH"));
                                }
                            }
                        }

                        // The selection is cleared and the list rebound only when bDeleted is true
                        // after the loop.
                        if (bDeleted) {
                            mSelectedPages.clear();
                            mGridViewAdapter.set(mItemList);
                            mGridViewAdapter.notifyDataSetChanged();

                            Alert.showSuccessMessage(getContext(), getString(R.string.dialog_delete_done));
                        }
                        sweetAlertDialog.dismiss();
                    }
                };

        // The message counts the selected skins and picks the singular or plural word.
        String countOfItems = "" + mSelectedPages.size();
        String strItem = (mSelectedPages.size() == 1 ? getString(R.string.dialog_wardrobe_skin) : getString(R.string.dialog_wardrobe_skins));
        String title = getString(R.string.dialog_delete_wardrobe_title);
        String strMessage = String.format(getString(R.string.dialog_delete_wardrobe_format),
                                    countOfItems, strItem);
        String strConfirm = getString(R.string.dialog_confirm);
        String strCancel = getString(R.string.dialog_cancel);

        Alert.showAlertDialogWithListener(getContext(), title, strMessage, strConfirm, strCancel, confirmListener);
    }

    /**
     * Builds a unique copy title from the copy_prefix string, called P below. Copying "Red" with
     * no copies yet gives "Red P"; with "Red P" present it gives "Red P 2". Copying "Red P 2"
     * strips the number to the base "Red P" and, with "Red P" and "Red P 2" present, gives "Red P
     * 3".
     */
    private String getDstTitleInWardrobe(String title, List<HashMap> list){
        String copyPrefix = getString(R.string.copy_prefix);
        int sameTitleCount = 0;

        // Strip the copy counter from the source title
        String baseTitle = title;
        // The number is stripped only when P is not at the start and something non-blank follows
        // its last occurrence. A title ending in P stays as the base.
        if(title.contains(copyPrefix) && title.lastIndexOf(copyPrefix) > 0) {
            int prefixIdx = title.lastIndexOf(copyPrefix);
            if(title.substring(prefixIdx + copyPrefix.length(), title.length()).trim().length() > 0) {
                baseTitle = title.substring(0, prefixIdx + copyPrefix.length());
            }
        }

        for(HashMap map : list){
            String existTitle = (String)map.get("TITLE");
            // Any title that contains both the base title and P counts toward the highest copy
            // number seen. A bare P with no number counts as 1.
            if(existTitle.contains(baseTitle) && existTitle.contains(copyPrefix)) {
                int cntIdx = existTitle.lastIndexOf(copyPrefix);
                if(cntIdx > 0) {
                    String strCnt = existTitle.substring(cntIdx + copyPrefix.length(), existTitle.length()).trim();
                    if(strCnt.length() > 0) {
                        // Text after the last P that is not an integer is not a copy number and
                        // is skipped.
                        try {
                            int valCnt = Integer.parseInt(strCnt);
                            sameTitleCount = Math.max(valCnt, sameTitleCount);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }else{
                        sameTitleCount = Math.max(1, sameTitleCount);
                    }
                }
            }
        }

        String dstTitle = null;
        // The highest number seen plus one is appended, adding P first when the base lacks it.
        // With no earlier copy, the result is the base plus P alone.
        if(sameTitleCount > 0){
            sameTitleCount++;
            dstTitle = (baseTitle.endsWith(copyPrefix) ? baseTitle : baseTitle + " " + copyPrefix) + " " + sameTitleCount;
        }else{
            dstTitle = baseTitle + " " + copyPrefix;
        }
        return dstTitle;
    }

    private AbsListView.OnScrollListener mScrollDownListener
            = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh is allowed only at the very top of the list, when the first child's
            // top is not above the edge. The wardrobe also keeps it off in edit mode.
            if(view.getChildAt(0) != null) {
                if(mSkinViewType == VIEW_TYPE_OWNED) {
                    boolean bEnable = (!mGridView.isEditMode() && firstVisibleItem == 0 &&
                            view.getChildAt(0).getTop() >= 0) ? true : false;
                    mRefresh.setEnabled(bEnable);
                }else{
                    boolean bEnable = (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0) ?
                            true : false;
                    mRefresh.setEnabled(bEnable);
                }
            }

            // Community and activity pages load the next page when the last visible item reaches
            // the end. With 20 items, 14 as the first visible and 6 visible, lastItem is 20 and a
            // fetch starts if mLoadMore is set. mPreLast then holds 20, so further scroll events
            // at the same end do nothing until the list grows.
            if(mSkinViewType != VIEW_TYPE_OWNED) {
                final int lastItem = firstVisibleItem + visibleItemCount;

                if (lastItem == totalItemCount) {
                    if (mPreLast != lastItem) {
                        if (mLoadMore) {
                            RefreshDatas();
                        }
                        mPreLast = lastItem;
                    }
                }
            }
        }
    };

    /**
     * Adapter for the activity feed. Rows report themselves disabled, so the list never handles
     * taps itself; avatars, text, skin images and follow buttons carry their own listeners and
     * tags. Images are drawn at 15% of the screen width, 162 px on a 1080 px screen.
     */
    private class ActivitiesListAdapter extends ArrayAdapter {
        private List items;

        private Drawable mImageFollow;
        private Drawable mImageFollowed;
        private String mStringFollow;
        private String mStringFollowed;
        private int mColorFollow;
        private int mColorFollowed;
        private int scaledDraweeViewSize;

        public ActivitiesListAdapter(Context context, int textViewResourceId, List items) {
            super(context, textViewResourceId, items);
            this.items = items;
            float drawableWeight = 0.15f;
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            scaledDraweeViewSize = (int)(displayMetrics.widthPixels * drawableWeight);
            InitUISet();
        }

        public void refreshDatas(List<?> items){
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * The tapped view's tag is the skin ID set by setImageWithInfo, and the viewer opens with
         * only that ID.
         */
        private View.OnClickListener mClickSkinItem = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDraweeView dv = (SimpleDraweeView) v;
                String skinId = (String)dv.getTag();

                Logger.W(Logger.getTag(), "Skin View...... " + skinId);

                Intent intent = new Intent(getContext(), ViewerActivity.class);
                intent.putExtra("EXTRA_VIEW_FROM", "FROM_COMMUNITY");
                intent.putExtra("EXTRA_SKIN_ID", skinId);
                startActivity(intent);
            }
        };

        private View.OnClickListener mOpenMessenger = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPelnedexMessenger();
            }
        };

        /**
         * The tag is the small map built in getView, holding USER_ID and USER_NAME.
         */
        private View.OnClickListener mClickProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map map = (Map)v.getTag();

                Logger.W(Logger.getTag(), "Skin view : " + map);

                Intent intent = new Intent(getContext(), CommunityActivity.class);
                intent.putExtra("EXTRA_USER_ID", (String)map.get("USER_ID"));
                intent.putExtra("EXTRA_USER_NAME", (String)map.get("USER_NAME"));
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                startActivity(intent);
            }
        };

        /**
         * Follow toggle, which needs a valid login. The button's tag map holds the current
         * FOLLOWED state and USER_ID, and the request asks for the opposite state. On success the
         * button, its tag and every list entry of that user switch; on failure the progress closes
         * and a network alert is shown.
         */
        private View.OnClickListener mClickFollow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!NetworkManager.instance().isValidCommunityLogIn()){
                    Alert.showErrorMessage(getContext(),
                            null,
                            getString(R.string.community_login_first_message));
                    return ;
                }

                HashMap map = (HashMap)v.getTag();
                // The pressed button is kept in the btnFollow field so the success callback can
                // update it. A second tap before the answer arrives replaces it.
                btnFollow = (ImageButton) v;

                final boolean bFollow = (boolean)map.get("FOLLOWED");
                final String userId = (String)map.get("USER_ID");

                Logger.W(Logger.getTag(), "Info : " + bFollow + ", " + userId);

                CommUtils.MakeProgress(getContext(), getString(R.string.progress_processing));
                new Thread(){
                    @Override
                    public void run() {
                        NetworkManager.instance().Follow(userId, !bFollow, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bresult, JSONObject json) {
                                if(!bresult){
                                    CommUtils.DismissProgress(getContext());
                                    CommUtils.MakeNetworkAlert(getContext(), json);
                                }else{
                                    // No UI update happens once the fragment has left its
                                    // activity.
                                    if(getActivity() == null)
                                        return ;

                                    guiThreadHandler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            changeFollowButton(!bFollow, btnFollow);

                                            HashMap _map = new HashMap();
                                            // The new tag carries the toggled state, so the next
                                            // tap on this button asks for the reverse again.
                                            _map.put("USER_ID", userId);
                                            _map.put("FOLLOWED", !bFollow);
                                            btnFollow.setTag(_map);

                                            ChangeFollowItem(userId, !bFollow);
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

        /**
         * Follow button of the most recent tap, shared by all rows.
         */
        private ImageButton btnFollow;

        /**
         * Sets the selected state of the button's parent and swaps icon and tint between followed
         * (check icon, white) and follow (plus icon, dark_peach).
         */
        private void changeFollowButton(boolean bFollow, ImageButton btn){
            ((RelativeLayout)btn.getParent()).setSelected(bFollow);

            ImageView parentView = (ImageView) ((RelativeLayout)btn.getParent())
                    .findViewById(R.id.btn_activity_follow_unfollow_image);
            try {
                if (bFollow) {
                    parentView.setImageDrawable(mImageFollowed);
                    parentView.setColorFilter(mColorFollowed, PorterDuff.Mode.SRC_ATOP);
                    btn.setColorFilter(mColorFollowed, PorterDuff.Mode.SRC_ATOP);
                } else {
                    parentView.setImageDrawable(mImageFollow);
                    parentView.setColorFilter(mColorFollow, PorterDuff.Mode.SRC_ATOP);
                    btn.setColorFilter(mColorFollow, PorterDuff.Mode.SRC_ATOP);
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }

        /**
         * Sets USER_FOLLOWED_BY_ME on every entry of that user, so other follow rows for the same
         * user bind with the new state. The copy holds the same map objects, so the changes are
         * made in place before the list is refilled from it.
         */
        private void ChangeFollowItem(String userId, boolean bFollow){
            if(mItemList == null) return ;

            ArrayList<HashMap> temp = new ArrayList<>();
            temp.addAll(mItemList);

            for(HashMap userItem : temp){
                if(userItem.containsKey("USER_ID")){
                    String _userId = (String)userItem.get("USER_ID");
                    if(_userId.equals(userId))
                        // change same userid
                        userItem.put("USER_FOLLOWED_BY_ME", bFollow);
                }
            }

            synchronized(mItemList) {
                mItemList.clear();
                mItemList.addAll(temp);
            }
        }

        private void InitUISet(){
            mImageFollowed = ContextCompat.getDrawable(getContext(), R.drawable.check_icon);
            mImageFollow = ContextCompat.getDrawable(getContext(), R.drawable.plus);
            mColorFollowed = ContextCompat.getColor(getContext(), R.color.white);
            mColorFollow = ContextCompat.getColor(getContext(), R.color.dark_peach);
            mStringFollowed = getString(R.string.fragment_community_profile_following);
            mStringFollow = getString(R.string.fragment_community_profile_follow);
        }

        /**
         * Opens the store listing through a market: URI, falling back to the store's web page when
         * no app handles it. A null package name selects the default package written here.
         */
        private void openMarket(String packageName){
            String marketPackageName = "com.dalsabex.skinseedmessenger";
            if(packageName != null) marketPackageName = packageName;

            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" +
                                marketPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://play.google.com/store/apps/details?id="
                                + marketPackageName)));
            }
        }

        /**
         * OK opens the store listing for realPackageName, or for the default package when it is
         * null.
         */
        private void showNotFoundActivityDialog(boolean bExist, final String realPackageName){
            String msg = getString(R.string.dialog_not_found_skinseedmessenger);
            new MaterialDialog.Builder(getContext())
                    .content(msg)
                    .positiveColorRes(R.color.black_two)
                    .positiveText(R.string.dialog_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            openMarket(realPackageName);
                            dialog.dismiss();
                        }
                    })
                    .negativeColorRes(R.color.orangey_red)
                    .negativeText(R.string.dialog_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

        /**
         * Launches the first installed package of the listed ones, checked in array order. If none
         * is installed, or launching throws ActivityNotFoundException, a dialog offers the store
         * listing instead.
         */
        private void openPelnedexMessenger() {
            // Pelnedex Messenger Free / Amazon Billing
            String[] supportedMessenger = {"com.dalsabex.skinseedmessenger",
                "com.dalsabex.skinseedmessengerforamazonfree",
                "com.dalsabex.skinseedmessengerforamazon.underground"};

            String realPackageName = null;
            for(String packageName : supportedMessenger){
                if(Application.isPackageExisted(getContext(), packageName)) {
                    realPackageName = packageName;
                    break;
                }
            }

            if(realPackageName != null) {
                try {
                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(realPackageName);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    showNotFoundActivityDialog(true, realPackageName);
                }
            }else{
                showNotFoundActivityDialog(false, null);
            }
        }

        /**
         * Draws activity-list thumbnails at 95% of scaledDraweeViewSize minus 16 dp. On a 1080 px
         * screen the size is 162 and 95% is 153; if dpToPx(16) is 48, the bitmap is 105 px square.
         * Avatars are only scaled; skins are first turned into a model thumbnail and then passed
         * through BitmapUtils.addShadow.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String type;
            private boolean bFace;
            private String key;

            public OperationPostprocessor(boolean bface, boolean bAlex, String _key) {
                bFace = bface;
                if(bAlex)
                    type = "ALEX";
                else
                    type = "STEVE";
                key = _key;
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
                Bitmap thumbImg = null;
                if(bFace) {
                    thumbImg = Bitmap.createScaledBitmap(sourceBitmap, (int)(scaledDraweeViewSize * 0.95f) - CommUtils.dpToPx(16),
                            (int)(scaledDraweeViewSize * 0.95f) - CommUtils.dpToPx(16), false);
                }else {
                    thumbImg = Bitmap.createScaledBitmap(BitmapUtils.MakeThumbnailImage(sourceBitmap,
                            type, true, true), (int)(scaledDraweeViewSize*0.95f) - CommUtils.dpToPx(16),
                            (int)(scaledDraweeViewSize*0.95f) - CommUtils.dpToPx(16), false);
                    thumbImg = BitmapUtils.addShadow(thumbImg, thumbImg.getHeight(),
                            thumbImg.getWidth(), Color.BLACK, 3, 1.0f, 1.0f);
                }
                // Same copy-and-release pattern as the grid postprocessor: the caller gets a
                // cloned reference and the local one is closed.
                CloseableReference<Bitmap> bitmaps = bitmapFactory.createBitmap(thumbImg.getWidth(), thumbImg.getHeight());
                try {
                    Bitmap destBitmap = bitmaps.get();
                    destBitmap.setHasAlpha(true);

                    for (int x = 0; x < thumbImg.getWidth(); x++) {
                        for (int y = 0; y < thumbImg.getHeight(); y++) {
                            destBitmap.setPixel(x, y, thumbImg.getPixel(x, y));
                        }
                    }
                    return CloseableReference.cloneOrNull(bitmaps);
                } finally {
                    CloseableReference.closeSafely(bitmaps);
                }
            }
        }

        /**
         * Loads the image through Fresco with the activity postprocessor, keyed by URL. The tag is
         * set only for a non-null key, which the skin click listener reads as the skin ID; avatars
         * pass null and get their tag from getView.
         */
        private void setImageWithInfo(SimpleDraweeView dv, String key, String uri, boolean bFace, boolean bAlex){
            Uri u = Uri.parse(uri);
            dv.setImageURI(u);

            OperationPostprocessor postprocessor =
                    new OperationPostprocessor(bFace, bAlex, u.toString());

            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(u)
                    .setPostprocessor(postprocessor)
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(dv.getController())
                    .build();
            dv.setController(controller);

            if(key != null)
                dv.setTag(key);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_activity, parent, false);

                ListViewHolder holder = new ListViewHolder();
                holder.ivAvatar = (SimpleDraweeView) v.findViewById(R.id.item_activity_avatar_image);
                holder.ivSkin = (SimpleDraweeView) v.findViewById(R.id.item_activity_skin_image);
                holder.tvActivities = (TextView) v.findViewById(R.id.item_activity_desc);
                holder.btnFollow = (ImageButton) v.findViewById(R.id.btn_activity_follow_unfollow);

                holder.adsLayer = v.findViewById(R.id.ads_layer);
                holder.adsCta = (AutofitTextView) v.findViewById(R.id.ads_cta);
                holder.adsIcon = (SimpleDraweeView) v.findViewById(R.id.ads_img);
                holder.adsSponsored = (TextView) v.findViewById(R.id.ads_sponsored);

                v.setTag(holder);
            }

            // Positions past mItemList return the row unbound.
            if(mItemList.size() <= position) return v;

            ListViewHolder holder = (ListViewHolder) v.getTag();
            final HashMap item = (HashMap)getItem(position);
            // Ad row: the avatar view shows the ad image, and the text shows TITLE or, when that
            // is empty, DESC. The skin image and follow button are hidden.
            if(item.get("TYPE").toString().equals("ADS")){
                String url = (String)item.get("URL");
                holder.ivAvatar.setImageURI(Uri.parse(url));

                if(bVisiblePage)
                    mAds.SetEventNativeView(v);

                String title = (String)item.get("TITLE");
                String desc = (String)item.get("DESC");

                if(title == null || title.length() == 0){
                    holder.tvActivities.setText(desc);
                }else{
                    holder.tvActivities.setText(title);
                }
                holder.tvActivities.setTextColor(Color.parseColor("#635b52"));

                holder.ivSkin.setVisibility(View.GONE);
                ((RelativeLayout)holder.btnFollow.getParent()).setVisibility(View.GONE);
                boolean bNativeAds = false;
                if(item.containsKey("FACEBOOK_NATIVE") &&
                        (Boolean)item.get("FACEBOOK_NATIVE") == true){
                    bNativeAds = true;
                }

                if(bNativeAds) {
                    holder.adsLayer.setVisibility(View.VISIBLE);
                    if(item.containsKey("CTA")) {
                        holder.adsCta.setVisibility(View.VISIBLE);
                        holder.adsCta.setText((String) item.get("CTA"));
                    }else {
                        holder.adsCta.setVisibility(View.GONE);
                    }
                    if(item.containsKey("CHOICE_ICON")) {
                        holder.adsIcon.setVisibility(View.VISIBLE);
                        String _url = (String)item.get("CHOICE_ICON");
                        holder.adsIcon.setImageURI(Uri.parse(_url));
                    }else {
                        holder.adsIcon.setVisibility(View.GONE);
                    }
                    holder.adsSponsored.setVisibility(View.VISIBLE);
                }else {
                    holder.adsSponsored.setVisibility(View.GONE);
                    holder.adsLayer.setVisibility(View.GONE);
                    holder.adsIcon.setVisibility(View.GONE);
                }

                v.setBackgroundColor(Color.parseColor("#f1eeee"));
            }else{
                // Activity row: resets what an ad may have left on this recycled row.
                v.setBackgroundColor(Color.TRANSPARENT);
                holder.adsSponsored.setVisibility(View.GONE);
                holder.adsLayer.setVisibility(View.GONE);
                holder.adsIcon.setVisibility(View.GONE);
                v.setClickable(false);

                // The USERNAME value is stored under USER_NAME, the key mClickProfile reads.
                final HashMap tempItem = new HashMap();
                // set listener and tags in OnClick
                tempItem.put("USER_ID", item.get("USER_ID"));
                tempItem.put("USER_NAME", item.get("USERNAME"));

                String url = (String)item.get("USER_AVATAR_URL");
                // A missing avatar URL clears the image, so a recycled row does not keep another
                // user's avatar.
                if(url != null)
                    setImageWithInfo(holder.ivAvatar, null, url, true, false);
                else
                    holder.ivAvatar.setImageURI((Uri) null);
                holder.ivAvatar.setOnClickListener(mClickProfile);
                holder.ivAvatar.setTag(tempItem);

                holder.tvActivities.setTextColor(Color.parseColor("#858585"));

                // TIME is in seconds and the clock in milliseconds: an entry 90 seconds old gives
                // ago = 90000.
                double time = (double)item.get("TIME");
                long ago = (long)(System.currentTimeMillis() - 1000.0 * time);

                String strAgo = CommUtils.getTimesAgoFull(ago);

                String type = (String)item.get("TYPE");
                String name = (String)item.get("USERNAME");
                String countText = String.valueOf(item.get("COUNT"));

                // The type picks a format string filled with the user name and the time text.
                // Messenger entries show COUNT instead of the name, and an unknown type leaves the
                // text empty.
                String actText = null;
                if(type.equalsIgnoreCase("comment")) {
                    actText = String.format(getString(R.string.activities_desc_format_comment),
                            name, strAgo);
                } else if(type.equalsIgnoreCase("like")) {
                    actText = String.format(getString(R.string.activities_desc_format_like),
                            name, strAgo);
                } else if(type.equalsIgnoreCase("mention")) {
                    actText = String.format(getString(R.string.activities_desc_format_mention),
                            name, strAgo);
                } else if(type.equalsIgnoreCase("follow")) {
                    actText = String.format(getString(R.string.activities_desc_format_follow),
                            name, strAgo);
                } else if(type.equalsIgnoreCase("messenger")) {
                    actText = String.format(getString(R.string.activities_desc_format_messenger),
                            countText, strAgo);
                }

                if(actText == null) actText = "";
                holder.tvActivities.setText(Html.fromHtml(actText));
                holder.tvActivities.setClickable(true);

                // Messenger entries open the messenger from the text and the avatar; all others
                // open the user's profile.
                if(type.equalsIgnoreCase("messenger"))
                    holder.tvActivities.setOnClickListener(mOpenMessenger);
                else
                    holder.tvActivities.setOnClickListener(mClickProfile);
                holder.tvActivities.setTag(tempItem);

                // Messenger rows show neither skin nor follow button. Follow rows show the follow
                // button with its state and a tag map for mClickFollow. All other types show the
                // skin thumbnail, which opens the viewer.
                if(type.equalsIgnoreCase("messenger")){
                    holder.ivAvatar.setOnClickListener(mOpenMessenger);

                    holder.ivSkin.setVisibility(View.GONE);
                    ((RelativeLayout)holder.btnFollow.getParent()).setVisibility(View.GONE);
                }else if(type.equalsIgnoreCase("follow")) {
                    holder.ivSkin.setVisibility(View.GONE);
                    ((RelativeLayout)holder.btnFollow.getParent()).setVisibility(View.VISIBLE);
                    holder.btnFollow.setOnClickListener(mClickFollow);

                    // This state comes from the parser's user block, and ChangeFollowItem keeps it
                    // current after a follow toggle.
                    boolean bFollow = (boolean)item.get("USER_FOLLOWED_BY_ME");

                    HashMap map = new HashMap();
                    map.put("USER_ID", item.get("USER_ID"));
                    map.put("FOLLOWED", bFollow);
                    holder.btnFollow.setTag(map);

                    changeFollowButton(bFollow, holder.btnFollow);
                }else {
                    holder.ivSkin.setVisibility(View.VISIBLE);
                    ((RelativeLayout) holder.btnFollow.getParent()).setVisibility(View.GONE);

                    setImageWithInfo(holder.ivSkin,
                            (String) item.get("SKIN_ID"),
                            (String) item.get("SKIN_URL"),
                            false,
                            (Boolean) item.get("SKIN_ARM3PX"));
                    holder.ivSkin.setOnClickListener(mClickSkinItem);
                }
            }

            return v;
        }
    }
}
