/*
 * Plays the route from a wardrobe skin's viewer to the 3D edit screen and a tap on its model. A
 * red skin is saved, the viewer's edit button starts ViewerEditActivity, and the GL surface is
 * found by walking its view tree and polling. With no GL under Robolectric, a helper thread
 * answers the renderer's colour-pick requests with green. The tap must then set the screen's title
 * to the body part and add the face selector fragment under the tag "VIEWER_SELECT_FACE".
 */
package com.dalsabex.pelnedex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.paint.SkinGLSurfaceView;
import app.paint.SkinRenderer;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import skin.wardrobe.WardrobeDatabase;

/** The viewer's edit screen: a tap on a body part of the model opens that part's face selector. */
@RunWith(RobolectricTestRunner.class)
public class ModelPartPickTest {

    /**
     * Depth-first search of the view tree; returns the first SkinGLSurfaceView met in child order,
     * or null if there is none.
     */
    private static SkinGLSurfaceView modelIn(View root) {
        if (root instanceof SkinGLSurfaceView) return (SkinGLSurfaceView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SkinGLSurfaceView found = modelIn(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aTapOnTheBodyOpensTheBodysFaceSelector() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A raw map with the keys that saveSkin reads: title, model type, the bitmap and a
        // sequence number.
        HashMap row = new HashMap();
        row.put("TITLE", "Knight");
        row.put("TYPE", "STEVE");
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        skin.eraseColor(Color.RED);
        row.put("SKIN", skin);
        row.put("SEQ", 0);
        WardrobeDatabase.getInstance().saveSkin(row);
        // The viewer gets only title and type; the pixels were saved above under the same title.
        HashMap info = new HashMap();
        info.put("TITLE", "Knight");
        info.put("TYPE", "STEVE");
        ViewerFragment viewer = ViewerFragment.newInstance(info, "FROM_WARDROBE", false);
        main.pushFragment(viewer);
        shadowOf(Looper.getMainLooper()).idle();
        viewer.getView().findViewById(ResourceIds.btn_edit).performClick();
        // Idling for a simulated second lets delayed work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // visible() attaches the window, so the GL view gets laid out and can take touch events.
        ViewerEditActivity edit = Robolectric.buildActivity(ViewerEditActivity.class, intent).setup().visible().get();
        SkinGLSurfaceView model = null;
        // The surface may be added later than setup, so this polls up to 300 times with 10 ms
        // sleeps, about 3 s.
        for (int i = 0; i < 300 && model == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            model = modelIn(edit.getWindow().getDecorView());
            Thread.sleep(10);
        }
        assertNotNull(model);
        // The renderer is read from the private field "renderer" by reflection; renaming that
        // field breaks this test.
        Field field = SkinGLSurfaceView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        SkinRenderer renderer = (SkinRenderer) field.get(model);

        // No GL here: a helper thread plays the renderer's colour-pick pass, which a frame after
        // each pinned touch point reads the body's pick colour (green) under it.
        AtomicBoolean stop = new AtomicBoolean();
        new Thread(() -> {
            while (!stop.get()) {
                // The pick is answered only after a request, 16 ms later, about one frame at 60
                // frames a second, with RGBA (0, 255, 0, 255).
                if (renderer.isColorPickRequested()) {
                    SystemClock.sleep(16);
                    renderer.onColorPicked(0, 255, 0, 255);
                }
                // Yielding on each turn keeps the loop from holding the CPU while it waits for a
                // request.
                Thread.yield();
            }
        }).start();
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point (50, 50), 50 ms apart, make a tap rather than a drag.
        model.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        model.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // The helper thread is stopped once both events are dispatched, and the main looper is
        // then idled so the work posted by the pick runs.
        stop.set(true);
        shadowOf(Looper.getMainLooper()).idle();

        // The screen's title must be the body part's name.
        assertEquals(edit.getString(R.string.part_body), edit.getTitle().toString());
        assertNotNull(edit.getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT_FACE"));
    }
}
