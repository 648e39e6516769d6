/*
 * Shows a list of colour swatches that the user can reorder by dragging and select by tapping.
 * Items are colour ints held in mItems. onBindViewHolder tints each swatch's two child layers and
 * shows the checker mark on the row at selectedIdx. A long press arms the holder with
 * mDragEndListener, so the touch helper's select and clear events reach onMoveStart and onMoveEnd.
 * On drop, the new order is saved through ColorUtils.ReOrderColorRecent, and the selected index is
 * recomputed from selectedColor and written to shared preferences. onItemMove swaps entries while
 * the drag is in progress.
 */
package com.dalsabex.pelnedex.editor;

import CustomItemTouchHelper.ItemTouchHelperAdapter;
import CustomItemTouchHelper.ItemTouchHelperViewHolder;
import CustomItemTouchHelper.OnStartDragListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.ColorUtils;
import com.dalsabex.pelnedex.utils.CurvedAndTiled;
import com.dalsabex.pelnedex.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReOrderColorAdapter extends
        RecyclerView.Adapter<ReOrderColorAdapter.ItemViewHolder> implements
        ItemTouchHelperAdapter {

    /**
     * Filled from the list passed to the constructor. addItem inserts at index 0, so the newest
     * colour comes first.
     */
    private final List mItems = new ArrayList<>();

    private final OnStartDragListener mDragStartListener;
    /**
     * Called through a holder only after a long press has armed it: onItemSelected leads to
     * onMoveStart, and onItemClear leads to onMoveEnd.
     */
    private OnItemMoveListener mDragEndListener = new OnItemMoveListener() {
        @Override
        public void onMoveStart(ItemViewHolder holder) {
            Logger.W(Logger.getTag(), "Drag Start......." + mItems.size());
            mDragStartListener.onStartDrag(holder);
        }

        @Override
        public void onMoveEnd(ItemViewHolder holder) {
            Logger.W(Logger.getTag(), "Drag End......." + mItems.size());
            mDragStartListener.onEndDrag(holder);
            // A NullPointerException is caught and printed, so the holder is still disarmed below.
            try {
                ArrayList<Integer> colors = new ArrayList<>();
                colors.addAll(mItems);
                ColorUtils.ReOrderColorRecent(mContext, colors);
                // The colour is boxed and matched by value; for example, if the selected colour
                // was dragged from 0 to 2, 2 is saved, and -1 is saved if it is absent.
                selectedIdx = mItems.indexOf(selectedColor);
                prevSelectedIdx = selectedIdx;
                mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putInt("PREF_COLOR_SELECTED_IDX", selectedIdx).commit();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Disarming means a later drag persists the order only if it follows another long
            // press.
            holder.setDragEndListener(null);
        }
    };

    private Context mContext;
    private View.OnClickListener mOnSelectColor;
    private final int resId;
    /**
     * Both indices start at -1, meaning no selection. selectedColor is set when the selected row
     * binds, so a drop can find the selected colour's new position.
     */
    private int selectedIdx, prevSelectedIdx, selectedColor;
    private Drawable bgTransparent;

    public ReOrderColorAdapter(Context context, OnStartDragListener dragStartListener, List items, int rId) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mItems.addAll(items);
        resId = rId;
        selectedIdx = -1;
        prevSelectedIdx = -1;
        // A single tiled drawable, built once and set as the background of every swatch.
        Bitmap transpBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.transparent_pattern);
        bgTransparent = new CurvedAndTiled(transpBmp, BitmapUtils.dpToPx(8));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new ItemViewHolder(mContext, view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // The cast unboxes an Integer, so the list must hold only Integer values.
        int clr = (int) mItems.get(position);

        //set color
        if(Build.VERSION.SDK_INT >= 16)
            holder.itemColor.setBackground(bgTransparent);
        else
            holder.itemColor.setBackgroundDrawable(bgTransparent);
        // Child 1 takes the colour and its alpha, and child 0 takes the same alpha.
        holder.itemColor.getChildAt(1).getBackground().setColorFilter(clr, android.graphics.PorterDuff.Mode.SRC_ATOP);
        holder.itemColor.getChildAt(1).getBackground().setAlpha(Color.alpha(clr));
        holder.itemColor.getChildAt(0).getBackground().setAlpha(Color.alpha(clr));

        int checkerColorId = R.color.color_item_selected_dark_check;
        if(!isCheckedColor(clr))
            holder.itemColor.getChildAt(0).getBackground().setColorFilter(clr, android.graphics.PorterDuff.Mode.SRC_ATOP);
        else
            holder.itemColor.getChildAt(0).getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.color_item_selected_dark_check), android.graphics.PorterDuff.Mode.SRC_ATOP);
        // The tag carries the colour, so the shared click listener can tell which swatch was
        // tapped.
        holder.itemColor.setTag(clr);

        holder.itemColor.setOnClickListener(mOnSelectColor);

        //set border color
        boolean checked = isCheckedColor(clr);
        int borderReference = checked?R.color.color_item_selected_dark_border:R.color.white;
        checkerColorId = checked?R.color.color_item_selected_dark_check:R.color.white;

        // The border uses the dark colour for swatches that isCheckedColor flags, and white
        // otherwise.
        holder.itemColor.getChildAt(0).getBackground().setColorFilter(ContextCompat.getColor(mContext, borderReference), android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Binding the selected row also records its colour in selectedColor.
        if (selectedIdx == position) {
            ImageView checker = holder.itemColor.findViewById(R.id.color_checker);
            if (checker != null) {
                checker.setVisibility(View.VISIBLE);
                checker.setColorFilter(ContextCompat.getColor(mContext, checkerColorId), PorterDuff.Mode.SRC_ATOP);
            }
            selectedColor = clr;
        } else
            holder.itemColor.findViewById(R.id.color_checker).setVisibility(View.INVISIBLE);

        // Returning false leaves the long click unconsumed, and the holder stays armed for the
        // drag that follows.
        holder.itemColor.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                holder.setDragEndListener(mDragEndListener);
                return false;
            }
        });
    }

    @Override
    public void onItemDismiss(int position) {
        Logger.W(Logger.getTag(), "Remove position " + position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        try {
            // Out-of-range positions are caught: the list is left unchanged and false is returned.
            Collections.swap(mItems, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            Logger.W(Logger.getTag(), "Item moved.. " + fromPosition + " -> " + toPosition);
            return true;
        } catch (IndexOutOfBoundsException iobe){
            iobe.printStackTrace();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        public final RelativeLayout itemColor;
        public final ImageView itemColorChecker;
        private final Context mContext;
        private OnItemMoveListener mListener;

        public ItemViewHolder(Context context, View itemView) {
            super(itemView);
            mContext = context;
            itemColor = itemView.findViewById(R.id.item_color);
            itemColorChecker = itemView.findViewById(R.id.color_checker);
        }

        /**
         * Invoked by the touch helper; it forwards only while the holder is armed.
         */
        @Override
        public void onItemSelected() {
            Logger.W(Logger.getTag(), "Item Selected.... ");
            if (mListener != null) {
                mListener.onMoveStart(ItemViewHolder.this);
            }
        }

        @Override
        public void onItemClear() {
            Logger.W(Logger.getTag(), "Item Clear.... ");
            if (mListener != null) {
                mListener.onMoveEnd(ItemViewHolder.this);
            }
        }

        public void setDragEndListener(OnItemMoveListener listener) {
            mListener = listener;
        }

    }

    // Light, washed-out or mostly transparent colors need a dark checker/border to stay visible
    private boolean isCheckedColor(int toCompare){
        // Channels are read from the packed ARGB int.
        int r = (toCompare >> 16) & 0xFF;
        int g = (toCompare >> 8) & 0xFF;
        int b = (toCompare >> 0) & 0xFF;

        // The mean of the three channels, scaled to 0–1.
        float avg = (float) (r+g+b) / 3 / 255;

        float[] hsv=new float[3];
        Color.colorToHSV(toCompare, hsv);

        Logger.W(Logger.getTag(), "Tint Color " + r + ", " + g + ", " + b + ", " + avg + ", " + hsv[2] + ", " + hsv[1]);

        // For 0xFFF0F0F0, r=g=b=240, so avg≈0.94, V≈0.94 and S=0, giving true. For 0xFF336699,
        // V=0.6 and alpha is 255, giving false. For alpha 0x80 (128 < 130), the result is always
        // true.
        return ((hsv[2] > 0.85f) && (hsv[1] < 0.15f)) || (avg > 0.85f && r > 230 && g > 230 && b > 230) || Color.alpha(toCompare) < 130;
    }

    public void setSelectColorListener(View.OnClickListener listener) {
        mOnSelectColor = listener;
    }

    /**
     * A colour not in the list gives -1 and hides every checker; the list is redrawn only when the
     * index changes.
     */
    public void setSelectedColor(int color) {
        selectedIdx = mItems.indexOf(color);
        Logger.W(Logger.getTag(), "Selected Color " + color + ", " + selectedIdx + ", Prev " + prevSelectedIdx);
        if (prevSelectedIdx != selectedIdx) {
            notifyDataSetChanged();
            prevSelectedIdx = selectedIdx;
        }
    }

    /**
     * Inserting at the top shifts every existing position down by one, and prevSelectedIdx is
     * incremented along with it.
     */
    public void addItem(Object color){
        mItems.add(0, color);
        notifyItemInserted(0);
        prevSelectedIdx++;
    }

    /**
     * Replaces the whole list; selectedIdx and prevSelectedIdx are left as they are.
     */
    public void refreshItems(List items){
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Callbacks that a holder invokes at the start and end of a drag.
     */
    interface OnItemMoveListener {
        void onMoveEnd(ItemViewHolder holder);

        void onMoveStart(ItemViewHolder holder);
    }
}
