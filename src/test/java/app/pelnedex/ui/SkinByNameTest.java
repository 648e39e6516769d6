package app.pelnedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import app.fragments.PagerHostFragment;
import app.fragments.SectionPagerAdapter;
import app.login.Server;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.viewer.ViewerFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A skin fetched by the game's user name, in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SkinByNameTest {

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void aKnownNameOpensItsSkinInTheViewerAndAnUnknownOneShowsTheError() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String name = "Crafter" + System.nanoTime() % 100000;
        Server.skin(Server.user(name), "Blue");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SkinSearchFragment search = SkinSearchFragment.newInstance(0, "name");
        activity.pushFragment(search);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) search.getView().findViewById(R.id.searchInput)).setText("nobody-here");
        search.getView().findViewById(R.id.searchButton).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.downloadFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) search.getView().findViewById(R.id.searchInput)).setText(name);
        search.getView().findViewById(R.id.searchButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buttonSteve) != null);
        Dialog templates = ShadowDialog.getLatestDialog();
        templates.findViewById(R.id.buttonSteve).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PagerHostFragment host = (PagerHostFragment) ((SectionPagerAdapter) ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter()).getItem(0);
        assertTrue(host.getTopFragment() instanceof ViewerFragment);
    }
}
