package org.askerov.dynamicgrid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DynamicGridViewTest {
    private static class CellAdapter extends BaseDynamicGridAdapter {
        CellAdapter(Context context, List<?> items) {
            super(context, items, 3);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = new TextView(getContext());
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            cell.setText(String.valueOf(getItem(position)));
            return cell;
        }
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void draggingAnItemInEditModeMovesItAndTellsTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DynamicGridView grid = new DynamicGridView(activity);
        grid.setNumColumns(3);
        CellAdapter adapter = new CellAdapter(activity, Arrays.asList("A", "B", "C", "D"));
        grid.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(300, 300));
        activity.setContentView(root);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);

        List<String> events = new ArrayList<>();
        grid.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                events.add("start " + position);
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                events.add("move " + oldPosition + ">" + newPosition);
            }
        });
        grid.setOnDropListener(() -> events.add("drop"));

        grid.setEditModeEnabled(true);
        grid.startEditMode(0);
        grid.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        grid.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 50));
        grid.onTouchEvent(touch(MotionEvent.ACTION_UP, 250, 50));

        assertEquals(Arrays.asList("B", "C", "A", "D"), adapter.getItems());
        assertEquals(Arrays.asList("start 0", "move 0>2", "drop"), events);

        grid.stopEditMode();
        grid.setEditModeEnabled(false);
        grid.startEditMode(0);
        grid.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        grid.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 50));
        assertEquals(Arrays.asList("B", "C", "A", "D"), adapter.getItems());
    }
}
