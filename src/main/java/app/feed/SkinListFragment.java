/*
 * Shows one tab of a skin list and picks its behaviour from sourceType: a local wardrobe grid
 * filled from WardrobeDatabase (mode 0), a paged remote skin grid (mode 2), or a paged activity
 * feed in a RecyclerView (mode 3). All loaders write into the shared items list, often on worker
 * threads, then post to a main-thread handler. From there checkNativeAds may insert an ad row and
 * refreshAdapterLists pushes items to whichever adapter exists. onViewCreated must assign mode
 * before setupViews, which creates the handler, swipe layout and adapter that later calls depend
 * on. Remote paging is coordinated through cursor, hasMore, loading and fetchGeneration.
 */
package app.feed;

import app.util.DensityUtil;
import app.util.ItemCodec;
import app.util.DebugLog;
import app.util.AdManager;
import app.util.Dialogs;
import app.util.BitmapUtils;
import app.util.AppUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.utils.WrapContentGridLayoutManager;
import com.dalsabex.pelnedex.viewer.ViewerFlags;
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
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import skin.wardrobe.WardrobeDatabase;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

/**
 * Holds at most one list widget per instance: a GridViewWithHeaderAndFooter with SkinGridAdapter
 * for modes 0 and 2, or a RecyclerView with FeedAdapter for mode 3. The field left unused by the
 * chosen mode stays null, and several methods test for that null to decide what to refresh.
 */
public class SkinListFragment extends Fragment {
    private GridViewWithHeaderAndFooter gridView;
    private AVLoadingIndicatorView loadingIndicator;
    private SkinGridAdapter gridAdapter;
    private View footerView;
    /**
     * Tab index taken from the pager position, or from initialSource inside
     * CommunityReportSkinListActivity; onViewCreated maps 0..3 onto mode and modeSub and
     * checkEmptyState uses it to pick the empty message.
     */
    private int sourceType;
    /**
     * 0 is the local wardrobe, 2 a remote skin grid, 3 the activity feed; it is assigned only in
     * onViewCreated, so any other tab index keeps the default 0.
     */
    private int mode;
    /**
     * Chooses the request in fetchRemoteSkins: 0 community profile skins, 1 liked skins, 2
     * activities.
     */
    private int modeSub;
    private int pendingScrollIndex = -1;
    /**
     * Paging token sent with the next remote request; null asks for the first page and is restored
     * by refreshAll.
     */
    private String cursor;
    /**
     * True while the last parsed page returned a non-empty cursor; both paging triggers fetch only
     * while it is set.
     */
    private boolean hasMore;
    private Handler handler;
    /**
     * Guards fetchRemoteSkins against a second request while one is outstanding.
     */
    private boolean loading;
    /**
     * Incremented by refreshAll; each request captures the value and its callback drops the
     * response when the value has changed since.
     */
    private volatile int fetchGeneration;
    /**
     * Last visibility seen by setUserVisibleHint, so adapters are redrawn only when it actually
     * flips.
     */
    private boolean userVisible;
    /**
     * Shared raw list of HashMap rows. Worker threads replace or fill it, the grid adapter gets a
     * copy of it, and the recycler adapter gets this same list object.
     */
    private ArrayList items;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Scroll end (first plus visible count) that last triggered a page check, so resting at the
     * same bottom does not fetch repeatedly.
     */
    private int lastScrollEnd;
    private int lastAdScrollEnd = 0;

    private RecyclerView recyclerView;
    private FeedAdapter recyclerAdapter;
    private Context context;
    /**
     * Set through setInitialSource and used as sourceType only when hosted by
     * CommunityReportSkinListActivity; it has effect only if set before onViewCreated.
     */
    private int initialSource;
    /**
     * Grid positions, held as Integer objects, that the edit buttons act on: delete, duplicate or
     * rename.
     */
    private ArrayList selectedPositions;
    /**
     * Set by showTooltipOnce and cleared only once the tooltip dialog is shown, so
     * setUserVisibleHint can retry when the grid was not ready.
     */
    boolean tooltipPending;

    /**
     * Pull-to-refresh handler for every mode.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The refresh starts after a one-second delay on the swipe layout's own view queue.
            // refreshAll only schedules asynchronous work, so the spinner set here is cleared as
            // soon as it returns; stopRefreshing clears it again when the load ends.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    refreshAll();
                    swipeRefresh.setRefreshing(false);
                }
            }, 1000);
        }
    };

    /**
     * Drives pull-to-refresh enabling and bottom-of-list paging for the grid; the recycler pages
     * through FeedAdapter's last-item callback instead.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh is allowed only when the first row is shown and its top is not above
            // the list edge; otherwise a downward drag has to scroll the grid instead of
            // refreshing.
            if (view.getChildAt(0) != null) {
                swipeRefresh.setEnabled((firstVisibleItem == 0) && (view.getChildAt(0).getTop() >= 0));
                swipeRefresh.setEnabled((firstVisibleItem == 0) && (view.getChildAt(0).getTop() >= 0));
            }

            // Wardrobe items are loaded all at once, no paging
            if (mode == 0) {
                return;
            }

            // The bottom is reached when the visible range ends at the last item. Example: first
            // 20, visible 10, total 30 gives 30, which fires once; lastScrollEnd then becomes 30
            // and blocks repeats until the total grows after the next page. lastScrollEnd is
            // updated even when hasMore is false.
            if (firstVisibleItem + visibleItemCount == totalItemCount && lastScrollEnd != firstVisibleItem + visibleItemCount) {
                DebugLog.logWarning(DebugLog.getTag(), "Last item !!!! " + hasMore);
                if (hasMore) {
                    fetchRemoteSkins();
                }
                lastScrollEnd = firstVisibleItem + visibleItemCount;
            }
        }
    };

    /**
     * Reports every long press as not handled, so no long-press action takes place on grid rows.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            return false;
        }
    };

    /**
     * Maps a tapped grid row to its data map and passes it to onItemSelected.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Positions past the end of items, such as the footer, are ignored.
            if (items == null || items.size() <= position) {
                return;
            }

            DebugLog.logWarning(DebugLog.getTag(), "Clicked... " + position + " :: " + view + " :: " + view.findViewById(R.id.skin_title_text));
            HashMap info = (HashMap) items.get(position);
            // A HashMap tagged on the row's title view takes precedence over the positional row; a
            // tag of another type throws ClassCastException, which is logged, and the positional
            // row is kept.
            if (view.findViewById(R.id.skin_title_text) != null && view.findViewById(R.id.skin_title_text).getTag() != null) {
                try {
                    info = (HashMap) view.findViewById(R.id.skin_title_text).getTag();
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
                DebugLog.logWarning(DebugLog.getTag(), "Clicked... " + info);
            }

            onItemSelected(info);
        }
    };

    /**
     * Each edit button carries its action index as an Integer tag: 0 deletes, 1 duplicates, and
     * any other value renames. Delete and duplicate need at least one selection; rename needs
     * exactly one.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int btnIndex = (Integer) v.getTag();

            DebugLog.logWarning(DebugLog.getTag(), "Edit btn clicked : " + btnIndex);
            if (btnIndex == 0) {
                if (selectedPositions.size() > 0) {
                    showDeleteDialog();
                }
            } else if (btnIndex == 1) {
                if (selectedPositions.size() > 0) {
                    duplicateSelectedSkins();
                }
            } else {
                if (selectedPositions.size() == 1) {
                    final int itemIndex = (Integer) selectedPositions.get(0);
                    try {
                        // When the selected index equals or exceeds items.size(), the previous row
                        // is used instead; for example, with 5 rows index 5 falls back to row 4.
                        // An index still out of range throws and is reported by the toast below.
                        // The row is encoded with ItemCodec so showRenameDialog can decode its
                        // TITLE.
                        String title = itemIndex < items.size() ? ItemCodec.formatItem((HashMap) items.get(itemIndex)) : ItemCodec.formatItem((HashMap) items.get(itemIndex - 1));
                        renameSkin(title);
                    } catch (IndexOutOfBoundsException ex) {
                        Toast.makeText(getContext(), getString(R.string.no_status_rename_to_com), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Runs when the delete confirmation is accepted. Each selected row is read back through the
     * grid, its wardrobe entry is deleted by TITLE, and on success the row is removed from items
     * and its PATH file is reset.
     */
    private SweetAlertDialog.OnSweetClickListener deleteListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            ArrayList toFolder = new ArrayList();
            boolean done = false;

