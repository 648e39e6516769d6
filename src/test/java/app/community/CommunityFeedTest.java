/*
 * Robolectric tests of the main activity's community tab: each test seeds the test Server with
 * users and skins, starts MainActivity, and drives the feed fragments until their grids or lists
 * show the expected rows. Navigation goes through page, which switches the main pager to index 2,
 * waits for the CommunityTabsFragment and its inner pager, then finds the wanted child page by its
 * FragmentPagerItem position. Every wait uses CommunityJobsTest.waitFor, which advances the main
 * looper between polls so that answers from background requests reach the views. The find and
 * refresh helpers are also used by CommunityJobsTest.
 */
package app.community;

import static app.community.CommunityJobsTest.count;
import static app.community.CommunityJobsTest.items;
import static app.community.CommunityJobsTest.waitFor;
import static app.testing.WardrobeFixture.assertShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.community.CommunityFeedFragment;
import app.community.FeaturedFragment;
import app.feed.SkinFeedFragment;
import app.feed.SkinListFragment;
import app.feed.WardrobePagesTest;
import app.fragments.PagerHostFragment;
import app.fragments.SectionPagerAdapter;
import app.galtavik.CommunityTabsFragment;
import app.login.AccountJobsTest;
import app.login.Server;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.Ids;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import skin.wardrobe.WardrobeDatabase;

