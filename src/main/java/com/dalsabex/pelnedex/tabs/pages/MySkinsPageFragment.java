/*
 * Shows one tab page of skins. Page 0 is the wardrobe: a local database list with a CREATE_NEW
 * tile and delete, copy and rename actions. Pages 1 to 3 are community pages (shared skins, liked
 * skins, an activity feed), fetched one page at a time with a server cursor. onViewCreated maps
 * the page position to mSkinViewType and mCommunityType, and InitUI then builds the handler and
 * the adapter. Loaders run on worker threads, and their results reach mItemList through
 * guiThreadHandler. checkNativeAds then may insert an ad row, and refreshList hands the rows to
 * SkinGridAdapter or ActivityItemAdapter. The inner adapters render rows, and their Fresco
 * postprocessors turn downloaded skin textures into shaded thumbnails.
 */
package com.dalsabex.pelnedex.tabs.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.tabs.utils.ScrollTouchForLowVersion;
import com.dalsabex.pelnedex.utils.AdsManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BackupUtils;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CommUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.dalsabex.pelnedex.utils.WrapContentGridLayoutManager;
import com.dalsabex.pelnedex.viewer.ViewerConstants;
import com.dalsabex.pelnedex.viewer.ViewerProfileFragment;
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
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySkinsPageFragment extends Fragment {
    /**
     * Set by showToolTip and cleared once the tooltip dialog has been shown. While it stays true,
     * setUserVisibleHint tries again each time the page becomes visible, so a tooltip that could
     * not be placed is not lost.
     */
    boolean bShowTooltipWhenVisible;
    private GridViewWithHeaderAndFooter mGridView;
    private SkinGridAdapter mGridViewAdapter;
    private AVLoadingIndicatorView mFooterLoadingView;
    /**
     * Holds Integer grid positions of the selected wardrobe items; the delete and copy paths cast
     * it to a list of Integer and read each entry as a position for mGridView.getItemAtPosition.
     */
    private ArrayList<Object> mSelectedPages;
    /**
     * The backing list for both adapters. It is filled on worker threads (migration, copy) as
     * well as the main thread. The grid only sees changes after refreshList
     * hands it a new copy.
     */
    private ArrayList<HashMap> mItemList;
    /**
     * True when BackupUtils.restoreWardrobe reported stored keys to move into the database; reset
     * to false once the migration has written the PREF_MIGRATE_TO_DATABASE flag.
     */
    private boolean bNeedMigrate;
    /**
     * Guards migrateFromFileIfExist against starting a second migration while one is still running
     * on the worker thread.
     */
    private boolean bMigrateProcessing = false;
    private int adsInsertedIdx = -1;
    /**
     * Main-looper handler created in InitUI. Every worker thread and network callback posts its
     * list and view updates through it, so it must exist before any refresh method runs.
     */
    private Handler guiThreadHandler;
    private SwipeRefreshLayout mRefresh;
    /**
     * Reset to 0 whenever AdsManager returns an ad.
     */
    private int retryCount = 0;
    private View mFooterListView;
    /**
     * Index at which the last native ad was inserted into mItemList, or -1 when no ad counts for
     * the current block of 30 rows; checkNativeAds compares it with the list size to decide
     * whether another ad is due.
     */
    private int lastAdInsertedIdx = -1;
    /**
     * 0 is the wardrobe grid, 2 is a community skin grid and 3 is the activity list; the value
     * picks the view in InitUI and the image source in the grid adapter.
     */
    private int mSkinViewType;
    /**
     * Chooses the request in RefreshDatas: 0 fetches the profile skins of the stored user name, 1
     * the liked skins and 2 the activity feed.
     */
    private int mCommunityType;
    private int mPagePosition;
    private RecyclerView mListView;
    private ActivityItemAdapter mListViewAdapter;
    /**
     * Set through setType; it is used as the page position only when the host is
     * CommunityReportSkinListActivity, where no pager arguments are read.
     */
    private int mType;
    private boolean bReloadAds;
    /**
     * Last visibility reported to setUserVisibleHint; the adapters are notified only when it
     * changes.
     */
    private boolean bVisiblePage;
    /**
     * The value of firstVisibleItem + visibleItemCount for which paging was last triggered.
     * Remembering it means that reaching the bottom once starts one request, however many scroll
     * events follow.
     */
    private int mPreLast;
    private Context mContext;
    /**
     * True when the last parsed response carried a non-empty cursor, meaning the server has
     * another page.
     */
    private boolean mLoadMore;
    /**
     * Cursor for the next page request. A null value asks for the first page; RefreshAllDatas
     * resets it to null before reloading.
     */
    private String mFrontCursor;
    /**
     * Set before a page request starts and cleared in the posted callback, so a second
     * RefreshDatas call during a request returns at once instead of fetching the same cursor
     * twice.
     */
    private boolean bLoading;
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // The refresh waits one second, then shows the spinner and calls RefreshAllDatas. That
            // call only starts the reload, so the spinner is turned off again in the same run; the
            // loaders also call disableRefresh when their data arrives.
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefresh.setRefreshing(true);
                    RefreshAllDatas();
                    mRefresh.setRefreshing(false);
                }
            }, 1000);
        }
    };
    /**
     * Keeps pull-to-refresh enabled only while the grid is scrolled to the very top. On community
     * grids it also triggers the next page when the last item comes into view.
     */
    private AbsListView.OnScrollListener mScrollDownListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view.getChildAt(0) != null) {
                // True only when the first adapter item is showing and its top edge is not above
                // the grid. Any scroll down disables the swipe so the gesture scrolls the grid
                // instead of refreshing.
                boolean enable = firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0;
                // 스크롤이 최상단에 있는지, touch 최상단에 있으면 appbar 를 드래그할 것인지 설정
                mRefresh.setEnabled(enable);
                // From Lollipop on the swipe layout is only enabled or disabled. Older versions
                // attach one ScrollTouchForLowVersion touch listener, keep it in the grid's tag so
                // it is created once, and update its enabled state on later scrolls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mRefresh.setEnabled(enable);
                } else {
                    if (getActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (view.getTag() == null) {
                            Logger.W(Logger.getTag(), "Scroll Touch.. Make " + activity.isAppBarExpanded());
                            ScrollTouchForLowVersion scrollTouch = new ScrollTouchForLowVersion(activity);
                            scrollTouch.setEnabled(activity.isAppBarExpanded());
                            scrollTouch.setRefresh(mRefresh);
                            view.setOnTouchListener(scrollTouch);
                            view.setTag(scrollTouch);
                        } else {
                            if (view.getTag() instanceof ScrollTouchForLowVersion) {
                                Logger.W(Logger.getTag(), "Scroll Touch.. Made " + enable);
                                ((ScrollTouchForLowVersion) view.getTag()).setEnabled(enable);
                            } else {
                                Logger.W(Logger.getTag(), "Scroll Touch.. null");
                            }
                        }
                        // On older versions pull-to-refresh additionally requires the activity's
                        // app bar to be expanded.
                        if (enable) {
                            enable = activity.isAppBarExpanded();
                        }
                    }
                    mRefresh.setEnabled(enable);
                }
            }

            // Wardrobe has no paging
            if (mSkinViewType == 0) return;

            //check for scroll down
            final int currentLast = firstVisibleItem + visibleItemCount;
            // Worked example: firstVisibleItem 20 and visibleItemCount 10 with 30 items gives
            // currentLast 30, equal to the total, so RefreshDatas runs once and mPreLast becomes
            // 30. Further scroll events at 30 are ignored until more rows raise the total.
            if (currentLast == totalItemCount) {
                if (mPreLast != currentLast) {//to avoid multiple calls for last item
                    Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore);
                    //Do pagination.. i.e. fetch new data
                    if (mLoadMore) {
                        RefreshDatas();
                    }
                    mPreLast = currentLast;
                }
            }
        }
    };
    /**
     * Returns false, so a long press is not consumed and the grid's normal long-click handling
     * goes on.
     */
    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }
    };
    /**
     * Picks the map for the clicked cell. It starts with mItemList at the position, then prefers a
     * HashMap stored in the tag of the cell's item_skin_text view, which SkinGridAdapter sets
     * before Lollipop. A tag of another type is logged and the list entry is kept.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mItemList == null) return;
            if (mItemList.size() <= position) return;

            Logger.W(Logger.getTag(), "Clicked... " + position + " :: " + view + " :: " + view.findViewById(R.id.item_skin_text));

            HashMap info = mItemList.get(position);

            if (view.findViewById(R.id.item_skin_text) != null &&
                    view.findViewById(R.id.item_skin_text).getTag() != null) {
                try {
                    info = (HashMap) view.findViewById(R.id.item_skin_text).getTag();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                Logger.W(Logger.getTag(), "Clicked... " + info);
            }

            actionItemClicked(info);
        }
    };
    private static boolean bShownPermission;
    /**
     * The button tag chooses the action: 0 deletes, 1 copies and any other value renames. Delete
     * and copy need at least one selected item, and rename needs exactly one.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = (int) v.getTag();
            Logger.W(Logger.getTag(), "Edit btn clicked : " + id);
            if (id == 0) {
                if (mSelectedPages.size() > 0) {
                    deleteFromWardrobe();
                }
            } else if (id == 1) {
                if (mSelectedPages.size() > 0) {
                    copyFromWardrobe();
                }
            } else {
                if (mSelectedPages.size() == 1) {
                    HashMap item;
                    int index = (int) mSelectedPages.get(0);
                    try {
                        // A stored index at or past the end of mItemList falls back to the row
                        // before it. If that also fails, the IndexOutOfBoundsException shows a
                        // temporary-error toast instead of renaming.
                        if (index < mItemList.size()) {
                            item = mItemList.get(index);
                        } else {
                            item = mItemList.get(index - 1);
                        }
                        // The key is built from the item map and parsed back in
                        // OpenEditTitleDialog with genWardrobeItemFromKey to recover the current
                        // TITLE.
                        String key = BackupUtils.genWardrobeItemKey(item);
                        renameFromWardrobe(key);
                    } catch (IndexOutOfBoundsException e) {
                        Toast.makeText(getContext(), getString(R.string.error_temporary), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
    /**
     * Deletes every selected wardrobe skin by TITLE from the database, then its file. Each removed
     * map is also taken out of mItemList and kept in temp. The grid is rebuilt and success is
     * shown when any selected row was deleted.
     */
    private SweetAlertDialog.OnSweetClickListener mDeleteConfirmListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog dialog) {
            final ArrayList<HashMap> temp = new ArrayList<>();
            boolean bFinish = false;
            // The raw cast reads the selection as Integer grid positions, as stored in
            // mSelectedPages.
            for (Integer idx : (ArrayList<Integer>) (ArrayList) mSelectedPages) {
                // The map comes from the grid, so the position refers to what the grid currently
                // shows. mItemList.remove then removes the same map object from the backing list.
                HashMap map = (HashMap) mGridView.getItemAtPosition(idx);
                HashMap newmap = new HashMap();
                newmap.putAll(map);

                if (map != null) {
                    // Rows are deleted by title. The image file at PATH is removed, and the map
                    // leaves mItemList, only when the database reports success for that row.
                    bFinish = DatabaseManager.instance().DeleteSkin((String) map.get("TITLE"));
                    if (bFinish) {
                        mItemList.remove(map);
                        temp.add(map);
                        BitmapUtils.RemoveFileWithAbsolutePath((String) map.get("PATH"));
                    }
                }
            }

            // When no row was deleted, the selection and the grid are left as they were and no
            // success message appears; the dialog is dismissed either way.
            if (!temp.isEmpty()) {
                mSelectedPages.clear();
                ArrayList<HashMap> list = new ArrayList<>();
                list.addAll(mItemList);
                mGridViewAdapter.set(list);
                mGridViewAdapter.notifyDataSetChanged();

                Alert.showSuccessMessage(getContext(), getString(R.string.dialog_delete_done));
            }

            dialog.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the page layout; everything else is set up in onViewCreated once the view
        // exists.
        return inflater.inflate(R.layout.fragment_page_myskins, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments() + " :: " + savedInstanceState + " :: " + mItemList + " :: " + mType);
        // In the report-list activity the page position comes from setType; in the pager it is
        // read from the FragmentPagerItem arguments.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            mPagePosition = mType;
            Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments());
        } else {
            Bundle args = getArguments();
            mPagePosition = FragmentPagerItem.getPosition(args);
        }

        // Position 0 is the wardrobe, 1 shared skins, 2 liked skins and 3 the activity list. Any
        // other position leaves both fields at their default 0, which is treated as the wardrobe.
        switch (mPagePosition) {
            case 0:
                mSkinViewType = 0;
                break;
            case 1:
                mSkinViewType = 2;
                mCommunityType = 0;
                break;
            case 2:
                mSkinViewType = 2;
                mCommunityType = 1;
                break;
            case 3:
                mSkinViewType = 3;
                mCommunityType = 2;
                break;
        }

        // Must run after the position mapping above, because InitUI chooses between the list and
        // the grid from mSkinViewType.
        InitUI();

        // The report-list activity loads its data at once. In the pager, the wardrobe loads from
        // InitGridView and community pages load when setUserVisibleHint reports them visible.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            RefreshAllDatas();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setType(int id) {
        mType = id;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSkinViewType == 0) {
            // ViewerConstants.SKIN_UPDATED is a static flag. The wardrobe page reloads from the
            // database once and clears it, so a second resume does not reload again.
            if (ViewerConstants.SKIN_UPDATED) {
                RefreshWardrobeList();
                ViewerConstants.SKIN_UPDATED = false;
                Logger.W(Logger.getTag(), "MySkinsPage Refreshed ");
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // The adapters are notified only when the visibility really changes, so the grid redraws
        // with the new bVisiblePage value.
        if (bVisiblePage != visible) {
            bVisiblePage = visible;
            if (mGridViewAdapter != null)
                mGridViewAdapter.notifyDataSetChanged();
            if (mListViewAdapter != null)
                mListViewAdapter.notifyDataSetChanged();
        }

        Logger.W(Logger.getTag(), "UserVisibleHint " + mPagePosition + " :: " + visible + " :: " + isAdded() + " :: " + isResumed() + " :: " + bVisiblePage);
        if (visible) {
            // An empty list starts a page request. A null list or one with rows is only
            // republished to the adapters, and on the wardrobe page RefreshDatas returns
            // immediately.
            if (mItemList != null && mItemList.size() == 0) {
                RefreshDatas();
            } else {
                refreshList();
            }

            // Tells MainActivity whether the wardrobe page (position 0) is the one now showing.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setWardrobePageChanged(mPagePosition == 0);
            }

            // A tooltip requested while the page could not show it is retried here.
            if (bShowTooltipWhenVisible) {
                showToolTipView();
            }

            // Free builds check whether an ad row is due; checkNativeAds also republishes the
            // list.
            if (!Constants.PRO_VERSION)
                checkNativeAds();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    private void InitUI() {

        // The context and handler are captured first because the login check below can return
        // early, and later callbacks still post through guiThreadHandler.
        mContext = getContext();
        guiThreadHandler = new Handler(Looper.getMainLooper());
        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        ViewCompat.setNestedScrollingEnabled(mRefresh, true);

        // Community pages without a valid community login show the login layout and return before
        // any adapter is built. Both adapters then stay null, so later refresh callbacks skip
        // their list updates.
        if (mSkinViewType != 0 && !NetworkManager.instance().isValidCommunityLogIn()) {
            // Need login first
            getView().findViewById(R.id.layout_community_login_first).setVisibility(View.VISIBLE);
            return;
        } else {
            getView().findViewById(R.id.layout_community_login_first).setVisibility(View.GONE);
        }

        if (mSkinViewType == 3) {
            InitListView();
        } else {
            InitGridView();
        }
    }

    private void InitListView() {
        getView().findViewById(R.id.grid_items).setVisibility(View.GONE);
        // The list view gets its own empty backing list; page results are appended to it by
        // parsingCommunityActivityData.
        mItemList = new ArrayList<>();

        mListView = (RecyclerView) getView().findViewById(R.id.list_items);
        // A one-column WrapContentGridLayoutManager turns the RecyclerView into a vertical
        // activity list.
        mListView.setLayoutManager(new WrapContentGridLayoutManager(mContext, 1));
        ViewCompat.setNestedScrollingEnabled(mListView, true);
        // The adapter reports when its last item is shown, and the next page is requested only
        // while the last response had a cursor.
        mListViewAdapter = new ActivityItemAdapter(mContext, 1, new ActivityItemAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                Logger.W(Logger.getTag(), "Last Item Viewd..");

                Logger.W(Logger.getTag(), "Last item !!!! " + mLoadMore);
                //Do pagination.. i.e. fetch new data
                if (mLoadMore) {
                    RefreshDatas();
                }
            }
        });
        mListView.setAdapter(mListViewAdapter);
        mListView.setHasFixedSize(false);
    }

    private void InitGridView() {
        getView().findViewById(R.id.list_items).setVisibility(View.GONE);
        mGridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);
        // The column count is used for the grid, the adapter's cell size and, through
        // Application.getColumnCount again, the ad placement limit in checkNativeAds.
        int widthSkinCount = Application.getColumnCount(getContext());
        mGridView.setNumColumns(widthSkinCount);

        View footerView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, null);
        mFooterLoadingView = (AVLoadingIndicatorView) footerView.findViewById(R.id.load_more_progress);
        float footerHeight;
        // The wardrobe has no paging, so it uses the smaller footer height and hides the spinner
        // at once; community grids keep the taller footer for the load-more spinner.
        if (mSkinViewType == 0) {
            footerHeight = getResources().getDimension(R.dimen.load_more_height);
            checkLoadMore(false);
        } else {
            footerHeight = getResources().getDimension(R.dimen.load_more_height_big);
        }
        View footer = footerView.findViewById(R.id.footer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) footerHeight);
        footer.setLayoutParams(params);
        // The footer is added before setAdapter and registered as not selectable, so taps on the
        // spinner row are not treated as item clicks.
        mGridView.addFooterView(footerView, null, false);

        mItemList = new ArrayList<>();
        // The adapter starts with mItemList, but refreshList later replaces its data with copies,
        // so later changes to mItemList appear only after a refresh.
        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, widthSkinCount);
        mGridView.setAdapter(mGridViewAdapter);

        mGridView.setOnItemLongClickListener(mItemLongClickListener);
        mGridView.setOnScrollListener(mScrollDownListener);

        // The wardrobe loads from the database as soon as its grid exists; community grids wait
        // for visibility.
        if (mSkinViewType == 0) {
            RefreshWardrobeList();
        }
    }

    private void showToolTipView() {
        // These early returns leave bShowTooltipWhenVisible set, so the tooltip is tried again the
        // next time the page becomes visible.
        if (mGridView == null && mSkinViewType != 0) {
            Logger.W(Logger.getTag(), "Tooltip 1");
            return;
        }
        // The tooltip points at the first cell, so it is shown only while that cell is on screen.
        if (mGridView.getFirstVisiblePosition() > 0) {
            Logger.W(Logger.getTag(), "Tooltip 2");
            return;
        }
        if (mGridView.getChildAt(0) == null) {
            Logger.W(Logger.getTag(), "Tooltip 3");
            // View gone. we will show automatically when this view visible again.
            return;
        }

        // Placement waits for the next layout pass so the first cell has its final size and screen
        // position; the listener removes itself to run only once.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions use the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                int[] location = new int[2];
                final View view = mGridView.getChildAt(0);
                view.getLocationOnScreen(location);

                final Dialog dialog = new Dialog(mContext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                View tipView = getActivity().getLayoutInflater().inflate(R.layout.dialog_tooltip_create_new, null);
                tipView.setPadding(0, 0, 0, 0);
                dialog.setContentView(tipView);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.TOP | Gravity.LEFT;
                // The dialog is placed 80 percent of the way across the first cell and at its top:
                // a cell 360 px wide at screen y 400 puts the window at x 288, y 400.
                wlp.x = (int) (view.getWidth() * 0.80f);
                wlp.y = location[1];
                Logger.W(Logger.getTag(),
                        ":::::: " + view.getWidth() + ", " + location[0] + ", " + mGridView.getNumColumns());
                wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                window.setAttributes(wlp);
                tipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the tooltip stores PREF_TOOLTIP_CREATE_NEW, which
                        // RefreshWardrobeList checks before calling showToolTip again.
                        mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                                .putBoolean("PREF_TOOLTIP_CREATE_NEW", true).commit();
                        Logger.W(Logger.getTag(), "Dismiss ToolTip");
                    }
                });
                dialog.setCancelable(true);
                dialog.show();

                // Cleared only after the dialog is shown, so any early return above keeps the
                // request pending.
                bShowTooltipWhenVisible = false;
            }
        });
    }

    public void showToolTip() {
        // The flag is set before the attempt so that a failed attempt is retried by
        // setUserVisibleHint.
        bShowTooltipWhenVisible = true;
        showToolTipView();
    }

    private void migrateOnThread(final Set<String> values) {
        // The progress dialog shown here is dismissed by the runnable posted back at the end of
        // the thread.
        Alert.showProgress(getContext(), getString(R.string.progress_migrate));
        new Thread() {
            @Override
            public void run() {
                // Works on a copy that joins the current rows with the rows decoded from the
                // stored keys, so mItemList is only replaced on the main thread.
                ArrayList<HashMap> temp = new ArrayList<>();
                if (mItemList != null) {
                    temp.addAll(mItemList);
                }

                for (String elem : values) {
                    HashMap item = BackupUtils.genWardrobeItemFromKey(elem);
                    temp.add(item);
                }

                // First sort: TIME strings in descending order. A missing key raises a
                // NullPointerException, which is caught so that pair counts as equal.
                Collections.sort(temp, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        try {
                            String lTime = lhs.get("TIME").toString();
                            String rTime = rhs.get("TIME").toString();
                            return rTime.compareTo(lTime);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                // Second sort: ascending SEQ. Collections.sort is stable, so rows with equal SEQ
                // keep the newest-first order from the first sort: SEQ 1 at TIME b, SEQ 0, SEQ 1
                // at TIME a (with b newer) becomes SEQ 0, then b, then a.
                Collections.sort(temp, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        int lSeq = 0, rSeq = 0;
                        try {
                            lSeq = Integer.parseInt(lhs.get("SEQ").toString());
                            rSeq = Integer.parseInt(rhs.get("SEQ").toString());
                            return lSeq - rSeq;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                // All merged rows are written in one call. Afterwards the image file named by each
                // row's PATH is deleted, because the rows now live in the database.
                DatabaseManager.instance().InsertAllWardrobe(temp);
                for (HashMap item : temp) {
                    Logger.W(Logger.getTag(), "Migrate : Already exist : " + item.get("PATH"));
                    BitmapUtils.RemoveFileWithAbsolutePath((String) item.get("PATH"));
                }

                // Rebuilt from the database so the list reflects the stored order and contents,
                // not the merged temp list. The list is refilled on the main thread below.
                final List<HashMap> dbItem = DatabaseManager.instance().GetWardrobeSkins();

                // The list, the adapters and the preferences are changed on the main thread, after
                // the database work has finished.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Alert.dismissProgress();
                        // mItemList keeps its identity and is refilled with the database rows, so
                        // the grid adapter's earlier reference is not the one being changed.
                        if (mItemList.size() > 0)
                            mItemList.clear();
                        if (dbItem != null) {
                            mItemList.addAll(dbItem);
                        }
                        if (mGridViewAdapter != null) {
                            checkNativeAds();
                            disableRefresh();
                            bMigrateProcessing = false;
                        }

                        // The preference records that the migration is done. getContext is null
                        // once the fragment is detached, and the resulting NullPointerException is
                        // caught.
                        try {
                            getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                                    .putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        bNeedMigrate = false;
                    }
                });
            }
        }.start();
    }

    private void migrateFromFileIfExist() {
        // No context means the fragment is detached, and a running migration must not be started
        // twice.
        if (getContext() == null) return;
        if (bMigrateProcessing) return;
        // restoreWardrobe is asked only when no migration is already known to be pending.
        if (!bNeedMigrate) {
            bNeedMigrate = BackupUtils.restoreWardrobe(getContext());
        }
        if (bNeedMigrate) {
            bMigrateProcessing = true;
            SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

            // The stored set is copied into a new HashSet, since the set returned by getStringSet
            // must not be modified.
            Set<String> values = new HashSet<>(pref.getStringSet("PREF_WARDROBE", new HashSet<String>()));
            Logger.W(Logger.getTag(), "Migration : " + values.size());
            // A non-empty key set is migrated on a worker thread, which also clears
            // bMigrateProcessing when it finishes.
            if (values.size() > 0) {
                migrateOnThread(values);
                return;
            }

            // Reached only when the key set is empty, so nothing is added here. Only the rows
            // already in mItemList are sorted, written to the database and have their files
            // removed.
            for (String elem : values) {
                HashMap item = BackupUtils.genWardrobeItemFromKey(elem);
                mItemList.add(item);
            }

            // Unlike the worker-thread version, these comparators do not catch a missing TIME or
            // SEQ.
            Collections.sort(mItemList, new Comparator<HashMap>() {
                @Override
                public int compare(HashMap lhs, HashMap rhs) {
                    String lTime = lhs.get("TIME").toString();
                    String rTime = rhs.get("TIME").toString();
                    return rTime.compareTo(lTime);
                }
            });

            Collections.sort(mItemList, new Comparator<HashMap>() {
                @Override
                public int compare(HashMap lhs, HashMap rhs) {
                    int lSeq = 0, rSeq = 0;
                    lSeq = Integer.parseInt(lhs.get("SEQ").toString());
                    rSeq = Integer.parseInt(rhs.get("SEQ").toString());
                    return lSeq - rSeq;
                }
            });

            DatabaseManager.instance().InsertAllWardrobe(mItemList);
            for (HashMap item : mItemList) {
                Logger.W(Logger.getTag(), "Migrate : Already exist : " + item.get("PATH"));
                BitmapUtils.RemoveFileWithAbsolutePath((String) item.get("PATH"));
            }

            // The flag is written with commit, so it is stored synchronously before the list is
            // cleared.
            pref.edit().putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();
            bNeedMigrate = false;

            if (mItemList.size() > 0)
                mItemList.clear();

            bMigrateProcessing = false;
        }
    }

    public void RefreshAllDatas() {
        Logger.W(Logger.getTag(), "Refresh all items");
        // The wardrobe reloads from the database. Other pages reset paging and fetch page one on
        // the main thread, so guiThreadHandler must already exist from InitUI.
        if (mSkinViewType == 0) {
            RefreshWardrobeList();
        } else {
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null cursor makes the next request start from the first page.
                    mFrontCursor = null;
                    if (mItemList != null)
                        mItemList.clear();
                    else
                        mItemList = new ArrayList<>();

                    // The list adapter is told more data may follow, since its last-item callback
                    // is what drives paging.
                    if (mListViewAdapter != null)
                        mListViewAdapter.setHasMore(true);
                    // Free builds run the ad check on the now-empty list, which only republishes
                    // it; pro builds republish through refreshList below.
                    if (!Constants.PRO_VERSION)
                        checkNativeAds();
                    refreshList();
                    // Runs after the list is cleared and republished, so the first page is
                    // appended to an empty list.
                    RefreshDatas();
                }
            });
        }

    }

    private void RefreshDatas() {
        // The wardrobe has no server data; all its loading goes through RefreshWardrobeList.
        if (mSkinViewType == 0) return;

        // Without a login there is no request. The refresh spinner stops and the empty message is
        // shown.
        if (!NetworkManager.instance().isValidCommunityLogIn()) {
            // Need login first
            Logger.W(Logger.getTag(), "Need to login first");
            disableRefresh();
            checkEmptyResult();
            return;
        }

        Logger.W(Logger.getTag(), "Refresh.. " + bLoading);
        // bLoading is set and read on the main thread, before the thread starts and inside the
        // posted callbacks, so overlapping calls drop out here.
        if (bLoading) return;
        bLoading = true;
        // Shows the footer spinner. checkEmptyResult hides it again once results or a failure
        // arrive.
        checkLoadMore(true);

        // Other Page
        new Thread() {
            @Override
            public void run() {
                String token = NetworkManager.instance().getCommunityUserId();
                // The cursor is read once when the thread starts; null asks for the first page.
                String cursor = mFrontCursor;

                if (mCommunityType == 0) {
                    // The shared-skins page asks for the profile skins of the user name stored in
                    // PREF_COMMUNITY_USER_NAME.
                    String user = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_COMMUNITY_USER_NAME", null);
                    NetworkManager.instance().GetCommunitySkins(token, user, NetworkManager.COMM_TYPE.PROFILE, 0, cursor, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, final JSONObject json) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // bLoading is cleared before the success check, so a failed
                                    // request can be retried by scrolling or refreshing.
                                    bLoading = false;
                                    if (!bSuccess) {
                                        disableRefresh();
                                        checkEmptyResult();
                                        return;
                                    }
                                    Logger.W(Logger.getTag(), "Shared Skin : " + json);
                                    parsingCommunitySkinData(json);
                                    RefreshCommunitySkinList();
                                }
                            });
                        }
                    });
                } else if (mCommunityType == 1) {
                    NetworkManager.instance().GetCommunitySkinsUserLiked(token, cursor, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, final JSONObject json) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bLoading = false;
                                    if (!bSuccess) {
                                        disableRefresh();
                                        checkEmptyResult();
                                        return;
                                    }
                                    parsingCommunitySkinData(json);
                                    RefreshCommunitySkinList();
                                }
                            });
                        }
                    });
                } else if (mCommunityType == 2) {
                    NetworkManager.instance().GetActivities(token, cursor, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, final JSONObject json) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bLoading = false;
                                    if (!bSuccess) {
                                        disableRefresh();
                                        checkEmptyResult();
                                        return;
                                    }
                                    parsingCommunityActivityData(json);
                                    RefreshCommunityActivityList();
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }

    private void parsingCommunityActivityData(JSONObject json) {
        try {
            // Each element of data becomes one map appended to mItemList; nothing existing is
            // removed, so pages accumulate.
            JSONArray data = json.optJSONArray("data");

            boolean hasNext = false;

            // A required field missing from an element throws JSONException and ends the loop.
            // Rows appended so far stay, and the cursor below is not updated.
            for (int i = 0; i < data.length(); i++) {
                HashMap item = new HashMap();
                JSONObject obj = data.getJSONObject(i);

                String id = obj.getString("id");
                String type = obj.getString("type");
                double time = obj.getDouble("time");
                String temp = json.optString("cursor");

                if (temp != null && temp.length() > 0)
                    hasNext = true;

                item.put("ID", id);
                item.put("TYPE", type);
                // TIME is kept as a double of seconds; the activity adapter multiplies it by 1000
                // to get milliseconds.
                item.put("TIME", time);
                int count = obj.optInt("count");
                // Only a positive count is stored, so rows without one carry no COUNT key.
                if (count > 0) {
                    item.put("COUNT", count);
                }

                // The user block is optional. When it is present, its raw JSON is also kept in
                // USER_INFO, and the followed flag defaults to false when absent.
                if (obj.has("user")) {
                    JSONObject user = obj.getJSONObject("user");
                    String user_id = user.getString("userid");
                    String user_name = user.getString("username");
                    item.put("USER_ID", user_id);
                    item.put("USERNAME", user_name);
                    item.put("USER_INFO", user.toString());
                    item.put("USER_FOLLOWED_BY_ME", user.optBoolean("followed_by_me"));

                    if (user.has("avatar")) {
                        JSONObject avatar = user.getJSONObject("avatar");
                        String avatarUrl = avatar.getString("url");
                        item.put("USER_AVATAR_URL", avatarUrl);
                    }
                }

                // The skin block is optional; arm3px defaults to false when missing and is stored
                // as SKIN_ARM3PX.
                if (obj.has("skin")) {
                    JSONObject skin = obj.getJSONObject("skin");
                    String skin_id = skin.getString("id");
                    String skin_url = skin.getString("url");
                    boolean alex = skin.optBoolean("arm3px");

                    item.put("SKIN_ID", skin_id);
                    item.put("SKIN_URL", skin_url);
                    item.put("SKIN_ARM3PX", alex);
                }
                mItemList.add(item);
            }

            // optString returns an empty string for a missing cursor. An empty cursor is turned
            // into null, which ends paging both here and in the list adapter.
            String cursor = json.optString("cursor");
            if (cursor == null || cursor.length() == 0) {
                cursor = null;
            }
            mFrontCursor = cursor;
            mLoadMore = cursor != null;
            mListViewAdapter.setHasMore(cursor != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parsingCommunitySkinData(JSONObject json) {
        try {
            JSONArray data = json.optJSONArray("data");

            boolean hasNext = false;

            // Same appending scheme as the activity parser; title, url, likes, comments, id and
            // arm3px are required, and any one missing ends the page early.
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);

                HashMap item = new HashMap();
                boolean arm3px = obj.getBoolean("arm3px");
                String skinUrl = obj.getString("url");
                int likes = obj.getInt("likes");
                int comments = obj.getInt("comments");
                String id = obj.getString("id");
                String title = obj.getString("title");
                String desc = obj.optString("description");

                // Entries whose title or description CommUtils.isFiltered rejects are skipped and
                // never reach the list.
                if (CommUtils.isFiltered(title, desc)) {
                    // skip
                    continue;
                }

                item.put("ID", id);
                // arm3px is mapped to the model type: true gives ALEX, false gives STEVE, which
                // the thumbnail code reads as TYPE.
                item.put("TYPE", arm3px ? "ALEX" : "STEVE");
                item.put("URL", skinUrl);
                item.put("LIKES", likes);
                item.put("COMMENTS", comments);
                item.put("TITLE", title);
                mItemList.add(item);
            }

            // Here only mLoadMore follows the cursor; the grid paging uses that flag in
            // mScrollDownListener.
            String cursor = json.optString("cursor");
            if (cursor == null || cursor.length() == 0) {
                cursor = null;
                // Not more datas.
            }
            mFrontCursor = cursor;
            mLoadMore = cursor != null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshList() {
        // The grid gets a fresh copy of mItemList, so later edits to mItemList, including ones
        // made on worker threads, reach the grid only at the next refresh.
        if (mGridViewAdapter != null) {
            ArrayList<HashMap> temp = new ArrayList<>();
            temp.addAll(mItemList);
            mGridViewAdapter.set(temp); // for dynamic grid view
            mGridViewAdapter.notifyDataSetChanged();
        }
        // The RecyclerView adapter receives mItemList through replaceAll and is notified right
        // away.
        if (mListViewAdapter != null) {
            mListViewAdapter.replaceAll(mItemList);
            mListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inserts at most one native ad, chosen from AdsManager, into each block of 30 rows. The list
     * is republished on every path; when fewer than 30 rows already contain an ADS row, no other
     * ad is added.
     */
    private void checkNativeAds() {
        // 내 인벤토리일경우는 광고 테스트 패스
        if (mSkinViewType == 0) {
            // Every early return still calls refreshList, so callers can rely on checkNativeAds to
            // republish the rows.
            Logger.W(Logger.getTag(), "CheckNativeAds wardrobe pass");
            refreshList();
            return;
        }

        if (Constants.PRO_VERSION) {
            Logger.W(Logger.getTag(), "CheckNativeAds pro");
            refreshList();
            return;
        }

        // A null or empty list gets no ad; an ad row alone would make an empty page look filled.
        if (mItemList == null || mItemList.size() == 0) {
            Logger.W(Logger.getTag(), "CheckNativeAds null " + mItemList);
            refreshList();
            return;
        }

        // Worked example: with 45 rows and the last ad at 20, 20 > 15 means the newest 30 rows
        // already hold that ad, so nothing is added. With 60 rows, 20 > 30 is false and a new ad
        // is placed in rows 30 to 59.
        if (lastAdInsertedIdx > mItemList.size() - 30) {
            // At exactly 30 rows the marker is cleared, so this block gets an ad even if one was
            // recorded earlier.
            if (mItemList.size() == 30) {
                lastAdInsertedIdx = -1;
            } else {
                // A recorded ad inside the newest block ends the check. With fewer than 30 rows, a
                // row typed ADS also ends it here, and both paths republish and return.
                if (lastAdInsertedIdx >= 0) {
                    if (mItemList.size() < 30) {
                        for (Object data : mItemList) {
                            if (data instanceof HashMap) {
                                HashMap item = (HashMap) data;
                                if (item.containsKey("TYPE")) {
                                    String type = item.get("TYPE").toString();
                                    if (type.equalsIgnoreCase("ADS")) {
                                        Logger.W(Logger.getTag(), "Ads Inserted at pass because exist checked " + mPagePosition);
                                        refreshList();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    Logger.W(Logger.getTag(), "Ads Inserted at pass because exist " + mPagePosition);
                    refreshList();
                    return;
                }
            }
        }

        // A null result means no native ad is available; the list is then republished later on the
        // main thread.
        HashMap info = AdsManager.instance().GetNativeAdsInfo();

        if (info != null) {
            retryCount = 0;

            // With up to 30 rows the marker is reset, so the index recorded below belongs to the
            // new ad.
            if (mItemList.size() > 0 && mItemList.size() <= 30) {
                lastAdInsertedIdx = -1;
            }

            Random rand = new Random(System.currentTimeMillis());

            // Picks a position in the last 30 rows. Examples: 10 rows gives min 0, max 10, range
            // 0..9. 60 rows gives min 30, max 30, range 30..59. 75 rows gives 45..74.
            int min = Math.max(0, mItemList.size() - 30);
            int max = Math.min(30, mItemList.size());
            // nextInt(max) needs a positive max, which the non-empty check above guarantees.
            int nextInterval = rand.nextInt(max) + min;
            Logger.W(Logger.getTag(), "Ads Inserted at select : " + nextInterval);

            // 넘어가면 마지막으로 처리.
            if (mItemList.size() <= nextInterval) {
                // Clamps the choice to the last existing row.
                nextInterval = mItemList.size() - 1;
            }

            // Up to 30 items: move the ad into the first rows.
            if (mItemList.size() <= 30) {
                // threedViewCount is the number of cells in the first 3 rows in portrait or 2 in
                // landscape. With 3 portrait columns it is 9, so in a 25-row list a pick of 20 is
                // rerolled into 0 to 8.
                int threedViewCount = Application.getColumnCount(getContext()) * (Application.isLandscape(mContext) ? 2 : 3);
                if (nextInterval > threedViewCount) {
                    nextInterval = new Random(System.currentTimeMillis()).nextInt(Math.min(threedViewCount, mItemList.size()));
                }
            }

            Logger.W(Logger.getTag(), "Ads Inserted at " + nextInterval + " total : " + mItemList.size() + " : " + lastAdInsertedIdx);
            // The ad map is inserted into mItemList itself; the adapters see it after refreshList
            // at the end.
            mItemList.add(nextInterval, info);
            // Recording the index is what lets the block check above skip the next call until the
            // list grows by about 30 rows.
            lastAdInsertedIdx = nextInterval;
        } else {
            Logger.W(Logger.getTag(), "Ads empty..");
            // With no ad, the republish is posted and skipped if the fragment has been detached by
            // then.
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    refreshList();
                }
            });
            return;
        }

        refreshList();
    }

    private void checkEmptyResult() {
        // Without a view there is no message to show, so the footer stays unchanged too.
        if (getView() == null) return;

        Logger.W(Logger.getTag(), "Empty Check.. " + (mItemList == null ? "NULL" : mItemList.size()));
        // Empty result handling
        if (mItemList != null
                && (mItemList.size() == 0
                || (mItemList.size() == 1 && mItemList.get(0).containsKey("ADS")))) {
            // The list counts as empty with no rows, or with one row whose map has an ADS key, so
            // a lone ad row does not hide the empty message.
            TextView emptyLayout = (TextView) getView().findViewById(R.id.empty_result_message);
            emptyLayout.setVisibility(View.VISIBLE);
            String message = getString(R.string.empty_result_shared);

            // The message matches the page: position 1 shared, 2 liked, 3 activity. The shared
            // text is also the default for any other position.
            if (mPagePosition == 1) {
                message = getString(R.string.empty_result_shared);
            } else if (mPagePosition == 2) {
                message = getString(R.string.empty_result_liked);
            } else if (mPagePosition == 3) {
                message = getString(R.string.empty_result_activity);
            }

            emptyLayout.setText(message);
            // Tapping the message reloads the page from the first cursor.
            emptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.W(Logger.getTag(), "Refresh.. ");
                    RefreshAllDatas();
                }
            });

            // On community pages a lone remaining row is cleared and the adapters republished, so
            // an ad does not stay on an otherwise empty page.
            if (mItemList.size() == 1) {
                if (mSkinViewType != 0) {
                    mItemList.clear();
                    refreshList();
                }
            }
        } else {
            if (getView() != null)
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
        }
        // Every result path ends here, so the footer spinner is hidden once a request has
        // finished.
        checkLoadMore(false);
    }

    private void checkLoadMore(boolean visible) {
        // The footer exists only for grid pages; the activity list has none, so this returns
        // there.
        if (mFooterLoadingView == null) {
            Logger.W(Logger.getTag(), "Failed to load footer grid");
            return;
        }

        Logger.W(Logger.getTag(), "Footer grid check..." + visible + " :: " + mFooterLoadingView.getVisibility());
        // Visibility is changed only when it differs from the request, so repeated calls do not
        // redraw the footer.
        if (!visible && mFooterLoadingView.getVisibility() != View.GONE) {
            Logger.W(Logger.getTag(), "Footer grid gone...");
            mFooterLoadingView.setVisibility(View.GONE);
            if (mFooterListView != null)
                mFooterListView.setVisibility(View.GONE);
        } else if (visible && mFooterLoadingView.getVisibility() != View.VISIBLE) {
            Logger.W(Logger.getTag(), "Footer grid visible...");
            mFooterLoadingView.setVisibility(View.VISIBLE);
            if (mFooterListView != null)
                mFooterListView.setVisibility(View.VISIBLE);
            // Showing the spinner hides the empty message. getView is null once the view is
            // destroyed, and that NullPointerException is caught.
            try {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void RefreshCommunityActivityList() {
        // The activity is checked before posting and again inside the runnable, because the
        // fragment can detach between the two.
        if (getActivity() == null) return;
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter check covers the login-first case, where InitUI returned before
                // building the list.
                if (getActivity() == null) return;
                if (mListViewAdapter != null) {
                    checkNativeAds();
                    checkEmptyResult();
                    disableRefresh();
                }
            }
        });
    }

    private void RefreshCommunitySkinList() {
        // Same double detach check as the activity list, for the community skin grid.
        if (getActivity() == null) return;
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (mGridViewAdapter != null) {
                    checkNativeAds();
                    checkEmptyResult();
                    disableRefresh();
                }
            }
        });
    }

    private void RefreshWardrobeList() {
        // mItemList is replaced at once with an empty list, and the worker result replaces it
        // again on the main thread, so rows added meanwhile are dropped.
        mItemList = new ArrayList<>();

        // The footer spinner shows while the database is read; the posted runnable hides it.
        checkLoadMore(true);

        new Thread() {
            @Override
            public void run() {
                // The read runs off the main thread; a null or empty result leaves list empty
                // apart from the CREATE_NEW tile added below.
                List<HashMap> items = DatabaseManager.instance().GetWardrobeSkins();
                final ArrayList<HashMap> list = new ArrayList<>();

                if (items != null && items.size() > 0) {
                    list.addAll(items);
                }

                // If PREF_TEMP_SKIN_TITLE is set and a restore path exists, the image at that path
                // is written back into that skin's row. The list is then re-read so it shows the
                // restored image.
                try {
                    // Temp. Mark to restore previous bitmap
                    String prevTitle = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_TITLE", null);
                    if (prevTitle != null) {
                        String restorePath = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_RESTORE_PATH", null);
                        if (restorePath != null) {
                            HashMap update = new HashMap();
                            Map temp = DatabaseManager.instance().GetSkinInfo(prevTitle);
                            if (temp != null)
                                update.putAll(temp);

                            // The decoded bitmap replaces SKIN in a copy of the stored row. TIME
                            // is removed from the update map before UpdateSkin is called.
                            Bitmap bitmapFrom = BitmapFactory.decodeFile(restorePath);
                            update.put("SKIN", bitmapFrom);
                            update.remove("TIME");
                            // Update to database
                            DatabaseManager.instance().UpdateSkin(update);
                        }

                        // The list is re-read whenever a title was stored, even without a restore
                        // path, so it matches the database after the update.
                        List<HashMap> recentItems = DatabaseManager.instance().GetWardrobeSkins();
                        if (recentItems != null) {
                            list.clear();
                            list.addAll(recentItems);
                        }

                        Logger.W(Logger.getTag(), "Restore to previous image " + prevTitle + ", " + restorePath);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                String CREATE_NEW = "CREATE_NEW";
                boolean bAddItem = true;
                // The tile is prepended only if the first row is not already a CREATE_NEW map, so
                // the tile appears once at position 0.
                if (list.size() > 0) {
                    HashMap firstItem = list.get(0);
                    if (firstItem instanceof HashMap) {
                        if (firstItem.containsKey("CREATE_NEW")) {
                            bAddItem = false;
                        }
                    }
                }

                if (bAddItem) {
                    HashMap item = new HashMap();
                    item.put(CREATE_NEW, true);
                    list.add(0, item);
                }

                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is assigned before the detach check, so mItemList holds the
                        // fresh rows even when the views are no longer updated.
                        mItemList = list;
                        if (getActivity() == null) return;
                        // checkNativeAds on the wardrobe only republishes, which is how the new
                        // rows reach the grid.
                        if (mGridViewAdapter != null) {
                            checkLoadMore(false);
                            checkNativeAds();
                            disableRefresh();

                            // The tooltip appears once, until dismissing it stores
                            // PREF_TOOLTIP_CREATE_NEW.
                            if (!mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getBoolean("PREF_TOOLTIP_CREATE_NEW", false))
                                showToolTip();
                        }
                    }
                });
            }
        }.start();
    }

    protected void actionItemClicked(Map info) {
        // CREATE_NEW is checked first because that map carries no TYPE key, which the next check
        // reads.
        if (info.containsKey("CREATE_NEW")) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).OpenCreateNewDialog();
            }
            return;
        }

        // Ad rows are ignored here.
        if (info.get("TYPE").toString().equals("ADS")) {
            Logger.W(Logger.getTag(), "Clicked.. Ads");
            return;
        }

        // The report-list activity gets the chosen map back instead of opening a viewer.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            ((CommunityReportSkinListActivity) getActivity()).returnSkinResult(info);
            return;
        }

        if (getActivity() instanceof MainActivity) {
            ViewerSkinsFragment fragment;
            String type = null;
            // The wardrobe opens the viewer as FROM_WARDROBE and community grids as
            // FROM_COMMUNITY. Other view types, such as the activity list, open nothing from here.
            if (mSkinViewType == 0) {
                type = "FROM_WARDROBE";
            } else if (mSkinViewType == 2) {
                type = "FROM_COMMUNITY";
            }
            if (type != null) {
                fragment = ViewerSkinsFragment.newInstance(info, type, false);
                ((MainActivity) getActivity()).AddSubFragment(fragment);
            }
        }
    }

    private void disableRefresh() {
        // mRefresh is set in InitUI; before that there is nothing to stop.
        if (mRefresh == null) return;
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is stopped on the main thread, and only while the fragment is
                // attached.
                if (getActivity() == null) return;
                if (mRefresh.isRefreshing())
                    mRefresh.setRefreshing(false);
            }
        });
    }

    private void setEditButtonsEnable() {
        // No selection disables every button. One item enables all three. Several items disable
        // rename, which works on one item only.
        if (mSelectedPages == null || mSelectedPages.size() == 0) {
            setEnableWithId(R.id.edit_btn_delete, false);
            setEnableWithId(R.id.edit_btn_copy, false);
            setEnableWithId(R.id.edit_btn_rename, false);
        } else if (mSelectedPages.size() == 1) {
            setEnableWithId(R.id.edit_btn_delete, true);
            setEnableWithId(R.id.edit_btn_copy, true);
            setEnableWithId(R.id.edit_btn_rename, true);
        } else {
            setEnableWithId(R.id.edit_btn_delete, true);
            setEnableWithId(R.id.edit_btn_copy, true);
            setEnableWithId(R.id.edit_btn_rename, false);
        }
    }

    private void setEnableWithId(int id, boolean enable) {
        // The enabled state of the container alone does not grey its contents, so each ImageView
        // and TextView child is tinted as well.
        LinearLayout layout = (LinearLayout) getView().findViewById(id);
        layout.setEnabled(enable);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ImageView) {
                ImageView image = (ImageView) child;
                if (!enable) {
                    image.setColorFilter(ContextCompat.getColor(getContext(), R.color.greyish), PorterDuff.Mode.SRC_ATOP);
                } else {
                    image.setColorFilter(ContextCompat.getColor(getContext(), R.color.warm_grey), PorterDuff.Mode.SRC_ATOP);
                }
            } else if (child instanceof TextView) {
                TextView text = (TextView) child;
                if (!enable) {
                    text.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish));
                } else {
                    text.setTextColor(ContextCompat.getColor(getContext(), R.color.warm_grey));
                }
            }
        }
    }

    private void deleteFromWardrobe() {
        // The count and the singular or plural unit fill the format string; confirming runs
        // mDeleteConfirmListener.
        String count = "" + mSelectedPages.size();
        String unit = getString(mSelectedPages.size() == 1 ? R.string.dialog_wardrobe_skin : R.string.dialog_wardrobe_skins);
        String title = getString(R.string.dialog_delete_wardrobe_title);
        String message = String.format(getString(R.string.dialog_delete_wardrobe_format), count, unit);
        String confirm = getString(R.string.dialog_confirm);
        String cancel = getString(R.string.dialog_cancel);
        Alert.showAlertDialogWithListener(getContext(), title, message, confirm, cancel, mDeleteConfirmListener);
    }

    private void copyFromWardrobe() {
        // The progress dialog is closed by copyDone on the main thread.
        Alert.showProgress(getContext(), getString(R.string.progress_copying));
        // The title list is snapshotted on the main thread before the worker starts, and the
        // copies are added to it as they are made.
        final ArrayList<HashMap> titleList = new ArrayList<>(mItemList);
        new Thread() {
            @Override
            public void run() {
                final ArrayList<HashMap> copied = new ArrayList<>();
                // Copies go to the front of the snapshot in selection order, matching where
                // mItemList.addAll(0, ...) puts them later.
                int insertIdx = 0;
                for (Integer idx : (ArrayList<Integer>) (ArrayList) mSelectedPages) {
                    // Positions refer to the grid, so the source map is what the grid showed at
                    // that position.
                    HashMap map = (HashMap) mGridView.getItemAtPosition(idx);
                    String title = (String) map.get("TITLE");
                    // Titles are checked against a copy of mItemList including copies made earlier
                    // in this same pass. Two copies of one skin therefore get different titles.
                    String dstTitle = getDstTitleInWardrobe(title, titleList);
                    try {
                        HashMap newMap = new HashMap();
                        newMap.putAll(map);
                        newMap.put("TITLE", dstTitle);
                        copied.add(newMap);
                        // Adding each copy at once means the next title lookup already sees it.
                        titleList.add(insertIdx, newMap);
                        insertIdx++;
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }

                // All copies go to the database in one call; with no copies there is no call.
                if (copied.size() > 0) {
                    DatabaseManager.instance().InsertAllWardrobe(copied);
                    Logger.W(Logger.getTag(), "Insert to database " + copied.size());
                }

                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        // The copies are prepended to mItemList on the main thread, after the
                        // database insert has finished.
                        mItemList.addAll(0, copied);
                        copyDone(mSelectedPages);
                    }
                });
            }
        }.start();
    }

    // Builds "<title> <copy prefix>" or "<title> <copy prefix> N" from the copies already in the list
    private String getDstTitleInWardrobe(String title, List<HashMap> list) {
        // Worked through with prefix P. "Knight" with no copies gives "Knight P". If "Knight P"
        // exists, the result is "Knight P 2"; if "Knight P 3" exists, it is "Knight P 4". Text
        // after the last P in a matching title is parsed with Integer.parseInt.
        String prefix = getString(R.string.copy_prefix);
        // maxNumber stays 0 when no earlier copy exists, which selects the plain "<title> P" form
        // at the end.
        int maxNumber = 0;
        String baseTitle = title;
        // A title that already has the prefix after position 0, followed by a number, is cut just
        // after the prefix: "Knight P 2" gives base "Knight P", so copies of copies count as one
        // series.
        if (title.contains(prefix) && title.lastIndexOf(prefix) > 0) {
            int prefixIdx = title.lastIndexOf(prefix);
            if (title.substring(prefixIdx + prefix.length()).trim().length() > 0) {
                baseTitle = title.substring(0, prefixIdx + prefix.length());
            }
        }

        for (HashMap item : list) {
            String itemTitle = (String) item.get("TITLE");
            // A title matches when it contains both the base and the prefix; the number is read
            // from the text after its last prefix.
            if (itemTitle != null && itemTitle.contains(baseTitle) && itemTitle.contains(prefix)) {
                int prefixIdx = itemTitle.lastIndexOf(prefix);
                if (prefixIdx > 0) {
                    String number = itemTitle.substring(prefixIdx + prefix.length()).trim();
                    if (number.length() > 0) {
                        // Text after the last P that is not an integer is not a copy number and
                        // is skipped.
                        try {
                            // Keeps the highest number seen: titles "Knight P 2" and "Knight P 5"
                            // give 5.
                            maxNumber = Math.max(Integer.parseInt(number), maxNumber);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A bare "Knight P" counts as copy number 1, so the next copy is numbered
                        // 2.
                        maxNumber = Math.max(1, maxNumber);
                    }
                }
            }
        }

        // A base that already ends with the prefix gets only the number: copying "Knight P 2"
        // while "Knight P 5" exists returns "Knight P 6".
        return maxNumber > 0 ? (baseTitle.endsWith(prefix) ? baseTitle : baseTitle + " " + prefix) + " " + (maxNumber + 1) : baseTitle + " " + prefix;
    }

    private void copyDone(List list) {
        // Runs on the main thread after the database insert, and closes the progress dialog opened
        // by copyFromWardrobe.
        Alert.dismissProgress();
        String count = "" + list.size();
        String unit = getString(list.size() == 1 ? R.string.dialog_wardrobe_skin : R.string.dialog_wardrobe_skins);
        String message = String.format(getString(R.string.dialog_copy_wardrobe_format_done), count, unit);
        Alert.showSuccessMessage(getContext(), message);

        // Copies were inserted at the top, select them
        int size = list.size();
        // copyFromWardrobe passes mSelectedPages itself as list, so the count was read into size
        // above before clear empties it. The copies are then selected as positions 0 to size - 1.
        mSelectedPages.clear();
        for (int i = 0; i < size; i++) {
            mSelectedPages.add(i);
        }

        // The grid gets a fresh copy that contains the prepended copies.
        ArrayList<HashMap> temp = new ArrayList<>();
        temp.addAll(mItemList);
        mGridViewAdapter.set(temp);
        mGridViewAdapter.notifyDataSetChanged();
    }

    public void renameFromWardrobe(String key) {
        OpenEditTitleDialog(key);
    }

    private void OpenEditTitleDialog(String key) {
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rename_wardrobe, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(promptView);

        // The current title is parsed back from the wardrobe key, and the input starts with that
        // title.
        final String preTitle = (String) BackupUtils.genWardrobeItemFromKey(key).get("TITLE");
        final EditText userInput = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);
        userInput.append(preTitle);

        // The dialog cannot be cancelled by tapping outside it; only the two buttons close it.
        builder.setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newTitle = userInput.getText().toString();
                        // Checks run in order: a title containing a comma followed by a space, an
                        // empty title, then a title that already exists in the database.
                        if (newTitle.contains(", ")) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_separator));
                            return;
                        }
                        if (newTitle == null || newTitle.length() == 0) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_empty));
                            return;
                        }
                        if (DatabaseManager.instance().IsExistTitle(newTitle)) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_exist));
                            return;
                        }
                        // A successful title update reloads the wardrobe from the database, so the
                        // grid shows the new title.
                        if (DatabaseManager.instance().UpdateSkinTitle(preTitle, newTitle)) {
                            Toast.makeText(getContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                            RefreshWardrobeList();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // The buttons exist only once the dialog is shown, so their colours are set in onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }
        });
        alertDialog.show();
    }

    /**
     * ArrayAdapter for activity rows. isEnabled returns false for every row, so clicks come only
     * from the listeners bound to the avatar, text, skin image and follow button.
     */
    private class ActivitiesListAdapter extends ArrayAdapter {
        private List items;
        private ImageButton btnFollow;
        private View.OnClickListener mClickSkinItem = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the row map stored by setImageWithInfo. SKIN_ARM3PX becomes ALEX or
                // STEVE, and a missing key leaves that value null.
                Map info = (Map) v.getTag();

                Logger.W(Logger.getTag(), "Skin View...... " + info);

                String skinId = null;
                String type = null;
                String url = null;

                if (info.containsKey("SKIN_ID")) {
                    skinId = String.valueOf(info.get("SKIN_ID"));
                }
                if (info.containsKey("SKIN_ARM3PX")) {
                    type = (boolean) info.get("SKIN_ARM3PX") ? "ALEX" : "STEVE";
                }
                if (info.containsKey("SKIN_URL")) {
                    url = String.valueOf(info.get("SKIN_URL"));
                }

                // Builds the small ID, TYPE, URL map that the viewer reads and opens it in
                // community mode.
                if (getActivity() instanceof MainActivity) {
                    HashMap item = new HashMap();
                    item.put("ID", skinId);
                    item.put("TYPE", type);
                    item.put("URL", url);

                    ViewerSkinsFragment fragment = ViewerSkinsFragment.newInstance(item, "FROM_COMMUNITY", false);
                    ((MainActivity) getActivity()).AddSubFragment(fragment);
                }
            }
        };
        private int scaledDraweeViewSize;
        private Drawable mImageFollowed;
        private Drawable mImageFollow;
        private int mColorFollowed;
        private int mColorFollow;
        private String mStringFollowed;
        private String mStringFollow;
        private View.OnClickListener mOpenMessenger = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message rows open the external messenger app through openPelnedexMessenger.
                openPelnedexMessenger();
            }
        };
        private View.OnClickListener mClickProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the map built in getView with USER_ID and USER_NAME; missing keys
                // pass null to the profile viewer.
                Map info = (Map) v.getTag();

                Logger.W(Logger.getTag(), "Profile view view : " + info);

                String userId = null;
                String userName = null;

                if (info.containsKey("USER_ID")) {
                    userId = String.valueOf(info.get("USER_ID"));
                }
                if (info.containsKey("USER_NAME")) {
                    userName = String.valueOf(info.get("USER_NAME"));
                }

                if (getActivity() instanceof MainActivity) {
                    ViewerProfileFragment fragment = ViewerProfileFragment.newInstance(userId, userName);
                    ((MainActivity) getActivity()).AddSubFragment(fragment);
                }
            }
        };
        private View.OnClickListener mClickFollow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following needs a community login; without one only the message is shown.
                if (!NetworkManager.instance().isValidCommunityLogIn()) {
                    Alert.showErrorMessage(getContext(), null, getString(R.string.community_login_first_message));
                    return;
                }

                // The tag holds FOLLOWED and USER_ID, and the request asks for the opposite of
                // FOLLOWED.
                HashMap info = (HashMap) v.getTag();
                // The tapped button is kept in a field so the posted callback can update it after
                // the network reply.
                btnFollow = (ImageButton) v;
                final boolean bFollow = (boolean) info.get("FOLLOWED");
                final String targetUserId = (String) info.get("USER_ID");
                Logger.W(Logger.getTag(), "Info : " + bFollow + ", " + targetUserId);

                CommUtils.MakeProgress(getContext(), getString(R.string.progress_processing));
                new Thread() {
                    @Override
                    public void run() {
                        NetworkManager.instance().Follow(targetUserId, !bFollow, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, final JSONObject json) {
                                // On failure the progress is dismissed and the alert is built from
                                // the reply JSON; the button state stays unchanged.
                                if (!bSuccess) {
                                    CommUtils.DismissProgress(getContext());
                                    CommUtils.MakeNetworkAlert(getContext(), json);
                                    return;
                                }
                                if (getActivity() != null) {
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() == null) return;

                                            // On success the button, its tag and every row of the
                                            // same user are switched to the new state, so other
                                            // rows for that user match.
                                            changeFollowButton(!bFollow, btnFollow);

                                            HashMap tagInfo = new HashMap();
                                            tagInfo.put("USER_ID", targetUserId);
                                            tagInfo.put("FOLLOWED", !bFollow);
                                            btnFollow.setTag(tagInfo);
                                            ChangeFollowItem(targetUserId, !bFollow);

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

        private void InitUISet() {
            // Drawables, colours and strings for both follow states are loaded once when the
            // adapter is built.
            mImageFollowed = ContextCompat.getDrawable(getContext(), R.drawable.check_icon);
            mImageFollow = ContextCompat.getDrawable(getContext(), R.drawable.plus);
            mColorFollowed = ContextCompat.getColor(getContext(), R.color.white);
            mColorFollow = ContextCompat.getColor(getContext(), R.color.dark_peach);
            mStringFollowed = getString(R.string.fragment_community_profile_following);
            mStringFollow = getString(R.string.fragment_community_profile_follow);
        }

        public void refreshDatas(List<?> items) {
            // Only notifies observers; the adapter keeps showing the list passed to its
            // constructor.
            notifyDataSetChanged();
        }

        public ActivitiesListAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);

            items = objects;

            // Thumbnails are sized from 15 percent of the screen width, so a 1080 px screen gives
            // 162 px.
            scaledDraweeViewSize = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.15f);

            InitUISet();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Ad rows are inflated fresh each time and not recycled, because their content depends
            // on the ad network.
            HashMap item = (HashMap) getItem(position);
            if (item.get("TYPE").toString().equals("ADS")) {
                // The three native flags are checked in order, and the first one that is true
                // supplies a view built by AdsManager.
                if (item.containsKey("ADMOB_NATIVE")) {
                    boolean admob = (boolean) item.get("ADMOB_NATIVE");
                    if (admob) {
                        v = AdsManager.instance().populateAdmobNativeView(1, parent, item.get("ADMOB_ITEM"));
                        return v;
                    }
                }

                if (item.containsKey("STARTAPP_NATIVE")) {
                    boolean startapp = (boolean) item.get("STARTAPP_NATIVE");
                    if (startapp) {
                        v = AdsManager.instance().populateStartAppNativeView(1, parent, item.get("STARTAPP_ITEM"));
                        return v;
                    }
                }

                if (item.containsKey("INMOBI_NATIVE")) {
                    boolean inmobi = (boolean) item.get("INMOBI_NATIVE");
                    if (inmobi) {
                        v = AdsManager.instance().populateInmobiNativeView(1, parent, item.get("INMOBI_ITEM"));
                        return v;
                    }
                }

                // The fallback ad row reuses the activity layout: URL as avatar, TITLE or else
                // DESC as text, the skin image hidden and the follow button invisible.
                View adLayout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_activity, parent, false);
                SimpleDraweeView thumb = (SimpleDraweeView) adLayout.findViewById(R.id.item_activity_avatar_image);
                SimpleDraweeView thumbBig = (SimpleDraweeView) adLayout.findViewById(R.id.item_activity_skin_image);
                TextView desc = (TextView) adLayout.findViewById(R.id.item_activity_desc);
                ImageButton mainAction = (ImageButton) adLayout.findViewById(R.id.btn_activity_follow_unfollow);
                View ads_layer = adLayout.findViewById(R.id.ads_layer);
                AutofitTextView cta = (AutofitTextView) adLayout.findViewById(R.id.ads_cta);
                SimpleDraweeView ivChoice = (SimpleDraweeView) adLayout.findViewById(R.id.ads_img);
                TextView tvSponsored = (TextView) adLayout.findViewById(R.id.ads_sponsored);

                thumb.setImageURI(Uri.parse((String) item.get("URL")));

                String titleStr = (String) item.get("TITLE");
                String descStr = (String) item.get("DESC");

                if (titleStr == null || titleStr.length() == 0)
                    desc.setText(descStr);
                else
                    desc.setText(titleStr);
                thumbBig.setVisibility(View.GONE);
                mainAction.setVisibility(View.INVISIBLE);
                mainAction.setOnClickListener(null);

                int color = Color.parseColor("#6acbde");
                cta.setBackground(BitmapUtils.setTint(cta.getBackground(), color));

                // A row flagged FACEBOOK_NATIVE shows the ad layer, the sponsored label and, when
                // present, CTA and CHOICE_ICON. Other rows show CTA only when its text is not
                // empty.
                boolean fb_native = item.containsKey("FACEBOOK_NATIVE") && (boolean) item.get("FACEBOOK_NATIVE");
                if (fb_native) {
                    ads_layer.setVisibility(View.VISIBLE);

                    if (item.containsKey("CTA")) {
                        cta.setVisibility(View.VISIBLE);
                        cta.setText((String) item.get("CTA"));
                    } else {
                        cta.setVisibility(View.INVISIBLE);
                    }

                    if (item.containsKey("CHOICE_ICON")) {
                        ivChoice.setVisibility(View.VISIBLE);
                        ivChoice.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                    } else {
                        ivChoice.setVisibility(View.GONE);
                    }

                    tvSponsored.setVisibility(View.VISIBLE);
                } else {
                    tvSponsored.setVisibility(View.GONE);

                    if (item.containsKey("CTA")) {
                        cta.setVisibility(View.VISIBLE);
                        cta.setText(String.valueOf(item.get("CTA")));
                        if (cta.getText().length() == 0) {
                            cta.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        cta.setVisibility(View.INVISIBLE);
                    }

                    ivChoice.setVisibility(View.GONE);
                }

                adLayout.setBackgroundColor(ContextCompat.getColor(MySkinsPageFragment.this.mContext, R.color.white_five));

                v = adLayout;
            } else {
                ListViewHolder viewHolder;
                // A view is reused only if its tag is a ListViewHolder; fallback ad views carry no
                // holder, so they are replaced.
                if (v == null || v.getTag() == null || !(v.getTag() instanceof ListViewHolder)) {
                    v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_activity, parent, false);
                    ListViewHolder holdview = new ListViewHolder();
                    holdview.ivAvatar = (SimpleDraweeView) v.findViewById(R.id.item_activity_avatar_image);
                    holdview.ivSkin = (SimpleDraweeView) v.findViewById(R.id.item_activity_skin_image);
                    holdview.tvActivities = (TextView) v.findViewById(R.id.item_activity_desc);
                    holdview.btnFollow = (ImageButton) v.findViewById(R.id.btn_activity_follow_unfollow);
                    holdview.adsLayer = v.findViewById(R.id.ads_layer);
                    holdview.adsCta = (AutofitTextView) v.findViewById(R.id.ads_cta);
                    holdview.adsIcon = (SimpleDraweeView) v.findViewById(R.id.ads_img);
                    holdview.adsSponsored = (TextView) v.findViewById(R.id.ads_sponsored);

                    v.setTag(holdview);
                }

                // A position beyond mItemList returns the view unbound.
                if (mItemList.size() <= position) return v;

                // The ad widgets are hidden first, because a recycled view may have shown them
                // before.
                viewHolder = (ListViewHolder) v.getTag();
                viewHolder.adsSponsored.setVisibility(View.GONE);
                viewHolder.adsLayer.setVisibility(View.GONE);
                viewHolder.adsIcon.setVisibility(View.GONE);
                HashMap more = new HashMap();

                // Profile
                more.put("USER_ID", item.get("USER_ID"));
                // The activity JSON stores USERNAME, while the profile listener reads USER_NAME,
                // so the key is renamed here.
                more.put("USER_NAME", item.get("USERNAME"));
                String avatarUrl = (String) item.get("USER_AVATAR_URL");
                setImageWithInfo(viewHolder.ivAvatar, null, avatarUrl, true, false);
                viewHolder.ivAvatar.setOnClickListener(mClickProfile);
                viewHolder.ivAvatar.setTag(more);

                // Common
                double date = (double) item.get("TIME");

                // Make 10digit to 13digit
                long time = (long) ((System.currentTimeMillis()) - (date * 1000));
                // TIME is in seconds: with now 5,000,000 ms and TIME 4,000 s the age is 5,000,000
                // minus 4,000,000, which is 1,000,000 ms, passed on as the elapsed time.
                String timeString = CommUtils.getTimesAgoFull(time);

                String type = (String) item.get("TYPE");
                String userName = (String) item.get("USERNAME");
                String countString = String.valueOf(item.get("COUNT"));
                String desc = null;
                // Each known type has its own format with the user name and age; messenger rows
                // use the message count instead. Unknown types get an empty description.
                if (type.equalsIgnoreCase("comment")) {
                    desc = String.format(getString(R.string.activities_desc_format_comment), userName, timeString);
                } else if (type.equalsIgnoreCase("like")) {
                    desc = String.format(getString(R.string.activities_desc_format_like), userName, timeString);
                } else if (type.equalsIgnoreCase("mention")) {
                    desc = String.format(getString(R.string.activities_desc_format_mention), userName, timeString);
                } else if (type.equalsIgnoreCase("follow")) {
                    desc = String.format(getString(R.string.activities_desc_format_follow), userName, timeString);
                } else if (type.equalsIgnoreCase("messenger")) {
                    desc = String.format(getString(R.string.activities_desc_format_messenger), countString, timeString);
                }

                if (desc == null) {
                    desc = "";
                }

                // The formatted text is parsed as HTML, so the format strings can style parts of
                // it.
                Spanned res = Html.fromHtml(desc);
                viewHolder.tvActivities.setText(res);
                viewHolder.tvActivities.setClickable(true);
                // Message rows open the messenger when the text is tapped; every other type opens
                // the user's profile.
                if (type.equalsIgnoreCase("messenger")) {
                    viewHolder.tvActivities.setOnClickListener(mOpenMessenger);
                } else {
                    viewHolder.tvActivities.setOnClickListener(mClickProfile);
                }
                viewHolder.tvActivities.setTag(more);

                // Special : Skin seedmessenger
                if (type.equalsIgnoreCase("messenger")) {
                    // Message rows also open the messenger from the avatar, show no skin image and
                    // hide the follow button.
                    viewHolder.ivAvatar.setOnClickListener(mOpenMessenger);
                    viewHolder.ivSkin.setVisibility(View.GONE);
                    viewHolder.btnFollow.setVisibility(View.INVISIBLE);
                    viewHolder.btnFollow.setOnClickListener(null);
                } else if (type.equalsIgnoreCase("follow")) {
                    // Follow rows show a follow button whose tag and selected state come from
                    // USER_FOLLOWED_BY_ME.
                    viewHolder.ivSkin.setVisibility(View.GONE);
                    viewHolder.btnFollow.setVisibility(View.VISIBLE);
                    viewHolder.btnFollow.setOnClickListener(mClickFollow);
                    boolean followed = (boolean) item.get("USER_FOLLOWED_BY_ME");
                    HashMap tagInfo = new HashMap();
                    tagInfo.put("USER_ID", item.get("USER_ID"));
                    tagInfo.put("FOLLOWED", followed);
                    viewHolder.btnFollow.setTag(tagInfo);
                    changeFollowButton(followed, viewHolder.btnFollow);
                } else {
                    // All remaining types show the skin thumbnail, built from SKIN_URL with the
                    // arm model from SKIN_ARM3PX.
                    viewHolder.ivSkin.setVisibility(View.VISIBLE);
                    viewHolder.btnFollow.setVisibility(View.INVISIBLE);
                    viewHolder.btnFollow.setOnClickListener(null);

                    // 이미지 세팅
                    String skin = (String) item.get("SKIN_URL");
                    boolean bAlex = (boolean) item.get("SKIN_ARM3PX");
                    setImageWithInfo(viewHolder.ivSkin, item, skin, false, bAlex);
                    viewHolder.ivSkin.setOnClickListener(mClickSkinItem);
                }
            }
            return v;
        }

        private void setImageWithInfo(SimpleDraweeView draweeView, Map info, String url, boolean bFace, boolean bAlex) {
            // The URI is set directly and then replaced by a controller whose request runs the
            // postprocessor.
            Uri uri = Uri.parse(url);
            draweeView.setImageURI(uri);

            // bFace chooses plain scaling for avatars; otherwise the skin texture is turned into a
            // thumbnail of the given arm type.
            MySkinsPageFragment.ActivitiesListAdapter.OperationPostprocessor postprocessor = new MySkinsPageFragment.ActivitiesListAdapter.OperationPostprocessor(bFace, bAlex, uri.toString());
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(postprocessor)
                    .build();

            // setOldController lets Fresco reuse the existing controller of a recycled view.
            draweeView.setController(
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setOldController(draweeView.getController())
                            .build());

            // Only skin images get the row map as tag, which mClickSkinItem reads.
            if (info != null)
                draweeView.setTag(info);
        }

        private void changeFollowButton(boolean followed, ImageButton button) {
            // Only the selected state is changed.
            button.setSelected(followed);
        }

        private void ChangeFollowItem(String userId, boolean followed) {
            if (mItemList == null) return;

            // The copy holds the same map objects, so the FOLLOWED update below changes the rows
            // in place.
            ArrayList<HashMap> temp = new ArrayList<>();
            temp.addAll(mItemList);
            for (HashMap item : temp) {
                if (item.containsKey("USER_ID") && ((String) item.get("USER_ID")).equals(userId)) {
                    item.put("USER_FOLLOWED_BY_ME", followed);
                }
            }

            // The list is cleared and refilled under a lock on mItemList, with the same rows in
            // the same order.
            synchronized (mItemList) {
                mItemList.clear();
                mItemList.addAll(temp);
            }
        }

        private void openPelnedexMessenger() {
            String[] packages = {"com.dalsabex.skinseedmessenger",
                    "com.dalsabex.skinseedmessengerforamazonfree",
                    "com.dalsabex.skinseedmessengerforamazon.underground"};

            String packageName = null;
            // Candidate packages are checked in order, and the first installed one is launched.
            for (String candidate : packages) {
                if (Application.isPackageExisted(getContext(), candidate)) {
                    packageName = candidate;
                    break;
                }
            }

            if (packageName != null) {
                try {
                    // If starting the launch intent fails with ActivityNotFoundException, the
                    // install dialog is shown for that package.
                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    showNotFoundActivityDialog(true, packageName);
                }
            } else {
                showNotFoundActivityDialog(false, null);
            }
        }

        private void showNotFoundActivityDialog(boolean bInstalled, final String packageName) {
            // The same message is used whether or not an app was found; OK opens the store page
            // for packageName.
            String message = getString(R.string.dialog_not_found_skinseedmessenger);
            new MaterialDialog.Builder(getContext())
                    .content(message)
                    .positiveColorRes(R.color.black_two)
                    .positiveText(R.string.dialog_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            openMarket(packageName);
                            dialog.dismiss();
                        }
                    })
                    .negativeColorRes(R.color.orangey_red)
                    .negativeText(R.string.dialog_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        private void openMarket(String packageName) {
            // Without a package, the first candidate package is used.
            if (packageName == null) {
                packageName = "com.dalsabex.skinseedmessenger";
            }
            // The market scheme is tried first; if no app handles it, the web store page is opened
            // instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }

        private class OperationPostprocessor extends BasePostprocessor {
            /**
             * The image URL is the cache key, so Fresco reuses the processed thumbnail for the
             * same URL.
             */
            private String key;
            private String type;
            private boolean bFace;

            public OperationPostprocessor(boolean isFace, boolean alex,
                                          String imagePath) {
                if (alex) {
                    type = "ALEX";
                } else {
                    type = "STEVE";
                }
                key = imagePath;
                bFace = isFace;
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
            public CloseableReference<Bitmap> process(Bitmap inputBitmap, PlatformBitmapFactory bitmapFactory) {

                Bitmap bitmap = null;
                // Output size is 95 percent of the view size minus 16 dp: 162 px at density 3
                // gives 153 minus 48, which is 105 px.
                int imageSize = ((int) (scaledDraweeViewSize * 0.95f) - CommUtils.dpToPx(16));
                if (bFace) {
                    bitmap = Bitmap.createScaledBitmap(inputBitmap, imageSize, imageSize, false);
                } else {
                    // Skin images are turned into a thumbnail for the model type, scaled to the
                    // same size and given a grey shadow.
                    Bitmap thumb = BitmapUtils.MakeThumbnailImage(inputBitmap, type, true, true);
                    bitmap = Bitmap.createScaledBitmap(thumb, imageSize, imageSize, false);
                    bitmap = BitmapUtils.addShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.GRAY, 1, 1f, 1f);
                }

                // The result is copied pixel by pixel into a bitmap from Fresco's
                // PlatformBitmapFactory, so Fresco owns its memory.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(bitmap.getWidth(), bitmap.getHeight());
                try {
                    Bitmap result = bitmapRef.get();
                    result.setHasAlpha(true);

                    for (int x = 0; x < bitmap.getWidth(); x++) {
                        for (int y = 0; y < bitmap.getHeight(); y++) {
                            int color = bitmap.getPixel(x, y);
                            result.setPixel(x, y, color);
                        }
                    }

                    // A clone is returned and the original reference is closed in finally, leaving
                    // the caller as the only holder.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }
    }

    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        private String fbTest;
        /**
         * One grid cell per column, so images are requested at about cell size.
         */
        private int scaledDraweeViewSize;
        RelativeLayout.LayoutParams mDefaultImageParams;
        RelativeLayout.LayoutParams mSmallImageParams;
        private int adsMargin;
        private int mDefaultBgColor;
        private int mDefaultBgColorSub;

        /**
         * Clears the adapter's current items before setting the new ones, then notifies.
         */
        public void refreshDatas(List<?> items) {
            getItems().clear();
            set(items);
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            Logger.W(Logger.getTag(), "MySkinsPage Visible Hint notify..." + mPagePosition + ", " + bVisiblePage);
            super.notifyDataSetChanged();
        }

        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);

            // Screen width divided by columns: 1080 px over 3 columns gives 360 px, used as the
            // resize target for downloaded images.
            scaledDraweeViewSize = (getContext().getResources().getDisplayMetrics().widthPixels / columnCount);
            // The 75 dp box is used for ad images on the wardrobe page and the 96 dp box
            // everywhere else; both are centred with a 15 dp top margin.
            mSmallImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            mSmallImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mSmallImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mDefaultImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The white_five colour is used as the cell background for ad rows and skin rows.
            mDefaultBgColor = ContextCompat.getColor(context, R.color.white_five);
            mDefaultBgColorSub = ContextCompat.getColor(context, R.color.white_four);
        }

        private int getViewType(int position) {
            // Returns 1 for the CREATE_NEW tile and 0 for any other row; an exception while
            // reading falls back to 0.
            HashMap item = (HashMap) getItem(position);
            try {
                boolean bCreator = item.containsKey("CREATE_NEW");
                return bCreator ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            if (getViewType(position) == 0) {
                HashMap item = (HashMap) getItem(position);
                // Ad rows are built fresh each time, like in the activity adapter, and use the
                // same order of native checks.
                if (item.get("TYPE").toString().equals("ADS")) {

                    if (item.containsKey("ADMOB_NATIVE")) {
                        boolean admob = (boolean) item.get("ADMOB_NATIVE");
                        if (admob) {
                            v = AdsManager.instance().populateAdmobNativeView(0, parent, item.get("ADMOB_ITEM"));
                            return v;
                        }
                    }

                    if (item.containsKey("STARTAPP_NATIVE")) {
                        boolean startapp = (boolean) item.get("STARTAPP_NATIVE");
                        if (startapp) {
                            v = AdsManager.instance().populateStartAppNativeView(0, parent, item.get("STARTAPP_ITEM"));
                            return v;
                        }
                    }

                    if (item.containsKey("INMOBI_NATIVE")) {
                        boolean inmobi = (boolean) item.get("INMOBI_NATIVE");
                        if (inmobi) {
                            v = AdsManager.instance().populateInmobiNativeView(0, parent, item.get("INMOBI_ITEM"));
                            return v;
                        }
                    }

                    // The fallback ad cell reuses the skin layout with the edit check, counters,
                    // CTA, choice icon and sponsored label hidden until the flags below show them.
                    View adLayout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_skin, parent, false);
                    SimpleDraweeView thumb = (SimpleDraweeView) adLayout.findViewById(R.id.item_skin_image);
                    TextView desc = (TextView) adLayout.findViewById(R.id.item_skin_text);
                    View topLayer = adLayout.findViewById(R.id.top_layer);
                    ImageView edit_check = (ImageView) adLayout.findViewById(R.id.item_skin_edit_checker);
                    LinearLayout commLayer = (LinearLayout) adLayout.findViewById(R.id.item_skin_comm_layer);
                    AutofitTextView cta = (AutofitTextView) adLayout.findViewById(R.id.ads_cta);
                    SimpleDraweeView ivChoice = (SimpleDraweeView) adLayout.findViewById(R.id.ads_img);
                    TextView tvSponsored = (TextView) adLayout.findViewById(R.id.ads_sponsored);

                    commLayer.setVisibility(View.GONE);
                    edit_check.setVisibility(View.GONE);
                    cta.setVisibility(View.GONE);
                    ivChoice.setVisibility(View.GONE);
                    tvSponsored.setVisibility(View.GONE);

                    adLayout.findViewById(R.id.container).setBackgroundColor(mDefaultBgColor);

                    thumb.setImageURI(Uri.parse((String) item.get("URL")));

                    // Ad images are smaller on the wardrobe page than on community grids.
                    if (mSkinViewType == 0) {
                        thumb.setLayoutParams(mSmallImageParams);
                    } else {
                        thumb.setLayoutParams(mDefaultImageParams);
                    }

                    edit_check.setVisibility(View.GONE);

                    cta.setBackground(BitmapUtils.setTint(cta.getBackground(), Color.parseColor("#6acbde")));

                    // Only a FACEBOOK_NATIVE row shows CTA, choice icon and sponsored label;
                    // without that key they stay hidden.
                    if (item.containsKey("FACEBOOK_NATIVE")) {
                        boolean fb_native = (boolean) item.get("FACEBOOK_NATIVE");
                        if (fb_native) {
                            if (item.containsKey("CTA")) {
                                cta.setVisibility(View.VISIBLE);
                                cta.setText((String) item.get("CTA"));
                            } else {
                                cta.setVisibility(View.GONE);
                            }

                            if (item.containsKey("CHOICE_ICON")) {
                                ivChoice.setVisibility(View.VISIBLE);
                                ivChoice.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                            } else {
                                ivChoice.setVisibility(View.GONE);
                            }

                            tvSponsored.setVisibility(View.VISIBLE);
                        } else {
                            tvSponsored.setVisibility(View.GONE);
                            cta.setVisibility(View.GONE);
                            ivChoice.setVisibility(View.GONE);
                        }
                    }

                    if (item.containsKey("TITLE")) {
                        desc.setText((String) item.get("TITLE"));
                    } else {
                        desc.setText(null);
                    }

                    commLayer.setVisibility(View.GONE);

                    v = adLayout;
                } else {
                    ViewHolder viewHolder;
                    // Any tagged convertView is reused; fallback ad views and CREATE_NEW tiles
                    // carry no tag, so they are never reused for skin rows.
                    if (convertView == null || convertView.getTag() == null) {
                        v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_skin, parent, false);
                        ViewHolder newHolder = new ViewHolder();
                        newHolder.image = (SimpleDraweeView) v.findViewById(R.id.item_skin_image);
                        newHolder.title = (TextView) v.findViewById(R.id.item_skin_text);
                        newHolder.top_content = v.findViewById(R.id.top_layer);
                        newHolder.check = (ImageView) v.findViewById(R.id.item_skin_edit_checker);
                        newHolder.commLayer = (LinearLayout) v.findViewById(R.id.item_skin_comm_layer);
                        newHolder.like = (AutofitTextView) v.findViewById(R.id.item_skin_like_count);
                        newHolder.comment = (AutofitTextView) v.findViewById(R.id.item_skin_comment_count);
                        newHolder.commLayer.setVisibility(View.GONE);
                        newHolder.check.setVisibility(View.GONE);
                        newHolder.tvCta = (AutofitTextView) v.findViewById(R.id.ads_cta);
                        newHolder.ivAds = (SimpleDraweeView) v.findViewById(R.id.ads_img);
                        newHolder.adsSponsored = (TextView) v.findViewById(R.id.ads_sponsored);
                        newHolder.tvCta.setVisibility(View.GONE);
                        newHolder.ivAds.setVisibility(View.GONE);
                        newHolder.adsSponsored.setVisibility(View.GONE);
                        newHolder.container = v.findViewById(R.id.container);
                        v.setTag(newHolder);
                    } else {
                        v = convertView;
                    }

                    // A position beyond mItemList returns the view unbound.
                    if (mItemList.size() <= position) return v;

                    viewHolder = (ViewHolder) v.getTag();
                    SimpleDraweeView thumb = viewHolder.image;
                    TextView desc = viewHolder.title;

                    // The background is reset on every bind, because a recycled view may have
                    // shown another row.
                    viewHolder.container.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_five));

                    // The wardrobe hides the like and comment counters and clears and hides the
                    // edit check; community grids show the counters.
                    if (mSkinViewType == 0) {
                        viewHolder.commLayer.setVisibility(View.GONE);
                        if (viewHolder.check != null && viewHolder.check.isSelected()) {
                            viewHolder.check.setSelected(false);
                        }
                        viewHolder.check.setVisibility(View.GONE);
                    } else {
                        viewHolder.commLayer.setVisibility(View.VISIBLE);
                    }

                    // Before Lollipop the row map is stored in the title's tag, where
                    // mItemClickListener looks for it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        desc.setTag(item);
                    }

                    viewHolder.adsSponsored.setVisibility(View.GONE);
                    viewHolder.tvCta.setVisibility(View.GONE);
                    viewHolder.ivAds.setVisibility(View.GONE);

                    // Each bind sets a new click listener for this row's map, so a recycled view
                    // opens the right item.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionItemClicked(item);
                        }
                    });
                    // Skin rows always use the 96 dp image box, whatever box the view had before.
                    thumb.setLayoutParams(mDefaultImageParams);
                    setImageWithInfo(thumb, item);

                    if (item.containsKey("TITLE")) {
                        // Each '<' is replaced by its entity before HTML parsing, so a title like
                        // "a<b" is shown as typed instead of being read as a tag.
                        desc.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
                    } else {
                        desc.setText("");
                    }

                    viewHolder.top_content.setVisibility(View.VISIBLE);

                    // Only community skin grids show counters; each is formatted by
                    // CommUtils.getCountString and set only when its key is present.
                    if (mSkinViewType == 2) {
                        // 좋아요, 코멘트 설정.
                        if (item.containsKey("LIKES")) {
                            int likes = (int) item.get("LIKES");
                            String likesStr = CommUtils.getCountString(likes, true);
                            viewHolder.like.setText(likesStr);
                        }

                        if (item.containsKey("COMMENTS")) {
                            int comments = (int) item.get("COMMENTS");
                            String commentsStr = CommUtils.getCountString(comments, true);
                            viewHolder.comment.setText(commentsStr);
                        }
                    }
                }
            } else {
                // The CREATE_NEW tile is inflated fresh each time, and its click goes to
                // actionItemClicked, which opens the create dialog.
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_skin_create, parent, false);

                final HashMap item = (HashMap) getItem(position);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionItemClicked(item);
                    }
                });
            }

            return v;
        }

        private void setImageWithInfo(SimpleDraweeView draweeView, HashMap item) {
            String type = (String) item.get("TYPE");
            // Wardrobe rows decode the SKIN bytes and build the thumbnail on the calling thread; a
            // null bitmap leaves the image unchanged.
            if (mSkinViewType == 0) {
                byte[] bytes = (byte[]) item.get("SKIN");
                Bitmap bitmap = BitmapUtils.getImageFromByteArray(bytes);
                if (bitmap != null) {
                    draweeView.setImageBitmap(makeThumbnailImage(bitmap, type));
                }
            } else {
                // Community rows load from URL, resized to the cell size, with the postprocessor
                // building the thumbnail inside Fresco's pipeline.
                String url = (String) item.get("URL");
                Uri uri = Uri.parse(url);
                draweeView.setImageURI(uri);

                OperationPostprocessor postprocessor = new OperationPostprocessor(type, uri.toString());
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setPostprocessor(postprocessor)
                        .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                        .build();

                draweeView.setController(
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setOldController(draweeView.getController())
                                .build());
            }

            // The row map is stored on the image view for both sources.
            draweeView.setTag(item);
        }

        private Bitmap makeThumbnailImage(Bitmap bitmap, String type) {
            // The target is 33 dp with a 99 px minimum: density 2 gives 66, raised to 99; density
            // 3.5 gives 115.
            int targetDp = 33;
            int targetSize = (int) (targetDp * ResolutionUtils.getDensity(getContext()));
            int min_size = 99;
            if (targetSize < min_size) {
                targetSize = min_size;
            }
            // The skin texture is turned into a thumbnail for the model type, scaled without
            // filtering, then given a grey shadow.
            Bitmap resized = Bitmap.createScaledBitmap(BitmapUtils.MakeThumbnailImage(bitmap, type, true, true),
                    targetSize, targetSize, false);
            resized = BitmapUtils.addShadow(resized, resized.getHeight(), resized.getWidth(), Color.GRAY, 1, 1f, 1f);
            return resized;
        }

        private class OperationPostprocessor extends BasePostprocessor {
            private String key;
            private String type;

            /**
             * The URL passed as imagePath becomes the cache key, so each URL is processed once.
             */
            public OperationPostprocessor(String type, String imagePath) {
                this.type = type;
                key = imagePath;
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
            public CloseableReference<Bitmap> process(Bitmap inputBitmap, PlatformBitmapFactory bitmapFactory) {
                // Uses the same thumbnail builder as wardrobe rows, so both sources look alike.
                Bitmap bitmap = makeThumbnailImage(inputBitmap, type);

                // Copies into a Fresco-managed bitmap and returns a clone, closing the original
                // reference in finally.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(bitmap.getWidth(), bitmap.getHeight());
                try {
                    Bitmap result = bitmapRef.get();
                    result.setHasAlpha(true);

                    for (int x = 0; x < bitmap.getWidth(); x++) {
                        for (int y = 0; y < bitmap.getHeight(); y++) {
                            int color = bitmap.getPixel(x, y);
                            result.setPixel(x, y, color);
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
     * Caches the views of one item_activity row; the adapter tells reusable rows apart from ad
     * rows by this type.
     */
    private class ListViewHolder {
        public SimpleDraweeView ivAvatar;
        public SimpleDraweeView ivSkin;
        public TextView tvActivities;
        public ImageButton btnFollow;
        public View adsLayer;
        public AutofitTextView adsCta;
        public SimpleDraweeView adsIcon;
        public TextView adsSponsored;
    }

    /**
     * Caches the views of one item_skin cell, so binding a recycled cell needs no findViewById
     * calls.
     */
    private class ViewHolder {
        public TextView adsSponsored;
        public View container;
        public TextView title;
        public AutofitTextView tvCta;
        public AutofitTextView like;
        public AutofitTextView comment;
        public LinearLayout commLayer;
        public ImageView check;
        public View top_content;
        public SimpleDraweeView ivAds;
        public SimpleDraweeView image;
    }
}
