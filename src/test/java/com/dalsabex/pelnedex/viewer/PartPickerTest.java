/*
 * Plays the viewer's part editor for a wardrobe skin: ViewerEditActivity is opened as the viewer
 * would open it and asked for the head's faces. Tapping the top face, then choosing 2D in the
 * dialog, must start EditorActivity with the head and TOP as extras. Backing out of that editor
 * without a change and tapping the face again must open a second editor, and its canvas must show
 * the skin's red. The wardrobe database is closed after the test.
 */
package com.dalsabex.pelnedex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.editor.DrawingView;
import com.dalsabex.pelnedex.editor.EditorActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The viewer's part editor shows the picked part's faces; tapping one opens the editor on that face. */
@RunWith(RobolectricTestRunner.class)
public class PartPickerTest {

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    /**
     * Returns the top face view of the SkinPartFragment, or null while the fragment or its view
     * does not exist yet: the fixture's AssertionError and a NullPointerException both count as
     * "not yet".
     */
    private static View topFace(ViewerEditActivity edit) {
        try {
            return WardrobeFixture.fragment(edit, SkinPartFragment.class).getView().findViewById(R.id.part_face_top);
        } catch (AssertionError | NullPointerException notYet) {
            return null;
        }
    }

    @Test
    public void tappingAFaceOpensTheEditorOnThatFace() {
        WardrobeFixture.openDatabase().insertWardrobeItem(WardrobeFixture.skin("Knight", 0, Color.RED, 64));
        // As ViewerFragment.goEdit opens it for a wardrobe skin; picking the head on the model calls openFaceSelector.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerEditActivity.class)
                .putExtra("EXTRA_SKIN_MODEL", "STEVE").putExtra("EXTRA_SKIN_TITLE", "Knight");
        ViewerEditActivity edit = Robolectric.buildActivity(ViewerEditActivity.class, intent).setup().get();
        // The head is picked by calling openFaceSelector directly; the second argument is false,
        // as for the first layer.
        edit.openFaceSelector("SKIN_HEAD", false);
        // The click target is the face's parent, so the wait lasts until the face exists and that
        // parent has a listener.
        WardrobeFixture.await(() -> topFace(edit) != null && ((View) topFace(edit).getParent()).hasOnClickListeners());

        View top = topFace(edit);
        // The face must be shown and laid out with a nonzero size, not only present in the tree.
        assertTrue(top.isShown() && top.getWidth() > 0 && top.getHeight() > 0);
        ((View) top.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No editor was chosen yet: the choice is asked first.
        ShadowDialog.getLatestDialog().findViewById(R.id.select2dButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the started intent instead of launching it; the part and face extras
        // are what EditorActivity receives.
        Intent editor = shadowOf(edit).getNextStartedActivity();
        assertEquals(com.dalsabex.pelnedex.editor.EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("SKIN_HEAD", editor.getStringExtra("SELECTED_PART"));
        assertEquals("TOP", editor.getStringExtra("SELECTED_FACE"));

        // The editor, closed unchanged, deletes its picture; the next edit opens on a canvas again.
        EditorActivity first = Robolectric.buildActivity(EditorActivity.class, editor).setup().windowFocusChanged(true).get();
        // A simulated second lets the editor load its picture before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        first.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) top.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditorActivity second = Robolectric.buildActivity(EditorActivity.class, shadowOf(edit).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pixel (0, 0) must be the skin's red, proving the second editor loaded the skin's face
        // rather than anything left by the first.
        assertEquals(Color.RED, ((DrawingView) second.findViewById(R.id.temp_drawing_view)).getCanvasBitmap().getPixel(0, 0));
    }
}
