/*
 * Tests the 2D editor's HSV picker. openPicker opens the fixture database, saves a red skin file,
 * and launches EditorActivity on the full skin. It then clicks the toggle of the tool page whose
 * index is 0. tap sends a down and an up event through the root view at window coordinates, so the
 * touch passes through normal hit testing, and then idles. One test follows a hue from the bar to
 * the pencil and onto the canvas. The other checks that a tooltip shown above the hue bar appears
 * above it on screen.
 */
package com.dalsabex.pelnedex.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.fragment.app.Fragment;

import app.editor.EditorLauncher;
import app.pelnedex.colorpicker.ArrowTooltip;
import app.pelnedex.colorpicker.ToolPageFragment;
import app.testing.WardrobeFixture;
import app.util.BitmapUtils;

import com.dalsabex.pelnedex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

/** The 2D editor's HSV picker (fragment_color_picker), opened from the palette page's toggle. */
@RunWith(RobolectricTestRunner.class)
public class HsvPickerTest {

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    private static void idle() {
        // Advancing simulated time by a second also runs delayed tasks, not only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger down and up on the window at the view's (x, y). */
    public static void tap(View view, float x, float y) {
        int[] at = new int[2];
        // The view's offset in its window is added to (x, y), because the event enters at the root
        // view.
        view.getLocationInWindow(at);
        View window = view.getRootView();
        // Down and up share one timestamp, so the pair reads as a tap with no hold.
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        idle();
    }

    private static EditorActivity openPicker() {
        WardrobeFixture.openDatabase();
        HashMap skin = WardrobeFixture.skin("Mine", 0, Color.RED, 64);
        String path = BitmapUtils.saveBitmap((Bitmap) skin.get("SKIN"), "Mine", BitmapUtils.StorageFolder.Normal);
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, EditorLauncher.createEditorIntent(RuntimeEnvironment.getApplication())
                .putExtra("SELECTED_PART", "SKIN_FULL").putExtra("SELECTED_FACE", "FRONT")
                .putExtra("IMAGE_TITLE", "Mine").putExtra("IMAGE_PATH", path).putExtra("IMAGE_TYPE", "STEVE"))
                .setup().windowFocusChanged(true).get();
        idle();
        // Every fragment is checked, but only the page-0 tool page is clicked. If none is
        // attached, the picker never opens and the later lookups find nothing.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof ToolPageFragment && ((ToolPageFragment) page).getPage() == 0) {
                page.getView().findViewById(R.id.buttonToggle).performClick();
            }
        }
        idle();
        return activity;
    }

    @Test
    public void theHueBarPicksTheColourThatThePencilPaints() {
        EditorActivity activity = openPicker();

        // a third along the hue bar is green; the picker's colour button hands it to the pencil
        View hue = activity.findViewById(R.id.hue_bar);
        // The assertion below expects hue 120 of 360 from this point.
        tap(hue, hue.getWidth() / 3f, hue.getHeight() / 2f);
        View button = activity.findViewById(R.id.picker_color_button);
        tap(button, button.getWidth() / 2f, button.getHeight() / 2f);
        float[] hsv = new float[3];
        Color.colorToHSV(activity.getDrawingColor(), hsv);
        // The 2-degree tolerance allows for rounding in the position-to-hue mapping.
        assertEquals(120f, hsv[0], 2f);

        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        long now = SystemClock.uptimeMillis();
        // These events go straight to the canvas view, so (5, 5) is in view coordinates, not
        // window coordinates.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // The test expects view point (5, 5) to mark bitmap pixel (5, 5) in the colour the picker
        // handed over.
        assertEquals(activity.getDrawingColor(), canvas.getCanvasBitmap().getPixel(5, 5));
    }

    @Test
    public void aTipShownAboveTheHueBarSitsAboveIt() {
        EditorActivity activity = openPicker();
        View hue = activity.findViewById(R.id.hue_bar);
        ArrowTooltip.showAbove(hue, R.string.tooltip_view_settings, 0L);
        idle();
        int[] bar = new int[2], tip = new int[2];
        // Screen coordinates are used here because the tooltip sits in a window of its own.
        hue.getLocationOnScreen(bar);
        // Every window's root view is searched for the tooltip text, and the last match sets tip.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.findViewById(R.id.tooltip_text) != null) window.findViewById(R.id.tooltip_text).getLocationOnScreen(tip);
        }
        // If no tooltip is found, tip stays at {0, 0}, and the check that tip[1] is above 0 makes
        // that case fail.
        assertTrue(tip[1] + " should be above " + bar[1], tip[1] > 0 && tip[1] < bar[1]);
    }
}
