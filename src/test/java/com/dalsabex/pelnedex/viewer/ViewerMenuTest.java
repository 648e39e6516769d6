/*
 * Builds MainActivity under Robolectric, pushes a ViewerFragment opened from either a saved
 * wardrobe skin or a community id, and reads back the options menu from the action bar Toolbar.
 * The main looper is idled around a menu invalidation so the menu reflects the attached fragment.
 * The test then checks which edit, delete and report items are visible for each source.
 */
package com.dalsabex.pelnedex.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;

import app.testing.WardrobeFixture;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import skin.wardrobe.WardrobeDatabase;

/** ViewerFragment's menu splits menu_viewer by order: the wardrobe's items, then the community's. */
@RunWith(RobolectricTestRunner.class)
public class ViewerMenuTest {

    /** The options menu of a viewer pushed in MainActivity; a null id opens a wardrobe skin. */
    private static Menu menuOfViewer(String title, String id) {
        // Set before the activity is built, so anything reading ANDROID_ID during setup sees a
        // fixed value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HashMap info = new HashMap();
        info.put("TITLE", title);
        info.put("TYPE", "STEVE");
        // With no id, a skin with this title is saved first so the wardrobe viewer has a stored
        // skin to show.
        if (id == null) {
            WardrobeDatabase.getInstance().saveSkin(WardrobeFixture.skin(title, 0, Color.RED, 64));
        } else {
            info.put("ID", id);
        }
        // The source string follows the id: null gives "FROM_WARDROBE", "s7" gives
        // "FROM_COMMUNITY".
        activity.pushFragment(ViewerFragment.newInstance(info, id == null ? "FROM_WARDROBE" : "FROM_COMMUNITY", false));
        // The first idle runs the posted fragment work; the second lets the invalidated menu be
        // rebuilt with the fragment's items.
        shadowOf(Looper.getMainLooper()).idle();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // the window's action bar is a Toolbar, which holds the menu the activity built
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void theWardrobeViewerOffersRenameAndACommunityViewerOffersReport() {
        Menu wardrobe = menuOfViewer("Knight", null);
        assertTrue(wardrobe.findItem(ResourceIds.menu_edit_title).isVisible());
        assertTrue(wardrobe.findItem(ResourceIds.menu_delete).isVisible());
        assertFalse(wardrobe.findItem(ResourceIds.menu_report).isVisible());

        // Each call builds a new activity, so this menu is separate from the wardrobe one.
        Menu community = menuOfViewer("Cape", "s7");
        assertTrue(community.findItem(ResourceIds.menu_report).isVisible());
        assertFalse(community.findItem(ResourceIds.menu_delete).isVisible());
    }
}
