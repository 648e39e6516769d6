/*
 * RecyclerView adapter that shows the items of a ClipboardStore as pixel-art thumbnails with a
 * size label, and supports a multi-select mode. refresh copies the store's item list into a local
 * snapshot, which the adapter reads until the next refresh. Each bind loads the item's bitmap,
 * scales it to a size tier and recycles the unscaled original. A click either toggles the item's
 * id in the selected-key set or goes to the listener as an item click, depending on selection
 * mode.
 */
package com.dalsabex.pelnedex.editor3d;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.editor.ClipboardItem;
import app.editor.ClipboardStore;

import app.util.BitmapUtils;

import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ThumbnailAdapter extends RecyclerView.Adapter {
    private final ClipboardStore source;
    private ThumbnailListener listener;
    private boolean selectionMode;
    /**
     * Starts empty, so no rows show until refresh is called.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Holds item ids rather than positions, so a selection follows the item, not its row; items
     * with a null id can never be selected.
     */
    private final Set selectedKeys = new HashSet();

    public ThumbnailAdapter(ClipboardStore source) {
        this.source = source;
    }

    // Scales the part bitmap to a fixed thumbnail size, relative to a 64px texture.
    static Bitmap scaleThumbnail(Bitmap bitmap, ClipboardItem part) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // A missing or non-positive source width falls back to 64, which makes the ratio 1.
            float textureSize = part.sourceSkinSizeWidth > 0 ? (float)part.sourceSkinSizeWidth : 64.0F;
            // allowedPx is the bitmap's longer side measured in units of a 64-wide texture; for
            // example, a 16x8 bitmap from a 128-wide texture gives max(8, 4) = 8.
            float allowedPx = Math.max((float)bitmap.getWidth() * (64.0F / textureSize), (float)bitmap.getHeight() * (64.0F / textureSize));
            float targetSize;
            // Up to 11 units the target grows by 9 per unit (8 gives 72); up to 28 it is 100, and
            // above that 116.
            if (allowedPx <= 11.0F) {
                targetSize = allowedPx * 9.0F;
            } else if (allowedPx <= 28.0F) {
                targetSize = 100.0F;
            } else {
                targetSize = 116.0F;
            }

            float maxSide = Math.max((float)bitmap.getWidth(), (float)bitmap.getHeight());
            // A zero-sized bitmap is returned as is, which avoids dividing by zero.
            if (maxSide <= 0.0F) {
                return bitmap;
            } else {
                // The scale fits the longer side to targetSize and keeps the aspect ratio, so 16x8
                // with a target of 72 becomes 72x36; each side is at least 1.
                float scale = targetSize / maxSide;
                int dstW = Math.max(1, Math.round((float)bitmap.getWidth() * scale));
                int dstH = Math.max(1, Math.round((float)bitmap.getHeight() * scale));
                // The filter flag is false, so scaling uses nearest neighbour and pixel edges stay
                // sharp; when no resize is needed the same bitmap comes back.
                return dstW != bitmap.getWidth() || dstH != bitmap.getHeight() ? Bitmap.createScaledBitmap(bitmap, dstW, dstH, false) : bitmap;
            }
        } else {
            return null;
        }
    }

    private Bitmap loadThumbnail(ClipboardItem part) {
        Bitmap original = this.source.loadBitmap(part);
        if (original == null) {
            return null;
        } else {
            Bitmap scaled = scaleThumbnail(original, part);
            // The original is recycled only when a separate scaled copy exists, so a bitmap
            // returned unchanged stays usable.
            if (scaled != null && scaled != original && !original.isRecycled()) {
                original.recycle();
            }

            return scaled;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public Set getSelectedKeys() {
        // Returns a copy, so callers cannot change the adapter's selection through it.
        return new HashSet(this.selectedKeys);
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    public void bindItem(ThumbnailHolder holder, int position) {
        ClipboardItem part = (ClipboardItem)this.items.get(position);
        // Shows the source texture width, or the item's own width when that is not positive;
        // Locale.US fixes the digit format.
        holder.label.setText(String.format(Locale.US, "%d", part.sourceSkinSizeWidth > 0 ? part.sourceSkinSizeWidth : part.sourceWidth));
        // Nothing is cached: every bind loads and scales the bitmap again.
        Bitmap thumb = this.loadThumbnail(part);
        if (thumb != null) {
            BitmapDrawable drawable = new BitmapDrawable(holder.itemView.getResources(), thumb);
            // With filtering off, the pixels stay crisp when the view stretches the drawable.
            drawable.setFilterBitmap(false);
            holder.image.setImageDrawable(drawable);
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            // The view's size follows the thumbnail's pixel size, with each pixel count treated as
            // dp.
            params.width = BitmapUtils.dpToPx(thumb.getWidth());
            params.height = BitmapUtils.dpToPx(thumb.getHeight());
            holder.image.setLayoutParams(params);
        } else {
            holder.image.setImageDrawable(null);
        }

        // Items with a null id never show as checked.
        boolean checked = part.id != null && this.selectedKeys.contains(part.id);
        if (this.selectionMode) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            if (checked) {
                holder.checkIcon.setImageResource(DrawableResources.iconChecked);
                holder.checkIcon.clearColorFilter();
                holder.container.setBackgroundResource(DrawableResources.thumbnailBackgroundSelected);
            } else {
                holder.checkIcon.setImageResource(DrawableResources.iconUnchecked);
                holder.container.setBackgroundResource(DrawableResources.thumbnailBackground);
            }
        } else {
            // Every branch sets the icon visibility and the background, so a recycled holder never
            // keeps the selection look of its previous item.
            holder.checkIcon.setVisibility(View.GONE);
            holder.container.setBackgroundResource(DrawableResources.thumbnailBackground);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not taken from bind, because rows
                // can move after binding; NO_POSITION means the holder no longer stands for an
                // item.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ClipboardItem clickedPart = (ClipboardItem)ThumbnailAdapter.this.items.get(pos);
                    if (ThumbnailAdapter.this.selectionMode) {
                        if (clickedPart.id == null) {
                            return;
                        }

                        if (ThumbnailAdapter.this.selectedKeys.contains(clickedPart.id)) {
                            ThumbnailAdapter.this.selectedKeys.remove(clickedPart.id);
                        } else {
                            ThumbnailAdapter.this.selectedKeys.add(clickedPart.id);
                        }

                        // Rebinding only this row updates its check icon and background; the
                        // listener then gets the new total.
                        ThumbnailAdapter.this.notifyItemChanged(pos);
                        if (ThumbnailAdapter.this.listener != null) {
                            ThumbnailAdapter.this.listener.onSelectionCountChanged(ThumbnailAdapter.this.selectedKeys.size());
                        }
                    } else if (ThumbnailAdapter.this.listener != null) {
                        ThumbnailAdapter.this.listener.onItemClicked(clickedPart, pos);
                    }
                }

            }
        });
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResources.thumbnailItem, parent, false);
        return new ThumbnailHolder(view);
    }

    public void refresh() {
        this.items.clear();
        this.items.addAll(this.source.getItems());
        this.selectedKeys.clear();
        // Rebinds every row, which reloads every thumbnail.
        this.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onSelectionCountChanged(0);
        }

    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.selectedKeys.clear();
        // Rebinding all rows shows or hides the check icons for the new mode.
        this.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onSelectionCountChanged(0);
        }

    }

    public void setThumbnailListener(ThumbnailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ThumbnailHolder instances.
        this.bindItem((ThumbnailHolder)holder, position);
    }

    public interface ThumbnailListener {
        void onItemClicked(ClipboardItem part, int position);

        void onSelectionCountChanged(int count);
    }

    /**
     * Looks up the four child views by id once, so bindItem can reuse them on every bind.
     */
    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        final FrameLayout container;
        final ImageView image;
        final TextView label;
        final ImageView checkIcon;

        ThumbnailHolder(View itemView) {
            super(itemView);
            this.container = (FrameLayout)itemView.findViewById(ResourceIds.thumbnailContainer);
            this.image = (ImageView)itemView.findViewById(ResourceIds.thumbnailImage);
            this.label = (TextView)itemView.findViewById(ResourceIds.thumbnailLabel);
            this.checkIcon = (ImageView)itemView.findViewById(ResourceIds.thumbnailCheck);
        }
    }
}