/** The community tab of MainActivity: its feeds. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFeedTest {

    /** A request still on its way (MainActivity's token refresh) answers in this test, not in the next one. */
    @After
    public void finishRequests() throws InterruptedException {
        // Runs the same join on threads inside UserSession that CommunityJobsTest runs after its
        // own tests, so both classes wait out a late request the same way.
        new CommunityJobsTest().finishRequests();
    }

    /**
     * Each test starts signed out, and tests that need a user set the session themselves before
     * building the activity. The Android id is written here so it is already in place when a test
     * builds MainActivity.
     */
    @Before
    public void setUp() {
        UserSession.getInstance().setUserSession(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /**
     * Depth-first search of the fragment tree. Each fragment of fm is tested against the type and,
     * when position is 0 or more, against the pager position that FragmentPagerItem stored in its
     * arguments. Only added fragments have their child managers searched. The first match in
     * getFragments order wins, and null means none matched. Callers pass -1 to match any instance,
     * as they do for CommunityTabsFragment and ViewerFragment.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type, int position) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && (position < 0 || FragmentPagerItem.getPosition(f.getArguments()) == position)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type, position) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The community tab shown, and the feed at that position of its pager: featured (on by Remote Config), popular, recent, following. */
    static SkinFeedFragment feed(MainActivity activity, int position) throws InterruptedException {
        // Positions 1 to 3 are the feeds used in these tests; position 0 holds a FeaturedFragment,
        // which callers fetch with page instead.
        return page(activity, SkinFeedFragment.class, position);
    }

    /**
     * Waits in stages because each stage builds the next. First CommunityTabsFragment must exist.
     * Then its view, its inner pager and that pager's adapter must exist, so that the selection
     * below reaches a pager that has pages. Finally the page of the given type must appear at the
     * given position in the tabs' child manager.
     */
    static <T extends Fragment> T page(MainActivity activity, Class<T> type, int position) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(2);
        waitFor(() -> find(activity.getSupportFragmentManager(), CommunityTabsFragment.class, -1) != null);
        CommunityTabsFragment tabs = find(activity.getSupportFragmentManager(), CommunityTabsFragment.class, -1);
        waitFor(() -> tabs.getView() != null && tabs.getView().findViewById(ResourceIds.viewPager) != null
                && ((ViewPager) tabs.getView().findViewById(ResourceIds.viewPager)).getAdapter() != null);
        ((ViewPager) tabs.getView().findViewById(ResourceIds.viewPager)).setCurrentItem(position);
        waitFor(() -> find(tabs.getChildFragmentManager(), type, position) != null);
        return find(tabs.getChildFragmentManager(), type, position);
    }

    /** What a pull on the list does: the layout tells its listener. */
    static void refresh(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection and calling onRefresh runs the same code as a pull, with no gesture or
        // animation. If the library renamed the field, getDeclaredField would throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void recentFeedLoadsPagesOnScrollAndRefreshes() throws Exception {
        String maker = Server.user(Server.name("maker"));
        String tag = Server.name("recent");
        // 31 skins are more than the first page of 20 that the wait below expects, so at least one
        // more page has to come from scrolling.
        for (int i = 1; i <= 31; i++) Server.skin(maker, tag + " " + i);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SkinFeedFragment recent = feed(activity, 2);
        GridView grid = recent.getView().findViewById(Ids.grid_view);
        waitFor(() -> count(grid) == 20);
        // The tagged skins are the newest on the server, so row 0 is one of them.
        assertTrue(((String) ((Map) items(grid).getItem(0)).get("TITLE")).startsWith(tag));

        // the end of the list asks for the next page, till an end asks for none: each skin shows once
        for (int rows = 0; rows < count(grid) && rows < 100; ) {
            // The loop ends when a scroll to the end adds no rows, because rows then equals count.
            // It also ends once 100 rows are shown, which bounds it even though the recent feed
            // also holds other tests' skins.
            rows = count(grid);
            toEnd(grid);
        }
        // shown keeps duplicate titles, so a count of exactly 31 rules out both a page fetched
        // twice and a page skipped.
        assertEquals(31, shown(grid, tag).size());

        Thread.sleep(1100); // the server keeps times in seconds
        Server.skin(maker, "Newest");
        // The refresh must reload from the first page instead of appending, since the check below
        // wants the new skin at row 0.
        refresh(recent.getView().findViewById(Ids.swipe_refresh_layout));
        waitFor(() -> count(grid) > 0 && "Newest".equals(((Map) items(grid).getItem(0)).get("TITLE")));

        // a skin opens in the viewer
        ((ListAdapter) items(grid)).getView(0, null, grid).performClick();
        waitFor(() -> find(activity.getSupportFragmentManager(), ViewerFragment.class, -1) != null);
        // Reads the viewer's arguments through toString, so it only proves that the title appears
        // somewhere in the bundle handed to the viewer.
        assertTrue(find(activity.getSupportFragmentManager(), ViewerFragment.class, -1).getArguments().toString().contains("Newest"));

    }

    /** A fling to the grid's last row. */
    static void toEnd(GridView grid) throws InterruptedException {
        // Selects the last index of the adapter that the grid holds, which may wrap the items with
        // extra rows, so the selection lands on the grid's very last row.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        layOut(grid);
    }

    /** The grid laid out as its next frame does, so its scroll listener hears of the rows shown; then the page that asks for comes. */
    static void layOut(GridView grid) throws InterruptedException {
        // setSelection only records the position. Measuring and laying out with the grid's current
        // size and bounds places the rows, and that is when the grid reports the rows now shown to
        // its scroll listener.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        // The loading row is looked up once. If the grid has none, the wait ends at once;
        // otherwise it lasts until the indicator is GONE, that is, until the requested page has
        // answered.
        View loading = grid.findViewById(Ids.loading_indicator);
        waitFor(() -> loading == null || loading.getVisibility() == View.GONE);
    }

    @Test
    public void anEmptyFollowingFeedShowsTheNoFeedsMessage() throws Exception {
        // A newly made user follows nobody, so the following feed's answer is empty.
        UserSession.getInstance().setUserSession(Server.user(Server.name("loner")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SkinFeedFragment following = feed(activity, 3);
        TextView empty = following.getView().findViewById(Ids.empty_text);
        // The length check keeps waiting until a message is set, not only until the view becomes
        // visible.
        waitFor(() -> empty.getVisibility() == View.VISIBLE && empty.length() > 0);
        assertEquals(activity.getString(R.string.no_feeds), empty.getText().toString());
    }

    @Test
    public void aPullAfterTheLastUnfollowEmptiesTheFollowingFeed() throws Exception {
        String fan = Server.user(Server.name("fan")), maker = Server.user(Server.name("maker"));
        Server.skin(maker, "Followed skin");
        // The follow is made straight through the server API as the fan, so the app learns of it
        // only through its feed request.
        Server.api("POST", "/user/" + maker + "/follow", fan, null);
        UserSession.getInstance().setUserSession(fan);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SkinFeedFragment following = feed(activity, 3);
        GridView grid = following.getView().findViewById(Ids.grid_view);
        waitFor(() -> count(grid) == 1);
        // The unfollow happens on the server after the first answer arrived, so only the refresh
        // below can tell the grid.
        Server.api("DELETE", "/user/" + maker + "/follow", fan, null);
        refresh(following.getView().findViewById(Ids.swipe_refresh_layout));
        TextView empty = following.getView().findViewById(Ids.empty_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_feeds), empty.getText().toString());
        // The old row must be removed as well; the message alone would also show over a stale
        // grid.
        assertEquals(0, count(grid));
    }

    @Test
    public void featuredShowsTheHashtagSectionsTheFilterAndMoreOpensOne() throws Exception {
        String tag = Server.name("dragons");
        String maker = Server.user(Server.name("maker"));
        Server.skin(maker, "Red #" + tag);
        Server.skin(maker, "Green #" + tag);
        // The extra 128 makes this the only one of the three skins that the 128 x 128 filter
        // keeps.
        Server.skin(maker, "Big #" + tag, 128);
        // The database is opened because the saves at the end write to the wardrobe, and it is
        // closed at the end of the test.
        WardrobeFixture.openDatabase();
        // The featured tab is on by the Remote Config that the app fetched at start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeaturedFragment featured = page(activity, FeaturedFragment.class, 0);
        RecyclerView sections = featured.getView().findViewById(ResourceIds.E4);
        waitFor(() -> sections.getAdapter() != null && sections.getAdapter().getItemCount() > 0);
        RecyclerView.Adapter adapter = sections.getAdapter();
        View section = null;
        // Binds a holder for each section in turn instead of reading the laid-out children, so a
        // section outside the visible area is found too. The loop stops at the section whose
        // header reads "#" plus the tag and keeps its bound view for the clicks below. If no
        // section matches, section stays null and the next line fails.
        for (int i = 0; i < adapter.getItemCount() && section == null; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(sections, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (("#" + tag).equals(((TextView) holder.itemView.findViewById(ResourceIds.xb)).getText().toString())) section = holder.itemView;
        }
        RecyclerView skins = section.findViewById(ResourceIds.k7);
        // Before any filter, the section holds all three tagged skins, the 128 one included.
        assertEquals(3, skins.getAdapter().getItemCount());

        // The filter keeps the featured page and narrows the feeds: 128 x 128 only.
        activity.findViewById(R.id.main_filter_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Row 2 of the filter dialog is the 128 x 128 choice. The popular feed at pager position 1
        // must then list the big skin first and no other title ending in the tag.
        GridView popular = feed(activity, 1).getView().findViewById(Ids.grid_view);
        waitFor(() -> count(popular) > 0 && ("Big #" + tag).equals(((Map) items(popular).getItem(0)).get("TITLE")));
        for (int i = 1; i < count(popular); i++) assertTrue(!String.valueOf(((Map) items(popular).getItem(i)).get("TITLE")).endsWith(tag));
        ((ViewPager) find(activity.getSupportFragmentManager(), CommunityTabsFragment.class, -1).getView().findViewById(ResourceIds.viewPager)).setCurrentItem(0);

        // "more" opens the whole section
        section.findViewById(ResourceIds.j1).performClick();
        // The section view bound before the filter still carries the click handler that opens the
        // whole section, and that section shows up as a CommunityFeedFragment.
        waitFor(() -> find(activity.getSupportFragmentManager(), CommunityFeedFragment.class, -1) != null);
        RecyclerView more = find(activity.getSupportFragmentManager(), CommunityFeedFragment.class, -1).getView().findViewById(R.id.community_feed_rv_list);
        waitFor(() -> more.getAdapter() != null && more.getAdapter().getItemCount() >= 2); // the two skins, with ad places among them

        // a classic skin opened from either list is saved to the wardrobe as classic
        assertEquals("STEVE", savedModel(activity, more, R.id.txv_title, "Red #" + tag));
        // The full section and the section's own strip of skins are both tested through
        // savedModel, each with its own title view id, and the TYPE stored for both must read
        // STEVE.
        assertEquals("STEVE", savedModel(activity, skins, ResourceIds.h6, "Green #" + tag));

        // the "Saved" notice closed, the tab strip scrolled back to its first tab, a tap on the Wardrobe tab lists both saves
        AccountJobsTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
        // The notice from the second save is closed first, so the tap on the tab strip below is
        // not covered by it.
        SmartTabLayout tabs = activity.findViewById(R.id.main_tabs);
        tabs.scrollTo(0, 0);
        AccountJobsTest.tap(tabs.getTabAt(0));
        GridView wardrobe = WardrobeFixture.fragment(activity, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        // Waits for the later save to be listed, then checks the earlier one, which was saved
        // first.
        waitFor(() -> WardrobePagesTest.rows(wardrobe).contains("Green #" + tag));
        assertTrue(WardrobePagesTest.rows(wardrobe).contains("Red #" + tag));
        // Closing the database leaves none open for the next test.
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void aTapOnAnAdPlaceOfAFeaturedSectionKeepsTheAppRunning() throws Exception {
        String tag = Server.name("castles");
        String maker = Server.user(Server.name("maker"));
        Server.skin(maker, "Tower #" + tag);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeaturedFragment featured = page(activity, FeaturedFragment.class, 0);
        RecyclerView sections = featured.getView().findViewById(ResourceIds.E4);
        waitFor(() -> sections.getAdapter() != null && sections.getAdapter().getItemCount() > 0);
        // Binds every section with view type 0 and clicks "more" on the one headed by the tag.
        for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = sections.getAdapter().createViewHolder(sections, 0);
            sections.getAdapter().bindViewHolder(holder, i);
            if (("#" + tag).contentEquals(((TextView) holder.itemView.findViewById(ResourceIds.xb)).getText())) holder.itemView.findViewById(ResourceIds.j1).performClick();
        }
        waitFor(() -> find(activity.getSupportFragmentManager(), CommunityFeedFragment.class, -1) != null);
        RecyclerView more = find(activity.getSupportFragmentManager(), CommunityFeedFragment.class, -1).getView().findViewById(R.id.community_feed_rv_list);
        waitFor(() -> more.getAdapter() != null && more.getAdapter().getItemCount() == 2); // the skin and one ad place

        // the ad place is the cell without a title
        for (int i = 0; i < 2; i++) {
            // Each of the two cells is bound with view type 0; the cell whose title stays empty is
            // taken as the ad place and clicked.
            RecyclerView.ViewHolder holder = more.getAdapter().createViewHolder(more, 0);
            more.getAdapter().bindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.txv_title)).length() == 0) holder.itemView.performClick();
        }
        // Idling the main looper runs whatever the click posted, so a crash or an opened viewer
        // would show before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        // With no ViewerFragment anywhere, the tap on the ad place opened nothing.
        assertEquals(null, find(activity.getSupportFragmentManager(), ViewerFragment.class, -1));
    }

    /** Taps the list's cell of that title, then the save of the viewer it opens; answers the saved wardrobe row's model. */
    static Object savedModel(MainActivity activity, RecyclerView list, int titleId, String title) throws InterruptedException {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every cell is bound in turn and each cell whose title matches is clicked.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (title.contentEquals(((TextView) holder.itemView.findViewById(titleId)).getText())) holder.itemView.performClick();
        }
        // The viewer opens inside the PagerHostFragment that SectionPagerAdapter gives for main
        // pager index 2, so its top fragment is where the viewer is looked for.
        PagerHostFragment host = (PagerHostFragment) ((SectionPagerAdapter) ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter()).getItem(2);
        // Waits until the likes text reads "0", the count of a skin that nobody liked, so save is
        // pressed only once the viewer shows the skin's data.
        waitFor(() -> host.getTopFragment() instanceof ViewerFragment && host.getTopFragment().getView() != null
                && ((TextView) host.getTopFragment().getView().findViewById(ResourceIds.txt_likes)).getText().toString().equals("0"));
        host.getTopFragment().getView().findViewById(ResourceIds.btn_save).performClick();
        // Once the wardrobe database has a row with this title, the row's TYPE column is returned
        // to the caller.
        waitFor(() -> WardrobeDatabase.getInstance().existsInWardrobe(title));
        return WardrobeDatabase.getInstance().getWardrobeItem(title).get("TYPE");
    }

    @Test
    public void theRecentFeedFilteredTo128ShowsEach128SkinOnce() throws Exception {
        String maker = Server.user(Server.name("maker"));
        String tag = Server.name("big");
        // Four 128 skins are made, and the default-size skins below fill more than one 20-row
        // page. Because shown also picks up the "small" titles, the exact list at the end proves
        // that no unfiltered page got in and no big skin was repeated.
        for (int i = 1; i <= 4; i++) Server.skin(maker, tag + " " + i, 128);
        for (int i = 1; i <= 21; i++) Server.skin(maker, tag + " small " + i); // more than a page
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The popular feed is fetched only to reach the tabs fragment. ViewPager keeps the page
        // next to the selected one created, so the recent feed at position 2 can be found without
        // selecting it.
        Fragment tabs = feed(activity, 1).getParentFragment();
        GridView recent = find(tabs.getChildFragmentManager(), SkinFeedFragment.class, 2).getView().findViewById(Ids.grid_view);

        // Recent, then the filter while its first page is still on the way
        assertShown(((SmartTabLayout) tabs.getView().findViewById(ResourceIds.tabLayout)).getTabAt(2)).performClick();
        // The filter click comes straight after the tab click with no wait in between, so it
        // overlaps the recent feed's first request.
        assertShown(activity.findViewById(R.id.main_filter_button)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitFor(() -> shown(recent, tag).size() == 4);
        // After the four appear, the pause and the looper idle give a late unfiltered or repeated
        // page time to land, so the exact comparison below would catch it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(tag + " 1", tag + " 2", tag + " 3", tag + " 4"), shown(recent, tag));

        // All Skins, its first page laid out, then 128 x 128 again: the emptied grid asks for nothing more
        chooseSize(activity, 0);
        // Row 0 is All Skins. Once its first page of at least 20 rows is in, layOut puts the
        // grid's scroll at that state before 128 x 128 is chosen again.
        waitFor(() -> count(recent) >= 20);
        layOut(recent);
        chooseSize(activity, 2);
        // This layOut runs on the grid that the filter change emptied; the scroll listener sees it
        // then.
        layOut(recent);
        waitFor(() -> shown(recent, tag).size() >= 4);
        Thread.sleep(500);
        // A last layOut after the pause gives any stray page request one more chance to show
        // before the exact comparison.
        layOut(recent);
        assertEquals(List.of(tag + " 1", tag + " 2", tag + " 3", tag + " 4"), shown(recent, tag));
    }

    @Test
    public void backToRecentBeforeItsFirstPageCameShowsEachSkinOnce() throws Exception {
        String maker = Server.user(Server.name("maker"));
        String tag = Server.name("quick");
        // Three skins, fewer than one page, so a repeated title can only come from the first page
        // being added twice.
        for (int i = 1; i <= 3; i++) Server.skin(maker, tag + " " + i);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment tabs = feed(activity, 1).getParentFragment();
        GridView recent = find(tabs.getChildFragmentManager(), SkinFeedFragment.class, 2).getView().findViewById(Ids.grid_view);

        // Recent, Popular and Recent again while its first page is still on the way
        SmartTabLayout strip = tabs.getView().findViewById(ResourceIds.tabLayout);
        // The three tab clicks run back to back with no looper idle between them, so the selection
        // returns to Recent while its first request may still be on the way.
        assertShown(strip.getTabAt(2)).performClick();
        assertShown(strip.getTabAt(1)).performClick();
        assertShown(strip.getTabAt(2)).performClick();
        waitFor(() -> shown(recent, tag).size() >= 3);
        Thread.sleep(500);
        // The pause and idle let any second answer for Recent land before the exact list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(tag + " 1", tag + " 2", tag + " 3"), shown(recent, tag));
    }

    /**
     * Opens the size filter and clicks a row of its list; the callers pass 0 for All Skins and 2
     * for 128 x 128.
     */
    static void chooseSize(MainActivity activity, int row) {
        activity.findViewById(R.id.main_filter_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
    }

    /** The titles of the grid's rows that start with that tag, sorted. */
    static List<String> shown(GridView grid, String tag) {
        // Reads titles through items, so header and footer rows never reach the TITLE lookup;
        // String.valueOf turns a missing title into "null" instead of throwing.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count(grid); i++) {
            String title = String.valueOf(((Map) items(grid).getItem(i)).get("TITLE"));
            if (title.startsWith(tag)) titles.add(title);
        }
        // sort(null) uses natural String order. That matches tag 1 to tag 4 here, but for example
        // "tag 10" would sort before "tag 2".
        titles.sort(null);
        return titles;
    }

    @Test
    public void likeAndUnlikeASkinOpenedFromTheFeedWithItsCount() throws Exception {
        String maker = Server.user(Server.name("maker"));
        Thread.sleep(1100); // newer than the other tests' skins: the server keeps times in seconds
        String skin = Server.skin(maker, "Likeable");
        // The fan is signed in so the like button below acts for that user, apart from the other
        // user's like.
        UserSession.getInstance().setUserSession(Server.user(Server.name("fan")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = feed(activity, 2).getView().findViewById(Ids.grid_view);
        waitFor(() -> count(grid) > 0 && "Likeable".equals(((Map) items(grid).getItem(0)).get("TITLE")));
        // liked by another user after the feed answered: the viewer's own fetch of the skin shows it
        Server.api("POST", "/skin/" + skin + "/like", Server.user(null), null);
        ((ListAdapter) items(grid)).getView(0, null, grid).performClick();
        waitFor(() -> find(activity.getSupportFragmentManager(), ViewerFragment.class, -1) != null
                && find(activity.getSupportFragmentManager(), ViewerFragment.class, -1).getView() != null);
        View viewer = find(activity.getSupportFragmentManager(), ViewerFragment.class, -1).getView();
        TextView likes = viewer.findViewById(ResourceIds.txt_likes);
        waitFor(() -> "1".equals(likes.getText().toString())); // the fetch has answered, so it can't undo the tap below

        // The first tap adds the fan's like, taking the count from 1 to 2 both on screen and on
        // the server.
        viewer.findViewById(ResourceIds.btn_like).performClick();
        waitFor(() -> "2".equals(likes.getText().toString()));
        assertEquals(2, Server.get("/skin/" + skin).getJSONObject("data").getInt("likes"));

        // The second tap removes that like, which leaves only the other user's like, so the count
        // is 1.
        viewer.findViewById(ResourceIds.btn_like).performClick();
        waitFor(() -> "1".equals(likes.getText().toString()));
        assertEquals(1, Server.get("/skin/" + skin).getJSONObject("data").getInt("likes"));
    }
}
