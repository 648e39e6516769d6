/*
 * Drives the edit-wardrobe screen through its views and dialogs and checks the results in the
 * database, which setUp fills with skins A and B at sequences 0 and 1. Each test opens the screen
 * from the wardrobe tab's menu, looks up the wardrobe and trash fragments, and acts through the
 * private helpers. tap clicks a grid row, drag sends a down, move and up touch sequence between
 * two rows, and rename fills in and confirms the rename dialog. Work that a screen finishes later
 * is waited on with await on a database condition, or by running the main looper.
 */
package ui.wardrobe;

import static app.testing.WardrobeFixture.await;
import static app.testing.WardrobeFixture.fragment;
import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.testing.WardrobeFixture;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.editor.HsvPickerTest;
import com.dalsabex.pelnedex.settings.FrameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import skin.wardrobe.WardrobeDatabase;

/** The wardrobe editing screens (FrameActivity "editwardrobe", from the wardrobe tab's menu), on the real database. */
@RunWith(RobolectricTestRunner.class)
public class WardrobeScreensTest {

    /**
     * Reassigned when a test closes and reopens the database, so later checks use the new handle.
     */
    private WardrobeDatabase db;

    @Before
    public void setUp() {
        db = WardrobeFixture.openDatabase();
        db.insertWardrobeItem(skin("A", 0, 0xFFFF0000, 64));
        db.insertWardrobeItem(skin("B", 1, 0xFF00FF00, 64));
    }

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    /**
     * Passes the laid-out row view with its position as both position and id, so only rows the
     * grid has laid out can be tapped.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void editWardrobeDeletesToTheTrashAndTheTrashPageRestores() {
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.edit_wardrobe);

        WardrobeFragment wardrobe = fragment(activity, WardrobeFragment.class);
        GridView grid = wardrobe.getView().findViewById(R.id.grid_view);
        assertEquals(2, grid.getCount());
        assertEquals("A", ((Map) grid.getItemAtPosition(0)).get("TITLE"));

        // Row 0 is A, the lowest sequence, so this selects A.
        tap(grid, 0);
        wardrobe.getView().findViewById(R.id.delete_button).performClick();
        // The delete finishes later, so the test polls the database until A is in the trash.
        await(() -> db.existsInTrash("A"));
        assertFalse(db.existsInWardrobe("A"));

        WardrobeEditFragment trash = fragment(activity, WardrobeEditFragment.class);
        // The trash page is not opened here, so it is reloaded by hand before its grid is read.
        trash.refreshAll();
        shadowOf(Looper.getMainLooper()).idle();
        GridView trashGrid = trash.getView().findViewById(R.id.gridView1);
        assertEquals(1, trashGrid.getCount());
        tap(trashGrid, 0);
        // Restores the selected trash row, here A, to the wardrobe.
        trash.getView().findViewById(R.id.btn_wardrobe_fragment_edit_group_goto_wardrobe).performClick();
        await(() -> db.existsInWardrobe("A"));
        assertFalse(db.existsInTrash("A"));

        // The toolbar's up button, tapped where it shows, closes the screen.
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The last ImageButton child of the toolbar is taken as the up button. If there were none,
        // up would stay null and the tap below would throw.
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) up = toolbar.getChildAt(i);
        }
        // Taps through HsvPickerTest's touch helper at the button's centre, not with performClick.
        HsvPickerTest.tap(up, up.getWidth() / 2f, up.getHeight() / 2f);
        assertTrue(activity.isFinishing());
    }
    private static void drag(GridView grid, View from, View to) {
        // All three events share one timestamp, so the drag does not depend on timing.
        long now = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the grid, so these are row centres in the grid's own
        // coordinates. For example, 100-pixel rows at left 0 and 100 give x = 50 and toX = 150.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        float toX = to.getLeft() + to.getWidth() / 2f, toY = to.getTop() + to.getHeight() / 2f;
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move jumps straight to the target centre with no steps in between.
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
        // Runs the work the drop posted, which includes storing the new order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MaterialDialog rename(WardrobeFragment wardrobe, String title) {
        wardrobe.getView().findViewById(R.id.rename_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the newest dialog, which must be a MaterialDialog or the cast throws.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(title);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aDragReordersTheWardrobeAndRenameKeepsTitlesUnique() throws Exception {
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.edit_wardrobe);
        WardrobeFragment wardrobe = fragment(activity, WardrobeFragment.class);
        GridView grid = wardrobe.getView().findViewById(R.id.grid_view);

        // Long-clicks row 0 through the grid's own listener, then drags that row onto row 1.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        drag(grid, grid.getChildAt(0), grid.getChildAt(1));
        // The order is stored: after a restart the screen lists B first.
        WardrobeFixture.closeDatabase();
        // The field is reassigned, so the later existsInWardrobe checks go to the reopened
        // database.
        db = WardrobeFixture.openDatabase();
        activity = WardrobeFixture.openFromWardrobeMenu(R.string.edit_wardrobe);
        wardrobe = fragment(activity, WardrobeFragment.class);
        grid = wardrobe.getView().findViewById(R.id.grid_view);
        assertEquals("B", ((Map) grid.getItemAtPosition(0)).get("TITLE"));
        assertEquals("A", ((Map) grid.getItemAtPosition(1)).get("TITLE"));

        // After the reorder, row 0 is B.
        tap(grid, 0);
        rename(wardrobe, "A");
        // "A" is taken, so the rename is refused and B keeps its title.
        assertTrue(db.existsInWardrobe("B"));
        rename(wardrobe, "C");
        assertTrue(db.existsInWardrobe("C"));
        // "C" is free, so B is renamed and its old title is gone.
        assertFalse(db.existsInWardrobe("B"));
    }

    @Test
    public void copyingOneSkinThreeTimesStoresThreeCopies() {
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.edit_wardrobe);
        WardrobeFragment wardrobe = fragment(activity, WardrobeFragment.class);
        GridView grid = wardrobe.getView().findViewById(R.id.grid_view);
        // Run by run: row 0 (A) is copied, giving 3 rows. Then the copy at row 0 is deselected,
        // and A at row 1 is copied, giving 4 rows. Then A at row 2 is copied, giving 5 rows.
        for (int copies = 0; copies < 3; copies++) {
            // A copy comes first and is selected, so A has moved one place down and is picked again.
            if (copies > 0) tap(grid, 0);
            tap(grid, copies);
            wardrobe.getView().findViewById(R.id.copy_button).performClick();
            // A final copy of the expected row count, so the lambda can read it: 3, 4, then 5.
            int shown = 3 + copies;
            await(() -> grid.getCount() == shown);
        }
        // Two skins from setUp plus three copies.
        assertEquals(5, db.getAllWardrobeItems().size());
    }

    @Test
    public void theEditScreenIsShownOnceAfterTheActivityIsRecreated() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WardrobeFixture.shown(main, main.getString(R.string.edit_wardrobe)).performClick();
        // FrameActivity is built from the intent the menu item started, so it carries that
        // intent's extras through the recreate.
        ActivityController<FrameActivity> frame = Robolectric.buildActivity(FrameActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // A configuration change (dark mode, font size) makes the activity again from its saved state.
        frame.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A second fragment added when the activity is made again would make this count 2.
        assertEquals(1, frame.get().getSupportFragmentManager().getFragments().size());
        GridView grid = fragment(frame.get(), WardrobeFragment.class).getView().findViewById(R.id.grid_view);
        assertEquals(2, grid.getCount());
    }

    @Test
    public void aSkinLeftInTheEditorWhenTheAppClosedIsListedOnce() {
        // The editor keeps the skin it edits in the preferences while paused, and clears them when it returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_TEMP_SKIN_TITLE", "A").commit();
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.edit_wardrobe);
        GridView grid = fragment(activity, WardrobeFragment.class).getView().findViewById(R.id.grid_view);
        StringBuilder shown = new StringBuilder();
        // Reads the titles of the laid-out rows; "A;B;" shows that A is listed once, not twice.
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.append(((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText()).append(';');
        }
        assertEquals("A;B;", shown.toString());
    }
}
