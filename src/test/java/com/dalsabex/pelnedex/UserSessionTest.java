/*
 * Drives UserSession's sign-up, login, sharing, likes, comments, follows and image upload against
 * the backend. It also provides static helpers (call, signUpAndLogin, sharePng) that
 * NetworkManagerTest reuses. Each request hands UserSession a callback that records the answer in
 * a Reply. call then idles the main looper until the answer lands. Fresh users are made from
 * clock-based e-mail addresses so repeated runs do not collide, and logOut clears the session
 * after each test.
 */
package com.dalsabex.pelnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UserSession against the backend stand-in that BackendListener started for this JVM. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    /**
     * Holds one callback's answer. The fields are volatile so that values written by the callback
     * are seen by the polling loop.
     */
    static class Reply {
        volatile boolean done, success;
        volatile JSONObject json;
    }

    @After
    public void logOut() {
        // The user id is also cached in a static field, which outlives the test.
        UserSession.getInstance().setUserSession(null);
    }

    /** Runs one client call and the main looper until its callback arrives. */
    static Reply call(Consumer<UserSession.ApiCallback> request) throws InterruptedException {
        Reply r = new Reply();
        // success and json are written before done, so once the loop sees done both are already
        // visible.
        request.accept((success, json) -> {
            r.success = success;
            r.json = json;
            r.done = true;
        });
        // Polls at most 400 times, idling the looper and sleeping 25 ms between tries. That gives
        // a call about 10 seconds (400 × 25 ms) to answer.
        for (int i = 0; i < 400 && !r.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!r.done) Thread.sleep(25);
        }
        // A call that never answered fails here, instead of returning a Reply with nothing in it.
        assertTrue("no answer", r.done);
        return r;
    }

    @Before
    public void deviceHasAnId() {
        // A device always has an ANDROID_ID; Robolectric's starts empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Signs up a new user, logs in as it and returns its id. */
    static String signUpAndLogin(UserSession session) throws Exception {
        // nanoTime makes the address new on every call, so the sign-up below is never refused as
        // taken.
        String email = "user-" + System.nanoTime() + "@example.com";
        // signUp with true creates the account; the same call with false logs in to it.
        Reply up = call(cb -> session.signUp(email, "secret", true, cb));
        assertTrue(up.success);
        Reply in = call(cb -> session.signUp(email, "secret", false, cb));
        assertTrue(in.success);
        String userId = in.json.getJSONObject("data").getString("userid");
        // Creating and logging in must name the same user.
        assertEquals(up.json.getJSONObject("data").getString("userid"), userId);
        // Stores the id in the session, which isLoggedIn and getCurrentUserId then report.
        session.setUserSession(userId);
        return userId;
    }

    /**
     * Writes a 64×64 PNG filled with one colour to the app's files folder, shares it under the
     * title and returns the new skin's id from the answer's data. The file name carries the
     * colour, so shares in different colours use different files.
     */
    static String sharePng(UserSession session, int color, String title) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "share-" + color + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Reply shared = call(cb -> session.shareSkin(file.getPath(), title, "made in a test", false, null, cb));
        // The answer's JSON is the failure message, so a refused share shows the backend's reason.
        assertTrue(String.valueOf(shared.json), shared.success);
        return shared.json.getJSONObject("data").getString("id");
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        UserSession session = UserSession.getInstance();
        String userId = signUpAndLogin(session);
        assertTrue(session.isLoggedIn());
        assertEquals(userId, session.getCurrentUserId());

        String email = "taken-" + System.nanoTime() + "@example.com";
        assertTrue(call(cb -> session.signUp(email, "x", true, cb)).success);
        // A second sign-up with the same address must fail with the message for an address in use.
        Reply again = call(cb -> session.signUp(email, "x", true, cb));
        assertFalse(again.success);
        assertEquals("The e-mail address is already in use.", again.json.getJSONObject("error").getString("message"));
    }

    @Test
    public void wrongPasswordAndUnknownUserAnswerTheErrorShown() throws Exception {
        UserSession session = UserSession.getInstance();
        String email = "known-" + System.nanoTime() + "@example.com";
        assertTrue(call(cb -> session.signUp(email, "secret", true, cb)).success);

        // A login with the wrong password and one for an address with no account each fail with
        // their own message.
        Reply wrong = call(cb -> session.signUp(email, "wrong", false, cb));
        assertFalse(wrong.success);
        assertEquals("Wrong password.", wrong.json.getJSONObject("error").getString("message"));

        Reply unknown = call(cb -> session.signUp("nobody@example.com", "secret", false, cb));
        assertFalse(unknown.success);
        assertEquals("User not found.", unknown.json.getJSONObject("error").getString("message"));
        // Neither failed login may leave the session logged in.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void sharedSkinIsUploadedAndShowsInTheFeeds() throws Exception {
        UserSession session = UserSession.getInstance();
        signUpAndLogin(session);
        String skinId = sharePng(session, Color.RED, "Red knight #knight");

        // The recent list is read with the newest first, so the skin just shared sits at index 0.
        Reply recent = call(cb -> session.getCommunitySkins(null, null, UserSession.ApiSkinType.RECENT, 0, null, cb));
        assertTrue(recent.success);
        JSONObject first = recent.json.getJSONArray("data").getJSONObject(0);
        assertEquals(skinId, first.getString("id"));
        assertEquals("Red knight #knight", first.getString("title"));

        // The "#knight" in the title is what files the skin under the hashtag knight.
        Reply tagged = call(cb -> session.getCommunitySkins(null, "knight", UserSession.ApiSkinType.HASHTAG, 0, null, cb));
        assertEquals(skinId, tagged.json.getJSONArray("data").getJSONObject(0).getString("id"));
    }

    @Test
    public void likeCommentAndFollowReachTheSkinAndItsAuthor() throws Exception {
        UserSession session = UserSession.getInstance();
        String author = signUpAndLogin(session);
        String skinId = sharePng(session, Color.BLUE, "Blue mage");

        // A second sign-up switches the session to a new user, so the like, comment and follow
        // below come from the fan, not the author.
        String fan = signUpAndLogin(session);
        assertTrue(call(cb -> session.likeSkin(fan, skinId, true, cb)).success);
        assertTrue(call(cb -> session.addComment(skinId, "Nice robe", cb)).success);
        assertTrue(call(cb -> session.followUser(author, true, cb)).success);

        JSONObject skin = call(cb -> session.getSkin(skinId, cb)).json.getJSONObject("data");
        // One like and one comment, each counted on the skin; liked_by_me reflects the fan now
        // logged in.
        assertEquals(1, skin.getInt("likes"));
        assertTrue(skin.getBoolean("liked_by_me"));
        assertEquals(1, skin.getInt("comments"));

        JSONArray comments = call(cb -> session.fetchComments(skinId, null, null, 0, cb)).json.getJSONArray("data");
        assertEquals("Nice robe", comments.getJSONObject(0).getString("comment"));
        assertEquals(fan, comments.getJSONObject(0).getJSONObject("user").getString("userid"));

        Reply followers = call(cb -> session.getFollowList(author, UserSession.FollowType.FOLLOWERS, null, cb));
        assertEquals(fan, followers.json.getJSONArray("data").getJSONObject(0).getString("userid"));
        // After the follow, the author's skin comes first in the fan's FEEDS list.
        Reply feed = call(cb -> session.getCommunitySkins(null, null, UserSession.ApiSkinType.FEEDS, 0, null, cb));
        assertEquals(skinId, feed.json.getJSONArray("data").getJSONObject(0).getString("id"));

        // Taking the like back must bring the count down to 0.
        assertTrue(call(cb -> session.likeSkin(fan, skinId, false, cb)).success);
        assertEquals(0, call(cb -> session.getSkin(skinId, cb)).json.getJSONObject("data").getInt("likes"));
    }

    /** Without backend.url the S3 stand-in fails and the fallback upload runs; it refuses a guest, and that answer must come. */
    @Test
    public void aFailedS3UploadAnswersThroughTheFallback() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s3-down.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Keeps the configured address so finally can restore it for later tests; clearing it is
        // what makes the first upload fail.
        String backend = System.getProperty("backend.url");
        System.clearProperty("backend.url");
        try {
            // No user is logged in here, so the fallback refuses. The callback must still arrive,
            // with success false; call fails the test if it does not.
            assertFalse(call(cb -> UserSession.getInstance().uploadImageToS3(file.getPath(), true, cb)).success);
        } finally {
            System.setProperty("backend.url", backend);
        }
    }
}
