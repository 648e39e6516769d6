/*
 * Shows the entries stored in WardrobeDatabase as a reorderable grid, with an edit bar for
 * multi-select, delete, copy and rename. loadItems rebuilds the items list, first moving legacy
 * preference data into the database when needed, and later updates hand the adapter a fresh copy
 * of items followed by notifyDataSetChanged. Selection is kept as grid positions in
 * selectedPositions, which onItemSelected, the edit-bar handler, getView and updateButtons all
 * read and write. Delete, copy and background migration do their database work on plain threads
 * and post list updates back through handler to the main thread. A finished drag ends in
 * saveOrder, which stores each entry's new position as its sequence.
 */
package ui.wardrobe;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.util.DebugLog;
import app.util.BitmapUtils;
import app.util.DensityUtil;
import app.util.Dialogs;
import app.util.ItemCodec;

import skin.wardrobe.WardrobeDatabase;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ColorResources;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONException;
import org.json.JSONObject;

public class WardrobeFragment extends Fragment {
    /**
     * Pager position taken from the fragment arguments, or defaultType when the host is
     * CommunityReportSkinListActivity; setMenuVisibility enables the host's options only when this
     * is 0.
     */
    private int pageType;
    /**
     * Bound to the main looper in initViews; worker threads post their UI and list updates through
     * it.
     */
    private Handler handler;
    private Context context;
    private DynamicGridView gridView;
    private WardrobeAdapter adapter;
    /**
     * Background colors for a cell's container; getView and onItemSelected switch between this and
     * unselectedColor to match the checkbox state.
     */
    private int selectedColor;
    private int unselectedColor;
    /**
     * Last combined visibility computed in setUserVisibleHint; a change in this value triggers
     * refreshItems.
     */
    private boolean visibleToUser;
    /**
     * Integer grid positions of checked cells, in click order. It stays null until the first item
     * click, which creates it in onItemSelected, or until select-all replaces it with a new list.
     */
    private ArrayList selectedPositions;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set to 0 in onViewCreated. With 0, entries come from the database and images from raw bytes
     * under "SKIN", and refreshItems and saveOrder do their work; any other value loads images
     * from "URL" through Fresco and makes refreshItems and saveOrder return without changes.
     */
    private int dataSource;
    /**
     * The fragment's list of entry maps. After setup, each update gives the adapter a new
     * ArrayList holding these entries rather than this list.
     */
    private ArrayList items;
    private int defaultType;
    /**
     * Cached result of ItemCodec.needsMigration; once true it is not checked again until a
     * migration sets it back to false.
     */
    private boolean needsMigration;
    /**
     * Set before a migration starts and checked first in migrateFromPreferences, so a reload
     * during a running background migration does not start a second one.
     */
    private boolean migrating = false;

