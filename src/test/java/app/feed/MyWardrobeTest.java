/*
 * Robolectric tests that drive MainActivity's wardrobe tab against a real WardrobeDatabase from
 * the fixture: listing stored skins, renaming one in the viewer, staying usable offline, creating
 * a skin from a model or a template, and importing a picked PNG from a file or a content provider.
 * Each test starts with two stored skins, launches through start(), and steps the main looper by
 * hand so posted work, dialogs and started intents are in place before each assertion. The first
 * new skin of a test shows an editor-choice dialog, so newSkin and chooseEditor are used as a
 * pair.
 */
package app.feed;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;

import app.testing.ShadowMediaImages;
import app.testing.WardrobeFixture;
import app.util.BitmapUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.editor3d.Editor3DActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import skin.wardrobe.WardrobeDatabase;

/** The wardrobe tab of MainActivity on the real database. */
@RunWith(RobolectricTestRunner.class)
public class MyWardrobeTest {

    /**
     * Opened before each test; tests add rows to it and read back what the screens stored.
     */
    private WardrobeDatabase db;

    @Before
    public void setUp() {
        db = WardrobeFixture.openDatabase();
        // Inserted before any activity starts, so the tab lists these as positions 1 and 2, after
        // the create tile.
        db.insertWardrobeItem(skin("First", 0, 0xFFFF0000, 64));
        db.insertWardrobeItem(skin("Second", 1, 0xFF00FF00, 64));
    }

    @After
    public void tearDown() throws Exception {
        // Puts back the flag the import test clears, so later tests copy metadata again.
        AppConfig.copyImportMetadata = true;
        WardrobeFixture.closeDatabase();
    }

