package com.daimajia.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwipeLayoutTest {
    private static final int SWIPE_ID = 7;

    private static void swipeLeft(SwipeLayout row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 220, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_MOVE, 150, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aSwipeOpensTheRowAndInSingleModeClosesTheOpenOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArraySwipeAdapter<String> adapter = new ArraySwipeAdapter<String>(activity, 0, Arrays.asList("a", "b")) {
            @Override
            public int getSwipeLayoutResourceId(int position) {
                return SWIPE_ID;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SwipeLayout row = new SwipeLayout(activity);
                row.setId(SWIPE_ID);
                row.setLayoutParams(new AbsListView.LayoutParams(300, 40));
                row.addView(new Button(activity), new FrameLayout.LayoutParams(100, 40, Gravity.END));
                row.addView(new TextView(activity), new FrameLayout.LayoutParams(300, 40));
                return row;
            }
        };
        adapter.setMode(Attributes.Mode.Single);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(300, 200));
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 200);
        SwipeLayout first = (SwipeLayout) list.getChildAt(0).findViewById(SWIPE_ID);
        SwipeLayout second = (SwipeLayout) list.getChildAt(1).findViewById(SWIPE_ID);

        swipeLeft(first);
        assertTrue(first.isOpen());
        assertEquals(-100f, first.getChildAt(1).getTranslationX(), 0.5f);

        swipeLeft(second);
        assertTrue(second.isOpen());
        assertFalse(first.isOpen());
        assertEquals(0f, first.getChildAt(1).getTranslationX(), 0.5f);
    }
}
