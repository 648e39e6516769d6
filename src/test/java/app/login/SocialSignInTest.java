/*
 * Covers Google and Facebook sign-in started from the login page and from the migrate screen, with
 * the test answering each provider request itself. It does this through Robolectric's
 * receiveResult on the activity the app started for a result. tapSettingsRow switches the main
 * pager to the settings page and taps a row by its title. logsInWith uses it to reach the login
 * page, then cancels once, declines the agreement once and accepts it. Server creates the
 * accounts, and the test reads back from the backend which provider each account ended with. Each
 * test sets the device's ANDROID_ID first and clears the shared UserSession afterwards.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.galtavik.SettingsFragment;
import app.galtavik.SettingsJobsTest;
import app.galtavik.WardrobeFragment;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.MigrateActivity;
import com.dalsabex.pelnedex.viewer.UserProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Google and Facebook sign-in, from the login page and from the migrate screen: the test answers each request as the provider. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Before
    public void deviceHasAnId() {
        // Set before any test builds its activity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void logOut() {
        // Clears the UserSession singleton so a login made here does not carry into the next test.
        UserSession.getInstance().setUserSession(null);
    }

    /** What Google's sign-in screen answers for that person. */
    private static Intent google(String who) {
        // The id token comes from Server.googleIdToken, a JWT whose payload "sub" is the same id
        // as the "id" extra.
        return new Intent().putExtra("id", who).putExtra("id_token", Server.googleIdToken(who));
    }

    private static void tapSettingsRow(MainActivity activity, int title) {
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsJobsTest.tapRow(WardrobeFixture.fragment(activity, SettingsFragment.class), activity.getString(title));
    }

    /** Settings → log in → the provider's button, answered as the provider would: cancelled first, then with an account. */
    private static void logsInWith(int button, Intent answer, String provider) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapSettingsRow(activity, R.string.menu_login);
        LoginFragment login = WardrobeFixture.fragment(activity, LoginFragment.class);
        // The provider's button starts an activity for a result, and the next line answers it.
        login.getView().findViewById(button).performClick();
        // A cancelled result with no data stands for the user backing out of the provider's
        // screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserSession.getInstance().getCurrentUserId());
        // The login page is still added, so a cancel neither logs in nor leaves the page.
        assertTrue(login.isAdded());

        login.getView().findViewById(button).performClick();
        // This time the answer is an account, which reaches the backend.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        // A new account is asked to accept the agreement first; declined, the user stays logged out and is asked again.
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_button) != null);
        // Kept so that the second wait needs a different agreement dialog from this declined one.
        android.app.Dialog declined = ShadowDialog.getLatestDialog();
        declined.findViewById(R.id.alert_cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the agreement creates no session.
        assertNull(UserSession.getInstance().getCurrentUserId());
        login.getView().findViewById(button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != declined && ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_button).performClick();
        // Accepting completes the login, after which the login page is removed.
        AccountJobsTest.await(() -> !login.isAdded());
        WardrobeFragment wardrobe = WardrobeFixture.fragment(activity, WardrobeFragment.class);
        // Once logged in, the wardrobe shows its tab strip and has four pages.
        assertEquals(View.VISIBLE, wardrobe.getView().findViewById(R.id.viewpagertab).getVisibility());
        assertEquals(4, ((ViewPager) wardrobe.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
        // The backend records which provider made the account, such as "google" or "fb".
        assertEquals(provider, Server.get("/user/" + UserSession.getInstance().getCurrentUserId()).getJSONObject("data").getString("provider"));
    }

    @Test
    public void googleAccountLogsIn() throws Exception {
        // A nanoTime-based id makes a new account on each run, which is why the agreement dialog
        // appears.
        logsInWith(R.id.btn_google_login, google("g" + System.nanoTime()), "google");
    }

    @Test
    public void facebookAccountLogsIn() throws Exception {
        // Facebook's answer carries "user_id" and "access_token" extras, both unique per run.
        logsInWith(R.id.btn_facebook_login, new Intent().putExtra("user_id", "f" + System.nanoTime()).putExtra("access_token", "fb-token-" + System.nanoTime()), "fb");
    }

    @Test
    public void theScreenTurnedWhileAGoogleLoginIsAnsweredShowsTheLoginPageAgain() throws Exception {
        // The controller is kept rather than only the activity, so the helper can drive the
        // activity's lifecycle.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tapSettingsRow(main.get(), R.string.menu_login);
        LoginFragment login = WardrobeFixture.fragment(main.get(), LoginFragment.class);
        login.getView().findViewById(R.id.btn_google_login).performClick();
        // The answer goes in, but the server's reply is not awaited here.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, google("g" + System.nanoTime()));
        // The screen turns before the server's answer comes.
        AccountJobsTest.turnBeforeTheLoginIsAnswered(main);
    }

    @Test
    public void migrateIsReachedFromEditProfileAndMovesTheAccountToGoogle() throws Exception {
        // g is the Google id used both for the migration and for the later sign-in, so both reach
        // the same person.
        String name = "mover" + System.nanoTime() % 100000, g = "m" + System.nanoTime();
        String me = Server.user(name);
        Server.skin(me, "Moved");
        // Points UserSession and NetworkManager at this test's application, so that the session
        // set next and the preferences written below are the ones the screens read.
        Server.sessionOnThisApp();
        UserSession.getInstance().setUserSession(me);
        // As an e-mail login leaves them.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "email")
                .putString("PREF_COMMUNITY_USER_INFO", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").toString()).commit();
        // Built after the preferences are committed, so the activity starts as this e-mail user.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapSettingsRow(activity, R.string.menu_edit_profile);
        // The edit-profile row started CommunityActivity, which is built from that intent.
        CommunityActivity profile = Robolectric.buildActivity(CommunityActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A photo avatar (on by Remote Config) needs a Google or Facebook account: the screen offers the migration.
        profile.findViewById(R.id.edit_profile_edit_avatar).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_avatar_from);
        // Scans the dialog's options for the photo entry by its text, so the test does not depend
        // on the entry's position.
        int photo = 0;
        while (!activity.getString(R.string.dialog_edit_profile_avatar_from_photo).equals(options.getAdapter().getItem(photo))) photo++;
        options.performItemClick(null, photo, photo);
        // Confirms the prompt to migrate the account.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The profile screen started MigrateActivity for a result, which is built from that
        // intent.
        MigrateActivity screen = Robolectric.buildActivity(MigrateActivity.class, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        screen.findViewById(ResourceIds.googleButton).performClick();
        // Google answers with the id g.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, google(g));
        // The migrate screen finishes once the migration is done.
        AccountJobsTest.await(screen::isFinishing);
        // The same account, now a Google one.
        assertEquals("google", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").getString("provider"));
        // The user id is unchanged: the account moved, not replaced.
        assertEquals(me, UserSession.getInstance().getCurrentUserId());

        // Logged out, a Google sign-in as the same person is that account again: no agreement, its name and its skin.
        tapSettingsRow(activity, R.string.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout has finished once the session no longer has a user id.
        AccountJobsTest.await(() -> UserSession.getInstance().getCurrentUserId() == null);
        tapSettingsRow(activity, R.string.menu_login);
        LoginFragment login = WardrobeFixture.fragment(activity, LoginFragment.class);
        login.getView().findViewById(R.id.btn_google_login).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, google(g));
        // With no agreement dialog to accept, the page is removed as soon as the login completes.
        AccountJobsTest.await(() -> !login.isAdded());
        assertEquals(me, UserSession.getInstance().getCurrentUserId());
        tapSettingsRow(activity, R.string.menu_my_profile);
        View header = WardrobeFixture.fragment(activity, UserProfileFragment.class).getView();
        // Shows "1", the single skin that Server.skin shared for this account before the
        // migration.
        AccountJobsTest.await(() -> "1".equals(((TextView) header.findViewById(R.id.profile_skins_count)).getText().toString()));
        // The profile's action bar title is the user name given to Server.user.
        assertEquals(name, activity.getSupportActionBar().getTitle());
    }
}
