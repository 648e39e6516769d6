package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.galtavik.SettingsFragment;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.MigrateActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Google and Facebook sign-in, from the login tab and from the migrate screen: their stand-ins refuse. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Before
    public void deviceHasAnId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void logOut() {
        UserSession.getInstance().setUserSession(null);
    }

    @Test
    public void facebookAndGoogleAreRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = AccountJobsTest.openLogin(activity);
        login.getView().findViewById(R.id.btn_facebook_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With Play services the Google button asks Google Sign-In, whose stand-in answers no account.
        login.getView().findViewById(R.id.btn_google_login).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserSession.getInstance().getCurrentUserId());
        assertTrue(login.isAdded());
    }

    @Test
    public void migrateIsReachedFromEditProfileAndKeepsTheEmailAccountWhenGoogleAndFacebookRefuse() throws Exception {
        String me = Server.user("mover" + System.nanoTime() % 100000);
        Server.sessionOnThisApp();
        UserSession.getInstance().setUserSession(me);
        // As an e-mail login leaves them.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", 0).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "email")
                .putString("PREF_COMMUNITY_USER_INFO", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").toString()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        StickyListHeadersListView rows = WardrobeFixture.fragment(activity, SettingsFragment.class).getView().findViewById(R.id.list);
        int edit = 0;
        while (!activity.getString(R.string.menu_edit_profile).equals(((Map) rows.getAdapter().getItem(edit)).get("TITLE"))) edit++;
        rows.getWrappedList().performItemClick(null, edit, edit);
        CommunityActivity profile = Robolectric.buildActivity(CommunityActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A photo avatar (on by Remote Config) needs a Google or Facebook account: the screen offers the migration.
        profile.findViewById(R.id.edit_profile_edit_avatar).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_avatar_from);
        int photo = 0;
        while (!activity.getString(R.string.dialog_edit_profile_avatar_from_photo).equals(options.getAdapter().getItem(photo))) photo++;
        options.performItemClick(null, photo, photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        MigrateActivity screen = Robolectric.buildActivity(MigrateActivity.class, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        screen.findViewById(ResourceIds.facebookButton).performClick();
        screen.findViewById(ResourceIds.googleButton).performClick();
        Intent google = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(google, Activity.RESULT_OK, new Intent());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // No migrate request was sent: the stand-in still holds the e-mail account, and the screen stays.
        assertEquals("email", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").getString("provider"));
        assertTrue(!screen.isFinishing());
        assertEquals(me, UserSession.getInstance().getCurrentUserId());
    }
}
