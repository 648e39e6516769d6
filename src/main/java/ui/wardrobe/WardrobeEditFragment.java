/*
 * Shows the wardrobe's trash items in a reorderable grid. The user selects entries there and
 * either deletes them for good or restores them to the wardrobe. loadItems pulls the trash list
 * from WardrobeDatabase into items and gives the adapter a copy. Taps record grid positions in
 * selectedPositions, and the button bar, dispatched by view tag, acts on those positions. Delete
 * and restore resolve positions to item maps on the main thread, run the database calls on a new
 * thread, then post back through the main-looper handler to drop the affected maps, clear the
 * selection and rebind. Dropping a dragged item writes each item's index back as its sequence.
 */
package ui.wardrobe;

import app.util.BitmapUtils;
import app.util.DensityUtil;
import app.util.Dialogs;
import app.util.DebugLog;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import skin.wardrobe.WardrobeDatabase;

import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Setup depends on the fragment's view, so nothing is wired until onViewCreated calls setupViews;
 * before that, adapter and gridView stay null.
 */
public class WardrobeEditFragment extends Fragment {
    private DynamicGridView gridView;
    private WardrobeGridAdapter adapter;
    /**
     * The fragment's own list of item maps. Adapter updates are always given a fresh copy through
     * set, so this list and the adapter's list are separate and have to be re-synced after every
     * change.
     */
    private ArrayList items;
    /**
     * Set to 0 in onViewCreated before setup. With 0, thumbnails come from raw SKIN bytes,
     * refreshAll reloads and drops save the order. Any other value takes the URL branch in
     * bindImage and skips both.
     */
    private int dataSource;
    private Context context;
    /**
     * Bound to the main looper so the delete, restore and refresh-stop code can hand UI work back
     * from other threads.
     */
    private Handler handler;
    private int selectedColor;
    private int unselectedColor;
    /**
     * Holds Integer grid positions, not items, so it must be cleared whenever the list is
     * reordered or shrunk. It stays null until the first tap or select-all; updateSelectionButtons
     * treats null as empty.
     */
    private ArrayList selectedPositions;
    /**
     * Taken from the pager position, or from communityTab inside CommunityReportSkinListActivity;
     * setMenuVisibility reports tabType 0 to MainActivity as the first tab.
     */
    private int tabType;
    private int communityTab;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last combined visibility seen by setUserVisibleHint, kept so a reload happens only when that
     * state flips.
     */
    private boolean visible;
    /**
     * Waits 1000 ms before reloading. setupViews disables the layout, so a swipe gesture does not
     * start it there.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAll();
                }
            }, 1000);
        }
    };

    /**
     * A drop ends the drag, and saveItemOrder then stops edit mode and persists the new order.
     */
    private DynamicGridView.OnDropListener dropListener = new DynamicGridView.OnDropListener() {
        @Override
        public void onActionDrop() {
            DebugLog.logDebug(DebugLog.callerTag(), "dropped");
            saveItemOrder();

            DebugLog.logDebug(DebugLog.callerTag(), "dropped end..");

        }
    };
    private DynamicGridView.OnDragListener dragListener = new DynamicGridView.OnDragListener() {
        @Override
        public void onDragPositionsChanged(int oldPosition, int newPosition) {
            DebugLog.logDebug(DebugLog.callerTag(), String.format("drag item position changed from %d to %d", oldPosition, newPosition));
        }

        @Override
        public void onDragStarted(int pos) {
            DebugLog.logDebug(DebugLog.callerTag(), "drag started at position " + pos);
        }
    };
    /**
     * Starts a drag only when the grid is not already in edit mode and consumes the event. During
     * an ongoing drag it returns false so the long press passes on.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            if (gridView.isEditMode() == false) {
                startDragAt(position);
                return true;
            } else {
                return false;
            }

        }
    };
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the end of items are ignored, so a tap on a stale cell cannot select
            // a missing entry.
            if (items != null && items.size() > position) {
                toggleSelection(view, position);
            }
        }
    };
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags come from setEditButtonsVisible: 0 is delete, 1 is restore, and anything else,
            // 9 here, is the select-all toggle.
            int tag = (Integer) v.getTag();

            DebugLog.logDebug(DebugLog.callerTag(), "Edit btn clicked : " + tag);
            switch (tag) {
                case 0:
                    // Delete and restore act only on a non-empty selection, so a tap with nothing
                    // chosen does nothing.
                    if (selectedPositions.size() > 0) {
                        showDeleteConfirm();
                    }
                    break;
           
                case 1:
                    if (selectedPositions.size() > 0) {
                        restoreSelectedItems();
                    }
                    break;

                default:
                    // Select-all toggles: the selection is rebuilt from scratch and stays empty
                    // unless the indicator shows not-all-selected. With 5 items and none picked,
                    // the list becomes 0 to 4. A second tap, after updateSelectionButtons marked
                    // the indicator, leaves it empty, which deselects everything.
                    selectedPositions = new ArrayList();
                    boolean isAll = false;
                    if (v instanceof LinearLayout) {
                        // The first child of the button is the indicator whose selected state
                        // setButtonState mirrors from "all selected".
                        View check = ((LinearLayout) v).getChildAt(0);
                        if (check.isSelected() == false) isAll = true;

                    } else {
                        isAll = true;
                    }

                    if (isAll) {
                        final int count = adapter.getCount();
                        for (int i = 0; i < count; i++) {
                            selectedPositions.add(i);
                        }
                    }
                    // Rebinding makes getView repaint every frame and check from the new
                    // selectedPositions.
                    adapter.notifyDataSetChanged();
                    updateSelectionButtons();
                    updateEmptyView();
                    break;
            }
        }
    };

    /**
     * Reloads from the database only for source 0; other sources leave the grid as it is.
     */
    public void refreshAll() {
        DebugLog.logDebug(DebugLog.callerTag(), "Refresh all items");
        if (dataSource == 0) {
            loadItems();
        }
    }

