package app.pelnedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import app.fragments.PagerHostFragment;
import app.fragments.SectionPagerAdapter;
import app.login.Server;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.viewer.ViewerFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A skin fetched by the game's user name, from the wardrobe's create tile. */
@RunWith(RobolectricTestRunner.class)
public class SkinByNameTest {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** From the create tile, the skin of that name: the dialog that offers it on the two models, or the message. */
    static Dialog searchFor(MainActivity activity, String name) throws InterruptedException {
        WardrobeFixture.create(activity, R.string.main_create_by_name);
        Dialog before = ShadowDialog.getLatestDialog();
        SkinSearchFragment search = WardrobeFixture.fragment(activity, SkinSearchFragment.class);
        ((EditText) search.getView().findViewById(R.id.searchInput)).setText(name);
        search.getView().findViewById(R.id.searchButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && (ShadowDialog.getLatestDialog() instanceof AlertDialog
                || ShadowDialog.getLatestDialog().findViewById(R.id.buttonSteve) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** The picked name's skin opens on Steve in the viewer, on the wardrobe tab; back returns to the tile. */
    static int open(MainActivity activity, Dialog templates) {
        View steve = templates.findViewById(R.id.buttonSteve);
        int color = BitmapFactory.decodeFile(String.valueOf(((Map) steve.getTag()).get("URL"))).getPixel(8, 8);
        steve.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PagerHostFragment host = (PagerHostFragment) ((SectionPagerAdapter) ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter()).getItem(0);
        assertTrue(host.getTopFragment() instanceof ViewerFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return color;
    }

    /** The skin that the stand-in serves for that name, by the colour of one pixel. */
    static int served(String name) throws Exception {
        try (InputStream in = new URL(System.getProperty("backend.url") + "/skins.minecraft.net/MinecraftSkins/" + name + ".png").openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(8, 8);
        }
    }

    @Test
    public void twoNamesGiveTheirSkinsAndAnUnknownOneShowsTheError() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String crafter = Server.name("Crafter"), miner = Server.name("Miner");
        Server.skin(Server.user(crafter), "Blue");
        Server.skin(Server.user(miner), "Red");
        assertNotEquals(served(crafter), served(miner));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(served(crafter), open(activity, searchFor(activity, crafter)));
        assertEquals(served(miner), open(activity, searchFor(activity, miner)));
        AlertDialog unknown = (AlertDialog) searchFor(activity, "nobody-here");
        assertEquals(activity.getString(R.string.downloadFailed), shadowOf(unknown).getMessage().toString());
    }
}
