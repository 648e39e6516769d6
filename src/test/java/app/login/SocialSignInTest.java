package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.MigrateActivity;
import com.dalsabex.pelnedex.webview.GoogleLoginWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Google and Facebook sign-in from the login tab: their stand-ins refuse, the web sign-in page's token logs in. */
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
    public void facebookIsRefusedAndGoogleSignsInWithTheWebPagesToken() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginFragment login = AccountJobsTest.openLogin(activity);
        login.getView().findViewById(R.id.btn_facebook_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UserSession.getInstance().getCurrentUserId());
        assertTrue(login.isAdded());

        // Without Play Services the Google button opens the web sign-in page; its redirect carries the token.
        login.getView().findViewById(R.id.btn_google_login).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        GoogleLoginWebviewActivity page = Robolectric.buildActivity(GoogleLoginWebviewActivity.class, web).setup().get();
        WebView view = page.findViewById(ResourceIds.webView);
        String token = "tok" + System.nanoTime();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://app-login.example/done?id_token=" + token);
        assertTrue(page.isFinishing());
        shadowOf(activity).receiveResult(web, Activity.RESULT_OK, shadowOf(page).getResultIntent());

        // A new Google account must accept the agreement first.
        AccountJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok_button) != null);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.alert_ok_button).performClick();
        AccountJobsTest.await(() -> UserSession.getInstance().getCurrentUserId() != null);
        String id = UserSession.getInstance().getCurrentUserId();
        assertEquals("google", Server.api("GET", "/user/" + id, id, null).getJSONObject("data").getString("provider"));
    }

    @Test
    public void migrateKeepsTheEmailAccountWhenGoogleAndFacebookRefuse() throws Exception {
        String me = Server.user(null);
        UserSession.getInstance().setUserSession(me);
        MigrateActivity screen = Robolectric.buildActivity(MigrateActivity.class).setup().get();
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
