/*
 * Checks NetworkManager's skin searches and user update against the same backend the UserSession
 * tests use, borrowing UserSessionTest's sign-up, share and call helpers. Each test logs a fresh
 * user in through UserSession and then asks NetworkManager. Its answers come through
 * NetworkManager's own listener, which call adapts so the shared waiting loop can collect them.
 * logOut clears the user on both singletons after each test, so no test starts logged in.
 */
package com.dalsabex.pelnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The other version's NetworkManager lists what UserSession shared, on the same backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Before
    public void deviceHasAnId() {
        // Gives the device a fixed ANDROID_ID before each test, since Robolectric's secure
        // settings begin without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void logOut() {
        UserSession.getInstance().setUserSession(null);
        // NetworkManager keeps a user id of its own, apart from UserSession's, so it is cleared on
        // its own line.
        NetworkManager.instance().LoginSetUserId(null);
    }

    private static UserSessionTest.Reply call(java.util.function.Consumer<NetworkManager.OnCompleteListener> request) throws InterruptedException {
        // The lambda forwards each NetworkManager answer, with its success flag and JSON
        // unchanged, to the UserSession callback that UserSessionTest.call waits on.
        return UserSessionTest.call(cb -> request.accept((success, json) -> cb.onResult(success, json)));
    }

    @Test
    public void hashtagAndKeywordListsHoldTheSharedSkin() throws Exception {
        UserSession session = UserSession.getInstance();
        UserSessionTest.signUpAndLogin(session);
        // The clock makes the tag unique to this run, so skins shared by other tests do not match
        // it and exactly one result can be expected.
        String tag = "tag" + System.nanoTime();
        // The "#" before the tag in the title is what files the skin under that hashtag.
        String skinId = UserSessionTest.sharePng(session, Color.GREEN, "Green " + tag + " #" + tag);
        NetworkManager net = NetworkManager.instance();

        // Exactly one skin, the one just shared, must come back under data for the hashtag.
        UserSessionTest.Reply tagged = call(cb -> net.GetCommunitySkins(null, tag, NetworkManager.COMM_TYPE.HASHTAG, 0, null, cb));
        assertTrue(tagged.success);
        JSONArray list = tagged.json.getJSONArray("data");
        assertEquals(1, list.length());
        assertEquals(skinId, list.getJSONObject(0).getString("id"));

        // Searching the same tag as a keyword over skins must also put the shared skin first.
        UserSessionTest.Reply found = call(cb -> net.GetCommunitySkinsWithKeyword(null, null, tag, 0, NetworkManager.COMM_SEARCH_TYPE.SKIN, 0, cb));
        assertTrue(found.success);
        assertEquals(skinId, found.json.getJSONArray("data").getJSONObject(0).getString("id"));
    }

    @Test
    public void notificationSettingsReachTheLoggedInUser() throws Exception {
        String userId = UserSessionTest.signUpAndLogin(UserSession.getInstance());
        NetworkManager net = NetworkManager.instance();
        // Hands NetworkManager the id from the login, which the update's answer must echo back.
        net.LoginSetUserId(userId);

        java.util.HashMap data = new java.util.HashMap();
        // One setting, keyed by its dotted path, is set to false.
        data.put("settings.notifications.likes", false);
        UserSessionTest.Reply updated = call(cb -> net.UpdateUser(null, null, null, data, -1, null, null, cb));
        // The answer's JSON goes in the failure message, so a refused update shows what the
        // backend said.
        assertTrue(String.valueOf(updated.json), updated.success);
        assertEquals(userId, updated.json.getJSONObject("data").getString("userid"));
    }
}
