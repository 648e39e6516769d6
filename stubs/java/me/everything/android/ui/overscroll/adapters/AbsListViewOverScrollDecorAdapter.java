// Replacement for everything.me's OverScroll decor (not served): tells whether a list is scrolled to its start or end.
package me.everything.android.ui.overscroll.adapters;

import android.widget.AbsListView;

public class AbsListViewOverScrollDecorAdapter {
    private final AbsListView view;

    public AbsListViewOverScrollDecorAdapter(AbsListView view) {
        this.view = view;
    }

    public AbsListView getView() {
        return view;
    }

    public boolean isInAbsoluteStart() {
        return view.getChildCount() == 0 || !view.canScrollList(-1);
    }

    public boolean isInAbsoluteEnd() {
        return view.getChildCount() == 0 || !view.canScrollList(1);
    }
}
