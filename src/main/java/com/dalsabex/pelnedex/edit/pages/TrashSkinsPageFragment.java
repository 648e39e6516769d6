/*
 * Shows the skins held in the database trash in a grid, where the user selects items and then
 * deletes them permanently or restores them. RefreshWardrobeList loads GetTrashSkins into
 * mItemList, and the adapter always receives a new list built from it. Taps record grid positions
 * in mSelectedPositions, which also drive each cell's highlight and the enabled state of the edit
 * buttons. Delete and restore resolve those positions to item maps on the main thread, run the
 * database calls on a worker thread, and post the list update back through guiThreadHandler. Setup
 * must run from onViewCreated, because InitUI and the helpers it calls look views up through
 * getView().
 */
package com.dalsabex.pelnedex.edit.pages;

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
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.ResolutionUtils;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

public class TrashSkinsPageFragment extends Fragment{

    /**
     * Captured in InitUI; the progress dialogs shown by delete and restore use it.
     */
    private Context mContext;
    /**
     * Main-thread handler that worker threads and disableRefresh use to post UI updates.
     */
    private Handler guiThreadHandler;
    private int mPagePosition;
    private int mSkinViewType;
    private int mDefaultPageColor;
    private int mSelectedPageColor;
    /**
     * Holds boxed Integer grid positions. It is typed as Object so that remove((Object) position)
     * removes by value. It stays null until the first tap or select-all.
     */
    private ArrayList<Object> mSelectedPositions;
    private SwipeRefreshLayout mRefresh;
    private DynamicGridView mGridView;
    private SkinGridAdapter mGridViewAdapter;
    /**
     * Raw list of HashMap item records. RefreshWardrobeList replaces it with a new list, and the
     * adapter is given copies of its contents.
     */
    private ArrayList mItemList;
    /**
     * Last computed visibility, so setUserVisibleHint reloads only when visibility actually flips.
     */
    private boolean bVisiblePage;
    /**
     * Set through setType, and used as the page position when the host is
     * CommunityReportSkinListActivity.
     */
    private int mType;
    /**
     * Waits one second before reloading, and disableRefresh stops the spinner once the list is
     * reloaded. InitUI disables the swipe gesture, so this listener starts only if mRefresh is
     * enabled again.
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
    /**
     * A drop ends the drag and persists the new order through stopDragging.
     */
    private DynamicGridView.OnDropListener mItemDropListener = new DynamicGridView.OnDropListener() {
        @Override
        public void onActionDrop() {
            Logger.W(Logger.getTag(), "dropped");
            stopDragging();
            Logger.W(Logger.getTag(), "dropped end..");
        }
    };

    /**
     * Only logs drag progress. The reordering itself is read from the adapter in stopDragging.
     */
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

    /**
     * Both values go into the arguments bundle, which onViewCreated passes to
     * FragmentPagerItem.getPosition unless the report activity is the host.
     */
    public static TrashSkinsPageFragment newInstance(int index, String title) {
        TrashSkinsPageFragment fragment = new TrashSkinsPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("section_number", index);
        bundle.putString("section_title", title);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_myskins_trash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs before mPagePosition is assigned below, so it logs the previous value, which
        // is 0 on first creation.
        Logger.W(
                Logger.getTag(),
                "INIT "
                        + mPagePosition
                        + " :: "
                        + getArguments()
                        + " :: "
                        + savedInstanceState
                        + " :: "
                        + mItemList
        );

        // The report activity supplies its page number through setType, so setType has to be
        // called before the view is created. Any other host takes the position from the pager item
        // arguments.
        if (getActivity() instanceof CommunityReportSkinListActivity) {
            mPagePosition = mType;
            Logger.W(Logger.getTag(), "INIT " + mPagePosition + " :: " + getArguments());
        }else{
            mPagePosition = FragmentPagerItem.getPosition(getArguments());
        }

        // Type 0 selects decoding of the SKIN bytes in the adapter and lets stopDragging persist
        // the order. RefreshAllDatas reloads only for this type.
        mSkinViewType = 0;

        InitUI();
    }

