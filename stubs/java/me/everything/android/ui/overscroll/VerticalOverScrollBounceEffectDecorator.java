// Replacement for everything.me's OverScroll decor (not served): a list pulled past its top or bottom follows the finger at a third of the distance, then bounces back.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;
import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;

public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAG_START_SIDE = 1;
    public static final int STATE_DRAG_END_SIDE = 2;
    public static final int STATE_BOUNCE_BACK = 3;

    private static final float DRAG_RATIO = 1 / 3f;

    private final AbsListViewOverScrollDecorAdapter adapter;
    private IOverScrollUpdateListener listener;
    private float lastY = Float.NaN;
    private float offset;

    public VerticalOverScrollBounceEffectDecorator(AbsListViewOverScrollDecorAdapter adapter) {
        this.adapter = adapter;
        adapter.getView().setOnTouchListener(this);
    }

    @Override
    public View getView() {
        return adapter.getView();
    }

    @Override
    public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                float dy = Float.isNaN(lastY) ? 0 : y - lastY;
                lastY = y;
                // Both pull directions move the view at a third of the finger's travel here, while
                // the library moves it at a third only when pulling outward and one to one when
                // easing back toward rest.
                float next = offset + dy * DRAG_RATIO;
                boolean pulling = offset != 0 || (dy > 0 && adapter.isInAbsoluteStart()) || (dy < 0 && adapter.isInAbsoluteEnd());
                if (!pulling) return false;
                // The offset keeps its side: a pull from the top never goes below zero and one from the bottom never above.
                offset = offset > 0 ? Math.max(0, next) : offset < 0 ? Math.min(0, next) : next;
                v.setTranslationY(offset);
                report(offset > 0 ? STATE_DRAG_START_SIDE : offset < 0 ? STATE_DRAG_END_SIDE : STATE_IDLE);
                return offset != 0;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = Float.NaN;
                if (offset == 0) return false;
                report(STATE_BOUNCE_BACK);
                offset = 0;
                v.animate().translationY(0).setDuration(200).withEndAction(() -> report(STATE_IDLE)).start();
                return true;
            default:
                lastY = event.getY();
                return false;
        }
    }

    private void report(int state) {
        if (listener != null) listener.onOverScrollUpdate(this, state, offset);
    }
}