    /**
     * loadItems runs before the adapter exists, so this first call only fills items. The adapter
     * is then built from items directly, and later updates pass copies instead.
     */
    private void setupGrid() {
        gridView = (DynamicGridView) getView().findViewById(R.id.gridView1);
        ViewCompat.setNestedScrollingEnabled(gridView, true);


        // The same column count sizes the grid and, through the adapter, the per-cell resize
        // width.
        int columns = Application.getColumnCount(getContext());
        gridView.setEditModeEnabled(false);
        gridView.setNumColumns(columns);
        gridView.setDrawingCacheEnabled(true);


        loadItems();

        adapter = new WardrobeGridAdapter(getContext(), items, columns);
        gridView.setAdapter(adapter);
        gridView.setOnDragListener(dragListener);
        gridView.setOnDropListener(dropListener);

        gridView.setOnItemClickListener(clickListener);

        updateEmptyView();
    }

    /**
     * Context, handler and both colours must be ready before setupGrid, because item binding reads
     * the colours and async work posts through the handler.
     */
    private void setupViews() {
        context = getContext();
        handler = new Handler(Looper.getMainLooper());

        selectedColor = ContextCompat.getColor(context, R.color.list_item_selected_color);
        unselectedColor = ContextCompat.getColor(context, R.color.list_item_normal_color);

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.swipeColors);
        ViewCompat.setNestedScrollingEnabled(refreshLayout, true);
        refreshLayout.setEnabled(false);

        setupGrid();