    /**
     * Needs the fragment view, so it runs from initViews after onViewCreated. The grid gets its
     * column count, drag and drop listeners and click listeners here.
     */
    private void initGrid() {
        gridView = (DynamicGridView) getView().findViewById(ResourceIds.grid_view);
        ViewCompat.setNestedScrollingEnabled(gridView, true);
        int columnCount = Application.getColumnCount(getContext());
        gridView.setEditModeEnabled(true);
        gridView.setNumColumns(columnCount);
        gridView.setDrawingCacheEnabled(true);
        // loadItems runs while adapter is still null, so its adapter-refresh block is skipped; the
        // adapter built on the next line receives the loaded list instead.
        loadItems();
        adapter = new WardrobeAdapter(getContext(), items, columnCount);
        gridView.setAdapter(adapter);
        gridView.setOnDragListener(dragListener);
        gridView.setOnDropListener(dropListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setOnItemClickListener(itemClickListener);
        // Shows the empty-state text when loading produced no entries.
        updateEmptyState();
    }

    /**
     * The order matters: context, handler and both colors must be set before initGrid, because
     * loading and cell binding read them.
     */
    private void initViews() {
        context = getContext();
        handler = new Handler(Looper.getMainLooper());
        selectedColor = ContextCompat.getColor(context, ColorResources.item_selected);
        unselectedColor = ContextCompat.getColor(context, ColorResources.item_unselected);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(ResourceIds.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(ColorResources.refresh_scheme);
        ViewCompat.setNestedScrollingEnabled(refreshLayout, true);
        // Swipe-to-refresh is registered but disabled, so refreshListener runs only if something
        // later enables the layout.
        refreshLayout.setEnabled(false);
        getView().findViewById(ResourceIds.hidden_panel).setVisibility(View.GONE);
        initGrid();
        // Wires the edit-bar buttons with their operation tags; updateButtons then disables
        // delete, copy and rename, since nothing is selected yet.
        setEditMode(true);
        updateButtons();
    }

    /**
     * itemKey is an entry encoded by ItemCodec.formatItem; it is parsed back to get the current
     * TITLE, which prefills the input. Each rejected input shows an alert and returns before
     * dismiss is called.
     */
    private void showRenameDialog(String itemKey) {
        final String title = (String) ItemCodec.parseItem(itemKey).get("TITLE");
        new MaterialDialog.Builder(context)
            .title(StringResources.rename_title)
            .titleColor(ColorResources.dialog_title)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(null, title, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {
                    String newTitle = String.valueOf(input);
                    // Input is checked in a fixed order: a title containing comma plus space, then
                    // an empty title, then a title that already exists in the wardrobe. For
                    // example, "Red, Blue" fails at the first check.
                    if (newTitle.contains(", ")) {
                        Dialogs.showAlertOnUiThread(getContext(),
                            getString(StringResources.error_title),
                            getString(StringResources.rename_invalid_characters));
                        return;
                    }
                    if (newTitle.length() == 0) {
                        Dialogs.showAlertOnUiThread(getContext(),
                            getString(StringResources.error_title),
                            getString(StringResources.rename_empty));
                        return;
                    }
                    if (WardrobeDatabase.getInstance().existsInWardrobe(newTitle)) {
                        Dialogs.showAlertOnUiThread(getContext(),
                            getString(StringResources.error_title),
                            getString(StringResources.rename_exists));
                        return;
                    }
                    // When renameItem returns false, no message is shown and the dialog is only
                    // dismissed.
                    if (WardrobeDatabase.getInstance().renameItem(title, newTitle)) {
                        Toast.makeText(getContext(), getString(StringResources.rename_success), Toast.LENGTH_SHORT).show();
                        updateButtons();
                        // selectedPositions is not cleared, so the same grid position stays
                        // selected after the list is reloaded.
                        loadItems();
                    }
                    dialog.dismiss();
                }
            })
            .positiveText(StringResources.rename_dialog_button)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Replaces items with a new list and fills it through migrateFromPreferences. If a temporary
     * skin title and a restore path are both stored in preferences, that entry's image is replaced
     * by the file at the path, and the list is read again from the database. The adapter is
     * refreshed only once it exists.
     */
    private void loadItems() {
        items = new ArrayList();
        // When the legacy set goes to a background migration, this returns with items still empty;
        // the posted migration result fills items and the adapter later.
        migrateFromPreferences();
        try {
            String tempTitle = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                .getString("PREF_TEMP_SKIN_TITLE", null);
            // Only a stored temporary title starts the restore; without a restore path, the
            // database is still read again into items.
            if (tempTitle != null) {
                String restorePath = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                    .getString("PREF_TEMP_SKIN_RESTORE_PATH", null);
                if (restorePath != null) {
                    HashMap map = new HashMap();
                    Map existing = WardrobeDatabase.getInstance().getWardrobeItem(tempTitle);
                    if (existing != null) {
                        map.putAll(existing);
                    }
                    // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                    // decoded, and that null is what gets stored under "SKIN".
                    map.put("SKIN", BitmapFactory.decodeFile(restorePath));
                    map.remove("TIME");
                    WardrobeDatabase.getInstance().replaceWardrobeItem(map);
                }
                List list = WardrobeDatabase.getInstance().getAllWardrobeItems();
                if (list != null) {
                    // The entries migrateFromPreferences added are read again here.
                    items.clear();
                    for (Object item : list) {
                        if (item instanceof HashMap && shouldSkipEntry((Map) item)) {
                            continue;
                        }
                        items.add(item);
                    }
                }
                DebugLog.logWarning(DebugLog.callerTag(), "Restore to previous image " + tempTitle + ", "
                    + restorePath);
            }
        } catch (NullPointerException e) {
            // A NullPointerException here, for example from getContext() returning null once the
            // fragment is detached, is printed, and the adapter block below still runs.
            e.printStackTrace();
        }
        // Null during the first call from initGrid; later calls push a copy of items, update the
        // empty text and end any refresh spinner.
        if (adapter != null) {
            ArrayList copy = new ArrayList();
            copy.addAll(items);
            adapter.set(copy);
            adapter.notifyDataSetChanged();
            updateEmptyState();
            stopRefreshing();
        }
    }

    // Entries whose description is a JSON object without a "created" field are hidden.
    private boolean shouldSkipEntry(Map item) {
        boolean skip = false;
        // Traces: DESC {"created":5} keeps the entry; DESC {} hides it; DESC "plain text" is not
        // JSON, so the catch below leaves skip false and the entry is kept. An entry without DESC
        // is kept.
        if (item.containsKey("DESC")) {
            String desc = ((String) item.get("DESC")).trim();
            try {
                JSONObject json = new JSONObject(desc);
                if (json.has("created")) {
                    // getLong throws JSONException when "created" is not numeric, for example
                    // {"created":"abc"}; the catch below then leaves skip false, so that entry is
                    // kept.
                    long created = json.getLong("created");
                    DebugLog.logWarning(DebugLog.callerTag(), "WARDROBE DESC] JSON has 'created' = " + created);
                    return false;
                }
                skip = true;
                DebugLog.logWarning(DebugLog.callerTag(), "WARDROBE DESC] JSON " + json.toString());
            } catch (JSONException e) {
                DebugLog.logWarning(DebugLog.callerTag(), "WARDROBE DESC] DESC is not JSONObject: " + desc);
            }
        }
        return skip;
    }

    /**
     * Does nothing without a view. An empty items list shows the empty text, which reloads the
     * list when tapped; a non-empty or null list hides it.
     */
    private void updateEmptyState() {
        if (getView() != null) {
        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. "
            + (items != null ? items.size() : "NULL"));
        if (items != null && items.size() == 0) {
            TextView emptyView = (TextView) getView().findViewById(ResourceIds.empty_text);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(StringResources.wardrobe_empty));
            // Tapping the empty text calls refreshItems, which reloads from the database only when
            // dataSource is 0.
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Refresh.. ");
                    refreshItems();
                }
            });
            if (items.size() == 1 && dataSource != 0) {
                items.clear();
                if (adapter != null) {
                    ArrayList copy = new ArrayList();
                    copy.addAll(items);
                    adapter.set(copy);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (getView() != null) {
            // The empty text is hidden whenever items is null or has entries.
            getView().findViewById(ResourceIds.empty_text).setVisibility(View.GONE);
        }
        }
    }

