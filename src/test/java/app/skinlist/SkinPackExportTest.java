/*
 * Robolectric tests for exporting wardrobe skins as an .mcpack archive through FrameActivity.
 * setUp puts two skins in the wardrobe and maps the "lang" extension to text/plain; tearDown
 * closes the database. Each test opens the pack screen from the wardrobe menu, selects all skins,
 * names the pack "My Pack" and waits for the "Exported.." toast. It then checks the archive in the
 * app's files directory, the MediaStore copies, or the texture names. The space in the pack name
 * becomes an underscore, both in the archive's file name and in its folder prefix.
 */
package app.skinlist;

import static app.testing.WardrobeFixture.skin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;



import app.testing.WardrobeFixture;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.settings.FrameActivity;

import libcore.content.type.MimeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowToast;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Arrays;
import java.util.Collections;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import skin.wardrobe.WardrobeDatabase;

/** Skin pack export: the wardrobe tab's menu opens FrameActivity "shareskinpack", which zips the chosen skins into a .mcpack. */
@RunWith(RobolectricTestRunner.class)
public class SkinPackExportTest {

    @Before
    public void setUp() {
        // "Cool Skin!" carries a space and punctuation. The checks below show these dropped from
        // its texture name ("CoolSkin.png") but kept in its lang text.
        WardrobeFixture.openDatabase().insertWardrobeItem(skin("Cool Skin!", 0, 0xFFFF0000, 64));
        WardrobeDatabase.getInstance().insertWardrobeItem(skin("Blue", 1, 0xFF0000FF, 64));
        // Robolectric's media store refuses a file whose type it can't tell; a device stores it.
        MimeMap withLang = MimeMap.getDefault().buildUpon().addMimeMapping("text/plain", Collections.singletonList("lang")).build();
        // The process-wide default MIME map is replaced by one that also maps "lang" to
        // text/plain.
        MimeMap.setDefaultSupplier(() -> withLang);
    }

    @After
    public void tearDown() throws Exception {
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void theChosenSkinsBecomeAnMcpack() throws Exception {
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.share_skin_pack);

        shadowOf(activity).clickMenuItem(R.id.action_select);
        shadowOf(activity).clickMenuItem(R.id.action_export);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("My Pack");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // "My Pack" becomes "My_Pack" in both the archive name and the folder under Pelnedex.
        File pack = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pelnedex/My_Pack.mcpack");
        // The toast is posted once the archive is written.
        WardrobeFixture.await(() -> "Exported..".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, String> files = new HashMap<>();
        try (ZipFile zip = new ZipFile(pack)) {
            // Every entry, PNGs included, is read as UTF-8 text. Only the JSON and lang entries
            // are compared by content; the rest are checked by name.
            for (ZipEntry entry : Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(entry)) {
                    files.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
                }
            }
        }
        // Entry names begin with "/My_Pack/". On failure, the key set is printed as the assertion
        // message.
        assertTrue(files.keySet().toString(), files.keySet().containsAll(Arrays.asList("/My_Pack/skins.json", "/My_Pack/manifest.json",
                "/My_Pack/texts/en_US.lang", "/My_Pack/texts/languages.json", "/My_Pack/CoolSkin.png", "/My_Pack/Blue.png")));
        // The game reads the pack by its keys: each skin's texture in the pack and its name in the pack's lang file.
        JSONObject skins = new JSONObject(files.get("/My_Pack/skins.json"));
        assertEquals("My_Pack", skins.getString("serialize_name"));
        assertEquals("My_Pack", skins.getString("localization_name"));
        // Entry 0 of skins is the red "Cool Skin!", the first skin inserted in setUp.
        JSONObject cool = skins.getJSONArray("skins").getJSONObject(0);
        assertEquals("CoolSkin.png", cool.getString("texture"));
        assertEquals("geometry.humanoid.custom", cool.getString("geometry"));
        assertEquals("free", cool.getString("type"));
        // Each lang line has the form skin.<pack>.<localization_name>=<title>, with the title in
        // its original spelling.
        assertTrue(files.get("/My_Pack/texts/en_US.lang").contains("skin.My_Pack." + cool.getString("localization_name") + "=Cool Skin!"));
        assertEquals(1, new JSONObject(files.get("/My_Pack/manifest.json")).getInt("format_version"));
    }

    @Test
    public void theDocumentsCopyOfThePacksSkinListHoldsThatList() throws Exception {
        // Robolectric numbers MediaStore inserts from 1 and has no file behind them; the pack's four files are the first four.
        Map<Integer, ByteArrayOutputStream> copies = new HashMap<>();
        // Output streams are registered for content URIs 1 to 4, so the bytes written to each
        // insert can be read back. skins.json must be the first insert, id 1.
        for (int id = 1; id <= 4; id++) {
            copies.put(id, new ByteArrayOutputStream());
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Files.getContentUri("external") + "/" + id), copies.get(id));
        }
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.share_skin_pack);
        exportAsMyPack(activity);

        List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals("skins.json", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        File skins = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pelnedex/My_Pack/skins.json");
        // The copy written to URI 1 must match, byte for byte as text, the skins.json left on disk
        // under Pelnedex/My_Pack.
        assertEquals(new String(Files.readAllBytes(skins.toPath()), "UTF-8"), copies.get(1).toString("UTF-8"));
    }

    @Test
    public void skinsWhoseTitlesDifferOnlyInPunctuationKeepTheirOwnTextures() throws Exception {
        // "Cool Skin?" differs from "Cool Skin!" only in punctuation, which the texture name
        // drops. The pack must still give each skin its own texture.
        WardrobeDatabase.getInstance().insertWardrobeItem(skin("Cool Skin?", 2, 0xFF00FF00, 64));
        FrameActivity activity = WardrobeFixture.openFromWardrobeMenu(R.string.share_skin_pack);
        exportAsMyPack(activity);

        Map<String, String> files = new HashMap<>();
        try (ZipFile zip = new ZipFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pelnedex/My_Pack.mcpack"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(entry)) {
                    files.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
                }
            }
        }
        // Each of the three skins has its own texture in the pack and its own line in the lang file.
        JSONArray skins = new JSONObject(files.get("/My_Pack/skins.json")).getJSONArray("skins");
        Set<String> textures = new HashSet<>();
        for (int i = 0; i < skins.length(); i++) {
            JSONObject skin = skins.getJSONObject(i);
            // Each skin's texture must exist as an entry and have its own lang key.
            assertTrue(files.keySet().toString(), files.containsKey("/My_Pack/" + skin.getString("texture")));
            assertTrue(files.get("/My_Pack/texts/en_US.lang").contains("skin.My_Pack." + skin.getString("localization_name") + "="));
            textures.add(skin.getString("texture"));
        }
        // Three skins must give three distinct texture names. The skins array is printed on
        // failure.
        assertEquals(skins.toString(), 3, textures.size());
    }

    /** Selects every skin and exports them as "My Pack"; returns once the archive is written. */
    private static void exportAsMyPack(FrameActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_select);
        shadowOf(activity).clickMenuItem(R.id.action_export);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("My Pack");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The "Exported.." toast marks that the archive has been written, so callers can read it
        // right away.
        WardrobeFixture.await(() -> "Exported..".equals(ShadowToast.getTextOfLatestToast()));
    }
}
