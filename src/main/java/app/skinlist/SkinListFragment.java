/*
 * Shows the wardrobe's stored skins in a reorderable grid, lets the user select some of them, and
 * exports the selection as a zipped skin pack. setupViews and setupGrid run once the view exists,
 * and reloadSkins fills the shared skins list from WardrobeDatabase and hands a copy to the
 * adapter. Taps toggle grid positions in selectedPositions. A long press starts drag mode, and the
 * drop calls saveOrder, which writes the new order back to the database. The export menu item
 * opens a name dialog, and exportPack then writes textures and JSON and lang files on a worker
 * thread, zips them, and posts the result back through the main-looper handler. sourceType 0
 * selects the raw-pixel thumbnail path and enables order saving.
 */
package app.skinlist;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.util.DebugLog;
import app.util.BitmapUtils;
import app.util.Dialogs;
import app.util.DensityUtil;
import app.util.FileUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.R;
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
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.askerov.dynamicgrid.DynamicGridView;

import skin.wardrobe.WardrobeDatabase;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class SkinListFragment extends Fragment {

    /**
     * Created in setupGrid after the first reloadSkins; later reloads and saveOrder replace its
     * contents through set().
     */
    private SkinGridAdapter adapter;
    private DynamicGridView gridView;
    private Context context;
    /**
     * Bound to the main looper in setupViews, so work posted from the export thread or from
     * stopRefreshing runs on the UI thread.
     */
    private Handler handler;
    /**
     * Set to 0 in onViewCreated; any other value makes bindImage load from the "URL" key and turns
     * saveOrder into a no-op.
     */
    private int sourceType;
    /**
     * Holds grid positions, not skin identities, so it is created lazily and cleared before a drag
     * reorders the grid.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Rows are HashMaps from WardrobeDatabase, read with the keys "TITLE", "TYPE", "SKIN" and
     * "URL"; reloadSkins replaces the list and saveOrder refills it in place.
     */
    private ArrayList skins;
    /**
     * Row background colours resolved once in setupViews and shared by toggleSelection and
     * getView.
     */
    private int selectedColor;
    private int unselectedColor;
    private SwipeRefreshLayout refreshLayout;

    private static class SkinPackData {
        private List<SkinEntry> skins = new ArrayList<>();
        @SerializedName("serialize_name")
        private String langKey = "";
        @SerializedName("localization_name")
        private String folderName = "";
    }

    /**
     * One skin in skins.json; Gson writes name as "localization_name", texturePath as "texture"
     * and license as "type", and geometry keeps its field name.
     */
    private static class SkinEntry {
        @SerializedName("localization_name")
        private String name = "";
        private String geometry = "geometry.humanoid.custom";
        @SerializedName("texture")
        private String texturePath = "";
        @SerializedName("type")
        private String license = "free";
    }

    /**
     * Serialized into manifest.json; exportPack replaces the default header and adds one module.
     */
    private static class SkinManifest {
        @SerializedName("format_version")
        private Integer formatVersion = 1;
        private ManifestHeader header = new ManifestHeader();
        private List<ManifestModule> modules = new ArrayList<>();
    }

    private static class ManifestHeader {
        private String name = "";
        private String description = "Pack by Pelnedex";
        private String uuid = "";
        /**
         * Gson writes this as the JSON array [1, 0, 0].
         */
        private Integer[] version = {1, 0, 0};
    }

    private static class ManifestModule {
        private String type = "skin_pack";
        private String uuid = "";
        private Integer[] version = {1, 0, 0};
    }

    /**
     * Waits 1000 ms after the pull, then reloads; reloadSkins ends the spinner through
     * stopRefreshing. setupViews disables the layout, so a pull gesture does not reach this
     * listener while it stays disabled.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    reloadSkins();
                }
            }, 1000);
        }
    };
    /**
     * A drop ends the drag; saveOrder leaves edit mode and stores the grid's new order.
     */
    private DynamicGridView.OnDropListener dropListener =
            new DynamicGridView.OnDropListener() {
                @Override
                public void onActionDrop() {
                    DebugLog.logWarning(DebugLog.callerTag(), "dropped");
                    saveOrder();
                    DebugLog.logWarning(DebugLog.callerTag(), "dropped end..");
                }
            };
    /**
     * Only logs drag progress; the order is persisted on drop, not while dragging.
     */
    private DynamicGridView.OnDragListener dragListener = new DynamicGridView.OnDragListener() {
        @Override
        public void onDragPositionsChanged(int oldPosition, int newPosition) {
            DebugLog.logWarning(DebugLog.callerTag(), String.format("drag item position changed from %d to %d", oldPosition, newPosition));
        }

        @Override
        public void onDragStarted(int positionStart) {
            DebugLog.logWarning(DebugLog.callerTag(), "drag started at position " + positionStart);
        }
    };
    /**
     * Starts a drag only outside edit mode. Returning true consumes the long press so no click
     * follows it; returning false inside edit mode leaves the event to the grid.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView listView, View view, int position, long id) {
            if (!gridView.isEditMode()) {
                beginDrag(position);
                return true;
            }
            return false;
        }
    };

    /**
     * Checks the input in a fixed order: ", " first, then empty, then the letters, digits and
     * spaces pattern. For example, "My Pack" is accepted, "My-Pack" fails the character rule, and
     * "" gets the dedicated empty message before the pattern could reject it. dismiss is called
     * only on the path that starts an export.
     */
    private void showNameDialog() {
        new MaterialDialog.Builder(context)
                .title(R.string.export_skinpack_title)
                .contentColorRes(R.color.lightgray)
                .inputType(android.text.InputType.TYPE_CLASS_TEXT)
                .input(null, "Pelnedex Skinpack",
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                String exportName = String.valueOf(input);

                                if (exportName.contains(", ")) {
                                    Dialogs.showAlertOnUiThread(getContext(), getString(R.string.error_title), getString(R.string.error_name_comma));
                                } else if (exportName.length() == 0) {
                                    Dialogs.showAlertOnUiThread(getContext(), getString(R.string.error_title), getString(R.string.error_name_empty));
                                } else if (!exportName.matches("[a-zA-Z 0-9]+")) {
                                    Dialogs.showAlertOnUiThread(getContext(), getString(R.string.error_title), getString(R.string.error_name_characters));
                                } else {
                                    exportPack(exportName);
                                    dialog.dismiss();
                                }
                            }
                        }).negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * A null result from the database leaves an empty list. The adapter gets a separate list, so
     * dragging reorders the adapter's items without touching skins until saveOrder copies them
     * back. On the first call from setupGrid the adapter is still null, so only skins is filled.
     */
    private void reloadSkins() {
        skins = new ArrayList();

        List wardrobeItems = WardrobeDatabase.getInstance().getAllWardrobeItems();
        if(wardrobeItems!=null) {
            skins.addAll(wardrobeItems);
        }

        if(adapter!=null){
            ArrayList adapterItems = new ArrayList();
            adapterItems.addAll(skins);
            adapter.set(adapterItems);
            adapter.notifyDataSetChanged();

            updateEmptyView();
            stopRefreshing();
        }
    }

    /**
     * Shows the empty message, with tap-to-reload, when skins is empty and hides it otherwise; it
     * returns at once when the view no longer exists.
     */
    private void updateEmptyView() {
        if (getView() == null) {
            return;
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. "+ (skins==null?"NULL":skins.size()));
        if (skins != null && skins.size() == 0) {
            final TextView tv = (TextView) getView().findViewById(R.id.empty_view);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.wardrobe_empty));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Refresh.. ");
                    reloadSkins();
                }
            });
            if (skins.size() == 1 && sourceType != 0) {
                skins.clear();
                if(adapter!=null){
                    ArrayList adapterItems = new ArrayList();
                    adapterItems.addAll(skins);
                    adapter.set(adapterItems);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            if (getView() != null) {
                getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts to the main handler so the spinner is changed on the UI thread, and skips the change
     * once the fragment has no activity.
     */
    private void stopRefreshing() {
        if (refreshLayout == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Stores the section number and title as fragment arguments so they survive recreation by the
     * framework.
     */
    public static SkinListFragment newInstance(int sectionNumber, String sectionTitle) {
        SkinListFragment fragment = new SkinListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the fragment's menu callbacks below are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before setupViews so the first load and every bindImage call take the raw-pixel
        // path.
        sourceType = 0;

        setupViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.skinlist_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_skinlist, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Works as a toggle: if every position is already selected it clears all, otherwise it
        // selects them all. For example, with 5 items and 2 selected, all 5 become selected, and
        // with 5 of 5 selected, none remain. An empty grid with no selection counts as all
        // selected and is just cleared.
        if (id == R.id.action_select) {
            if (selectedPositions == null) {
                selectedPositions = new ArrayList<>();
            }

            boolean selectedAll = false;
            if (adapter.getCount() == selectedPositions.size()) {
                selectedAll = true;
            }

            selectedPositions.clear();

            if (selectedAll) {
                item.setIcon(R.drawable.ic_none_selected);
            } else {
                for (int i = 0; i < adapter.getCount(); i++) {
                    selectedPositions.add(i);
                }

                item.setIcon(R.drawable.ic_all_selected);
            }

            // Redraws the rows so getView repaints each checkbox and background from
            // selectedPositions.
            adapter.notifyDataSetChanged();

            return true;
        } else if (id == R.id.action_export) {
            showNameDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Writes the skins, manifest and language files for the selected skins, then zips them into a .mcpack
    private void exportPack(final String exportName) {

        // Shown on the calling thread; the worker thread dismisses it through the handler when the
        // export finishes.
        Dialogs.showProgress(context, "Make Skinpack..");

        // Runs the file and zip work off the main thread; it reads selectedPositions and the grid
        // items while running.
        Thread thread = new Thread() {
            @Override
            public void run() {
                SkinPackData data = new SkinPackData();
                // The dialog admits only letters, digits and spaces, so replacing spaces gives a
                // name of letters, digits and underscores, for example "My Pack" becomes My_Pack.
                String folderName = exportName.replaceAll(" ", "_");
                FileUtils.ensureAppDir(folderName);
                data.folderName = folderName;

                data.langKey = data.folderName;
                // The pack title line, for example skinpack.My_Pack=My Pack; one line per skin is
                // appended in the loop.
                String lang = "skinpack." + data.langKey + "=" + exportName + "\n";

                // With no selection the pack gets an empty skins list and a lang file holding only
                // the title line.
                if (selectedPositions != null) {
                    for (int position : selectedPositions) {
                        // Reads the item in the grid's current order, so the export follows any
                        // drag made since the skins were selected.
                        HashMap map = (HashMap) gridView.getItemAtPosition(position);
                        DebugLog.logWarning(DebugLog.callerTag(), "Export Process " + map);

                        SkinEntry entry = new SkinEntry();
                        String skinName = String.valueOf(map.get("TITLE"));
                        // Keeps only ASCII letters and digits, so "Cool Skin!" becomes CoolSkin.
                        // A name left empty or already taken by an earlier entry gets the grid
                        // position appended, for example CoolSkin_3, so every entry name is distinct.
                        entry.name = skinName.replaceAll("[^A-Za-z0-9]", "");
                        boolean nameTaken = entry.name.length() == 0;
                        for (SkinEntry other : data.skins) {
                            // The check ignores case, so "bob" after an earlier "Bob" at position
                            // 4 becomes bob_4.
                            nameTaken |= other.name.equalsIgnoreCase(entry.name);
                        }
                        if (nameTaken) {
                            entry.name += "_" + position;
                        }
                        // Only a "TYPE" of STEVE, in any case, gets the wide-arm geometry; any
                        // other value, including a missing one that String.valueOf turns into
                        // "null", gets the slim geometry.
                        entry.geometry = String.valueOf(map.get("TYPE")).equalsIgnoreCase("STEVE") ? "geometry.humanoid.custom" : "geometry.humanoid.customSlim";
                        Bitmap skinBitmap = BitmapUtils.decodeRawPixels((byte[]) map.get("SKIN"));
                        // The texture goes into the pack's own folder, which is what gets zipped.
                        entry.texturePath = BitmapUtils.saveToPath(skinBitmap, Application.getAppContext().getFilesDir().getAbsolutePath()
                                + "/Pelnedex/" + folderName + "/" + entry.name + ".png");

                        // Keeps only the file name, so ".../My_Pack/CoolSkin.png" becomes
                        // CoolSkin.png, a path relative to the pack root.
                        if (entry.texturePath.contains("/")) {
                            entry.texturePath = entry.texturePath.substring(entry.texturePath.lastIndexOf("/") + 1);
                        }

                        data.skins.add(entry);
                        // The key uses the cleaned entry name and the value keeps the raw title,
                        // for example skin.My_Pack.CoolSkin=Cool Skin!.
                        lang += "skin." + data.langKey + "." + entry.name + "=" + skinName + "\n";
                    }
                }

                // Serialized only after the loop, so skins.json lists every entry added above.
                String json = new GsonBuilder().setPrettyPrinting().create().toJson(data);
                String path = FileUtils.saveTextToFile(json, "skins", folderName, "json");
                DebugLog.logWarning(DebugLog.callerTag(), "RES : " + path);
                // saveTextToFile answers the MediaStore copy's path once that insert succeeds, so
                // the folder to zip is the pack folder itself.
                path = Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex/" + folderName;
                DebugLog.logWarning(DebugLog.callerTag(), "RES : " + path);


                SkinManifest manifest = new SkinManifest();
                ManifestHeader header = new ManifestHeader();
                header.name = exportName;
                header.description = "Pack by Pelnedex";
                // nameUUIDFromBytes is deterministic, so exporting the same folder name again
                // gives the same header UUID.
                header.uuid = UUID.nameUUIDFromBytes(folderName.getBytes()).toString();
                manifest.header = header;

                ManifestModule module = new ManifestModule();
                module.type = "skin_pack";
                // Derived from the package name alone, so every exported pack shares this module
                // UUID.
                module.uuid = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString();
                manifest.modules.add(module);

                json = new GsonBuilder().setPrettyPrinting().create().toJson(manifest);
                DebugLog.logWarning(DebugLog.callerTag(), "manifest " + json);
                // The manifest and the texts folder are written before the zip step, so the
                // archive contains them.
                FileUtils.saveTextToFile(json, "manifest", folderName, "json");
                FileUtils.saveTextToFile(lang, "en_US", folderName + "/texts", "lang");
                FileUtils.saveTextToFile("[\n\t\"en_US\"\n]", "languages", folderName + "/texts", "json");

                // The archive is written to filesDir/Pelnedex/<folderName>.mcpack.
                FileUtils.zipFile(path, Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex/" + folderName + ".mcpack");

                // Runs on the UI thread after zipFile returns, closing the progress dialog and
                // showing the toast there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.dismissProgress();
                        Toast.makeText(context, "Exported..", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Needs getView to be non-null, which holds because it is only called from onViewCreated. The
     * colours are cached here for toggleSelection and getView, and the refresh layout is
     * configured but left disabled.
     */
    private void setupViews() {
        context = getContext();
        handler = new Handler(Looper.getMainLooper());

        selectedColor = ContextCompat.getColor(context, R.color.selected_background);
        unselectedColor = ContextCompat.getColor(context, R.color.unselected_background);

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress);
        ViewCompat.setNestedScrollingEnabled(refreshLayout,true);
        refreshLayout.setEnabled(false);

        setupGrid();
    }

    /**
     * reloadSkins runs before the adapter exists, so it only fills skins, and the adapter is then
     * built from that list. The same column count drives both the grid and the adapter's column
     * width.
     */
    private void setupGrid() {
        gridView = (DynamicGridView) getView().findViewById(R.id.gridview_mywardrobe);
        ViewCompat.setNestedScrollingEnabled(gridView,true);
        int columnCount = Application.getColumnCount(getContext());
        gridView.setEditModeEnabled(true);
        gridView.setNumColumns(columnCount);
        gridView.setDrawingCacheEnabled(true);

        reloadSkins();

        adapter = new SkinGridAdapter(getContext(), skins, columnCount);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        updateEmptyView();
    }

    /**
     * Ignores taps on positions past the end of skins and otherwise flips that row's selection.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (skins == null || skins.size() <= position) {
                return;
            }

            toggleSelection(view, position);
        }
    };


    /**
     * Reads the ViewHolder that getView stored as the row's tag, and uses the checkbox's selected
     * state to decide the direction of the toggle. It repaints only this row instead of notifying
     * the adapter. remove(Integer.valueOf) removes by value, so with [5, 3] it removes 3 rather
     * than the element at index 3.
     */
    protected void toggleSelection(View view, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (this.selectedPositions == null) {
            this.selectedPositions = new ArrayList<>();
        }

        DebugLog.logWarning(DebugLog.callerTag(), "DUP TEST Clicked... " + position + " :: " + viewHolder + " :: " + viewHolder.checkBox.isSelected());
        if (viewHolder.checkBox.isSelected()) {
            viewHolder.checkBox.setSelected(false);
            viewHolder.background.setBackgroundColor(this.unselectedColor);
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(Integer.valueOf(position));
            }
        } else {
            viewHolder.checkBox.setSelected(true);
            viewHolder.background.setBackgroundColor(this.selectedColor);
            selectedPositions.add(position);
        }
        DebugLog.logWarning(DebugLog.callerTag(), "DUP TEST Clicked...after " + position + " :: " + viewHolder + " :: " + viewHolder.checkBox.isSelected());
        for (Object page : selectedPositions) {
            DebugLog.logWarning(DebugLog.callerTag(), "Selected Page : " + page);
        }
    }

    /**
     * Clears any selection first, because after a reorder the stored positions would point at
     * different skins; notifyDataSetInvalidated redraws the rows without their checks.
     */
    public void beginDrag(int position) {
        if (selectedPositions!=null && selectedPositions.size() > 0) {
            selectedPositions.clear();
            adapter.notifyDataSetInvalidated();
        }

        gridView.setScaleHoverView(BitmapUtils.dpToPx(2));
        gridView.startEditMode(position);
    }

    /**
     * Leaves edit mode, copies the adapter's order into skins and stores a {SEQ, TITLE} map per
     * row. Rows typed "ADS" and non-map rows are skipped, but SEQ stays the index in the full
     * list, so [A, ADS, B] stores A as 0 and B as 2. The adapter then gets a fresh copy of skins.
     */
    public void saveOrder() {
        if (sourceType != 0) {
            return;
        }

        gridView.stopEditMode();
        skins.clear();
        skins.addAll(adapter.getItems());

        ArrayList result = new ArrayList();
        for (int i = 0; i < skins.size(); i++) {
            if (skins.get(i) instanceof HashMap) {
                HashMap sd = (HashMap) skins.get(i);
                if (sd.get("TYPE").equals("ADS")) {
                    continue;
                }

                HashMap item = new HashMap();
                item.put("SEQ", i);
                item.put("TITLE", sd.get("TITLE"));
                result.add(item);
            }
        }
        WardrobeDatabase.getInstance().updateSequences(result);

        {
            ArrayList adapterItems = new ArrayList();
            adapterItems.addAll(skins);
            adapter.set(adapterItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Attached to each row view as its tag so toggleSelection can reach the checkbox and
     * background.
     */
    private class ViewHolder {
        public ImageView checkBox;
        public SimpleDraweeView image;
        public TextView title;
        public View frame;
        public View background;
    }

    /**
     * columnWidth is the screen width divided by the column count, for example 1080 / 3 = 360 px,
     * and serves as the resize target for images loaded by URL. getView uses the 96 dp layout
     * parameters.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        private int columnWidth;
        RelativeLayout.LayoutParams smallLayoutParams;
        RelativeLayout.LayoutParams largeLayoutParams;

        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
            columnWidth = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;
            smallLayoutParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            smallLayoutParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            smallLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            largeLayoutParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            largeLayoutParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            largeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        /**
         * The side length is 33 times the density, but at least 99 px: density 2 gives 66, raised
         * to 99, and density 4 gives 132. Scaling with filtering off keeps pixel edges hard, and a
         * gray shadow is then drawn around the result.
         */
        private Bitmap makeThumbnail(Bitmap src, String type) {
            int imageSize = (int) (33 * DensityUtil.getDensity(getContext()));
            if(imageSize < 99){
                imageSize = 99;
            }
            Bitmap res = Bitmap.createScaledBitmap(BitmapUtils.makeThumbnail(src, type, true, true), imageSize, imageSize, false);
            res = BitmapUtils.createShadow(res, res.getHeight(), res.getWidth(), Color.GRAY, 1, 1f, 1f);
            return res;
        }

        /**
         * With sourceType 0 it decodes the raw "SKIN" bytes and leaves the image unset if decoding
         * yields null. Otherwise Fresco loads "URL", resizes it to the column width and runs the
         * thumbnail postprocessor; passing the old controller lets the view reuse it.
         */
        private void bindImage(final SimpleDraweeView imageView, HashMap item) {
            String type = (String) item.get("TYPE");
            if (sourceType == 0) {
                Bitmap skinBuffer = BitmapUtils.decodeRawPixels((byte[]) item.get("SKIN"));
                if (skinBuffer != null) {
                    imageView.setImageBitmap(makeThumbnail(skinBuffer, type));
                }
            } else {
                Uri uri = Uri.parse((String) item.get("URL"));
                imageView.setImageURI(uri);
                ImagePostprocessor postprocessor = new ImagePostprocessor(type, uri.toString());
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setPostprocessor(postprocessor)
                        .setResizeOptions(new ResizeOptions(columnWidth, columnWidth))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request).setOldController(imageView.getController())
                        .build();
                imageView.setController(controller);
            }
            imageView.setTag(item);
        }

        /**
         * Inflates a fresh row and ViewHolder on each call, binds the image and title, then resets
         * the checkbox and background before applying any saved selection, so a row never keeps
         * another position's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HashMap item = (HashMap) getItem(position);
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ret = inflater.inflate(R.layout.wardrobe_row, parent, false);

            ViewHolder rowHolder = new ViewHolder();
            rowHolder.image = (SimpleDraweeView) ret
                    .findViewById(R.id.wardrobe_row_image);
            rowHolder.title = (TextView) ret
                    .findViewById(R.id.wardrobe_row_name);
            rowHolder.frame = ret.findViewById(R.id.wardrobe_row_box);
            rowHolder.checkBox = (ImageView) ret.findViewById(R.id.itemCheckbox);
            rowHolder.background = ret.findViewById(R.id.background);
            ret.setTag(rowHolder);

            if (skins.size() > position) {
                final ViewHolder holder = (ViewHolder) ret.getTag();
                final SimpleDraweeView imageView = holder.image;
                final TextView textView = holder.title;

                imageView.setLayoutParams(largeLayoutParams);
                bindImage(imageView, item);

                if (item.containsKey("TITLE")) {
                    // Escaping "<" before Html.fromHtml makes a title such as a<b appear literally
                    // instead of starting a tag.
                    textView.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
                } else {
                    textView.setText("");
                }

                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setTag(position);
                holder.checkBox.setSelected(false);
                holder.background.setBackgroundColor(unselectedColor);

                if (selectedPositions != null && selectedPositions.contains(position)) {
                    holder.checkBox.setSelected(true);
                    holder.background.setBackgroundColor(selectedColor);
                }
            }

            return ret;
        }

        private class ImagePostprocessor extends BasePostprocessor {
            private String type;
            private String url;

            public ImagePostprocessor(String type, String url) {
                this.type = type;
                this.url = url;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            /**
             * Keys Fresco's cache of processed images by URL, so a URL that is already processed
             * is taken from the cache instead of running process again.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(url);
            }

            /**
             * Builds the thumbnail and copies it pixel by pixel into a bitmap from Fresco's
             * factory, so Fresco's pool owns the result; setHasAlpha keeps transparent areas. The
             * caller gets a clone, and finally closes this method's own reference.
             */
            @Override
            public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory bitmapFactory) {
                Bitmap resized = makeThumbnail(source, type);
                CloseableReference<Bitmap> closeableReference = bitmapFactory.createBitmap(resized.getWidth(), resized.getHeight());
                try {
                    Bitmap bmp = closeableReference.get();
                    bmp.setHasAlpha(true);
                    for (int x = 0; x < resized.getWidth(); x++) {
                        for (int y = 0; y < resized.getHeight(); y++) {
                            bmp.setPixel(x, y, resized.getPixel(x, y));
                        }
                    }
                    return CloseableReference.cloneOrNull(closeableReference);
                } finally {
                    CloseableReference.closeSafely(closeableReference);
                }
            }
        }
    }
}