    public void setType(int type){
        mType = type;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The page counts as visible only when it is both user-visible and menu-visible. Reloads
        // happen only when this value changes and the adapter exists. For example, turning from
        // false to true reloads the trash, and turning back to false reloads it again.
        boolean bVisibleHint = isVisibleToUser && isMenuVisible();
        if(bVisiblePage != bVisibleHint){
            bVisiblePage = bVisibleHint;
            if(mGridViewAdapter != null) RefreshAllDatas();
        }
        Logger.W(Logger.getTag(), "EditWardrobe Visible Hint "
                + mPagePosition
                + ", "
                + isVisibleToUser
                + " :: "
                + isResumed()
                + " :: "
                + isVisible()
                + " :: "
                + isMenuVisible()
                + " ::::: "
                + bVisibleHint
        );
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Tells MainActivity whether page 0 is the one now shown.
        if(menuVisible && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setWardrobePageChanged(mPagePosition == 0);

        // Rebinds the adapter to a fresh copy of mItemList without querying the database. A
        // non-null adapter implies mGridView is set, because InitGridView assigns the grid first.
        if(menuVisible && isResumed() && mGridViewAdapter != null){
            Logger.W(Logger.getTag(), "count.. " + mGridView.getCount());
            ArrayList arrNewList = new ArrayList();
            arrNewList.addAll(mItemList);
            mGridViewAdapter.set(arrNewList);
            mGridViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The context and handler are set first because the colour lookups use mContext and later
     * refreshes post through guiThreadHandler. The grid must exist before setEditButtonsEnable,
     * which asks the adapter for its count once a selection exists.
     */
    private void InitUI(){
        mContext = getContext();
        guiThreadHandler = new Handler(Looper.getMainLooper());
        mSelectedPageColor = ContextCompat.getColor(mContext, R.color.light_sage_six);
        mDefaultPageColor = ContextCompat.getColor(mContext, R.color.white_five);

        mRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        ViewCompat.setNestedScrollingEnabled(mRefresh, true);
        // Disables the pull gesture, so the refresh listener is not started by swiping.
        mRefresh.setEnabled(false);

        InitGridView();

        // The edit panel with select-all, delete and restore is shown from the start on this page.
        setEditMode(true);
        // There is no selection yet, so delete and restore start in their disabled look.
        setEditButtonsEnable();
    }

    private void InitGridView(){
        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);

        // The column count also reaches the adapter, which divides the screen width by it to size
        // URL thumbnails.
        int nColumnCount = Application.getColumnCount(getContext());
        mGridView.setEditModeEnabled(false);
        mGridView.setNumColumns(nColumnCount);
        mGridView.setDrawingCacheEnabled(true);

        // The list is loaded before the adapter exists. At this point mGridViewAdapter is null, so
        // RefreshWardrobeList only fills mItemList. The adapter then receives mItemList itself,
        // whereas later updates hand it copies.
        RefreshWardrobeList();
        mGridViewAdapter = new SkinGridAdapter(getContext(), mItemList, nColumnCount);

        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnDragListener(mItemDragListener);
        mGridView.setOnDropListener(mItemDropListener);
        mGridView.setOnItemClickListener(mItemClickListener);
        // Shows the empty-trash message right away when the database returned nothing.
        checkEmptyResult();
    }

    /**
     * Only view type 0 has a loader. Any other type leaves the list unchanged.
     */
    public void RefreshAllDatas(){
        Logger.W(Logger.getTag(), "Refresh all items");
        switch (mSkinViewType){
            case 0:
                RefreshWardrobeList();
                break;
            default:break;
        }
    }

    /**
     * Returns early when the view is gone, which can happen when a posted callback runs after the
     * view is destroyed. An empty, non-null list shows a tappable message that reloads the trash.
     * A null list hides the message.
     */
    private void checkEmptyResult(){
        if(getView() == null) return;
        Logger.W(Logger.getTag(), "Empty Check.. " + (mItemList == null ? "NULL" : mItemList.size()));
        if(mItemList != null && mItemList.size() == 0){
            TextView tvEmptyMessage = (TextView) getView().findViewById(R.id.empty_result_message);
            tvEmptyMessage.setVisibility(View.VISIBLE);
            tvEmptyMessage.setText(getString(R.string.empty_result_skins));
            tvEmptyMessage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Logger.W(Logger.getTag(), "Refresh.. ");
                            RefreshAllDatas();
                        }
                    }
            );

            if(mItemList.size() == 1 && mSkinViewType != 0){
                mItemList.clear();
                if(mGridViewAdapter != null){
                    ArrayList arrNewList = new ArrayList();
                    arrNewList.addAll(mItemList);
                    mGridViewAdapter.set(arrNewList);
                    mGridViewAdapter.notifyDataSetChanged();
                }

            }
        }else{
            if(getView() != null){
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call builds a new mItemList, so a null result from GetTrashSkins gives an empty list
     * and the empty message. Selected positions are left as they are. Once the adapter exists, it
     * also gets a copy, the empty check runs again, and the spinner is stopped.
     */
    private void RefreshWardrobeList(){
        mItemList = new ArrayList();

        List trashSkins = DatabaseManager.instance().GetTrashSkins();
        if(trashSkins != null) mItemList.addAll(trashSkins);

        if(mGridViewAdapter != null){
            ArrayList arrNewList = new ArrayList();
            arrNewList.addAll(mItemList);
            mGridViewAdapter.set(arrNewList);
            mGridViewAdapter.notifyDataSetChanged();
            checkEmptyResult();
            disableRefresh();
        }
    }

    private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if(!mGridView.isEditMode()){
                startDragging(position);
                return true;
            }else{
                return false;
            }
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores clicks on positions past the end of mItemList, such as a cell the adapter
            // shows while the two lists differ in length.
            if(mItemList != null && mItemList.size() > position){
                actionItemClicked(view, position);
            }
        }
    };

