package com.dalsabex.pelnedex.editor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import app.editor.ClipboardItem;
import app.editor.EditorLauncher;
import app.paint.Quaternion;
import app.testing.WardrobeFixture;
import app.paint.SkinRenderer;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.viewer.ViewerEditActivity;
import com.dalsabex.pelnedex.viewer.ViewerFlags;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.dalsabex.pelnedex.viewer.ViewerSkinsRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import skin.wardrobe.WardrobeDatabase;

/** The 3D editor's jobs, each through the activity as EditorLauncher opens it on a wardrobe skin. */
@RunWith(RobolectricTestRunner.class)
public class Editor3DActivityTest {
    private static final int BLACK = Color.BLACK;
    private static final int WHITE = Color.WHITE;

    private Context context;
    private File skinFile;
    private Editor3DActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        skin.eraseColor(WHITE);
        skinFile = new File(context.getFilesDir(), "steve.png");
        try (FileOutputStream out = new FileOutputStream(skinFile)) {
            skin.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WardrobeDatabase.init(context);
        Map<String, Object> item = new HashMap<>();
        item.put("TITLE", "Steve");
        item.put("SKIN", skin);
        item.put("TYPE", "STEVE");
        item.put("SEQ", 0);
        WardrobeDatabase.getInstance().replaceWardrobeItem(item);
        // The 3D editor, its tutorial already seen (the tutorial test opens it unseen).
        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                .putString("PREF_EDITOR_MODE", "3d").putBoolean("PREF_ONBOARDING_3D_EDITOR", true).commit();

        Intent intent = EditorLauncher.createEditorIntent(context)
                .putExtra("IMAGE_PATH", skinFile.getAbsolutePath())
                .putExtra("IMAGE_TITLE", "Steve")
                .putExtra("IMAGE_TYPE", "STEVE");
        activity = Robolectric.buildActivity(Editor3DActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    private Bitmap skin() {
        return Editor3DActivity.getEditorController(activity).getBitmap();
    }

    /** Head, front face, first layer, at the middle of the face as the renderer packs a pick. */
    private SkinRegionMap.SkinRegion pickHeadFront() {
        return Editor3DActivity.getEditorController(activity).getMap().fromPackedIndex(0, 128, 128, 255);
    }

    /**
     * A finger on the model as the GL view gets it: down on the surface, a move for each further
     * pick, then up. The renderer's pick pass (not rebuilt here) answers each pick with its packed
     * texel: the head's front, first layer, at u (of 255) on the middle row; u 128 is texel 12, 12.
     */
    private void touchModel(int... us) {
        View surface = ((ViewGroup) activity.findViewById(ResourceIds.gl_container)).getChildAt(0);
        int[] at = new int[2];
        surface.getLocationOnScreen(at);
        float x = at[0] + surface.getWidth() / 2f;
        float y = at[1] + surface.getHeight() / 2f;
        for (int i = 0; i < us.length; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x + i, y, 0));
            Editor3DActivity.getRenderer(activity).onPaintPicked(0, us[i], 128, 255);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, us.length, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStrokeOnTheModelPaintsTheTexelsItCrosses() {
        touchModel(128, 160);

        assertEquals(BLACK, skin().getPixel(12, 12));
        assertEquals(BLACK, skin().getPixel(13, 12));
        assertEquals(WHITE, skin().getPixel(14, 12));
    }

    @Test
    public void mirrorButtonPaintsTheOtherArmToo() {
        activity.findViewById(ResourceIds.mirrorButton).performClick();
        SkinRegionMap map = Editor3DActivity.getEditorController(activity).getMap();
        SkinRegionMap.SkinRegion hit = map.pointOnFace(2, 0, false, 0.1f, 0.5f);
        SkinRegionMap.SkinRegion mirrored = map.mirrorHit(hit.x, hit.y);

        assertTrue(Editor3DActivity.accessPaintRegion(activity, hit));

        assertEquals(BLACK, skin().getPixel(hit.x, hit.y));
        assertEquals(BLACK, skin().getPixel(mirrored.x, mirrored.y));
    }

    @Test
    public void brushSizeStampsASquareClippedToTheFace() {
        Editor3DActivity.onBrushSizeChanged(activity, 3, true);

        assertTrue(Editor3DActivity.accessPaintRegion(activity, pickHeadFront()));

        for (int y = 11; y <= 13; y++) {
            for (int x = 11; x <= 13; x++) {
                assertEquals(BLACK, skin().getPixel(x, y));
            }
        }
        assertEquals(WHITE, skin().getPixel(14, 12));
    }

    @Test
    public void theSizeBarDraggedByAFingerSetsTheBrushSize() {
        // A finger through the window takes the size bar's thumb from size 1 to the third step, size 3.
        SeekBar bar = activity.findViewById(ResourceIds.size_seekbar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x0 = at[0] + bar.getPaddingLeft();
        float y = at[1] + bar.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x0 + track * 2 / 7 * i / 4, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x0 + track * 2 / 7, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        touchModel(128);
        assertEquals(BLACK, skin().getPixel(11, 11));
        assertEquals(BLACK, skin().getPixel(13, 13));
        assertEquals(WHITE, skin().getPixel(14, 12));
        assertEquals(WHITE, skin().getPixel(12, 14));
    }

    @Test
    public void undoAndRedoButtonsStepThroughTheStroke() {
        touchModel(128);

        activity.findViewById(ResourceIds.undo_button).performClick();
        assertEquals(WHITE, skin().getPixel(12, 12));

        activity.findViewById(ResourceIds.redo_button).performClick();
        assertEquals(BLACK, skin().getPixel(12, 12));
    }

    @Test
    public void paletteColourIsWhatTheBrushPaints() {
        activity.setSelectedColor(0xFF00AA00);

        Editor3DActivity.accessPaintRegion(activity, pickHeadFront());

        assertEquals(0xFF00AA00, skin().getPixel(12, 12));
    }

    @Test
    public void pinchZoomsTheModel() {
        float before = Editor3DActivity.getRenderer(activity).getZoom();

        Editor3DActivity.scaleModel(activity, 1.1f);

        assertTrue(Editor3DActivity.getRenderer(activity).getZoom() > before);
    }

    @Test
    public void saveWritesThePngAndTheWardrobeEntry() {
        Editor3DActivity.accessPaintRegion(activity, pickHeadFront());

        assertTrue(Editor3DActivity.saveSkin(activity));

        Bitmap written = BitmapFactory.decodeFile(skinFile.getAbsolutePath());
        assertEquals(BLACK, written.getPixel(12, 12));
        String stored = (String) WardrobeDatabase.getInstance().getWardrobeItem("Steve").get("PATH");
        assertNotNull(stored);
        assertEquals(BLACK, BitmapFactory.decodeFile(stored).getPixel(12, 12));
    }

    @Test
    public void closeAfterAnEditAsksToSaveAndSaveKeepsTheEdit() {
        // The edit is a shade touch alone: the shade tab, its darkest swatch, then the model.
        tapInWindow(activity.findViewById(com.dalsabex.pelnedex.ViewIds.fifthToolButton));
        tapInWindow(((ViewGroup) currentPage().findViewById(ResourceIds.brightness_swatch_row)).getChildAt(0));
        touchModel(128);

        tapInWindow(activity.findViewById(ResourceIds.closeButton));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask != null && ask.isShowing());
        assertFalse(activity.isFinishing());
        tapInWindow(ask.findViewById(ResourceIds.confirm_button));

        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // white, 5 steps of 20 darker on each channel
        assertEquals(0xFF9B9B9B, BitmapFactory.decodeFile(skinFile.getAbsolutePath()).getPixel(12, 12));
    }

    @Test
    public void closeAfterAnEditThenDiscardLeavesTheSkinAsItWas() {
        ActivityController<Editor3DActivity> editor = Robolectric.buildActivity(Editor3DActivity.class, activity.getIntent()).setup();
        activity = editor.get();
        touchModel(128);
        discardLeavesTheSkinWhite(editor);
    }

    /** Close, then discard: the editor finishes, and the skin's file and wardrobe row hold the untouched white again. */
    private void discardLeavesTheSkinWhite(ActivityController<Editor3DActivity> editor) {
        tapInWindow(activity.findViewById(ResourceIds.closeButton));
        tapInWindow(ShadowDialog.getLatestDialog().findViewById(ResourceIds.cancel_button));
        assertTrue(activity.isFinishing());
        // The system then pauses and destroys the finished editor.
        editor.pause().stop().destroy();

        assertEquals(WHITE, BitmapFactory.decodeFile(skinFile.getAbsolutePath()).getPixel(12, 12));
        byte[] row = (byte[]) WardrobeDatabase.getInstance().getWardrobeItem("Steve").get("SKIN");
        assertEquals(WHITE, app.util.BitmapUtils.decodeRawPixels(row).getPixel(12, 12));
    }

    @Test
    public void theTutorialShowsAtTheFirstOpenStepByStepAndThenNoMore() {
        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().remove("PREF_ONBOARDING_3D_EDITOR").commit();
        Intent intent = activity.getIntent();
        activity = Robolectric.buildActivity(Editor3DActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Five cards over the editor, each Next (tapped through the window) showing the next one.
        for (int step = 0; step < 5; step++) {
            WardrobeFixture.assertShown(activity.findViewById(com.dalsabex.pelnedex.R.id.tutorial_title));
            tapInWindow(activity.findViewById(com.dalsabex.pelnedex.R.id.tutorial_next));
        }
        assertNull(activity.findViewById(com.dalsabex.pelnedex.R.id.tutorial_title));
        // A touch reaches the model again.
        touchModel(128);
        assertNotEquals(WHITE, skin().getPixel(12, 12));

        activity = Robolectric.buildActivity(Editor3DActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(com.dalsabex.pelnedex.R.id.tutorial_title));
    }

    @Test
    public void aPartEditedIn3DFromTheViewerShowsInItsModelOnReturn() {
        // As the process starts: no editor has saved yet.
        ViewerFlags.skinUpdated = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> steve = new HashMap<>();
        steve.put("TITLE", "Steve");
        steve.put("TYPE", "STEVE");
        ViewerFragment viewer = ViewerFragment.newInstance(steve, "FROM_WARDROBE", false);
        main.pushFragment(viewer);
        shadowOf(Looper.getMainLooper()).idle();
        viewer.getView().findViewById(ResourceIds.btn_edit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ViewerEditActivity edit = Robolectric.buildActivity(ViewerEditActivity.class, editIntent).setup().visible().get();
        // The head picked on the model (ModelPartPickTest plays the pick), then its front face.
        edit.openFaceSelector("SKIN_HEAD", false);
        WardrobeFixture.await(() -> edit.findViewById(com.dalsabex.pelnedex.R.id.part_face_front) != null
                && ((View) edit.findViewById(com.dalsabex.pelnedex.R.id.part_face_front).getParent()).hasOnClickListeners());
        ((View) edit.findViewById(com.dalsabex.pelnedex.R.id.part_face_front).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The 3D editor opens on the head: a touch paints its front's (12, 12), then save.
        activity = Robolectric.buildActivity(Editor3DActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        touchModel(128);
        tapInWindow(activity.findViewById(ResourceIds.saveButton));
        assertTrue(activity.isFinishing());

        // Back from the faces, then from the model, to the viewer: it draws the saved skin.
        edit.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        edit.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        ViewerSkinsRenderer model = viewer.getView().findViewById(ResourceIds.renderer_container).findViewById(ResourceIds.skin_renderer);
        WardrobeFixture.await(() -> model.getImage() != null && model.getImage().getPixel(12, 12) == BLACK);
        assertEquals(BLACK, model.getImage().getPixel(12, 12));
    }

    @Test
    public void thirdSavedExitAsksForFeedbackAndPostsIt() throws Exception {
        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                .putInt("PREF_EDITOR_3D_SATISFACTION_EXIT_COUNT", 2).commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "editor3d-test-device");
        Editor3DActivity.accessPaintRegion(activity, pickHeadFront());
        assertTrue(Editor3DActivity.saveSkin(activity));
        Editor3DActivity.exitEditor(activity, true);
        // The wardrobe screen the editor returns to hosts the prompt.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(feedback.getWindow().getDecorView()).setText("The mirror tool is great");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !prefs.getBoolean("PREF_EDITOR_3D_SATISFACTION_DISABLED", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefs.getBoolean("PREF_EDITOR_3D_SATISFACTION_DISABLED", false));
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void draggingTheCubeTurnsTheModel() {
        View cube = ((ViewGroup) activity.findViewById(ResourceIds.body_model_container)).getChildAt(0);
        Quaternion before = Editor3DActivity.getRenderer(activity).getCurrentRotation();

        cube.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        cube.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200f, 10f, 0));
        cube.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200f, 10f, 0));

        Quaternion after = Editor3DActivity.getRenderer(activity).getCurrentRotation();
        assertTrue(Math.abs(after.getW() - before.getW()) + Math.abs(after.getY() - before.getY()) > 0.01f);
    }

    /** A finger on the model, through the window, dx to the right of its middle. */
    private void fingerOnModel(int action, float dx) {
        View surface = ((ViewGroup) activity.findViewById(ResourceIds.gl_container)).getChildAt(0);
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at[0] + surface.getWidth() / 2f + dx, at[1] + surface.getHeight() / 2f, 0));
        if (action == MotionEvent.ACTION_DOWN) {
            // The renderer's pick pass finds no texel under the finger (a range below 8).
            Editor3DActivity.getRenderer(activity).onPaintPicked(0, 0, 0, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFingerDraggedOffTheSkinTurnsTheModelAsFarAsItMoves() {
        SkinRenderer renderer = Editor3DActivity.getRenderer(activity);
        Quaternion start = renderer.getCurrentRotation();

        fingerOnModel(MotionEvent.ACTION_DOWN, 0);
        fingerOnModel(MotionEvent.ACTION_MOVE, 100);
        Quaternion turned = renderer.getCurrentRotation();
        assertTrue(Math.abs(turned.getW() - start.getW()) + Math.abs(turned.getY() - start.getY()) > 0.01f);
        // Back where the finger went down, the model is back as it was.
        fingerOnModel(MotionEvent.ACTION_MOVE, 50);
        fingerOnModel(MotionEvent.ACTION_MOVE, 0);
        fingerOnModel(MotionEvent.ACTION_UP, 0);
        assertEquals(start.getW(), renderer.getCurrentRotation().getW(), 0.001f);
        assertEquals(start.getY(), renderer.getCurrentRotation().getY(), 0.001f);
    }

    /** A finger's tap at the view's middle through the window it is in (the activity's or a dialog's). */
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

    @Test
    public void theLockButtonHoldsTheModelUntilItIsTappedAgain() {
        SkinRenderer renderer = Editor3DActivity.getRenderer(activity);
        View cube = ((ViewGroup) activity.findViewById(ResourceIds.body_model_container)).getChildAt(0);
        float start = renderer.getCurrentRotation().getW();

        tapInWindow(activity.findViewById(ResourceIds.cube_toggle_button));
        // the banner says so
        View banner = activity.findViewById(ResourceIds.editor3d_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Rotation Locked", ((android.widget.TextView) activity.findViewById(ResourceIds.editor3d_banner_text)).getText().toString());
        // and is gone before the finger's next gestures, as the banner covers the top of the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drag(cube, 10f, 10f, 200f, 10f);
        fingerOnModel(MotionEvent.ACTION_DOWN, 0);
        fingerOnModel(MotionEvent.ACTION_MOVE, 100);
        fingerOnModel(MotionEvent.ACTION_UP, 100);
        assertEquals(start, renderer.getCurrentRotation().getW(), 0.001f);

        tapInWindow(activity.findViewById(ResourceIds.cube_toggle_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drag(cube, 10f, 10f, 200f, 10f);
        assertTrue(Math.abs(renderer.getCurrentRotation().getW() - start) > 0.01f);
    }

    @Test
    public void pastedClipFlipsBeforeItLands() {
        Bitmap clip = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        clip.eraseColor(WHITE);
        clip.setPixel(0, 0, BLACK);
        ClipboardItem item = Editor3DActivity.getCapture(activity).addItem(clip, 64, 64);

        Editor3DActivity.callSelectPanelItem(activity, item, 0);
        activity.onSelectionAction(ResourceIds.action_flip_horizontal);

        Bitmap pasted = Editor3DActivity.getPasteOverlayView(activity).getWorkingBitmap();
        assertEquals(BLACK, pasted.getPixel(3, 0));
        assertEquals(WHITE, pasted.getPixel(0, 0));
    }

    @Test
    public void layerToggleSendsPaintToTheOverlayLayer() {
        activity.findViewById(ResourceIds.layerToggle).performClick();
        touchModel(128);

        int[] hat = Editor3DActivity.getEditorController(activity).getMap().getRect("SKIN_HEAD", "FRONT", true);
        assertEquals(BLACK, skin().getPixel(hat[0] + 4, hat[1] + 4));
        assertEquals(WHITE, skin().getPixel(12, 12));
    }

    /**
     * A glassy hat: the head's front on the second layer is half transparent red at (44, 12); the
     * editor opens again on it. Returns its intent.
     */
    private Intent reopenWithAGlassyHat() throws Exception {
        Bitmap glass = BitmapFactory.decodeFile(skinFile.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888, true);
        glass.setPixel(44, 12, 0x80FF0000);
        try (FileOutputStream out = new FileOutputStream(skinFile)) {
            glass.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = activity.getIntent();
        activity = Robolectric.buildActivity(Editor3DActivity.class, intent).setup().get();
        // once the brush page's palette has handed the brush its colour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return intent;
    }

    @Test
    public void theDropperOnTheSecondLayerKeepsTheTexelsTranslucency() throws Exception {
        Intent intent = reopenWithAGlassyHat();

        // The Layer button, the dropper on that texel, then the brush it hands back on the next one.
        tapInWindow(activity.findViewById(ResourceIds.layerToggle));
        tapInWindow(activity.findViewById(com.dalsabex.pelnedex.ViewIds.fourthToolButton));
        touchModel(128);
        touchModel(0);
        assertEquals(0x80FF0000, skin().getPixel(40, 12));

        // The same on the hat's face from the part editor, which opens the editor on the second layer.
        activity = Robolectric.buildActivity(Editor3DActivity.class, intent.putExtra("SELECTED_PART", "SKIN_HEAD")
                .putExtra("SELECTED_FACE", "FRONT_2ND").putExtra("EDIT_2ND_LAYER", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tapInWindow(activity.findViewById(com.dalsabex.pelnedex.ViewIds.fourthToolButton));
        touchModel(128);
        touchModel(255);
        assertEquals(0x80FF0000, skin().getPixel(47, 12));
    }

    @Test
    public void thePickersSkinPageOnTheSecondLayerOffersItsTranslucentColours() throws Exception {
        Intent intent = reopenWithAGlassyHat();

        // The Layer button, then the half transparent red from the picker's Skin page: the brush paints it so.
        tapInWindow(activity.findViewById(ResourceIds.layerToggle));
        View glassSwatch = skinPageSwatch(0x80FF0000);
        assertNotNull(glassSwatch);
        tapInWindow(glassSwatch);
        tapInWindow(activity.findViewById(ResourceIds.color_panel_toggle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touchModel(0);
        assertEquals(0x80FF0000, skin().getPixel(40, 12));

        // Opened on the hat's face from the part editor, the Skin page offers it too.
        activity = Robolectric.buildActivity(Editor3DActivity.class, intent.putExtra("SELECTED_PART", "SKIN_HEAD")
                .putExtra("SELECTED_FACE", "FRONT_2ND").putExtra("EDIT_2ND_LAYER", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(skinPageSwatch(0x80FF0000));
    }

    /** The brush page's Colors, then the picker's Skin page, tapped through the window: the swatch of that colour. */
    private View skinPageSwatch(int color) {
        tapInWindow(currentPage().findViewById(ResourceIds.color_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tapInWindow(activity.findViewById(ResourceIds.color_tab_skin));
        ViewGroup swatches = (ViewGroup) ((ViewGroup) activity.findViewById(ResourceIds.skin_pager)).getChildAt(0);
        for (int i = 0; i < swatches.getChildCount(); i++) {
            if (Integer.valueOf(color).equals(swatches.getChildAt(i).getTag())) {
                return swatches.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void paletteButtonOpensThePickerWhoseColourTheBrushTakes() {
        activity.setSelectedColor(0xFF3366CC);
        activity.findViewById(ResourceIds.palettePrimaryButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        activity.setSelectedColor(BLACK);

        picker.findViewById(ResourceIds.confirm_button).performClick();
        Editor3DActivity.accessPaintRegion(activity, pickHeadFront());

        assertEquals(0xFF3366CC, skin().getPixel(12, 12));
    }

    @Test
    public void choosingOnePartHidesTheOthers() throws Exception {
        activity.findViewById(ResourceIds.model_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.model_option_0).performClick();

        SkinRenderer renderer = Editor3DActivity.getRenderer(activity);
        // The part meshes are package-private to app.paint, so their names are read reflectively.
        java.lang.reflect.Field name = Class.forName("app.paint.PaintLayer").getDeclaredField("name");
        name.setAccessible(true);
        Object[] parts = renderer.getFigurines();
        assertEquals(6, parts.length);
        for (int i = 0; i < parts.length; i++) {
            assertEquals("SKIN_HEAD".equals(name.get(parts[i])), renderer.isVisible(renderer.getFigurines()[i]));
        }

        // Through the windows, as a finger taps them: the dialog's "Whole skin" shows every part
        // again, and its Head hides the others once more.
        choosePart(ResourceIds.model_option_none);
        for (int i = 0; i < parts.length; i++) {
            assertTrue(renderer.isVisible(renderer.getFigurines()[i]));
        }
        choosePart(ResourceIds.model_option_0);
        for (int i = 0; i < parts.length; i++) {
            assertEquals("SKIN_HEAD".equals(name.get(parts[i])), renderer.isVisible(renderer.getFigurines()[i]));
        }

        // Undo takes the choice back: every part shows, and Head hides the others again.
        tapInWindow(activity.findViewById(ResourceIds.undo_button));
        for (int i = 0; i < parts.length; i++) {
            assertTrue(renderer.isVisible(renderer.getFigurines()[i]));
        }
        choosePart(ResourceIds.model_option_0);
        for (int i = 0; i < parts.length; i++) {
            assertEquals("SKIN_HEAD".equals(name.get(parts[i])), renderer.isVisible(renderer.getFigurines()[i]));
        }
    }

    /** The side bar's part button, then that choice in the dialog it opens, each tapped through its window. */
    private void choosePart(int option) {
        tapInWindow(activity.findViewById(ResourceIds.model_button));
        tapInWindow(ShadowDialog.getLatestDialog().findViewById(option));
    }

    private void clickTool(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachToolTabDoesItsOwnToolOnTheSkin() {
        // once the brush page's palette has handed the brush its colour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.setSelectedColor(0xFF3366CC);

        // eraser
        clickTool(com.dalsabex.pelnedex.ViewIds.secondToolButton);
        touchModel(128);
        assertEquals(Color.TRANSPARENT, skin().getPixel(12, 12));

        // fill: a touch on the head's front fills that face
        clickTool(com.dalsabex.pelnedex.ViewIds.thirdToolButton);
        touchModel(128);
        assertEquals(0xFF3366CC, skin().getPixel(8, 8));
        assertEquals(0xFF3366CC, skin().getPixel(15, 15));
        assertEquals(WHITE, skin().getPixel(16, 12));

        // shade: the page's darker swatch darkens the touched texel only, and the lightest lightens it
        clickTool(com.dalsabex.pelnedex.ViewIds.fifthToolButton);
        ViewGroup swatches = currentPage().findViewById(ResourceIds.brightness_swatch_row);
        swatches.getChildAt(0).performClick();
        touchModel(128);
        int darker = skin().getPixel(12, 12);
        assertTrue(Color.red(darker) + Color.green(darker) + Color.blue(darker) < 0x33 + 0x66 + 0xCC);
        assertEquals(0xFF3366CC, skin().getPixel(13, 12));
        // the swatch next to the middle darkens less than the darkest, and the middle one leaves a texel as it is
        tapInWindow(swatches.getChildAt(4));
        touchModel(160);
        int next = skin().getPixel(13, 12);
        assertTrue(Color.red(next) + Color.green(next) + Color.blue(next) > Color.red(darker) + Color.green(darker) + Color.blue(darker));
        tapInWindow(swatches.getChildAt(5));
        touchModel(160);
        assertEquals(next, skin().getPixel(13, 12));
        // the lightest, the 11th, as a finger taps it on the window
        View lightest = swatches.getChildAt(10);
        int[] at = new int[2];
        lightest.getLocationInWindow(at);
        float x = at[0] + lightest.getWidth() / 2f;
        float y = at[1] + lightest.getHeight() / 2f;
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        touchModel(128);
        int shaded = skin().getPixel(12, 12);
        assertTrue(Color.red(shaded) + Color.green(shaded) + Color.blue(shaded) > Color.red(darker) + Color.green(darker) + Color.blue(darker));

        // dropper: takes the touched texel's colour and hands back the brush, not the fill used
        // before it, so the next touch paints one texel
        clickTool(com.dalsabex.pelnedex.ViewIds.fourthToolButton);
        touchModel(128);
        touchModel(0);
        assertEquals(shaded, skin().getPixel(8, 12));
        assertEquals(0xFF3366CC, skin().getPixel(15, 15));
    }

    private View currentPage() {
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(ResourceIds.viewPager);
        return ((com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter) pager.getAdapter())
                .getPage(pager.getCurrentItem()).getView();
    }

    @Test
    public void theModelTheToolTabsAndTheToolPageShowAndATabTapShowsItsPage() {
        shadowOf(Looper.getMainLooper()).idle();
        // The GL surface in its holder, each tool tab, and the brush's colour page.
        View surface = ((ViewGroup) activity.findViewById(ResourceIds.gl_container)).getChildAt(0);
        WardrobeFixture.assertShown(surface);
        int[] tabs = {com.dalsabex.pelnedex.ViewIds.firstToolButton, com.dalsabex.pelnedex.ViewIds.secondToolButton,
                com.dalsabex.pelnedex.ViewIds.thirdToolButton, com.dalsabex.pelnedex.ViewIds.fourthToolButton,
                com.dalsabex.pelnedex.ViewIds.fifthToolButton, com.dalsabex.pelnedex.ViewIds.sixthToolButton};
        for (int tab : tabs) {
            WardrobeFixture.assertShown(activity.findViewById(tab));
        }
        WardrobeFixture.assertShown(currentPage().findViewById(ResourceIds.color_options_panel));

        // A tap on the shade tab, as a finger gives it to the window, shows the brightness page.
        View shade = activity.findViewById(com.dalsabex.pelnedex.ViewIds.fifthToolButton);
        int[] at = new int[2];
        shade.getLocationOnScreen(at);
        float x = at[0] + shade.getWidth() / 2f;
        float y = at[1] + shade.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        WardrobeFixture.assertShown(currentPage().findViewById(ResourceIds.brightness_panel));
        WardrobeFixture.assertShown(surface);
    }

    /** A touch at x on a view, down then up, as a finger gives it. */
    private static void tap(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 1f, 0));
    }

    @Test
    public void thePalettesColourButtonOpensThePickerWhoseHueTheBrushTakes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The brush page's colour button opens the picker in the bottom bar; its hue bar recolours the brush.
        currentPage().findViewById(ResourceIds.color_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewGroup bar = activity.findViewById(ResourceIds.bottom_bar);
        WardrobeFixture.assertShown(bar);
        bar.findViewById(ResourceIds.color_tab_slider).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View hue = bar.findViewById(ResourceIds.hue_bar_view);
        WardrobeFixture.assertShown(hue);
        tap(hue, hue.getWidth() / 2f);
        Editor3DActivity.accessPaintRegion(activity, pickHeadFront());
        float[] hsv = new float[3];
        Color.colorToHSV(skin().getPixel(12, 12), hsv);
        assertEquals(180f, hsv[0], 2f);
    }

    @Test
    public void aBrushColourTappedWhileThePickerShowsItsPaletteIsTheOneItKeeps() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View page = currentPage();
        // The picker in the bottom bar, on its Palette page; then a colour of the brush page's list.
        tapInWindow(page.findViewById(ResourceIds.color_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tapInWindow(activity.findViewById(ResourceIds.color_tab_palette));
        androidx.recyclerview.widget.RecyclerView list = page.findViewById(ResourceIds.color_list);
        View swatch = list.getChildAt(1).findViewById(ResourceIds.color_container);
        int chosen = (Integer) swatch.getTag();
        swatch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Slider page then shows that colour, and the brush paints it.
        tapInWindow(activity.findViewById(ResourceIds.color_tab_slider));
        Editor3DActivity.accessPaintRegion(activity, pickHeadFront());
        assertEquals(chosen, skin().getPixel(12, 12));
    }

    /** A finger drag on a view from one point to another, as the view gets it. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger drag through the window between two points of the face canvas, in cells of a face
     * {@code cells} wide, at their screen positions.
     */
    private void dragCells(int cells, float c0, float r0, float c1, float r1) {
        View canvas = activity.findViewById(ResourceIds.checkerboard_layout);
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        float cell = canvas.getWidth() * activity.findViewById(ResourceIds.zoom_layout).getScaleX() / cells;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + c0 * cell, at[1] + r0 * cell, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, at[0] + c1 * cell, at[1] + r1 * cell, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, at[0] + c1 * cell, at[1] + r1 * cell, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The selection tab: the renderer answers the model's turn to the face, as its frame pass
     * does once the turn is done, and the face opens in the face editor.
     */
    private void openSelectionTab() {
        tapInWindow(activity.findViewById(com.dalsabex.pelnedex.ViewIds.sixthToolButton));
        Editor3DActivity.getRenderer(activity).runFrameCallback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void theSelectionTabOpensTheFaceWhoseSelectionFlipCopyPasteAndDeleteChangeTheSkin() {
        // Known texels: the head's front (12, 12) and (13, 12) by a brush stroke on the model.
        touchModel(128, 160);
        // The tab asks the renderer to turn the model to its face; the renderer answers once the
        // turn is done, as its frame pass does, and the whole front (16 x 32, the head at
        // columns 4..11) opens in the face editor.
        openSelectionTab();
        // the face editor, hidden while its face loads, has faded in
        assertEquals(1f, activity.findViewById(ResourceIds.face_view).getAlpha(), 0f);
        Editor3DSelectionOverlayView overlay = activity.findViewById(ResourceIds.selection_overlay);
        WardrobeFixture.assertShown(overlay);
        WardrobeFixture.assertShown(Editor3DActivity.getDrawingView(activity));
        // The canvas is drawn at a scale above 0, centred in its zoom layout, clear of the side buttons.
        View zoom = activity.findViewById(ResourceIds.zoom_layout);
        View canvas = activity.findViewById(ResourceIds.checkerboard_layout);
        assertTrue(zoom.getScaleX() > 0f);
        assertEquals(zoom.getWidth() / 2, canvas.getLeft() + canvas.getWidth() / 2);
        // The whole front is selected; a finger drags its top left corner to cell (8, 4) and its
        // bottom right corner to cell (10, 5): the skin's texels (12..14, 12..13).
        dragCells(16, 0.5f, 0.5f, 8.5f, 4.5f);
        dragCells(16, 15.5f, 31.5f, 10.5f, 5.5f);
        View page = currentPage();

        page.findViewById(ResourceIds.tool_action_third).performClick();
        assertEquals(WHITE, skin().getPixel(12, 12));
        assertEquals(BLACK, skin().getPixel(13, 12));
        assertEquals(BLACK, skin().getPixel(14, 12));

        // Copy, then rotate pastes the copy turned a quarter; a finger drags it 4 cells right,
        // to the head's columns 8..9, rows 8..10, and lets go.
        page.findViewById(ResourceIds.tool_action_first).performClick();
        page.findViewById(ResourceIds.tool_action_fifth).performClick();
        // once the messages have left the top of the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dragCells(16, 0.5f, 0.5f, 4.5f, 0.5f);
        assertEquals(WHITE, skin().getPixel(9, 8));
        assertEquals(BLACK, skin().getPixel(9, 9));
        assertEquals(BLACK, skin().getPixel(9, 10));

        // Delete clears the pasted pixels, now the selection; save keeps the result, and no other
        // texel has changed.
        page.findViewById(ResourceIds.tool_action_second).performClick();
        assertTrue(Editor3DActivity.saveSkin(activity));
        Bitmap written = BitmapFactory.decodeFile(skinFile.getAbsolutePath());
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int expected = y == 12 && (x == 13 || x == 14) ? BLACK
                        : (x == 8 || x == 9) && y >= 8 && y <= 10 ? Color.TRANSPARENT : WHITE;
                assertEquals("texel " + x + ", " + y, expected, written.getPixel(x, y));
            }
        }
        // With the paste ended by that Delete, a finger drag selects the cells under it, (8..10,
        // 5..6), which Delete clears: the skin's (12..14, 13..14).
        dragCells(16, 8.5f, 5.5f, 10.5f, 6.5f);
        tapInWindow(page.findViewById(ResourceIds.tool_action_second));
        assertEquals(Color.TRANSPARENT, skin().getPixel(12, 13));
        assertEquals(Color.TRANSPARENT, skin().getPixel(14, 14));
        assertEquals(WHITE, skin().getPixel(15, 13));
        assertEquals(BLACK, skin().getPixel(13, 12));

        // A tap on the guide cube's front (its GL surface, never sized here, is 1 x 1) closes the
        // face editor; the tab opens the face again, wholly selected, and delete clears it.
        View cube = ((ViewGroup) activity.findViewById(ResourceIds.body_model_container)).getChildAt(0);
        cube.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.5f, 0.5f, 0));
        cube.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0.5f, 0.5f, 0));
        assertFalse(activity.findViewById(ResourceIds.face_view).isShown());
        openSelectionTab();
        page.findViewById(ResourceIds.tool_action_second).performClick();
        assertEquals(Color.TRANSPARENT, skin().getPixel(13, 12));

        // Once the face has faded in, a finger turns the cube three quarters of its width (about
        // 70 degrees), so a tap on its middle picks a side; the tab opens that side and delete
        // clears its texels: the head's side, left of the front in the skin, at (4, 12), white till now.
        drag(cube, 0f, 0.5f, cube.getWidth() * 0.75f, 0.5f);
        cube.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.5f, 0.5f, 0));
        cube.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0.5f, 0.5f, 0));
        openSelectionTab();
        page.findViewById(ResourceIds.tool_action_second).performClick();
        assertEquals(Color.TRANSPARENT, skin().getPixel(4, 12));

        // Opened on the head alone, as the viewer's part editor opens it, the tab opens the head's
        // front (8 x 8, the skin's 8..15, 8..15); cells (4..5, 4) selected and flipped swap the
        // saved texels (12, 12) and (13, 12).
        activity = Robolectric.buildActivity(Editor3DActivity.class, EditorLauncher.createEditorIntent(context)
                .putExtra("IMAGE_PATH", skinFile.getAbsolutePath()).putExtra("IMAGE_TYPE", "STEVE")
                .putExtra("SELECTED_PART", "SKIN_HEAD")).setup().get();
        openSelectionTab();
        dragCells(8, 0.5f, 0.5f, 4.5f, 4.5f);
        dragCells(8, 7.5f, 7.5f, 5.5f, 4.5f);
        currentPage().findViewById(ResourceIds.tool_action_third).performClick();
        assertEquals(BLACK, skin().getPixel(12, 12));
        assertEquals(WHITE, skin().getPixel(13, 12));
    }

    /** Two fingers on the model through the window, span apart across its middle. */
    private void twoFingersOnModel(int action, float span) {
        View surface = ((ViewGroup) activity.findViewById(ResourceIds.gl_container)).getChildAt(0);
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            points[i].x = at[0] + surface.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            points[i].y = at[1] + surface.getHeight() / 2f;
        }
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, points, 0, 0, 1f, 1f, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPinchOnTheModelZoomsItAndKeepsTheStrokeBefore() {
        touchModel(128);
        float before = Editor3DActivity.getRenderer(activity).getZoom();
        float width = ((ViewGroup) activity.findViewById(ResourceIds.gl_container)).getChildAt(0).getWidth();

        // One finger, then a second, spreading apart.
        fingerOnModel(MotionEvent.ACTION_DOWN, -width * 0.3f);
        twoFingersOnModel(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), width * 0.6f);
        twoFingersOnModel(MotionEvent.ACTION_MOVE, width * 0.75f);
        twoFingersOnModel(MotionEvent.ACTION_MOVE, width * 0.9f);
        twoFingersOnModel(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), width * 0.9f);
        fingerOnModel(MotionEvent.ACTION_UP, -width * 0.45f);

        assertTrue(Editor3DActivity.getRenderer(activity).getZoom() > before);
        assertEquals(BLACK, skin().getPixel(12, 12));
    }

    @Test
    public void theSelectionsFillPaintsTheSelectedTexels() {
        openSelectionTab();
        activity.setSelectedColor(0xFF3366CC);
        // Cells (8..10, 4..5) of the front, the skin's texels (12..14, 12..13), then Fill.
        dragCells(16, 0.5f, 0.5f, 8.5f, 4.5f);
        dragCells(16, 15.5f, 31.5f, 10.5f, 5.5f);
        tapInWindow(currentPage().findViewById(ResourceIds.tool_action_sixth));

        assertEquals(0xFF3366CC, skin().getPixel(12, 12));
        assertEquals(0xFF3366CC, skin().getPixel(14, 13));
        assertEquals(WHITE, skin().getPixel(15, 12));
    }

    @Test
    public void discardAfterAPauseSavedTheEditsLeavesTheSkinAsItWas() {
        ActivityController<Editor3DActivity> editor = Robolectric.buildActivity(Editor3DActivity.class, activity.getIntent()).setup();
        activity = editor.get();
        touchModel(128);
        // The editor goes to the background and back: the pause saves the stroke.
        editor.pause().resume();
        touchModel(160);
        discardLeavesTheSkinWhite(editor);
    }

    @Test
    public void backHidesTheBottomPanelTheEraserTabOpened() {
        tapInWindow(activity.findViewById(com.dalsabex.pelnedex.ViewIds.secondToolButton));
        View panel = activity.findViewById(ResourceIds.bottom_panel);
        assertTrue(panel.isShown());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(panel.isShown());
    }

    @Test
    public void rotateDuringAPasteTurnsThePaste() {
        // A black texel at the head front's (8, 12), saved; the editor opens on the head alone,
        // and the selection tab opens the front wholly selected.
        touchModel(0);
        assertTrue(Editor3DActivity.saveSkin(activity));
        activity = Robolectric.buildActivity(Editor3DActivity.class, activity.getIntent().putExtra("SELECTED_PART", "SKIN_HEAD")).setup().get();
        openSelectionTab();
        View page = currentPage();

        // Copy; rotate pastes the face turned a quarter, rotate again turns the paste a quarter
        // more, and a tap on the paste lands it: the black texel is at the opposite place.
        tapInWindow(page.findViewById(ResourceIds.tool_action_first));
        tapInWindow(page.findViewById(ResourceIds.tool_action_fifth));
        tapInWindow(page.findViewById(ResourceIds.tool_action_fifth));
        tapInWindow(activity.findViewById(ResourceIds.paste_overlay));

        assertEquals(BLACK, skin().getPixel(15, 11));
        assertEquals(WHITE, skin().getPixel(8, 12));
    }

    @Test
    public void aResizeHandleDraggedFromJustOutsideTheFaceResizesTheSelection() {
        // The head alone, on its second layer: the selection tab opens the hat's front (the skin's
        // 40..47, 8..15) wholly selected.
        activity = Robolectric.buildActivity(Editor3DActivity.class, activity.getIntent().putExtra("SELECTED_PART", "SKIN_HEAD")).setup().get();
        tapInWindow(activity.findViewById(ResourceIds.layerToggle));
        openSelectionTab();

        // A finger takes the top left handle just left of the face to cell (4, 4); Delete then
        // clears the cells (4..7, 4..7) alone.
        dragCells(8, -0.05f, 0.05f, 4.5f, 4.5f);
        tapInWindow(currentPage().findViewById(ResourceIds.tool_action_second));

        assertEquals(Color.TRANSPARENT, skin().getPixel(44, 12));
        assertEquals(Color.TRANSPARENT, skin().getPixel(47, 15));
        assertEquals(WHITE, skin().getPixel(40, 8));
        assertEquals(WHITE, skin().getPixel(43, 15));
    }
}
