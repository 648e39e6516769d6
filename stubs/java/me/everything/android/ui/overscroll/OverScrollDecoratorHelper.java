// Replacement for everything.me's OverScroll decor (not served): puts the bounce effect on a list.
package me.everything.android.ui.overscroll;

import android.widget.ListView;
import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;

public final class OverScrollDecoratorHelper {
    private OverScrollDecoratorHelper() {}

    public static IOverScrollDecor setUpOverScroll(ListView list) {
        return new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(list));
    }
}
