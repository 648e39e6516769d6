// Replacement for aakira's ExpandableLayout (not served): a LinearLayout that animates between its full size and nothing.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {
    private static final long DURATION_MS = 300;

    private boolean expanded = true;
    /** The size shown while animating, or -1 when the layout shows its full or no size. */
    private int animatedSize = -1;
    private int fullSize;
    private ExpandableLayoutListener listener;
    private ValueAnimator animator;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    /**
     * The attributes are not read, unlike aakira's layout, which takes its duration, interpolator
     * and starting state from XML; here the layout always starts expanded and animates for 300 ms.
     */
    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the layout's present children as its content; it starts expanded. */
    public void initLayout() {
        if (animator != null) animator.cancel();
        animatedSize = -1;
        requestLayout();
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Shows the full or no size at once. */
    public void setExpanded(boolean expanded) {
        if (animator != null) animator.cancel();
        this.expanded = expanded;
        animatedSize = -1;
        requestLayout();
    }

    public void expand() {
        if (!expanded) move(true);
    }

    public void collapse() {
        if (expanded) move(false);
    }

    private void move(final boolean open) {
        if (animator != null) animator.cancel();
        int from = animatedSize >= 0 ? animatedSize : (expanded ? fullSize : 0);
        expanded = open;
        animator = ValueAnimator.ofInt(from, open ? fullSize : 0);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(a -> {
            animatedSize = (Integer) a.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator a) {
                if (listener == null) return;
                listener.onAnimationStart();
                if (open) listener.onPreOpen(); else listener.onPreClose();
            }

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (cancelled) return;
                animatedSize = -1;
                requestLayout();
                if (listener == null) return;
                if (open) listener.onOpened(); else listener.onClosed();
                listener.onAnimationEnd();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean vertical = getOrientation() == VERTICAL;
        fullSize = vertical ? getMeasuredHeight() : getMeasuredWidth();
        int size = animatedSize >= 0 ? animatedSize : (expanded ? fullSize : 0);
        if (vertical) {
            setMeasuredDimension(getMeasuredWidth(), size);
        } else {
            setMeasuredDimension(size, getMeasuredHeight());
        }
    }
}
