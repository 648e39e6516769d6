// Replacement for everything.me's OverScroll decor (not served): told the state and offset of each over-scroll.
package me.everything.android.ui.overscroll;

public interface IOverScrollUpdateListener {
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
