/*
 * Drives MainActivity under Robolectric against accounts, skins, follows and likes seeded through
 * Server, then checks both the screens and the server's view of the same data through seenBy. Each
 * test logs in with loggedIn, which stores a user name and session before the activity is built,
 * opens a user's profile with profileFromSearch, and then acts on it, often through the options
 * menu via option. Lookups go through find, which returns null instead of failing, so they can sit
 * inside await conditions until worker results arrive. The session is cleared after every test.
 */
package com.dalsabex.pelnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.login.AccountJobsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.community.CommunityFragment;

import cn.pedant.SweetAlert.SweetAlertDialog;
import app.feed.SkinSearchFragment;
import app.galtavik.SearchFragment;
import app.galtavik.SettingsFragment;
import app.galtavik.SettingsJobsTest;
import app.login.AccountJobsTest;
import app.login.Server;
import app.share.UserListFragment;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.viewer.UserProfileFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Profiles inside MainActivity, another user's found by the search tab: what they show, follow from the bar, the options menu, the liked tab. */
@RunWith(RobolectricTestRunner.class)
public class FollowAndBlockTest {

    @After
    public void logOut() {
        // UserSession is a single instance, so a session left set would make the next test start
        // logged in.
        UserSession.getInstance().setUserSession(null);
    }

    static JSONObject seenBy(String me, String user) throws Exception {
        // Flags such as followed_by_me and blocked_by_me are read as the user me sees them, from
        // the data object of the GET reply.
        return Server.api("GET", "/user/" + user, me, null).getJSONObject("data");
    }

    static AdapterView<?> list(android.view.View root, int id) {
        return root.findViewById(id);
    }

