/*
 * Drives the login page inside MainActivity under Robolectric, against the backend that Server
 * talks to. Each test makes a fresh e-mail account with Server.user, reads its e-mail back, opens
 * the page through AccountJobsTest helpers and then works its views. The first test checks which
 * rows show, follows the terms link and submits a wrong password. The second logs in with the
 * keyboard's action key. Both set the device's ANDROID_ID before building the activity, and logOut
 * clears the shared UserSession after each test.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.editor.HsvPickerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The login page of the launcher's login tab shows its buttons and, on "log in", the e-mail form. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

    @After
    public void logOut() {
        // UserSession is reached through getInstance and outlives a single test, so a login left
        // in place here would carry into the next test.
        UserSession.getInstance().setUserSession(null);
    }

    /**
     * Finds the view by id in the fragment's view and passes it through
     * WardrobeFixture.assertShown, returning it so callers can cast it.
     */
    private static View shown(LoginFragment login, int id) {
        return WardrobeFixture.assertShown(login.getView().findViewById(id));
    }

    @Test
    public void theLoginPageShowsItsButtonsAndTheEmailFormRefusesAWrongPassword() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String userId = Server.user(null);
        String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = AccountJobsTest.openLogin(activity);
        // Runs the work queued on the main looper so the page is laid out before its views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        shown(login, R.id.btn_google_login);
        shown(login, R.id.btn_facebook_login);
        shown(login, R.id.txtForgot);
        // Only the row that LoginFragment hides, the e-mail sign-up's, is gone.
        assertFalse(login.getView().findViewById(R.id.btnPrimaryAction).isShown());
        TextView logIn = (TextView) shown(login, R.id.btnSecondaryAction);
        assertEquals(activity.getString(R.string.log_in), logIn.getText().toString());
        assertFalse(login.getView().findViewById(R.id.emailPanel).isShown());
        // The agreement line names the terms, with no placeholder left, and a tap on them opens them.
        AccountJobsTest.frames(activity);
        TextView agreement = (TextView) shown(login, R.id.txt_login_agreement);
        assertFalse(agreement.getText().toString().contains("%"));
        android.text.Layout lines = agreement.getLayout();
        // Two characters into the terms text, so the tap lands inside the link rather than on its
        // first edge.
        int at = agreement.getText().toString().indexOf(activity.getString(R.string.terms_of_service)) + 2;
        // The tap point is the offset's horizontal position and two pixels above its line's
        // baseline, both shifted by the view's padding into view coordinates.
        HsvPickerTest.tap(agreement, lines.getPrimaryHorizontal(at) + agreement.getTotalPaddingLeft(),
                lines.getLineBaseline(lines.getLineForOffset(at)) - 2 + agreement.getTotalPaddingTop());
        assertEquals(AppConfig.PELNEDEX_TOS_URL, shadowOf(activity).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));

        logIn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.getView().findViewById(R.id.loginPanel).isShown());
        ((EditText) shown(login, R.id.email_text)).setText(email);
        assertFalse(login.getView().findViewById(R.id.confirm_text).isShown());
        // A wrong password is refused with a message.
        ((EditText) shown(login, R.id.password_text)).setText("wrong");
        // Kept so that the wait below needs a new dialog, not one that was already open.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        shown(login, R.id.submit).performClick();
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // With no current user id, the refused password has left the session logged out.
        assertNull(UserSession.getInstance().getCurrentUserId());
    }

    @Test
    public void theKeyboardsLoginKeyInThePasswordFieldLogsIn() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String userId = Server.user(null);
        String email = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").getString("email");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "pw" is the password that Server.user gives every account it makes.
        LoginFragment login = AccountJobsTest.fillEmailLogin(activity, email, "pw");
        shown(login, R.id.email_text);
        EditText password = (EditText) shown(login, R.id.password_text);
        // The keyboard's action key, which the field labels "Login".
        assertEquals("Login", password.getImeActionLabel().toString());
        // Sends the field's own IME action id, as pressing that key would.
        password.onEditorAction(password.getImeActionId());
        // Waits until the login page is no longer added, then checks that the session holds the
        // new account's id.
        AccountJobsTest.await(() -> !login.isAdded());
        assertEquals(userId, UserSession.getInstance().getCurrentUserId());
    }
}
