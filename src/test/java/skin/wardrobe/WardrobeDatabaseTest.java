/*
 * Exercises WardrobeDatabase through its public calls, with a database that WardrobeFixture opens
 * before each test and closes after it, then checks what the calls return and what the wardrobe,
 * trash and template lists hold. Skins come from WardrobeFixture.skin, which takes a title, a
 * sequence, a fill colour and a size of 64 or 128. wardrobeTitles reduces the wardrobe list to its
 * TITLE values in the order the database returns them, so the order and rename assertions compare
 * against it.
 */
package skin.wardrobe;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.testing.WardrobeFixture;
import app.util.BitmapUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The wardrobe's rules on the real PELNEDEX.db: order, unique titles, trash and templates. */
@RunWith(RobolectricTestRunner.class)
public class WardrobeDatabaseTest {

    private WardrobeDatabase db;

    @Before
    public void setUp() {
        db = WardrobeFixture.openDatabase();
    }

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    /**
     * Titles of the wardrobe rows in the order getAllWardrobeItems gives them. A null list counts
     * as empty, so an empty wardrobe gives an empty list rather than a NullPointerException.
     */
    private List<String> wardrobeTitles() {
        List<String> titles = new ArrayList<>();
        List items = db.getAllWardrobeItems();
        for (Object item : items == null ? new ArrayList() : items) {
            // Each row is a raw Map keyed by column name, so the title is read by its TITLE key
            // and cast.
            titles.add((String) ((Map) item).get("TITLE"));
        }
        return titles;
    }

    @Test
    public void skinsComeBackInTheirSavedOrderAndAReorderPersists() {
        assertTrue(db.insertWardrobeItem(skin("A", 0, Color.RED, 64)));
        assertTrue(db.insertWardrobeItem(skin("B", 1, Color.GREEN, 64)));
        assertTrue(db.insertWardrobeItem(skin("C", 2, Color.BLUE, 64)));
        assertEquals(Arrays.asList("A", "B", "C"), wardrobeTitles());

        // These skins carry colour 0 and size 1, so the pixel check below also proves that
        // updateSequences only reorders and leaves each stored image as it was.
        assertTrue(db.updateSequences(Arrays.asList(skin("C", 0, 0, 1), skin("A", 1, 0, 1), skin("B", 2, 0, 1))));
        assertEquals(Arrays.asList("C", "A", "B"), wardrobeTitles());

        // The stored pixels come back unchanged.
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) ((Map) db.getAllWardrobeItems().get(0)).get("SKIN"));
        // Row 0 is now C, which was inserted blue; (10, 10) lies inside a 64-pixel skin.
        assertEquals(Color.BLUE, stored.getPixel(10, 10));
    }

    @Test
    public void renameKeepsTitlesUnique() {
        db.insertWardrobeItem(skin("Skin", 0, Color.RED, 64));
        db.insertWardrobeItem(skin("Other", 1, Color.RED, 64));

        // A rename onto a title that is already taken is refused with false, and both rows keep
        // their titles.
        assertFalse(db.renameItem("Other", "Skin"));
        // The first free numbered title is chosen: "Skin" is taken, so "Skin 1"; the untaken "New"
        // comes back unchanged.
        assertEquals("Skin 1", db.findUniqueWardrobeTitle("Skin"));
        assertEquals("New", db.findUniqueWardrobeTitle("New"));

        assertTrue(db.renameItem("Other", "Skin 1"));
        assertEquals(Arrays.asList("Skin", "Skin 1"), wardrobeTitles());
        // "Skin" and "Skin 1" are now both taken, so the next free title is "Skin 2".
        assertEquals("Skin 2", db.findUniqueWardrobeTitle("Skin"));
    }

    @Test
    public void trashAndRestoreMoveRowsAndRenameOnATakenTitle() {
        db.insertWardrobeItem(skin("Hat", 0, Color.RED, 64));
        assertTrue(db.moveToTrash("Hat"));
        assertFalse(db.existsInWardrobe("Hat"));
        assertTrue(db.existsInTrash("Hat"));

        // A second "Hat" goes to the trash under a free title.
        db.insertWardrobeItem(skin("Hat", 0, Color.GREEN, 64));
        assertTrue(db.moveToTrash("Hat"));
        assertEquals(2, db.getTrashItems().size());
        // The first "Hat" already sits in the trash, so the second one is trashed as "Hat 1", and
        // the trash holds two rows.
        assertTrue(db.existsInTrash("Hat 1"));

        // Restoring onto a taken wardrobe title keeps both.
        db.insertWardrobeItem(skin("Hat", 0, Color.BLUE, 64));
        // The wardrobe holds a new blue "Hat", so the restored row takes the free title "Hat 1".
        // That title can also still be in use in the trash.
        assertTrue(db.restoreFromTrash("Hat"));
        assertTrue(wardrobeTitles().containsAll(Arrays.asList("Hat", "Hat 1")));
        assertFalse(db.existsInTrash("Hat"));

        assertTrue(db.deleteTrashItem("Hat 1"));
        // Once the last trash row is deleted, getTrashItems gives null rather than an empty list.
        assertNull(db.getTrashItems());
    }

    @Test
    public void templatesKeepOnePerTypeAndSize() {
        db.saveTemplate(skin(null, 0, Color.RED, 64));
        db.saveTemplate(skin(null, 0, Color.GREEN, 64));
        db.saveTemplate(skin(null, 0, Color.BLUE, 128));

        List templates = db.getTemplateItems();
        // The two 64-size saves share one type and keep a single row, and the 128-size save keeps
        // its own: three saves give two templates.
        assertEquals(2, templates.size());
        List<String> types = new ArrayList<>();
        for (Object template : templates) {
            types.add((String) ((Map) template).get("TYPE"));
        }
        // Size 64 maps to type STEVE and size 128 to STEVE_128.
        assertTrue(types.containsAll(Arrays.asList("STEVE", "STEVE_128")));
    }

    @Test
    public void theViewersSaveOverwriteRenameDeleteAndTemplateCalls() {
        assertTrue(db.saveSkin(skin("Saved", 0, Color.RED, 64)));
        assertTrue(db.overwriteSkin(skin("Saved", 0, Color.GREEN, 64)));
        // The overwrite replaced the red pixels, so getSkin reads green back.
        assertEquals(Color.GREEN, BitmapUtils.decodeRawPixels((byte[]) db.getSkin("Saved").get("SKIN")).getPixel(1, 1));

        assertTrue(db.renameSkin("Saved", "Renamed"));
        assertTrue(db.existsInWardrobe("Renamed"));
        assertTrue(db.deleteSkin("Renamed"));
        assertFalse(db.existsInWardrobe("Renamed"));

        db.setDefaultTemplate(skin(null, 0, Color.RED, 64));
        // After setDefaultTemplate on an empty template table, exactly one template is stored.
        assertEquals(1, db.getTemplateItems().size());
    }
}
