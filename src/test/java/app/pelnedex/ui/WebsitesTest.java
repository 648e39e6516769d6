/*
 * Robolectric tests for the create tile's list of skin websites and for LoadSkinWebviewActivity,
 * which catches skin downloads made by a page. Each test puts its config and PNG files on the
 * backend through Server.call, then drives the website grid and the web activity directly. choose
 * builds a web activity for a page intent and feeds a skin URL to the WebView client by hand. It
 * then checks the layout and pictures of the model-choice dialog, taps one model and returns the
 * activity's result. The first test feeds that result back into MainActivity so that the viewer
 * and the wardrobe receive the skin. The other two tests check a blocked skin requested twice, and
 * a config entry without patterns falling back to the built-in sites, with http upgraded to https.
 */
package app.pelnedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import app.login.Server;
import app.testing.WardrobeFixture;
import app.util.AppUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.editor.HsvPickerTest;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import skin.wardrobe.WardrobeDatabase;

/** The create tile's skin websites, from the stand-in's config; a skin picked on a site's page opens in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class WebsitesTest {

    /**
     * The page's skin request opens the model choice: on a small screen each model's picture and label lie inside the
     * dialog and each picture shows the skin; a tap on the view through the dialog's window answers the page.
     */
    private static Intent choose(Intent page, int tapped) {
        // A fresh web activity is built on each call, so the same page intent can be chosen twice
        // with different models.
        LoadSkinWebviewActivity web = Robolectric.buildActivity(LoadSkinWebviewActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        Dialog before = ShadowDialog.getLatestDialog();
        // WebView loads no pages here: the page's skin request is handed to the code's own client.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, page.getStringExtra("WEBVIEW_URL") + "skins/green.png");
        WardrobeFixture.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.img_steve) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        // Each of the four views must have a nonzero height, and its bottom and right edges must
        // lie within the decor view. Under the w320dp-h470dp qualifier this shows that the dialog
        // fits a small screen.
        for (int id : new int[] {R.id.img_steve, R.id.txt_select_steve, R.id.img_alex, R.id.txt_select_alex}) {
            View view = dialog.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(view.getHeight() > 0 && at[1] + view.getHeight() <= window.getHeight() && at[0] + view.getWidth() <= window.getWidth());
        }
        assertEquals(web.getString(R.string.model_steve), ((TextView) dialog.findViewById(R.id.txt_select_steve)).getText().toString());
        assertEquals(web.getString(R.string.model_alex), ((TextView) dialog.findViewById(R.id.txt_select_alex)).getText().toString());
        for (int id : new int[] {R.id.img_steve, R.id.img_alex}) {
            View picture = dialog.findViewById(id);
            // An ARGB_8888 bitmap the size of the picture, so that an exact Color.GREEN can be
            // read back from it.
            Bitmap shown = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            // Fresco fades a loaded image in from the first draw on; the preview is the front and back figure, side by side.
            WardrobeFixture.await(() -> {
                // The view is drawn, the main looper is advanced by 300 ms, and the view is drawn
                // again. The second draw therefore catches the fade further along, and the wait
                // repeats until the sampled pixel is fully green.
                picture.draw(new Canvas(shown));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                picture.draw(new Canvas(shown));
                // The sample point is a quarter of the width and half the height, the middle of
                // the left half. For a 200×100 picture that is pixel (50, 50).
                return shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2) == Color.GREEN;
            });
            assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2));
        }
        View view = dialog.findViewById(tapped);
        // The tap lands at the centre of the chosen view. The activity must then be finishing, and
        // its result intent carries the choice.
        HsvPickerTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertTrue(web.isFinishing());
        return shadowOf(web).getResultIntent();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void aSkinFromAListedWebsiteOpensInTheViewer() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String base = System.getProperty("backend.url");
        // One source with a name, a link and an array of regex patterns. The config stores the
        // whole array as a string under skinsrc, not as a nested array.
        JSONArray sources = new JSONArray().put(new JSONObject().put("name", "Skin Shop")
                .put("link", base + "/skinshop.example/").put("regex", new JSONArray().put("(.*)/skinshop.example/skins/(.*)\\.png")));
        Server.call("PUT", "mcskins.webapp.example/4/config", null, new JSONObject().put("skinsrc", sources.toString()));
        // A 64×64 bitmap filled with green and served as PNG at skins/green.png, the path that
        // choose feeds to the page. Any pixel the preview shows must therefore be green.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Server.call("PUT", "skinshop.example/skins/green.png", null, png.toByteArray());

        WardrobeFixture.openDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WardrobeFixture.create(activity, R.string.main_create_websites);
        WebsiteListFragment websites = WardrobeFixture.fragment(activity, WebsiteListFragment.class);
        GridView grid = null;
        // The grid is polled up to 200 times, sleeping 25 ms between tries (about 5 s in all),
        // with the main looper idled each round. The grid is looked up again each round because
        // the fragment's view may not hold it yet.
        for (int i = 0; i < 200 && (grid == null || grid.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            grid = websites.getView().findViewById(R.id.websiteGrid);
        }
        // The first item is the configured name, so the fetched config supplies the list.
        assertEquals("Skin Shop", grid.getAdapter().getItem(0));
        grid.performItemClick(null, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the configured link unchanged as WEBVIEW_URL.
        assertEquals(base + "/skinshop.example/", page.getStringExtra("WEBVIEW_URL"));

        // Both a picture tap (img_steve) and a label tap (txt_select_alex) count as a choice, and
        // each sets its own TYPE.
        Intent result = choose(page, R.id.img_steve);
        assertEquals("STEVE", ((Map) result.getSerializableExtra("SKINS_FROM_WEB_INFO")).get("TYPE"));
        result = choose(page, R.id.txt_select_alex);
        assertEquals("ALEX", ((Map) result.getSerializableExtra("SKINS_FROM_WEB_INFO")).get("TYPE"));

        // The ALEX result is delivered to MainActivity as the answer to the page intent, as if the
        // web activity had returned it.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, result);
        // The TITLE from the result is the key under which the wardrobe must store the skin.
        String title = String.valueOf(((Map) result.getSerializableExtra("SKINS_FROM_WEB_INFO")).get("TITLE"));
        SkinByNameTest.shownAndSaved(activity, title, Color.GREEN);
        // The stored TYPE follows the last choice made, ALEX.
        assertEquals("ALEX", WardrobeDatabase.getInstance().getWardrobeItem(title).get("TYPE"));
        WardrobeFixture.closeDatabase();
    }

    /** A skin whose hash the config blocks is refused each time the page asks for it; the second ask must not wait on the first for good. */
    @Test
    public void aBlockedSkinAskedForTwiceFailsBothTimes() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String base = System.getProperty("backend.url");
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A red PNG is served. The blocked hash is the MD5 of the RGBA bytes of the decoded
        // bitmap, not of the PNG bytes, so it matches the image the app gets after decoding.
        b.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Server.call("PUT", "skinshop.example/skins/blocked.png", null, png.toByteArray());
        Bitmap stored = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        UserSession.getInstance().setBlockedSkinHashes(Collections.singletonList(AppUtils.md5Hex(AppUtils.bitmapToRgbaBytes(stored))));
        try {
            // The page intent is built directly with WEBVIEW_URL and WEBVIEW_REGEX, skipping the
            // website grid.
            Intent page = new Intent().putExtra("WEBVIEW_URL", base + "/skinshop.example/").putExtra("WEBVIEW_REGEX", "(.*)/skinshop.example/skins/(.*)\\.png");
            LoadSkinWebviewActivity web = Robolectric.buildActivity(LoadSkinWebviewActivity.class, page).setup().get();
            WebView webView = web.findViewById(R.id.webView);
            for (int ask = 0; ask < 2; ask++) {
                // before is read again on each round, so the second request must produce an error
                // dialog newer than the first one.
                Dialog before = ShadowDialog.getLatestDialog();
                shadowOf(webView).getWebViewClient().onLoadResource(webView, base + "/skinshop.example/skins/blocked.png");
                WardrobeFixture.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                        && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE);
                SweetAlertDialog failed = (SweetAlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(SweetAlertDialog.ERROR_TYPE, failed.getAlerType());
                assertEquals(web.getString(R.string.download_failed), failed.getTitleText());
            }
        } finally {
            // The blocked list is emptied even if an assertion fails, so later tests in the same
            // process are not refused.
            UserSession.getInstance().setBlockedSkinHashes(new ArrayList());
        }
    }

    /** A config entry without patterns leaves the built-in sites, each once; a site given over http opens over https. */
    @Test
    public void aBrokenConfigListsTheBuiltInSitesAndTheirPagesLoadOverHttps() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String base = System.getProperty("backend.url");
        // Two entries: a valid one, and a second with a name and link but no regex key.
        JSONArray sources = new JSONArray().put(new JSONObject().put("name", "Skin Shop").put("link", base + "/skinshop.example/")
                .put("regex", new JSONArray().put("(.*)/skinshop.example/skins/(.*)\\.png"))).put(new JSONObject().put("name", "No Patterns").put("link", base + "/x/"));
        Server.call("PUT", "mcskins.webapp.example/4/config", null, new JSONObject().put("skinsrc", sources.toString()));
        // The config is kept once fetched: this test's is fetched anew and not kept for the next.
        java.lang.reflect.Field kept = com.dalsabex.pelnedex.NetworkManager.class.getDeclaredField("skinSrcList");
        kept.setAccessible(true);
        kept.set(com.dalsabex.pelnedex.NetworkManager.instance(), null);
        try {
            WardrobeFixture.openDatabase();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WardrobeFixture.create(activity, R.string.main_create_websites);
            WebsiteListFragment websites = WardrobeFixture.fragment(activity, WebsiteListFragment.class);
            WardrobeFixture.await(() -> ((GridView) websites.getView().findViewById(R.id.websiteGrid)).getAdapter() != null);
            GridView grid = websites.getView().findViewById(R.id.websiteGrid);
            int[] names = {R.string.fragment_load_from_website_list_1, R.string.fragment_load_from_website_list_2,
                    R.string.fragment_load_from_website_list_3, R.string.fragment_load_from_website_list_4, R.string.fragment_load_from_website_list_5};
            // Exactly five items, each matching the built-in names in order. So neither config
            // entry shows, and no built-in site appears twice.
            assertEquals(names.length, grid.getAdapter().getCount());
            for (int i = 0; i < names.length; i++) assertEquals(activity.getString(names[i]), grid.getAdapter().getItem(i));
            // Position 4 is the fifth built-in site, whose intent URL still uses http.
            grid.performItemClick(null, 4, 4);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals("http://www.minecraftskins.com", page.getStringExtra("WEBVIEW_URL"));
            LoadSkinWebviewActivity web = Robolectric.buildActivity(LoadSkinWebviewActivity.class, page).setup().get();
            // The WebView's last loaded URL is the https form, so the scheme is rewritten when the
            // web activity loads the page.
            assertEquals("https://www.minecraftskins.com", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            WardrobeFixture.closeDatabase();
        } finally {
            kept.set(com.dalsabex.pelnedex.NetworkManager.instance(), null);
        }
    }
}
