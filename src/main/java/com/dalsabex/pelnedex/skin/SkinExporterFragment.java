/*
 * Shows the wardrobe skins stored in the database as a grid and returns the one the user taps to
 * the host activity. InitUI, run from onViewCreated, sets up the swipe-refresh view and the grid.
 * RefreshWardrobeList loads the database rows as HashMaps (keys SKIN, TITLE, TYPE, URL) into
 * mItemList, which SkinGridAdapter draws as shadowed thumbnails. A tap writes the item's SKIN
 * bytes to a PNG, wraps it in a FileProvider content URI and finishes the activity with RESULT_OK,
 * or with RESULT_CANCELED when no URI results. stopDragging writes the grid order back to the
 * database as SEQ values.
 */
package com.dalsabex.pelnedex.skin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.database.DatabaseManager;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import app.util.FileUtils;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

public class SkinExporterFragment extends Fragment {
    private final String PATH_MCPE_DIR = "/games/com.mojang/minecraftpe";
    private final String PATH_MCPE_SKIN = PATH_MCPE_DIR+"/custom.png";

    private Context mContext;
    private SwipeRefreshLayout mRefresh;
    private DynamicGridView mGridView;
    /**
     * Raw list of HashMap rows. RefreshWardrobeList replaces it wholesale, and the adapter is
     * handed separate copies, so the two must be re-synced with set() after each change.
     */
    private ArrayList mItemList;

    /**
     * Set to 0 in onViewCreated. A value of 0 decodes each item's SKIN byte array; any other value
     * loads its URL through Fresco. stopDragging saves order only in mode 0.
     */
    private int mSkinViewType;
    private int mDefaultPageColor, mSelectedPageColor;
    /**
     * May be null; each use in this class checks for null first.
     */
    private ArrayList<Object> mSelectedPositions;
    private SkinGridAdapter mGridViewAdapter;

    private boolean bVisiblePage;
    private boolean bNeedMigrate;

    /**
     * Main-looper handler created in InitUI; disableRefresh posts through it so the refresh
     * spinner is only touched on the UI thread.
     */
    private Handler guiThreadHandler;

    private int mType;

    /**
     * Stores both values as fragment arguments, which the framework keeps across fragment
     * recreation.
     */
    public static SkinExporterFragment newInstance(int sectionNumber, String title) {
        SkinExporterFragment fragment = new SkinExporterFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public SkinExporterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skin_exporter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSkinViewType = 0;

        InitUI();
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Uses getView(), so it must not run before onViewCreated. The refresh listener is attached,
     * but setEnabled(false) switches the swipe gesture off.
     */
    private void InitUI() {
        mContext = getContext();
        guiThreadHandler = new Handler(Looper.getMainLooper());
        //for grid
        mSelectedPageColor = ContextCompat.getColor(mContext, R.color.light_sage_six);
        mDefaultPageColor = ContextCompat.getColor(mContext, R.color.white_five);

        // Refresh Information
        mRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_view);
        mRefresh.setOnRefreshListener(mRefreshListener);
        mRefresh.setColorSchemeResources(R.color.colorAccent);
        ViewCompat.setNestedScrollingEnabled(mRefresh, true);
        mRefresh.setEnabled(false);

        // init dynamicgridview
        InitGridView();
    }

    private void InitGridView() {
        // grid init
        mGridView = (DynamicGridView) getView().findViewById(R.id.grid_items);
        ViewCompat.setNestedScrollingEnabled(mGridView, true);

        int columnCount = Application.getColumnCount(getContext());
        mGridView.setEditModeEnabled(true);

        mGridView.setNumColumns(columnCount);
        mGridView.setDrawingCacheEnabled(true);

        // Must run before the adapter is built because it creates mItemList. On the first pass
        // mGridViewAdapter is still null, so it only fills the list; that is why checkEmptyResult
        // is called separately below.
        RefreshWardrobeList();

        mGridViewAdapter = new SkinGridAdapter(getContext() , mItemList, columnCount);
        mGridView.setAdapter(mGridViewAdapter);

        mGridView.setOnItemClickListener(mItemClickListener);
        checkEmptyResult();
    }

