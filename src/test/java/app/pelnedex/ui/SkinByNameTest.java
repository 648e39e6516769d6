/*
 * A Robolectric test that drives the main activity's create-by-name search against the backend
 * named by the backend.url system property. searchFor types a name into the search fragment and
 * waits for a new dialog. shownAndSaved waits until both the viewer and the wardrobe database hold
 * the skin, then compares one pixel in each. served reads that same pixel straight from the
 * backend. The test chains these helpers: a known user's skin is opened on the Steve model and
 * checked against what the backend serves, then back is pressed and an unknown name must end in
 * the download-failed alert.
 */
package app.pelnedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.login.AccountJobsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import app.login.Server;
import app.testing.WardrobeFixture;
import app.util.BitmapUtils;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.dalsabex.pelnedex.viewer.ViewerSkinsRenderer;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import skin.wardrobe.WardrobeDatabase;

/** A skin fetched by the game's user name, from the wardrobe's create tile. */
@RunWith(RobolectricTestRunner.class)
public class SkinByNameTest {

    /** From the create tile, the skin of that name: the dialog that offers it on the two models, or the message. */
    static Dialog searchFor(MainActivity activity, String name) throws InterruptedException {
        // The dialog showing before the search is captured next, so that the wait below ignores
        // any dialog left over from an earlier step.
        WardrobeFixture.create(activity, R.string.main_create_by_name);
        Dialog before = ShadowDialog.getLatestDialog();
        SkinSearchFragment search = WardrobeFixture.fragment(activity, SkinSearchFragment.class);
        ((EditText) search.getView().findViewById(R.id.searchInput)).setText(name);
        search.getView().findViewById(R.id.searchButton).performClick();
        // The search is done when it ends in either of two cases: an AlertDialog (the error path)
        // or a dialog carrying buttonSteve (the model choice). The caller casts or clicks
        // according to the case it expects.
        await(() -> ShadowDialog.getLatestDialog() != before && (ShadowDialog.getLatestDialog() instanceof AlertDialog
                || ShadowDialog.getLatestDialog().findViewById(R.id.buttonSteve) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** The viewer on top of the tab shows the skin of that colour, which the wardrobe keeps under the title. */
    static void shownAndSaved(MainActivity activity, String title, int color) {
        ViewerFragment viewer = WardrobeFixture.fragment(activity, ViewerFragment.class);
        // The viewer's view can still be null while the fragment attaches, so the supplier yields
        // null instead of throwing, and the wait simply tries again.
        Supplier<ViewerSkinsRenderer> shown = () -> viewer.getView() == null ? null
                : viewer.getView().findViewById(R.id.renderer_container).findViewById(R.id.skin_renderer);
        WardrobeFixture.await(() -> shown.get() != null && shown.get().getImage() != null && WardrobeDatabase.getInstance().existsInWardrobe(title));
        // Reading pixel (8,8) from both the rendered image and the decoded SKIN column checks that
        // what is shown is also what was stored.
        assertEquals(color, shown.get().getImage().getPixel(8, 8));
        assertEquals(color, BitmapUtils.decodeRawPixels((byte[]) WardrobeDatabase.getInstance().getWardrobeItem(title).get("SKIN")).getPixel(8, 8));
    }

    /** The skin that the stand-in serves for that name, by the colour of one pixel. */
    static int served(String name) throws Exception {
        // The URL is the backend.url property, a fixed path and the name plus ".png". The name is
        // not URL-encoded, so names passed here must be plain.
        try (InputStream in = new URL(System.getProperty("backend.url") + "/skins.minecraft.net/MinecraftSkins/" + name + ".png").openStream()) {
            return BitmapFactory.decodeStream(in).getPixel(8, 8);
        }
    }

    @Test
    public void aNameGivesItsSkinAndAnUnknownOneShowsTheError() throws Exception {
        // A fixed ANDROID_ID is written before the activity reads it, so every run presents the
        // same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String crafter = Server.name("Crafter");
        Server.skin(Server.user(crafter), "Blue");
        // The wardrobe database is opened before MainActivity is built so the activity finds it,
        // and it is closed at the end.
        WardrobeFixture.openDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        searchFor(activity, crafter).findViewById(R.id.buttonSteve).performClick();
        // The expected colour is read from the backend rather than written into the test, so the
        // check follows whatever skin Server.skin stored under the templateTitle string.
        shownAndSaved(activity, activity.getString(R.string.templateTitle), served(crafter));
        // Back pops the viewer, so the create tile can be reached again for the second search.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // An unknown name must yield an AlertDialog; if the model-choice dialog appears instead,
        // the cast throws ClassCastException.
        AlertDialog unknown = (AlertDialog) searchFor(activity, "nobody-here");
        assertEquals(activity.getString(R.string.downloadFailed), shadowOf(unknown).getMessage().toString());
        WardrobeFixture.closeDatabase();
    }
}
