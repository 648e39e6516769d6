/*
 * Opens the 2D skin editor under Robolectric on a red 64×64 wardrobe skin named Mine, drives its
 * tools with touch events, and checks the canvas bitmap, the saved wardrobe row, dialogs and
 * started activities. setUp writes the row and a file of its picture, whose path every open passes
 * in the intent; tearDown closes the wardrobe. There are two ways in: open builds the intent
 * through EditorLauncher, while openHeadFrontFromPartEditor walks the viewer's part editor and
 * starts the editor it asks for. idle moves the main looper on by a second after each step, so
 * posted work has finished before anything is checked.
 */
package com.dalsabex.pelnedex.editor;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.EditorLauncher;
import app.pelnedex.colorpicker.ColorAdapter;
import app.pelnedex.colorpicker.ToolPageFragment;
import app.reorder.ReorderCallback;
import app.testing.WardrobeFixture;
import app.tutorial.TutorialActivity;
import app.util.BitmapUtils;
import app.util.ColorPalette;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.viewer.SkinPartFragment;
import com.dalsabex.pelnedex.viewer.ViewerEditActivity;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import skin.wardrobe.WardrobeDatabase;

/** The 2D editor, opened on a wardrobe skin through EditorLauncher as the viewer opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * The wardrobe opened for each test. Saves made in the editor are read back from it.
     */
    private WardrobeDatabase db;
    /**
     * File holding Mine's picture, passed to the editor as IMAGE_PATH.
     */
    private String path;

    @Before
    public void setUp() {
        db = WardrobeFixture.openDatabase();
        HashMap item = skin("Mine", 0, Color.RED, 64);
        db.insertWardrobeItem(item);
        // Saves the same red bitmap to a file so the editor has a picture to load.
        path = BitmapUtils.saveBitmap((Bitmap) item.get("SKIN"), "Mine", BitmapUtils.StorageFolder.Normal);
    }

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    private EditorActivity open() {
        // Edits the whole skin from its front view, unless a test builds its own intent.
        return open(EditorLauncher.createEditorIntent(RuntimeEnvironment.getApplication())
                .putExtra("SELECTED_PART", "SKIN_FULL").putExtra("SELECTED_FACE", "FRONT"));
    }

    private EditorActivity open(Intent intent) {
        // Every intent names the row and file from setUp, so each way of opening works on Mine.
        intent.putExtra("IMAGE_TITLE", "Mine").putExtra("IMAGE_PATH", path).putExtra("IMAGE_TYPE", "STEVE");
        // setup takes the activity through to resumed, and window focus is given as well.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** The viewer's part editor on that skin: the head's faces on that layer (0 or 1), a tap on the front, 2D. */
    private static EditorActivity openHeadFrontFromPartEditor(String title, int layer) {
        // Opens the part editor on the named skin with the STEVE model.
        ViewerEditActivity edit = Robolectric.buildActivity(ViewerEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewerEditActivity.class)
                .putExtra("EXTRA_SKIN_MODEL", "STEVE").putExtra("EXTRA_SKIN_TITLE", title)).setup().get();
        // layer == 1 asks for the second layer's faces.
        edit.openFaceSelector("SKIN_HEAD", layer == 1);
        android.view.View[] front = new android.view.View[1];
        // Waits until that layer's page has a view and the front face's parent has a click
        // listener. Lookups that throw before then count as not ready yet.
        WardrobeFixture.await(() -> {
            try {
                for (Fragment page : WardrobeFixture.fragment(edit, SkinPartFragment.class).getParentFragmentManager().getFragments()) {
                    // FragmentPagerItem keeps each page's position in its arguments, which picks
                    // out the page for the layer.
                    if (FragmentPagerItem.getPosition(page.getArguments()) == layer && page.getView() != null) {
                        // The click listener sits on the front face's parent, so that parent is
                        // what gets clicked.
                        front[0] = (android.view.View) page.getView().findViewById(R.id.part_face_front).getParent();
                    }
                }
            } catch (AssertionError | NullPointerException notYet) {
                return false;
            }
            return front[0] != null && front[0].hasOnClickListeners();
        });
        front[0].performClick();
        idle();
        // The face click opens a dialog; its 2D button asks for the editor.
        ShadowDialog.getLatestDialog().findViewById(R.id.select2dButton).performClick();
        idle();
        // The intent the part editor started is replayed into a new EditorActivity, because
        // Robolectric records started activities without launching them.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, shadowOf(edit).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** A finger on the window at the middle of the view. */
    private static void tap(android.view.View view) {
        HsvPickerTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger on the window at the middle of the canvas's pixel (x, y) as it shows. */
    private static void tapPixel(DrawingView canvas, int x, int y) {
        // Pixel x spans x·scale to (x + 1)·scale on screen, so (x + 0.5)·scale is its centre; with
        // a scale of 10, pixel 5 is hit at 55.
        HsvPickerTest.tap(canvas, (x + 0.5f) * canvas.getScaleX(), (y + 0.5f) * canvas.getScaleY());
    }

    private static void idle() {
        // Runs everything posted or delayed on the main looper up to one second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(DrawingView view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The events go straight to the view in its own coordinates, before its scale, which is
        // how (5, 5) lands on canvas pixel (5, 5) below.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void click(EditorActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static ToolPageFragment toolPage(EditorActivity activity, int page) {
        // Searches every fragment the activity holds; a missing page fails the test with its
        // number.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ToolPageFragment && ((ToolPageFragment) fragment).getPage() == page) {
                return (ToolPageFragment) fragment;
            }
        }
        throw new AssertionError("no tool page " + page);
    }

    @Test
    public void theToolsChangeTheSkinsPixels() {
        EditorActivity activity = open();
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);

        // pencil, then undo and redo; the finger lands on the window where pixel (5, 5) shows,
        // in the middle of its square of the canvas's scale
        activity.selectColor(Color.BLUE);
        HsvPickerTest.tap(canvas, 5.5f * canvas.getScaleX(), 5.5f * canvas.getScaleY());
        assertEquals(Color.BLUE, canvas.getCanvasBitmap().getPixel(5, 5));
        // Undo puts back the red that was there, and redo brings the blue back.
        click(activity, R.id.iv_editor_tool_undo);
        assertEquals(Color.RED, canvas.getCanvasBitmap().getPixel(5, 5));
        click(activity, R.id.iv_editor_tool_redo);
        assertEquals(Color.BLUE, canvas.getCanvasBitmap().getPixel(5, 5));

        // eraser
        click(activity, R.id.iv_editor_tool_erase);
        touch(canvas, 6, 6);
        // The eraser leaves the pixel fully transparent rather than painting a colour.
        assertEquals(Color.TRANSPARENT, canvas.getCanvasBitmap().getPixel(6, 6));

        // dropper: the red under the finger becomes the drawing colour and a recent colour
        click(activity, R.id.iv_editor_tool_color_picker);
        touch(canvas, 9, 3);
        toolPage(activity, 2).getView().findViewById(R.id.imageDropper).performClick();
        idle();
        assertEquals(Color.RED, activity.getDrawingColor());
        assertTrue(ColorPalette.getRecentColors(activity, true).contains(Color.RED));

    }

    @Test
    public void aStrokeAfterUndoingAFullHistoryUndoesToWhereItWasDrawn() {
        EditorActivity activity = open();
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        // 105 strokes fill the history (101 steps), two are undone, and a new stroke is drawn
        for (int i = 0; i < 105; i++) {
            // Each stroke gets its own green value i, so the pixel's colour tells which stroke is
            // showing.
            activity.selectColor(Color.rgb(0, i, 255));
            touch(canvas, 5, 5);
        }
        click(activity, R.id.iv_editor_tool_undo);
        click(activity, R.id.iv_editor_tool_undo);
        // Two undos from the last stroke (green 104) go back to the one with green 102.
        assertEquals(Color.rgb(0, 102, 255), canvas.getCanvasBitmap().getPixel(5, 5));
        activity.selectColor(Color.BLUE);
        touch(canvas, 6, 6);

        // its undo goes back to the picture it was drawn on, not to an undone one
        click(activity, R.id.iv_editor_tool_undo);
        // Pixel (6, 6) was red under the new stroke, so its undo shows red, while (5, 5) keeps
        // green 102 from the picture the stroke was drawn on.
        assertEquals(Color.RED, canvas.getCanvasBitmap().getPixel(6, 6));
        assertEquals(Color.rgb(0, 102, 255), canvas.getCanvasBitmap().getPixel(5, 5));
    }

    @Test
    public void leavingWithChangesAsksAndSaveUpdatesTheWardrobeEntry() {
        EditorActivity activity = open();
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        activity.selectColor(Color.BLUE);
        touch(canvas, 5, 5);

        // Back with unsaved changes opens a SweetAlertDialog; its confirm button is what saves and
        // closes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // The editor hands RESULT_OK back to its caller after saving.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The front view shows the head from x 4 and the head's front starts at (8, 8) of the skin,
        // so canvas (5, 5) is skin (9, 13). The working file is gone once the editor closes, and
        // the wardrobe keeps the result.
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem("Mine").get("SKIN"));
        assertEquals(Color.BLUE, stored.getPixel(9, 13));
        assertEquals(Color.RED, stored.getPixel(10, 13));
    }

    @Test
    public void turningTheEditorExportsNoPictureOfTheSkin() throws Exception {
        EditorActivity activity = open();
        // recreate rebuilds the activity the way a configuration change such as turning the device
        // does.
        activity.recreate();
        idle();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(activity.getFilesDir().toPath())) {
            // Walks the whole files folder, so a test_cfg.png anywhere beneath it fails the test.
            assertTrue(files.noneMatch(file -> file.endsWith("test_cfg.png")));
        }
    }

    @Test
    public void theTutorialShowsOnFirstUseOnly() {
        // Reports WebView as present, since the tutorial is tried only on a device that has it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);

        open();
        // getNextStartedActivity consumes the intent it returns, so the second open is checked for
        // new starts only.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), first.getComponent().getClassName());

        open();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
    /**
     * Down and up straight to the view in its own coordinates, with no looper step afterwards.
     */
    private static void press(android.view.View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theColourDialogPicksByHueAndValueAndAddsARecentColour() {
        EditorActivity activity = open();
        // A long press on the palette page's toggle opens the colour dialog.
        toolPage(activity, 0).getView().findViewById(R.id.buttonToggle).performLongClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.view.View hue = dialog.findViewById(R.id.hue_panel);
        // One third of the hue strip's width, on its top row.
        press(hue, hue.getMeasuredWidth() / 3f, 1);
        android.view.View satVal = dialog.findViewById(R.id.sat_val_panel);
        // The panel's last pixel column on its top row: full saturation and value.
        press(satVal, satVal.getMeasuredWidth() - 1, 0);
        dialog.findViewById(R.id.confirm_button).performClick();
        idle();

        // A third of the hue strip is green; the top right of the panel is full saturation and
        // value, up to the last pixel.
        int picked = activity.getDrawingColor();
        assertEquals(255, Color.green(picked));
        // Red and blue may each be off by at most 2 from pure green.
        assertTrue(Color.red(picked) <= 2 && Color.blue(picked) <= 2);
        assertTrue(ColorPalette.getRecentColors(activity, true).contains(picked));
    }
    @Test
    public void oneFaceOfOnePartIsEditedAndWrittenBackIntoTheSkin() {
        // The head's front is the 8x8 square at (8, 8) of the skin.
        EditorActivity activity = open(EditorLauncher.createEditorIntent(RuntimeEnvironment.getApplication())
                .putExtra("SELECTED_PART", "SKIN_HEAD").putExtra("SELECTED_FACE", "FRONT")
                .putExtra("CANVAS_WIDTH", 8).putExtra("CANVAS_HEIGHT", 8).putExtra("POS_X", 8).putExtra("POS_Y", 8));
        // The 8×8 size and (8, 8) position make the canvas just that face, 8 pixels wide.
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        assertEquals(8, canvas.getCanvasBitmap().getWidth());
        activity.selectColor(Color.BLUE);
        touch(canvas, 1, 2);

        // Save is pressed directly, without leaving the editor first.
        activity.findViewById(R.id.iv_editor_tool_save).performClick();
        idle();
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem("Mine").get("SKIN"));
        // Canvas (1, 2) is skin (8 + 1, 8 + 2) = (9, 10); its neighbour (10, 10) keeps its red.
        assertEquals(Color.BLUE, stored.getPixel(9, 10));
        assertEquals(Color.RED, stored.getPixel(10, 10));
    }
    @Test
    public void aPaletteColourDraggedToANewPlaceKeepsThatPlace() {
        EditorActivity activity = open();
        RecyclerView list = toolPage(activity, 0).getView().findViewById(R.id.recyclerColors);
        List before = ColorPalette.getRecentColors(activity, true);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);

        // The drag steps ItemTouchHelper takes with the palette's callback.
        ReorderCallback drag = new ReorderCallback((ColorAdapter) list.getAdapter(), ReorderCallback.Orientation.HORIZONTAL);
        // Select the first colour, move it onto the second, then release, as a drag does.
        drag.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(list, first, second);
        drag.clearView(list, first);
        idle();

        List after = ColorPalette.getRecentColors(activity, true);
        // After the drop, the saved recent colours hold the two in swapped order.
        assertEquals(before.get(1), after.get(0));
        assertEquals(before.get(0), after.get(1));
    }
    @Test
    public void lighterAndDarkerShiftThePixelFromItsOriginalBy20AStep() {
        EditorActivity activity = open();
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        click(activity, R.id.iv_editor_tool_light);
        // Tool page 3 holds the lighter and darker buttons.
        ToolPageFragment shades = toolPage(activity, 3);

        shades.getView().findViewById(R.id.buttonLighter).performClick();
        touch(canvas, 5, 5);
        // One step lighter adds 20 to each channel: red (255, 0, 0) becomes (255, 20, 20), with
        // red already at its top.
        assertEquals(Color.rgb(255, 20, 20), canvas.getCanvasBitmap().getPixel(5, 5));

        shades.getView().findViewById(R.id.buttonDarker).performClick();
        shades.getView().findViewById(R.id.buttonDarker).performClick();
        touch(canvas, 5, 5);
        // Two darker presses after one lighter leave a net step of −20 applied to the original
        // red: (235, 0, 0), with green and blue held at 0 rather than starting from (255, 20, 20).
        assertEquals(Color.rgb(235, 0, 0), canvas.getCanvasBitmap().getPixel(5, 5));
    }

    @Test
    public void sprayGivesEachTouchedPixelTheBrushColourWithItsNoise() {
        EditorActivity activity = open();
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        // after the lighter and darker tool, which draws with no colour, spray keeps the
        // palette's: it colours the red skin and erases nothing
        click(activity, R.id.iv_editor_tool_light);
        click(activity, R.id.iv_editor_tool_spray);
        touch(canvas, 4, 12);
        int sprayed = canvas.getCanvasBitmap().getPixel(4, 12);
        // The sprayed pixel is opaque, so nothing was erased, and it differs from the red it
        // started as.
        assertTrue(Color.alpha(sprayed) == 255 && sprayed != Color.RED);
        activity.selectColor(Color.rgb(100, 100, 100));

        // a grey brush has no spread between channels, so each gets the same noise in -5..4,
        // and a pencil would leave the grey itself on all eight pixels
        boolean noisy = false;
        for (int x = 4; x < 12; x++) {
            touch(canvas, x, 10);
            int pixel = canvas.getCanvasBitmap().getPixel(x, 10);
            int grey = Color.red(pixel);
            // 100 plus noise in −5..4 lands in 95..104.
            assertTrue(grey >= 95 && grey <= 104);
            assertEquals(Color.rgb(grey, grey, grey), pixel);
            // At least one of the eight pixels must differ from 100; otherwise spray acted like a
            // pencil.
            noisy |= grey != 100;
        }
        assertTrue(noisy);
        // Row 11, between the two sprayed rows, keeps its red.
        assertEquals(Color.RED, canvas.getCanvasBitmap().getPixel(4, 11));
    }

    @Test
    public void theLayerControlEditsTheSecondLayerAndTheToggleShowsTheFirstBeneath() {
        EditorActivity activity = open();
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        click(activity, R.id.iv_editor_skin_layer_control);
        activity.findViewById(R.id.btn_skin_2nd_layer).performClick();
        // Choosing the second layer shows its edit marker.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.iv_editor_2nd_layer_edit).getVisibility());

        activity.selectColor(Color.BLUE);
        touch(canvas, 5, 5);
        // the stroke shows over the red first layer shown beneath it
        android.view.View frame = activity.findViewById(R.id.rl_editor_canvas_region);
        Bitmap shown = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new android.graphics.Canvas(shown));
        // Reads the drawn frame at the middle of canvas pixel (5, 5), scaled as the frame shows
        // it.
        int stroke = shown.getPixel((int) (5.5f * canvas.getScaleX()), (int) (5.5f * canvas.getScaleY()));
        assertTrue(Color.blue(stroke) > Color.red(stroke));
        activity.findViewById(R.id.iv_editor_tool_save).performClick();
        idle();
        // the head's second layer front starts at (40, 8) of the skin
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem("Mine").get("SKIN"));
        // With the same 4-pixel shift as the first layer, but from 40 instead of 8, canvas (5, 5)
        // is skin (41, 13); the first layer's (9, 13) keeps its red.
        assertEquals(Color.BLUE, stored.getPixel(41, 13));
        assertEquals(Color.RED, stored.getPixel(9, 13));
    }

    @Test
    public void anUndoBackOverTheLayerSwitchSavesTheFirstLayerWhereItBelongs() {
        // the head's front on the first layer is (8, 8) of the skin, on the second (40, 8)
        EditorActivity activity = openHeadFrontFromPartEditor("Mine", 0);
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        activity.selectColor(Color.BLUE);
        // A dot at (1, 1), a switch to the other layer, a dot at (2, 2), then two undos. The first
        // undo takes back the second dot and the second takes back the switch, leaving the
        // first-layer dot.
        tapPixel(canvas, 1, 1);
        tap(activity.findViewById(R.id.iv_editor_skin_layer_control));
        tapPixel(canvas, 2, 2);
        tap(activity.findViewById(R.id.iv_editor_tool_undo));
        tap(activity.findViewById(R.id.iv_editor_tool_undo));
        assertEquals(Color.BLUE, canvas.getCanvasBitmap().getPixel(1, 1));

        tap(activity.findViewById(R.id.iv_editor_tool_save));
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem("Mine").get("SKIN"));
        // Canvas (1, 1) is skin (9, 9) on the first layer; (41, 9), the same spot on the second
        // layer, stays red.
        assertEquals(Color.BLUE, stored.getPixel(9, 9));
        assertEquals(Color.RED, stored.getPixel(41, 9));
    }

    @Test
    public void aSecondLayerFaceShowsItsFirstLayerBeneathAndTheLayerControlGoesToIt() {
        // a red head under a green second layer
        HashMap item = skin("Hat", 1, Color.RED, 64);
        // Fills the 8×8 second-layer head front at (40, 8) with green.
        for (int x = 40; x < 48; x++) for (int y = 8; y < 16; y++) ((Bitmap) item.get("SKIN")).setPixel(x, y, Color.GREEN);
        db.insertWardrobeItem(item);
        EditorActivity activity = openHeadFrontFromPartEditor("Hat", 1);
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        tap(activity.findViewById(R.id.iv_editor_tool_erase));
        // Canvas (3, 3) on the second layer is skin (43, 11), erased to transparent.
        tapPixel(canvas, 3, 3);

        // the toggle shows the first layer's red through the erased pixel
        tap(activity.findViewById(R.id.btn_skin_2nd_layer));
        android.view.View frame = activity.findViewById(R.id.rl_editor_canvas_region);
        Bitmap shown = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new android.graphics.Canvas(shown));
        int beneath = shown.getPixel((int) (3.5f * canvas.getScaleX()), (int) (3.5f * canvas.getScaleY()));
        // Through the erased pixel, the toggle shows the first layer's red instead of nothing.
        assertTrue(Color.red(beneath) > Color.green(beneath));

        // the layer control turns to the first layer, where the pencil paints
        tap(activity.findViewById(R.id.iv_editor_skin_layer_control));
        tap(activity.findViewById(R.id.iv_editor_tool_paint));
        activity.selectColor(Color.BLUE);
        // After the layer switch, canvas (1, 1) is first-layer skin (9, 9).
        tapPixel(canvas, 1, 1);
        tap(activity.findViewById(R.id.iv_editor_tool_save));
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem("Hat").get("SKIN"));
        assertEquals(Color.BLUE, stored.getPixel(9, 9));
        // The second layer keeps its green at (41, 9) and the erased pixel at (43, 11).
        assertEquals(Color.GREEN, stored.getPixel(41, 9));
        assertEquals(Color.TRANSPARENT, stored.getPixel(43, 11));
    }

    /** A finger event of that action on the window, one pointer at each point. */
    private static void fingers(android.view.View window, long time, int action, float[]... at) {
        // Pointer ids follow the order of the points, 0 upward.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        // Down time and event time are the same value. Precision is 1 on both axes, and the other
        // fields are zero.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void twoFingersZoomAndPanTheCanvasAndAFingerThenPaintsThePixelItShows() {
        EditorActivity activity = open();
        DrawingView canvas = activity.findViewById(R.id.temp_drawing_view);
        android.view.View frame = activity.findViewById(R.id.rl_editor_canvas_region);
        android.view.View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        // The frame's centre in window coordinates, around which the fingers are placed.
        float x = at[0] + frame.getWidth() / 2f, y = at[1] + frame.getHeight() / 2f;
        // Pointer-down and pointer-up for pointer index 1: the index goes in the action's upper
        // bits, shifted by ACTION_POINTER_INDEX_SHIFT.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        long now = SystemClock.uptimeMillis();

        // two fingers spread from 180 to 300 pixels apart beside the canvas
        fingers(window, now, MotionEvent.ACTION_DOWN, new float[] {x - 90, y});
        fingers(window, now, second, new float[] {x - 90, y}, new float[] {x + 90, y});
        // Each of ten steps moves each finger 6 further out, so 180 apart becomes 180 + 2 × 60 =
        // 300, a spread of about 1.67 times; the frame's scale only has to pass 1.2.
        for (int i = 1; i <= 10; i++) {
            fingers(window, now + 10 * i, MotionEvent.ACTION_MOVE, new float[] {x - 90 - 6 * i, y}, new float[] {x + 90 + 6 * i, y});
        }
        fingers(window, now + 200, secondUp, new float[] {x - 150, y}, new float[] {x + 150, y});
        fingers(window, now + 200, MotionEvent.ACTION_UP, new float[] {x - 150, y});
        assertTrue(frame.getScaleX() > 1.2f);

        // then two fingers, the first on the canvas, move down and right together
        fingers(window, now + 300, MotionEvent.ACTION_DOWN, new float[] {x, y});
        fingers(window, now + 300, second, new float[] {x, y}, new float[] {x + 180, y});
        // Both fingers move by (4, 4) each step, 40 down and 40 right over ten steps, so the frame
        // must end up shifted right and down.
        for (int i = 1; i <= 10; i++) {
            fingers(window, now + 300 + 10 * i, MotionEvent.ACTION_MOVE, new float[] {x + 4 * i, y + 4 * i}, new float[] {x + 180 + 4 * i, y + 4 * i});
        }
        fingers(window, now + 500, secondUp, new float[] {x + 40, y + 40}, new float[] {x + 220, y + 40});
        fingers(window, now + 500, MotionEvent.ACTION_UP, new float[] {x + 40, y + 40});
        idle();
        assertTrue(frame.getTranslationX() > 0 && frame.getTranslationY() > 0);

        activity.selectColor(Color.BLUE);
        // On screen, a canvas pixel spans the canvas's own scale times the frame's zoom.
        float shown = canvas.getScaleX() * frame.getScaleX();
        HsvPickerTest.tap(canvas, 6.5f * shown, 10.5f * shown);
        // The tap at the middle of pixel (6, 10), as now shown, paints that pixel, while its
        // neighbour (7, 10) stays red.
        assertEquals(Color.BLUE, canvas.getCanvasBitmap().getPixel(6, 10));
        assertEquals(Color.RED, canvas.getCanvasBitmap().getPixel(7, 10));
    }
}
