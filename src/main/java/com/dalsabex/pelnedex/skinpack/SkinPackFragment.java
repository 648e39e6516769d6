/*
 * Shows the wardrobe skins stored in the local database in a reorderable grid, lets the user tick
 * entries, and exports the ticked ones as a zipped skin pack. InitUI and InitGridView load the
 * skin maps into mItemList and build SkinGridAdapter from them. mSelectedPositions holds the
 * ticked adapter positions as Integers. The click handler, the select-all menu action, the
 * adapter's getView and the export thread all read or change that shared list. Export first asks
 * for a title, then a worker thread writes skins.json, manifest.json, language files and texture
 * images into a folder and zips it, posting back to the main thread when done. Ending a drag
 * writes the grid's new order back to the database.
 */
package com.dalsabex.pelnedex.skinpack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import app.util.FileUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Selection is tracked by adapter position, not by item, so every stored position refers to the
 * adapter's current order.
 */
@SuppressWarnings("ALL")
public class SkinPackFragment extends Fragment {

    /**
     * InitUI turns off the swipe gesture for this layout, so mRefreshListener fires only if that
     * is undone.
     */
    private SwipeRefreshLayout  mRefresh;						// Swipe Refresh
    private DynamicGridView mGridView;

    private int mType;
    private Context 			mContext;
    private Handler				guiThreadHandler;
    private SkinGridAdapter mGridViewAdapter;

    /**
     * A raw list of HashMaps read with the keys TITLE, TYPE, SKIN and URL. RefreshWardrobeList
     * replaces it with a new list, and stopDragging refills it from the adapter's order.
     */
    private ArrayList mItemList;
    /**
     * Created lazily by whichever of the click handler, the select-all action or ExportProcess
     * runs first. Its entries are boxed Integers, so contains and remove(Object) compare by value.
     */
    private ArrayList<Object> mSelectedPositions;

    private int mSelectedPageColor;
    private int mDefaultPageColor;

    /**
     * 0 means thumbnails are decoded from the stored SKIN bytes and drag order is saved. Any other
     * value loads the URL through Fresco, and stopDragging then returns without saving.
     */
    private int mSkinViewType = 0;

    private boolean bNeedMigrate;
    private boolean bVisiblePage;

    /**
     * The section number and title travel as fragment arguments, so they are restored when the
     * system re-creates the fragment.
     */
    public static SkinPackFragment newInstance(int sectionNumber, String sectionTitle) {
        SkinPackFragment fragment = new SkinPackFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_skinpack, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Select-all works as a toggle. With 5 items and 2 ticked, 2 is not 5, so positions 0 to 4 are
     * all added. Pressing it again finds 5 equal to 5 and leaves the list empty. The icon shows
     * the new state, and notifyDataSetChanged redraws the cells, because getView reads the
     * selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_skinpack_all) {
            if (mSelectedPositions == null) {
                mSelectedPositions = new ArrayList<Object>();
            }

            // This is computed before clear(), since after clearing the size is always 0 and the
            // comparison would be meaningless.
            boolean bAllSelected = mGridViewAdapter.getCount() == mSelectedPositions.size();
            mSelectedPositions.clear();
            if (!bAllSelected) {
                for (int i = 0; i < mGridViewAdapter.getCount(); i++) {
                    mSelectedPositions.add(i);
                }

                item.setIcon(R.drawable.check_all_after);
            } else {
                item.setIcon(R.drawable.check_all_before);
            }

            mGridViewAdapter.notifyDataSetChanged();
            return true;
        } else if ( id == R.id.action_skinpack_export) {
            OpenExportDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_skinpack, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // InitUI calls getView(), which is non-null only after onCreateView has returned, so setup
        // belongs here and not in onCreate.
        mSkinViewType = 0;
        InitUI();
    }