    /**
     * Returns early once the view is gone. The empty message is shown only when the list exists
     * and holds zero items, and tapping it reloads from the database; in every other case the
     * message is hidden.
     */
    private void checkEmptyResult() {
        if (getView() == null) return;
        Logger.W(Logger.getTag(), "Empty Check.. "+(mItemList == null?"NULL":mItemList.size()));
        if (mItemList != null && mItemList.size() == 0) {
            TextView emptyview = (TextView)getView().findViewById(R.id.empty_result_message);
            emptyview.setVisibility(View.VISIBLE);
            emptyview.setText(getString(R.string.empty_result_skins));
            emptyview.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 Logger.W(Logger.getTag(), "Refresh.. ");
                                                 RefreshWardrobeList();
                                             }
                                         });
            if (mItemList.size() == 1 && mSkinViewType != 0) {
                mItemList.clear();
                if (mGridViewAdapter != null) {
                    ArrayList newDatas = new ArrayList();
                    newDatas.addAll(mItemList);
                    mGridViewAdapter.set(newDatas);
                    mGridViewAdapter.notifyDataSetChanged();
                }
            }
        }
        else {
            if (getView() != null) {
                getView().findViewById(R.id.empty_result_message).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A fresh list is always built, so a null from GetWardrobeSkins gives an empty grid rather
     * than a null list. Once the adapter exists it gets a copy, the empty check is redone, and any
     * pull-to-refresh spinner is stopped.
     */
    private void RefreshWardrobeList() {
        mItemList = new ArrayList();
        List<HashMap<String, Object>> skinList = DatabaseManager.instance().GetWardrobeSkins();
        if (skinList != null) {
            mItemList.addAll(skinList);
        }

        if (mGridViewAdapter != null) {
            ArrayList newDatas = new ArrayList();
            newDatas.addAll(mItemList);
            mGridViewAdapter.set(newDatas);
            mGridViewAdapter.notifyDataSetChanged();
            checkEmptyResult();
            disableRefresh();
        }
    }

    /**
     * Returns without finishing when ensureStoragePermission reports false. Any other path
     * finishes the host activity with either a result URI or RESULT_CANCELED.
     */
    protected void actionItemClicked(View v, int pos) {
        if (!FileUtils.ensureStoragePermission(getActivity())) return;

        ViewHolder view = (ViewHolder)v.getTag();
        Object obj = mGridViewAdapter.getItem(pos);

        if (obj instanceof HashMap) {
            HashMap<String, Object> item = (HashMap<String, Object>) obj;
            Bitmap bmmImage = BitmapUtils.getImageFromByteArray((byte[]) item.get("SKIN"));

            Logger.W(Logger.getTag(), "Selected..."+item);
            if (bmmImage != null) {
                // The same file name is used for every export.
                String sTempFileName = "export.png";
                String sReturnPath = BitmapUtils.StoreBitmapExternal(bmmImage, sTempFileName, BitmapUtils.StoreType.Export);
                File returnFile = new File(sReturnPath);
                // The authority must match a FileProvider declared in the app manifest, or
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(mContext, "com.dalsabex.pelnedex.provider", returnFile);

                Logger.W(Logger.getTag(), "Selected... Uri " + uri);
                if (uri != null) {
                    // FLAG_GRANT_READ_URI_PERMISSION lets the caller that receives this result
                    // read the content URI set as its data.
                    Intent returnIntent = new Intent("output");

                    returnIntent.putExtra("return-data", true);
                    returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    returnIntent.setData(uri);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                    return;
                }
            }
        }
        // Reached when the item is not a map, its SKIN bytes do not decode, or no URI was
        // produced.
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    /**
     * Stores the bitmap as Skin.png, then looks for a MediaStore row whose DATA column equals the
     * stored path. If a row is found, the URI is built from its _ID; for example, id 42 gives the
     * external images URI with "/42" appended. Otherwise, a new row is inserted for the path if
     * the file exists, and null is returned if it does not. The cursor is closed on both branches.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        // create tmp file from bitmap, and create uri
        String sTempFileName = "Skin.png";
        String sReturnPath = BitmapUtils.StoreBitmapExternal(inImage, sTempFileName, BitmapUtils.StoreType.Export);

        Cursor cursor = inContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { sReturnPath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) cursor.close();
            File file = new File(sReturnPath);
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, sReturnPath);
                return inContext.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Posted rather than run inline so it executes on the main thread; the getActivity check skips
     * it if the fragment has been detached by then.
     */
    private void disableRefresh() {
        if (mRefresh == null) return;
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);
                }
            }
        });
    }

    public boolean isEditing() {
        if (mGridView == null) return false;
        return mGridView.isEditMode();
    }

    /**
     * Clears any selection and invalidates the adapter so no cell stays highlighted during a drag.
     * The dragged view is scaled by 2 dp.
     */
    public void startDragging(int pos) {
        if (mSelectedPositions != null && mSelectedPositions.size() > 0) {
            mSelectedPositions.clear();
            mGridViewAdapter.notifyDataSetInvalidated();
        }

        mGridView.setScaleHoverView(BitmapUtils.dpToPx(2));
        mGridView.startEditMode(pos);
    }

    /**
     * Pulls the adapter's reordered items back into mItemList and numbers each non-ADS item by its
     * grid index, with TITLE identifying the row. For example, [A, ADS, B] saves A as SEQ 0 and B
     * as SEQ 2, so ad slots leave gaps in the sequence.
     */
    public void stopDragging() {
        if (mSkinViewType != 0) return;

        mGridView.stopEditMode();

        mItemList.clear();
        mItemList.addAll(mGridViewAdapter.getItems());

        ArrayList updateSeqList = new ArrayList();
        for(int index = 0; index < mItemList.size(); index++) {
            if (mItemList.get(index) instanceof HashMap) {
                HashMap<String, Object> item = (HashMap<String, Object>) mItemList.get(index);
                if (!item.get("TYPE").equals("ADS")) {
                    HashMap<String, Object> skinObj = new HashMap<>();
                    skinObj.put("SEQ", index);
                    skinObj.put("TITLE", item.get("TITLE"));

                    updateSeqList.add(skinObj);
                }
            }
        }
        DatabaseManager.instance().UpdateSkinSeq(updateSeqList);

        // The adapter again receives its own copy of the list, not mItemList itself.
        ArrayList newDatas = new ArrayList();
        newDatas.addAll(mItemList);

        mGridViewAdapter.set(newDatas);
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Attached as the tag of each inflated cell so the click path and getView can reach its child
     * views.
     */
    private class ViewHolder {
        public SimpleDraweeView image;
        public TextView title;
        public ImageView check;
        public View top_content;
        public View container;
    }

    private class SkinGridAdapter extends BaseDynamicGridAdapter {
        private String fbTest;
        private int scaledDraweeViewSize;
        RelativeLayout.LayoutParams mSmallImageParams, mDefaultImageParams;

        /**
         * Empties the adapter's current items before set, then redraws.
         */
        public void refreshDatas(final List<?> items) {
            getItems().clear();
            set(items);
            notifyDataSetChanged();
        }

        public SkinGridAdapter(final Context context, final List<?> items, final int columnCount) {
            super(context, items, columnCount);

            // Thumbnail edge in pixels used as Fresco's resize target: screen width divided by
            // columns, for example 1080 / 3 = 360. columnCount must be positive.
            scaledDraweeViewSize = getContext().getResources().getDisplayMetrics().widthPixels / columnCount;

            mSmallImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(75), BitmapUtils.dpToPx(75));
            mSmallImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mSmallImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            mDefaultImageParams = new RelativeLayout.LayoutParams(BitmapUtils.dpToPx(96), BitmapUtils.dpToPx(96));
            mDefaultImageParams.setMargins(0, BitmapUtils.dpToPx(15), 0, 0);
            mDefaultImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> item = (HashMap<String, Object>)this.getItem(position);

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_skin_edit, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.item_skin_image);
            holder.title = (TextView) convertView.findViewById(R.id.item_skin_text);
            holder.top_content = convertView.findViewById(R.id.top_layer);
            holder.check = (ImageView)convertView.findViewById(R.id.item_skin_edit_checker);
            holder.container = convertView.findViewById(R.id.container);

            convertView.setTag(holder);

            if (mItemList.size() <= position) return convertView;

            ViewHolder view = (ViewHolder)convertView.getTag();
            SimpleDraweeView image = view.image;
            TextView title = view.title;

            image.setLayoutParams(mDefaultImageParams);
            setImageWithInfo(image, item);

            if (item.containsKey("TITLE")) {
                // Escaping '<' before Html.fromHtml makes tags in a title display as text instead
                // of being parsed; for example, "<b>x" shows literally.
                title.setText(Html.fromHtml(item.get("TITLE").toString().replaceAll("<", "&lt;")));
            }

            else {
                title.setText("");
            }
            // The checker and background are reset to their defaults before the selection test
            // below re-applies them.
            view.check.setVisibility(View.GONE);
            view.check.setTag(position);
            view.check.setSelected(false);
            view.container.setBackgroundColor(mDefaultPageColor);

            if (mSelectedPositions != null) {
                // mSelectedPositions holds boxed Integer positions. The int is autoboxed, so contains
                // matches only Integer entries.
                if (mSelectedPositions.contains(position)) {
                    view.check.setSelected(true);
                    view.container.setBackgroundColor(mSelectedPageColor);
                }
            }
            return convertView;
        }

        private void setImageWithInfo(SimpleDraweeView image, HashMap<String, Object> item) {
            String strType = (String) item.get("TYPE");

            if (mSkinViewType == 0) {
                Bitmap ori = BitmapUtils.getImageFromByteArray((byte[]) item.get("SKIN"));
                if (ori != null) {
                    image.setImageBitmap(makeThumbnailImage(ori, strType));
                }
            }
            else {
                Uri url = Uri.parse((String) item.get("URL"));

                image.setImageURI(url);

                // Keyed by the URL, so Fresco caches the processed bitmap per URL.
                OperationPostprocessor operationPostprocessor = new OperationPostprocessor(strType, url.toString());

                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(url)
                        .setPostprocessor(operationPostprocessor)
                        .setResizeOptions(new ResizeOptions(scaledDraweeViewSize, scaledDraweeViewSize))
                        .build();
                DraweeController dc = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(image.getController())
                        .build();
                image.setController(dc);
            }

            // The view keeps its row map as a tag.
            image.setTag(item);
        }

        /**
         * Runs inside Fresco's pipeline to turn each decoded URL image into the same shadowed
         * thumbnail as the byte-array path.
         */
        private class OperationPostprocessor extends BasePostprocessor {
            private String type;
            private String key;

            public OperationPostprocessor(String typeText, String cacheKeyText) {
                type = typeText;
                key = cacheKeyText;
            }

            @Override
            public String getName() {
                return super.getName();
            }

            @Override
            public CacheKey getPostprocessorCacheKey() {
                // The processed result is cached under the URL string alone; the type is not part
                // of the key.
                return new SimpleCacheKey(key);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap src, PlatformBitmapFactory bitmapFactory) {

                src = makeThumbnailImage(src, type);

                // Pixels are copied one by one into a bitmap from the pipeline's factory.
                // cloneOrNull hands the caller its own reference, and the finally block closes the
                // local one, so the bitmap lives on only through the returned clone.
                CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(src.getWidth(), src.getHeight());
                try {
                    Bitmap bitmap = bitmapRef.get();
                    bitmap.setHasAlpha(true);

                    for (int x = 0; x < src.getWidth(); ++x) {
                        for (int y = 0; y < src.getHeight(); ++y) {
                            bitmap.setPixel(x, y, src.getPixel(x, y));
                        }
                    }
                    return CloseableReference.cloneOrNull(bitmapRef);
                }
                finally {
                    CloseableReference.closeSafely(bitmapRef);
                }

            }
        }

        /**
         * The side is 33 dp in pixels with a floor of 99. For example, density 2.0 gives 66, which
         * is raised to 99, and density 4.0 gives 132. Scaling with filtering off keeps hard pixel
         * edges.
         */
        private Bitmap makeThumbnailImage(Bitmap src, String type) {
            int sz = (int)(33 * ResolutionUtils.getDensity(getContext()));
            sz = sz < 99 ? 99 : sz;
            Bitmap resized = Bitmap.createScaledBitmap(BitmapUtils.MakeThumbnailImage(src, type, true, true), sz, sz, false);

            // add shadow.
            return BitmapUtils.addShadow(resized, resized.getHeight(), resized.getWidth(), Color.GRAY, 1, 1, 1);
        }

        private int getViewType(int position) {
            return 0;
        }
    }

    /**
     * Waits 1000 ms before reloading, and the reload stops the spinner through disableRefresh.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RefreshWardrobeList();
                }
            }, 1000);
        }
    };

    /**
     * A drop ends edit mode and persists the new order through stopDragging.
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

    /**
     * Positions beyond mItemList are ignored, so a click never reaches actionItemClicked with an
     * index the list lacks.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mItemList == null || mItemList.size() <= position) return;
            actionItemClicked(view, position);
        }
    };
}
