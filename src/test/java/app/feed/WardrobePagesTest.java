/*
 * Robolectric tests of the wardrobe tab's pager for a logged-in user, backed by a server reached
 * through the Server helpers. Each test creates users and skins there, records likes and follows
 * between them, sets the session to one user, launches MainActivity, then waits for the shared,
 * liked and activities pages to fill and reads their views. The rows helper joins a grid's visible
 * titles into one string for comparison.
 */
package app.feed;

import static app.testing.WardrobeFixture.assertShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.login.AccountJobsTest;
import app.login.Server;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.viewpager.widget.ViewPager;

/** What the wardrobe tab of the launcher shows a logged-in user: its shared, liked and activities pages. */
@RunWith(RobolectricTestRunner.class)
public class WardrobePagesTest {

    @Before
    public void setUp() {
        WardrobeFixture.openDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the session keeps a logged-in user from leaking into later tests.
        UserSession.getInstance().setUserSession(null);
        WardrobeFixture.closeDatabase();
    }

    /** The title of each row the grid shows; the create tile has none. */
    public static String rows(GridView grid) {
        // Only rows with a non-empty title count; each is checked as shown and appended with ';',
        // so two rows give "A;B;" and the untitled create tile adds nothing.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView title = row.findViewById(R.id.skin_title_text);
            if (title != null && title.getText().length() > 0) {
                assertShown(title);
                titles.append(title.getText()).append(';');
            }
        }
        return titles.toString();
    }

    @Test
    public void aLoggedInWardrobeShowsItsSharedAndLikedSkinsAndActivities() throws Exception {
        // Gives the device a fixed ANDROID_ID before the session helper runs.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Server.sessionOnThisApp();
        // The nanoTime suffix, below 100000, varies names between runs, so repeated runs on one
        // server rarely reuse a name.
        String me = Server.user("sharer" + System.nanoTime() % 100000);
        String mine = Server.skin(me, "Shared cape");
        String other = Server.user("liker" + System.nanoTime() % 100000);
        // This user liking the other's skin fills the liked page; the other liking this user's
        // skin gives the activity the last page lists.
        Server.api("POST", "/skin/" + Server.skin(other, "Liked cape") + "/like", me, null);
        Server.api("POST", "/skin/" + mine + "/like", other, null);
        UserSession.getInstance().setUserSession(me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View wardrobe = WardrobeFixture.fragment(activity, app.galtavik.WardrobeFragment.class).getView();
        SmartTabLayout tabs = wardrobe.findViewById(R.id.viewpagertab);
        ViewPager pager = wardrobe.findViewById(R.id.viewpager);
        assertShown(tabs);
        // Tabs 1 and 2 are the shared and liked pages; each grid is awaited until it shows a
        // titled row, then must hold exactly that one title.
        for (int tab = 1; tab <= 2; tab++) {
            tabs.getTabAt(tab).performClick();
            GridView grid = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(tab).getView().findViewById(R.id.skinGrid);
            WardrobeFixture.await(() -> rows(grid).length() > 0);
            assertShown(grid);
            assertEquals(tab == 1 ? "Shared cape;" : "Liked cape;", rows(grid));
        }
        // The activities page lists the other user's like.
        tabs.getTabAt(3).performClick();
        ViewGroup list = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(3).getView().findViewById(R.id.skin_feed_list);
        // The list ends in a footer, so more than one child means at least one activity row has
        // arrived.
        WardrobeFixture.await(() -> list.getChildCount() > 1);
        TextView activity0 = list.getChildAt(0).findViewById(R.id.tvActivities);
        assertShown(activity0);
        assertTrue(activity0.getText().toString(), activity0.getText().toString().contains("liker"));
    }

    @Test
    public void anActivityOnASkinSinceUnsharedLeavesTheActivitiesPage() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Server.sessionOnThisApp();
        String me = Server.user(Server.name("sharer"));
        String gone = Server.skin(me, "Gone cape");
        String liker = Server.user(Server.name("liker"));
        Server.api("POST", "/skin/" + gone + "/like", liker, null);
        // The follow is a second activity, one that does not depend on the skin.
        Server.api("POST", "/user/" + me + "/follow", liker, null);
        // The owner unshares the liked skin: its like leaves the activities, the follow stays.
        Server.api("DELETE", "/skin/" + gone, me, null);
        UserSession.getInstance().setUserSession(me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View wardrobe = WardrobeFixture.fragment(activity, app.galtavik.WardrobeFragment.class).getView();
        SmartTabLayout tabs = wardrobe.findViewById(R.id.viewpagertab);
        View tab = tabs.getTabAt(3);
        // Scrolls the tab strip so tab 3's right edge meets the strip's right edge, putting it on
        // screen before the coordinate tap.
        tabs.scrollTo(tab.getRight() - tabs.getWidth(), 0);
        AccountJobsTest.tap(tab);
        // Drawing frames for about a second lets the strip's scroll and the page change run.
        AccountJobsTest.frames(activity);
        androidx.recyclerview.widget.RecyclerView list = ((FragmentPagerItemAdapter) ((ViewPager) wardrobe.findViewById(R.id.viewpager)).getAdapter()).getPage(3).getView().findViewById(R.id.skin_feed_list);
        WardrobeFixture.await(() -> list.getChildCount() > 1);
        TextView follow = assertShown(list.getChildAt(0).findViewById(R.id.tvActivities));
        assertTrue(follow.getText().toString(), follow.getText().toString().contains("liker"));
        // the follow alone, and the footer
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
