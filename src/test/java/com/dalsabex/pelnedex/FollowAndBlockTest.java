package com.dalsabex.pelnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.login.Server;

import com.dalsabex.pelnedex.viewer.UserProfileFragment;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Another user's profile inside MainActivity: follow from the bar, block from the options. */
@RunWith(RobolectricTestRunner.class)
public class FollowAndBlockTest {

    @After
    public void logOut() {
        UserSession.getInstance().setUserSession(null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static JSONObject seenBy(String me, String user) throws Exception {
        return Server.api("GET", "/user/" + user, me, null).getJSONObject("data");
    }

    @Test
    public void followThenBlockAnotherUser() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Server.sessionOnThisApp();
        String name = "painter" + System.nanoTime() % 100000;
        String painter = Server.user(name);
        Server.skin(painter, "Yellow");
        String myName = "viewer" + System.nanoTime() % 100000;
        String me = Server.user(myName);
        // As a login leaves it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", 0).edit().putString("PREF_COMMUNITY_USER_NAME", myName).commit();
        UserSession.getInstance().setUserSession(me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserProfileFragment profile = UserProfileFragment.newInstance(painter, name);
        profile.getArguments().putInt("ROOT_TAB_IDX", activity.getCurrentTabIndex());
        activity.pushFragment(profile);
        TextView label = activity.findViewById(R.id.followButtonLabel);
        await(() -> profile.getArguments().containsKey("USER_DATA"));
        assertEquals(activity.getString(R.string.followLabel), label.getText().toString());

        activity.findViewById(R.id.follow_button_container).performClick();
        await(() -> activity.getString(R.string.followingLabel).equals(label.getText().toString()));
        assertTrue(seenBy(me, painter).getBoolean("followed_by_me"));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile_options));
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2); // following, followers, block, report
        await(() -> {
            try {
                return seenBy(me, painter).getBoolean("blocked_by_me");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
