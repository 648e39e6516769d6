/*
 * A GridLayoutManager that catches an IndexOutOfBoundsException thrown while laying out children
 * and prints it instead of letting it crash the app.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The layout pass ends at the point where it threw, and the exception is only printed.
            e.printStackTrace();
        }
    }
}
