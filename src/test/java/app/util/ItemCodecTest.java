/*
 * Checks the item codec under Robolectric: a comma-separated line parses into a map with missing
 * or negative fields filled in and formats back to text, a single-token line throws, and the
 * migration check reads a flag from the app's shared preferences.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItemCodecTest {
    @Test
    public void parseFillsDefaultsAndFormatRoundTrips() {
        HashMap item = ItemCodec.parseItem("skins/a.png, My skin, ALEX, 123, -1");
        assertEquals("skins/a.png", item.get("PATH"));
        assertEquals("My skin", item.get("TITLE"));
        // A sequence of -1 is stored as "0", and the formatted line then carries that zero.
        assertEquals("0", item.get("SEQ"));
        assertEquals("skins/a.png, My skin, ALEX, 123, 0", ItemCodec.formatItem(item));

        HashMap shortItem = ItemCodec.parseItem("p, t");
        assertEquals("STEVE", shortItem.get("TYPE"));
        // Two tokens get the STEVE type and a zero sequence, and format back as four fields.
        assertEquals("p, t, STEVE, 0", ItemCodec.formatItem(shortItem));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void parseRefusesASingleToken() {
        ItemCodec.parseItem("only-a-path");
    }

    @Test
    public void migrationIsNeededUntilTheFlagIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(ItemCodec.needsMigration(null));
        assertTrue(ItemCodec.needsMigration(context));
        // commit writes synchronously, so the next check already reads the flag.
        context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_MIGRATE_TO_DATABASE", true).commit();
        assertFalse(ItemCodec.needsMigration(context));
    }
}
