/*
 * Shows the user's saved skins in a reorderable grid, with an edit bar to select all, delete, copy
 * and rename. When the view is created it loads the list from DatabaseManager. Before that it
 * migrates any legacy entries kept in shared preferences and restores a pending temporary skin
 * image. mItemList is the fragment's master list, and the adapter receives a fresh copy through
 * set and notifyDataSetChanged after each change. mSelectedPositions holds the checked grid
 * positions that drive the edit buttons. Migration, delete and copy do their work on worker
 * threads and post UI updates back through guiThreadHandler, while a finished drag rewrites each
 * skin's SEQ.
 */
package com.dalsabex.pelnedex.edit.pages;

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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BackupUtils;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

public class EditSkinsPageFragment extends Fragment {

    /**
     * Pull-to-refresh container; InitUI disables it, so disableRefresh only has to stop a spinner
     * that is already showing.
     */
    private SwipeRefreshLayout mRefresh;
    /**
     * Grid positions of checked cells, stored as Integer objects; created on the first tap and
     * replaced wholesale by select-all. setEditButtonsEnable treats null and empty alike as no
     * selection.
     */
    private ArrayList<Object> mSelectedPositions;

    private DynamicGridView mGridView;
    /**
     * The fragment's list of wardrobe item maps, replaced by a new ArrayList on every
     * RefreshWardrobeList. The adapter gets copies of it, so a change here shows only after set
     * and notifyDataSetChanged.
     */
    private ArrayList mItemList;
    private SkinGridAdapter mGridViewAdapter;
    private Context mContext;
    /**
     * Tab position from the pager arguments, or mType inside CommunityReportSkinListActivity;
     * position 0 is what setMenuVisibility reports to MainActivity.
     */
    private int mPagePosition;
    /**
     * Main-looper handler that the worker threads and disableRefresh use to run UI work.
     */
    private Handler guiThreadHandler;

    /**
     * Background colours for a checked and an unchecked cell.
     */
    private int mSelectedPageColor;
    private int mDefaultPageColor;
    /**
     * Chooses the image source: 0 means skins come from the database as byte arrays, any other
     * value means images are loaded by URL. onViewCreated sets it to 0.
     */
    private int mSkinViewType;

    /**
     * Set when BackupUtils.restoreWardrobe reports legacy data, and cleared once a migration has
     * written PREF_MIGRATE_TO_DATABASE.
     */
    private boolean bNeedMigrate;
    /**
     * True while a migration runs, so that a refresh arriving meanwhile does not start a second
     * one.
     */
    private boolean bMigrateProcessing = false;
    /**
     * Last combined visibility seen by setUserVisibleHint; a refresh runs only when this value
     * flips.
     */
    private boolean bVisiblePage;

    /**
     * Position supplied through setType, used in place of the pager arguments in the report
     * activity.
     */
    private int mType;

