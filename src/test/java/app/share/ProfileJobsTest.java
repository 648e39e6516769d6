/*
 * Robolectric tests of CommunityActivity's profile screens against the backend. Each test sets a
 * fixed ANDROID_ID and creates new users whose names carry a nanoTime suffix. top returns the last
 * fragment in the activity's fragment manager, which the tests treat as the screen on top after
 * each step. The tests cover three cases: following a user raises that user's follower count and
 * lists the follower; an edit made from settings saves the name, bio and avatar; a taken name
 * refuses the whole edit. logOut runs after each test, letting pending requests finish and then
 * clearing the session.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.login.AccountJobsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.galtavik.SettingsFragment;
import app.galtavik.SettingsJobsTest;
import app.galtavik.WardrobeFragment;
import app.feed.WardrobePagesTest;
import app.testing.WardrobeFixture;

import app.login.AccountJobsTest;
import app.login.Server;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Another user's profile in CommunityActivity: counts, follow, and the followers list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Pending requests are finished before the session is cleared, so each test starts logged out
     * and without a late answer pending.
     */
    @After
    public void logOut() throws InterruptedException {
        // a request still on its way answers in this test, not in the next one's start
        new app.community.CommunityJobsTest().finishRequests();
        UserSession.getInstance().setUserSession(null);
    }

    static Fragment top(CommunityActivity activity) {
        java.util.List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        // The newest fragment is the last in the list. An empty list would throw
        // IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    @Test
    public void followingAUserCountsAndListsTheFollower() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Server.sessionOnThisApp();
        // nanoTime % 100000 gives a suffix from 0 to 99999. For example, a nanoTime ending in
        // 1234567 gives "artist34567", so repeated runs mostly use new names.
        String artistName = "artist" + System.nanoTime() % 100000;
        String artist = Server.user(artistName);
        Server.skin(artist, "Red");
        String fanName = "fan" + System.nanoTime() % 100000;
        String fan = Server.user(fanName);
        // The fan is the logged-in user, so the follow below is made by the fan.
        UserSession.getInstance().setUserSession(fan);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE").putExtra("EXTRA_USER_ID", artist).putExtra("EXTRA_USER_NAME", artistName);
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        UserProfileFragment profile = (UserProfileFragment) top(activity);
        TextView skins = profile.getView().findViewById(R.id.profile_skins_count);
        TextView followers = profile.getView().findViewById(R.id.profile_followers_count);
        // The skin count reaches "1" for the one skin made above, while followers is still "0".
        await(() -> "1".equals(skins.getText().toString()));
        assertEquals("0", followers.getText().toString());

        profile.getView().findViewById(R.id.follow_button).performClick();
        // The follow button's tag turns to Boolean.TRUE once the follow finishes. The backend
        // count is then read directly to confirm it.
        await(() -> Boolean.TRUE.equals(profile.getView().findViewById(R.id.follow_button).getTag()));
        assertEquals(1, Server.api("GET", "/user/" + artist, null, null).getJSONObject("data").getJSONObject("counts").getInt("followers"));

        followers.performClick();
        // Idling the looper lets the fragment transaction started by the click run, so top returns
        // the new list.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = top(activity);
        assertTrue(list instanceof UserListFragment);
        ListView users = list.getView().findViewById(R.id.userListView);
        // The wait needs rows beyond the header and footer views. The first data row sits at the
        // index equal to the header count.
        await(() -> users.getAdapter() != null && users.getAdapter().getCount() > users.getHeaderViewsCount() + users.getFooterViewsCount());
        assertEquals(fanName, ((Map) users.getAdapter().getItem(users.getHeaderViewsCount())).get("USERNAME"));
    }

    @Test
    public void editProfileFromSettingsSavesNameBioAndAnAvatarThatTheProfileShows() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Server.sessionOnThisApp();
        String before = "before" + System.nanoTime() % 100000;
        String me = Server.user(before);
        Server.skin(me, "Worn");
        UserSession.getInstance().setUserSession(me);
        // What the app keeps of the logged-in user.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_USER_NAME", before)
                .putString("PREF_COMMUNITY_USER_INFO", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").toString()).commit();
        // A magenta 64-pixel skin titled "Face" is put in the wardrobe so the avatar grid has a
        // face to offer.
        WardrobeFixture.openDatabase().insertWardrobeItem(WardrobeFixture.skin("Face", 0, Color.MAGENTA, 64));
        // Another test's application may hold the other version's handle on its own data folder.
        WardrobeFixture.closeDatabaseManager();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsJobsTest.tapRow(WardrobeFixture.fragment(main, SettingsFragment.class), main.getString(R.string.menu_edit_profile));
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditProfileFragment edit = (EditProfileFragment) top(activity);
        String name = "after" + System.nanoTime() % 100000;
        ((android.widget.EditText) edit.getView().findViewById(R.id.et_username)).setText(name);
        ((android.widget.EditText) edit.getView().findViewById(R.id.et_bio)).setText("I paint skins");
        // The avatar: the face of a wardrobe skin.
        edit.getView().findViewById(R.id.edit_profile_edit_avatar).performClick();
        ListView from = ShadowDialog.getLatestDialog().findViewById(R.id.list_avatar_from);
        // The first source in the avatar dialog leads to the grid of wardrobe faces, and the first
        // face is picked.
        from.performItemClick(null, 0, 0);
        GridView faces = edit.getView().findViewById(R.id.grid_items);
        faces.performItemClick(null, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The activity finishes only once the save completes, so the backend can be read right
        // after.
        await(activity::isFinishing);
        JSONObject saved = Server.api("GET", "/user/" + me, null, null).getJSONObject("data");
        assertEquals(name, saved.getString("username"));
        assertEquals("I paint skins", saved.getString("bio"));
        // The wardrobe's shared page, which asks for the user's skins by the name the app keeps, still lists them under the new name.
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View wardrobe = WardrobeFixture.fragment(main, WardrobeFragment.class).getView();
        ((SmartTabLayout) wardrobe.findViewById(R.id.viewpagertab)).getTabAt(1).performClick();
        GridView shared = ((FragmentPagerItemAdapter) ((ViewPager) wardrobe.findViewById(R.id.viewpager)).getAdapter()).getPage(1).getView().findViewById(R.id.skinGrid);
        await(() -> WardrobePagesTest.rows(shared).length() > 0);
        // The one skin made for this user, "Worn", is still listed after the rename.
        assertEquals("Worn;", WardrobePagesTest.rows(shared));

        // The profile shows the new avatar: its picture comes from where the upload put it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE").putExtra("EXTRA_USER_ID", me);
        // The profile is opened with the user id only. The wait below shows that it fetched the
        // saved avatar URL into Fresco's disk cache.
        Robolectric.buildActivity(CommunityActivity.class, intent).setup();
        Uri avatar = Uri.parse(saved.getJSONObject("avatar").getString("url"));
        await(() -> Fresco.getImagePipeline().isInDiskCacheSync(avatar));
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void aTakenNameRefusesTheWholeEdit() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String taken = Server.name("taken");
        Server.user(taken);
        String me = Server.user(Server.name("mine"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user logs in by email with password "pw" through the UI, so the edit goes out under
        // that session.
        AccountJobsTest.logInByEmail(main, Server.api("GET", "/user/" + me, me, null).getJSONObject("data").getString("email"), "pw");
        AccountJobsTest.tapSettingsRow(main, R.string.menu_edit_profile);
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AccountJobsTest.frames(activity);
        ((android.widget.EditText) activity.findViewById(R.id.et_bio)).setText("I paint skins");
        ((android.widget.EditText) activity.findViewById(R.id.et_username)).setText(taken);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Saving with a taken name must raise an AlertDialog with the server's message.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertEquals("The username is already taken.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // The bio set in the same edit is still empty on the backend and the activity stays open,
        // so no part of the edit was applied.
        assertEquals("", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").optString("bio"));
    }
}
