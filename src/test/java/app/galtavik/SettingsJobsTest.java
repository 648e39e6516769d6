/*
 * Robolectric tests that tap rows of MainActivity's settings tab and check what each row changes:
 * stored preferences, started screens, dialogs, and user data read back from the server through
 * Server. openSettings runs before each test: it builds the activity, pages to the settings tab
 * and keeps its SettingsFragment in settings, and logOut clears the shared session after each
 * test. Rows are tapped in one of two ways. tapRow clicks a list position found through the
 * adapter, while tapShown and the PremiumJobsTest helpers draw the screen and tap where the row
 * shows. Work that waits on the network is awaited by idling the main looper between short sleeps.
 */
package app.galtavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.editor.EditorLauncher;
import app.fragments.PagerHostFragment;
import app.fragments.SectionPagerAdapter;
import app.login.AccountJobsTest;
import app.login.LoginFragment;
import app.login.Server;
import app.testing.WardrobeFixture;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.editor3d.Editor3DActivity;
import com.dalsabex.pelnedex.settings.ContentModerationActivity;
import com.dalsabex.pelnedex.settings.FrameActivity;
import com.dalsabex.pelnedex.subscription.SubscriptionActivity;
import com.dalsabex.pelnedex.utils.ConsentManager;
import com.dalsabex.pelnedex.webview.GoogleLoginWebviewActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The activity built fresh for each test; tests take its started intents and preferences from
     * here.
     */
    MainActivity activity;
    /**
     * The fragment behind the settings page; tapRow, tapShown and logIn all read its list.
     */
    SettingsFragment settings;

    @Before
    public void openSettings() {
        // The device id is fixed before the activity is built, so startup code that reads
        // ANDROID_ID gets a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // Page index 4 is the settings tab; the same index is used below to fetch its host
        // fragment from the adapter.
        pager.setCurrentItem(4);
        // The pager's fragment work is posted, so the looper must run before getTopFragment can
        // return the settings page.
        idle();
        settings = (SettingsFragment) ((PagerHostFragment) ((SectionPagerAdapter) pager.getAdapter()).getItem(4)).getTopFragment();
    }

    @After
    public void logOut() {
        // UserSession is a singleton, so a login made by one test would otherwise carry into the
        // next one.
        UserSession.getInstance().setUserSession(null);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work and delivered callbacks
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the settings row with that title. */
    void tap(int title) {
        tapRow(settings, activity.getString(title));
    }

    /**
     * Looks up the first adapter row whose "TITLE" entry, turned into a string, equals wanted, and
     * clicks that position even when it is scrolled off screen. Null rows are skipped, and an
     * AssertionError names the title when no row matches.
     */
    public static void tapRow(SettingsFragment settings, String wanted) {
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = settings.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<String, Object> item = (Map<String, Object>) list.getAdapter().getItem(i);
            if (item != null && wanted.equals(String.valueOf(item.get("TITLE")))) {
                // Passing a null view clicks by position alone; both the position and the id are
                // the adapter index.
                list.getWrappedList().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + wanted);
    }

    @Test
    public void editorModeChoiceDecidesWhichEditorOpens() {
        tap(R.string.menu_editor_mode);
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Selecting index 1 on the dialog itself skips the touch and triggers the same callback a
        // tap on the "3D" item would.
        chooser.onItemSelected(chooser, new android.view.View(activity), 1, "3D", false);
        idle();
        // The first switch to 3D warns; only its confirm saves the mode.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The mode must still read as 2D here, because the choice is only stored once the warning
        // is confirmed.
        assertFalse(EditorLauncher.isUsing3DEditor(activity));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Editor3DActivity.class, EditorLauncher.getEditorClass(activity));

        tap(R.string.menu_editor_mode);
        chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 0 goes back to 2D; no warning is handled on this path, and the check follows at
        // once.
        chooser.onItemSelected(chooser, new android.view.View(activity), 0, "2D", false);
        idle();
        assertFalse(EditorLauncher.isUsing3DEditor(activity));
    }

    @Test
    public void resetTooltipsForgetsWhatWasShown() {
        // The app's own preferences file, the same one the moderation, login and other tests read.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        // Both flags are set first, so their removal afterwards shows that the reset cleared them.
        prefs.edit().putBoolean("PREF_TOOLTIP_EDITOR", true).putBoolean("PREF_ONBOARDING_3D_EDITOR", true).commit();
        tap(R.string.menu_reset_tooltips);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(prefs.contains("PREF_TOOLTIP_EDITOR"));
        assertFalse(prefs.contains("PREF_ONBOARDING_3D_EDITOR"));
    }

    @Test
    public void clearCacheDropsTheSavedTemplates() {
        // A template of type "STEVE" with a blank 64x64 skin bitmap, stored so there is something
        // for the clear to remove.
        java.util.HashMap template = new java.util.HashMap();
        template.put("TYPE", "STEVE");
        template.put("SKIN", android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888));
        skin.wardrobe.WardrobeDatabase.getInstance().saveTemplate(template);
        // Exactly one stored template before the clear gives the later check a known starting
        // point.
        assertEquals(1, skin.wardrobe.WardrobeDatabase.getInstance().getTemplateItems().size());
        tap(R.string.menu_clear_cache);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // After the clear, getTemplateItems returns null rather than an empty list.
        assertEquals(null, skin.wardrobe.WardrobeDatabase.getInstance().getTemplateItems());
    }

    @Test
    public void helpOpensTheHelpFrame() {
        tap(R.string.menu_help);
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // can be read only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
        // The frame screen is built from the captured intent, so it receives the same extras the
        // settings row sent.
        ActivityController<FrameActivity> frame = Robolectric.buildActivity(FrameActivity.class, next).setup();
        idle();
        assertTrue(frame.get().getSupportFragmentManager().getFragments().get(0) instanceof com.dalsabex.pelnedex.navdrawer.HelpFeedbackFragment);
    }

    @Test
    public void contentModerationIsSavedAndSentWhenLoggedIn() throws Exception {
        // Server.user(null) returns a user id; that id is also the credential passed to Server.api
        // below.
        String userId = Server.user(null);
        UserSession.getInstance().setUserSession(userId);
        tap(R.string.menu_content_moderation);
        Intent next = shadowOf(activity).getNextStartedActivity();
        ContentModerationActivity moderation = Robolectric.buildActivity(ContentModerationActivity.class, next).setup().get();
        ((Switch) moderation.findViewById(R.id.switch_delay_skin)).setChecked(true);
        ((android.widget.EditText) moderation.findViewById(R.id.edit_custom_keywords)).setText(" cat ,  dog");
        moderation.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // Sending waits on a server reply, so the loop idles and sleeps 25 ms up to 200 times,
        // about five seconds, until the screen finishes.
        for (int i = 0; i < 200 && !moderation.isFinishing(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(moderation.isFinishing());
        assertEquals("cat,dog", activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getString("PREF_MODERATION_CUSTOM_KEYWORD", null));
        // The saved settings are read back from the server, so the check covers what was sent and
        // not just what was stored locally.
        JSONObject stored = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data");
        // The key is the literal string "settings.contents_filtering", dot included, and not a
        // nested path.
        JSONObject filtering = stored.getJSONObject("settings.contents_filtering");
        // The delay-skin switch is stored on the server as safe_results.
        assertTrue(filtering.getBoolean("safe_results"));
        assertEquals("cat,dog", filtering.getString("keywords"));
    }

    /** The settings page drawn on the screen, and the row of that title scrolled into view and tapped where it shows. */
    void tapShown(int title) {
        // Frames are drawn first so the list is laid out before it is scrolled.
        PremiumJobsTest.frames(activity);
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = settings.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row with that title is selected in turn, so when several match, the last one
            // is the one scrolled to.
            if (activity.getString(title).equals(((Map<String, Object>) list.getAdapter().getItem(i)).get("TITLE"))) list.setSelection(i);
        }
        PremiumJobsTest.frames(activity);
        // The tap lands on the view that shows the title on screen, not on an adapter position.
        PremiumJobsTest.tap(WardrobeFixture.shown(activity, activity.getString(title)));
    }

    ContentModerationActivity openModeration() {
        tapShown(R.string.menu_content_moderation);
        // The intent that the moderation row started builds the screen, and frames lay it out so
        // its views can be tapped.
        ContentModerationActivity moderation = Robolectric.buildActivity(ContentModerationActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PremiumJobsTest.frames(moderation);
        return moderation;
    }

    @Test
    public void aWordHiddenInContentModerationHidesItsSkinsFromTheRecentFeed() throws Exception {
        String maker = Server.user(Server.name("maker"));
        String tag = Server.name("moderated");
        // Server.name is used for both the user and the tag, so these skins can be picked out from
        // the ones other tests create.
        Thread.sleep(1100); // newer than the other tests' skins: the server keeps times in seconds
        // Two skins share the tag, and each title has one word that a keyword can hide.
        Server.skin(maker, tag + " black cat");
        Server.skin(maker, tag + " brown dog");
        // A word typed and the screen left through the toolbar's up button: nothing is kept.
        ContentModerationActivity moderation = openModeration();
        ((EditText) moderation.findViewById(R.id.edit_custom_keywords)).setText("dog");
        Toolbar toolbar = moderation.findViewById(R.id.toolbar);
        // The up button is the toolbar's first child when that child is an ImageButton; otherwise
        // the toolbar itself is tapped.
        PremiumJobsTest.tap(toolbar.getChildAt(0) instanceof ImageButton ? toolbar.getChildAt(0) : toolbar);
        assertTrue(moderation.isFinishing());
        // Leaving through up must not store the typed word.
        assertFalse(activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).contains("PREF_MODERATION_CUSTOM_KEYWORD"));

        // Typed again and saved from the toolbar's menu.
        moderation = openModeration();
        ((EditText) moderation.findViewById(R.id.edit_custom_keywords)).setText("CAT");
        // The toolbar's overflow button is found by its "More options" description and tapped
        // where it shows.
        PremiumJobsTest.tap(WardrobeFixture.shown(moderation, "More options"));
        // The overflow menu opens in a window of its own, so every window is searched, and only a
        // send item that is actually shown gets tapped.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> send = new ArrayList<>();
            window.findViewsWithText(send, "Action send", View.FIND_VIEWS_WITH_TEXT);
            if (!send.isEmpty() && send.get(0).isShown()) PremiumJobsTest.tap(send.get(0));
        }
        assertTrue(moderation.isFinishing());

        // The community tab's recent feed, on the screen, leaves out the skin whose title has the word.
        PremiumJobsTest.tap(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_tabs)).getChildAt(0)).getChildAt(2));
        PremiumJobsTest.frames(activity);
        PremiumJobsTest.tap(WardrobeFixture.shown(activity, activity.getString(R.string.recent_tab)));
        PremiumJobsTest.frames(activity);
        GridView recent = null;
        // Pager pages that are not on screen keep views too. The page whose left edge sits at x 0
        // in the window is the one showing, and its grid is taken.
        for (Fragment page : WardrobeFixture.fragment(activity, CommunityTabsFragment.class).getChildFragmentManager().getFragments()) {
            int[] at = new int[2];
            if (page.getView() != null) page.getView().getLocationInWindow(at);
            if (page.getView() != null && at[0] == 0) recent = page.getView().findViewById(R.id.grid_view);
        }
        // The feed loads from the server, so frames are drawn up to 50 times, 50 ms apart, until a
        // tagged title appears.
        for (int i = 0; i < 50 && titles(recent, tag).isEmpty(); i++) {
            Thread.sleep(50);
            PremiumJobsTest.frames(activity);
        }
        // Only the dog skin remains: "CAT" hides the cat, and the "dog" typed first was discarded
        // when the screen was left through up.
        assertEquals(List.of(tag + " brown dog"), titles(recent, tag));
    }

    /** The titles shown in the grid's cells that start with the tag. */
    static List<String> titles(GridView grid, String tag) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the tag, ignoring case, so the start of the
        // title is not checked.
        grid.findViewsWithText(found, tag, View.FIND_VIEWS_WITH_TEXT);
        List<String> titles = new ArrayList<>();
        // Only shown cells count, so views that are laid out but hidden do not add titles; every
        // match is cast to TextView.
        for (View cell : found) if (cell.isShown()) titles.add(((TextView) cell).getText().toString());
        return titles;
    }

    @Test
    public void newsOpensTheNewsPage() {
        tap(R.string.menu_latest_news);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity.class.getName(), next.getComponent().getClassName());
        // The page title comes from the "WEBVIEW_TITLE" extra, which must be the latest-news
        // string.
        assertEquals(activity.getString(R.string.more_menu_latest_news), next.getStringExtra("WEBVIEW_TITLE"));
        // The page is the app's own site, which the app loads as it is (no backend.url rewrite).
        com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity page = Robolectric.buildActivity(com.dalsabex.pelnedex.webview.LoadSkinWebviewActivity.class, next).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The URL is read from the WebView's shadow, which records the last URL loaded.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://webapp.example/"));
        // The toolbar's up button, tapped where it shows, closes the page.
        PremiumJobsTest.frames(page);
        Toolbar toolbar = page.findViewById(R.id.toolbar2);
        // Same up-button lookup as the moderation screen, on this page's toolbar2.
        PremiumJobsTest.tap(toolbar.getChildAt(0) instanceof ImageButton ? toolbar.getChildAt(0) : toolbar);
        assertTrue(page.isFinishing());
    }

    @Test
    public void contactUsStartsAFeedbackEmail() {
        tap(R.string.menu_contact_us);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A mailto: view intent lets the device pick the e-mail app.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("mailto", next.getData().getScheme());
    }

    @Test
    public void theVersionRowAtTheEndShowsTheVersionTheAppReports() {
        PremiumJobsTest.frames(activity);
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = settings.getView().findViewById(R.id.list);
        // Selecting the last position of the wrapped list lays out the version row at the end, so
        // it can be checked as shown.
        list.getWrappedList().setSelection(list.getWrappedList().getCount() - 1);
        PremiumJobsTest.frames(activity);
        // The version the feedback e-mail, the user agent and the Play Integrity check name.
        assertEquals("6.5.26 (256)", ((TextView) WardrobeFixture.assertShown(settings.getView().findViewById(R.id.appVersionTextView))).getText().toString());
    }

    @Test
    public void restorePurchaseRestoresNothingWhileUnpaid() throws Exception {
        tap(R.string.menu_restore_purchase);
        // Waits until an AlertDialog shows or any toast appears, at most 200 rounds of 25 ms.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
                && org.robolectric.shadows.ShadowToast.getLatestToast() == null; i++) {
            idle();
            Thread.sleep(25);
        }
        // The restore reports success even though the account has no purchase.
        assertEquals("Success to restore purchase.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The success message does not grant premium.
        assertFalse(app.util.PurchaseManager.getInstance().hasPremium());
    }

    @Test
    public void theAdsRowOpensThePaywallAndTheUserStaysUnpaid() {
        PremiumJobsTest.frames(activity);
        // Unlike tap(), this taps the ads row where it shows on screen.
        PremiumJobsTest.tap(WardrobeFixture.shown(activity, activity.getString(R.string.menu_ads)));
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), offer.getComponent().getClassName());
        SubscriptionActivity paywall = Robolectric.buildActivity(SubscriptionActivity.class, offer).setup().get();
        PremiumJobsTest.frames(paywall);
        assertEquals("Subscribe", ((TextView) WardrobeFixture.assertShown(paywall.findViewById(R.id.purchase_button))).getText().toString());
        // Ads remain allowed after the paywall opens, since nothing was bought.
        assertTrue(activity.isAdsAllowed()); // the user stays unpaid
    }

    void logIn(String userId) throws Exception {
        // Server.sessionOnThisApp runs before the session is set.
        Server.sessionOnThisApp();
        UserSession.getInstance().setUserSession(userId);
        JSONObject info = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data");
        // The provider is stored as "email"; deactivateChecks overwrites it to test other
        // providers.
        activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", "email")
                .putString("PREF_COMMUNITY_USER_INFO", info.toString()).commit();
        // reloadItems rebuilds the rows from the stored login, so rows that tests tap after
        // logging in can be found by tapRow.
        settings.reloadItems();
        idle();
    }

    static AlertDialog awaitMessage() throws InterruptedException {
        // Polls up to 200 times, 25 ms apart, for a showing AlertDialog.
        for (int i = 0; i < 200; i++) {
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) break;
            idle();
            Thread.sleep(25);
        }
        // After the wait, the latest dialog is returned whatever it is; a dialog of another type
        // there fails the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message shown, which the user then closes with OK. */
    static String messageShown() throws InterruptedException {
        AlertDialog message = awaitMessage();
        // The text is read before OK closes the dialog.
        String text = shadowOf(message).getMessage().toString();
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return text;
    }

    @Test
    public void changePasswordChecksTheOldPasswordAndTheNewOneLogsIn() throws Exception {
        String userId = Server.user(null);
        String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
        logIn(userId);
        tap(R.string.menu_change_password);
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.newPasswordField)).setText("pw2");
        ((EditText) form.findViewById(R.id.confirmPasswordField)).setText("pw2");
        // A wrong old password is refused with the server's message; the form stays.
        ((EditText) form.findViewById(R.id.oldPasswordField)).setText("wrong");
        form.findViewById(R.id.saveChangesButton).performClick();
        // "Wrong password." is the text the server sends back, shown as is.
        assertEquals("Wrong password.", messageShown());
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.oldPasswordField)).setText("pw");
        form.findViewById(R.id.saveChangesButton).performClick();
        // A correct old password shows the app's own success string and closes the form.
        assertEquals(activity.getString(R.string.password_changed_message), messageShown());
        assertFalse(form.isShowing());

        // Logged out, the login form refuses the old password and takes the new one.
        tap(R.string.menu_logout);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout finishes asynchronously, so the test polls until the session is gone.
        AccountJobsTest.await(() -> !UserSession.getInstance().isLoggedIn());
        tap(R.string.menu_login);
        LoginFragment login = WardrobeFixture.fragment(activity, LoginFragment.class);
        // The secondary button switches the login page to its e-mail form.
        login.getView().findViewById(R.id.btnSecondaryAction).performClick();
        ((EditText) login.getView().findViewById(R.id.email_text)).setText(email);
        ((EditText) login.getView().findViewById(R.id.password_text)).setText("pw");
        login.getView().findViewById(R.id.submit).performClick();
        assertEquals("Wrong password.", messageShown());
        ((EditText) login.getView().findViewById(R.id.password_text)).setText("pw2");
        login.getView().findViewById(R.id.submit).performClick();
        // An accepted login removes the login fragment, which ends the wait.
        AccountJobsTest.await(() -> !login.isAdded());
        assertEquals(userId, UserSession.getInstance().getCurrentUserId());
    }

    /** The user asks to deactivate, confirms, and answers the provider's check with that password or token; returns the message shown. */
    String deactivateAs(String provider, String answer) throws Exception {
        tap(R.string.menu_deactivate_account);
        // The first dialog only asks for confirmation; the provider's check comes after it.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        idle();
        if (provider.equals("email")) {
            MaterialDialog password = (MaterialDialog) ShadowDialog.getLatestDialog();
            // E-mail accounts answer with their password in the dialog's text field.
            password.getInputEditText().setText(answer);
            password.getActionButton(DialogAction.POSITIVE).performClick();
        } else if (provider.equals("facebook")) {
            // The test answers the login request as Facebook.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("user_id", "f").putExtra("access_token", answer));
        } else {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            GoogleLoginWebviewActivity page = Robolectric.buildActivity(GoogleLoginWebviewActivity.class, request).setup().get();
            WebView web = page.findViewById(R.id.webView);
            // The Google page redirects with the id token.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app-login.example/done?id_token=" + answer);
            assertTrue(page.isFinishing());
            // The page's result is handed to the activity as if the page had returned.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        }
        // All three paths end with the server's answer in a message that OK closes.
        return messageShown();
    }

    /** A user logged in through that provider: credentials not the account's are refused and the user stays logged in; its own deactivate it, and OK logs out. */
    void deactivateChecks(String provider, String userId, String wrong, String right) throws Exception {
        logIn(userId);
        // logIn stored "email", so the provider is overwritten after it, and the deactivate flow
        // reads this value.
        activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_LOGIN_PROVIDER", provider).commit();
        // A refused check must leave the user logged in, which is checked right after.
        assertEquals("The credentials are not this account's.", deactivateAs(provider, wrong));
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.account_deactivated_message), deactivateAs(provider, right));
        // OK on the success message starts the logout, which is awaited.
        AccountJobsTest.await(() -> !UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void deactivateChecksThePassword() throws Exception {
        deactivateChecks("email", Server.user(null), "wrong", "pw");
    }

    @Test
    public void deactivateChecksTheFacebookToken() throws Exception {
        // nanoTime makes the token and the id differ on every run, so an earlier account cannot be
        // matched.
        String token = "fb-token" + System.nanoTime();
        // Posting an id with an access token to /user/session gives back the account's userid.
        String userId = Server.api("POST", "/user/session", null, new JSONObject().put("userid", "f" + System.nanoTime()).put("access_token", token))
                .getJSONObject("data").getString("userid");
        deactivateChecks("facebook", userId, "fb-token-of-another", token);
    }

    @Test
    public void deactivateChecksTheGoogleAccount() throws Exception {
        String google = "g" + System.nanoTime();
        // The session is made from an id token built by Server.googleIdToken for this account's
        // name.
        String userId = Server.api("POST", "/user/session", null, new JSONObject().put("id_token", Server.googleIdToken(google)))
                .getJSONObject("data").getString("userid");
        // Prefixing "another" gives a valid token for a different account, which the check must
        // refuse.
        deactivateChecks("google", userId, Server.googleIdToken("another" + google), Server.googleIdToken(google));
    }

    @Test
    public void consentFormInTheEeaStoresTheChoice() {
        ConsentInformation consent = ConsentInformation.getInstance(activity);
        // The debug EEA geography makes the consent row apply, and reloadItems rebuilds the list
        // so the row can be tapped.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        try {
            settings.reloadItems();
            idle();
            tap(R.string.menu_consent);
            android.app.Dialog form = ShadowDialog.getLatestDialog();
            // The consent dialog's content view holds the WebView as its first child.
            WebView page = (WebView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(NetworkManager.instance().getAdMobConsent(), shadowOf(page).getLastLoadedUrl());
            // The page answers through a consent:// link.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "consent://choice?action=dismiss&status=non_personalized"));
            assertFalse(form.isShowing());
            assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
            assertTrue(ConsentManager.instance().isNonPersonalized());
        } finally {
            consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
            consent.setConsentStatus(ConsentStatus.UNKNOWN);
        }
    }
}
