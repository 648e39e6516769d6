package ui.wardrobe;

import static app.testing.WardrobeFixture.await;
import static app.testing.WardrobeFixture.fragment;
import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import skin.wardrobe.WardrobeDatabase;

/** "Select all" in the edit-wardrobe screen (the wardrobe tab's menu) and in its trash page selects every skin. */
@RunWith(RobolectricTestRunner.class)
public class SelectAllTest {

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    private static void tap(View page, int id) {
        View button = page.findViewById(id);
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectAllThenDeleteEmptiesTheWardrobeAndSelectAllThenRestoreEmptiesTheTrash() {
        WardrobeDatabase db = WardrobeFixture.openDatabase();
        for (String title : new String[] {"A", "B", "C"}) db.insertWardrobeItem(skin(title, 0, Color.RED, 64));
        db.moveToTrash("C");
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.edit_wardrobe);

        View wardrobe = fragment(activity, WardrobeFragment.class).getView();
        tap(wardrobe, R.id.select_all_button);
        tap(wardrobe, R.id.delete_button);
        await(() -> db.existsInTrash("A") && db.existsInTrash("B"));
        assertTrue(db.getAllWardrobeItems() == null);

        WardrobeEditFragment trash = fragment(activity, WardrobeEditFragment.class);
        // The section's tab strip opens the trash page, which reloads as it shows.
        ((SmartTabLayout) activity.findViewById(R.id.viewpagertab)).getTabAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(trash.getView(), R.id.btn_wardrobe_fragment_edit_group_select_all);
        tap(trash.getView(), R.id.btn_wardrobe_fragment_edit_group_goto_wardrobe);
        await(() -> db.existsInWardrobe("A") && db.existsInWardrobe("B") && db.existsInWardrobe("C"));
        assertTrue(db.getTrashItems() == null);
    }
}
