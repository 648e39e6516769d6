/*
 * Waits for the fragment's list to finish a layout pass, then unregisters itself and schedules a
 * ScrollTask 300 ms later for its color.
 */
package app.editor;

import android.view.ViewTreeObserver;

class ScrollOnLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    final ColorPaletteFragment fragment;
    final int color;

    ScrollOnLayout(ColorPaletteFragment f, int color) { fragment = f; this.color = color; }

    @Override public void onGlobalLayout() { (ColorPaletteFragment.getRecycler(fragment)).postDelayed(new ScrollTask(this), 300); ColorPaletteFragment.getRecycler(fragment).getViewTreeObserver().removeOnGlobalLayoutListener(this); }
}
