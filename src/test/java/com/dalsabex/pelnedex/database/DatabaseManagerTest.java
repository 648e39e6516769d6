/*
 * Checks that DatabaseManager reads, trashes and bulk-imports the wardrobe rows that
 * WardrobeDatabase writes, both opened over the application's own data. WardrobeFixture opens the
 * wardrobe and builds the skin rows. DatabaseManager.Init then opens its singleton over the same
 * files. resetSingletons closes both before and after each test, so every test starts from a new
 * pair.
 */
package com.dalsabex.pelnedex.database;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.testing.WardrobeFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dalsabex.pelnedex.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import skin.wardrobe.WardrobeDatabase;

/** The other version's DatabaseManager reads and changes the rows that WardrobeDatabase writes. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /** Another test class may have left the singleton open on its own data folder. */
    @Before
    @After
    public void resetSingletons() throws Exception {
        // fSingleton is private, so reflection reads it.
        Field field = DatabaseManager.class.getDeclaredField("fSingleton");
        field.setAccessible(true);
        // Close runs only when an instance exists; the field is then set to null so the next Init
        // builds a fresh one.
        if (field.get(null) != null) {
            DatabaseManager.instance().Close();
            field.set(null, null);
        }
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void wardrobeRowsAreReadAndTrashedThroughTheSameFile() {
        WardrobeDatabase wardrobe = WardrobeFixture.openDatabase();
        // Two rows written through the wardrobe itself, before DatabaseManager is opened.
        assertTrue(wardrobe.insertWardrobeItem(skin("Red", 0, Color.RED, 64)));
        assertTrue(wardrobe.insertWardrobeItem(skin("Blue", 1, Color.BLUE, 64)));

        DatabaseManager.Init(RuntimeEnvironment.getApplication());
        DatabaseManager db = DatabaseManager.instance();
        // GetSkinInfo hands back a PATH to a picture file rather than pixels; decoding that file
        // shows that the row's red reached it.
        Map red = db.GetSkinInfo("Red");
        Bitmap bitmap = BitmapFactory.decodeFile((String) red.get("PATH"));
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        assertEquals("STEVE", red.get("TYPE"));
        // Both rows written by the wardrobe are listed, and a title lookup finds Blue.
        List skins = db.GetWardrobeSkins();
        assertEquals(2, skins.size());
        assertTrue(db.IsExistTitle("Blue"));

        // Trashing through DatabaseManager must move the row in the wardrobe's own tables: gone
        // from the wardrobe and present in the trash.
        assertTrue(db.TrashSkin("Blue"));
        assertFalse(wardrobe.existsInWardrobe("Blue"));
        assertTrue(wardrobe.existsInTrash("Blue"));
    }

    @Test
    public void theCreditsInAStoredPngAreKeptWhenItIsSavedToTheWardrobe() throws Exception {
        WardrobeFixture.openDatabase();
        DatabaseManager.Init(RuntimeEnvironment.getApplication());
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "credited.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            ((Bitmap) skin("Credited", 0, Color.RED, 64).get("SKIN")).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HashMap credits = new HashMap();
        credits.put("username", "Ann");
        credits.put("skinid", "12");
        // The credits go into the PNG's metadata before the file is handed to InsertSkin.
        assertTrue(BitmapUtils.writeImageWithMeta(png.getAbsolutePath(), credits));

        HashMap item = new HashMap();
        item.put("TITLE", "Credited");
        item.put("PATH", png.getAbsolutePath());
        item.put("TYPE", "STEVE");
        item.put("SEQ", 0);
        // InsertSkin reads the picture at PATH. The credits must then come back out of the stored
        // row's DESC string.
        assertTrue(DatabaseManager.instance().InsertSkin(item));
        Map stored = BitmapUtils.getMetaFromMetaString((String) DatabaseManager.instance().GetSkinInfo("Credited").get("DESC"));
        assertEquals("Ann", stored.get("username"));
        assertEquals("12", stored.get("skinid"));
    }

    /** A bulk import of a skin without a TIME entry stores it, dated now. */
    @Test
    public void aBulkImportWithoutATimeStoresTheSkin() {
        WardrobeFixture.openDatabase();
        DatabaseManager.Init(RuntimeEnvironment.getApplication());
        HashMap item = skin("Untimed", 0, Color.RED, 64);
        // The bulk import takes SKIN as bytes rather than a Bitmap, so the fixture's bitmap is
        // converted first.
        item.put("SKIN", BitmapUtils.convertBitmapToBytesLoseless((Bitmap) item.get("SKIN")));
        // The item has no TIME key, yet the import must succeed and the title must exist
        // afterwards.
        assertTrue(DatabaseManager.instance().InsertAllWardrobe(Collections.singletonList(item)));
        assertTrue(DatabaseManager.instance().IsExistTitle("Untimed"));
    }

    /** A wardrobe copy carries the row's TIME as read back, a date string, into the bulk import. */
    @Test
    public void aCopyOfAStoredRowIsImportedUnderItsNewTitle() {
        WardrobeFixture.openDatabase().insertWardrobeItem(skin("Red", 0, Color.RED, 64));
        DatabaseManager.Init(RuntimeEnvironment.getApplication());
        // The copy keeps every column as GetWardrobeSkins read it, TIME included; only the title
        // changes.
        HashMap copy = new HashMap((Map) DatabaseManager.instance().GetWardrobeSkins().get(0));
        copy.put("TITLE", "Red (1)");
        assertTrue(DatabaseManager.instance().InsertAllWardrobe(Collections.singletonList(copy)));
        // The original and the copy are both stored, two rows in all.
        assertEquals(2, DatabaseManager.instance().GetWardrobeSkins().size());
    }
}