    /**
     * Toggles selection using the check mark's current selected state in the clicked cell, which
     * getView keeps in step with mSelectedPositions. The holder comes from the tag that getView
     * sets on every cell.
     */
    protected void actionItemClicked(View view, int position){
        ViewHolder holder = (ViewHolder) view.getTag();

        if(mSelectedPositions == null) mSelectedPositions = new ArrayList<>();

        Logger.W(Logger.getTag(), "DUP TEST Clicked... " + position + " :: " + holder + " :: " + holder.check.isSelected());
        if(holder.check.isSelected()){
            holder.check.setSelected(false);
            holder.container.setBackgroundColor(mDefaultPageColor);
            // The Object cast makes remove work by value. For example, with [3, 5] a tap on 5
            // leaves [3], whereas remove(5) as an int would try to remove index 5.
            if(mSelectedPositions.contains(position)) mSelectedPositions.remove((Object) position);
        }else{
            holder.check.setSelected(true);
            holder.container.setBackgroundColor(mSelectedPageColor);
            // A position is added only when its check was unselected, and getView marks every
            // stored position as selected, so repeated taps alternate add and remove.
            mSelectedPositions.add(position);
        }

        Logger.W(Logger.getTag(), "DUP TEST Clicked...after " + position + " :: " + holder + " :: " + holder.check.isSelected());
        for(Object obj : mSelectedPositions){
            Logger.W(Logger.getTag(), "Selected Page : " + obj);
        }

        setEditButtonsEnable();
    }

    private class SkinGridAdapter extends BaseDynamicGridAdapter {

        /**
         * Resize target for URL images, in pixels. For example, a 1080 px wide screen with 3
         * columns gives 360.
         */
        private int scaledDraweeViewSize;
        private RelativeLayout.LayoutParams mSmallImageParams;
        private RelativeLayout.LayoutParams mDefaultImageParams;

        public void refreshDatas(List<?> items){
            this.getItems().clear();

            this.set(items);
            this.notifyDataSetChanged();
        }

