package com.dalsabex.pelnedex.skin;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.R;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app asks for a skin image; the exporter lists the wardrobe and hands back the picked one. */
@RunWith(RobolectricTestRunner.class)
public class SkinExporterTest {

    /** Another test may have left the other version's database open on its own data folder. */
    @Before
    public void closeDatabaseManager() throws Exception {
        WardrobeFixture.closeDatabaseManager();
    }

    @After
    public void closeDatabases() throws Exception {
        // Runs the same close as the @Before hook, then closes the wardrobe database that the test
        // opened.
        closeDatabaseManager();
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void anotherAppPicksAWardrobeSkinAsAPng() throws Exception {
        // Red goes in first and Blue second; the grid must show them in that order, and 64 is the
        // size that the decoded result is checked against.
        WardrobeFixture.openDatabase().insertWardrobeItem(skin("Red", 0, Color.RED, 64));
        WardrobeFixture.openDatabase().insertWardrobeItem(skin("Blue", 1, Color.BLUE, 64));

        // The calling app asks the system for an image to open, as for any picker.
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Resolution with flags 0 uses the app's manifest; the match must be the exporter, and
        // exported must be true, or other apps could not start it.
        ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0).activityInfo;
        assertEquals(SkinExporterActivity.class.getName(), found.name);
        assertTrue(found.exported);

        // setClassName makes the same request explicit, so the built activity receives the action,
        // type and category a real picker call would carry.
        Activity exporter = Robolectric.buildActivity(SkinExporterActivity.class, request.setClassName(found.packageName, found.name)).setup().get();
        // Idling the main looper lets the grid load its items before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = exporter.findViewById(R.id.grid_items);
        assertEquals(2, grid.getChildCount());
        assertEquals("Red", ((TextView) grid.getChildAt(0).findViewById(R.id.item_skin_text)).getText().toString());
        assertEquals("Blue", ((TextView) grid.getChildAt(1).findViewById(R.id.item_skin_text)).getText().toString());

        // Position 1 is Blue, so the returned image must be blue.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        assertTrue(exporter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exporter).getResultCode());
        Uri picked = shadowOf(exporter).getResultIntent().getData();
        assertEquals("content", picked.getScheme());
        // The URI is opened through the app's own content resolver, so a provider in the app must
        // serve it as a readable stream.
        try (InputStream png = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(picked)) {
            Bitmap returned = BitmapFactory.decodeStream(png);
            assertEquals(64, returned.getWidth());
            // (10, 10) lies inside the 64×64 skin, which is blue throughout.
            assertEquals(Color.BLUE, returned.getPixel(10, 10));
        }
    }
}
