/*
 * Checks that the select-all buttons on both pages of the edit-wardrobe screen mark every listed
 * skin. The test stores four skins and trashes two, so each page lists two. It opens the screen
 * from the wardrobe tab's menu and counts the selected check views before and after each tap. The
 * tap and checked helpers are shared by both pages. Each tap runs the main looper, so posted work
 * ends before the counting starts.
 */
package ui.wardrobe;

import static app.testing.WardrobeFixture.assertShown;
import static app.testing.WardrobeFixture.fragment;
import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import skin.wardrobe.WardrobeDatabase;

/** "Select all" in the edit-wardrobe screen (the wardrobe tab's menu) and in its trash page checks every skin. */
@RunWith(RobolectricTestRunner.class)
public class SelectAllTest {

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    private static void tap(View page, int id) {
        assertShown(page.findViewById(id)).performClick();
        // Runs the posted work so the grid is redrawn with its new selection before checked counts
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many of the grid's rows show their check mark (the view of that id) selected, of how many. */
    private static String checked(View page, int grid, int check) {
        ViewGroup rows = page.findViewById(grid);
        int checked = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Counts only rows laid out as children of the grid, reading each row's check view by
            // the given id.
            if (rows.getChildAt(i).findViewById(check).isSelected()) checked++;
        }
        // Count and total go into one string, e.g. "0 of 2", so a single assertEquals checks both.
        return checked + " of " + rows.getChildCount();
    }

    @Test
    public void selectAllChecksEverySkinOfTheWardrobeAndOfTheTrash() {
        WardrobeDatabase db = WardrobeFixture.openDatabase();
        // A and B stay in the wardrobe and C and D go to the trash, so each page lists two skins.
        for (String title : new String[] {"A", "B", "C", "D"}) db.insertWardrobeItem(skin(title, 0, Color.RED, 64));
        db.moveToTrash("C");
        db.moveToTrash("D");
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.edit_wardrobe);

        View wardrobe = fragment(activity, WardrobeFragment.class).getView();
        assertEquals("0 of 2", checked(wardrobe, R.id.grid_view, R.id.item_check));
        tap(wardrobe, R.id.select_all_button);
        assertEquals("2 of 2", checked(wardrobe, R.id.grid_view, R.id.item_check));

        // The trash fragment is looked up before its tab is opened; its view is read only after
        // the tab tap and the looper run.
        WardrobeEditFragment trash = fragment(activity, WardrobeEditFragment.class);
        // The section's tab strip opens the trash page, which reloads as it shows.
        ((SmartTabLayout) activity.findViewById(R.id.viewpagertab)).getTabAt(1).performClick();
        // Lets the page change and the trash reload finish before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 of 2", checked(trash.getView(), R.id.gridView1, R.id.check));
        tap(trash.getView(), R.id.btn_wardrobe_fragment_edit_group_select_all);
        assertEquals("2 of 2", checked(trash.getView(), R.id.gridView1, R.id.check));
    }
}