    public void	setType(int type){
        this.mType = type;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Init UI
    private void InitUI() {
        // The context is cached because the export thread and the dialogs use it after this method
        // returns.
        mContext = getContext();
        // This handler is bound to the main looper, so the export thread and disableRefresh can
        // post view updates through it.
        guiThreadHandler = new Handler(Looper.getMainLooper());

        mSelectedPageColor = ContextCompat.getColor(mContext, R.color.light_sage_six);
        mDefaultPageColor = ContextCompat.getColor(mContext, R.color.white_five);
        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        ViewCompat.setNestedScrollingEnabled(mRefresh, true);
        mRefresh.setEnabled(false);

        InitGridView();
    }

    private void InitGridView() {
        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);

        // The same column count drives the grid layout and the adapter's thumbnail resize size.
        int numColumns = Application.getColumnCount(getContext());

        mGridView.setEditModeEnabled(true);
        mGridView.setNumColumns(numColumns);
        mGridView.setDrawingCacheEnabled(true);

        // On first creation the adapter is still null, so this call only fills mItemList. The
        // adapter on the next line is then built from that list, so swapping the two steps would
        // hand the adapter a stale or null list.
        RefreshWardrobeList();

        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, numColumns);
        mGridView.setAdapter(mGridViewAdapter);

        mGridView.setOnItemClickListener(mItemClickListener);

