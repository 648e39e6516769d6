package com.dalsabex.pelnedex.editor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.editor.EditorLauncher;

import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the 3D editor's painting rests on: history, fill scopes, and the skin's face map. */
@RunWith(RobolectricTestRunner.class)
public class TextureEditorTest {
    private TextureEditor editor;
    private SkinRegionMap map;

    @Before
    public void setUp() {
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        skin.eraseColor(Color.WHITE);
        editor = new TextureEditor();
        editor.loadBitmap(skin, "STEVE");
        map = editor.getMap();
    }

    private int pixel(int x, int y) {
        return editor.getBitmap().getPixel(x, y);
    }

    @Test
    public void undoRevertsAStrokeRedoReappliesItAndANewStrokeDropsTheRedo() {
        SkinRegionMap.SkinRegion hit = map.resolveRegion("SKIN_HEAD", "FRONT", false, 4, 4);
        editor.paintPoint(hit, Color.BLACK);
        assertTrue(editor.commitPending());
        assertTrue(editor.canUndo());

        assertTrue(editor.undo());
        assertEquals(Color.WHITE, pixel(hit.x, hit.y));
        assertTrue(editor.canRedo());

        assertTrue(editor.redo());
        assertEquals(Color.BLACK, pixel(hit.x, hit.y));

        editor.undo();
        editor.paintPoint(map.resolveRegion("SKIN_HEAD", "FRONT", false, 1, 1), Color.RED);
        editor.commitPending();
        assertFalse(editor.canRedo());
    }

    @Test
    public void fillScopesStopWhereTheirRuleSays() {
        // A black column splits the head's front face.
        for (int y = 8; y < 16; y++) {
            editor.getBitmap().setPixel(12, y, Color.BLACK);
        }
        SkinRegionMap.SkinRegion left = map.resolveRegion("SKIN_HEAD", "FRONT", false, 1, 1);

        editor.fill(Editor3DActivity.FaceMode.CONNECTED, left, Color.RED, 0f);
        editor.commitPending();
        assertEquals(Color.RED, pixel(9, 9));
        assertEquals(Color.WHITE, pixel(14, 9));
        assertEquals(Color.WHITE, pixel(17, 9));

        editor.fill(Editor3DActivity.FaceMode.REPLACE, map.resolveRegion("SKIN_HEAD", "FRONT", false, 6, 1), Color.BLUE, 0f);
        editor.commitPending();
        assertEquals(Color.BLUE, pixel(14, 9));
        assertEquals(Color.RED, pixel(9, 9));
        assertEquals(Color.BLACK, pixel(12, 9));
    }

    @Test
    public void aFillInTheSeedsOwnColourStillTakesTheShadesWithinTolerance() {
        // A near-white texel on the white head front; the fill colour is the seed's white.
        editor.getBitmap().setPixel(10, 9, 0xFFF0F0F0);
        SkinRegionMap.SkinRegion seed = map.resolveRegion("SKIN_HEAD", "FRONT", false, 1, 1);

        editor.fill(Editor3DActivity.FaceMode.CONNECTED, seed, Color.WHITE, 0.5f);
        editor.commitPending();
        assertEquals(Color.WHITE, pixel(10, 9));

        editor.getBitmap().setPixel(10, 9, 0xFFF0F0F0);
        editor.fill(Editor3DActivity.FaceMode.REPLACE, seed, Color.WHITE, 0.5f);
        editor.commitPending();
        assertEquals(Color.WHITE, pixel(10, 9));
    }

    @Test
    public void mapFlipsBottomRowsPrefersTheSecondLayerAndMirrorsArms() {
        int[] bottom = map.getRect("SKIN_HEAD", "BOTTOM", false);
        assertEquals(bottom[1] + bottom[3] - 1, map.resolveRegion("SKIN_HEAD", "BOTTOM", false, 0, 0).y);
        assertNull(map.resolveRegion("SKIN_HEAD", "FRONT", false, 8, 0));

        int[] hat = map.getRect("SKIN_HEAD", "FRONT", true);
        assertTrue(map.hitTest(hat[0], hat[1]).secondLayer);

        SkinRegionMap.SkinRegion arm = map.pointOnFace(2, 0, false, 0f, 0.5f);
        SkinRegionMap.SkinRegion mirrored = map.mirrorHit(arm.x, arm.y);
        assertEquals("SKIN_ARM_R", mirrored.partName);
    }

