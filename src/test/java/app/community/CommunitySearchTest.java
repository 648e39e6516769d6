/*
 * Drives MainActivity's search tab through Robolectric against the test Server: each test seeds
 * users and skins with Server, opens the tab, types a word with search(), then polls with waitFor
 * until the grid or list shows the expected rows. openCommunityPage and communityGrid reach the
 * community page's grid, and the SearchFragment's child fragments are found through find from
 * CommunityFeedTest. The checks cover the matched skins and users, a click through to a profile or
 * the viewer, the popular skins shown with no query, quick successive searches, and the offline
 * empty state.
 */
package app.community;

import static app.community.CommunityFeedTest.find;
import static app.community.CommunityFeedTest.layOut;
import static app.community.CommunityJobsTest.count;
import static app.community.CommunityJobsTest.items;
import static app.community.CommunityJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.feed.SkinSearchFragment;
import app.galtavik.SearchFragment;
import app.login.Server;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.viewer.UserProfileFragment;
import com.dalsabex.pelnedex.viewer.ViewerFragment;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The search tab of MainActivity: skins of the community and users by name. */
@RunWith(RobolectricTestRunner.class)
public class CommunitySearchTest {

    @Before
    public void setUp() {
        // Clears any stored session so each test starts signed out.
        UserSession.getInstance().setUserSession(null);
        // Pins the device's ANDROID_ID to one known value for every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void searchFindsCommunitySkinsAndUsersByName() throws Exception {
        // The checks that exactly one skin and one user match rely on this word appearing in no
        // other title or name on Server.
        String word = Server.name("zebra");
        String maker = Server.user(word + "fan");
        Server.skin(maker, "Striped " + word + " cape");
        // Shares "cape" with the first title but not the word, so count == 1 below shows that only
        // the word is matched.
        Server.skin(maker, "Plain cape");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(3);
        // Waits for the SkinSearchFragment that find returns for 2, so the search pages exist
        // before SearchFragment is looked up and the query is typed.
        waitFor(() -> find(activity.getSupportFragmentManager(), SkinSearchFragment.class, 2) != null);
        SearchFragment search = find(activity.getSupportFragmentManager(), SearchFragment.class, -1);
        // The query is sent before switching pages, so the community and user pages below must
        // show its results when selected.
        search(search, word);

        // the skins of the community
        ((ViewPager) search.getView().findViewById(ResourceIds.viewpager)).setCurrentItem(1);
        AdapterView<?> skins = find(search.getChildFragmentManager(), SkinSearchFragment.class, 1).getView().findViewById(ResourceIds.grid_view);
        // Polls because results arrive asynchronously; waiting for exactly 1 also fails if "Plain
        // cape" is listed.
        waitFor(() -> count(skins) == 1);
        assertEquals("Striped " + word + " cape", ((Map) items(skins).getItem(0)).get("TITLE"));

        // users by name
        ((ViewPager) search.getView().findViewById(ResourceIds.viewpager)).setCurrentItem(2);
        AdapterView<?> users = find(search.getChildFragmentManager(), SkinSearchFragment.class, 2).getView().findViewById(ResourceIds.list_view);
        waitFor(() -> count(users) == 1);
        assertEquals(word + "fan", ((Map) items(users).getItem(0)).get("USERNAME"));
        // a user found opens that user's profile
        ((ListAdapter) items(users)).getView(0, null, users).findViewById(ResourceIds.user_name).performClick();
        waitFor(() -> find(activity.getSupportFragmentManager(), UserProfileFragment.class, -1) != null);
        // The opened profile must belong to maker, the id that Server.user returned and that owns
        // the skins.
        assertEquals(maker, find(activity.getSupportFragmentManager(), UserProfileFragment.class, -1).getUserId());
    }