    /**
     * Packs the section number and title into the arguments bundle that the pager reads back.
     */
    public static EditSkinsPageFragment newInstance(int sectionNumber, String sectionTitle) {
        EditSkinsPageFragment fragment = new EditSkinsPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", sectionNumber);
        bundle.putString("section_title", sectionTitle);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; state
     * arrives through arguments.
     */
    public EditSkinsPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_myskins_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments() + " :: " + savedInstanceState + " :: " + mItemList);
        // In the report activity the position comes from setType, which therefore has to be called
        // before this runs; elsewhere it is read from the FragmentPagerItem arguments.
        if(getActivity() instanceof CommunityReportSkinListActivity){
            mPagePosition = mType;
            Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments());
        }else {
            mPagePosition = FragmentPagerItem.getPosition(getArguments());
        }

        // Set before InitUI because the adapter and the refresh paths branch on the view type.
        mSkinViewType = 0;

        InitUI();
    }

    /**
     * Must run before onViewCreated, which copies this value into mPagePosition in the report
     * activity.
     */
    public void setType(int type) {
        this.mType = type;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The page counts as visible only when the user-visible hint and menu visibility are both
        // on. Comparing with bVisiblePage makes each flip, to visible or to hidden, trigger a
        // refresh, and the adapter check skips calls made before InitUI.
        final boolean bNewVisible = isVisibleToUser && isMenuVisible();
        if (bVisiblePage != bNewVisible) {
            bVisiblePage = bNewVisible;

            if (mGridViewAdapter != null) {
                RefreshAllDatas();
            }
        }

        Logger.W(Logger.getTag(), "EditWardrobe Visible Hint " + mPagePosition + ", " + isVisibleToUser + " :: " + isResumed() + " :: " + isVisible() + " :: " + isMenuVisible() + " ::::: " + bNewVisible);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Tells MainActivity whether the page now shown is position 0.
        if (menuVisible && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setWardrobePageChanged((mPagePosition == 0));
        }

        // Each time a resumed page becomes the shown menu page, the adapter is re-seeded with a
        // copy of mItemList without reloading from the database.
        if(menuVisible && isResumed()) {
            if (mGridViewAdapter != null) {
                Logger.W(Logger.getTag(), "count.. " + mGridView.getCount());
                ArrayList temp = new ArrayList();
                temp.addAll(mItemList);

                mGridViewAdapter.set(temp);
                mGridViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The order matters. mContext and guiThreadHandler must exist before InitGridView, whose
     * refresh may start a migration thread that posts back through the handler, and
     * setEditButtonsEnable needs the adapter that InitGridView creates.
     */
    private void InitUI() {
        mContext = this.getContext();
        guiThreadHandler = new Handler(Looper.getMainLooper());

        mSelectedPageColor = ContextCompat.getColor(mContext, R.color.light_sage_six);
        mDefaultPageColor = ContextCompat.getColor(mContext, R.color.white_five);

        mRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        ViewCompat.setNestedScrollingEnabled(mRefresh, true);

        // Pull-to-refresh stays off, so the listener below only fires if the layout is enabled
        // again.
        mRefresh.setEnabled(false);

        getView().findViewById(R.id.layout_community_login_first).setVisibility(View.GONE);

        InitGridView();
        setEditMode(true);
        setEditButtonsEnable();
    }

    /**
     * Waits one second and then reloads; RefreshWardrobeList finishes by calling disableRefresh,
     * which stops the spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RefreshAllDatas();
                }
            }, 1000);
        }
    };

    private void InitGridView() {
        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);

        // The column count drives both the grid layout and the adapter's thumbnail resize size.
        int columnCount = Application.getColumnCount(getContext());

        // DynamicGridView's edit mode is the drag state, which the long-click listener and
        // isEditing check.
        mGridView.setEditModeEnabled(true);
        mGridView.setNumColumns(columnCount);

        mGridView.setDrawingCacheEnabled(true);

        // Runs before the adapter exists, so RefreshWardrobeList only fills mItemList and skips
        // its adapter update; the adapter is then built around that same list.
        RefreshWardrobeList();

        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, columnCount);
        mGridView.setAdapter(mGridViewAdapter);

        mGridView.setOnDragListener(mItemDragListener);
        mGridView.setOnDropListener(mItemDropListener);
        mGridView.setOnItemLongClickListener(mItemLongClickListener);
        mGridView.setOnItemClickListener(mItemClickListener);

        // Shows the empty message at once if the first load found no skins.
        checkEmptyResult();
    }

    /**
     * Merges the legacy keys into one list off the main thread, writes it all to the database,
     * deletes the legacy image files and reloads from the database. The progress dialog opened
     * here is closed in the posted runnable, which also clears the migration flags.
     */
    private void migrateOnThread(final Set<String> wardrobeSet) {
        Alert.showProgress(getContext(), getString(R.string.progress_migrate));
        new Thread() {
            @Override
            public void run() {
                // Starts from the entries mItemList holds now; when called through
                // RefreshWardrobeList that is none, because the list was just replaced.
                List migrateItems = new ArrayList();

                if (mItemList != null) {
                    migrateItems.addAll(mItemList);
                }

                Iterator<String> iter = wardrobeSet.iterator();
                while (iter.hasNext()) {
                    // Each preference key becomes an item map, and the sorts and file removal
                    // below read TIME, SEQ and PATH from it.
                    HashMap item = BackupUtils.genWardrobeItemFromKey(iter.next());

                    migrateItems.add(item);
                }

                // 등록일 최신순
                Collections.sort(migrateItems, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        // TIME values are compared as strings in reverse, so the larger string
                        // comes first.
                        return rhs.get("TIME").toString().compareTo(lhs.get("TIME").toString());
                    }
                });

                // 순서별 최신순
                Collections.sort(migrateItems, new Comparator<HashMap>() {
                    @Override
                    public int compare(HashMap lhs, HashMap rhs) {
                        // Collections.sort is stable, so this SEQ ascending pass keeps the
                        // newest-first TIME order among equal SEQ values. Example: (SEQ 1, TIME
                        // 5), (SEQ 0, TIME 3), (SEQ 1, TIME 9) end as (0,3), (1,9), (1,5).
                        return Integer.parseInt(lhs.get("SEQ").toString()) - Integer.parseInt(rhs.get("SEQ").toString());
                    }
                });

                // The sorted list is inserted in one call, so its order is the order handed to the
                // database.
                DatabaseManager.instance().InsertAllWardrobe(migrateItems);

                // After the insert, the file at each item's PATH is removed.
                Iterator<?> itemIter = migrateItems.iterator();
                while (itemIter.hasNext()) {
                    HashMap item = (HashMap) itemIter.next();
                    Logger.W(Logger.getTag(), "Migrate : Already exist : " + item.get("PATH"));
                    BitmapUtils.RemoveFileWithAbsolutePath((String) item.get("PATH"));
                }

                // 이전 데이터는 지운다
                if (mItemList.size() > 0) {
                    mItemList.clear();
                }

                // The list is refilled from the database rows rather than from the merged maps.
                List databaseItems = DatabaseManager.instance().GetWardrobeSkins();
                if (databaseItems != null) {
                    mItemList.addAll(databaseItems);
                }

                // Dismissing the dialog, the adapter update and the flag changes run on the main
                // thread.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Alert.dismissProgress();

                        if (mGridViewAdapter != null) {
                            ArrayList temp = new ArrayList();
                            temp.addAll(mItemList);

                            mGridViewAdapter.set(temp);
                            mGridViewAdapter.notifyDataSetChanged();

                            checkEmptyResult();

                            disableRefresh();

                            // bMigrateProcessing is reset only when the adapter exists, while
                            // bNeedMigrate below is cleared in every case.
                            bMigrateProcessing = false;
                        }

                        // Records that migration finished; the catch covers getContext returning
                        // null once the fragment has been detached.
                        try {
                            /* migrate to database */
                            SharedPreferences preferences = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                            preferences.edit().putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        bNeedMigrate = false;
                    }
                });
            }
        }.start();
    }

    /**
     * Called from RefreshWardrobeList with a freshly replaced, empty mItemList. It migrates legacy
     * data when needed and then appends the database rows. It returns early and leaves the list as
     * it is when there is no context, while a migration is running, or after handing work to
     * migrateOnThread.
     */
    private void migrateFromFileIfExist() {
        if (getContext() == null) {
            return;
        }

        // 데이터에 접근 하고 있을 경우, migrate 동작이 동시에 이루어져서는 안된다.
        if (bMigrateProcessing) {
            return;
        }

        // restoreWardrobe is only asked while no pending migration is known; a true result keeps
        // bNeedMigrate set until a migration completes.
        if (!bNeedMigrate) {
            bNeedMigrate = BackupUtils.restoreWardrobe(getContext());
        }

        if (bNeedMigrate) {
            bMigrateProcessing = true;

            SharedPreferences preferences = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            // Copied into a new HashSet so the set instance held by the preferences is not the one
            // that is iterated.
            Set<String> wardrobeSet = new HashSet<>(preferences.getStringSet("PREF_WARDROBE", new HashSet<String>()));

            Logger.W(Logger.getTag(), "Migration : " + wardrobeSet.size());

            // A non-empty set goes to the worker thread, and this method returns without loading
            // database rows; the worker fills mItemList later.
            if(wardrobeSet.size() > 0) {
                // 스레드로 처리하도록 한다
                migrateOnThread(wardrobeSet);
                return;
            }

            Iterator<String> iter = wardrobeSet.iterator();
            while (iter.hasNext()) {
                HashMap item = BackupUtils.genWardrobeItemFromKey(iter.next());

                mItemList.add(item);
            }

            // 등록일 최신순
            Collections.sort(mItemList, new Comparator<HashMap>() {
                @Override
                public int compare(HashMap lhs, HashMap rhs) {
                    return rhs.get("TIME").toString().compareTo(lhs.get("TIME").toString());
                }
            });

            // 순서별 최신순
            Collections.sort(mItemList, new Comparator<HashMap>() {
                @Override
                public int compare(HashMap lhs, HashMap rhs) {
                    return Integer.parseInt(lhs.get("SEQ").toString()) - Integer.parseInt(rhs.get("SEQ").toString());
                }
            });

            // This path performs the insert, file removal and preference write of migrateOnThread
            // on the calling thread.
            DatabaseManager.instance().InsertAllWardrobe(mItemList);

            for (Object ele : mItemList) {
                if (ele instanceof HashMap) {
                    HashMap item = (HashMap) ele;
                    Logger.W(Logger.getTag(), "Migrate : Already exist : " + item.get("PATH"));
                    BitmapUtils.RemoveFileWithAbsolutePath((String) item.get("PATH"));
                }
            }

            /* migrate to database */
            preferences.edit().putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();

            bNeedMigrate = false;

            if (mItemList.size() > 0) {
                mItemList.clear();
            }

            bMigrateProcessing = false;
        }

        // Every path that reaches this point appends the database rows to the list, which the
        // migration branch has just cleared.
        List databaseItems = DatabaseManager.instance().GetWardrobeSkins();
        if (databaseItems != null) {
            mItemList.addAll(databaseItems);
        }
    }

    /**
     * Only the database view type reloads; any other type does nothing here.
     */
    public void RefreshAllDatas() {
        Logger.W(Logger.getTag(), "Refresh all items");

        if (mSkinViewType == 0) {
            RefreshWardrobeList();
        }
    }

    /**
     * Shows the tappable empty message when the list exists and is empty, and hides it otherwise,
     * including when mItemList is null. Nothing happens before the view exists.
     */
    private void checkEmptyResult() {
        if (getView() == null) {
            return;
        }

        Logger.W(Logger.getTag(), "Empty Check.. " + (mItemList == null ? "NULL" : mItemList.size()));

        if (mItemList != null && mItemList.size() == 0) {
            TextView textView = (TextView) getView().findViewById(R.id.empty_result_message);
            textView.setVisibility(View.VISIBLE);

            textView.setText(getString(R.string.empty_result_skins));
            // Tapping the empty message reloads, which picks up skins or legacy data that have
            // appeared since.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.W(Logger.getTag(), "Refresh.. ");
                    RefreshAllDatas();
                }
            });

            if (mItemList.size() == 1) {
                if (mSkinViewType != 0) {
                    mItemList.clear();

                    if (mGridViewAdapter != null) {
                        ArrayList temp = new ArrayList();
                        temp.addAll(mItemList);

                        mGridViewAdapter.set(temp);
                        mGridViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            if (getView() != null) {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds mItemList from scratch: migration and the database load come first, then an
     * optional restore of a temporary skin, then the adapter update if an adapter exists. Because
     * the field gets a new ArrayList, code that kept the previous list does not see later changes.
     */
    private void RefreshWardrobeList() {
        mItemList = new ArrayList();

        migrateFromFileIfExist();

        try {
            // A pending restore is described by two preferences: PREF_TEMP_SKIN_TITLE names the
            // skin and PREF_TEMP_SKIN_RESTORE_PATH points at the image file to put back.
            String temp_title = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_TITLE", null);

            if (temp_title != null) {
                String temp_restore_path = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_TEMP_SKIN_RESTORE_PATH", null);

                if (temp_restore_path != null) {
                    HashMap modifyItem = new HashMap();

                    // Starts from the stored row so UpdateSkin receives the existing fields, then
                    // replaces SKIN with the decoded Bitmap and leaves TIME out of the update. If
                    // the file cannot be decoded, decodeFile returns null and that null is stored
                    // under SKIN.
                    final Map itemInfo = DatabaseManager.instance().GetSkinInfo(temp_title);
                    if (itemInfo != null) {
                        modifyItem.putAll(itemInfo);
                    }

                    Bitmap restore = BitmapFactory.decodeFile(temp_restore_path);

                    modifyItem.put("SKIN", restore);
                    modifyItem.remove("TIME");

                    DatabaseManager.instance().UpdateSkin(modifyItem);
                }

                // Reloads whenever a title is pending, even without a restore path, so the list
                // matches the database after the update.
                List temp_list = DatabaseManager.instance().GetWardrobeSkins();
                if (temp_list != null) {
                    mItemList.clear();
                    mItemList.addAll(temp_list);
                }

                Logger.W(Logger.getTag(), "Restore to previous image " + temp_title + ", " + temp_restore_path);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Skipped during InitGridView, before the adapter has been created.
        if (mGridViewAdapter != null) {
            ArrayList temp = new ArrayList();
            temp.addAll(mItemList);

            mGridViewAdapter.set(temp);
            mGridViewAdapter.notifyDataSetChanged();

            checkEmptyResult();

            disableRefresh();
        }
    }

    /**
     * Grid adapter over wardrobe item maps. BaseDynamicGridAdapter holds its own item list,
     * replaced through set; drag reordering acts on it and stopDragging reads it back with
     * getItems.
     */
    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        /**
         * Layout parameters shared by every cell: squares of 75 dp or 96 dp, 15 dp from the top
         * and centred horizontally.
         */
        RelativeLayout.LayoutParams mSmallImageParams;
        RelativeLayout.LayoutParams mDefaultImageParams;
        /**
         * Screen width divided by the column count, used as Fresco's resize target; for example
         * 1080 px over 3 columns gives 360 px.
         */
        private int scaledDraweeViewSize;
        private String fbTest;

        /**
         * Empties the adapter's items before setting the new list and redrawing.
         */
        public void refreshDatas(List<?> aNewDatas) {
            getItems().clear();
            this.set(aNewDatas);
            this.notifyDataSetChanged();
        }

        public SkinGridAdapter(Context context, List<?> items, int numColumns) {
            super(context, items, numColumns);
            scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels / numColumns;

            mSmallImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            mSmallImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mSmallImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            mDefaultImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            HashMap item = (HashMap) getItem(position);

            if (getViewType(position) == 0) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_skin_edit, parent, false);
                holder = new ViewHolder();

                holder.image = (SimpleDraweeView)convertView.findViewById(R.id.item_skin_image);
                holder.title = (TextView)convertView.findViewById(R.id.item_skin_text);
                holder.top_content = convertView.findViewById(R.id.top_layer);
                holder.check = (ImageView)convertView.findViewById(R.id.item_skin_edit_checker);
                holder.container = convertView.findViewById(R.id.container);
                convertView.setTag(holder);
            }

            // The bound is checked against mItemList rather than the adapter's list; past its end
            // the cell is returned without binding.
            if (mItemList.size() <= position) {
                return convertView;
            }

            ViewHolder current = (ViewHolder)convertView.getTag();
            final SimpleDraweeView imageView = current.image;
            final TextView titleView = current.title;
            imageView.setLayoutParams(mDefaultImageParams);
            setImageWithInfo(imageView, item);

            if (item.containsKey("TITLE")) {
                // Only "<" is escaped, so a title like "a<b" shows literally instead of being
                // parsed as a tag, while entities such as "&amp;" are still decoded.
                titleView.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
            } else {
                titleView.setText("");
            }

            // Check state and background are reset on every bind and then reapplied for positions
            // held in mSelectedPositions.
            current.check.setVisibility(View.VISIBLE);
            current.check.setTag(position);
            current.check.setSelected(false);
            current.container.setBackgroundColor(mDefaultPageColor);

            // contains compares the autoboxed position with the Integer values stored in
            // mSelectedPositions.
            if (mSelectedPositions != null && mSelectedPositions.contains(position)) {
                current.check.setSelected(true);
                current.container.setBackgroundColor(mSelectedPageColor);
            }

            return convertView;
        }

        private int getViewType(int position) {
            return 0;
        }

        /**
         * In the database view, SKIN holds a byte array that is decoded and thumbnailed on the
         * calling thread; if decoding gives null the fresh cell stays without an image. Otherwise
         * URL is loaded through Fresco, and OperationPostprocessor makes the thumbnail.
         */
        private void setImageWithInfo(SimpleDraweeView imageView, HashMap item) {
            String type = (String) item.get("TYPE");

            if (mSkinViewType == 0) {
                // from Resource
                byte[] cropedSkin = (byte[])item.get("SKIN");
                Bitmap bitmap = BitmapUtils.getImageFromByteArray(cropedSkin);

                if (bitmap != null) {
                    imageView.setImageBitmap(makeThumbnailImage(bitmap, type));
                }
            } else {
                // from internet
                Uri uri = Uri.parse((String)item.get("URL"));
                // The controller built below replaces this request; passing the old controller
                // lets Fresco reuse it.
                imageView.setImageURI(uri);

                OperationPostprocessor postprocessor = new OperationPostprocessor(type, uri.toString());
                int width = scaledDraweeViewSize;
                int height = scaledDraweeViewSize;
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setPostprocessor(postprocessor)
                        .setResizeOptions(new ResizeOptions(width, height))
                        .build();

                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(imageView.getController()).build();
                imageView.setController(controller);
            }

            // The item map is kept on the image view as its tag.
            imageView.setTag(item);
        }

        /**
         * Fresco postprocessor that turns a downloaded image into the same thumbnail the database
         * view produces.
         */
        private class OperationPostprocessor extends BasePostprocessor {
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

            /**
             * Keying by the URL string lets Fresco cache the processed result per image, so two
             * requests share a result only when their URLs match exactly.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                Bitmap bitmap = makeThumbnailImage(sourceBitmap, type);
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(bitmap.getWidth(), bitmap.getHeight());
                try {
                    Bitmap destBitmap = bitmapRef.get();
                    destBitmap.setHasAlpha(true);

                    for (int x = 0; x < bitmap.getWidth(); x++) {
                        for (int y = 0; y < bitmap.getHeight(); y++) {
                            int c = bitmap.getPixel(x, y);
                            destBitmap.setPixel(x, y, c);
                        }
                    }

                    return CloseableReference.cloneOrNull(bitmapRef);
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
            }
        }

        /**
         * The output side is 33 dp converted with the screen density, but at least 99 px. Density
         * 2.0 gives 66, raised to 99; density 3.0 gives 99; density 4.0 gives 132.
         */
        private Bitmap makeThumbnailImage(Bitmap origin, String type) {
            int fixedSize = (int)(33 * ResolutionUtils.getDensity(getContext()));
            if (fixedSize < 99) {
                fixedSize = 99;
            }

            Bitmap resizeBitmap = BitmapUtils.MakeThumbnailImage(origin, type, true, true);
            // Scaled with filtering off, so pixel edges stay hard instead of being smoothed.
            Bitmap bitmap = Bitmap.createScaledBitmap(resizeBitmap, fixedSize, fixedSize, false);
            bitmap = BitmapUtils.addShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.GRAY, 1, 1, 1);
            return bitmap;
        }
    }

    /**
     * Views of one grid cell, stored in the cell's tag; actionItemClicked reads check and
     * container from it to toggle selection without rebinding.
     */
    private class ViewHolder {
        public View container;
        public SimpleDraweeView image;
        public TextView title;
        public View top_content;
        public ImageView check;
    }

    /**
     * Posted to the main thread so any thread may call it; the activity check skips the work after
     * detach, and setRefreshing(false) is only called while the spinner is showing.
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

    /**
     * Toggles one cell. The checker's selected state decides the direction, the cell is restyled
     * directly, and mSelectedPositions is updated to match.
     */
    protected void actionItemClicked(View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();

        if (mSelectedPositions == null) {
            mSelectedPositions = new ArrayList<Object>();
        }

        Logger.W(Logger.getTag(), "DUP TEST Clicked... " + position + " :: " + holder + " :: " + holder.check.isSelected());

        if (holder.check.isSelected()) {
            holder.check.setSelected(false);
            holder.container.setBackgroundColor(mDefaultPageColor);
            if (mSelectedPositions.contains(position)) {
                // Passing Integer.valueOf(position) calls remove(Object), which deletes that
                // value; remove(position) would delete by index. With [1, 0], tapping position 0
                // leaves [1], whereas removing index 0 would leave [0].
                mSelectedPositions.remove(Integer.valueOf(position));
            }
        } else {
            holder.check.setSelected(true);
            holder.container.setBackgroundColor(mSelectedPageColor);
            // New selections are appended, so the list is in tap order, which copyFromWardrobe
            // follows.
            mSelectedPositions.add(Integer.valueOf(position));
        }

        Logger.W(Logger.getTag(), "DUP TEST Clicked...after " + position + " :: " + holder + " :: " + holder.check.isSelected());

        Iterator<?> iter = mSelectedPositions.iterator();
        while (iter.hasNext()) {
            Logger.W(Logger.getTag(), "Selected Page : " + iter.next());
        }

        // Buttons are updated after every toggle, so rename turns off as soon as a second cell is
        // checked.
        setEditButtonsEnable();
    }

    /**
     * Dropping ends the drag and saves the new order.
     */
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
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            // A long press starts a drag only when none is active; returning true consumes the
            // press.
            if (!mGridView.isEditMode()) {
                startDragging(position);
                return true;
            }

            return false;
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Taps past the end of mItemList are ignored.
            if (mItemList == null || mItemList.size() <= position) {
                return;
            }

            actionItemClicked(view, position);
        }
    };

    /**
     * Reports whether a drag (DynamicGridView edit mode) is active; false before the grid exists.
     */
    public boolean isEditing() {
        if (mGridView == null) {
            return false;
        }
        return mGridView.isEditMode();
    }

    /**
     * Clears any selection first, because stored positions would point at different items once
     * cells move, then enters edit mode on the pressed cell after passing 2 dp to
     * setScaleHoverView.
     */
    public void startDragging(int position) {
        if (mSelectedPositions != null) {
            if (mSelectedPositions.size() > 0) {
                mSelectedPositions.clear();
                mGridViewAdapter.notifyDataSetInvalidated();
                setEditButtonsEnable();
            }
        }

        mGridView.setScaleHoverView(BitmapUtils.dpToPx(2));
        mGridView.startEditMode(position);
    }

    /**
     * Works only in the database view. It leaves edit mode, copies the adapter's reordered items
     * into mItemList and writes each item's index as its SEQ, keyed by TITLE.
     */
    public void stopDragging() {
        if (mSkinViewType != 0) {
            return;
        }

        mGridView.stopEditMode();

        mItemList.clear();
        mItemList.addAll(mGridViewAdapter.getItems());

        List updateItems = new ArrayList();

        // The index counts every entry, ADS rows included, so SEQ follows the grid position: for
        // [A, ADS, B], A gets 0 and B gets 2.
        for (int index = 0; index < mItemList.size(); index++) {
            if (!(mItemList.get(index) instanceof HashMap)) {
                continue;
            }

            HashMap skinInfo = (HashMap) mItemList.get(index);
            if (skinInfo.get("TYPE").equals("ADS")) {
                continue;
            }

            HashMap updateItem = new HashMap();
            updateItem.put("SEQ", index);
            updateItem.put("TITLE", skinInfo.get("TITLE"));

            updateItems.add(updateItem);
        }

        // All new positions are written in one database call.
        DatabaseManager.instance().UpdateSkinSeq(updateItems);

        // The adapter gets a copy of the saved order, so its list and mItemList hold the same
        // sequence.
        ArrayList temp = new ArrayList();
        temp.addAll(mItemList);

        mGridViewAdapter.set(temp);
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the edit bar. When showing, it wires each button to editListener with an
     * action tag: 0 delete, 1 copy, 2 rename, 9 select all. The catch covers a missing view.
     */
    private void setEditMode(boolean edit) {
        try {
            if (edit) {
                getView().findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.edit_layout).setVisibility(View.GONE);
            }

            if (edit) {
                LinearLayout btnSelectAll = (LinearLayout) getView().findViewById(R.id.edit_btn_select_all);
                LinearLayout btnDelete = (LinearLayout) getView().findViewById(R.id.edit_btn_delete);
                LinearLayout btnCopy = (LinearLayout) getView().findViewById(R.id.edit_btn_copy);
                LinearLayout btnRename = (LinearLayout) getView().findViewById(R.id.edit_btn_rename);

                // 9 matches no case in editListener, so select-all runs through its default
                // branch.
                btnSelectAll.setTag(9);
                btnSelectAll.setOnClickListener(editListener);

                btnDelete.setTag(0);
                btnDelete.setOnClickListener(editListener);

                btnCopy.setTag(1);
                btnCopy.setOnClickListener(editListener);

                btnRename.setTag(2);
                btnRename.setOnClickListener(editListener);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Select-all looks on only when every adapter row is selected. Delete and copy need at least
     * one selection and rename exactly one. Example: 3 of 5 selected turns select-all off, delete
     * and copy on, and rename off.
     */
    private void setEditButtonsEnable() {
        // 셀렉트 버튼 처리
        if (mSelectedPositions != null && mSelectedPositions.size() > 0 && (mSelectedPositions.size() == mGridViewAdapter.getCount())) {
            setEnableWithId(R.id.edit_btn_select_all, true);
        } else {
            setEnableWithId(R.id.edit_btn_select_all, false);
        }

        if (mSelectedPositions == null || mSelectedPositions.size() == 0) {
            setEnableWithId(R.id.edit_btn_delete, false);
            setEnableWithId(R.id.edit_btn_copy, false);
            setEnableWithId(R.id.edit_btn_rename, false);
        } else if (mSelectedPositions.size() == 1) {
            setEnableWithId(R.id.edit_btn_delete, true);
            setEnableWithId(R.id.edit_btn_copy, true);
            setEnableWithId(R.id.edit_btn_rename, true);
        } else {
            setEnableWithId(R.id.edit_btn_delete, true);
            setEnableWithId(R.id.edit_btn_copy,true);
            setEnableWithId(R.id.edit_btn_rename, false);
        }
    }

    /**
     * Select-all stays clickable in either state because a tap on it also clears the selection.
     * The child icon and label take the selected state as their on or off look.
     */
    private void setEnableWithId(int resId, boolean enable) {
        LinearLayout button = (LinearLayout) getView().findViewById(resId);
        if (resId == R.id.edit_btn_select_all) {
            button.setEnabled(true);
        } else {
            button.setEnabled(enable);
        }

        for (int index = 0; index < button.getChildCount(); index++) {
            View child = button.getChildAt(index);
            if (child instanceof ImageView) {
                ((ImageView) child).setSelected(enable);
            } else if (child instanceof TextView) {
                ((TextView) child).setSelected(enable);
            }
        }
    }

    /**
     * Dispatches on the action tag set in setEditMode.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is an Integer, and unboxing it picks the action.
            int action = (Integer)v.getTag();
            Logger.W(Logger.getTag(), "Edit btn clicked : " + action);
            switch (action) {
                case 0:
                    if (mSelectedPositions.size() > 0) {
                        deleteFromWardrobe();
                    }
                    break;
                case 1:
                    if (mSelectedPositions.size() > 0) {
                        copyFromWardrobe();
                    }
                    break;
                case 2:
                    if (mSelectedPositions.size() == 1) {
                        try {
                            // Unboxes the single selected position and builds the item key from
                            // that row.
                            int index = (int) mSelectedPositions.get(0);
                            String title = "";

                            if (index < mItemList.size()) {
                                title = BackupUtils.genWardrobeItemKey((HashMap) mItemList.get(index));
                            } else {
                                title = BackupUtils.genWardrobeItemKey((HashMap) mItemList.get(index - 1));
                            }

                            // renameFromWardrobe parses this key back into an item to get the
                            // current title.
                            renameFromWardrobe(title);
                        } catch (IndexOutOfBoundsException e) {
                            Toast.makeText(getContext(), getString(R.string.error_temporary), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    // A fresh list replaces the old one, so a tap while everything is selected
                    // ends with nothing selected.
                    mSelectedPositions = new ArrayList<>();

                    // select everything unless the select-all button is already on
                    if(!(v instanceof LinearLayout) || !(((LinearLayout) v).getChildAt(0).isSelected())) {
                        for (int i = 0, count = mGridViewAdapter.getCount(); i < count; i++) {
                            mSelectedPositions.add(i);
                        }
                    }

                    // notifyDataSetChanged rebinds every cell, which applies the new selection
                    // colours through getView.
                    mGridViewAdapter.notifyDataSetChanged();

                    setEditButtonsEnable();
                    checkEmptyResult();
                    break;
            }
        }
    };

    /**
     * Moves the selected skins to trash with TrashSkin on a worker thread and deletes their files.
     * Back on the main thread it drops them from mItemList, clears the selection and redraws. A
     * failed TrashSkin leaves that item in the list, and the success message appears only if at
     * least one succeeded.
     */
    private void deleteFromWardrobe() {
        Alert.showProgress(mContext, getString(R.string.progress_processing));
        // Items are looked up in the grid adapter on the main thread before the worker starts.
        final ArrayList<HashMap> selectedItems = new ArrayList<HashMap>();
        for (Object position : mSelectedPositions) {
            // Each stored position is unboxed and looked up in the grid, so it must still be a
            // valid position.
            selectedItems.add((HashMap) mGridView.getItemAtPosition((int) position)); // item obj
        }
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> linkURLs = new ArrayList<String>();
                HashMap info = null;
                boolean bDeleted = false;
                boolean bAnyDeleted = false;
                final ArrayList<HashMap> removedItems = new ArrayList<HashMap>();

                // mItemList is only changed in the posted runnable below, on the main thread.
                Iterator<HashMap> iter = selectedItems.iterator();
                while (iter.hasNext()) {
                    info = iter.next();

                    HashMap item = new HashMap();
                    item.putAll(info);

                    // Null entries are skipped; only items that TrashSkin reports as trashed are
                    // removed and have their PATH file deleted.
                    if (info != null) {
                        bDeleted = DatabaseManager.instance().TrashSkin((String) info.get("TITLE"));

                        if (bDeleted) {
                            bAnyDeleted = true;
                            removedItems.add(info);

                            if (info.containsKey("PATH")) {
                                BitmapUtils.RemoveFileWithAbsolutePath((String) info.get("PATH"));
                            }
                        }
                    }
                }

                // Copied to a final local so the posted runnable can read it.
                final boolean deleted = bAnyDeleted;

                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the fragment no longer has an activity, the runnable stops before
                        // touching any views.
                        if (getActivity() == null) {
                            return;
                        }

                        Alert.dismissProgress();
                        if (deleted) {
                            for (HashMap removed : removedItems) {
                                // remove(Object) uses HashMap.equals, so it removes the first
                                // entry with equal contents, not only the same instance.
                                mItemList.remove(removed);
                            }
                            // The selection is cleared only when something was deleted; otherwise
                            // the buttons are refreshed with the old selection.
                            mSelectedPositions.clear();

                            ArrayList temp = new ArrayList();
                            temp.addAll(mItemList);

                            mGridViewAdapter.set(temp);
                            mGridViewAdapter.notifyDataSetChanged();

                            Alert.showSuccessMessage(getContext(), getString(R.string.dialog_delete_done));
                        }

                        setEditButtonsEnable();
                        checkEmptyResult();
                    }
                });
            }
        }.start();
    }

    /**
     * Duplicates each selected skin under a new unique title with the current TIME and inserts the
     * copies into the database from a worker thread. It then adds them to the front of mItemList
     * on the main thread. copyList is a snapshot of mItemList that also collects the new copies
     * for title numbering.
     */
    private void copyFromWardrobe() {
        Alert.showProgress(getContext(), getString(R.string.progress_copying));
        final ArrayList copyList = new ArrayList(mItemList);

        new Thread() {
            @Override
            public void run() {
                final List result = new ArrayList();

                int insertPosition = 0;
                Iterator<?> iter = mSelectedPositions.iterator();

                while (iter.hasNext()) {
                    // Selections are read in tap order, and the copies keep that order at the
                    // front of the list.
                    int position = (int) iter.next();
                    HashMap info = (HashMap) mGridView.getItemAtPosition(position);

                    String selectedTitle = (String) info.get("TITLE");
                    // Titles are worked out against copyList, which already holds copies made
                    // earlier in this loop, so two copies of one skin get different numbers.
                    String copyTitle = getDstTitleInWardrobe(selectedTitle, copyList);

                    Logger.W(Logger.getTag(), "Info : " + info);
                    try {
                        HashMap newData = new HashMap();
                        newData.putAll(info);

                        newData.put("TITLE", copyTitle);
                        // TIME is set to the current time in milliseconds.
                        newData.put("TIME", System.currentTimeMillis());
                        result.add(newData);

                        Logger.W(Logger.getTag(), "New Info : " + newData);
                        // Works on the local copy; mItemList is updated on the main thread.
                        copyList.add(insertPosition, newData);

                        insertPosition++;
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }

                // Nothing is inserted when every copy failed or nothing was selected.
                if (result.size() > 0) {
                    DatabaseManager.instance().InsertAllWardrobe(result);
                    Logger.W(Logger.getTag(), "Insert to database " + result.size());
                }

                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        // The copies go to the front, as in copyList; copyDone then selects as
                        // many leading positions as there were selections.
                        mItemList.addAll(0, result);

                        copyDone(mSelectedPositions);

                        setEditButtonsEnable();
                        checkEmptyResult();
                    }
                });
            }
        }.start();
    }

    /**
     * Builds a copy title from the selected one and the highest copy number found in the list.
     * Writing the separator as S: for Hero with no matching titles the result is Hero S; if the
     * list holds Hero S, a blank remainder that counts as 1, the result is Hero S 2; if it also
     * holds Hero S 2, the result is Hero S 3.
     */
    private String getDstTitleInWardrobe(String selected, List<HashMap> list) {
        int maxValue = 0;
        String separator = getString(R.string.copy_prefix);
        String baseTitle = selected;

        // check titles with separator
        if (selected.contains(separator) && selected.lastIndexOf(separator) > 0) {
            // A numbered title such as Hero S 2 is cut back to Hero S, so the new number replaces
            // the old one instead of being appended.
            int index = selected.lastIndexOf(separator);
            String remain = selected.substring(index + separator.length(), selected.length());
            if (remain.trim().length() > 0) {
                // 중간에 넘버링이 있는 타이틀입니다
                baseTitle = selected.substring(0, index + separator.length());
            }
        }

        Iterator<HashMap> iter = list.iterator();
        while (iter.hasNext()) {
            HashMap infoData = (HashMap) iter.next();
            String title = (String) infoData.get("TITLE");

            // Titles that contain the selected title anywhere and also contain the separator are
            // counted, so Old Hero S 5 raises the number for Hero as well.
            if (!title.contains(selected) || !title.contains(separator)) {
                continue;
            }

            int index = title.lastIndexOf(separator);
            // A separator at the very start of a title does not count as a copy marker.
            if(index <= 0) {
                continue;
            }

            // Text after the last separator is read as a copy number; text that is not an integer
            // is skipped. A blank remainder counts as copy number 1.
            String remain = title.substring(index + separator.length(), title.length()).trim();
            if (remain.length() > 0) {
                try {
                    maxValue = Math.max(Integer.parseInt(remain), maxValue);
                } catch (NumberFormatException e) {
                    continue;
                }
            } else {
                maxValue = Math.max(1, maxValue);
            }
        }

        String copyTitle = "";
        if (maxValue > 0) {
            // A base already ending with the separator, such as Hero S, gets only the number: Hero
            // S 3. Otherwise the separator is added first.
            copyTitle = (baseTitle.endsWith(separator) ? baseTitle : baseTitle + " " + separator) + " " + (maxValue + 1);
        } else {
            copyTitle = baseTitle + " " + separator;
        }

        return copyTitle;
    }

    /**
     * Closes the progress dialog and reports the copy count with the singular or plural skin
     * string. It then selects that many leading positions and redraws from mItemList.
     */
    private void copyDone(List list) {
        Alert.dismissProgress();

        String formatted = "" + list.size();
        String plural = getString(list.size() == 1 ? R.string.dialog_wardrobe_skin : R.string.dialog_wardrobe_skins);
        String message = String.format(getString(R.string.dialog_copy_wardrobe_format_done), formatted, plural);

        Alert.showSuccessMessage(getContext(), message);

        // The size is read before clear because the caller passes mSelectedPositions itself;
        // clearing first would make it 0.
        int size = list.size();
        mSelectedPositions.clear();

        for (int index = 0; index < size; index++) {
            mSelectedPositions.add(index);
        }

        ArrayList result = new ArrayList();
        result.addAll(mItemList);

        mGridViewAdapter.set(result);
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Entry point for renaming by wardrobe key; it opens the title dialog.
     */
    public void renameFromWardrobe(String title) {
        OpenEditTitleDialog(title);
    }

    /**
     * Opens a text dialog prefilled with the current title taken from the key. Input containing ",
     * ", empty input or an existing title is rejected with an error message; otherwise
     * UpdateSkinTitle renames the skin and, on success, the list is reloaded.
     */
    private void OpenEditTitleDialog(String key) {
        HashMap itemInfo = BackupUtils.genWardrobeItemFromKey(key);
        final String preTitle = (String) itemInfo.get("TITLE");

        new MaterialDialog.Builder(mContext)
                .content(R.string.dialog_edit_rename)
                .contentColorRes(R.color.warm_grey)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(null, preTitle, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String str = String.valueOf(input);

                        if(str.contains(", ")) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_separator));
                            return;
                        }

                        if (str == null || str.length() == 0) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_empty));
                            return;
                        }

                        // Titles are checked for existence before the update so two skins never
                        // get the same title through this dialog; dismiss is called only on this
                        // branch, after the update is attempted.
                        if (DatabaseManager.instance().IsExistTitle(str)) {
                            Alert.showErrorMessage(getContext(), getString(R.string.error), getString(R.string.error_edit_title_exist));
                        } else {
                            boolean bResult = DatabaseManager.instance().UpdateSkinTitle(preTitle, str);
                            if (bResult) {
                                Toast.makeText(getContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();
                                setEditButtonsEnable();
                                // Reloading from the database shows the new title in the grid.
                                RefreshWardrobeList();
                            }
                            dialog.dismiss();
                        }
                    }
                })
                .negativeText(R.string.button_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .show();
    }
}
