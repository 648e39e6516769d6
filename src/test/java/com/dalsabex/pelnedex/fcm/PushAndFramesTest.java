/*
 * Checks two services. A new messaging token given to MyFirebaseMessagingService must end up as
 * registration_token on the logged-in user's server record, and a delivered message must be
 * handled without throwing. FrameManager must give a SimpleDraweeView a controller for a frame
 * name it has and clear the controller for a name it lacks. The @After hook clears the UserSession
 * singleton so a login made here does not carry into other tests.
 */
package com.dalsabex.pelnedex.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import app.frames.FrameManager;
import app.frames.FrameSize;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.Server;

@RunWith(RobolectricTestRunner.class)
public class PushAndFramesTest {

    @After
    public void logOut() {
        // UserSession is a process-wide singleton; setting null logs out after every test.
        UserSession.getInstance().setUserSession(null);
    }

    @Test
    public void aNewTokenIsSentToTheServerAndAMessageArrives() throws Exception {
        // A fixed device id is put in secure settings before MainActivity starts, so everything
        // that reads ANDROID_ID during setup gets a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.buildActivity(MainActivity.class).setup();
        String userId = Server.user(null);
        // The session must hold this user before onNewToken, since the token is stored on the
        // logged-in user's record that the loop below reads.
        UserSession.getInstance().setUserSession(userId);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-42");
        String stored = null;
        // The token is sent without blocking the caller, so the test polls: up to 200 rounds of
        // idling the main looper and sleeping 25 ms, about 5 s, stopping as soon as the field
        // appears.
        for (int i = 0; i < 200 && stored == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            // optString with a null fallback keeps stored null while the field is absent, which
            // keeps the loop going.
            stored = Server.api("GET", "/user/" + userId, userId, null).getJSONObject("data").optString("registration_token", null);
        }
        assertEquals("token-42", stored);
        // No assertion follows, so this part fails only if onMessageReceived throws for a "news"
        // message with a notification.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("type", "news"), new RemoteMessage.Notification("Hi", "News")));
    }

    @Test
    public void framesComeFromTheAssetsAndAnUnknownOneClears() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SimpleDraweeView view = new SimpleDraweeView(activity);
        // A frame name the manager has must leave a controller on the view.
        FrameManager.getInstance().showFrame("com.dalsabex.skinseedforminecraftfree.frame12", view, FrameSize.SMALL_150);
        DraweeController controller = view.getController();
        assertEquals(true, controller != null);
        // A frame name it lacks must leave the view with no controller, not the previous frame's.
        FrameManager.getInstance().showFrame("com.dalsabex.skinseedforminecraftfree.frame99", view, FrameSize.SMALL_150);
        assertNull(view.getController());
    }
}
