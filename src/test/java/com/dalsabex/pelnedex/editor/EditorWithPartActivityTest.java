/*
 * Checks that a stroke made in the part editor, opened on one face of a stored skin, is saved at
 * that face's offset in the skin's wardrobe row. setUp inserts a red fixture skin titled "Mine",
 * then saves its bitmap to a file whose path each intent carries. Each test opens the activity,
 * lets the main looper run, touches the canvas once, clicks save, lets the looper run again, then
 * decodes the stored row. tearDown closes the database that setUp opened.
 */
package com.dalsabex.pelnedex.editor;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.testing.WardrobeFixture;
import app.util.BitmapUtils;

import com.dalsabex.pelnedex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;

import skin.wardrobe.WardrobeDatabase;

/** EditorWithPartActivity edits one rectangular face and writes it back into the whole skin. */
@RunWith(RobolectricTestRunner.class)
public class EditorWithPartActivityTest {

    private WardrobeDatabase db;
    private String path;

    @Before
    public void setUp() {
        // The handle is kept so each test can read back the row that the save overwrote.
        db = WardrobeFixture.openDatabase();
        HashMap item = skin("Mine", 0, Color.RED, 64);
        db.insertWardrobeItem(item);
        // The editor loads the skin from this file through IMAGE_PATH, while its save goes to the
        // row inserted above.
        path = BitmapUtils.saveBitmap((Bitmap) item.get("SKIN"), "Mine", BitmapUtils.StorageFolder.Normal);
    }

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void theHeadsFrontIsPaintedAndWrittenBackIntoTheSkin() {
        // The head's front is the 8x8 square at (8, 8) of the skin.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorWithPartActivity.class)
                .putExtra("IMAGE_TITLE", "Mine").putExtra("IMAGE_PATH", path).putExtra("IMAGE_TYPE", "STEVE")
                .putExtra("SELECTED_PART", "SKIN_HEAD").putExtra("SELECTED_FACE", "FRONT")
                .putExtra("CANVAS_WIDTH", 8).putExtra("CANVAS_HEIGHT", 8).putExtra("POS_X", 8).putExtra("POS_Y", 8);
        // Window focus is delivered after setup so that any work waiting on focus runs before the
        // canvas is read.
        EditorWithPartActivity activity = Robolectric.buildActivity(EditorWithPartActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        // Runs the main-looper tasks due within a simulated second, so work queued during startup
        // has finished before the canvas is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawingView canvas = activity.findViewById(R.id.drawingViewId);
        // The canvas bitmap takes its size from CANVAS_WIDTH, not from the 64-wide skin.
        assertEquals(8, canvas.getCanvasBitmap().getWidth());

        activity.selectColor(Color.BLUE);
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0));
        // Down and up at the same spot make a single-point stroke, so only one canvas cell
        // changes.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 2, 0));
        activity.findViewById(R.id.saveButton).performClick();
        // The save's posted work has to run before the database is read, or the row would still
        // hold the red skin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The row holds SKIN as raw bytes, not as a Bitmap, so it is decoded before pixels are
        // compared.
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem("Mine").get("SKIN"));
        // The touch at (1, 2) is expected to mark canvas cell (1, 2); with the face at (8, 8),
        // that is skin texel (9, 10).
        assertEquals(Color.BLUE, stored.getPixel(9, 10));
        // The neighbouring texel (10, 10) stays red, so only the touched cell was written back.
        assertEquals(Color.RED, stored.getPixel(10, 10));
    }

    /** On a tablet, a continued session (its skin read from the file) saves the face into the wardrobe entry. */
    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1000dp")
    public void aContinuedSessionOnATabletSavesTheFace() {
        // EDIT_PREVIOUS set to true is what makes this a continued session. The face geometry is
        // the same as in the first test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorWithPartActivity.class)
                .putExtra("IMAGE_TITLE", "Mine").putExtra("IMAGE_PATH", path).putExtra("IMAGE_TYPE", "STEVE")
                .putExtra("SELECTED_PART", "SKIN_HEAD").putExtra("SELECTED_FACE", "FRONT").putExtra("EDIT_PREVIOUS", true)
                .putExtra("CANVAS_WIDTH", 8).putExtra("CANVAS_HEIGHT", 8).putExtra("POS_X", 8).putExtra("POS_Y", 8);
        EditorWithPartActivity activity = Robolectric.buildActivity(EditorWithPartActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DrawingView canvas = activity.findViewById(R.id.drawingViewId);

        activity.selectColor(Color.BLUE);
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 2, 0));
        activity.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // After the save, the continued session closes itself.
        assertTrue(activity.isFinishing());
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem("Mine").get("SKIN"));
        // The same offset applies: canvas (1, 2) plus face origin (8, 8) gives (9, 10).
        assertEquals(Color.BLUE, stored.getPixel(9, 10));
    }
}