    @Test
    public void skinSearchFindsByKeywordAndOpensTheChosenSkin() throws Exception {
        String word = Server.name("walrus");
        String maker = Server.user(Server.name("maker"));
        Server.skin(maker, "Tusked " + word);
        Server.skin(maker, "Plain coat");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(3);
        waitFor(() -> find(activity.getSupportFragmentManager(), SkinSearchFragment.class, 0) != null);
        SearchFragment search = find(activity.getSupportFragmentManager(), SearchFragment.class, -1);
        SkinSearchFragment web = find(search.getChildFragmentManager(), SkinSearchFragment.class, 0);
        AdapterView<?> skins = web.getView().findViewById(ResourceIds.grid_view);
        // Waiting for the featured skins first means the later count == 1 shows the search
        // replacing them, not a grid that was still empty.
        waitFor(() -> count(skins) > 0); // the tab shows its featured skins first
        search(search, word);
        waitFor(() -> count(skins) == 1);

        // a skin found asks for its model, then opens in the viewer
        waitFor(() -> skins.getChildCount() > 0);
        View cell = skins.getChildAt(0);
        // The click waits until the thumbnail reports LOADED, so the dialog opens for a skin whose
        // picture is in.
        waitFor(() -> "LOADED".equals(String.valueOf(cell.findViewById(ResourceIds.skin_thumbnail).getContentDescription())));
        skins.performItemClick(cell, 0, 0);
        // The dialog that the item click opens asks for the model; choosing the steve option is
        // what opens ViewerFragment.
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.steve_label).performClick();
        waitFor(() -> find(activity.getSupportFragmentManager(), ViewerFragment.class, -1) != null);
    }

    @Test
    public void withoutAQueryTheCommunityPageShowsThePopularSkinsThenEachSearchItsMatchOnce() throws Exception {
        String maker = Server.user(Server.name("maker"));
        // 21 skins fill more than one page, so a request for another page of popular skins would
        // add rows the assertions would catch.
        for (int i = 1; i <= 21; i++) Server.skin(maker, "Liked cape " + i); // more than a page
        List<String> words = List.of(Server.name("otter"), Server.name("heron"));
        for (String word : words) Server.skin(maker, "Sleek " + word);
        SearchFragment search = openCommunityPage();
        GridView skins = communityGrid(search);
        layOut(skins);

        // two searches in a row: the emptied grid asks for no page of its own
        for (String word : words) {
            search(search, word);
            layOut(skins);
            waitFor(() -> count(skins) > 0);
            // Gives any extra page request time to arrive and add rows before the count is
            // checked; without it a late append could go unseen.
            Thread.sleep(500);
            layOut(skins);
            // Exactly one row: the match alone, with no popular skins added after the grid was
            // emptied.
            assertEquals(1, count(skins));
            assertEquals("Sleek " + word, ((Map) items(skins).getItem(0)).get("TITLE"));
        }
    }

    @Test
    public void aQueryEnteredWhileTheLastSearchIsOutShowsItsOwnMatch() throws Exception {
        String maker = Server.user(Server.name("maker"));
        List<String> words = List.of(Server.name("lynx"), Server.name("ibis"));
        for (String word : words) Server.skin(maker, "Sleek " + word);
        SearchFragment search = openCommunityPage();
        GridView skins = communityGrid(search);

        // the second word is searched before the first one's answer is in
        for (String word : words) {
            search(search, word);
        }
        // Waits for the first rows and then checks that they belong to the second word, so an
        // answer for the first word, late or not, must not replace them.
        waitFor(() -> count(skins) > 0);
        layOut(skins);
        assertEquals(1, count(skins));
        assertEquals("Sleek " + words.get(1), ((Map) items(skins).getItem(0)).get("TITLE"));
    }

    @Test
    public void offlineThePopularSkinsPageEndsItsSpinnerWithTheEmptyMessage() throws Exception {
        // With no active network, the fetch of popular skins cannot succeed.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(3);
        waitFor(() -> find(activity.getSupportFragmentManager(), SkinSearchFragment.class, 1) != null);
        SearchFragment search = find(activity.getSupportFragmentManager(), SearchFragment.class, -1);
        ((ViewPager) search.getView().findViewById(ResourceIds.viewpager)).setCurrentItem(1);
        View page = find(search.getChildFragmentManager(), SkinSearchFragment.class, 1).getView();
        TextView empty = page.findViewById(ResourceIds.empty_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(StringResources.empty_skins), empty.getText().toString());
        // The spinner must be hidden once the empty message shows, so a spinner and a message
        // never appear together.
        assertEquals(View.GONE, page.findViewById(ResourceIds.loading_indicator).getVisibility());
    }

    /** Opens MainActivity's search tab on its community page, once it shows the popular skins. */
    private static SearchFragment openCommunityPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(3);
        waitFor(() -> find(activity.getSupportFragmentManager(), SkinSearchFragment.class, 1) != null);
        SearchFragment search = find(activity.getSupportFragmentManager(), SearchFragment.class, -1);
        ((ViewPager) search.getView().findViewById(ResourceIds.viewpager)).setCurrentItem(1);
        // Returns only after the popular skins are in, so later searches start from a filled grid.
        waitFor(() -> count(communityGrid(search)) > 0);
        return search;
    }

    private static GridView communityGrid(SearchFragment search) {
        // Looks the grid up again on each call, with no cached copy; the lambda in
        // openCommunityPage calls it on each poll.
        return find(search.getChildFragmentManager(), SkinSearchFragment.class, 1).getView().findViewById(ResourceIds.grid_view);
    }

    /** Types the word into the search field and taps the search button. */
    private static void search(SearchFragment search, String word) {
        ((EditText) search.getView().findViewById(ResourceIds.search_field)).setText(word);
        // The text has to be in the field before the click, since the button reads the query from
        // it.
        search.getView().findViewById(ResourceIds.search_button).performClick();
    }
}