        public SkinGridAdapter(Context context, List<?> datas, int nColumns) {
            super(context, datas, nColumns);
            this.scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels/nColumns;

            mSmallImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            mSmallImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mSmallImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            mDefaultImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        private int getViewType(int position){
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each item is a HashMap read by key: TYPE, TITLE, SKIN for stored bytes, URL for
            // remote images and PATH for a file.
            HashMap item = (HashMap) getItem(position);

            // A fresh item view is inflated on every call
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_skin_edit, parent, false);

            // The holder is kept as the view's tag, where actionItemClicked reads it back after a
            // tap.
            ViewHolder newHolder = new ViewHolder();
            newHolder.image = (SimpleDraweeView) convertView.findViewById(R.id.item_skin_image);
            newHolder.title = (TextView) convertView.findViewById(R.id.item_skin_text);
            newHolder.top_content = convertView.findViewById(R.id.top_layer);
            newHolder.check = (ImageView) convertView.findViewById(R.id.item_skin_edit_checker);
            newHolder.container = convertView.findViewById(R.id.container);
            convertView.setTag(newHolder);

            // When the adapter holds more items than mItemList, the extra cell is returned bare,
            // with no image or title.
            if(mItemList.size() <= position) return convertView;

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            final SimpleDraweeView draweeView = viewHolder.image;
            TextView skinNameView = viewHolder.title;

            draweeView.setLayoutParams(mDefaultImageParams);
            setImageWithInfo(draweeView, item);

            if (item.containsKey("TITLE")) {
                // Only '<' is escaped before Html.fromHtml, so the title shows tags as literal
                // text. For example, "a<b>" is displayed as "a<b>". An '&' is not escaped, so
                // entities such as "&amp;" are still decoded.
                skinNameView.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
            } else {
                skinNameView.setText("");
            }

            viewHolder.check.setVisibility(View.VISIBLE);
            // Stores the cell's position on the check mark view.
            viewHolder.check.setTag(position);

            // The cell is reset to unselected first and then marked again from mSelectedPositions, so
            // the highlight always follows the stored selection.
            viewHolder.check.setSelected(false);
            viewHolder.container.setBackgroundColor(mDefaultPageColor);

            if(mSelectedPositions != null && mSelectedPositions.contains(position)){
                viewHolder.check.setSelected(true);
                viewHolder.container.setBackgroundColor(mSelectedPageColor);
            }

            return convertView;
        }

        /**
         * Type 0 decodes the SKIN byte array and shows a thumbnail made from it, and if decoding
         * yields null the image is left unset. Other types load URL through Fresco, resized to
         * scaledDraweeViewSize and turned into the same kind of thumbnail by the postprocessor.
         */
        private void setImageWithInfo(SimpleDraweeView draweeView, HashMap info){
            String type = (String) info.get("TYPE");

            if(mSkinViewType == 0){
                byte[] imageByte = (byte[]) info.get("SKIN");
                Bitmap imageBitmap = BitmapUtils.getImageFromByteArray(imageByte);

                if(imageBitmap != null){
                    draweeView.setImageBitmap(makeThumbnailImage(imageBitmap, type));
                }
            }else{
                Uri imageUri = Uri.parse((String) info.get("URL"));
                draweeView.setImageURI(imageUri);
                // The postprocessor is keyed by the URL string, so Fresco can reuse a processed
                // thumbnail for the same address.
                OperationPostprocessor postprocessor
                        = new OperationPostprocessor(type, imageUri.toString());

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setPostprocessor(postprocessor)
                        .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                        .build();

                // Passing the old controller lets Fresco reuse it for the new request on this
                // view.
                draweeView.setController(
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setOldController(draweeView.getController())
                                .build());
            }

            // The item map is kept on the image view as its tag.
            draweeView.setTag(info);
        }

        private Bitmap makeThumbnailImage(Bitmap imageBitmap, String type){
            // The size is 33 dp in pixels with a floor of 99. For example, density 2.0 gives 66,
            // which is raised to 99, while density 3.5 gives 115.
            int targetSize = (int) (33 * ResolutionUtils.getDensity(getContext()));
            if(targetSize < 99) targetSize = 99;
            Bitmap thumbImage = BitmapUtils.MakeThumbnailImage(imageBitmap, type, true, true);
            // Scales with filtering off, so each source pixel becomes a sharp block instead of
            // being blurred.
            Bitmap thumbBitmap = Bitmap.createScaledBitmap(thumbImage, targetSize, targetSize, false);

            return BitmapUtils.addShadow(thumbBitmap, thumbBitmap.getHeight(), thumbBitmap.getWidth(), Color.GRAY, 1, 1f, 1f);
        }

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
             * The cache key is the URL alone, so all requests for one URL share one processed
             * result.
             */
            @Override
            public CacheKey getPostprocessorCacheKey() {
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(
                    Bitmap sourceBitmap,
                    PlatformBitmapFactory bitmapFactory) {
                // The processed thumbnail is a separate Bitmap, so its pixels are copied into a
                // bitmap that comes from Fresco's factory and is managed by Fresco.
                Bitmap postBitmap = makeThumbnailImage(sourceBitmap, type);
                CloseableReference<Bitmap> ref =
                        bitmapFactory.createBitmap(postBitmap.getWidth(), postBitmap.getHeight());
                try {
                    Bitmap bitmap = ref.get();
                    // Keeps the transparency of the thumbnail and its shadow in the copied pixels.
                    bitmap.setHasAlpha(true);
                    for (int x = 0; x < postBitmap.getWidth(); x++) {
                        for (int y = 0; y < postBitmap.getHeight(); y++) {
                            bitmap.setPixel(x, y, postBitmap.getPixel(x, y));
                        }
                    }

                    // The caller receives its own clone of the reference, and the finally block
                    // then releases this method's reference. The bitmap therefore stays alive
                    // exactly as long as the returned clone is open.
                    return CloseableReference.cloneOrNull(ref);
                } finally {
                    CloseableReference.closeSafely(ref);
                }
            }
        }
    }