            for (Object position : selectedPositions) {
                int pos = (Integer) position;
                final HashMap info = (HashMap) gridView.getItemAtPosition(pos);
                HashMap infoCopy = new HashMap();
                infoCopy.putAll(info);
                if (info != null) {
                    done = WardrobeDatabase.getInstance().deleteWardrobeItem((String) info.get("TITLE"));
                    if (done) {
                        // Remove
                        items.remove(info);

                        String filePath = (String) info.get("PATH");
                        BitmapUtils.resetFile(filePath);
                    }
                }
            }

            // The selection is cleared and the grid is given a fresh copy of items, so later edits
            // to items do not reach the adapter until the next set call.
            if (done) {
                selectedPositions.clear();
                final ArrayList copiedItems = new ArrayList();
                copiedItems.addAll(items);
                gridAdapter.set(copiedItems);
                gridAdapter.notifyDataSetChanged();
                Dialogs.showInfo(getContext(), getString(R.string.succeeded_delete_curr_skins));
            }
            // The confirmation is dismissed whether or not any delete succeeded.
            sweetAlertDialog.dismiss();
        }
    };

    private int adPosition = -1;

    /**
     * Shows a one-time hint bubble next to the first grid cell, anchored from that cell's
     * on-screen position after the next layout pass.
     */
    private void showTooltip() {
        if (gridView == null && mode != 0) {
            DebugLog.logWarning(DebugLog.getTag(), "Tooltip 1");
            return;
        }

        // A hint is shown only when the grid is scrolled to the top; tooltipPending stays set so a
        // later visibility change can retry.
        if (gridView.getFirstVisiblePosition() > 0) {
            // Skip tooltip for 'scrolled' result
            DebugLog.logWarning(DebugLog.getTag(), "Tooltip 2");
            return;
        }

        // With no first child there is nothing to anchor the bubble to.
        if (gridView.getChildAt(0) == null) {
            // Skip tooltip for 'empty' grid
            DebugLog.logWarning(DebugLog.getTag(), "Tooltip 3");
            return;
        }

        // check if view has been rendered
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Remove the listener before proceeding
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The measured display size is not used in the placement below.
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);

                int locations[] = new int[2];

                View firstChild = gridView.getChildAt(0);
                firstChild.getLocationOnScreen(locations);

                final Dialog dialog = new Dialog(context);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Window features must be requested before setContentView, otherwise Android
                // throws at this call.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                View tooltipView = getActivity().getLayoutInflater().inflate(R.layout.create_new_tooltip, null);
                tooltipView.setPadding(0, 0, 0, 0);

                dialog.setContentView(tooltipView);

                // set tooltip position
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner.
                wlp.gravity = Gravity.TOP | Gravity.LEFT;

                // The bubble starts at 80% of the first cell's width, level with the cell's top.
                // Example: a 300 px cell whose top is at 420 px gives x 240 and y 420.
                int offset = (int) (firstChild.getWidth() * 0.8f);

                wlp.x = offset;
                wlp.y = locations[1];

                DebugLog.logWarning(DebugLog.getTag(), ":::::: " + firstChild.getWidth() + ", " + locations[0] + ", " + gridView.getNumColumns());

                wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(wlp);

                // set dismiss and dimiss listener
                tooltipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal stores PREF_TOOLTIP_CREATE_NEW so restoreTempSkin stops
                        // requesting the hint; commit writes synchronously.
                        SharedPreferences settings = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("PREF_TOOLTIP_CREATE_NEW", true).commit();

                        DebugLog.logWarning(DebugLog.getTag(), "Dismiss ToolTip");
                    }
                });

                dialog.setCancelable(true);
                dialog.show();

                // Cleared only here, after the dialog is shown, so an attempt that bails out early
                // leaves the request pending.
                tooltipPending = false;
            }
        });
    }

    /**
     * Lets the user rename one wardrobe item. tempTitle is an ItemCodec-encoded item, and only its
     * TITLE is used as the old name and the field's starting text.
     */
    private void showRenameDialog(final String tempTitle) {
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptsView = li.inflate(R.layout.post_options_save_item, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getContext());

        alertDialogBuilder.setView(promptsView);

        final String oldTitle = (String) ItemCodec.parseItem(tempTitle).get("TITLE");

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.fileNameTextbox);
        userInput.append(oldTitle);
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Checks run in order: a comma followed by a space, an empty name,
                            // then a name already in the wardrobe. The first failure shows an
                            // alert and stops. The standard dialog still closes after this
                            // handler, so the user has to reopen it to retry.
                            public void onClick(DialogInterface dialog, int id) {
                                String fileName = userInput.getText().toString();
                                if (fileName.contains(", ")) {
                                    Dialogs.showAlertOnUiThread(getContext(), getString(R.string.status), getString(R.string.title_error_has_comma));
                                    return;
                                }

                                if (fileName.length() == 0) {
                                    Dialogs.showAlertOnUiThread(getContext(), getString(R.string.status), getString(R.string.title_error_empty));
                                    return;
                                }

                                boolean isDuplicated = WardrobeDatabase.getInstance().existsInWardrobe(fileName);
                                if (isDuplicated) {
                                    Dialogs.showAlertOnUiThread(getContext(), getString(R.string.status), getString(R.string.title_error_duplicate));
                                    return;
                                }

                                // Only a successful database rename confirms with a toast and
                                // reloads the wardrobe list from the database.
                                boolean result = WardrobeDatabase.getInstance().renameItem(oldTitle, fileName);
                                if (result) {
                                    Toast.makeText(getContext(), getString(R.string.img_title_saved_toast), Toast.LENGTH_SHORT).show();
                                    loadLocalSkins();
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
        // Buttons exist only once the dialog is shown, so their colours are set in the show
        // listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Theme color for buttons
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent0));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent0));
            }
        });

        // show it
        alertDialog.show();
    }

    /**
     * Completes a grid page load. The work is posted to the main thread because API callbacks may
     * arrive on another thread, and attachment is checked again when it runs, since the fragment
     * may detach in between.
     */
    private void refreshAdsGrid() {
        if (getActivity() == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || gridAdapter == null) {
                    return;
                }

                // Order matters: the ad is inserted first, so checkEmptyState can treat a list
                // holding only an ad as empty before the spinner stops.
                checkNativeAds();
                checkEmptyState();
                stopRefreshing();
            }
        });
    }

    /**
     * Same completion path as refreshAdsGrid, for the activity recycler; it is skipped when no
     * recycler adapter exists.
     */
    private void refreshAdsRecycler() {
        if (getActivity() == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || recyclerAdapter == null) {
                    return;
                }

                checkNativeAds();
                checkEmptyState();
                stopRefreshing();
            }
        });
    }

    /**
     * Builds the grid for modes 0 and 2 and hides the recycler. The column count from Application
     * is also given to the adapter, which derives its cell width from it.
     */
    private void setupGridView() {
        getView().findViewById(R.id.skin_feed_list).setVisibility(View.GONE);

        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.skinGrid);
        ViewCompat.setNestedScrollingEnabled(gridView, true);

        final int _numColumn = Application.getColumnCount(getContext());
        gridView.setNumColumns(_numColumn);

        // Loading indicator
        LayoutInflater inflater = LayoutInflater.from(context);
        View footer = inflater.inflate(R.layout.grid_item_view_footer, null);
        loadingIndicator = (AVLoadingIndicatorView) footer.findViewById(R.id.pb_loading);

        // The footer spacer is as tall as one row of the current mode, so the loading indicator
        // sits in a row-sized slot.
        float  height = 0;
        if (mode == 0) {
            height = getResources().getDimension(R.dimen.skin_wardrobe_height);
            // loadingIndicator was assigned just above, so this hides the indicator right away in
            // wardrobe mode instead of returning early.
            setFooterVisible(false);
        } else {
            height = getResources().getDimension(R.dimen.skin_item_height);
        }

        View footerBackground = footer.findViewById(R.id.footer_background);
        LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height);
        footerBackground.setLayoutParams(footerLp);

        // Footer is added with no data and not selectable, so tapping it does not produce an item
        // click.
        gridView.addFooterView(footer, null, false);

        items = new ArrayList();

        gridAdapter = new SkinGridAdapter(getContext(), items, _numColumn);

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemLongClickListener(longClickListener);
        gridView.setOnScrollListener(scrollListener);

        // Only the wardrobe loads at once; remote grids wait for refreshAll or setUserVisibleHint.
        if (mode == 0) {
            loadLocalSkins();
        }
    }

    /**
     * Builds the activity feed for mode 3 and hides the grid. Paging comes from FeedAdapter's
     * last-item callback instead of a scroll listener. loadingIndicator is never assigned in this
     * mode, so setFooterVisible returns early here.
     */
    private void setupRecyclerView() {
        getView().findViewById(R.id.skinGrid).setVisibility(View.GONE);

        items = new ArrayList();

        recyclerView = (RecyclerView) getView().findViewById(R.id.skin_feed_list);
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(context, 1));
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);

        recyclerAdapter = new FeedAdapter(context, 1, new FeedAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.logWarning(DebugLog.getTag(), "Last Item Viewd..");
                DebugLog.logWarning(DebugLog.getTag(), "Last item !!!! " + hasMore);
                if (hasMore) {
                    fetchRemoteSkins();
                }
            }
        });
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setHasFixedSize(false);
    }

    /**
     * Prepares shared views, then the list widget for the current mode; mode must be assigned
     * first.
     */
    private void setupViews() {
        // Setup swipe refresh
        this.context = getContext();
        // Created before any early return, since stopRefreshing, refreshAll and the load callbacks
        // all post through it.
        handler = new Handler(Looper.getMainLooper());

        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent0);
        ViewCompat.setNestedScrollingEnabled(swipeRefresh, true);

        // Remote tabs without a login show the notice and return before any list or adapter is
        // built; both adapters stay null, so refreshAdapterLists and the posted completion work do
        // nothing.
        if (mode != 0 && !UserSession.getInstance().isLoggedIn()) {
            getView().findViewById(R.id.login_required_text).setVisibility(View.VISIBLE);
            return;
        } else {
            getView().findViewById(R.id.login_required_text).setVisibility(View.GONE);
        }

        // Mode 3 uses the recycler; modes 0 and 2 use the grid.
        if (mode == 3) {
            setupRecyclerView();
        } else {
            setupGridView();
        }
    }

    /**
     * Loads mode 0. items is replaced on the calling thread, then replaced again and filled on a
     * worker thread; overlapping loads run one after another. The
     * adapters see the new data only after restoreTempSkin posts its refresh.
     */
    private void loadLocalSkins() {
        items = new ArrayList();

        // Shows the loading footer until the posted completion in restoreTempSkin hides it.
        setFooterVisible(true);

        new Thread() {
            @Override
            public void run() {
                // Locks on the fragment, the same lock that generateSkins' reload takes, so the
                // two do not rebuild items at the same time.
                synchronized (SkinListFragment.this) {
                    items = new ArrayList();
                    List infos = WardrobeDatabase.getInstance().getAllWardrobeItems();
                    if (infos != null && infos.size() > 0) {
                        items.addAll(infos);
                    }

                    // Items whose DESC still waits for generation are sent to generateSkins, which
                    // ends in restoreTempSkin; otherwise restoreTempSkin runs directly, still
                    // under the lock.
                    List needGenIds = collectMissingCreatedIds();
                    if (needGenIds.size() > 0) {
                        generateSkins(needGenIds);
                    } else {
                        restoreTempSkin();
                    }
                }
            }
        }.start();
    }

    // True when DESC is JSON without 'created', i.e. the skin still waits for server-side generation
    private boolean isPendingDescSkin(Map item) {
        if (!item.containsKey("DESC")) {
            return false;
        }

        String desc = ((String) item.get("DESC")).trim();
        // Example: {"id":"a1"} is pending, {"id":"a1","created":5} is not, and plain text such as
        // "my skin" fails to parse and is not pending.
        try {
            JSONObject json = new JSONObject(desc);
            if (json.has("created")) {
                long createdAt = json.getLong("created");
                DebugLog.logWarning(DebugLog.getTag(), "WARDROBE DESC] JSON has 'created' = " + createdAt);
                return false;
            } else {
                DebugLog.logWarning(DebugLog.getTag(), "WARDROBE DESC] JSON " + json.toString());
                return true;
            }
        } catch (JSONException ex) {
            DebugLog.logWarning(DebugLog.getTag(), "WARDROBE DESC] DESC is not JSONObject: " + desc);
            return false;
        }
    }

    /**
     * Shows the empty message when items has no rows, or only one row holding an "ADS" key, and
     * hides it otherwise. Every path ends by hiding the loading footer.
     */
    private void checkEmptyState() {
        if (getView() == null) {
            return;
        }

        DebugLog.logWarning(DebugLog.getTag(), "Empty Check.. " + (items == null ? "NULL" : items.size()));
        if (items != null && (items.size() == 0 || (items.size() == 1 && ((HashMap) items.get(0)).containsKey("ADS")))) {
            TextView textView = (TextView) getView().findViewById(R.id.empty_text);
            textView.setVisibility(View.VISIBLE);
            String errorText = "";
            // sourceType picks the message: 2 and 3 have their own texts, and 0, 1 and any other
            // value use the create-wardrobe text.
            errorText = getString(R.string.empty_create_wardrobe);
            if (sourceType == 1) {
                errorText = getString(R.string.empty_create_wardrobe);
            } else if (sourceType == 2) {
                errorText = getString(R.string.empty_favorite);
            } else if (sourceType == 3) {
                errorText = getString(R.string.empty_wardrobe);
            }
            textView.setText(errorText);
            // Tapping the empty message retries through refreshAll.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.logWarning(DebugLog.getTag(), "Refresh.. ");
                    refreshAll();
                }
            });

            // In remote modes the single remaining row, the ad, is removed and the adapters are
            // refreshed, so nothing shows behind the message.
            if (items.size() == 1 && mode != 0) {
                items.clear();
                refreshAdapterLists();
            }
        } else {
            if (getView() != null) {
                getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
            }
        }

        setFooterVisible(false);
    }

    /**
     * Shows or hides the loading indicator and footerView, touching them only when the state
     * actually changes. It does nothing when loadingIndicator is null, which holds in recycler
     * mode or before setupGridView.
     */
    private void setFooterVisible(boolean enabled) {
        if (loadingIndicator == null) {
            DebugLog.logWarning(DebugLog.getTag(), "Failed to load footer grid");
            return;
        }

        DebugLog.logWarning(DebugLog.getTag(), "Footer grid check..." + enabled + " :: " + loadingIndicator.getVisibility());
        if (!enabled) {
            if (loadingIndicator.getVisibility() != View.GONE) {
                DebugLog.logWarning(DebugLog.getTag(), "Footer grid gone...");
                loadingIndicator.setVisibility(View.GONE);
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
            }
        } else {
            if (loadingIndicator.getVisibility() != View.VISIBLE) {
                DebugLog.logWarning(DebugLog.getTag(), "Footer grid visible...");
                loadingIndicator.setVisibility(View.VISIBLE);
                if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                }
                // Showing the footer hides the empty message. The fragment's view may already be
                // gone, in which case the resulting NullPointerException is only logged.
                try {
                    getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts at most one native ad row per call at a chosen position, then refreshes the
     * adapters. adPosition remembers the index of the last inserted ad.
     */
    private void checkNativeAds() {
        // The wardrobe and pro builds never get ads but still refresh the adapters.
        if (mode == 0) {
            DebugLog.logWarning(DebugLog.getTag(), "CheckNativeAds wardrobe pass");
            refreshAdapterLists();
            return;
        } else if (AppConfig.isPro) {
            DebugLog.logWarning(DebugLog.getTag(), "CheckNativeAds pro");
            refreshAdapterLists();
            return;
        }

        if (items != null && items.size() != 0) {
            // Skips a new ad while the last ad still lies within the final 30 rows. Example: 60
            // rows with adPosition 40 skips, since 40 > 30; after the next page, 90 rows give 40 >
            // 60 false and a new ad is inserted. Exactly 30 rows resets adPosition and falls
            // through to insertion.
            if (adPosition > items.size() - 30) {
                if (items.size() == 30) {
                    adPosition = -1;
                } else if (adPosition >= 0) {
                    // Under 30 rows with an earlier ad position, no ad is added. If an ad row is
                    // found, it returns without even refreshing the adapters; otherwise it
                    // refreshes and returns.
                    if (items.size() < 30) {
                        Iterator iter = items.iterator();
                        while (iter.hasNext()) {
                            Object obj = iter.next();
                            if (obj instanceof HashMap) {
                                HashMap itemMap = (HashMap) obj;
                                if (itemMap.containsKey("TYPE") && itemMap.get("TYPE").toString().equalsIgnoreCase("ADS")) {
                                    DebugLog.logWarning(DebugLog.getTag(), "Ads Inserted at pass because exist checked " + sourceType);
                                    return;
                                }
                            }
                        }
                    }
                    DebugLog.logWarning(DebugLog.getTag(), "Ads Inserted at pass because exist " + sourceType);
                    refreshAdapterLists();
                    return;
                }
            }

            final HashMap adItem = AdManager.getInstance().getNativeAdItem();
            // With no ad available, the refresh is posted and runs only if the fragment is still
            // attached.
            if (adItem == null) {
                DebugLog.logWarning(DebugLog.getTag(), "Ads empty..");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        refreshAdapterLists();
                    }
                });
                return;
            }

            lastAdScrollEnd = 0;

            // A first page of 1..30 rows forgets any earlier ad position.
            if (items.size() > 0 && items.size() <= 30 ) {
                adPosition = -1;
            }

            // items is non-empty here, so the bound is at least 1. The pick lies in 0..min(30,
            // size)-1 before the shift below, and the generator is seeded from the current time.
            int randInt = new Random(System.currentTimeMillis()).nextInt(Math.min(30, items.size()));
            // Moves the pick among the last 30 items. With 60 items, 0..29 becomes 30..59. With 45
            // items it becomes 15..44.
            randInt = randInt + Math.max(0, items.size() - 30);
            int insertPos = randInt;
            DebugLog.logWarning(DebugLog.getTag(), "Ads Inserted at select : " + insertPos);
            if (items.size() <= insertPos) {
                insertPos = items.size() - 1;
            }

            // On the first page keep the ad within the first visible rows
            if (items.size() <= 30) {
                // The limit is columns times rows: 2 rows in landscape and 3 in portrait. Example:
                // 3 columns in portrait gives 9, so a pick of 20 is redrawn from 0..8 (bounded by
                // the row count), while a pick of exactly 9 stays because only larger values are
                // redrawn.
                int maxCount = Application.getColumnCount(getContext()) * ((Application.isLandscape(context) ? 2 : 3));
                if (insertPos > maxCount) {
                    insertPos = new Random(System.currentTimeMillis()).nextInt(Math.min(maxCount, items.size()));
                }
            }

            DebugLog.logWarning(DebugLog.getTag(), "Ads Inserted at " + insertPos + " total : " + items.size() + " : " + adPosition);
            // Inserting shifts the following rows down by one; adPosition records the ad's index
            // for the next call.
            items.add(insertPos, adItem);
            adPosition = insertPos;

            refreshAdapterLists();
        } else {
            // items null or empty: no ad, only an adapter refresh.
            DebugLog.logWarning(DebugLog.getTag(), "CheckNativeAds null " + items);
            refreshAdapterLists();
        }
    }

    /**
     * Finishes duplicateSelectedSkins on the main thread. It reports how many rows were processed,
     * points the selection at the new rows, and hands the grid a fresh copy of items.
     */
    private void afterDeleteSelection(final List selection) {
        Dialogs.dismissProgress();

        // selection is the same list as selectedPositions when called from duplicateSelectedSkins,
        // so its size is read here before the clear below empties it.
        String countStr = "" + selection.size();
        String typeStr = getString(selection.size() == 1 ? R.string.img_unit : R.string.image_units);
        String messageHead = getString(R.string.deleted_units_to_archive);
        String message = String.format(messageHead, countStr, typeStr);

        Dialogs.showInfo(getContext(), message);

        // Refresh Grid only for changed rows
        int count = selection.size();
        selectedPositions.clear();
        for (int i = 0; i < count; i ++) {
            selectedPositions.add(i);
        }

        final ArrayList copiedItems = new ArrayList();
        copiedItems.addAll(items);
        gridAdapter.set(copiedItems);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the selected rows on a worker thread behind a progress dialog. Each copy gets a new
     * title from buildCopyTitle, is inserted at the front of items in selection order, and all
     * copies are stored in one importItems call.
     */
    private void duplicateSelectedSkins() {
        Dialogs.showProgress(getContext(), getString(R.string.progress_copy_skin));

        new Thread() {
            @Override
            public void run() {
                ArrayList copiedItems = new ArrayList();
                int destIndex = 0;

                for (Object position : selectedPositions) {
                    int pos = (Integer) position;
                    // Rows are read through the grid by position; their values are shared with the
                    // copies, because putAll copies references rather than contents.
                    final HashMap info = (HashMap) gridView.getItemAtPosition(pos);
                    String oldTitle = (String) info.get("TITLE");

                    // items already holds copies made earlier in this loop, so each new title is
                    // numbered after them.
                    String newTitle = buildCopyTitle(oldTitle, items);

                    try {
                        HashMap infoCopy = new HashMap();
                        infoCopy.putAll(info);
                        infoCopy.put("TITLE", newTitle);

                        copiedItems.add(infoCopy);
                        items.add(destIndex, infoCopy);
                        destIndex ++;
                    } catch (StringIndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }
                }

                if (copiedItems.size() > 0) {
                    WardrobeDatabase.getInstance().importItems(copiedItems);
                    DebugLog.logWarning(DebugLog.getTag(), "Insert to database " + copiedItems.size());
                }

                // UI follow-up is posted to the main thread and skipped if the fragment has
                // detached.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        afterDeleteSelection(selectedPositions);
                    }
                });
            }
        }.start();

    }

    /**
     * Asks for confirmation with the selection count and singular or plural unit; accepting runs
     * deleteListener.
     */
    private void showDeleteDialog() {
        String countStr = "" + selectedPositions.size();
        String typeStr = getString(selectedPositions.size() == 1 ? R.string.img_unit : R.string.image_units);
        String title = getString(R.string.warning);
        String messageHead = getString(R.string.delete_selected);
        String message = String.format(messageHead, countStr, typeStr);
        String yes = getString(R.string.yes);
        String no = getString(R.string.no);

        Dialogs.showConfirm(getContext(), title, message, yes, no, deleteListener);
    }

    /**
     * Clears the pull-to-refresh spinner on the main thread, since callers may be worker or
     * callback threads. It does nothing before setupViews has found swipeRefresh.
     */
    private void stopRefreshing() {
        if (swipeRefresh == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }


    /**
     * Returns, in list order, the ids of rows whose DESC is a JSON object with an "id" but no
     * "created". Example: {"id":"a1"} yields "a1", {"id":"a1","created":7} yields nothing, and
     * rows without a string DESC are skipped.
     */
    private List collectMissingCreatedIds() {
        List needGenerateList = new ArrayList<>();
        for (Object obj : items) {
            if (!(obj instanceof Map)) {
                continue;
            }
            Map item = (Map) obj;

            if (!item.containsKey("DESC")) {
                continue;
            }

            Object descObj = item.get("DESC");
            if (!(descObj instanceof String)) {
                continue;
            }

            String desc = ((String) descObj).trim();

            try {
                JSONObject json = new JSONObject(desc);
                if (!json.has("created") && json.has("id")) {
                    String skinId = json.getString("id");
                    needGenerateList.add(skinId);
                    DebugLog.logWarning(DebugLog.getTag(), "Missing 'created', id=" + skinId);
                }
            } catch (JSONException ex) {
                // 파싱 불가능한 문자열이면 그냥 패스
            }
        }
        return needGenerateList;
    }

    /**
     * Builds the title for a duplicate, numbering it past any existing copies. Below, S stands for
     * the copy_dev string resource.
     */
    private String buildCopyTitle(String oldTitle, List items) {
        String copySuffix = getString(R.string.copy_dev);

        String baseTitle = oldTitle;
        // A trailing "S <number>" is cut back to end at S: "A S 2" becomes base "A S". A title
        // where S starts at index 0, or is followed by no digits, keeps its full text as base.
        if (baseTitle.contains(copySuffix)) {
            int lastIndex = baseTitle.lastIndexOf(copySuffix);
            if (lastIndex > 0) {
                String suffix = baseTitle.substring(lastIndex + copySuffix.length()).trim();
                Integer num = parseTrailingNumber(suffix);
                if (num != null) {
                    baseTitle = baseTitle.substring(0, lastIndex + copySuffix.length());
                }
            }
        }

        int maxNumber = 0;
        // Each matching title adds its number after S, or 1 when no digits follow. Matching is by
        // substring, so "AB S 7" also counts toward base "A". Rows without a string TITLE, such as
        // the create-new row, are skipped.
        for (Object o : items) {
            HashMap item = (HashMap) o;
            Object titleObj = item.get("TITLE");
            if (!(titleObj instanceof String)) {
                continue;
            }

            String t = (String) titleObj;
            // Only titles containing both the base title and the suffix count toward the
            // numbering.
            if (!t.contains(baseTitle) || !t.contains(copySuffix)) {
                continue;
            }

            int lastIndex = t.lastIndexOf(copySuffix);
            if (lastIndex <= 0) {
                continue;
            }

            String suffix = t.substring(lastIndex + copySuffix.length()).trim();
            Integer num = parseTrailingNumber(suffix);

            if (num != null) {
                maxNumber = Math.max(num, maxNumber);
            } else {
                maxNumber = Math.max(1, maxNumber);
            }
        }

        // Example: with "A", "A S" and "A S 3" present, copying "A" finds 1 and 3 and returns "A S
        // 4"; copying "A S 3" finds the same and also returns "A S 4". With only "A" present, no
        // title contains S and the result is "A S".
        if (maxNumber > 0) {
            String numberedBase = baseTitle.endsWith(copySuffix) ? baseTitle : baseTitle + " " + copySuffix;
            return numberedBase + " " + (maxNumber + 1);
        }

        return baseTitle + " " + copySuffix;
    }

    /**
     * Requests server generation for all ids in one comma-joined 'ids' parameter, so [a, b]
     * becomes "a,b". On success the database is updated and reloaded on a worker thread, ending in
     * restoreTempSkin. On failure, or a response without 'data', restoreTempSkin runs directly on
     * the items already loaded.
     */
    private void generateSkins(List ids) {
        // Example: ids [a, b] are sent as "a,b".
        String list = TextUtils.join(",", ids);

        HashMap requestParams = new HashMap();
        requestParams.put("ids", list);

        DebugLog.logWarning(DebugLog.getTag(), "Generate skins : " + list);

        UserSession.getInstance().generateSkins(requestParams, new UserSession.ApiCallback() {
            @Override
            public void onResult(boolean success, final JSONObject response) {
                // Even on failure the load finishes through restoreTempSkin, so the list still
                // appears.
                if (!success) {
                    AppUtils.showError(getContext(), response);
                    restoreTempSkin();
                    return;
                }

                if (response.has("data")) {
                    final JSONArray array;
                    try {
                        array = response.getJSONArray("data");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    DebugLog.logWarning(DebugLog.getTag(), "Generate skins response : " + array);

                    // Build image from skin info
                    new Thread() {
                        @Override
                        public void run() {
                            // Save skin data
                            WardrobeDatabase.getInstance().updateSkinsFromUrls(array);
                            DebugLog.logWarning(DebugLog.getTag(), "Generate skins updated");

                            // Reload data
                            synchronized (SkinListFragment.this) {
                                items = new ArrayList();
                                List infos = WardrobeDatabase.getInstance().getAllWardrobeItems();
                                if (infos != null && infos.size() > 0) {
                                    items.addAll(infos);
                                }

                                restoreTempSkin();
                            }
                        }
                    }.start();
                } else {
                    restoreTempSkin();
                }
            }
        });
    }

    /**
     * Reads the digits at the start of the trimmed string: "12abc" gives 12, while "abc", "" and
     * null give null. A digit run beyond int range makes parseInt throw, and that also gives null.
     */
    private Integer parseTrailingNumber(String str) {
        if (str == null) {
            return null;
        }

        String s = str.trim();
        if (s.isEmpty()) {
            return null;
        }

        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }

        if (i == 0) {
            return null;
        }

        String numberPart = s.substring(0, i);

        try {
            return Integer.parseInt(numberPart);
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * Appends one page of activity entries to items and advances cursor. A missing required field
     * throws, which stops the rest of the page, but cursor and hasMore still advance.
     */
    private void parseActivityPage(JSONObject response) {
        try {
            // Each entry must have id, type and time; a missing one throws inside the try, ending
            // the page at that entry.
            JSONArray array = response.optJSONArray("data");

            for (int i = 0; i < array.length(); i++) {
                HashMap item = new HashMap();

                JSONObject skinItem = array.getJSONObject(i);
                String activityId = skinItem.getString("id");
                String type = skinItem.getString("type");
                double time = skinItem.getDouble("time");

                String nextCursor = response.optString("cursor");
                if (nextCursor != null && nextCursor.length() > 0) {

                } else {
                    nextCursor = null;
                }

                item.put("ID", activityId);
                item.put("TYPE", type);
                item.put("TIME", time);

                {
                    // COUNT is stored only when positive, so rows without it read as having no
                    // count.
                    int count = skinItem.optInt("count");
                    if (count > 0) {
                        item.put("COUNT", count);
                    }
                }

                // The user block is optional. Inside it, userid and username are required, the
                // avatar is optional, and the frame id is stored only when non-empty.
                if (skinItem.has("user")) {
                    JSONObject user = skinItem.getJSONObject("user");
                    String userId = user.getString("userid");
                    String username = user.getString("username");
                    item.put("USER_ID", userId);
                    item.put("USERNAME", username);
                    item.put("USER_INFO", user.toString());
                    item.put("USER_FOLLOWED_BY_ME", user.optBoolean("followed_by_me"));

                    {
                        if (user.has("avatar")) {
                            String avatarUrl = user.getJSONObject("avatar").getString("url");
                            item.put("USER_AVATAR_URL", avatarUrl);
                            String frameId = user.getJSONObject("avatar").optString("frameid");
                            if (frameId != null && frameId.length() > 0) {
                                item.put("USER_AVATAR_FRAME_ID", frameId);
                            }
                        }
                    }
                }

                // The skin block is optional; when present, id and url are required and arm3px
                // defaults to false.
                if (skinItem.has("skin")) {
                    JSONObject skin = skinItem.getJSONObject("skin");
                    String skinId = skin.getString("id");
                    String url = skin.getString("url");
                    boolean arm3px = skin.optBoolean("arm3px");
                    item.put("SKIN_ID", skinId);
                    item.put("SKIN_URL", url);
                    item.put("SKIN_ARM3PX", arm3px);
                }

                items.add(item);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } finally {
            // optString returns "" for a missing cursor, which is turned into null, ending paging
            // through hasMore.
            String nextCursor = response.optString("cursor");
            if (nextCursor != null && nextCursor.length() > 0) {

            } else {
                nextCursor = null;
            }

            cursor = nextCursor;
            hasMore = (cursor != null);
            // The recycler's trailing progress row follows hasMore.
            recyclerAdapter.setShowProgress(hasMore);
        }
    }

    /**
     * Appends one page of skins to items and advances cursor. As in parseActivityPage, a missing
     * required field stops the rest of the page, but cursor and hasMore still advance.
     */
    private void parseSkinPage(JSONObject response) {
        try {
            JSONArray skins = response.optJSONArray("data");

            for (int i = 0; i < skins.length(); i++) {
                JSONObject skin = skins.getJSONObject(i);

                HashMap item = new HashMap();
                // arm3px, url, likes, comments, id and title are all required; a missing one
                // throws and ends the page at that skin.
                boolean arm3px = skin.getBoolean("arm3px");
                String url = skin.getString("url");
                int likes = skin.getInt("likes");
                int comments = skin.getInt("comments");
                String skinId = skin.getString("id");
                String title = skin.getString("title");

                // Skins caught by the keyword filter are left out of items and never shown.
                if (AppUtils.isFilteredByKeyword(title, skin.optString("description"))) {
                    continue;
                }

                item.put("ID", skinId);
                // TYPE carries the arm layout as ALEX or STEVE, and bindImage passes it on as the
                // skin type.
                item.put("TYPE", arm3px ? "ALEX" : "STEVE");
                item.put("URL", url);
                item.put("LIKES", likes);
                item.put("COMMENTS", comments);
                item.put("TITLE", title);

                items.add(item);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } finally {
            String nextCursor = response.optString("cursor");
            if (nextCursor != null && nextCursor.length() > 0) {

            } else {
                nextCursor = null;
            }

            // A missing or empty cursor leaves cursor null and hasMore false, so neither paging
            // trigger fetches again.
            cursor = nextCursor;
            hasMore = (cursor != null);
        }
    }

    /**
     * Pushes items to whichever adapters exist. The grid receives a snapshot copy, while the
     * recycler receives the live list itself. Adapter updates need the main thread; the shown
     * callers reach this from handler posts or UI callbacks.
     */
    private void refreshAdapterLists() {
        if (gridAdapter != null) {
            final ArrayList copiedItems = new ArrayList();
            copiedItems.addAll(items);
            gridAdapter.set(copiedItems);
            gridAdapter.notifyDataSetChanged();
        }
        if (recyclerAdapter != null) {
            recyclerAdapter.setItems(items);
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Final step of every wardrobe load, run on a worker or callback thread. It merges a saved
     * temporary skin back into the database when one is recorded, ensures the create-new tile
     * leads the list, then posts the UI refresh.
     */
    private void restoreTempSkin() {
        // Restore temp photo if exist
        String tempTitle = null;
        try {
            tempTitle = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_TITLE", null);
            // A restore happens only when both PREF_TEMP_SKIN_TITLE and
            // PREF_TEMP_SKIN_RESTORE_PATH are set. The stored row is overlaid with the bitmap
            // decoded from the path under SKIN, and its TIME is removed before
            // replaceWardrobeItem.
            if (tempTitle != null) {
                String restorePath = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_RESTORE_PATH", null);
                if (restorePath != null) {
                    HashMap item = new HashMap();
                    Map oldItem = WardrobeDatabase.getInstance().getWardrobeItem(tempTitle);
                    if (oldItem != null) {
                        item.putAll(oldItem);
                    }

                    // Save new values
                    Bitmap bit = BitmapFactory.decodeFile(restorePath);
                    item.put("SKIN", bit);
                    item.remove("TIME");

                    WardrobeDatabase.getInstance().replaceWardrobeItem(item);
                }

                // When a temporary title is recorded, items is reloaded from the database.
                List infos = WardrobeDatabase.getInstance().getAllWardrobeItems();
                if (infos != null) {
                    items.clear();
                    items.addAll(infos);
                }

                DebugLog.logWarning(DebugLog.getTag(), "Restore to previous image " + tempTitle + ", " + restorePath);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // Add Create-New item if the first item is not one
        boolean createNewExist = false;
        if (items.size() > 0 && items.get(0) instanceof HashMap) {
            createNewExist = (((HashMap) items.get(0)).containsKey("CREATE_NEW"));
        }

        // The create-new tile is added at index 0 unless it is already there, so repeated loads do
        // not stack tiles.
        if (!createNewExist) {
            HashMap newItem = new HashMap();
            newItem.put("CREATE_NEW", true);
            items.add(0, newItem);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when detached or when no grid was built.
                if (getActivity() == null || gridAdapter == null) {
                    return;
                }

                setFooterVisible(false);
                checkNativeAds();
                stopRefreshing();

                SharedPreferences settings = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                // The hint is requested until its dismissal has been stored.
                boolean createNewTooltip = settings.getBoolean("PREF_TOOLTIP_CREATE_NEW", false);
                if (!createNewTooltip) {
                    showTooltipOnce();
                }
            }
        });
    }

    /**
     * Marks the hint as wanted, then tries at once; if the grid is scrolled, empty or unlaid, a
     * later setUserVisibleHint retries.
     */
    public void showTooltipOnce() {
        tooltipPending = true;
        showTooltip();
    }

    /**
     * Restarts the list from scratch: the wardrobe reloads locally, and remote modes reset paging
     * state on the main thread and fetch the first page.
     */
    public void refreshAll() {
        DebugLog.logWarning(DebugLog.getTag(), "Refresh all items");

        // In case of Wardrobe
        if (mode == 0) {
            loadLocalSkins();
            return;
        }

        // Request refresh
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null cursor makes the next fetch start from the first page. A request still in
                // flight is superseded and its response ignored.
                cursor = null;
                fetchGeneration++;
                loading = false;

                // Cleared in place so the recycler adapter, which holds this same list, is emptied
                // too.
                if (items != null) {
                    items.clear();
                } else {
                    items = new ArrayList();
                }

                if (recyclerAdapter != null) {
                    recyclerAdapter.setShowProgress(true);
                }

                // items was just emptied, so checkNativeAds only refreshes the adapters here.
                if (!AppConfig.isPro) {
                    checkNativeAds();
                }

                refreshAdapterLists();

                // Any earlier request was superseded above, so this fetch is not dropped.
                fetchRemoteSkins();
            }
        });
    }

    /**
     * Loads the page after cursor for the current modeSub and appends it to items. At most one
     * request runs at a time: loading is set here and cleared first thing in every callback,
     * whether it succeeds or not. A callback superseded by refreshAll returns without any effect.
     */
    private void fetchRemoteSkins() {
        // Wardrobe items are loaded locally
        if (mode == 0) {
            return;
        }

        // Check for login state
        if (!UserSession.getInstance().isLoggedIn()) {
            DebugLog.logWarning(DebugLog.getTag(), "Need to login first");
            stopRefreshing();
            checkEmptyState();
            return;
        }

        // Prevent simultaneous requests
        DebugLog.logWarning(DebugLog.getTag(), "Refresh.. " + loading);
        if (loading) {
            return;
        }

        loading = true;
        // Captured so the callbacks below can tell whether refreshAll has started a newer load
        // since.
        final int generation = fetchGeneration;

        setFooterVisible(true);

        // A worker thread reads the user id and preferences and issues the request. Callbacks may
        // arrive on another thread, so their UI work goes through the posted refreshAds methods.
        new Thread() {
            @Override
            public void run() {

                String userId = UserSession.getInstance().getCurrentUserId();

                if (modeSub == 0) {
                    // The stored community user name may be null when none was saved.
                    String userName = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_COMMUNITY_USER_NAME", null);

                    UserSession.getInstance().getCommunitySkins(userId, userName, UserSession.ApiSkinType.PROFILE, 0, cursor, new UserSession.ApiCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject response) {
                            // Cleared before the success check, so a failed request does not block
                            // later pages. A response superseded by refreshAll is ignored.
                            if (generation != fetchGeneration) {
                                return;
                            }
                            loading = false;

                            if (!success) {
                                stopRefreshing();

                                return;
                            }

                            DebugLog.logWarning(DebugLog.getTag(), "Shared Skin : " + response);

                            // The parsed page is appended to the rows already in items.
                            parseSkinPage(response);

                            refreshAdsGrid();
                        }
                    });
                } else if (modeSub == 1) {
                    UserSession.getInstance().getLikedSkins(userId, cursor, new UserSession.ApiCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject response) {
                            if (generation != fetchGeneration) {
                                return;
                            }
                            loading = false;

                            if (!success) {
                                stopRefreshing();

                                return;
                            }

                            parseSkinPage(response);

                            refreshAdsGrid();
                        }
                    });
                } else if (modeSub == 2) {
                    // Activities are parsed into the feed rows and completed through the recycler
                    // path.
                    UserSession.getInstance().getActivities(userId, cursor, new UserSession.ApiCallback() {
                        @Override
                        public void onResult(boolean success, JSONObject response) {
                            if (generation != fetchGeneration) {
                                return;
                            }
                            loading = false;

                            if (!success) {
                                stopRefreshing();

                                return;
                            }

                            parseActivityPage(response);

                            refreshAdsRecycler();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Dispatches a tapped row. The create-new tile opens skin creation, ad rows are ignored, the
     * report activity gets the row as its result, and wardrobe rows still waiting for generation
     * are ignored. Other rows open a viewer in MainActivity.
     */
    protected void onItemSelected(Map item) {
        if (item.containsKey("CREATE_NEW")) {
            // Add new skin for Wardrobe
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).createNewSkin();
            }

            return;
        } else if (item.get("TYPE").toString().equals("ADS")) {
            DebugLog.logWarning(DebugLog.getTag(), "Clicked.. Ads");
            return;
        }

        if (getActivity() instanceof CommunityReportSkinListActivity) {
            ((CommunityReportSkinListActivity)getActivity()).returnSkinResult(item);
            return;
        } else if (item.containsKey("DESC")) {
            DebugLog.logWarning(DebugLog.getTag(), "Generate Skin.. clicked :: " + item);
            if (isPendingDescSkin(item)) {
                return;
            }
        }

        // Populate item as new Skin
        if (getActivity() instanceof MainActivity) {
            ViewerFragment fragment = null;
            String from = null;
            // Only modes 0 and 2 have a viewer source; in mode 3 no fragment is made and the tap
            // does nothing.
            if (mode == 0) {
                from = "FROM_WARDROBE";
            } else if (mode == 2) {
                from = "FROM_COMMUNITY";
            }

            if (from != null) {
                fragment = ViewerFragment.newInstance(item, from, false);
            }

            if (fragment != null) {
                ((MainActivity) getActivity()).pushFragment(fragment);
            }

            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.skin_list_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // ViewerFlags.needsRefresh asks for a wardrobe reload on return; it is cleared after the
        // load starts.
        if (mode == 0 && ViewerFlags.needsRefresh) {
            loadLocalSkins();

            ViewerFlags.needsRefresh = false;
            DebugLog.logWarning(DebugLog.getTag(), "MySkinsPage Refreshed ");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DebugLog.logWarning(DebugLog.getTag(), "INIT " + sourceType + " :: " + getArguments() + " :: " + savedInstanceState + " :: " + items + " :: " + initialSource);

        // Inside the report activity the tab comes from setInitialSource; otherwise it is the
        // pager position in the fragment arguments.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            sourceType = initialSource;
            DebugLog.logWarning(DebugLog.getTag(), "INIT " + sourceType + " :: " + getArguments());
        } else {
            sourceType = FragmentPagerItem.getPosition(getArguments());
        }

        // Tab 0 is the wardrobe, 1 community profile skins, 2 liked skins, and 3 the activity
        // feed.
        switch (sourceType) {
            case 0:
            {
                mode = 0;
                break;
            }
            case 1:
            {
                mode = 2;
                modeSub = 0;
                break;
            }
            case 2:
            {
                mode = 2;
                modeSub = 1;
                break;
            }
            case 3:
            {
                mode = 3;
                modeSub = 2;
                break;
            }
        }

        // mode must be set before setupViews picks the list widget.
        setupViews();

        // Inside the report activity the first load starts here; elsewhere setUserVisibleHint or
        // the wardrobe setup starts it.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            refreshAll();
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }

    /**
     * May run before onViewCreated, while adapters and items are still null; the guards below then
     * reduce most work to nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (userVisible != isVisibleToUser) {
            userVisible = isVisibleToUser;

            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }

            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
            }
        }

        DebugLog.logWarning(DebugLog.getTag(), "UserVisibleHint " + sourceType + " :: " + isVisibleToUser + " :: " + isAdded() + " :: " + isResumed() + " :: " + userVisible);
        if (isVisibleToUser) {
            // An empty list starts the first fetch; fetchRemoteSkins returns at once in wardrobe
            // mode. A null or filled list only refreshes.
            if (items != null && items.size() == 0) {
                fetchRemoteSkins();
            } else {
                refreshAdapterLists();
            }

            // Options are enabled only on the wardrobe tab.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setOptionsEnabled(sourceType == 0);
            }

            if (tooltipPending) {
                showTooltip();
            }

            // Each time the tab becomes visible another ad may be inserted, limited by the
            // adPosition rule in checkNativeAds.
            if (!AppConfig.isPro) {
                checkNativeAds();
            }
        }
    }

    /**
     * Entry point taking an ItemCodec-encoded item, as the edit buttons pass it.
     */
    public void renameSkin(String tempTitle) {
        showRenameDialog(tempTitle);
    }

    public void setInitialSource(int source) {
        this.initialSource = source;
    }

    /**
     * Renders grid rows of three kinds: the create-new tile, ad tiles and skin tiles. Skin tiles
     * reuse views through ViewHolder tags.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {

        private int itemWidth;

        public SkinGridAdapter(Context context, List data, int columnCount) {
            super(context, data, columnCount);

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Cell width is the screen width divided by the columns (1080 px over 3 gives 360) and
            // is the resize target for remote images.
            itemWidth = metrics.widthPixels / columnCount;

            // Thumbnail in MY Skins
            thumbParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            thumbParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            thumbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Large size in Favorites
            largeParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            largeParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            largeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            normalColor = ContextCompat.getColor(context, R.color.backgroundColor);
            accentColor = ContextCompat.getColor(context, R.color.backgroundColorSecond);
        }

        /**
         * Returns 1 for the create-new tile and 0 for other rows; an exception inside the check is
         * logged and gives 0.
         */
        private int getItemType(int position) {
            HashMap info = (HashMap) getItem(position);

            try {
                boolean flag = info.containsKey("CREATE_NEW");
                if (flag) {
                    return 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return 0;
        }

        private Bitmap scaleAndRound(Bitmap bitmap, String skinType) {
            // Side length is 33 dp in pixels, but never under 99 px. Example: density 2.0 gives
            // 66, raised to 99; density 4.0 gives 132.
            int scale = (int) (33 * DensityUtil.getDensity(getContext()));
            if (scale < 99) {
                scale = 99;
            }

            // Scaling uses filter false, so pixels are not smoothed; a grey drop shadow is then
            // drawn around the result.
            Bitmap tempScaled = Bitmap.createScaledBitmap(BitmapUtils.makeThumbnail(bitmap, skinType, true, true), scale, scale, false);
            tempScaled = BitmapUtils.createShadow(tempScaled, tempScaled.getHeight(), tempScaled.getWidth(), Color.GRAY, 1, 1.0f, 1.0f);

            return tempScaled;
        }

        /**
         * Fresco postprocessor that turns a downloaded skin into the same thumbnail used for local
         * skins.
         */
        private class CopyPostprocessor extends BasePostprocessor {
            private String type;
            private String url;

            public CopyPostprocessor(String skinType, String url) {
                this.type = skinType;
                this.url = url;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            /**
             * The cache key is the URL alone, so two requests for one URL share the processed
             * result whatever their skin type.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(url);
            }

            /**
             * The thumbnail is copied pixel by pixel into a pipeline-allocated bitmap. A clone of
             * its reference is returned and the original is closed in finally, leaving the caller
             * exactly one reference.
             */
            @Override
            public CloseableReference process(Bitmap source, PlatformBitmapFactory f) {
                Bitmap tempScaled = scaleAndRound(source, type);

                CloseableReference<Bitmap> output = f.createBitmap(tempScaled.getWidth(), tempScaled.getHeight());
                try {
                    Bitmap dest = output.get();
                    dest.setHasAlpha(true);

                    for (int xx = 0; xx < tempScaled.getWidth(); xx ++) {
                        for (int yy = 0; yy < tempScaled.getHeight(); yy ++) {
                            dest.setPixel(xx, yy, tempScaled.getPixel(xx, yy));
                        }
                    }

                    return CloseableReference.cloneOrNull(output);
                } finally {
                    CloseableReference.closeSafely(output);
                }
            }
        }

        /**
         * Wardrobe rows decode their raw SKIN bytes and scale them synchronously on every bind.
         * Remote rows load URL through Fresco with the thumbnail postprocessor and a square resize
         * of itemWidth, reusing the view's previous controller.
         */
        private void bindImage(SimpleDraweeView image, HashMap itemData, boolean selected) {
            String skinType = (String) itemData.get("TYPE");

            // Offload bitmap gen to exterior using cache support
            if (mode == 0) {
                // Re-create image from bytes
                byte[] bytes = (byte[]) itemData.get("SKIN");
                Bitmap bitmap = BitmapUtils.decodeRawPixels(bytes);
                if (bitmap != null) {
                    Bitmap tempScaled = scaleAndRound(bitmap, skinType);
                    image.setImageBitmap(tempScaled);
                }
            } else {
                Uri uri = Uri.parse((String)itemData.get("URL"));
                image.setImageURI(uri);

                CopyPostprocessor processor = new CopyPostprocessor(skinType, uri.toString());

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setPostprocessor(processor)
                        .setResizeOptions(new ResizeOptions(itemWidth, itemWidth))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(image.getController())
                        .build();
                image.setController(controller);
            }

            // The row map is kept on the image view as its tag.
            image.setTag(itemData);
        }

        RelativeLayout.LayoutParams thumbParams;
        RelativeLayout.LayoutParams largeParams;

        private int normalColor;
        private int accentColor;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The create-new tile is inflated fresh on every call, with no view reuse, and its
            // click goes straight to onItemSelected.
            if (getItemType(position) == 1) {
                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = mInflater.inflate(R.layout.create_new_skin, parent, false);
                final HashMap itemData = (HashMap) getItem(position);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemSelected(itemData);
                    }
                });

                return layout;
            }

            final HashMap item = (HashMap) getItem(position);

            if (item.get("TYPE").toString().equals("ADS")) {
                // Rows flagged for the ad manager's native view are rendered entirely by
                // AdManager.
                if (item.containsKey("ADMOB_NATIVE") && (Boolean) item.get("ADMOB_NATIVE")) {
                    return AdManager.getInstance().inflateNativeAdView(0, parent, item.get("ADMOB_ITEM"));
                }

                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = mInflater.inflate(R.layout.skin_item_layout, parent, false);

                SimpleDraweeView skinImage = (SimpleDraweeView) layout.findViewById(R.id.skin_view);
                TextView title = (TextView) layout.findViewById(R.id.skin_title_text);
                layout.findViewById(R.id.count_overlay);
                ImageView badge = (ImageView) layout.findViewById(R.id.selected_badge_view);
                LinearLayout footerLayout = (LinearLayout) layout.findViewById(R.id.skin_footer_layout);
                footerLayout.setVisibility(View.GONE);
                badge.setVisibility(View.GONE);
                AutofitTextView callToActionBtn = (AutofitTextView)layout.findViewById(R.id.call_to_action);
                SimpleDraweeView choiceIcon = (SimpleDraweeView)layout.findViewById(R.id.adChoicesIcon);
                TextView choiceText = (TextView)layout.findViewById(R.id.adChoicesText);
                callToActionBtn.setVisibility(View.GONE);
                choiceIcon.setVisibility(View.GONE);
                choiceText.setVisibility(View.GONE);

                View card = layout.findViewById(R.id.card_layout);
                card.setBackgroundColor(normalColor);
                skinImage.setImageURI(Uri.parse((String)item.get("URL")));
                if (mode == 0) {
                    skinImage.setLayoutParams(thumbParams);
                } else {
                    skinImage.setLayoutParams(largeParams);
                }

                badge.setVisibility(View.GONE);
                callToActionBtn.setBackground(BitmapUtils.tintDrawable(callToActionBtn.getBackground(), Color.parseColor("#6acbde")));
                // For rows with the second native flag, the call-to-action text and the choice
                // icon appear only when their keys are present; the choice text always appears.
                if (item.containsKey("FACEBOOK_NATIVE") && (Boolean)item.get("FACEBOOK_NATIVE")) {
                    if (item.containsKey("CTA")) {
                        callToActionBtn.setVisibility(View.VISIBLE);
                        callToActionBtn.setText((String) item.get("CTA"));
                    } else {
                        callToActionBtn.setVisibility(View.GONE);
                    }

                    if (item.containsKey("CHOICE_ICON")) {
                        choiceIcon.setVisibility(View.VISIBLE);
                        choiceIcon.setImageURI(Uri.parse((String) item.get("CHOICE_ICON")));
                    } else {
                        choiceIcon.setVisibility(View.GONE);
                    }

                    choiceText.setVisibility(View.VISIBLE);
                } else {
                    choiceText.setVisibility(View.GONE);
                    callToActionBtn.setVisibility(View.GONE);
                    choiceIcon.setVisibility(View.GONE);
                }

                if (item.containsKey("TITLE")) {
                    title.setText((String) item.get("TITLE"));
                } else {
                    title.setText(null);
                }

                footerLayout.setVisibility(View.GONE);

                // Ad tiles carry no view tag, so the check below never reuses them as skin tiles.
                return layout;
            }

            View layout;
            // Views without a ViewHolder tag, including ad tiles, are inflated anew; tagged views
            // are rebound.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = mInflater.inflate(R.layout.skin_item_layout, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                SimpleDraweeView skinImage = (SimpleDraweeView) layout.findViewById(R.id.skin_view);
                TextView title = (TextView) layout.findViewById(R.id.skin_title_text);
                View countOverlay = layout.findViewById(R.id.count_overlay);
                ImageView badge = (ImageView) layout.findViewById(R.id.selected_badge_view);
                View selectedOverlay = layout.findViewById(R.id.selected_overlay);
                LinearLayout footerLayout = (LinearLayout) layout.findViewById(R.id.skin_footer_layout);
                AutofitTextView likesText = (AutofitTextView) layout.findViewById(R.id.likes_overlay);
                AutofitTextView commentsText = (AutofitTextView) layout.findViewById(R.id.comments_overlay);
                footerLayout.setVisibility(View.GONE);
                badge.setVisibility(View.GONE);

                AutofitTextView callToActionBtn = (AutofitTextView)layout.findViewById(R.id.call_to_action);
                SimpleDraweeView choiceIcon = (SimpleDraweeView)layout.findViewById(R.id.adChoicesIcon);
                TextView choiceText = (TextView)layout.findViewById(R.id.adChoicesText);
                callToActionBtn.setVisibility(View.GONE);
                choiceIcon.setVisibility(View.GONE);
                choiceText.setVisibility(View.GONE);

                viewHolder.image = skinImage;
                viewHolder.title = title;
                viewHolder.countOverlay = countOverlay;
                viewHolder.badge = badge;
                viewHolder.selectedOverlay = selectedOverlay;
                viewHolder.footerLayout = footerLayout;
                viewHolder.likesText = likesText;
                viewHolder.commentsText = commentsText;
                viewHolder.ctaText = callToActionBtn;
                viewHolder.choiceIcon = choiceIcon;
                viewHolder.choiceText = choiceText;
                viewHolder.background = layout.findViewById(R.id.card_layout);
                layout.setTag(viewHolder);
            } else {
                layout = convertView;
            }

            // Returns the view unbound when the adapter position lies past the current items.
            if (items.size() <= position) {
                return layout;
            }

            ViewHolder holder = (ViewHolder) layout.getTag();
            SimpleDraweeView image = holder.image;
            TextView title = holder.title;
            // Recycled views keep their last state, so background, footer, badge, overlay and ad
            // widgets are reset on every bind.
            holder.background.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundColor));

            // Wardrobe tiles hide the likes and comments footer and the selection badge; remote
            // tiles show the footer.
            if (mode == 0) {
                holder.footerLayout.setVisibility(View.GONE);
                if (holder.badge != null && holder.badge.isSelected()) {
                    holder.badge.setSelected(false);
                }
                holder.badge.setVisibility(View.GONE);
            } else {
                holder.footerLayout.setVisibility(View.VISIBLE);
            }
            holder.choiceText.setVisibility(View.GONE);
            holder.ctaText.setVisibility(View.GONE);
            holder.choiceIcon.setVisibility(View.GONE);

            // A new listener captures this bind's row, so a recycled view opens the row it now
            // shows.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(item);
                }
            });

            image.setLayoutParams(largeParams);

            boolean isPendingDesc = false;
            // Only wardrobe rows can be pending; the overlay replaces the title until the skin is
            // generated.
            if (mode == 0) {
                // Overlay indicating the skin still has to be generated from JSON
                isPendingDesc = isPendingDescSkin(item);

                holder.selectedOverlay.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                if (isPendingDesc) {
                    holder.selectedOverlay.setVisibility(View.VISIBLE);
                    title.setVisibility(View.INVISIBLE);
                }
            }

            bindImage(image, item, isPendingDesc);

            if (item.containsKey("TITLE")) {
                // '<' is escaped before Html.fromHtml so titles are not read as tags: "a<b"
                // displays as "a<b". Entities such as &amp; are still decoded.
                title.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
            } else {
                title.setText("");
            }

            holder.countOverlay.setVisibility(View.VISIBLE);

            // Counts are shown only in mode 2, where parseSkinPage stores LIKES and COMMENTS as
            // Integer.
            if (mode == 2) {
                if (item.containsKey("LIKES")) {
                    int likes = (Integer)item.get("LIKES");
                    holder.likesText.setText(AppUtils.formatCount(likes, true));
                }

                if (item.containsKey("COMMENTS")) {
                    int comments = (Integer)item.get("COMMENTS");
                    holder.commentsText.setText(AppUtils.formatCount(comments, true));
                }
            }

            return layout;
        }

        /**
         * Caches the child views of one skin tile, stored as the layout's tag.
         */
        class ViewHolder {
            public View background;
            public SimpleDraweeView image;
            public TextView title;
            public View countOverlay;
            public ImageView badge;
            public View selectedOverlay;
            public LinearLayout footerLayout;
            public AutofitTextView likesText;
            public AutofitTextView commentsText;
            public AutofitTextView ctaText;
            public SimpleDraweeView choiceIcon;
            public TextView choiceText;
        }

        /**
         * Logs tab and visibility state on every redraw before the normal notification.
         */
        @Override
        public void notifyDataSetChanged() {
            DebugLog.logWarning(DebugLog.getTag(), "MySkinsPage Visible Hint notify..." + sourceType + ", " + userVisible);
            super.notifyDataSetChanged();
        }
    }
}
