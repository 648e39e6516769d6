package com.github.aakira.expandablelayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpandableLinearLayoutTest {
    private static int measuredHeight(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        return v.getMeasuredHeight();
    }

    @Test
    public void collapseAndExpandAnimateTheHeightAndReportEachStep() {
        ExpandableLinearLayout layout = new ExpandableLinearLayout(RuntimeEnvironment.getApplication());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(new View(RuntimeEnvironment.getApplication()), new LinearLayout.LayoutParams(300, 200));
        layout.initLayout();
        List<String> events = new ArrayList<>();
        layout.setListener(new ExpandableLayoutListener() {
            @Override public void onAnimationStart() { events.add("start"); }
            @Override public void onAnimationEnd() { events.add("end"); }
            @Override public void onPreOpen() { events.add("preOpen"); }
            @Override public void onPreClose() { events.add("preClose"); }
            @Override public void onOpened() { events.add("opened"); }
            @Override public void onClosed() { events.add("closed"); }
        });
        assertEquals(200, measuredHeight(layout));

        layout.collapse();
        assertFalse(layout.isExpanded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, measuredHeight(layout));

        layout.expand();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(layout.isExpanded());
        assertEquals(200, measuredHeight(layout));
        assertEquals(Arrays.asList("start", "preClose", "closed", "end", "start", "preOpen", "opened", "end"), events);
    }
}