    private static MainActivity start() {
        // setup() carries the activity through create, start and resume; the two-second idle then
        // runs delayed main-thread work, so the tab's rows exist when start() returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** The wardrobe tab's skins, without the grid's header and footer rows. */
    private static ListAdapter skins(MainActivity activity) {
        GridView grid = WardrobeFixture.fragment(activity, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        // Unwrapping the grid's adapter keeps positions in step with the skin list, where 0 is the
        // create tile.
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    /** Rows take their own taps. */
    private static void tap(MainActivity activity, int position) {
        GridView grid = WardrobeFixture.fragment(activity, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        // The row view built by the adapter is clicked itself, not through the grid's item click;
        // the one-second idle lets the viewer's page change finish.
        skins(activity).getView(position, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theWardrobeTabListsTheStoredSkinsInOrderAndARenameInTheViewerShowsOnReturn() {
        MainActivity activity = start();
        // After the "create new" tile come the skins in their saved order.
        ListAdapter skins = skins(activity);
        // Three entries: the create tile plus the two rows from setUp.
        assertEquals(3, skins.getCount());
        assertTrue(((Map) skins.getItem(0)).containsKey("CREATE_NEW"));
        assertEquals("First", ((Map) skins.getItem(1)).get("TITLE"));
        assertEquals("Second", ((Map) skins.getItem(2)).get("TITLE"));

        // Position 1 is "First", so the viewer opens on that skin.
        tap(activity, 1);
        WardrobeFixture.fragment(activity, ViewerFragment.class);
        // The bar shows the title of the page on top, after the push and after the pop.
        assertEquals("First", activity.getSupportActionBar().getTitle());
        // The wardrobe's own bar items show on its root page only.
        assertFalse(activity.getEditMenuItem().isVisible());
        // The edit-title item is clicked through the shadow even though the wardrobe's edit item
        // is hidden; it opens a MaterialDialog with a text input.
        shadowOf(activity).clickMenuItem(ResourceIds.menu_edit_title);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("Renamed");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // and after a rename
        assertEquals("Renamed", activity.getSupportActionBar().getTitle());
        // Back pops the viewer; idling lets the pop finish so the bar and list reflect the root
        // page again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.main_tab_wardrobe), activity.getSupportActionBar().getTitle());
        // The row at position 1 now carries the new title, so the rename reached the data behind
        // the grid.
        assertEquals("Renamed", ((Map) skins(activity).getItem(1)).get("TITLE"));
    }

    @Test
    public void offlineASkinWaitingForItsPixelsLeavesTheCreateTileAndTheStoredSkinsShown() {
        // A third skin whose DESC holds a JSON object with an id, joining the two from setUp.
        HashMap waiting = skin("Waiting", 2, 0xFF0000FF, 64);
        waiting.put("DESC", "{\"id\":\"g1\"}");
        db.insertWardrobeItem(waiting);
        // With no active network info the connectivity manager reports no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = start();
        // The pixels can't be fetched; the wardrobe still shows what it holds.
        WardrobeFixture.await(() -> skins(activity).getCount() > 0);
        // Four entries: the create tile and all three stored skins, the JSON-described one
        // included.
        assertEquals(4, skins(activity).getCount());
        assertTrue(((Map) skins(activity).getItem(0)).containsKey("CREATE_NEW"));
    }

    /** Runs the main looper, then taps that editor in the choice the first launch asks. */
    private static void chooseEditor(int button) {
        // The first idle lets the posted dialog show; the second runs the click's work so a
        // started editor intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The create tile's "new skin", then the model at that position (0 Steve, 1 Alex): the editor it opens. */
    private static Intent newSkin(MainActivity activity, int model) {
        // Opens the create tile's "new skin" entry; the model is then picked by list position,
        // passed as both position and id.
        WardrobeFixture.create(activity, R.string.main_create_new);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, model, model);
        // Returns null when the editor-choice dialog shows instead of an editor starting.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theCreateTileStoresTheModelsReferenceSkinUnderAFreeTitleAndOpensTheChosenEditor() {
        MainActivity activity = start();
        // Model 1 on this test's first new skin: the choice dialog holds back the start, so no
        // intent is recorded yet.
        assertNull(newSkin(activity, 1));
        chooseEditor(R.id.select3dButton);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Editor3DActivity.class.getName(), editor.getComponent().getClassName());
        String title = editor.getStringExtra("IMAGE_TITLE");
        // The IMAGE_TITLE extra names a row already in the database, stored with TYPE "ALEX" for
        // model 1.
        assertTrue(db.existsInWardrobe(title));
        assertEquals("ALEX", db.getWardrobeItem(title).get("TYPE"));
        // The choice is kept: the next new skin opens that editor without asking.
        assertEquals(Editor3DActivity.class.getName(), newSkin(activity, 0).getComponent().getClassName());
    }

    @Test
    public void aTemplateSetInTheViewerStartsTheNextNewSkinOfItsModel() {
        MainActivity activity = start();
        // Position 2 is "Second", inserted in setUp with colour argument 0xFF00FF00.
        tap(activity, 2);
        shadowOf(activity).clickMenuItem(ResourceIds.menu_set_template);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Its intent is ignored: this test's first new skin still shows the choice dialog,
        // answered next with the 2D editor.
        newSkin(activity, 0);
        chooseEditor(R.id.select2dButton);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // Both the file handed to the editor and the raw pixels stored in the new row must carry
        // the template's colour at (20, 20).
        assertEquals(0xFF00FF00, BitmapFactory.decodeFile(editor.getStringExtra("IMAGE_PATH")).getPixel(20, 20));
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem(editor.getStringExtra("IMAGE_TITLE")).get("SKIN"));
        assertEquals(0xFF00FF00, stored.getPixel(20, 20));
    }

    @Test
    @Config(shadows = ShadowMediaImages.class)
    public void aPicked64x64PngBecomesANewWardrobeSkinOpenedInTheEditor() throws Exception {
        // a file URI has no media row to read the original's metadata path from
        AppConfig.copyImportMetadata = false;
        MainActivity activity = start();
        // A green 64x64 image with one blue pixel at (9, 13); finding that pixel again shows the
        // picture came through the import unchanged.
        Bitmap png = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.GREEN);
        png.setPixel(9, 13, Color.BLUE);
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 has no effect and the file decodes to the same
            // pixels.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        WardrobeFixture.create(activity, R.string.main_create_import);
        // The import entry starts a picker for a result; the test answers it directly with a file
        // URI.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        // the model dialog's first choice, STEVE
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        chooseEditor(R.id.select2dButton);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        Bitmap opened = BitmapFactory.decodeFile(editor.getStringExtra("IMAGE_PATH"));
        // The opened file keeps 64 rows and the marker pixel, and the stored raw pixels match it.
        assertEquals(64, opened.getHeight());
        assertEquals(Color.BLUE, opened.getPixel(9, 13));
        Bitmap stored = BitmapUtils.decodeRawPixels((byte[]) db.getWardrobeItem(editor.getStringExtra("IMAGE_TITLE")).get("SKIN"));
        assertEquals(Color.BLUE, stored.getPixel(9, 13));
    }

    /** A picker's provider that serves the picked file but, like many, has no file-path column. */
    public static class PathlessImages extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query and openFile both read it, so
         * it must be non-null by then.
         */
        static File picked;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order and returns one row with only the display name,
         * so no file-path column is found.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {picked.getName()});
            return cursor;
        }
        /**
         * Serves the file read-only, the only route here by which the importer reaches the
         * picture.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @Config(shadows = ShadowMediaImages.class)
    public void aPngPickedFromAProviderWithoutAFilePathStillOpensInTheEditor() throws Exception {
        MainActivity activity = start();
        Bitmap png = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        PathlessImages.picked = new File(activity.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(PathlessImages.picked)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider under the authority used in the picked URI below, so the resolver
        // routes that URI here.
        Robolectric.setupContentProvider(PathlessImages.class, "app.feed.pathless");

        WardrobeFixture.create(activity, R.string.main_create_import);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://app.feed.pathless/shared.png")));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        chooseEditor(R.id.select2dButton);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        // Red at (9, 13) shows the provider's bytes reached the editor's file without any file
        // path.
        assertEquals(Color.RED, BitmapFactory.decodeFile(editor.getStringExtra("IMAGE_PATH")).getPixel(9, 13));
    }
}