        // Buttons are tagged and wired before the first state update, so updateSelectionButtons
        // finds them in place; with nothing selected, restore and delete start disabled.
        setEditButtonsVisible(true);
        updateSelectionButtons();
    }

    /**
     * Each call replaces items with a new list. A null result from the database yields an empty
     * list, which makes updateEmptyView show the empty message.
     */
    private void loadItems() {
        items = new ArrayList();
        List trashItems = WardrobeDatabase.getInstance().getTrashItems();
        if (trashItems != null) items.addAll(trashItems);


        // Only once the adapter exists is the new list pushed into it, the empty view rechecked
        // and any refresh spinner stopped.
        if (adapter != null) {
            ArrayList temp = new ArrayList();
            temp.addAll(items);
            adapter.set(temp);
            adapter.notifyDataSetChanged();
            updateEmptyView();
            stopRefreshing();
        }
    }

    private void updateEmptyView() {
        // Runs from background callbacks and setup alike, so it quietly does nothing once the view
        // is gone.
        if (getView() == null) return;

        DebugLog.logDebug(DebugLog.callerTag(), "Empty Check.. " + ((items == null) ? "NULL" : items.size()));

        // An empty list shows the message, and tapping it triggers refreshAll to reload. A null or
        // non-empty list hides it.
        if (items != null && items.size() == 0) {
            TextView emptyView = (TextView) getView().findViewById(R.id.txt_no_items);

            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(R.string.msg_empty_local_wardrobe_edit));
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.logDebug(DebugLog.callerTag(), "Refresh.. ");
                    refreshAll();
                }
            });

            if (items.size() == 1 && dataSource != 0) {
                items.clear();
                if (adapter != null) {
                    ArrayList temp = new ArrayList();
                    temp.addAll(items);
                    adapter.set(temp);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }


        } else {
            if (getView() != null)
                getView().findViewById(R.id.txt_no_items).setVisibility(View.GONE);
        }

    }

    private void showDeleteConfirm() {

        // The count and a singular or plural suffix are formatted into the message: 1 picks the
        // single suffix, 3 gives "3" with the plural one.
        String targetText = "" + selectedPositions.size();
        String targetSuffix = getString((selectedPositions.size() == 1) ? R.string.confirm_target_items_single : R.string.confirm_target_items_plural);

        String title = getString(R.string.dlg_title_goto_trash_confirm);
        String msg = String.format(getString(R.string.dlg_msg_goto_trash_confirm), targetText, targetSuffix);
        String yes = getString(R.string.btn_yes);
        String no = getString(R.string.btn_no);
        Dialogs.showConfirm(getContext(), title, msg, yes, no, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {

                Dialogs.showProgress(context, getString(R.string.msg_delete_items_indicator));
                // Positions are turned into item maps here, on the main thread, because they index
                // the grid's current order, which the background thread must not read.
                final ArrayList selected = new ArrayList();
                for (Object position : selectedPositions) {
                    selected.add(gridView.getItemAtPosition((Integer) position));
                }
                // The database deletes and file resets run off the main thread, and the UI is
                // updated afterwards through the handler.
                new Thread() {
                    @Override
                    public void run() {
                        final ArrayList deleted = new ArrayList();
                        HashMap item;

                        boolean effected = false;
                        for (Object selectedItem : selected) {
                            item = (HashMap) selectedItem;
                            HashMap itemCopied = new HashMap();
                            itemCopied.putAll(item);
                            if (item != null) {
                                // Items are deleted by TITLE. A successful delete also removes the
                                // map from items by equality on the main thread below, and resets
                                // the file at PATH when that key is present.
                                effected = WardrobeDatabase.getInstance().deleteTrashItem((String) item.get("TITLE"));
                                if (effected) {
                                    deleted.add(item);
                                    if (item.containsKey("PATH")) {
                                        BitmapUtils.resetFile((String) item.get("PATH"));
                                    }
                                }
                            }

                        }
                        // Captured as a final so the posted Runnable can tell whether the list
                        // needs rebuilding.
                        final boolean anyDeleted = !deleted.isEmpty();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // If the fragment has lost its activity, all UI work is skipped,
                                // including dismissing the progress dialog.
                                if (getActivity() == null) return;

                                Dialogs.dismissProgress();

                                if (anyDeleted) {
                                    items.removeAll(deleted);
                                    // The selection is cleared because removing maps shifts every
                                    // later position.
                                    selectedPositions.clear();
                                    ArrayList temp = new ArrayList();
                                    temp.addAll(items);
                                    adapter.set(temp);
                                    adapter.notifyDataSetChanged();
                                    Dialogs.showInfo(getContext(), getString(R.string.msg_goto_trash_done));
                                }
                                // The confirm dialog is closed only after the work finishes,
                                // whether or not anything was deleted.
                                sweetAlertDialog.dismiss();
                                updateSelectionButtons();
                                updateEmptyView();
                            }
                        });

                    }
                }.start();

            }
        });

    }

    /**
     * Posted to the main thread because loadItems may be reached from background callers. Stopping
     * happens only while a refresh is shown and the fragment is still attached.
     */
    private void stopRefreshing() {

        if (refreshLayout == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * Reads the holder that getView stored as the item view's tag, flips its check and frame
     * colour, and keeps selectedPositions in step.
     */
    protected void toggleSelection(View itemView, int pos) {
        ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
        if (selectedPositions == null) selectedPositions = new ArrayList();
        DebugLog.logDebug(DebugLog.callerTag(), "DUP TEST Clicked... " + pos + " :: " + holder + " :: " + holder.checkIcon.isSelected());
        if (holder.checkIcon.isSelected()) {
            holder.checkIcon.setSelected(false);
            holder.frame.setBackgroundColor(unselectedColor);
            // The cast makes remove take the value, not an index: for pos 3 it removes the entry
            // equal to 3, not whatever sits at index 3.
            if (selectedPositions.contains(pos)) selectedPositions.remove((Integer) pos);
        } else {
            holder.checkIcon.setSelected(true);
            holder.frame.setBackgroundColor(selectedColor);
            selectedPositions.add(pos);
        }
        DebugLog.logDebug(DebugLog.callerTag(), "DUP TEST Clicked...after " + pos + " :: " + holder + " :: " + holder.checkIcon.isSelected());
        for (Object i : selectedPositions) {
            DebugLog.logDebug(DebugLog.callerTag(), "Selected Page : " + i);
        }

        updateSelectionButtons();
    }

    /**
     * Any selection is dropped first because a drag reorders items and would leave positions
     * pointing at other entries.
     */
    public void startDragAt(int pos) {

        if (selectedPositions != null && selectedPositions.size() > 0) {
            selectedPositions.clear();
            adapter.notifyDataSetInvalidated();
            updateSelectionButtons();
        }


        // The dragged cell is drawn scaled by 2 dp while it hovers.
        gridView.setScaleHoverView(BitmapUtils.dpToPx(2));
        gridView.startEditMode(pos);
    }

    /**
     * Only source 0 persists order. Other sources return before edit mode is stopped.
     */
    public void saveItemOrder() {
        if (dataSource != 0) return;

        gridView.stopEditMode();

        // The adapter's list holds the post-drag order, so it is copied back into items before
        // indexes are taken.
        items.clear();
        items.addAll(adapter.getItems());
        HashMap item;
        ArrayList updates = new ArrayList();
        // Each non-ADS map gets its list index as SEQ, keyed by TITLE. For [A, ad, B], A gets 0
        // and B gets 2, because ads still take an index. Every map needs a TYPE value, since
        // equals is called on it.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof HashMap) {
                item = (HashMap) items.get(i);
                if (!item.get("TYPE").equals("ADS")) {
                    HashMap temp = new HashMap();
                    temp.put("SEQ", i);
                    temp.put("TITLE", item.get("TITLE"));
                    updates.add(temp);
                }
            }
        }
        WardrobeDatabase.getInstance().updateSequences(updates);

        // The adapter gets a copy again, so items and the adapter list stay separate.
        ArrayList temp = new ArrayList();
        temp.addAll(items);
        adapter.set(temp);
        adapter.notifyDataSetChanged();
    }

    /**
     * Works like the confirmed delete but without a confirm dialog: each selected map is restored
     * by TITLE on a new thread. Restored maps then leave the trash list on the main thread; no
     * files are reset.
     */
    private void restoreSelectedItems() {

        Dialogs.showProgress(context, getString(R.string.msg_delete_items_indicator));
        final ArrayList selected = new ArrayList();
        for (Object position : selectedPositions) {
            selected.add(gridView.getItemAtPosition((Integer) position));
        }
        new Thread() {
            @Override
            public void run() {

                final ArrayList restored = new ArrayList();
                HashMap item;

                boolean effected = false;
                for (Object selectedItem : selected) {
                    item = (HashMap) selectedItem;
                    HashMap itemCopied = new HashMap();
                    itemCopied.putAll(item);
                    if (item != null) {
                        effected = WardrobeDatabase.getInstance().restoreFromTrash((String) item.get("TITLE"));
                        if (effected) {
                            restored.add(item);
                        }
                    }

                }
                // Only when at least one restore succeeded are the list and selection rebuilt; the
                // buttons and empty view are refreshed either way.
                final boolean anyRestored = !restored.isEmpty();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // A detached fragment skips all UI work, progress dialog included.
                        if (getActivity() == null) return;

                        Dialogs.dismissProgress();

                        if (anyRestored) {
                            items.removeAll(restored);
                            selectedPositions.clear();
                            ArrayList temp = new ArrayList();
                            temp.addAll(items);
                            adapter.set(temp);
                            adapter.notifyDataSetChanged();
                            Dialogs.showInfo(getContext(), getString(R.string.msg_goto_wardrobe_done));
                        }
                        updateSelectionButtons();
                        updateEmptyView();
                    }
                });

            }
        }.start();
    }

    /**
     * Needs the adapter to exist, since it compares against adapter.getCount. With 4 items and 4
     * selected, select-all shows as selected. With none, restore and delete are turned off; one or
     * more turns both on.
     */
    private void updateSelectionButtons() {
        if (selectedPositions != null && selectedPositions.size() > 0 && selectedPositions.size() == adapter.getCount()) {
            setButtonState(R.id.btn_wardrobe_fragment_edit_group_select_all, true);
        } else {
            setButtonState(R.id.btn_wardrobe_fragment_edit_group_select_all, false);
        }

        if (selectedPositions == null || selectedPositions.size() == 0) {

            setButtonState(R.id.btn_wardrobe_fragment_edit_group_goto_wardrobe, false);
            setButtonState(R.id.btn_wardrobe_fragment_edit_group_delete, false);

        } else if (selectedPositions.size() >= 1) {

            setButtonState(R.id.btn_wardrobe_fragment_edit_group_goto_wardrobe, true);
            setButtonState(R.id.btn_wardrobe_fragment_edit_group_delete, true);

        }

    }

    /**
     * Select-all gets tag 9, restore 1 and delete 0. A missing view or button raises
     * NullPointerException, which is caught and printed, so setup continues.
     */
    private void setEditButtonsVisible(boolean visible) {
        try {
            if (visible) getView().findViewById(R.id.editGroup1).setVisibility(View.VISIBLE);
            else getView().findViewById(R.id.editGroup1).setVisibility(View.GONE);

            if (visible) {
                LinearLayout allBtn = (LinearLayout) getView().findViewById(R.id.btn_wardrobe_fragment_edit_group_select_all);
                LinearLayout restoreTrashBtn = (LinearLayout) getView().findViewById(R.id.btn_wardrobe_fragment_edit_group_goto_wardrobe);
                LinearLayout deleteBtn = (LinearLayout) getView().findViewById(R.id.btn_wardrobe_fragment_edit_group_delete);


                // the tag values are dispatched by editClickListener
                allBtn.setTag(9);
                allBtn.setOnClickListener(editClickListener);
                restoreTrashBtn.setTag(1);
                restoreTrashBtn.setOnClickListener(editClickListener);
                deleteBtn.setTag(0);
                deleteBtn.setOnClickListener(editClickListener);
            }

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

    }

    /**
     * Select-all stays enabled in both states so it can toggle either way. The other buttons are
     * enabled only when state is true. Each image and text child mirrors state as its selected
     * flag, which drives its look.
     */
    private void setButtonState(int viewId, boolean state) {


        if (getView() == null) return;
        LinearLayout btn;
        btn = (LinearLayout) getView().findViewById(viewId);
        if (viewId == R.id.btn_wardrobe_fragment_edit_group_select_all) btn.setEnabled(true);
        else btn.setEnabled(state);
        View iv;

        final int count = btn.getChildCount();
        for (int k = 0; k < count; k++) {
            iv = btn.getChildAt(k);

            if (iv instanceof android.widget.ImageView) {
                ((android.widget.ImageView) iv).setSelected(state);
            } else if (iv instanceof TextView) {
                ((TextView) iv).setSelected(state);
            }
        }
    }


    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wardrobe_edit_grid, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * tabType is settled before setupViews, and dataSource is set to 0 before it, because
     * setupGrid's loadItems and the first bind read it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DebugLog.logDebug(DebugLog.callerTag(), "INIT " + tabType + " :: " + getArguments() + " :: " + savedInstanceState + " :: " + items);

        if (getActivity() instanceof CommunityReportSkinListActivity) {
            tabType = communityTab;
            DebugLog.logDebug(DebugLog.callerTag(), "INIT " + tabType + " :: " + getArguments());
        } else tabType = FragmentPagerItem.getPosition(getArguments());

        dataSource = 0;

        setupViews();
    }

    /**
     * When this page's menu shows, MainActivity learns whether the first tab is active. If the
     * fragment is resumed and set up, the adapter is handed a fresh copy of items to rebind.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setFirstTabActive(tabType == 0);
        }

        if (menuVisible && isResumed() && adapter != null) {
            DebugLog.logDebug(DebugLog.callerTag(), "count.. " + gridView.getCount());
            ArrayList temp = new ArrayList();
            temp.addAll(items);
            adapter.set(temp);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Visibility counts only when both the hint and the menu are visible. refreshAll runs only
     * when that combined state changes and the adapter exists: hidden to shown reloads, repeated
     * shown calls do not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        boolean nowVisible = isVisibleToUser && isMenuVisible();

        if (visible != nowVisible) {
            visible = nowVisible;
            if (adapter != null) {
                refreshAll();
            }

        }


        DebugLog.logDebug(DebugLog.callerTag(), "EditWardrobe Visible Hint " + tabType + ", "
                + isVisibleToUser + " :: " + isResumed() + " :: " + isVisible() + " :: " + isMenuVisible() + " ::::: " + visible);
    }

    /**
     * Cells take their size hints from the column count. columnWidth is screen width divided by
     * columns, so 1080 px over 3 columns gives 360 px, used as the decode size for URL images.
     */
    private class WardrobeGridAdapter extends BaseDynamicGridAdapter {

        RelativeLayout.LayoutParams imageParams;
        RelativeLayout.LayoutParams largeParams;

        private int columnWidth;

        public WardrobeGridAdapter(Context context, List items, int columnCount) {
            super(context, items, columnCount);

            columnWidth = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;

            imageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            imageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            largeParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            largeParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            largeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        /**
         * The edge is 33 times screen density, but never below 99 px: density 2 gives 66, raised
         * to 99, and density 3.5 gives 115. makeThumbnail's result is scaled to that square
         * without filtering, then a grey shadow is drawn around it.
         */
        private Bitmap buildThumbnail(Bitmap src, String type) {
            int thumbnailSize = (int) (33 * DensityUtil.getDensity(getContext()));
            thumbnailSize = (thumbnailSize < 99) ? 99 : thumbnailSize;

            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(BitmapUtils.makeThumbnail(src, type, true, true), thumbnailSize, thumbnailSize, false);

            return BitmapUtils.createShadow(thumbnailBitmap, thumbnailBitmap.getHeight(), thumbnailBitmap.getWidth(), Color.GRAY, 1, 1F, 1F);
        }

        /**
         * Source 0 decodes the raw SKIN bytes; if decoding returns null the thumbnail is left
         * unchanged. Other sources load URL through Fresco, resized to the column width and passed
         * through AlphaPostprocessor, reusing the view's old controller.
         */
        private void bindImage(SimpleDraweeView thumbnail, HashMap item) {
            Uri uri = null;
            String type = (String) item.get("TYPE");
            if (dataSource == 0) {
                byte[] pixels = (byte[]) item.get("SKIN");
                Bitmap src = BitmapUtils.decodeRawPixels(pixels);
                if (src != null) {
                    thumbnail.setImageBitmap(buildThumbnail(src, type));
                }
            } else {
                uri = Uri.parse((String) item.get("URL"));
                thumbnail.setImageURI(uri);
                AlphaPostprocessor postprocessor = new AlphaPostprocessor(type, uri.toString());
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setPostprocessor(postprocessor)
                        .setResizeOptions(new ResizeOptions(columnWidth, columnWidth))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(thumbnail.getController())
                        .build();

                thumbnail.setController(controller);
            }

            // The item map is kept on the thumbnail view so later code can find which entry a cell
            // shows.
            thumbnail.setTag(item);

        }


        /**
         * A new view and holder are inflated for every call and convertView is never reused, so no
         * earlier binding carries over. The holder is stored as the view's tag for
         * toggleSelection.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            ItemViewHolder viewHolder;

            HashMap itemData = (HashMap) getItem(pos);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wardrobe_grid_item, parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.wardrobeItemThumbnail);
            viewHolder.title = (TextView) convertView.findViewById(R.id.wardrobeItemTitle);
            viewHolder.container = convertView.findViewById(R.id.wardrobeItemWrapper);
            viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.check);
            viewHolder.frame = convertView.findViewById(R.id.selectedFrame);
            convertView.setTag(viewHolder);

            // The bound check uses the fragment's items, not the adapter's list, so a cell past
            // its end stays blank.
            if (items.size() > pos) {
                viewHolder = (ItemViewHolder) convertView.getTag();
                SimpleDraweeView thumbnail = viewHolder.thumbnail;
                TextView title = viewHolder.title;
                thumbnail.setLayoutParams(largeParams);

                bindImage(thumbnail, itemData);

                if (itemData.containsKey(("TITLE"))) {
                    // Escaping "<" makes Html.fromHtml show angle brackets as text instead of
                    // parsing them, so a title "a<b>c" displays as typed.
                    title.setText(Html.fromHtml(itemData.get("TITLE").toString().replaceAll("<", "&lt;")));

                } else {
                    title.setText("");
                }

                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                // The check icon carries its position as tag; selection itself is tracked in
                // selectedPositions.
                viewHolder.checkIcon.setTag(pos);

                // Visuals are first reset to unselected and only then set from selectedPositions,
                // so a cell reflects the current selection alone.
                viewHolder.checkIcon.setSelected(false);
                viewHolder.frame.setBackgroundColor(unselectedColor);

                if (selectedPositions != null && selectedPositions.contains(pos)) {
                    viewHolder.checkIcon.setSelected(true);
                    viewHolder.frame.setBackgroundColor(selectedColor);
                }

            }


            return convertView;
        }

        /**
         * Runs inside Fresco's pipeline to turn each downloaded image into the same shadowed
         * thumbnail used for raw skins.
         */
        private class AlphaPostprocessor extends BasePostprocessor {
            private String skinType;
            private String imageUrl;

            public AlphaPostprocessor(String type, String url) {
                skinType = type;
                imageUrl = url;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            /**
             * Keying on the URL lets Fresco cache the processed result per image address, so a
             * reload of the same URL skips processing.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(imageUrl);
            }

            @Override
            public CloseableReference process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {

                // The thumbnail is built first, so the new bitmap below matches its size, not the
                // downloaded size.
                sourceBitmap = buildThumbnail(sourceBitmap, skinType);

                CloseableReference bitmapRef = bitmapFactory.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                try {
                    Bitmap destBitmap = (Bitmap) bitmapRef.get();
                    destBitmap.setHasAlpha(true);

                    // Every pixel is copied one by one into a bitmap with alpha enabled: a 99 by
                    // 99 thumbnail means 9801 setPixel calls.
                    for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
                            destBitmap.setPixel(x, y, sourceBitmap.getPixel(x, y));
                        }
                    }

                    // The returned clone keeps the bitmap alive for the caller, while the finally
                    // block closes this method's own reference.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }

    }

    /**
     * Holds the views of one grid cell; toggleSelection reads it back from the cell's tag to
     * change check and frame without new lookups.
     */
    private class ItemViewHolder {

        public SimpleDraweeView thumbnail;
        public TextView title;
        public ImageView checkIcon;
        public View container;
        public View frame;
    }
}
