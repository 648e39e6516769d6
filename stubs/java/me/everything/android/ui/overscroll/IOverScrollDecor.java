// Replacement for everything.me's OverScroll decor (not served): a view that stretches past its ends.
package me.everything.android.ui.overscroll;

import android.view.View;

public interface IOverScrollDecor {
    View getView();

    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);
}