    /**
     * Runs on the main thread after performCopy, which passes selectedPositions itself as
     * selected. It reports the count with the singular or plural word, then selects the copies,
     * which performCopy placed at the front of items.
     */
    private void showCopyResult(List selected) {
        Dialogs.dismissProgress();
        String countText = "" + selected.size();
        String itemWord = getString(selected.size() == 1 ? StringResources.item_singular : StringResources.item_plural);
        String message = String.format(getString(StringResources.copy_result_format), countText, itemWord);
        Dialogs.showInfo(getContext(), message);
        // The count is read before selectedPositions is cleared; selected is the same list, so
        // reading it after the clear would give 0 and select nothing.
        int count = selected.size();
        selectedPositions.clear();
        // Example: copying three entries selects positions 0, 1 and 2, which hold the three new
        // copies.
        for (int i = 0; i < count; i++) {
            selectedPositions.add(Integer.valueOf(i));
        }
        ArrayList copy = new ArrayList();
        copy.addAll(items);
        adapter.set(copy);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one renamed copy for each selected entry on a worker thread, stores them all in the
     * database with one importItems call, then prepends them to items on the main thread and
     * selects them.
     */
    private void performCopy() {
        Dialogs.showProgress(getContext(), getString(StringResources.copying_progress));
        // Title snapshot used by makeUniqueTitle. Each new copy is added to it, so later copies in
        // the same batch see the titles chosen for earlier ones.
        final ArrayList titleList = new ArrayList(items);
        new Thread() {
            public void run() {
                ArrayList insertItems = new ArrayList();
                int insertIndex = 0;
                // Positions are resolved through the grid, which shows the adapter's own copy of
                // the list. Inserting into titleList, a copy of items, inside this loop therefore
                // does not shift the later lookups; items is changed on the main thread.
                for (Object posObj : selectedPositions) {
                    int pos = ((Integer) posObj).intValue();
                    HashMap info = (HashMap) gridView.getItemAtPosition(pos);
                    String title = (String) info.get("TITLE");
                    // Example: selecting "Hat" while "Hat S" is in titleList gives "Hat S 2".
                    String newTitle = makeUniqueTitle(title, titleList);
                    DebugLog.logWarning(DebugLog.callerTag(), "Info : " + info);
                    try {
                        HashMap entry = new HashMap();
                        entry.putAll(info);
                        entry.put("TITLE", newTitle);
                        // A copy gets the current time as TIME, so it does not keep the original's
                        // timestamp.
                        entry.put("TIME", System.currentTimeMillis());
                        insertItems.add(entry);
                        DebugLog.logWarning(DebugLog.callerTag(), "New Info : " + entry);
                        // insertIndex keeps batch order: the first selected copy goes to index 0,
                        // the next to 1, and so on.
                        titleList.add(insertIndex, entry);
                        insertIndex++;
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                if (insertItems.size() > 0) {
                    // The database is written only when at least one copy was built.
                    WardrobeDatabase.getInstance().importItems(insertItems);
                    DebugLog.logWarning(DebugLog.callerTag(), "Insert to database " + insertItems.size());
                }
                handler.post(new Runnable() {
                    public void run() {
                        // If the fragment is no longer attached to an activity when the update
                        // runs, the list and UI are left untouched.
                        if (getActivity() == null) {
                            return;
                        }
                        // Copies go to the front in selection order, matching positions 0 to n-1
                        // that showCopyResult then selects.
                        items.addAll(0, insertItems);
                        showCopyResult(selectedPositions);
                        updateButtons();
                        updateEmptyState();
                    }
                });
            }
        }.start();
    }

    /**
     * Resolves the selected positions to entry maps on the main thread, then moves each to the
     * trash on a worker thread and removes the moved ones from items on the main thread.
     */
    private void deleteSelected() {
        Dialogs.showProgress(context, getString(StringResources.deleting_progress));
        final ArrayList selected = new ArrayList();
        // The maps are taken before the thread starts, so selection changes made while it runs do
        // not change which entries are deleted.
        for (Object posObj : selectedPositions) {
            selected.add(gridView.getItemAtPosition(((Integer) posObj).intValue()));
        }
        new Thread() {
            public void run() {
                ArrayList removeList = new ArrayList();
                boolean delOK = false;
                for (Object selectedItem : selected) {
                    HashMap info = (HashMap) selectedItem;
                    HashMap copy = new HashMap();
                    copy.putAll(info);
                    // A null entry is skipped and does not stop the rest of the batch.
                    if (info != null) {
                        delOK = WardrobeDatabase.getInstance().moveToTrash((String) info.get("TITLE"));
                        if (delOK) {
                            // Each entry is removed only after moveToTrash succeeds, on the main
                            // thread below. The map is the same object the adapter copy holds, so
                            // the removal finds it.
                            removeList.add(info);
                            if (info.containsKey("PATH")) {
                                // Entries that carry a "PATH" also have that file reset after a
                                // successful move.
                                BitmapUtils.resetFile((String) info.get("PATH"));
                            }
                        }
                    }
                }
                // True when any entry was moved. The list and selection are refreshed only when it
                // is true.
                final boolean finalDelOK = !removeList.isEmpty();
                handler.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        // The progress dialog is dismissed in every case, including when no entry
                        // was moved.
                        Dialogs.dismissProgress();
                        if (finalDelOK) {
                            items.removeAll(removeList);
                            selectedPositions.clear();
                            ArrayList itemsCopy = new ArrayList();
                            itemsCopy.addAll(items);
                            adapter.set(itemsCopy);
                            adapter.notifyDataSetChanged();
                            Dialogs.showInfo(getContext(), getString(StringResources.delete_success));
                        }
                        // Buttons and empty state are updated even when nothing was deleted.
                        updateButtons();
                        updateEmptyState();
                    }
                });
            }
        }.start();
    }

