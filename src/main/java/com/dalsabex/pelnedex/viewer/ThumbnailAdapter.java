/*
 * Feeds a RecyclerView of thumbnail bitmaps, keeps track of one selected position and reports taps
 * to a ThumbnailClickListener. Each ThumbnailHolder records its root view's size from the inflated
 * layout and restores it on every bind, because the empty-slot case on tablets resizes the root.
 * Position 0 and null bitmaps get placeholder icons instead of the image. A tap moves the
 * selection through setSelectedIndex, which rebinds every row.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter {
    public interface ThumbnailClickListener {
        void onThumbnailClick(int index, Bitmap bitmap);
    }

    private final List bitmaps = new ArrayList();

    private final LayoutInflater inflater;
    /**
     * The row shown as selected starts at 0; -1 matches no position, so no row is highlighted.
     */
    private int selectedIndex;

    private final ThumbnailAdapter.ThumbnailClickListener listener;
    /**
     * The phone layout is used unless the constructor sees a SkinViewerActivity on a tablet.
     */
    private int itemLayoutId;

    public ThumbnailAdapter(Context context, ThumbnailAdapter.ThumbnailClickListener listener) {
        selectedIndex = 0;
        itemLayoutId = ResourceIds2.item_thumbnail;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        if (context instanceof SkinViewerActivity && Application.isTablet(context)) {
            itemLayoutId = ResourceIds2.item_thumbnail_tablet;
        }
    }

    public void bindBitmap(ThumbnailHolder holder, int pos) {
        // Positions are bounded by getItemCount, which equals the list size, so get stays in
        // range.
        holder.bindBitmap((Bitmap) bitmaps.get(pos), pos);
    }

    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(itemLayoutId, parent, false);
        return new ThumbnailHolder(view);
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    public void setBitmaps(List newBitmaps) {
        bitmaps.clear();
        if (newBitmaps != null) {
            bitmaps.addAll(newBitmaps);
        }

        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // There is no range check; the value is only compared with positions during binding. The
        // full refresh clears the old highlight and draws the new one.
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindBitmap((ThumbnailHolder) holder, pos);
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final ImageView imageView;
        private final ImageView placeholderView;
        private final int rootWidth;
        private final int rootHeight;

        ThumbnailHolder(View view) {
            super(view);
            root = view.findViewById(ResourceIds.thumbnail_root);
            ViewGroup.LayoutParams rootParams = root.getLayoutParams();
            // Records the sizes from the layout file, or WRAP_CONTENT when the root has no params,
            // so bindBitmap can undo the tablet resize on recycled holders.
            rootWidth = rootParams != null ? rootParams.width : ViewGroup.LayoutParams.WRAP_CONTENT;
            rootHeight = rootParams != null ? rootParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            placeholderView = (ImageView) view.findViewById(ResourceIds.placeholder_image);
            imageView = (ImageView) view.findViewById(ResourceIds.thumbnail_image);
        }

        private void onItemClick(int pos, Bitmap bitmap, View v) {
            if (listener != null) {
                listener.onThumbnailClick(pos, bitmap);
                if (bitmap != null) {
                    // The listener is told first, and the selection moves only after that and only
                    // when a listener is set; a tap on a null bitmap clears the selection with -1.
                    setSelectedIndex(pos);
                } else {
                    setSelectedIndex(-1);
                }
            }

        }

        void bindBitmap(Bitmap bitmap, int pos) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            ViewGroup.LayoutParams currentParams = root.getLayoutParams();
            // Example: a tablet holder stretched to full width and 40dp for an empty slot, then
            // recycled for a bitmap row, gets its recorded size back here.
            if (currentParams != null && (currentParams.width != rootWidth || currentParams.height != rootHeight)) {
                currentParams.width = rootWidth;
                currentParams.height = rootHeight;
                root.setLayoutParams(currentParams);
            }
            // Layouts without the placeholder view skip this block, so position 0 then shows its
            // bitmap like any other row.
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
                // Position 0 always shows the default icon and hides its bitmap, even when a
                // bitmap is present.
                if (pos == 0) {
                    placeholderView.setVisibility(View.VISIBLE);
                    placeholderView.setImageResource(DrawableResources.ic_thumbnail_default);
                    imageView.setVisibility(View.GONE);
                } else if (pos > 0 && bitmap == null) {
                    placeholderView.setVisibility(View.VISIBLE);
                    placeholderView.setImageResource(DrawableResources.ic_thumbnail_empty);
                    imageView.setVisibility(View.GONE);
                    // Empty slots stretch to the full width and a 40dp height only with the tablet
                    // layout on a tablet.
                    if (Application.isTablet(Application.getAppContext()) && ThumbnailAdapter.this.itemLayoutId == ResourceIds2.item_thumbnail_tablet) {
                        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.height = BitmapUtils.dpToPx(40);
                        root.setLayoutParams(layoutParams);
                    }
                }
            }

            root.setSelected(pos == selectedIndex);
            // The listener captures this bind's position and bitmap, so a new one is set on every
            // bind.
            root.setOnClickListener((v) -> {
                onItemClick(pos, bitmap, v);
            });
        }
    }
}
