/*
 * A ViewPager that ignores all touches, so pages change only through code, and whose page changes
 * are either instant or take 350 ms. The constructor and setScrollAnimation both install an
 * AnimatedScroller into the pager through reflection. That scroller overrides every requested
 * scroll duration.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/*
ViewPagerをスクロールさせないようにする
 */

public class NoneSwipableViewPager extends ViewPager {

    /**
     * Starts with instant page changes until setScrollAnimation(true) is called.
     */
    public NoneSwipableViewPager(Context context, AttributeSet attrs){
        super(context, attrs);

        //show pages transition animation or none
        setMyScroller(false);
    }

    /**
     * Replaces ViewPager's private field mScroller through reflection. Any failure, such as the
     * field not existing, is only printed, and the pager keeps the scroller it already had.
     */
    private void setMyScroller(boolean animated){

        try {
            Class<?> viewpager = ViewPager.class;
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            // When animated is false, the one-argument constructor also sets animated to false, so
            // both branches give the same instant scroller.
            if(animated)
                scroller.set(this, new AnimatedScroller(getContext(), animated));
            else
                scroller.set(this, new AnimatedScroller(getContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScrollAnimation(boolean animated){
        setMyScroller(animated);
    }

    public class AnimatedScroller extends Scroller {

        private boolean animated;

        public AnimatedScroller(Context context) {
            super(context, new DecelerateInterpolator());
            animated = false;
        }

        public AnimatedScroller(Context context, boolean animated) {
            super(context, new DecelerateInterpolator());
            this.animated = animated;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is discarded: 350 ms when animated, otherwise 0, which moves
            // straight to the target page.
            super.startScroll(startX, startY, dx, dy, animated ? 350 : 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        // Never handles a touch, so a swipe cannot move the pager.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        // Never intercepts, so touches still reach the page's child views.
        return false;
    }
}
