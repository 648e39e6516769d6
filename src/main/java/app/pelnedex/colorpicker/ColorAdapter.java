/*
 * Binds a list of color integers to tiles in a RecyclerView, marks one color as selected, and lets
 * the user drag tiles to reorder them. selectColor finds the position to mark, preferring the tile
 * whose click is being handled. bindColor draws each tile and its check icon, plus a delete button
 * in the non-circular layout. Drag events reach the adapter through each ColorViewHolder's
 * DragListener, which records where the drag started; onItemMove then moves list entries and keeps
 * selectedPos on the same color. When a drag ends, the list and the selected index are written to
 * storage.
 */
package app.pelnedex.colorpicker;

import app.util.RoundedBitmapDrawable;
import app.util.BitmapUtils;
import app.util.ColorPalette;
import app.util.DebugLog;

import app.reorder.ItemTouchAdapter;
import app.reorder.ItemTouchViewHolder;
import app.reorder.ItemDragCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.ResourceIds3;

import java.util.ArrayList;
import java.util.List;

/**
 * The color adapter.
 */
public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {

    /**
     * Receives drag start and end for every holder, after the adapter has updated its own drag
     * state.
     */
    private final ItemDragCallback callback;
    interface DragListener {
        void onDragStart(ColorViewHolder viewHolder);
        void onDragEnd(ColorViewHolder viewHolder);
        }

    private Context context;
    /**
     * Position of the tile whose click is being handled, or -1 outside a click; it lets
     * selectColor pick that tile among duplicates.
     */
    private int pendingPos = -1;
    /**
     * dragPos is the dragged item's current position and dragFrom is its position at drag start;
     * both are -1 when no drag is running.
     */
    private int dragPos = -1;
    private int dragFrom = -1;
    private int selectedPos;
    /**
     * Position selected at the last full refresh; selectColor compares against it to decide
     * between refreshing every tile or just one.
     */
    private int previousPos;
    private boolean ignoreAlpha;
    private boolean reordered = false;
    private int selectedColor;
    private OnClickListener onItemClickListener;
    /**
     * Raw list holding Integer color values; each entry is cast to Integer when read.
     */
    private final List colors = new ArrayList<>();
    private final boolean circular;
    private final int layoutRes;

    private Drawable backgroundDrawable;
    private DragListener dragListener = new DragListener() {
        @Override
        public void onDragEnd(ColorViewHolder viewHolder) {
            DebugLog.logWarning(DebugLog.callerTag(), "Drag End....... size=" + colors.size()
                    + ", start=" + dragFrom + ", dragging=" + dragPos + ", reordered=" + reordered);
            callback.onDragEnd(viewHolder);
            if (dragPos != -1) {
                try {
                    ArrayList<Integer> colorsCopy = new ArrayList();
                    colorsCopy.addAll(colors);
                    ColorPalette.saveRecentColors(context, colorsCopy);
                    previousPos = selectedPos;
                    // commit writes the selected index synchronously, before the drag state is
                    // reset.
                    context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE)
                            .edit()
                            .putInt("PREF_COLOR_SELECTED_IDX", selectedPos)
                            .commit();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
            dragPos = -1;
            dragFrom = -1;
            reordered = false;
        }

        @Override
        public void onDragStart(ColorViewHolder viewHolder) {
            // Both positions start at the holder's current adapter position.
            dragPos = dragFrom = viewHolder.getAdapterPosition();
            reordered = false;
            DebugLog.logWarning(DebugLog.callerTag(), "Drag Start....... size=" + colors.size() + ", dragging=" + dragPos);
            callback.onDragStart(viewHolder);
        }
    };

    /**
     * Copies the given colors into the adapter's own list. The circular layout resource decides
     * whether tiles are circular and sets the background corner radius: half the item size for
     * circles, otherwise 8dp.
     */
    public ColorAdapter(Context context, ItemDragCallback callback, List colors, int layoutRes) {
        this.context = context;
        this.callback = callback;
        this.colors.addAll(colors);
        this.layoutRes = layoutRes;
        this.circular = layoutRes == ResourceIds2.color_item_circle;
        this.selectedPos = this.previousPos = -1;
        Bitmap checkedBitmap = BitmapFactory.decodeResource(this.context.getResources(), DrawableResources.transparent_pattern);
        float cornerRadius = this.circular ? this.context.getResources().getDimension(DimenResources.color_item_size) / 2.0f : BitmapUtils.dpToPx(8);
        // One drawable instance is built and set as the background on every tile; the pattern
        // shows through the color layer wherever the color is translucent.
        this.backgroundDrawable = new RoundedBitmapDrawable(checkedBitmap, cornerRadius);
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View colorItem = LayoutInflater.from(parent.getContext())
                .inflate(this.layoutRes, parent, false);
        ColorViewHolder vh = new ColorViewHolder(context, colorItem);
        vh.setListener(dragListener);
        return vh;
    }

    /**
     * Replaces all colors and rebinds every tile; the selected position keeps its number and is
     * not looked up again.
     */
    public void setColors(List colors) {
        this.colors.clear();
        this.colors.addAll(colors);
        this.notifyDataSetChanged();
    }

    /**
     * Rebinds all tiles only when the flag changes, since both the displayed colors and color
     * matching depend on it.
     */
    public void setIgnoreAlpha(boolean ignoreAlpha) {
        if (this.ignoreAlpha == ignoreAlpha) {
            return;
        }
        this.ignoreAlpha = ignoreAlpha;
        this.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * With ignoreAlpha, OR-ing with 0xFF000000 sets the alpha byte to full, so only RGB is
     * compared; for example, 0x80FF0000 matches 0xFFFF0000.
     */
    private boolean colorsMatch(int paletteColor, int selectedColor) {
        if (paletteColor == selectedColor) {
            return true;
        }
        return this.ignoreAlpha && (paletteColor | 0xFF000000) == (selectedColor | 0xFF000000);
    }

    /**
     * Picks the clicked tile if its color matches; otherwise the first exact match, and then, when
     * alpha is ignored, the first RGB match. Example: with list [0xFFFF0000, 0x80FF0000],
     * ignoreAlpha true and color 0x40FF0000, indexOf gives -1, the loop matches index 0, and
     * selectedColor becomes 0xFFFF0000. With no match at all, selectedPos is -1.
     */
    public void selectColor(int color) {
        int matchedColor = color;
        // With duplicates such as [A, B, A], a click on index 2 selects 2, where indexOf alone
        // would give 0.
        if (this.pendingPos != -1 && this.pendingPos < this.colors.size()
                && colorsMatch((Integer) this.colors.get(this.pendingPos), color)) {
            this.selectedPos = this.pendingPos;
            matchedColor = (Integer) this.colors.get(this.selectedPos);
        } else {
            this.selectedPos = this.colors.indexOf(color);
            if (this.selectedPos < 0 && this.ignoreAlpha) {
                int opaqueSelected = color | 0xFF000000;
                for (int i = 0; i < this.colors.size(); i++) {
                    int colorValue = (Integer) this.colors.get(i);
                    if ((colorValue | 0xFF000000) == opaqueSelected) {
                        this.selectedPos = i;
                        matchedColor = colorValue;
                        break;
                        }
                    }
                }
            }
        this.selectedColor = matchedColor;
        DebugLog.logWarning(DebugLog.callerTag(), "Selected Color " + matchedColor + ", " + this.selectedPos + ", Prev " + this.previousPos);
        // A changed position needs a full refresh so the old tile loses its check; otherwise only
        // the selected tile is rebound.
        if (this.previousPos != this.selectedPos) {
            this.notifyDataSetChanged();
            this.previousPos = this.selectedPos;
        } else if (this.selectedPos >= 0) {
            this.notifyItemChanged(this.selectedPos);
        }
        }

    private boolean isLightColor(int color) {
        return ColorPalette.isLightColor(color);
    }

    /**
     * Child 1 of the container is the color layer and child 0 is the delete button; the tag holds
     * the stored color, not the display color.
     */
    public void bindColor(ColorViewHolder holder, int pos) {
        Integer color = (Integer) this.colors.get(pos);
        int displayColor = stripAlpha(color);
        holder.container.setBackground(this.backgroundDrawable);
        // SRC_ATOP paints the color over the layer's shape, and the layer's alpha follows the
        // color's own alpha.
        holder.container.getChildAt(1).getBackground().setColorFilter(displayColor, PorterDuff.Mode.SRC_ATOP);
        holder.container.getChildAt(1).getBackground().setAlpha(Color.alpha(displayColor));
        View deleteButton = holder.container.getChildAt(0);
        if (this.circular) {
            // INVISIBLE hides the button on circular tiles but keeps its space in the layout.
            deleteButton.setVisibility(View.INVISIBLE);
            } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.getBackground().setAlpha(Color.alpha(displayColor));
            if (isLightColor(displayColor)) {
                deleteButton.getBackground().setColorFilter(ContextCompat.getColor(this.context, ResourceIds3.color_item_light_background), PorterDuff.Mode.SRC_ATOP);
            } else {
                deleteButton.getBackground().setColorFilter(displayColor, PorterDuff.Mode.SRC_ATOP);
                }
            // The tint is chosen from two color resources by whether the displayed color is light.
            int tint = isLightColor(displayColor) ? ResourceIds3.color_item_light_tint : ResourceIds3.color_item_dark_tint;
            deleteButton.getBackground().setColorFilter(ContextCompat.getColor(this.context, tint), PorterDuff.Mode.SRC_ATOP);
            }
        holder.container.setTag(color);
        holder.container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // pendingPos is set only while the click listener runs, and the finally block
                // resets it even if the listener throws.
                pendingPos = holder.getAdapterPosition();
                try {
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(v);
                        }
                } finally {
                    pendingPos = -1;
                }
                }
            });
        if (this.selectedPos == pos) {
            ImageView colorCheck = holder.container.findViewById(ResourceIds.color_check);
            ColorPalette.applyColorIcon(colorCheck, displayColor);
            // Rebinding the selected tile refreshes selectedColor to the stored value, with its
            // alpha unchanged.
            selectedColor = color;
        } else {
            View colorCheck = holder.container.findViewById(ResourceIds.color_check);
            colorCheck.setVisibility(View.INVISIBLE);
            }
        }

    /**
     * With ignoreAlpha, any color that isn't fully transparent is shown opaque: 0x80123456 becomes
     * 0xFF123456, while 0x00123456 is returned unchanged.
     */
    private int stripAlpha(int color) {
        if (!this.ignoreAlpha || Color.alpha(color) == 0) {
            return color;
        }
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            }

    /**
     * Only logs; no item is removed from the list.
     */
    @Override
    public void onItemDismiss(int pos) {
        DebugLog.logWarning(DebugLog.callerTag(), "Remove position " + pos);
    }

    /**
     * Uses the tracked dragPos instead of fromPosition as the source, so successive moves within
     * one drag follow the same item.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        int source = this.dragPos == -1 ? fromPosition : this.dragPos;
        DebugLog.logWarning(DebugLog.callerTag(), "Item move request from=" + fromPosition
                + ", to=" + toPosition + ", dragging=" + this.dragPos + ", actualFrom=" + source);
        if (source == -1 || toPosition == -1) {
            return false;
        }
        // Moving to the same position counts as handled and changes nothing.
        if (source == toPosition) {
            return true;
        }
        if (source < 0 || source >= this.colors.size() || toPosition < 0 || toPosition >= this.colors.size()) {
            return false;
        }
        try {
            Object item = this.colors.remove(source);
            this.colors.add(toPosition, item);
            this.dragPos = toPosition;
            this.reordered = true;
            // selectedPos follows its color. Example: in [a,b,c,d,e] with d selected at 3, moving
            // 1 to 4 gives [a,c,d,e,b] and selectedPos 2, while moving 4 to 1 gives [a,e,b,c,d]
            // and selectedPos 4.
            if (this.selectedPos == source) {
                this.selectedPos = toPosition;
            } else if (source < this.selectedPos && toPosition >= this.selectedPos) {
                this.selectedPos--;
            } else if (source > this.selectedPos && toPosition <= this.selectedPos) {
                this.selectedPos++;
            }
            this.notifyItemMoved(source, toPosition);
            DebugLog.logWarning(DebugLog.callerTag(), "Item moved.. " + source + " -> " + toPosition + ", items=" + this.colors);
            return true;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return this.colors.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        ColorViewHolder holder = (ColorViewHolder) viewHolder;
        bindColor(holder, pos);
    }

    /**
     * Prepends the item and shifts previousPos by one, so the next selectColor compares against
     * the shifted index.
     */
    public void addItem(Object item) {
        colors.add(0, item);
        notifyItemInserted(0);
        this.previousPos++;
    }

    /**
     * Clears both positions and rebinds all tiles so that no check remains.
     */
    public void clearSelection() {
        this.selectedPos = this.previousPos = -1;
        this.notifyDataSetChanged();
    }

    /**
     * True once any move has happened in the current drag; reset when the drag ends.
     */
    public boolean wasReordered() {
        return reordered;
    }

    /**
     * Returns 0 for an out-of-range position, so callers can't tell it apart from a stored 0.
     */
    public int getItem(int pos) {
        if (pos >= 0 && pos < colors.size()) {
            return (Integer) colors.get(pos);
            }
        return 0;
            }

    public int getDragStart() {
        return dragFrom;
            }

    public int getDragPosition() {
        return dragPos;
            }

    /**
     * Returns a new list, so callers can change it without affecting the adapter.
     */
    public ArrayList<Integer> copyItems() {
        ArrayList<Integer> list = new ArrayList();
        list.addAll(this.colors);
        return list;
            }

    public int getSelectedPos() {
        return this.selectedPos;
            }

    /**
     * Holds the container and the check icon, and forwards drag start and end from the touch
     * callbacks to the adapter's DragListener when one is set.
     */
    public static class ColorViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        public final ImageView icon;
        public final RelativeLayout container;
        private final Context context;
        private DragListener listener;

        public ColorViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            this.container = itemView.findViewById(ResourceIds.color_container);
            // icon and the check view that bindColor looks up use the same id.
            this.icon = itemView.findViewById(ResourceIds.color_check);
            }

        @Override
        public void onItemSelected() {
            DebugLog.logWarning(DebugLog.callerTag(), "Item Selected.... ");
            if (listener != null) {
                listener.onDragStart(this);
            }
            }

        @Override
        public void onItemClear() {
            DebugLog.logWarning(DebugLog.callerTag(), "Item Clear.... ");
            if (listener != null) {
                listener.onDragEnd(this);
            }
            }

        public void setListener(DragListener listener) {
            this.listener = listener;
            }
    }
}