    /** The 3D editor on the white skin as a file, its tutorial already seen, as EditorLauncher opens it. */
    private Editor3DActivity launchEditor(String part) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "steve.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            editor.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                .putString("PREF_EDITOR_MODE", "3d").putBoolean("PREF_ONBOARDING_3D_EDITOR", true).commit();
        return Robolectric.buildActivity(Editor3DActivity.class, EditorLauncher.createEditorIntent(context)
                .putExtra("IMAGE_PATH", file.getAbsolutePath()).putExtra("IMAGE_TYPE", "STEVE").putExtra("SELECTED_PART", part)).setup().get();
    }

    /** A finger's tap at the view's middle through its window. */
    private static void tapInWindow(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The selection tab: the renderer answers the model's turn to the face, which opens in the
     * face editor; returns the tab's page, which holds the selection actions.
     */
    private static View openSelectionTab(Editor3DActivity activity) {
        tapInWindow(activity.findViewById(ViewIds.sixthToolButton));
        Editor3DActivity.getRenderer(activity).runFrameCallback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(ResourceIds.viewPager);
        return ((com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter) pager.getAdapter())
                .getPage(pager.getCurrentItem()).getView();
    }

    @Test
    public void backHidesTheBottomPanelTheEraserTabOpened() throws Exception {
        Editor3DActivity activity = launchEditor(null);
        tapInWindow(activity.findViewById(ViewIds.secondToolButton));
        View panel = activity.findViewById(ResourceIds.bottom_panel);
        assertTrue(panel.isShown());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(panel.isShown());
    }

    @Test
    public void rotateDuringAPasteTurnsThePaste() throws Exception {
        // The head alone, black at its front's top left texel (8, 8); the selection tab opens the
        // front wholly selected.
        editor.getBitmap().setPixel(8, 8, Color.BLACK);
        Editor3DActivity activity = launchEditor("SKIN_HEAD");
        View page = openSelectionTab(activity);

        // Copy; rotate pastes the face turned a quarter, rotate again turns the paste a quarter
        // more, and a tap on the paste lands it: the black texel is at the opposite corner.
        tapInWindow(page.findViewById(ResourceIds.tool_action_first));
        tapInWindow(page.findViewById(ResourceIds.tool_action_fifth));
        tapInWindow(page.findViewById(ResourceIds.tool_action_fifth));
        tapInWindow(activity.findViewById(ResourceIds.paste_overlay));

        Bitmap skin = Editor3DActivity.getEditorController(activity).getBitmap();
        assertEquals(Color.BLACK, skin.getPixel(15, 15));
        assertEquals(Color.WHITE, skin.getPixel(8, 8));
    }

    @Test
    public void aResizeHandleDraggedFromJustOutsideTheFaceResizesTheSelection() throws Exception {
        // The head alone, on its second layer: the selection tab opens the hat's front (the skin's
        // 40..47, 8..15) wholly selected.
        Editor3DActivity activity = launchEditor("SKIN_HEAD");
        tapInWindow(activity.findViewById(ResourceIds.layerToggle));
        View page = openSelectionTab(activity);

        // A finger takes the top left handle just left of the face to cell (4, 4); Delete then
        // clears the cells (4..7, 4..7) alone.
        View canvas = activity.findViewById(ResourceIds.checkerboard_layout);
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        float cell = canvas.getWidth() / 8f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] - 4, at[1] + 2, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + 4.5f * cell, at[1] + 4.5f * cell, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + 4.5f * cell, at[1] + 4.5f * cell, 0));
        tapInWindow(page.findViewById(ResourceIds.tool_action_second));

        Bitmap skin = Editor3DActivity.getEditorController(activity).getBitmap();
        assertEquals(Color.TRANSPARENT, skin.getPixel(44, 12));
        assertEquals(Color.TRANSPARENT, skin.getPixel(47, 15));
        assertEquals(Color.WHITE, skin.getPixel(40, 8));
        assertEquals(Color.WHITE, skin.getPixel(43, 15));
    }
}
