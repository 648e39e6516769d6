package app.pelnedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import app.login.Server;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The create tile's skin websites, from the stand-in's config; a skin picked on a site's page opens in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class WebsitesTest {

    @Test
    public void aSkinFromAListedWebsiteOpensInTheViewer() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String base = System.getProperty("backend.url");
        JSONArray sources = new JSONArray().put(new JSONObject().put("name", "Skin Shop")
                .put("link", base + "/skinshop.example/").put("regex", new JSONArray().put("(.*)/skinshop.example/skins/(.*)\\.png")));
        Server.call("PUT", "mcskins.webapp.example/4/config", null, new JSONObject().put("skinsrc", sources.toString()));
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
        for (int i = 0; i < 200 && (grid == null || grid.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            grid = websites.getView().findViewById(R.id.websiteGrid);
        }
        assertEquals("Skin Shop", grid.getAdapter().getItem(0));
        grid.performItemClick(null, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(base + "/skinshop.example/", page.getStringExtra("WEBVIEW_URL"));

        // WebView loads no pages here: the page's skin request is handed to the code's own client.
        LoadSkinWebviewActivity web = Robolectric.buildActivity(LoadSkinWebviewActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, base + "/skinshop.example/skins/green.png");
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.txt_select_steve) == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        TextView steve = ShadowDialog.getLatestDialog().findViewById(R.id.txt_select_steve);
        TextView alex = ShadowDialog.getLatestDialog().findViewById(R.id.txt_select_alex);
        assertEquals(web.getString(R.string.model_steve), steve.getText().toString());
        assertEquals(web.getString(R.string.model_alex), alex.getText().toString());
        steve.performClick();
        assertTrue(web.isFinishing());
        Intent result = shadowOf(web).getResultIntent();
        assertEquals("STEVE", ((Map) result.getSerializableExtra("SKINS_FROM_WEB_INFO")).get("TYPE"));

        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, result);
        SkinByNameTest.shownAndSaved(activity, String.valueOf(((Map) result.getSerializableExtra("SKINS_FROM_WEB_INFO")).get("TITLE")), Color.GREEN);
        WardrobeFixture.closeDatabase();
    }
}
