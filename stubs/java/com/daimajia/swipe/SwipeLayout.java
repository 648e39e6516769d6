// Replacement for daimajia's SwipeLayout (not served): a row whose top (last) child slides left by a finger to show the actions under it (first child).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;

/**
 * Only a leftward slide by the width of the first child is supported here, whereas daimajia's
 * SwipeLayout also offers other drag edges and show modes and is set up through its own
 * attributes.
 */
public class SwipeLayout extends FrameLayout {
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /** How far the surface may slide: the width of the actions under it. */
    private int reach() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        settle(true);
    }

    public void close() {
        settle(false);
    }

    private void settle(boolean toOpen) {
        View s = surface();
        if (s == null) return;
        boolean changed = open != toOpen;
        open = toOpen;
        s.animate().translationX(toOpen ? -reach() : 0).setDuration(200).start();
        if (changed && toOpen) {
            ArraySwipeAdapter<?> adapter = findAdapter();
            if (adapter != null) adapter.onOpened(this);
        }
    }

    private ArraySwipeAdapter<?> findAdapter() {
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof AdapterView) {
                Adapter a = ((AdapterView<?>) p).getAdapter();
                if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
                return a instanceof ArraySwipeAdapter ? (ArraySwipeAdapter<?>) a : null;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                View s = surface();
                startOffset = s == null ? 0 : s.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View s = surface();
        if (s == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = s.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                s.setTranslationX(Math.max(-reach(), Math.min(0, startOffset + ev.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                settle(s.getTranslationX() < -reach() / 2f);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
