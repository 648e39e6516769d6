package ui.wardrobe;

import static app.testing.WardrobeFixture.await;
import static app.testing.WardrobeFixture.fragment;
import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.settings.FrameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import skin.wardrobe.WardrobeDatabase;

/** The wardrobe editing screens that FrameActivity "editwardrobe" hosts, on the real database. */
@RunWith(RobolectricTestRunner.class)
public class WardrobeScreensTest {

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

    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void editWardrobeDeletesToTheTrashAndTheTrashPageRestores() {
        FrameActivity activity = WardrobeFixture.openFrame("editwardrobe");

        WardrobeFragment wardrobe = fragment(activity, WardrobeFragment.class);
        GridView grid = wardrobe.getView().findViewById(R.id.grid_view);
        assertEquals(2, grid.getCount());
        assertEquals("A", ((Map) grid.getItemAtPosition(0)).get("TITLE"));

        tap(grid, 0);
        wardrobe.getView().findViewById(R.id.delete_button).performClick();
        await(() -> db.existsInTrash("A"));
        assertFalse(db.existsInWardrobe("A"));

        WardrobeEditFragment trash = fragment(activity, WardrobeEditFragment.class);
        trash.refreshAll();
        shadowOf(Looper.getMainLooper()).idle();
        GridView trashGrid = trash.getView().findViewById(R.id.gridView1);
        assertEquals(1, trashGrid.getCount());
        tap(trashGrid, 0);
        trash.getView().findViewById(R.id.btn_wardrobe_fragment_edit_group_goto_wardrobe).performClick();
        await(() -> db.existsInWardrobe("A"));
        assertFalse(db.existsInTrash("A"));
    }
}