        // Make Empty View
        checkEmptyResult();
    }

    /**
     * Shows the empty-result message, with tap-to-reload, only when the list has loaded and holds
     * nothing. A null list counts as not empty and hides the message. The method does nothing once
     * the view is gone.
     */
    private void checkEmptyResult() {
        if (getView() == null) {
            return;
        }

        Logger.W(Logger.getTag(), "Empty Check.. " + (mItemList == null ? "NULL" : mItemList.size()));
        if (mItemList != null && mItemList.size() == 0) {
            TextView no_results = (TextView)getView().findViewById(R.id.empty_result_message);
            no_results.setVisibility(View.VISIBLE);
            no_results.setText(getString(R.string.empty_result_skins));
            no_results.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.W(Logger.getTag(), "Refresh.. ");
                    // RefreshWardrobeList calls checkEmptyResult again when the adapter exists, so
                    // the message hides itself as soon as skins appear.
                    RefreshWardrobeList();
                }
            });

            if (mItemList.size() == 1 && mSkinViewType != 0) {
                mItemList.clear();
                if (mGridViewAdapter != null) {
                    ArrayList items = new ArrayList();
                    items.addAll(mItemList);
                    mGridViewAdapter.set(items);
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        } else {
            if (getView() != null) {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always builds a fresh list, so a null database result leaves an empty list and shows the
     * empty message rather than keeping old rows.
     */
    private void RefreshWardrobeList() {
        mItemList = new ArrayList();
        List browseItemList = DatabaseManager.instance().GetWardrobeSkins();
        if (browseItemList != null) {
            mItemList.addAll(browseItemList);
        }

        if (mGridViewAdapter != null) {
            // The adapter gets its own ArrayList, so later reordering inside the adapter does not
            // change mItemList until stopDragging copies the order back.
            ArrayList items = new ArrayList();
            items.addAll(mItemList);
            mGridViewAdapter.set(items);
            mGridViewAdapter.notifyDataSetChanged();

            checkEmptyResult();
            // Stops any visible refresh spinner once the reload has finished.
            disableRefresh();
        }
    }

    // Click Event
    protected void actionItemClicked(View itemView, int position) {
        // The toggle is decided by the check view's selected state, not by the list. This relies
        // on getView having stored the ViewHolder as the cell's tag.
        ViewHolder holder = (ViewHolder)itemView.getTag();
        if (mSelectedPositions == null) {
            mSelectedPositions = new ArrayList<Object>();
        }

        Logger.W(Logger.getTag(), "DUP TEST Clicked... " + position + " :: " + holder + " :: " + holder.check.isSelected());
        if (holder.check.isSelected()) {
            holder.check.setSelected(false);
            holder.container.setBackgroundColor(mDefaultPageColor);
            if (mSelectedPositions.contains(position)) {
                // The cast picks remove(Object). remove(int) would drop the entry at that index
                // instead: with selection [4, 0], clicking position 0 would remove the 4.
                mSelectedPositions.remove((Integer)position);
            }
        } else {
            holder.check.setSelected(true);
            holder.container.setBackgroundColor(mSelectedPageColor);
            mSelectedPositions.add(position);
        }

        Logger.W(Logger.getTag(), "DUP TEST Clicked...after " + position + " :: " + holder + " :: " + holder.check.isSelected());
        for(Object obj : mSelectedPositions) {
            Logger.W(Logger.getTag(), "Selected Page : " + obj);
        }
    }

    /**
     * Posted to the main thread so callers on any thread can use it. The posted task skips the
     * work if the fragment has been detached by the time it runs.
     */
    private void disableRefresh() {
        if (mRefresh == null) {
            return;
        }

        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);
                }
            }
        });
    }

    // Event Listener
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // View.postDelayed runs the reload on the UI thread one second after the pull gesture.
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RefreshWardrobeList();
                }
            }, 1000);
        }
    };

    private DynamicGridView.OnDropListener mItemDropListener = new DynamicGridView.OnDropListener() {
        @Override
        public void onActionDrop() {
            Logger.W(Logger.getTag(), "dropped");
            stopDragging();
            Logger.W(Logger.getTag(), "dropped end..");
        }
    };

    private DynamicGridView.OnDragListener mItemDragListener = new DynamicGridView.OnDragListener() {

        @Override
        public void onDragStarted(int position) {
            Logger.W(Logger.getTag(), "drag started at position " + position);
        }

        @Override
        public void onDragPositionsChanged(int oldPosition, int newPosition) {
            Logger.W(Logger.getTag(), String.format("drag item position changed from %d to %d", oldPosition, newPosition));
        }
    };

    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Starts reordering only when the grid is not already in edit mode. Returning true
        // consumes the long press so no click follows it.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!mGridView.isEditMode()) {
                startDragging(position);
                return true;
            }
            return false;
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores clicks on positions past the loaded list, for example a cell that is still
            // on screen while the list is being reloaded.
            if (mItemList == null || mItemList.size() <= position) {
                return;
            }
            actionItemClicked(view, position);
        }
    };

    /**
     * Returns false before the grid view has been created.
     */
    public boolean isEditing() {
        if (mGridView == null) {
            return false;
        }

        return mGridView.isEditMode();
    }

    /**
     * Positions shift while items are dragged, so any selection is cleared first. The cells are
     * invalidated so their check marks disappear, and the hovering cell is scaled by 2 dp.
     */
    public void startDragging(int position){
        if (mSelectedPositions != null && mSelectedPositions.size() > 0) {
            mSelectedPositions.clear();
            mGridViewAdapter.notifyDataSetInvalidated();
        }
        mGridView.setScaleHoverView(BitmapUtils.dpToPx(2));
        mGridView.startEditMode(position);
    }

    /**
     * Only view type 0 saves order. The adapter's items are copied back into mItemList, then one
     * SEQ/TITLE map per non-ad entry is sent to UpdateSkinSeq. SEQ is the index in the full list,
     * ads included, so [A, ADS, B] stores A as 0 and B as 2. Finally the adapter is reset with a
     * fresh copy.
     */
    public void stopDragging(){

        if (mSkinViewType != 0) {
            return;
        }

        mGridView.stopEditMode();

        mItemList.clear();
        mItemList.addAll(mGridViewAdapter.getItems());
        ArrayList<Object> arrSeq = new ArrayList<Object>();
        for (int i = 0; i < mItemList.size(); i++) {
            if (mItemList.get(i) instanceof HashMap) {
                HashMap itemData = (HashMap)mItemList.get(i);
                if (itemData.get("TYPE").equals("ADS")) {
                    continue;			// AD는 Skip...
                }

                HashMap itemSeq = new HashMap();
                itemSeq.put("SEQ", i);
                itemSeq.put("TITLE", itemData.get("TITLE"));
                arrSeq.add(itemSeq);
            }
        }
        DatabaseManager.instance().UpdateSkinSeq(arrSeq);

        ArrayList items = new ArrayList();
        items.addAll(mItemList);
        mGridViewAdapter.set(items);
        mGridViewAdapter.notifyDataSetChanged();
    }

    // Make ZIP File
    private void OpenExportDialog() {
        // The check for ", " runs before the character check, so a title containing a comma gets
        // the separator message rather than the character message. A title such as "My Pack 2"
        // passes both checks and starts the export.
        MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .content(R.string.dialog_edit_rename)
                .contentColorRes(R.color.warm_grey)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(null, "Pelnedex Skinpack", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String newTitle = String.valueOf(input);
                        if (newTitle.contains(", ")) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_separator));
                        } else if (!newTitle.matches("[a-zA-Z 0-9]+")) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_export_skinpack_enable_characters));
                        } else if (newTitle == null || newTitle.length() == 0) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_empty));
                        } else {
                            ExportProcess(newTitle);
                            dialog.dismiss();
                        }
                    }
                })
                .negativeText(R.string.button_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();

        return;
    }

    /**
     * The dialog shows a progress indicator, and a worker thread does the export, reading
     * mSelectedPositions and mGridView from that thread. Spaces in the title become underscores,
     * so "My Pack 2" becomes "My_Pack_2". That form is used as the folder name, as both pack
     * names, and as the UUID seed. With nothing selected, the pack still gets built, with an empty
     * skin list.
     */
    private void ExportProcess(final String originalTitle) {
        if (mSelectedPositions == null) {
            mSelectedPositions = new ArrayList<Object>();
        }
        Alert.showProgress(mContext, "Make Skinpack..");
        Thread process = new Thread() {
            @Override
            public void run() {
                Skins skinPack = new Skins();
                String skinpackName = originalTitle.replaceAll(" ", "_");

                FileUtils.ensureAppDir(skinpackName);

                skinPack.setLocalizationName(skinpackName);
                // The serialize name always equals the localization name.
                skinPack.setSerializeName(skinPack.localizationName());

                // The first language line maps the pack key to the typed title, for example
                // "skinpack.My_Pack_2=My Pack 2".
                String textContent = "skinpack." + skinPack.serializeName() + "=" + originalTitle + "\n";
                HashSet<String> usedNames = new HashSet<String>();
                for(Object selectedPosition : mSelectedPositions) {
                    // Skin Pack Data 생성
                    HashMap item = (HashMap)mGridView.getItemAtPosition((Integer) selectedPosition);
                    // Items are fetched by position from the grid, so the stored positions must
                    // still match the grid's current order.
                    Logger.W(Logger.getTag(), "Export Process " + item);
                    Skin newSkin = new Skin();

                    String skinName = String.valueOf(item.get("TITLE"));
                    // Non-alphanumerics are dropped, so "Steve #2" becomes "Steve2". A number is
                    // appended when the result is empty or already used, since that name is also
                    // passed as the texture file name.
                    String baseName = skinName.replaceAll("[^A-Za-z0-9]", "");
                    // The loop suffixes 1, 2 and so on until the name is both non-empty and
                    // unused. Two skins titled "Steve" therefore become "Steve" and "Steve1", and
                    // a title with no letters or digits becomes "1".
                    String uniqueName = baseName;
                    for (int n = 1; uniqueName.isEmpty() || usedNames.contains(uniqueName); n++) {
                        uniqueName = baseName + n;
                    }
                    usedNames.add(uniqueName);
                    newSkin.setLocalizedName(uniqueName);
                    // A TYPE of "STEVE", in any letter case, gets the wide geometry; every other
                    // type gets the slim one.
                    newSkin.setGeometry(String.valueOf(item.get("TYPE")).equalsIgnoreCase("STEVE") ? Skin.GEOMETRY_CUSTOM : Skin.GEOMETRY_CUSTOM_SLIM);
                    // The decoded skin bitmap is written under the unique name, and the stored
                    // path comes back.
                    newSkin.setTexture(BitmapUtils.StoreBitmapExternal(BitmapUtils.getImageFromByteArray((byte[])item.get("SKIN")), newSkin.localizedName(), BitmapUtils.StoreType.Export));
                    // Only the final path segment after the last slash is kept as the texture
                    // reference.
                    if (newSkin.texture().contains("/")) {
                        newSkin.setTexture(newSkin.texture().substring(newSkin.texture().lastIndexOf("/") + 1));
                    }

                    skinPack.skins().add(newSkin);

                    // Each skin adds a line keyed by pack and unique name that maps to the
                    // original title, for example "skin.My_Pack_2.Steve2=Steve #2".
                    textContent += "skin." + skinPack.serializeName() + "." + newSkin.localizedName() + "=" + skinName + "\n";
                }

                // Make skins.json
                String skinsJson = new GsonBuilder().setPrettyPrinting().create().toJson(skinPack);
                // Gson writes the Skins object using its SerializedName keys, and the returned
                // path is where skins.json was saved.
                String skinPackPath = FileUtils.saveTextToFile(skinsJson, "skins", skinpackName, "json");
                Logger.W(Logger.getTag(), "RES : " + skinPackPath);
                // This is everything before the last slash of skins.json's path, which is the
                // folder the zip step packs.
                String baseDirPath = skinPackPath.substring(0, skinPackPath.lastIndexOf("/"));
                Logger.W(Logger.getTag(), "RES : " + baseDirPath);

                // Make manifest.json
                Manifest manifest = new Manifest();
                Header header = new Header();
                header.setName(originalTitle);
                header.setDescription("Pack by Pelnedex");
                // nameUUIDFromBytes gives a name-based (type 3) UUID, so exporting under the same
                // title again yields the same header UUID.
                header.setUuid(UUID.nameUUIDFromBytes(skinpackName.getBytes()).toString());
                manifest.setHeader(header);

                Module module = new Module();
                module.setType("skin_pack");
                // The module UUID comes from the app's package name, so it is identical for every
                // pack this code exports.
                module.setUuid(UUID.nameUUIDFromBytes(mContext.getPackageName().getBytes()).toString());
                manifest.modules().add(module);

                String manifestJson = new GsonBuilder().setPrettyPrinting().create().toJson(manifest);
                Logger.W(Logger.getTag(), "manifest " + manifestJson);
                FileUtils.saveTextToFile(manifestJson, "manifest", skinpackName, "json");


                // The texts subfolder gets en_US.lang with the collected lines, plus
                // languages.json listing only en_US.
                FileUtils.saveTextToFile(textContent, "en_US", skinpackName + "/texts", "lang");
                FileUtils.saveTextToFile("[\n\t\"en_US\"\n]", "languages", skinpackName + "/texts", "json");

                // The whole pack folder is zipped into Pelnedex/<name>.mcpack under the app's
                // files directory.
                FileUtils.zipFile(baseDirPath, Application.getAppContext().getFilesDir().getAbsolutePath() + "/Pelnedex/" + skinpackName + ".mcpack");

                // Progress and toast calls must run on the main thread, so completion is posted
                // through the handler.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Alert.dismissProgress();
                        Toast.makeText(mContext, "Exported..", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        process.start();
    }

    /**
     * Renders each item map as a cell and reads the fragment's mItemList, mSelectedPositions, view
     * type and colours directly.
     */
    private class SkinGridAdapter  extends BaseDynamicGridAdapter {
        RelativeLayout.LayoutParams	mSmallImageParams;
        RelativeLayout.LayoutParams	mDefaultImageParams;
        private int scaledDraweeViewSize;

        private String fbTest;

        public void refreshDatas(List<?> tempList) {
            // The adapter's own list is cleared before the new items are set and the grid is
            // notified.
            getItems().clear();
            set(tempList);
            notifyDataSetChanged();
        }

        public SkinGridAdapter(Context context, List<?> items, int columnCount) {
            // The thumbnail target is the screen width divided by the column count, for example
            // 1080 / 3 = 360 px. Fresco uses it as the resize size.
            super(context, items, columnCount);

            // 화면에서 보이는 DraweeView 크기 계산
            scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;

            mSmallImageParams 	= new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75)
                    , BitmapUtils.dpToPx(75));
            mSmallImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mSmallImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // getView applies this 96 dp square, centred horizontally with a 15 dp top margin, to
            // every image.
            mDefaultImageParams 	= new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96)
                    , BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell and ViewHolder are inflated on every call and convertView is not reused,
            // so each cell starts from layout defaults. The tag must be set, because
            // actionItemClicked reads it.
            HashMap item = (HashMap) getItem(position);
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_skin_edit, parent, false);
            holder = new ViewHolder();
            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.item_skin_image);
            holder.title = (TextView) convertView.findViewById(R.id.item_skin_text);
            holder.top_content = convertView.findViewById(R.id.top_layer);
            holder.check = (ImageView)convertView.findViewById(R.id.item_skin_edit_checker);
            holder.container = convertView.findViewById(R.id.container);
            convertView.setTag(holder);

            // Positions past mItemList get a blank inflated cell.
            if (mItemList.size() <= position) {
                return convertView;
            }

            holder = (ViewHolder) convertView.getTag();
            SimpleDraweeView iv = holder.image;
            TextView tv = holder.title;

            iv.setLayoutParams(mDefaultImageParams);

            setImageWithInfo(iv, item);

            if (item.containsKey("TITLE")) {
                // Each '<' is escaped before Html.fromHtml, so a title like "<b>x" shows its
                // literal text instead of turning bold.
                tv.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
            } else {
                tv.setText("");
            }

            holder.check.setVisibility(View.VISIBLE);
            // The check mark and background are reset to unselected first, and then turned on only
            // when mSelectedPositions holds this position. Drawn state therefore always follows
            // the list.
            holder.check.setTag(position);
            holder.check.setSelected(false);
            holder.container.setBackgroundColor(mDefaultPageColor);
            if (mSelectedPositions != null && mSelectedPositions.contains(position)) {
                holder.check.setSelected(true);
                holder.container.setBackgroundColor(mSelectedPageColor);
            }

            return convertView;
        }

        /**
         * In view type 0 the thumbnail is built synchronously from the SKIN bytes, and a null
         * decode leaves the image empty. In other types Fresco loads the URL, resizes it and
         * applies OperationPostprocessor. setOldController hands over the view's previous
         * controller. The item map is stored as the image's tag in both cases.
         */
        private void setImageWithInfo(SimpleDraweeView iv, HashMap item) {
            String charType = (String) item.get("TYPE");
            if (mSkinViewType == 0) {
                Bitmap bitmap = BitmapUtils.getImageFromByteArray((byte[]) item.get("SKIN"));
                if (bitmap != null) {
                    iv.setImageBitmap(makeThumbnailImage(bitmap, charType));
                }
            } else {
                Uri imageUri = Uri.parse((String)item.get("URL"));
                iv.setImageURI(imageUri);

                OperationPostprocessor operationPostprocessor =
                        new OperationPostprocessor(charType, imageUri.toString());

                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(imageUri)
                        .setPostprocessor(operationPostprocessor)
                        .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(iv.getController())
                        .build();
                iv.setController(controller);
            }
            iv.setTag(item);
        }

        private Bitmap makeThumbnailImage(Bitmap originImage, String charType) {
            // The size is 33 times the display density, with at least 99 px. A density of 2.0
            // gives 66, raised to 99; a density of 3.5 gives 115.
            int thumbnailSize = (int)(33 * ResolutionUtils.getDensity(getContext()));
            thumbnailSize = thumbnailSize < 99 ? 99 : thumbnailSize;
            Bitmap thumbnailImage = BitmapUtils.MakeThumbnailImage(originImage, charType, true, true);
            // Filtering is off, so scaling uses nearest-neighbour sampling and the skin's hard
            // pixel edges stay sharp.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumbnailImage, thumbnailSize, thumbnailSize, false);
            resizedBitmap = BitmapUtils.addShadow(resizedBitmap, resizedBitmap.getHeight(), resizedBitmap.getWidth(), Color.GRAY, 1, 1f, 1f);
            return resizedBitmap;
        }

        private int getViewType(int position) {
            return 0;
        }

        /**
         * Fresco runs this on each decoded bitmap to turn it into a thumbnail for the item's
         * character type.
         */
        private class OperationPostprocessor extends com.facebook.imagepipeline.request.BasePostprocessor {
            private String type;
            private String key;

            public OperationPostprocessor(String type, String key) {
                this.type = type;
                this.key = key;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public com.facebook.cache.common.CacheKey getPostprocessorCacheKey() {
                // The cache key is the image URL alone, so two requests for the same URL share one
                // processed result whatever their type.
                return new com.facebook.cache.common.SimpleCacheKey(key);
            }

            @Override
            public com.facebook.common.references.CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                // Build the thumbnail and copy it into a pipeline-managed bitmap
                sourceBitmap = makeThumbnailImage(sourceBitmap, type);
                // The thumbnail is copied pixel by pixel into a bitmap from the pipeline's
                // factory, so Fresco owns the memory of the returned image.
                Bitmap bitmap;
                com.facebook.common.references.CloseableReference<Bitmap> bitmapRef =
                        bitmapFactory.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                try {
                    bitmap = bitmapRef.get();
                    bitmap.setHasAlpha(true);

                    for (int i=0;i<sourceBitmap.getWidth();i++) {
                        for (int j=0;j<sourceBitmap.getHeight();j++) {
                            int pixel = sourceBitmap.getPixel(i, j);
                            bitmap.setPixel(i, j, pixel);
                        }
                    }
                    // cloneOrNull gives the caller its own reference. The finally block closes the
                    // local one, so the bitmap is freed only after the caller closes theirs too.
                    return com.facebook.common.references.CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    com.facebook.common.references.CloseableReference.closeSafely(bitmapRef);
                }
            }
        }
    }

    /**
     * Stored as each cell's tag by getView and read back by actionItemClicked.
     */
    private class ViewHolder {
        public SimpleDraweeView image;	// For Skin
        public TextView		 title;		// For Title
        public View	top_content;		// For Content Layer
        public ImageView check;			// For CheckBox
        public View container;
    }

    // For Skins.json
    private static class Skins {
        /**
         * A Gson model of skins.json. The constructor sets an empty list and empty strings, so
         * every key appears in the JSON even when it is never set.
         */
        @SerializedName("skins")
        private List<Skin> skins;

        @SerializedName("serialize_name")
        private String serializeName;

        @SerializedName("localization_name")
        private String localizationName;

        /**
         * Default constructor
         */
        Skins() {
            skins = new ArrayList<>();
            serializeName = "";
            localizationName = "";
        }

        List<Skin> skins() {
            return skins;
        }

        void setSkins(List<Skin> skins) {
            this.skins = skins;
        }

        String serializeName() {
            return serializeName;
        }

        void setSerializeName(String serializeName) {
            this.serializeName = serializeName;
        }

        String localizationName() {
            return localizationName;
        }

        void setLocalizationName(String localizationName) {
            this.localizationName = localizationName;
        }
    }
    private static class Skin {
        /**
         * ExportProcess chooses between these two values by the item's TYPE.
         */
        public static final String GEOMETRY_CUSTOM = "geometry.humanoid.custom";
        public static final String GEOMETRY_CUSTOM_SLIM = "geometry.humanoid.customSlim";

        @SerializedName("localization_name")
        private String localizedName;

        @SerializedName("geometry")
        private String geometry;

        @SerializedName("texture")
        private String texture;

        /**
         * ExportProcess never calls setType, so every exported skin keeps "free".
         */
        @SerializedName("type")
        private String type;

        /**
         * Default constructor
         */
        Skin() {
            localizedName = "";
            geometry = GEOMETRY_CUSTOM;
            texture = "";
            type = "free";
        }

        String localizedName() {
            return localizedName;
        }

        void setLocalizedName(String localizedName) {
            this.localizedName = localizedName;
        }

        String geometry() {
            return geometry;
        }

        void setGeometry(String geometry) {
            this.geometry = geometry;
        }

        String texture() {
            return texture;
        }

        void setTexture(String texture) {
            this.texture = texture;
        }

        String type() {
            return type;
        }

        void setType(String type) {
            this.type = type;
        }
    }

    // For manifest.json
    private static class Manifest {
        /**
         * A Gson model of manifest.json. format_version is 1, and the header and module list are
         * filled by ExportProcess before serialising.
         */
        @SerializedName("format_version")
        private Integer formatVersion;

        @SerializedName("header")
        private Header header;

        @SerializedName("modules")
        private List<Module> modules;

        /**
         * Default constructor
         */
        Manifest() {
            formatVersion = 1;
            header = new Header();
            modules = new ArrayList<>();
        }

        Integer formatVersion() {
            return formatVersion;
        }

        void setFormatVersion(Integer formatVersion) {
            this.formatVersion = formatVersion;
        }

        Header header() {
            return header;
        }

        void setHeader(Header header) {
            this.header = header;
        }

        List<Module> modules() {
            return modules;
        }

        void setModules(List<Module> modules) {
            this.modules = modules;
        }
    }
    private static class Header {
        @SerializedName("name")
        private String name;

        @SerializedName("description")
        private String description;

        @SerializedName("uuid")
        private String uuid;

        /**
         * Serialised as a JSON array, so the default appears as [1, 0, 0].
         */
        @SerializedName("version")
        private Integer[] version;

        /**
         * Default constructor
         */
        Header() {
            name = "";
            description = "Pack by Pelnedex";
            uuid = "";
            version = new Integer[]{1, 0, 0};
        }

        String name() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }

        String description() {
            return description;
        }

        void setDescription(String description) {
            this.description = description;
        }

        String uuid() {
            return uuid;
        }

        void setUuid(String uuid) {
            this.uuid = uuid;
        }

        Integer[] version() {
            return version;
        }

        /**
         * Arrays.toString formats the default as "[1, 0, 0]".
         */
        String versionString() {
            return Arrays.toString(version);
        }

        void setVersion(Integer[] version) {
            this.version = version;
        }
    }
    private static class Module {
        @SerializedName("type")
        private String type;

        @SerializedName("uuid")
        private String uuid;

        @SerializedName("version")
        private Integer[] version;

        /**
         * Default constructor
         */
        Module() {
            // ExportProcess sets "skin_pack" again, which is the same as this default.
            type = "skin_pack";
            uuid = "";
            version = new Integer[]{1, 0, 0};
        }

        String type() {
            return type;
        }

        void setType(String type) {
            this.type = type;
        }

        String uuid() {
            return uuid;
        }

        void setUuid(String uuid) {
            this.uuid = uuid;
        }

        Integer[] version() {
            return version;
        }

        String versionString() {
            return Arrays.toString(version);
        }

        void setVersion(Integer[] version) {
            this.version = version;
        }
    }
}