    /**
     * Does nothing before initViews has set refreshLayout. The spinner change is posted to the
     * main thread, and is skipped if the fragment is detached by then.
     */
    private void stopRefreshing() {
        if (refreshLayout == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Builds a title for a copy from the suffix token S. Only titles that contain the whole
     * original title and S, with S after index 0, are counted. S followed by no digits counts as
     * 1; S followed by digits counts as that number. S and the highest count plus one are appended
     * to the base. Examples: copying "Hat" with no match gives "Hat S". If "Hat S" exists, the
     * result is "Hat S 2". If "Hat S 3" exists, the result is "Hat S 4". The match is by
     * substring, so "Top Hat S 5" also counts for "Hat".
     */
    private String makeUniqueTitle(String title, List list) {
        String suffixToken = getString(StringResources.copy_suffix);
        String baseTitle = title;
        // When the title already ends in S plus a number, the base keeps everything up to and
        // including S, so the number is replaced. Example: copying "Hat S 2" gives base "Hat S".
        if (title.contains(suffixToken) && title.lastIndexOf(suffixToken) > 0) {
            int idx = title.lastIndexOf(suffixToken);
            String potentialNumber = title.substring(idx + suffixToken.length()).trim();
            Integer num = parseTrailingNumber(potentialNumber);
            if (num != null) {
                baseTitle = title.substring(0, idx + suffixToken.length());
            }
        }

        // Highest count among matching titles; 0 means no matching title contains S.
        int maxSuffix = 0;
        for (Object itemObj : list) {
            Object key = ((HashMap) itemObj).get("TITLE");
            if (key instanceof String) {
                String existingTitle = (String) key;
                // Matching uses the full original title, not the base. Example: for "Hat S 2", the
                // list entry "Hat S 2" itself matches and counts 2, so the result is "Hat S 3".
                if (existingTitle.contains(title) && existingTitle.contains(suffixToken)) {
                    int idx = existingTitle.lastIndexOf(suffixToken);
                    if (idx > 0) {
                        String potentialNumber = existingTitle.substring(idx + suffixToken.length()).trim();
                        Integer num = parseTrailingNumber(potentialNumber);
                        if (num != null) {
                            maxSuffix = Math.max(num.intValue(), maxSuffix);
                        } else {
                            // S with no digits after it counts as 1. Example: copying "Hat S"
                            // matches itself, so max is 1 and the result is "Hat S 2".
                            maxSuffix = Math.max(1, maxSuffix);
                        }
                    }
                }
            }
        }

        // A base that already ends in S gets only the number; otherwise S is added first, as in
        // "Hat" with max 1 giving "Hat S 2".
        if (maxSuffix > 0) {
            return (baseTitle.endsWith(suffixToken) ? baseTitle : baseTitle + " " + suffixToken) + " " + (maxSuffix + 1);
        }
        // With no matching titles the base just gets S. Example: "Hat" gives "Hat S".
        return baseTitle + " " + suffixToken;
    }

    /**
     * Moves the legacy "PREF_WARDROBE" string set into the database. A non-empty set goes to a
     * worker thread and returns without adding anything; that thread fills items through the
     * handler. Any call made while that runs returns at once.
     */
    private void migrateFromPreferences() {
        // Returns without reading the database when the fragment is detached or a migration is
        // running, leaving items as loadItems created it, empty.
        if (getContext() == null || migrating) {
            return;
        }
        // Once true, the check is not repeated; it goes back to false only after a migration
        // completes.
        if (!needsMigration) {
            needsMigration = ItemCodec.needsMigration(getContext());
        }
        if (needsMigration) {
            migrating = true;
            SharedPreferences prefs = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            // The set is copied into a new HashSet because the set returned by getStringSet must
            // not be modified.
            Set wardrobeSet = new HashSet(prefs.getStringSet("PREF_WARDROBE", new HashSet()));
            DebugLog.logWarning(DebugLog.callerTag(), "Migration : " + wardrobeSet.size());
            // A non-empty set is parsed, imported and reloaded on a worker thread; this method
            // returns without reading the database.
            if (wardrobeSet.size() > 0) {
                migrateInBackground(wardrobeSet);
                return;
            } else {
                // This branch runs only for an empty set, so nothing is parsed and it mainly
                // records the migration as done.
                for (Object item : wardrobeSet) {
                    items.add(ItemCodec.parseItem(item.toString()));
                }
                // The two sorts run in sequence: first by TIME descending, comparing as text, then
                // by SEQ ascending. Collections.sort is stable, so entries with equal SEQ keep
                // their newest-first TIME order.
                Collections.sort(items, new Comparator() {
                    public int compareByTime(HashMap a, HashMap b) {
                        return b.get("TIME").toString()
                                .compareTo(a.get("TIME").toString());
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByTime((HashMap) lhs, (HashMap) rhs);
                    }
                });
                Collections.sort(items, new Comparator() {
                    public int compareBySequence(HashMap a, HashMap b) {
                        return Integer.parseInt(a.get("SEQ").toString())
                                - Integer.parseInt(b.get("SEQ").toString());
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareBySequence((HashMap) lhs, (HashMap) rhs);
                    }
                });
                // Imports whatever items holds, then resets each entry's "PATH" file.
                WardrobeDatabase.getInstance().importItems(items);
                for (Object item : items) {
                    if (item instanceof HashMap) {
                        HashMap info = (HashMap) item;
                        DebugLog.logWarning(DebugLog.callerTag(), "Migrate : Already exist : "
                            + info.get("PATH"));
                        BitmapUtils.resetFile((String) info.get("PATH"));
                    }
                }
                // commit writes the flag synchronously before needsMigration is cleared and the
                // database is read.
                prefs.edit().putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();
                needsMigration = false;
                if (items.size() > 0) {
                    items.clear();
                }
                migrating = false;
            }
        }
        // Reached when no migration was needed or the empty-set branch finished; entries hidden by
        // shouldSkipEntry are left out.
        List list = WardrobeDatabase.getInstance().getAllWardrobeItems();
        if (list != null) {
            for (Object item : list) {
                if (item instanceof HashMap && shouldSkipEntry((Map) item)) {
                    continue;
                }
                items.add(item);
            }
        }
    }

    /**
     * Starts with a progress dialog on the calling thread, then parses, sorts, imports and reloads
     * on a worker thread, and applies the result on the main thread.
     */
    private void migrateInBackground(Set wardrobeSet) {
        Dialogs.showProgress(getContext(), getString(StringResources.migrating_progress));
        new Thread() {
            public void run() {
                ArrayList newItems = new ArrayList();
                // Current items are merged with the parsed legacy entries; when called from
                // loadItems, items is still empty.
                if (items != null) {
                    newItems.addAll(items);
                }
                for (Object item : wardrobeSet) {
                    newItems.add(ItemCodec.parseItem(item.toString()));
                }
                // Same two-step ordering as the empty-set branch. Example: SEQ 0; SEQ 1 with TIME
                // "200"; SEQ 1 with TIME "100" ends in that order. TIME is compared as text, so
                // "9" ranks above "10".
                Collections.sort(newItems, new Comparator() {
                    public int compareByTime(HashMap a, HashMap b) {
                        return b.get("TIME").toString()
                                .compareTo(a.get("TIME").toString());
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByTime((HashMap) lhs, (HashMap) rhs);
                    }
                });
                Collections.sort(newItems, new Comparator() {
                    public int compareBySequence(HashMap a, HashMap b) {
                        return Integer.parseInt(a.get("SEQ").toString())
                                - Integer.parseInt(b.get("SEQ").toString());
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareBySequence((HashMap) lhs, (HashMap) rhs);
                    }
                });
                // Every entry read from the set is imported before its "PATH" file is reset.
                WardrobeDatabase.getInstance().importItems(newItems);
                for (Object item : newItems) {
                    HashMap info = (HashMap) item;
                    DebugLog.logWarning(DebugLog.callerTag(), "Migrate : Already exist : "
                        + info.get("PATH"));
                    BitmapUtils.resetFile((String) info.get("PATH"));
                }
                // The list is read back from the database and filtered on this worker thread, so
                // the main thread only swaps the result in.
                final ArrayList loaded = new ArrayList();
                List list = WardrobeDatabase.getInstance().getAllWardrobeItems();
                if (list != null) {
                    for (Object item : list) {
                        if (item instanceof HashMap && shouldSkipEntry((Map) item)) {
                            continue;
                        }
                        loaded.add(item);
                    }
                }
                // Replaces items with the reloaded list. The adapter refresh and the reset of
                // migrating happen only when the adapter exists.
                handler.post(new Runnable() {
                    public void run() {
                        Dialogs.dismissProgress();
                        items.clear();
                        items.addAll(loaded);
                        if (adapter != null) {
                            ArrayList copy = new ArrayList();
                            copy.addAll(items);
                            adapter.set(copy);
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                            stopRefreshing();
                            migrating = false;
                        }
                        // A NullPointerException from getContext() after detach is caught, so
                        // needsMigration is still cleared below.
                        try {
                            getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                                .edit().putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        needsMigration = false;
                    }
                });
            }
        }.start();
    }

    /**
     * Reads the digits at the start of the trimmed token, which is the text after S. Examples: "
     * 12abc" gives 12, "abc" gives null, "" gives null. A digit run too large for an int, such as
     * "99999999999", makes parseInt throw, and null is returned.
     */
    private Integer parseTrailingNumber(String token) {
        if (token == null) {
            return null;
        }
        String trimmed = token.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        int index = 0;
        while (index < trimmed.length() && Character.isDigit(trimmed.charAt(index))) {
            index++;
        }
        if (index == 0) {
            return null;
        }
        String numericPart = trimmed.substring(0, index);
        try {
            return Integer.parseInt(numericPart);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Select-all is shown selected only when every adapter position is selected. Delete and copy
     * need at least one selection; rename needs exactly one. Example: 2 of 5 selected turns
     * select-all off, delete and copy on, and rename off.
     */
    private void updateButtons() {
        if (selectedPositions != null && selectedPositions.size() > 0
                && selectedPositions.size() == adapter.getCount()) {
            setButtonSelected(ResourceIds.select_all_button, true);
        } else {
            setButtonSelected(ResourceIds.select_all_button, false);
        }
        // A null list is treated as no selection.
        if (selectedPositions == null || selectedPositions.size() == 0) {
            setButtonSelected(ResourceIds.delete_button, false);
            setButtonSelected(ResourceIds.copy_button, false);
            setButtonSelected(ResourceIds.rename_button, false);
        } else if (selectedPositions.size() == 1) {
            setButtonSelected(ResourceIds.delete_button, true);
            setButtonSelected(ResourceIds.copy_button, true);
            setButtonSelected(ResourceIds.rename_button, true);
        } else {
            setButtonSelected(ResourceIds.delete_button, true);
            setButtonSelected(ResourceIds.copy_button, true);
            setButtonSelected(ResourceIds.rename_button, false);
        }
    }

    /**
     * Shows or hides the edit bar. The buttons are wired only when entering edit mode, and leaving
     * it hides the bar without removing listeners. A missing view or button raises a
     * NullPointerException, which is caught and printed.
     */
    private void setEditMode(boolean editMode) {
        try {
            if (editMode) {
                getView().findViewById(ResourceIds.edit_bar).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(ResourceIds.edit_bar).setVisibility(View.GONE);
            }
            if (editMode) {
                LinearLayout selectAll = (LinearLayout) getView().findViewById(ResourceIds.select_all_button);
                LinearLayout deleteBtn = (LinearLayout) getView().findViewById(ResourceIds.delete_button);
                LinearLayout copyBtn = (LinearLayout) getView().findViewById(ResourceIds.copy_button);
                LinearLayout renameBtn = (LinearLayout) getView().findViewById(ResourceIds.rename_button);
                // The tags are the operation codes editClickListener reads: 9 select all, 0
                // delete, 1 copy, 2 rename.
                selectAll.setTag(Integer.valueOf(9));
                selectAll.setOnClickListener(editClickListener);
                deleteBtn.setTag(Integer.valueOf(0));
                deleteBtn.setOnClickListener(editClickListener);
                copyBtn.setTag(Integer.valueOf(1));
                copyBtn.setOnClickListener(editClickListener);
                renameBtn.setTag(Integer.valueOf(2));
                renameBtn.setOnClickListener(editClickListener);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without a view. Only the first level of children is updated.
     */
    private void setButtonSelected(int id, boolean selected) {
        if (getView() == null) {
            return;
        }
        LinearLayout buttonLayout = (LinearLayout) getView().findViewById(id);
        // Select-all stays enabled in both states so it can toggle; the other buttons are enabled
        // only when selected is true.
        if (id == ResourceIds.select_all_button) {
            buttonLayout.setEnabled(true);
        } else {
            buttonLayout.setEnabled(selected);
        }
        // Child ImageViews and TextViews take the same selected state; editClickListener reads
        // child 0's state to decide which way select-all toggles.
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            View child = buttonLayout.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setSelected(selected);
            } else if (child instanceof TextView) {
                ((TextView) child).setSelected(selected);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutResources.fragment_wardrobe, container, false);
    }

    /**
     * The page type comes from the pager arguments unless the host is
     * CommunityReportSkinListActivity. dataSource is reset to 0 before initViews, so the first
     * load reads the database.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DebugLog.logWarning(DebugLog.callerTag(), "INIT "
            + pageType
            + " :: "
            + getArguments()
            + " :: "
            + savedInstanceState
            + " :: "
            + items);
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            pageType = defaultType;
            DebugLog.logWarning(DebugLog.callerTag(), "INIT " + pageType + " :: " + getArguments());
        } else {
            pageType = FragmentPagerItem.getPosition(getArguments());
        }
        dataSource = 0;
        initViews();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Only page 0 enables the host's options when this page becomes visible.
        if (menuVisible && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setOptionsEnabled(pageType == 0);
        }
        // When visible and resumed, the adapter gets a fresh copy of items, redrawing cells after
        // changes made while hidden.
        if (menuVisible && isResumed()) {
            if (adapter != null) {
                DebugLog.logWarning(DebugLog.callerTag(), "count.. " + gridView.getCount());
                ArrayList copy = new ArrayList();
                copy.addAll(items);
                adapter.set(copy);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Counts as visible only when both the hint and the menu visibility are true.
        boolean visible = isVisibleToUser && isMenuVisible();
        if (this.visibleToUser != visible) {
            this.visibleToUser = visible;
            // Reloads only on a change and only after the adapter exists, so hints received before
            // onViewCreated only record the state.
            if (adapter != null) {
                refreshItems();
            }
        }
        DebugLog.logWarning(DebugLog.callerTag(), "EditWardrobe Visible Hint "
            + pageType
            + ", "
            + isVisibleToUser
            + " :: "
            + isResumed()
            + " :: "
            + isVisible()
            + " :: "
            + isMenuVisible()
            + " ::::: "
            + visible);
    }

    /**
     * Reloads from the database only when dataSource is 0; other sources are left as they are.
     */
    public void refreshItems() {
        DebugLog.logWarning(DebugLog.callerTag(), "Refresh all items");
        if (dataSource == 0) {
            loadItems();
        }
    }

    /**
     * Toggles a cell based on its checkbox's current selected state rather than on
     * selectedPositions, then updates the edit-bar buttons.
     */
    protected void onItemSelected(View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (selectedPositions == null) {
            selectedPositions = new ArrayList();
        }
        DebugLog.logWarning(DebugLog.callerTag(), "DUP TEST Clicked... "
            + position
            + " :: "
            + holder
            + " :: "
            + holder.checkBox.isSelected());
        if (holder.checkBox.isSelected()) {
            holder.checkBox.setSelected(false);
            holder.container.setBackgroundColor(unselectedColor);
            if (selectedPositions.contains(Integer.valueOf(position))) {
                // Integer.valueOf makes this call remove(Object) rather than remove(int). Example:
                // with [5, 3], removing position 3 by value drops the 3, where remove(3) as an
                // index would be out of bounds.
                selectedPositions.remove(Integer.valueOf(position));
            }
        } else {
            holder.checkBox.setSelected(true);
            holder.container.setBackgroundColor(selectedColor);
            selectedPositions.add(Integer.valueOf(position));
        }
        DebugLog.logWarning(DebugLog.callerTag(), "DUP TEST Clicked...after "
            + position
            + " :: "
            + holder
            + " :: "
            + holder.checkBox.isSelected());
        for (Object posObj : selectedPositions) {
            DebugLog.logWarning(DebugLog.callerTag(), "Selected Page : " + posObj);
        }
        updateButtons();
    }

    public void renameItem(String itemKey) {
        showRenameDialog(itemKey);
    }

    /**
     * Clears any selection before dragging, because positions change while items move;
     * notifyDataSetInvalidated makes the grid redraw the cells unchecked.
     */
    public void startDragAt(int position) {
        if (selectedPositions != null && selectedPositions.size() > 0) {
            selectedPositions.clear();
            adapter.notifyDataSetInvalidated();
            updateButtons();
        }
        // The hover view is scaled by 2dp worth of pixels before edit mode starts at the pressed
        // position.
        gridView.setScaleHoverView(BitmapUtils.dpToPx(2));
        gridView.startEditMode(position);
    }

    /**
     * Ends the drag, adopts the adapter's new order as items, and writes each entry's index as its
     * SEQ. Does nothing for data sources other than 0.
     */
    public void saveOrder() {
        if (dataSource != 0) {
            return;
        }
        gridView.stopEditMode();
        items.clear();
        items.addAll(adapter.getItems());
        ArrayList orderList = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof HashMap) {
                HashMap itemMap = (HashMap) item;
                // Each entry must have a TYPE; entries whose TYPE is "ADS" get no sequence, but
                // still take up an index.
                if (!itemMap.get("TYPE").equals("ADS")) {
                    HashMap orderEntry = new HashMap();
                    // SEQ is the index in the full list. Example: [A, ADS, B] stores A as 0 and B
                    // as 2.
                    orderEntry.put("SEQ", Integer.valueOf(i));
                    orderEntry.put("TITLE", itemMap.get("TITLE"));
                    orderList.add(orderEntry);
                }
            }
        }
        WardrobeDatabase.getInstance().updateSequences(orderList);
        ArrayList copy = new ArrayList();
        copy.addAll(items);
        adapter.set(copy);
        adapter.notifyDataSetChanged();
    }

    /**
     * Waits one second after the pull gesture before reloading.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {
                public void run() {
                    refreshItems();
                }
            }, 1000L);
        }
    };

    /**
     * A drop is the only place the new order is stored.
     */
    private DynamicGridView.OnDropListener dropListener = new DynamicGridView.OnDropListener() {
        public void onActionDrop() {
            DebugLog.logWarning(DebugLog.callerTag(), "dropped");
            saveOrder();
            DebugLog.logWarning(DebugLog.callerTag(), "dropped end..");
        }
    };

    /**
     * Only logs drag progress; the order is read from the adapter in saveOrder.
     */
    private DynamicGridView.OnDragListener dragListener = new DynamicGridView.OnDragListener() {
        public void onDragStarted(int startPosition) {
            DebugLog.logWarning(DebugLog.callerTag(), "drag started at position " + startPosition);
        }

        public void onDragPositionsChanged(int oldPosition, int newPosition) {
            DebugLog.logWarning(DebugLog.callerTag(),
                String.format("drag item position changed from %d to %d", oldPosition, newPosition));
        }
    };

    /**
     * While the grid is already in edit mode, the long press is not consumed; otherwise it starts
     * a drag and consumes the event.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            if (gridView.isEditMode()) {
                return false;
            } else {
                startDragAt(position);
                return true;
            }
        }
    };

    /**
     * Clicks on positions at or past the end of items are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (items == null || items.size() <= position) {
                return;
            }
            onItemSelected(view, position);
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The tag set in setEditMode selects the operation; delete and copy need at least one
            // selection.
            int operation = ((Integer) view.getTag()).intValue();
            DebugLog.logWarning(DebugLog.callerTag(), "Edit btn clicked : " + operation);
            if (operation == 0) {
                if (selectedPositions.size() > 0) {
                    deleteSelected();
                }
            } else if (operation == 1) {
                if (selectedPositions.size() > 0) {
                    performCopy();
                }
            } else if (operation == 2) {
                if (selectedPositions.size() == 1) {
                    // Rename needs exactly one selection. When the position is past the end of
                    // items, the entry just before it is used; any other bad index shows the
                    // rename_failed message.
                    int position = ((Integer) selectedPositions.get(0)).intValue();
                    try {
                        String target = position < items.size()
                            ? ItemCodec.formatItem((HashMap) items.get(position))
                            : ItemCodec.formatItem((HashMap) items.get(position - 1));
                        renameItem(target);
                    } catch (IndexOutOfBoundsException e) {
                        Toast.makeText(getContext(), getString(StringResources.rename_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Select-all button: toggles selection of every item
                selectedPositions = new ArrayList();
                boolean isSelected = true;
                if (view instanceof LinearLayout) {
                    // The new state is the opposite of child 0's current selected state, which
                    // setButtonSelected last set.
                    isSelected = !((LinearLayout) view).getChildAt(0).isSelected();
                }
                if (isSelected) {
                    // Example: with 4 items and select-all off, selection becomes [0, 1, 2, 3] and
                    // updateButtons then marks select-all as selected; pressing again leaves the
                    // new list empty.
                    int count = adapter.getCount();
                    for (int i = 0; i < count; i++) {
                        selectedPositions.add(Integer.valueOf(i));
                    }
                }
                adapter.notifyDataSetChanged();
                updateButtons();
                updateEmptyState();
            }
        }
    };

    /**
     * Grid adapter that builds every cell from the fragment's state: item thumbnails, titles, and
     * check marks taken from selectedPositions.
     */
    private class WardrobeAdapter extends BaseDynamicGridAdapter {
        private int itemWidth;
        RelativeLayout.LayoutParams thumbLayoutParams;
        RelativeLayout.LayoutParams largeLayoutParams;

        public WardrobeAdapter(Context context, List items, int columnCount) {
            super(context, items, columnCount);
            // One column's width in pixels, used as the Fresco resize target. Example: 1080 pixels
            // over 3 columns gives 360.
            itemWidth = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;
            thumbLayoutParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            thumbLayoutParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            thumbLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // 96dp square, centered, with a 15dp top margin; getView applies these to each
            // thumbnail.
            largeLayoutParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            largeLayoutParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            largeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        /**
         * Builds a square thumbnail with a gray shadow. createScaledBitmap with filter false
         * scales without smoothing, so pixel edges stay sharp.
         */
        private Bitmap scaleAndBorder(Bitmap source, String type) {
            int targetSize;
            targetSize = (int) (33 * DensityUtil.getDensity(getContext()));
            // The size is 33dp in pixels with a floor of 99. Example: density 2.0 gives 66, raised
            // to 99; density 4.0 gives 132.
            if (targetSize < 99) {
                targetSize = 99;
            }
            Bitmap scaled = BitmapUtils.makeThumbnail(source, type, true, true);
            scaled = Bitmap.createScaledBitmap(scaled, targetSize, targetSize, false);
            return BitmapUtils.createShadow(scaled, scaled.getHeight(), scaled.getWidth(),
                Color.GRAY, 1, 1.0f, 1.0f);
        }

        /**
         * Database entries are decoded from raw bytes under "SKIN"; other sources load "URL"
         * through Fresco. The entry map is stored as the image view's tag.
         */
        private void bindImage(SimpleDraweeView imageView, HashMap item) {
            String type = (String) item.get("TYPE");
            if (dataSource == 0) {
                byte[] rawPixels = (byte[]) item.get("SKIN");
                Bitmap bitmap = BitmapUtils.decodeRawPixels(rawPixels);
                // When decoding fails the image view is left as inflated, with no image.
                if (bitmap != null) {
                    imageView.setImageBitmap(scaleAndBorder(bitmap, type));
                }
            } else {
                Uri uri = Uri.parse((String) item.get("URL"));
                imageView.setImageURI(uri);
                ThumbnailPostprocessor processor = new ThumbnailPostprocessor(type, uri.toString());
                // The request resizes to itemWidth square and runs ThumbnailPostprocessor, so
                // remote images get the same shadow treatment as local ones.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(processor)
                    .setResizeOptions(new ResizeOptions(itemWidth, itemWidth))
                    .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(imageView.getController())
                    .build();
                imageView.setController(controller);
            }
            imageView.setTag(item);
        }

        /**
         * Inflates a new cell and ViewHolder on each call without using convertView, then fills it
         * from the adapter's entry at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap item = (HashMap) getItem(position);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(LayoutResources.item_wardrobe, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.thumbnail = (SimpleDraweeView) view.findViewById(ResourceIds.item_thumbnail);
            holder.titleView = (TextView) view.findViewById(ResourceIds.item_title);
            holder.overlayView = view.findViewById(ResourceIds.item_overlay);
            holder.checkBox = (ImageView) view.findViewById(ResourceIds.item_check);
            holder.container = view.findViewById(ResourceIds.item_container);
            view.setTag(holder);
            // A position at or past the end of the fragment's items returns the cell unfilled.
            if (items.size() <= position) {
                return view;
            }
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            SimpleDraweeView thumb = viewHolder.thumbnail;
            TextView titleView = viewHolder.titleView;
            thumb.setLayoutParams(largeLayoutParams);
            bindImage(thumb, item);
            // Only "<" is escaped before Html.fromHtml, so a title cannot add tags, but entity
            // text such as "&amp;" is still interpreted.
            if (item.containsKey("TITLE")) {
                String escaped = item.get("TITLE").toString()
                    .replaceAll("<", "&lt;");
                titleView.setText(Html.fromHtml(escaped));
            } else {
                titleView.setText("");
            }
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setTag(Integer.valueOf(position));
            // The check and background are reset first, then set again only if the position is
            // selected, so cell state follows selectedPositions.
            viewHolder.checkBox.setSelected(false);
            viewHolder.container.setBackgroundColor(unselectedColor);
            if (selectedPositions != null && selectedPositions.contains(Integer.valueOf(position))) {
                viewHolder.checkBox.setSelected(true);
                viewHolder.container.setBackgroundColor(selectedColor);
            }
            return view;
        }

        /**
         * Applies scaleAndBorder inside the Fresco pipeline, so remote images get the same
         * thumbnail as database ones.
         */
        private class ThumbnailPostprocessor extends BasePostprocessor {
            private String url;
            private String type;

            public ThumbnailPostprocessor(String type, String url) {
                this.type = type;
                this.url = url;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            /**
             * Processed results are cached under the image URL.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(url);
            }

            /**
             * Decorates the source, then copies it pixel by pixel into a bitmap obtained from
             * bitmapFactory. Example: a 99 by 99 result copies 9801 pixels.
             */
            @Override
            public CloseableReference process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                Bitmap decorated = WardrobeAdapter.this.scaleAndBorder(sourceBitmap, type);
                CloseableReference<Bitmap> reference = bitmapFactory.createBitmap(
                    decorated.getWidth(), decorated.getHeight());
                try {
                    Bitmap target = reference.get();
                    target.setHasAlpha(true);
                    for (int x = 0; x < decorated.getWidth(); x++) {
                        for (int y = 0; y < decorated.getHeight(); y++) {
                            target.setPixel(x, y, decorated.getPixel(x, y));
                        }
                    }
                    // cloneOrNull gives the caller its own reference; the finally block closes the
                    // local one, so the bitmap lives only as long as the returned reference.
                    return CloseableReference.cloneOrNull(reference);
                } finally {
                    CloseableReference.closeSafely(reference);
                }
            }
        }
    }

    /**
     * Per-cell view references created in getView and stored as the cell's tag; onItemSelected
     * reads them back to flip the checkbox and background.
     */
    private class ViewHolder {
        public View container;
        public View overlayView;
        public SimpleDraweeView thumbnail;
        public TextView titleView;
        public ImageView checkBox;
    }
}