    public boolean isEditing(){
        // Returns false before the grid is created.
        if(mGridView == null) return false;
        return mGridView.isEditMode();
    }

    private class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public View top_content;
        public ImageView check;
        public View container;
    }

    public void startDragging(int position){
        // Dragging reorders items, so stored positions would point at other items afterwards. The
        // selection is cleared and the cells are redrawn unselected before the drag starts.
        if(mSelectedPositions != null && mSelectedPositions.size() > 0){
            mSelectedPositions.clear();
            mGridViewAdapter.notifyDataSetInvalidated();
            setEditButtonsEnable();
        }
        mGridView.setScaleHoverView(BitmapUtils.dpToPx(2));
        mGridView.startEditMode(position);
    }

    public void stopDragging(){
        // Only view type 0 copies the new order back and persists it.
        if(mSkinViewType != 0) return;
        mGridView.stopEditMode();
        mItemList.clear();
        // Copies the order the user dragged into from the adapter back into mItemList.
        mItemList.addAll(mGridViewAdapter.getItems());

        ArrayList arrUpdateSeeds = new ArrayList();
        for(int j=0; j<mItemList.size(); j++){
            if(mItemList.get(j) instanceof HashMap) {
                HashMap item = (HashMap) mItemList.get(j);
                if (!item.get("TYPE").equals("ADS")) {
                    HashMap parameter = new HashMap();
                    // SEQ is the index in the full list, with ADS entries still counted. For
                    // example, [A, ADS, B] stores A as 0 and B as 2.
                    parameter.put("SEQ", j);
                    parameter.put("TITLE", item.get("TITLE"));
                    arrUpdateSeeds.add(parameter);
                }
            }
        }
        // Each entry sends only SEQ and TITLE to UpdateSkinSeq.
        DatabaseManager.instance().UpdateSkinSeq(arrUpdateSeeds);

        ArrayList arrNewList = new ArrayList();
        arrNewList.addAll(mItemList);
        mGridViewAdapter.set(arrNewList);
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * When the view has been destroyed, getView() returns null. The resulting NullPointerException
     * is caught and printed, and the buttons are left untouched.
     */
    private void setEditMode(boolean bShow){
        try{
            if(bShow) getView().findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
            else getView().findViewById(R.id.edit_layout).setVisibility(View.GONE);
            if(bShow){
                LinearLayout editBtnSelectAll = (LinearLayout) getView().findViewById(R.id.edit_btn_select_all);
                LinearLayout editBtnDelete = (LinearLayout) getView().findViewById(R.id.edit_btn_delete);
                LinearLayout editBtnRestore = (LinearLayout) getView().findViewById(R.id.edit_btn_restore);

                // Tags choose the action in editListener: 0 deletes, 1 restores, and 9 falls
                // through to the default select-all branch.
                editBtnSelectAll.setTag(9);
                editBtnSelectAll.setOnClickListener(editListener);

                editBtnDelete.setTag(0);
                editBtnDelete.setOnClickListener(editListener);

                editBtnRestore.setTag(1);
                editBtnRestore.setOnClickListener(editListener);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int nType = (Integer) view.getTag();
            Logger.W(Logger.getTag(), "Edit btn clicked : " + nType);
            switch (nType){
                case 0 :
                    if(mSelectedPositions.size() > 0) deleteFromTrash();
                    break;
                case 1 :
                    if(mSelectedPositions.size() > 0) restoreToWardrobe();
                    break;
                default :
                    // Select-all toggles by reading the first child of the button. setEnableWithId
                    // marks that child selected only when every item is selected. For example,
                    // with 10 items and 4 selected, the child is unselected, so positions 0 to 9
                    // are all added, and a second tap leaves the list empty.
                    mSelectedPositions = new ArrayList();
                    boolean bSelectall = false;
                    if(view instanceof LinearLayout){
                        bSelectall = !((LinearLayout) view).getChildAt(0).isSelected();
                    }else{
                        bSelectall = true;
                    }
                    if(bSelectall){
                        int itemCount = mGridViewAdapter.getCount();
                        for(int i=0; i< itemCount; i++){
                            mSelectedPositions.add(i);
                        }
                    }
                    // Redraws every cell so that its highlight matches the new selection list.
                    mGridViewAdapter.notifyDataSetChanged();
                    setEditButtonsEnable();
                    checkEmptyResult();
                    break;
            }
        }
    };

    /**
     * Select-all looks active only when at least one position is selected and their count equals
     * the adapter's count. Delete and restore look active whenever the selection is non-empty.
     */
    private void setEditButtonsEnable(){
        if(mSelectedPositions != null && mSelectedPositions.size() > 0
                && mSelectedPositions.size() == mGridViewAdapter.getCount())
        {
            setEnableWithId(R.id.edit_btn_select_all, true);
        }else{
            setEnableWithId(R.id.edit_btn_select_all, false);
        }

        if(mSelectedPositions != null && mSelectedPositions.size() != 0){
            if(mSelectedPositions.size() >= 1){
                setEnableWithId(R.id.edit_btn_delete, true);
                setEnableWithId(R.id.edit_btn_restore, true);
            }
        }else{
            setEnableWithId(R.id.edit_btn_delete, false);
            setEnableWithId(R.id.edit_btn_restore, false);
        }
    }

    /**
     * The select-all layout stays enabled in both states so it can also deselect. Its children's
     * selected flag mirrors bEnable, which editListener reads back. The other buttons are enabled
     * or disabled along with their look.
     */
    private void setEnableWithId(int nId, boolean bEnable){
        LinearLayout btnLayout = (LinearLayout) getView().findViewById(nId);

        if(nId == R.id.edit_btn_select_all){
            btnLayout.setEnabled(true);
        }else{
            btnLayout.setEnabled(bEnable);
        }

        for(int i=0; i<btnLayout.getChildCount(); i++){
            View childView = btnLayout.getChildAt(i);
            if(childView instanceof ImageView){ ((ImageView)childView).setSelected(bEnable); }
            else if(childView instanceof TextView) ((TextView)childView).setSelected(bEnable);
        }
    }

    private void restoreToWardrobe(){
        // The progress dialog stays up until the posted main-thread block dismisses it.
        Alert.showProgress(mContext, getString(R.string.progress_processing));

        // Entries in mSelectedPositions are grid positions, so they are resolved against the
        // grid's current items before anything is removed.
        final ArrayList<HashMap<String, Object>> selectedDatas = new ArrayList<>();
        // The double cast treats the list as Integers, which is what both actionItemClicked and
        // select-all put into it.
        for(Integer selectedItem : (ArrayList<Integer>) (ArrayList) mSelectedPositions){
            selectedDatas.add((HashMap<String, Object>) mGridView.getItemAtPosition(selectedItem));
        }

        // The database calls run on a worker thread, which touches only selectedDatas. mItemList
        // and the adapter are changed only in the posted block.
        new Thread(){
            @Override
            public void run() {
                final ArrayList<HashMap<String, Object>> restoredDatas = new ArrayList<>();
                boolean bRestored = false;
                // Each item is restored on its own by TITLE. restoredDatas records each success,
                // whereas bRestored holds only the latest result.
                for(HashMap<String, Object> selectedData : selectedDatas){
                    HashMap<String, Object> temp = new HashMap<>();
                    temp.putAll(selectedData);

                    if(selectedData != null){
                        bRestored = DatabaseManager.instance()
                                .RestoreSkin((String) selectedData.get("TITLE"));
                        // Restored items are removed from mItemList in the main-thread block
                        // below, which also replaces the adapter's copy.
                        if(bRestored) restoredDatas.add(selectedData);
                    }
                }
                // This is true when any selected item was restored, and it decides whether the
                // grid is refreshed and the success message shown.
                final boolean restored = !restoredDatas.isEmpty();

                guiThreadHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Skips all UI work when the fragment has been detached while the
                                // worker ran.
                                if (getActivity() == null) return;
                                Alert.dismissProgress();
                                if (restored){
                                    // The adapter's lists are filled with addAll from mItemList,
                                    // so they contain the same map objects, and remove finds each
                                    // restored item by equals.
                                    for(Object data : restoredDatas) mItemList.remove(data);
                                    // Positions refer to the old layout, so they are cleared
                                    // before the shorter list is shown.
                                    mSelectedPositions.clear();
                                    ArrayList arrNewList = new ArrayList<>();
                                    arrNewList.addAll(mItemList);
                                    mGridViewAdapter.set(arrNewList);
                                    mGridViewAdapter.notifyDataSetChanged();

                                    Alert.showSuccessMessage(getContext(), getString(R.string.dialog_recover_done));
                                }

                                // These two calls run even when nothing was restored, so the
                                // buttons and the empty message always reflect the current list.
                                setEditButtonsEnable();
                                checkEmptyResult();
                            }
                        }
                );
            }
        }.start();
    }

    private void deleteFromTrash(){
        String countString = "" + mSelectedPositions.size();
        // The noun follows the count. For example, 1 selection uses dialog_wardrobe_skin, and 3
        // selections use dialog_wardrobe_skins with "3" in the format.
        String itemName = mSelectedPositions.size() == 1 ?
                getString(R.string.dialog_wardrobe_skin) : getString(R.string.dialog_wardrobe_skins);
        String sTitle = getString(R.string.dialog_delete_wardrobe_title);
        String sContent = String.format(
                getString(R.string.dialog_delete_wardrobe_format), countString, itemName);
        String sConfirm = getString(R.string.dialog_confirm);
        String sCancel = getString(R.string.dialog_cancel);

        SweetAlertDialog.OnSweetClickListener listener = new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                Alert.showProgress(mContext, getString(R.string.progress_processing));

                final ArrayList<HashMap<String, Object>> selectedDatas = new ArrayList<>();
                // Positions are resolved when the user confirms, not when the dialog opens, so the
                // items read are those at these positions in the grid at that moment.
                for(Integer selectedItem : (ArrayList<Integer>) (ArrayList) mSelectedPositions){
                    selectedDatas.add((HashMap<String, Object>) mGridView.getItemAtPosition(selectedItem));
                }

                new Thread() {
                    @Override
                    public void run() {
                        final ArrayList<HashMap<String, Object>> deletedDatas = new ArrayList<>();
                        boolean bDeleted = false;
                        for(HashMap<String, Object> selectedData : selectedDatas){
                            HashMap<String, Object> temp = new HashMap<>();
                            temp.putAll(selectedData);

                            if(selectedData != null){
                                // The skin's file at PATH is removed only after the database
                                // delete for it succeeds.
                                bDeleted = DatabaseManager.instance()
                                        .DeleteTrashSkin((String) selectedData.get("TITLE"));
                                if(bDeleted) {
                                    deletedDatas.add(selectedData);
                                    if(selectedData.containsKey("PATH"))
                                        BitmapUtils.RemoveFileWithAbsolutePath((String) selectedData.get("PATH"));
                                }
                            }
                        }
                        // As with restore, the main thread is told whether any item was
                        // deleted.
                        final boolean deleted = !deletedDatas.isEmpty();

                        guiThreadHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        Alert.dismissProgress();
                                        if (deleted){
                                            // Deleted maps are removed by equals from mItemList,
                                            // in the same way as restored ones.
                                            for(Object data : deletedDatas) mItemList.remove(data);
                                            mSelectedPositions.clear();
                                            ArrayList arrNewList = new ArrayList<>();
                                            arrNewList.addAll(mItemList);
                                            mGridViewAdapter.set(arrNewList);
                                            mGridViewAdapter.notifyDataSetChanged();

                                            Alert.showSuccessMessage(getContext(), getString(R.string.dialog_delete_done));
                                        }
                                        // The confirmation dialog closes only after the worker has
                                        // finished and the list is updated.
                                        sweetAlertDialog.dismiss();
                                        setEditButtonsEnable();
                                        checkEmptyResult();
                                    }
                                }
                        );
                    }
                }.start();
            }
        };

        // Nothing is deleted until the user presses the confirm button of this dialog.
        Alert.showAlertDialogWithListener(getContext(), sTitle, sContent, sConfirm, sCancel, listener);
    }

    /**
     * Returns before InitUI has created mRefresh. The stop is posted to the main thread, so it may
     * run after a reload started from a worker, and it is skipped when the fragment has been
     * detached by then.
     */
    private void disableRefresh(){
        if(mRefresh == null) return;

        guiThreadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) return;

                        if (mRefresh.isRefreshing()) {
                            mRefresh.setRefreshing(false);
                        }
                    }
                }
        );
    }
}
