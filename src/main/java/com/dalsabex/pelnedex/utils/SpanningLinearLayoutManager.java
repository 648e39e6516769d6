/*
 * A LinearLayoutManager that gives every item an equal share of the padded width or height, so the
 * items fill the list exactly and nothing scrolls. Every path that creates layout params passes
 * through sizeItemToFill. Sizes are computed from the current size and item count at the moment
 * the params are made.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpanningLinearLayoutManager extends LinearLayoutManager
{
    public SpanningLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private int getContentWidth()
    {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int getContentHeight()
    {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    private RecyclerView.LayoutParams sizeItemToFill(RecyclerView.LayoutParams p) {

        if(getOrientation() == LinearLayoutManager.HORIZONTAL) {
            // Example: a content width of 1000 with 3 items gives 333.33, rounded to 333, so 1
            // pixel is left over; rounding can also overshoot, for example 1000 across 6 items
            // gives 167 each.
            p.width =  (int)Math.round((double)getContentWidth() / (double)getItemCount());
        }
        else if(getOrientation() == LinearLayoutManager.VERTICAL)
        {
            p.height =  (int)Math.round((double)getContentHeight() / (double)getItemCount());
        }
        return p;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Defers to the parent check, so params that already pass it are kept as they are and only
        // newly generated params get the fill size.
        return super.checkLayoutParams(lp);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return sizeItemToFill(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return sizeItemToFill(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return sizeItemToFill(super.generateLayoutParams(lp));
    }

    @Override
    public boolean canScrollHorizontally() {
        // With both directions off, items that do not fit are not reachable by scrolling.
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
