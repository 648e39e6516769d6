package app.feed;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;

import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import skin.wardrobe.WardrobeDatabase;

/** The wardrobe tab of MainActivity on the real database. */
@RunWith(RobolectricTestRunner.class)
public class MyWardrobeTest {

    private WardrobeDatabase db;

    @Before
    public void setUp() {
        db = WardrobeFixture.openDatabase();
        db.insertWardrobeItem(skin("First", 0, 0xFFFF0000, 64));
        db.insertWardrobeItem(skin("Second", 1, 0xFF00FF00, 64));
    }

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** The wardrobe tab's skins, without the grid's header and footer rows. */
    private static ListAdapter skins(MainActivity activity) {
        GridView grid = WardrobeFixture.fragment(activity, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    /** Rows take their own taps. */
    private static void tap(MainActivity activity, int position) {
        GridView grid = WardrobeFixture.fragment(activity, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        skins(activity).getView(position, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theWardrobeTabListsTheStoredSkinsInOrderAndATapOpensTheViewer() {
        MainActivity activity = start();
        // After the "create new" tile come the skins in their saved order.
        ListAdapter skins = skins(activity);
        assertEquals(3, skins.getCount());
        assertTrue(((Map) skins.getItem(0)).containsKey("CREATE_NEW"));
        assertEquals("First", ((Map) skins.getItem(1)).get("TITLE"));
        assertEquals("Second", ((Map) skins.getItem(2)).get("TITLE"));

        tap(activity, 1);
        ViewerFragment viewer = WardrobeFixture.fragment(activity, ViewerFragment.class);
        assertEquals("First", viewer.getArguments().getString("section_title"));
    }

    @Test
    public void theCreateTileStoresTheModelsTemplateUnderAFreeTitleAndOpensTheEditor() {
        MainActivity activity = start();
        tap(activity, 0);
        AlertDialog models = (AlertDialog) ShadowDialog.getLatestDialog();
        models.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        String title = editor.getStringExtra("IMAGE_TITLE");
        assertTrue(db.existsInWardrobe(title));
        assertEquals("ALEX", db.getWardrobeItem(title).get("TYPE"));
    }
}