    static ListAdapter items(AdapterView<?> list) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        // List views may hold a wrapping adapter, so the items are read from the wrapped one; a
        // view with no adapter yet gives null, which the await conditions test before counting.
        return a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a;
    }

    /** The launcher, the search tab's users by that name, and the profile of the one found. */
    static UserProfileFragment profileFromSearch(MainActivity activity, String name) throws Exception {
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(3);
        // The search page's fragment and view may not exist right after the switch to page 3, so
        // the field is filled only once both do.
        await(() -> activity.getSupportFragmentManager().getFragments().size() > 0 && find(activity, SearchFragment.class) != null
                && find(activity, SearchFragment.class).getView() != null);
        SearchFragment search = find(activity, SearchFragment.class);
        ((EditText) search.getView().findViewById(ResourceIds.search_field)).setText(name);
        // The search runs first, then the result pager turns to page 2, where usersPage looks for
        // the matches.
        search.getView().findViewById(ResourceIds.search_button).performClick();
        ((ViewPager) search.getView().findViewById(ResourceIds.viewpager)).setCurrentItem(2);
        // The wait ends only when the users list holds exactly one row, the user searched by name.
        await(() -> usersPage(search) != null && items(list(usersPage(search).getView(), ResourceIds.list_view)) != null
                && items(list(usersPage(search).getView(), ResourceIds.list_view)).getCount() == 1);
        AdapterView<?> users = list(usersPage(search).getView(), ResourceIds.list_view);
        // A row view is built from the adapter and the tap goes to its user_name view, which opens
        // the profile.
        items(users).getView(0, null, users).findViewById(ResourceIds.user_name).performClick();
        // The profile counts as loaded once its arguments carry USER_DATA.
        await(() -> find(activity, UserProfileFragment.class) != null && find(activity, UserProfileFragment.class).getArguments().containsKey("USER_DATA"));
        return find(activity, UserProfileFragment.class);
    }

    static SkinSearchFragment usersPage(SearchFragment search) {
        for (androidx.fragment.app.Fragment f : search.getChildFragmentManager().getFragments()) {
            // Child fragments are matched by type and by the page position stored in their
            // arguments; only the one at position 2 is the users page.
            if (f instanceof SkinSearchFragment && FragmentPagerItem.getPosition(f.getArguments()) == 2) return (SkinSearchFragment) f;
        }
        return null;
    }

    static <T extends androidx.fragment.app.Fragment> T find(MainActivity activity, Class<T> type) {
        try {
            // WardrobeFixture.fragment fails with an AssertionError when nothing matches; that
            // becomes null here so callers can poll.
            return WardrobeFixture.fragment(activity, type);
        } catch (AssertionError none) {
            return null;
        }
    }

    /** Opens the profile's options from the bar and picks the one with that label. */
    static void option(MainActivity activity, int label) {
        // The bar item opens the options as an AlertDialog list, read back as the latest dialog
        // shown.
        shadowOf(activity).clickMenuItem(R.id.action_profile_options);
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are compared to the label's text from the top; the label is expected among the
        // options.
        int i = 0;
        while (!activity.getString(label).equals(options.getAdapter().getItem(i))) i++;
        options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity loggedIn(String me, String myName) {
        // A fixed Android ID is put in the secure settings before the activity starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // As a login leaves it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_USER_NAME", myName).commit();
        // The session is set before the activity is built, so MainActivity starts as this user.
        UserSession.getInstance().setUserSession(me);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void followThenTheOptionsMenuListsFollowersAndBlocks() throws Exception {
        Server.sessionOnThisApp();
        // The name gets a numeric suffix from the clock, e.g. a nanoTime of 9001234567 gives
        // painter34567, so repeated runs seldom reuse a name.
        String name = "painter" + System.nanoTime() % 100000;
        String painter = Server.user(name);
        Server.skin(painter, "Yellow");
        String myName = "viewer" + System.nanoTime() % 100000;
        String me = Server.user(myName);
        MainActivity activity = loggedIn(me, myName);
        profileFromSearch(activity, name);
        TextView label = activity.findViewById(R.id.followButtonLabel);
        // Before any tap the bar reads the follow label.
        assertEquals(activity.getString(R.string.followLabel), label.getText().toString());

        activity.findViewById(R.id.follow_button_container).performClick();
        // The wait ends when the label turns to following; the server must then report the follow
        // too.
        await(() -> activity.getString(R.string.followingLabel).equals(label.getText().toString()));
        assertTrue(seenBy(me, painter).getBoolean("followed_by_me"));

        option(activity, StringResources.view_followers);
        await(() -> find(activity, UserListFragment.class) != null && find(activity, UserListFragment.class).getView() != null);
        ListView followers = find(activity, UserListFragment.class).getView().findViewById(R.id.userListView);
        // Only the logged-in viewer follows the painter, so the follower list must hold one row
        // with myName.
        await(() -> items(followers) != null && items(followers).getCount() == 1);
        assertEquals(myName, ((Map) items(followers).getItem(0)).get("USERNAME"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the profile, the bar still shows the follow, and a tap on it unfollows.
        assertEquals(activity.getString(R.string.followingLabel), label.getText().toString());
        activity.findViewById(R.id.follow_button_container).performClick();
        await(() -> activity.getString(R.string.followLabel).equals(label.getText().toString()));
        assertFalse(seenBy(me, painter).getBoolean("followed_by_me"));

        option(activity, StringResources.report_user);
        // Report starts an activity instead of a dialog; its extras name the report view and the
        // painter's id.
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals("VIEW_TYPE_REPORT", report.getStringExtra("EXTRA_VIEW_TYPE"));
        assertEquals(painter, report.getStringExtra("EXTRA_USER_ID"));

        option(activity, StringResources.block_user);
        // Blocking ends in a SweetAlertDialog whose text, once set, names the user.
        await(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText() != null);
        assertEquals(name + " " + activity.getString(StringResources.user_blocked), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertTrue(seenBy(me, painter).getBoolean("blocked_by_me"));
        // The options now offer the unblock.
        android.app.Dialog blocked = ShadowDialog.getLatestDialog();
        option(activity, StringResources.unblock_user);
        // The block dialog was kept so this wait ends only on a new dialog, not on the block's
        // own.
        await(() -> ShadowDialog.getLatestDialog() != blocked && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText() != null);
        assertEquals(name + " " + activity.getString(StringResources.user_unblocked), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertFalse(seenBy(me, painter).getBoolean("blocked_by_me"));
    }

    /** The profile on top: the user's name in the bar, the skins, followers and following counts and the bio in its header. */
    static void showsProfile(MainActivity activity, String name, String counts, String bio) throws Exception {
        // The bio is awaited first; the title and counts are then read at once, expected filled by
        // then.
        android.view.View header = find(activity, UserProfileFragment.class).getView();
        await(() -> bio.equals(((TextView) header.findViewById(R.id.profile_bio)).getText().toString()));
        assertEquals(name, activity.getSupportActionBar().getTitle());
        // The three counts are joined by spaces, so 1 skin, 1 follower and 0 followed users read
        // as "1 1 0".
        assertEquals(counts, ((TextView) header.findViewById(R.id.profile_skins_count)).getText() + " "
                + ((TextView) header.findViewById(R.id.profile_followers_count)).getText() + " " + ((TextView) header.findViewById(R.id.profile_following_count)).getText());
    }

    @Test
    public void anotherUsersAndTheOwnProfileShowNameCountsAndBio() throws Exception {
        Server.sessionOnThisApp();
        String name = "painter" + System.nanoTime() % 100000;
        String painter = Server.user(name);
        Server.skin(painter, "Yellow");
        Server.api("PUT", "/user", painter, new JSONObject().put("bio", "I paint"));
        String myName = "viewer" + System.nanoTime() % 100000;
        String me = Server.user(myName);
        Server.api("PUT", "/user", me, new JSONObject().put("bio", "I look"));
        // The viewer follows the painter before the app starts, so the painter's profile shows 1 1
        // 0 and the viewer's own 0 0 1.
        Server.api("POST", "/user/" + painter + "/follow", me, null);
        // What a login keeps of the user, which settings' "My profile" opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putString("PREF_COMMUNITY_USER_INFO", seenBy(me, me).toString()).commit();
        MainActivity activity = loggedIn(me, myName);

        profileFromSearch(activity, name);
        showsProfile(activity, name, "1 1 0", "I paint");
        assertTrue(activity.findViewById(R.id.follow_button_container).isShown());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the search results, the profile's follow button goes with it.
        assertFalse(activity.findViewById(R.id.follow_button_container).isShown());
        ((SmartTabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsJobsTest.tapRow(find(activity, SettingsFragment.class), activity.getString(R.string.menu_my_profile));
        showsProfile(activity, myName, "0 0 1", "I look");
        // No follow button on the user's own profile, in the bar or the header.
        assertFalse(activity.findViewById(R.id.follow_button_container).isShown() || find(activity, UserProfileFragment.class).getView().findViewById(R.id.follow_layout).isShown());
    }

    @Test
    public void aUsersLikedTabListsTheSkinsTheyLiked() throws Exception {
        Server.sessionOnThisApp();
        String maker = Server.user(null);
        String liked = Server.skin(maker, "Green");
        Server.skin(maker, "Blue");
        String name = "fan" + System.nanoTime() % 100000;
        // Only the Green skin is liked, so the liked tab must list it alone and not the maker's
        // Blue skin.
        Server.api("POST", "/skin/" + liked + "/like", Server.user(name), null);
        // The viewer is another fresh account; the profile opened is the fan's.
        MainActivity activity = loggedIn(Server.user(null), "someone");
        UserProfileFragment profile = profileFromSearch(activity, name);
        ((ViewPager) profile.getView().findViewById(ResourceIds.profile_view_pager)).setCurrentItem(1);
        // The liked tab is page 1 of the profile's pager; its fragment is picked by the position
        // in its arguments.
        CommunityFragment likes = (CommunityFragment) profile.getChildFragmentManager().getFragments().stream()
                .filter(f -> FragmentPagerItem.getPosition(f.getArguments()) == 1).findFirst().get();
        AdapterView<?> grid = list(likes.getView(), R.id.community_gridview);
        await(() -> items(grid) != null && items(grid).getCount() == 1);
        // The row's ID must equal the id that Server.skin returned for the liked skin.
        assertEquals(liked, ((Map) items(grid).getItem(0)).get("ID"));
    }

    @Test
    public void aFollowGoesThroughAfterAnotherSignInOfTheAccountTookItsAccessToken() throws Exception {
        Server.sessionOnThisApp();
        String name = Server.name("painter");
        String painter = Server.user(name);
        String myName = Server.name("viewer");
        String me = Server.user(myName);
        MainActivity activity = loggedIn(me, myName);
        // At start the app gets the session's access and refresh tokens.
        UserSession.getInstance().refreshSessionIfNeeded();
        // The wait ends once the session holds an access token, so the later refusal hits a token
        // the app already has.
        await(() -> UserSession.getInstance().getAccessToken() != null);
        // The same account starts on another device, which gets tokens of its own: this one's access token is refused from now on.
        Server.call("POST", "api.webapp.example/11/auth/token/refresh", me, new JSONObject().put("grant_type", "refresh_token"));
        profileFromSearch(activity, name);
        AccountJobsTest.frames(activity);
        TextView label = activity.findViewById(R.id.followButtonLabel);
        AccountJobsTest.tap(activity.findViewById(R.id.follow_button_container));
        // Despite the refused token the label reaches following and the server records the follow.
        await(() -> activity.getString(R.string.followingLabel).equals(label.getText().toString()));
        assertTrue(seenBy(me, painter).getBoolean("followed_by_me"));
    }
}
