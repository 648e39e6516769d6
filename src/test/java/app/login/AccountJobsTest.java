/*
 * Robolectric tests of account flows started from MainActivity: e-mail login and logout, forgotten
 * accounts, profile editing, session refresh after time in the background, a screen turn during
 * login, and login from CommunityActivity's screen. Static helpers are shared with the settings
 * tests. await polls a condition, frames draws the window frame by frame, tap touches a view's
 * centre, and tapSettingsRow and logInByEmail reach rows and forms through the shown UI.
 * deviceHasAnId gives a fixed ANDROID_ID before each test, and logOut clears the session singleton
 * after it.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.fragments.PagerHostFragment;
import app.fragments.SectionPagerAdapter;
import app.galtavik.CommunityTabsFragment;
import app.galtavik.SettingsFragment;
import app.galtavik.SettingsJobsTest;
import app.galtavik.WardrobeFragment;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityForgotAccountActivity;
import com.dalsabex.pelnedex.editor.HsvPickerTest;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Account jobs from MainActivity's login tab against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void deviceHasAnId() {
        // The device id is fixed before any activity is built, so code that reads ANDROID_ID gets
        // a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void logOut() {
        // UserSession is a singleton, so a login would otherwise last into the next test.
        UserSession.getInstance().setUserSession(null);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls the condition at most 400 times, 25 ms apart, for about ten seconds in all, idling
        // the main looper each round.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle runs work posted just as the condition turned true, before the condition
        // is asserted with the message "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The window drawn frame by frame for a second, as a screen draws it, so pagers finish their scroll. */
    public static void frames(Activity screen) {
        View window = screen.getWindow().getDecorView();
        // The bitmap is sized to the decor view, so the window must already be laid out;
        // createBitmap refuses a zero width or height.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            // Each round moves the looper clock 16 ms and draws once, so 60 rounds make about one
            // second of animation.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            window.draw(new android.graphics.Canvas(frame));
        }
    }

    /** A finger on the middle of the view, through its window. */
    public static void tap(View view) {
        // Tapping a view that is not shown would test nothing a user could do, so it fails here
        // instead.
        assertTrue(view.isShown());
        // The touch goes to the centre: a 200 by 80 view is tapped at (100, 40).
        HsvPickerTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The settings tab from the tab strip, then its row with that title. */
    public static void tapSettingsRow(MainActivity activity, int title) {
        // The strip scrolled to its last tab, which lies past the screen's edge, and the tab tapped.
        SmartTabLayout tabs = activity.findViewById(R.id.main_tabs);
        // Tab index 4 is the settings tab.
        View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(4);
        // Scrolls the strip so the tab's right edge meets the strip's right edge: a tab ending at
        // 1500 in a 1080-wide strip gives a scroll of 420.
        tabs.scrollTo(tab.getRight() - tabs.getWidth(), 0);
        tap(tab);
        frames(activity);
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = WardrobeFixture.fragment(activity, SettingsFragment.class).getView().findViewById(R.id.list);
        int row = 0;
        while (!activity.getString(title).equals(String.valueOf(((java.util.Map) list.getAdapter().getItem(row)).get("TITLE")))) row++;
        list.setSelection(row);
        frames(activity);
        // Only laid-out rows are children, so the child index is the row minus the first visible
        // position: row 12 with row 9 first visible is child 3.
        tap(list.getWrappedList().getChildAt(row - list.getWrappedList().getFirstVisiblePosition()));
        frames(activity);
    }

    /** Settings, log in, the e-mail form filled in; returns the login page. */
    static LoginFragment fillEmailLogin(MainActivity activity, String email, String password) {
        tapSettingsRow(activity, R.string.menu_login);
        LoginFragment login = WardrobeFixture.fragment(activity, LoginFragment.class);
        // The secondary button switches the page to its e-mail form before the fields are filled.
        tap(login.getView().findViewById(R.id.btnSecondaryAction));
        ((EditText) login.getView().findViewById(R.id.email_text)).setText(email);
        ((EditText) login.getView().findViewById(R.id.password_text)).setText(password);
        return login;
    }

    /** Settings, log in, the e-mail form filled in and sent; returns the login page. */
    public static LoginFragment logInByEmail(MainActivity activity, String email, String password) throws InterruptedException {
        LoginFragment login = fillEmailLogin(activity, email, password);
        // The latest dialog is captured before the submit, so the wait can tell a new message from
        // an old one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tap(login.getView().findViewById(R.id.submit));
        // && binds before ||: the wait ends when the login page is gone, or when a dialog other
        // than the captured one is showing.
        await(() -> !login.isAdded() || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        frames(activity);
        return login;
    }

    static LoginFragment openLogin(MainActivity activity) {
        // The login tab is opened by the activity, and the looper runs so the page is in place
        // before it is fetched.
        activity.openLoginTab();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // The host is looked up at the activity's current tab index, wherever the login tab
        // opened.
        PagerHostFragment host = (PagerHostFragment) ((SectionPagerAdapter) pager.getAdapter()).getItem(activity.getCurrentTabIndex());
        return (LoginFragment) host.getTopFragment();
    }

    static void submit(LoginFragment login, String email, String password, String confirm) {
        ((EditText) login.getView().findViewById(R.id.email_text)).setText(email);
        ((EditText) login.getView().findViewById(R.id.password_text)).setText(password);
        ((EditText) login.getView().findViewById(R.id.confirm_text)).setText(confirm);
        // performClick sends the form without a touch.
        login.getView().findViewById(R.id.submit).performClick();
    }

    @Test
    public void rightAfterAnEmailLoginTheProfileScreensOpenAndTheAccountTabsShowUntilLogout() throws Exception {
        // A, then B in the same run, then B again: each edits their own profile.
        String a = Server.user("member" + System.nanoTime() % 100000), b = Server.user("second" + System.nanoTime() % 100000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmartTabLayout tabs = activity.findViewById(R.id.main_tabs);
        tabs.getTabAt(2).performClick();
        SmartTabLayout feeds = WardrobeFixture.fragment(activity, CommunityTabsFragment.class).getView().findViewById(R.id.tabLayout);
        // The following tab exists only while someone is logged in, so its text shows the login
        // state.
        BooleanSupplier following = () -> {
            ArrayList<View> found = new ArrayList<>();
            feeds.findViewsWithText(found, activity.getString(R.string.following_tab), View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        };
        // Waits until the community feeds strip has its first tab.
        await(() -> feeds.getTabAt(0) != null);
        // B goes twice, which checks that the same user can log in again after logging out in the
        // same run.
        for (String userId : new String[] {a, b, b}) {
            String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
            assertFalse(following.getAsBoolean());
            LoginFragment login = openLogin(activity);
            login.getView().findViewById(R.id.btnSecondaryAction).performClick();
            submit(login, email, "pw", "");
            await(() -> !login.isAdded());
            assertTrue(following.getAsBoolean());

            WardrobeFragment wardrobe = WardrobeFixture.fragment(activity, WardrobeFragment.class);
            assertEquals(View.VISIBLE, wardrobe.getView().findViewById(R.id.viewpagertab).getVisibility());
            // A logged-in user's wardrobe shows its tab strip and four pages.
            assertEquals(4, ((ViewPager) wardrobe.getView().findViewById(R.id.viewpager)).getAdapter().getCount());

            tabs.getTabAt(4).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            SettingsFragment settings = WardrobeFixture.fragment(activity, SettingsFragment.class);
            SettingsJobsTest.tapRow(settings, activity.getString(R.string.menu_edit_profile));
            Intent edit = shadowOf(activity).getNextStartedActivity();
            assertEquals("VIEW_TYPE_EDIT_PROFILE", edit.getStringExtra("EXTRA_VIEW_TYPE"));
            CommunityActivity editor = Robolectric.buildActivity(CommunityActivity.class, edit).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) editor.findViewById(R.id.et_username)).setText("renamed" + userId);
            // Saving goes to the server, so the test waits until the editor finishes.
            shadowOf(editor).clickMenuItem(R.id.action_save);
            await(editor::isFinishing);

            SettingsJobsTest.tapRow(settings, activity.getString(R.string.menu_my_profile));
            PagerHostFragment host = (PagerHostFragment) ((SectionPagerAdapter) ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter()).getItem(4);
            // My profile opens on the settings host, and its page argument must be this user's id.
            assertEquals(userId, host.getTopFragment().getArguments().getString("USER_ID"));
            // Back removes the profile page, so the settings rows can be tapped again.
            activity.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();

            SettingsJobsTest.tapRow(settings, activity.getString(R.string.menu_logout));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> !UserSession.getInstance().isLoggedIn());
            tabs.getTabAt(2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(following.getAsBoolean());
        }
        for (String userId : new String[] {a, b}) {
            // Both renames are read back from the server without a session, which shows they were
            // saved.
            assertEquals("renamed" + userId, Server.api("GET", "/user/" + userId, null, null).getJSONObject("data").getString("username"));
        }
    }

    @Test
    public void forgotAccountSendsAResetAndFindsTheEmailOfAUserName() throws Exception {
        String name = "forgetful" + System.nanoTime() % 100000;
        String userId = Server.user(name);
        String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = openLogin(activity);
        login.getView().findViewById(R.id.txtForgot).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        CommunityForgotAccountActivity screen = Robolectric.buildActivity(CommunityForgotAccountActivity.class, forgot).setup().get();

        ((EditText) screen.findViewById(R.id.emailInput)).setText(email);
        screen.findViewById(R.id.emailButton).performClick();
        // The reset request answers asynchronously, so the wait lasts until the first alert
        // appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message is the reset string with the e-mail put in its placeholder.
        assertEquals(String.format(screen.getString(R.string.passwordResetSent), email),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) screen.findViewById(R.id.usernameInput)).setText(name);
        ((EditText) screen.findViewById(R.id.codeInput)).setText("pw");
        // The sent alert is kept so the wait below can tell when a new one replaces it.
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.resetButton).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != sent);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The e-mail goes back to the login form.
        shadowOf(activity).receiveResult(forgot, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(email, ((EditText) login.getView().findViewById(R.id.email_text)).getText().toString());
    }

    @Test
    public void sessionIsRefreshedAfterTenMinutesInTheBackground() throws Exception {
        // On a device the manifest's startup provider does this; Robolectric starts no providers.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The token field and the background time are private, so they are reached through
        // reflection.
        java.lang.reflect.Field token = UserSession.class.getDeclaredField("identityToken");
        token.setAccessible(true);
        java.lang.reflect.Field away = com.dalsabex.pelnedex.Application.class.getDeclaredField("backgroundedAtMillis");
        away.setAccessible(true);
        Object app = RuntimeEnvironment.getApplication();
        UserSession.getInstance().setUserSession(Server.user(null));

        // Stopping the activity sends the app to the background, and two seconds of idling let it
        // record the time it left.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Back after eleven minutes away.
        away.setLong(app, away.getLong(app) - 660_000L);
        // The token is cleared so that a token found after resume can only come from a refresh.
        token.set(UserSession.getInstance(), null);
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A refreshed session puts a token back in place.
        assertTrue(token.get(UserSession.getInstance()) != null);
    }

    @Test
    public void aPasswordSetInEditProfileIsTheOneThatLogsIn() throws Exception {
        String userId = Server.user(null);
        String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        logInByEmail(activity, email, "pw");
        tapSettingsRow(activity, R.string.menu_edit_profile);
        CommunityActivity editor = Robolectric.buildActivity(CommunityActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        frames(editor);
        // The field is touched first, as a user would, before it is given the new text.
        tap(editor.findViewById(R.id.et_password));
        ((EditText) editor.findViewById(R.id.et_password)).setText("new secret");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        await(editor::isFinishing);

        tapSettingsRow(activity, R.string.menu_logout);
        tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        await(() -> !UserSession.getInstance().isLoggedIn());
        // The new password must log in; logInByEmail returns once the page leaves or a new message
        // shows.
        LoginFragment login = logInByEmail(activity, email, "new secret");
        assertFalse(login.isAdded());
        assertEquals(userId, UserSession.getInstance().getCurrentUserId());
    }

    @Test
    public void theScreenTurnedWhileAnEmailLoginIsAnsweredShowsTheLoginPageAgain() throws Exception {
        String userId = Server.user(null);
        String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        EditText password = fillEmailLogin(main.get(), email, "pw").getView().findViewById(R.id.password_text);
        // Sent with the keyboard's Login key; the screen turns before the answer comes.
        password.onEditorAction(password.getImeActionId());
        turnBeforeTheLoginIsAnswered(main);
    }

    /** The screen turns while a login is sent; once the answer has come, the login page shows again. */
    static void turnBeforeTheLoginIsAnswered(org.robolectric.android.controller.ActivityController<MainActivity> main) throws InterruptedException {
        // Recreating the activity imitates a screen turn while the login request is still running.
        main.recreate();
        // Joins each thread whose class name starts with LoginFragment's name, so the answer has
        // arrived before the page is checked.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getClass().getName().startsWith(LoginFragment.class.getName())) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        // After the turn, the new activity must show the login page again.
        assertTrue(WardrobeFixture.fragment(main.get(), LoginFragment.class).getView().isShown());
    }

    @Test
    public void aLoginOnCommunityActivitysLoginScreenReachesTheTabs() throws Exception {
        String name = Server.name("outside");
        String userId = Server.user(name);
        String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // A viewer's share to the community, for a logged-out user, opens CommunityActivity's login screen over the tabs.
        main.pause().stop();
        // The login view type tells CommunityActivity to open its login screen.
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class, new Intent(activity, CommunityActivity.class)
                .putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_LOGIN")).setup().get();
        frames(screen);
        LoginFragment login = WardrobeFixture.fragment(screen, LoginFragment.class);
        tap(login.getView().findViewById(R.id.btnSecondaryAction));
        ((EditText) login.getView().findViewById(R.id.email_text)).setText(email);
        ((EditText) login.getView().findViewById(R.id.password_text)).setText("pw");
        tap(login.getView().findViewById(R.id.submit));
        // A login accepted on this screen finishes it.
        await(screen::isFinishing);
        // The main activity comes back to the front, as it would once the screen over it closes.
        main.restart().start().resume();
        frames(activity);
        // Settings offers the logged-in user's rows, and My profile opens their profile.
        tapSettingsRow(activity, R.string.menu_my_profile);
        // Opening the profile sets the action bar title to the user's name, which shows that the
        // tabs know who is logged in.
        await(() -> name.equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }
}
