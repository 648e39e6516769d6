/*
 * Robolectric tests of the community screens outside the main tabs: hashtag lists, comments,
 * likers, reports, sharing with a credit, credit search, profiles, and login from the profile
 * editor. Most are opened through CommunityActivity with an EXTRA_VIEW_TYPE, and some through the
 * launcher's MainActivity. Each test seeds the test Server through its API, builds the activity,
 * and polls with waitFor, which moves the Robolectric main looper forward so that request
 * callbacks run. Activities that a screen starts for a result are built by hand from the recorded
 * intent, and their results are passed back with receiveResult. The helpers waitFor, items and
 * count are shared with CommunityFeedTest, whose @After also calls finishRequests.
 */
package app.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.feed.SkinListFragment;
import app.galtavik.SettingsFragment;
import app.galtavik.SettingsJobsTest;
import app.login.AccountJobsTest;
import app.login.LoginFragment;
import app.login.Server;
import app.share.CommentFragment;
import app.share.ReportFragment;
import app.testing.WardrobeFixture;
import app.share.UserProfileFragment;
import app.util.UrlClickableSpan;

import com.dalsabex.pelnedex.Ids;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ViewIds;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.community.CommunityCreditActivity;
import com.dalsabex.pelnedex.community.CommunityReportSkinListActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.dalsabex.pelnedex.webview.SafetyWebviewActivity;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import skin.wardrobe.WardrobeDatabase;

@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {
    static {
        // a spinner tells its listener of a selection after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Polls up to 400 times. Each round advances the paused main looper by 50 ms of looper time,
     * running the tasks that are due, then sleeps 10 ms of real time so background request threads
     * can post their answers. In all that is at most 20 s of looper time and about 4 s of sleep. A
     * last idle runs whatever was just posted before the final check, which fails with "timed out"
     * if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    @After
    public void finishRequests() throws InterruptedException {
        // a request still on its way (MainActivity's token refresh) answers in this test, not in the next one
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // Every thread whose stack has a frame in UserSession is joined for up to 10 s, and
            // one that ends sooner returns at once. The idle that follows runs the callbacks those
            // threads posted while this test still owns the application.
            if (Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().equals(UserSession.class.getName()))) t.getKey().join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // each test's own application, not the one a former test's late answer writes to
        Server.sessionOnThisApp();
        // a device has an Android id; Robolectric's starts empty
        UserSession.getInstance().setUserSession(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** The grid's own items, without its header and footer rows. */
    static Adapter items(AdapterView<?> list) {
        // A list with header or footer rows wraps its adapter in a WrapperListAdapter; unwrapping
        // gives positions that start at the first real item, and an adapter that is not a wrapper
        // is returned as is.
        Adapter a = list.getAdapter();
        return a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a;
    }

    static int count(AdapterView<?> list) {
        // A list with no adapter yet counts as 0 rows, so a wait can start before the first answer
        // arrives.
        return items(list) == null ? 0 : items(list).getCount();
    }

    /**
     * Counts the entries of the "data" array in the server's JSON answer for the path; org.json
     * throws JSONException if that array is missing.
     */
    static int serverCount(String path) throws Exception {
        return Server.get(path).getJSONArray("data").length();
    }

    /**
     * extras are read as key, value pairs; an odd number of extras makes extras[i + 1] throw
     * ArrayIndexOutOfBoundsException. setup() takes the activity through create, start and resume.
     */
    static CommunityActivity open(String viewType, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class);
        intent.putExtra("EXTRA_VIEW_TYPE", viewType);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
    }

    static Fragment shown(CommunityActivity activity) {
        // The screen's current page is whichever fragment sits in fragment_container; tests test
        // it with instanceof as the activity swaps fragments.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void hashtagShowsTheTaggedSkins() throws Exception {
        String alice = Server.user(Server.name("alice"));
        Server.skin(alice, "Knight #armor");
        // An untagged skin is made too, so the count of exactly 1 shows that the list keeps only
        // tagged skins.
        Server.skin(alice, "Plain skin");
        CommunityActivity activity = open("VIEW_TYPE_HASHTAG", "EXTRA_HASHTAG", "armor");
        GridView grid = shown(activity).getView().findViewById(R.id.gridView);
        waitFor(() -> count(grid) > 0);
        Adapter adapter = items(grid);
        assertEquals(1, adapter.getCount());
        assertEquals("Knight #armor", ((HashMap) adapter.getItem(0)).get("TITLE"));
    }

    @Test
    public void commentsListPostAndDeleteYourOwn() throws Exception {
        String alice = Server.user(Server.name("alice")), bob = Server.user(Server.name("bob")), carol = Server.user(Server.name("carol"));
        String skin = Server.skin(alice, "Cape");
        Server.api("POST", "/skin/" + skin + "/comment", bob, new JSONObject().put("comment", "nice cape"));
        // Carol is neither the skin's owner nor the first commenter, so the delete below acts on
        // her own comment only.
        UserSession.getInstance().setUserSession(carol);
        CommunityActivity activity = open("VIEW_TYPE_COMMENT", "EXTRA_SKIN_ID", skin, "EXTRA_USER_ID", alice);
        View root = shown(activity).getView();
        ListView list = root.findViewById(ResourceIds.commentList);
        waitFor(() -> count(list) == 1);
        assertEquals("nice cape", ((Map) items(list).getItem(0)).get("COMMENT"));

        ((EditText) root.findViewById(ResourceIds.commentInput)).setText("me too");
        root.findViewById(ResourceIds.sendButton).performClick();
        waitFor(() -> count(list) == 2);
        assertEquals(2, serverCount("/skin/" + skin + "/comments"));

        // The new comment may be in the first or the second row, so its index is worked out from
        // the first row's text: 0 if that row is hers, otherwise 1.
        int mine = "me too".equals(((Map) items(list).getItem(0)).get("COMMENT")) ? 0 : 1;
        // The row view comes from the adapter itself, not from the list's laid-out children, so it
        // exists whether or not the list has been laid out.
        View row = ((ListAdapter) items(list)).getView(mine, null, list);
        row.findViewById(ResourceIds.deleteButton).performClick();
        waitFor(() -> count(list) == 1);
        assertEquals(1, serverCount("/skin/" + skin + "/comments"));
    }

    @Test
    public void theCommentListShowsTheNewestPageAndItsHeaderTheEarlierComments() throws Exception {
        String alice = Server.user(Server.name("alice")), bob = Server.user(Server.name("bob"));
        String skin = Server.skin(alice, "Cape");
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // a new second, which the comments share
        // 21 comments are one more than the first page of 20 that the next wait expects.
        for (int i = 1; i <= 21; i++) Server.api("POST", "/skin/" + skin + "/comment", bob, new JSONObject().put("comment", "c" + i));
        CommunityActivity activity = open("VIEW_TYPE_COMMENT", "EXTRA_SKIN_ID", skin, "EXTRA_USER_ID", alice);
        ListView list = shown(activity).getView().findViewById(ResourceIds.commentList);
        waitFor(() -> count(list) == 20);
        // list.getAdapter() here is the wrapping adapter, not items, so its position 0 is the
        // header row; clicking it fetches the one remaining comment, for 21.
        list.getAdapter().getView(0, null, list).performClick(); // the "load previous" header
        waitFor(() -> count(list) == 21);
    }

    @Test
    public void aHashtagInACommentOpensTheTaggedSkins() throws Exception {
        String alice = Server.user(Server.name("alice")), bob = Server.user(Server.name("bob"));
        String skin = Server.skin(alice, "Cape");
        Server.api("POST", "/skin/" + skin + "/comment", bob, new JSONObject().put("comment", "see #capes"));
        CommunityActivity activity = open("VIEW_TYPE_COMMENT", "EXTRA_SKIN_ID", skin, "EXTRA_USER_ID", alice);
        ListView list = shown(activity).getView().findViewById(ResourceIds.commentList);
        waitFor(() -> count(list) == 1);
        View row = ((ListAdapter) items(list)).getView(0, null, list);
        TextView text = row.findViewById(ResourceIds.commentText);
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one clickable span means the hashtag was the only part of the text turned into a
        // link.
        assertEquals(1, spans.length);
        spans[0].onClick(text);
        // The span starts a new CommunityActivity for the tag, and its extras carry the view type
        // and the tag without the "#".
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("VIEW_TYPE_HASHTAG", next.getStringExtra("EXTRA_VIEW_TYPE"));
        assertEquals("capes", next.getStringExtra("EXTRA_HASHTAG"));
    }

    @Test
    public void likersListShowsWhoLikedTheSkin() throws Exception {
        // The plain name is kept because the likers list shows USERNAME, while Server.user returns
        // the id used in paths and sessions.
        String bobName = Server.name("bob");
        String alice = Server.user(Server.name("alice")), bob = Server.user(bobName);
        String skin = Server.skin(alice, "Cape");
        Server.api("POST", "/skin/" + skin + "/like", bob, null);
        CommunityActivity activity = open("VIEW_TYPE_USER_LIST", "EXTRA_SKIN_ID", skin, "EXTRA_VIEW_USER_LIST_TYPE", "USER_LIST_TYPE_LIKE");
        ListView list = shown(activity).getView().findViewById(ResourceIds.userListView);
        waitFor(() -> count(list) == 1);
        assertEquals(bobName, ((Map) items(list).getItem(0)).get("USERNAME"));
    }

    @Test
    public void reportASkinWithAReason() throws Exception {
        String alice = Server.user(Server.name("alice")), bob = Server.user(Server.name("bob"));
        String skin = Server.skin(alice, "Copied");
        UserSession.getInstance().setUserSession(bob);
        CommunityActivity activity = open("VIEW_TYPE_REPORT", "EXTRA_SKIN_ID", skin);
        ((EditText) shown(activity).getView().findViewById(ResourceIds.field_report_edit)).setText("it is my skin");
        // The reason typed in is what the toast must show, and that toast is how the test sees
        // that the report went through.
        shadowOf(activity).clickMenuItem(ResourceIds.send_button);
        waitFor(() -> "it is my skin".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportAUserFromTheirProfile() throws Exception {
        String bob = Server.user(Server.name("bob")), me = Server.user(Server.name("reporter"));
        UserSession.getInstance().setUserSession(me);
        CommunityActivity activity = open("VIEW_TYPE_PROFILE", "EXTRA_USER_ID", bob);
        // The profile binds its menu once loaded, so the report waits for it.
        waitFor(() -> shown(activity).getView().findViewById(ResourceIds.follow_button).getTag() != null);
        // The report item is clicked only after the profile has loaded, and the report form then
        // replaces the profile in the container.
        shadowOf(activity).clickMenuItem(ResourceIds.action_report);
        waitFor(() -> shown(activity) instanceof ReportFragment && shown(activity).getView() != null);
        ((EditText) shown(activity).getView().findViewById(ResourceIds.field_report_edit)).setText("rude name");
        shadowOf(activity).clickMenuItem(ResourceIds.send_button);
        waitFor(() -> "rude name".equals(ShadowToast.getTextOfLatestToast())); // the server found the user
    }

    @Test
    public void reportACommentFromItsRow() throws Exception {
        String alice = Server.user(Server.name("alice")), bob = Server.user(Server.name("bob"));
        String skin = Server.skin(alice, "Cape");
        Server.api("POST", "/skin/" + skin + "/comment", bob, new JSONObject().put("comment", "spam spam"));
        // Alice, the skin's owner, reports bob's comment from its row.
        UserSession.getInstance().setUserSession(alice);
        CommunityActivity activity = open("VIEW_TYPE_COMMENT", "EXTRA_SKIN_ID", skin, "EXTRA_USER_ID", alice);
        ListView list = shown(activity).getView().findViewById(ResourceIds.commentList);
        waitFor(() -> count(list) == 1);
        ((ListAdapter) items(list)).getView(0, null, list).findViewById(ResourceIds.reportButton).performClick();
        waitFor(() -> shown(activity) instanceof ReportFragment && shown(activity).getView() != null);
        ((EditText) shown(activity).getView().findViewById(ResourceIds.field_report_edit)).setText("it is spam");
        shadowOf(activity).clickMenuItem(ResourceIds.send_button);
        waitFor(() -> "it is spam".equals(ShadowToast.getTextOfLatestToast())); // the server found the skin
    }

    @Test
    public void shareAWardrobeSkinWithTitleHashtagAndACreditPickedBySearchThenMyProfileListsIt() throws Exception {
        String bobName = Server.name("bob");
        String bob = Server.user(bobName);
        // A new Google user, who has no name until edit profile gives one.
        String me = Server.api("POST", "/user/session", null, new JSONObject().put("id_token", Server.googleIdToken("g" + System.nanoTime())))
                .getJSONObject("data").getString("userid");
        // The session and the stored user info below are both set so the app treats this user as
        // logged in.
        UserSession.getInstance().setUserSession(me);
        // As a login leaves it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                .putString("PREF_COMMUNITY_USER_INFO", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").toString()).commit();
        // One skin is inserted, and the wardrobe grid is expected to hold two rows, with the
        // inserted skin opened at row 1.
        WardrobeDatabase wardrobe = WardrobeFixture.openDatabase();
        wardrobe.insertWardrobeItem(WardrobeFixture.skin("Knight", 0, Color.GREEN, 64));

        // The launcher's wardrobe: the skin opens in the viewer, whose share button opens the share screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView wardrobeGrid = WardrobeFixture.fragment(main, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        waitFor(() -> count(wardrobeGrid) == 2);
        ((ListAdapter) items(wardrobeGrid)).getView(1, null, wardrobeGrid).performClick();
        waitFor(() -> WardrobeFixture.fragment(main, ViewerFragment.class).getView() != null);
        WardrobeFixture.fragment(main, ViewerFragment.class).getView().findViewById(ResourceIds.btn_share_to_community).performClick();
        // The share button starts CommunityActivity for a result. Robolectric only records that
        // intent, so the test builds the share screen from it.
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        View root = shown(activity).getView();
        ((EditText) root.findViewById(ResourceIds.titleEdit)).setText("Green knight");
        ((EditText) root.findViewById(ResourceIds.descEdit)).setText("for #knights");

        // the credit picker searches users by name and hands the chosen one back
        root.findViewById(ResourceIds.creditButton).performClick();
        // The credit button starts the picker for a result, and its intent is built into a
        // CommunityCreditActivity the same way.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        CommunityCreditActivity credit = Robolectric.buildActivity(CommunityCreditActivity.class, pick).setup().get();
        EditText search = credit.findViewById(ResourceIds.search_edit_text);
        search.setText(bobName);
        // The search runs on the keyboard's search action, as the return key on the search field
        // would send it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView users = credit.findViewById(ResourceIds.user_list_view);
        waitFor(() -> count(users) == 1);
        ((ListAdapter) items(users)).getView(0, null, users).findViewById(ResourceIds.select_user_layout).performClick();
        // Choosing a user ends the picker, and its result intent carries the choice.
        assertTrue(credit.isFinishing());
        // The picker's result is handed to the share screen by hand, paired with the request
        // intent it answers.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(credit).getResultIntent());

        shadowOf(activity).clickMenuItem(ResourceIds.actionShare);
        // The first share asks the user to agree to the posting rules; the server keeps the answer.
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.agreeButton).performClick();
        // The share ends in the app's confirmation, which closes the screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The confirmation message has to name the shared title.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Green knight"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
        // Exactly one skin tagged "knights" on the server shows that the description's hashtag
        // became the skin's tag.
        assertEquals(1, serverCount("/skins?type=taggedskins&tag=knights"));
        JSONObject shared = Server.get("/skins?type=taggedskins&tag=knights").getJSONArray("data").getJSONObject(0);
        assertEquals("Green knight", shared.getString("title"));
        // The credit stored on the server points at bob's id, the user picked in the search.
        assertEquals(bob, shared.getJSONObject("credit_to").getString("userid"));
        // Settings' "My profile" lists the user's own skins by their id.
        ((SmartTabLayout) main.findViewById(R.id.main_tabs)).getTabAt(4).performClick();
        // Idling after the tab click lets the settings page be created before its row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsJobsTest.tapRow(WardrobeFixture.fragment(main, SettingsFragment.class), main.getString(R.string.menu_my_profile));
        Fragment profile = WardrobeFixture.fragment(main, com.dalsabex.pelnedex.viewer.UserProfileFragment.class);
        // The first page (position 0) of the profile's pager lists the user's own skins, and its
        // one row must carry the id of the skin just shared.
        waitFor(() -> CommunityFeedTest.find(profile.getChildFragmentManager(), CommunityFragment.class, 0) != null);
        GridView mine = CommunityFeedTest.find(profile.getChildFragmentManager(), CommunityFragment.class, 0).getView().findViewById(R.id.community_gridview);
        waitFor(() -> count(mine) == 1);
        assertEquals(shared.getString("id"), ((Map) items(mine).getItem(0)).get("ID"));
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void aCreditSearchThatFailedOfflineRunsAgainOnline() throws Exception {
        String bobName = Server.name("bob");
        Server.user(bobName);
        CommunityCreditActivity credit = Robolectric.buildActivity(CommunityCreditActivity.class).setup().get();
        EditText search = credit.findViewById(ResourceIds.search_edit_text);
        search.setText(bobName);
        ConnectivityManager network = (ConnectivityManager) credit.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved here so it can be put back after the failed search.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the first search fails.
        shadowOf(network).setActiveNetworkInfo(null);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The failure shows as a SweetAlertDialog whose title is the search-failed string.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && credit.getString(StringResources.message_search_failed)
                .equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        shadowOf(network).setActiveNetworkInfo(online);
        // The same search text is sent again, now with the network back, and this time it must
        // list the user.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView users = credit.findViewById(ResourceIds.user_list_view);
        waitFor(() -> count(users) == 1);
    }

    @Test
    public void theOwnersEditOfASharedSkinShowsTheNewDescriptionBackInTheViewer() throws Exception {
        String me = Server.user(Server.name("owner"));
        String skin = Server.skin(me, "Cape");
        // A known description is set on the server so the viewer has text for the edit to replace.
        Server.api("PUT", "/skin/" + skin, me, new JSONObject().put("description", "old words"));
        UserSession.getInstance().setUserSession(me);
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit()
                .putString("PREF_COMMUNITY_USER_INFO", Server.api("GET", "/user/" + me, me, null).getJSONObject("data").toString()).commit();
        // From the launcher's My profile, the skin opens in the viewer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountJobsTest.tapSettingsRow(main, R.string.menu_my_profile);
        Fragment profile = WardrobeFixture.fragment(main, com.dalsabex.pelnedex.viewer.UserProfileFragment.class);
        waitFor(() -> CommunityFeedTest.find(profile.getChildFragmentManager(), CommunityFragment.class, 0) != null);
        GridView mine = CommunityFeedTest.find(profile.getChildFragmentManager(), CommunityFragment.class, 0).getView().findViewById(R.id.community_gridview);
        // Waits for a real child view as well as the count, because the tap below goes to
        // mine.getChildAt(0).
        waitFor(() -> count(mine) == 1 && mine.getChildCount() > 0);
        AccountJobsTest.frames(main);
        AccountJobsTest.tap(mine.getChildAt(0));
        waitFor(() -> WardrobeFixture.fragment(main, ViewerFragment.class).getView() != null);
        TextView desc = WardrobeFixture.fragment(main, ViewerFragment.class).getView().findViewById(ResourceIds.txt_desc);
        waitFor(() -> "old words".contentEquals(desc.getText()));

        // The owner's edit from the viewer's menu: the share screen in edit mode.
        shadowOf(main).clickMenuItem(ResourceIds.menu_edit_shared);
        // The edit item starts the share screen for a result, and that intent is built into a
        // CommunityActivity by hand.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class, edit).setup().get();
        AccountJobsTest.frames(screen);
        EditText descEdit = screen.findViewById(ResourceIds.descEdit);
        AccountJobsTest.tap(descEdit);
        descEdit.setText("new words");
        // In edit mode, the share action sends the edit and finishes the screen.
        shadowOf(screen).clickMenuItem(ResourceIds.actionShare);
        waitFor(screen::isFinishing);
        // Once its result reaches main, the viewer that is still open must show the new
        // description.
        shadowOf(main).receiveResult(edit, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> "new words".contentEquals(desc.getText()));
    }

    @Test
    public void aMentionInACommentOpensThatUsersProfile() throws Exception {
        String bobName = Server.name("bob");
        String alice = Server.user(Server.name("alice")), bob = Server.user(bobName);
        String skin = Server.skin(alice, "Cape");
        // Bob's own skin gives the first page of his profile exactly one row.
        Server.skin(bob, "Bob's own");
        // Bob's like of alice's skin gives the liked page exactly one row.
        Server.api("POST", "/skin/" + skin + "/like", bob, null);
        Server.api("POST", "/skin/" + skin + "/comment", alice, new JSONObject().put("comment", "thanks @" + bobName));
        CommunityActivity activity = open("VIEW_TYPE_COMMENT", "EXTRA_SKIN_ID", skin, "EXTRA_USER_ID", alice);
        ListView list = shown(activity).getView().findViewById(ResourceIds.commentList);
        waitFor(() -> count(list) == 1);
        TextView text = ((ListAdapter) items(list)).getView(0, null, list).findViewById(ResourceIds.commentText);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);

        ListView options = ShadowDialog.getLatestDialog().findViewById(ResourceIds.optionList);
        int profile = 0;
        while (!activity.getString(StringResources.viewProfile).equals(options.getAdapter().getItem(profile))) profile++;
        options.performItemClick(null, profile, profile);
        waitFor(() -> shown(activity) instanceof UserProfileFragment);
        // The profile opens with the mentioned name in its USER_NAME argument.
        assertEquals(bobName, shown(activity).getArguments().getString("USER_NAME"));
        // the second page lists the skins the user liked, once, even when shown before the profile loaded
        waitFor(() -> CommunityFeedTest.find(shown(activity).getChildFragmentManager(), CommunityFragment.class, 1) != null);
        ((ViewPager) shown(activity).getView().findViewById(ResourceIds.profile_pager)).setCurrentItem(1);
        GridView liked = CommunityFeedTest.find(shown(activity).getChildFragmentManager(), CommunityFragment.class, 1).getView().findViewById(R.id.community_gridview);
        waitFor(() -> count(liked) > 0);
        // The pause and idle give a second load of the liked page time to land; the count must
        // still be 1.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(liked));
        assertEquals("Cape", ((Map) items(liked).getItem(0)).get("TITLE"));
        // the first page lists the user's skins
        GridView skins = CommunityFeedTest.find(shown(activity).getChildFragmentManager(), CommunityFragment.class, 0).getView().findViewById(R.id.community_gridview);
        waitFor(() -> count(skins) == 1);
        assertEquals("Bob's own", ((Map) items(skins).getItem(0)).get("TITLE"));
        // back returns to the comments, and back again closes the screen
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back brings the comment page back with a new view, so its list is looked up again rather
        // than reused.
        waitFor(() -> shown(activity) instanceof CommentFragment && shown(activity).getView() != null);
        ListView again = shown(activity).getView().findViewById(ResourceIds.commentList);
        waitFor(() -> count(again) == 1);
        assertEquals("thanks @" + bobName, ((Map) items(again).getItem(0)).get("COMMENT"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // A second back has no page left to return to and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPullOnTheLikedTabAfterAnUnlikeEmptiesIt() throws Exception {
        String maker = Server.user(Server.name("maker")), fan = Server.user(Server.name("fan"));
        String skin = Server.skin(maker, "Liked once");
        Server.api("POST", "/skin/" + skin + "/like", fan, null);
        CommunityActivity activity = open("VIEW_TYPE_PROFILE", "EXTRA_USER_ID", fan);
        // The liked page is at position 1 of the profile pager and is shown only after its
        // fragment exists.
        waitFor(() -> CommunityFeedTest.find(shown(activity).getChildFragmentManager(), CommunityFragment.class, 1) != null);
        ((ViewPager) shown(activity).getView().findViewById(ResourceIds.profile_pager)).setCurrentItem(1);
        View liked = CommunityFeedTest.find(shown(activity).getChildFragmentManager(), CommunityFragment.class, 1).getView();
        GridView grid = liked.findViewById(R.id.community_gridview);
        waitFor(() -> count(grid) == 1);
        // The unlike goes straight to the server, so only the pull below can tell the grid.
        Server.api("DELETE", "/skin/" + skin + "/like", fan, null);
        // CommunityFeedTest.refresh calls the swipe layout's listener directly, the same as a
        // pull.
        CommunityFeedTest.refresh(liked.findViewById(R.id.swipe_container));
        waitFor(() -> count(grid) == 0);
    }

    @Test
    public void editingTheProfileSignedOutShowsTheLoginFirst() {
        // setUp signed out, so opening the profile editor starts the login view type instead.
        CommunityActivity activity = open("VIEW_TYPE_EDIT_PROFILE");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("VIEW_TYPE_LOGIN", login.getStringExtra("EXTRA_VIEW_TYPE"));
    }

    @Test
    public void aLoginFromEditingTheProfileSignedOutOpensTheEditor() throws Exception {
        String name = Server.name("editor"), me = Server.user(name);
        // The user's email is read from the server so the login form can be filled with it.
        String email = Server.api("GET", "/user/" + me, me, null).getJSONObject("data").getString("email");
        CommunityActivity activity = open("VIEW_TYPE_EDIT_PROFILE");
        Intent loginScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        CommunityActivity screen = Robolectric.buildActivity(CommunityActivity.class, loginScreen).setup().get();
        AccountJobsTest.frames(screen);
        View login = WardrobeFixture.fragment(screen, LoginFragment.class).getView();
        AccountJobsTest.tap(login.findViewById(R.id.btnSecondaryAction));
        ((EditText) login.findViewById(R.id.email_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_text)).setText("pw");
        AccountJobsTest.tap(login.findViewById(R.id.submit));
        waitFor(screen::isFinishing);
        // The login screen's result goes back to the editor screen that asked for it.
        shadowOf(activity).receiveResult(loginScreen, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AccountJobsTest.frames(activity);
        // After the login, the editor shows the user's own name in et_username.
        assertEquals(name, ((EditText) activity.findViewById(R.id.et_username)).getText().toString());
    }

    @Test
    public void aCommentSentSignedOutAsksForTheLoginAndPostsNothing() throws Exception {
        String alice = Server.user(Server.name("alice"));
        String skin = Server.skin(alice, "Cape");
        CommunityActivity activity = open("VIEW_TYPE_COMMENT", "EXTRA_SKIN_ID", skin, "EXTRA_USER_ID", alice);
        View root = shown(activity).getView();
        ((EditText) root.findViewById(ResourceIds.commentInput)).setText("hello");
        root.findViewById(ResourceIds.sendButton).performClick();
        // Any dialog counts here: the test checks only that one appeared and that the server holds
        // no comment.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(0, serverCount("/skin/" + skin + "/comments"));
    }

    @Test
    public void theReportSkinPickerHandsBackTheChosenSkin() throws Exception {
        String alice = Server.user(Server.name("alice")), me = Server.user(Server.name("reporter"));
        String skin = Server.skin(alice, "Copied cape");
        // The reporter follows alice, and the picker opened with TYPE 2 is expected to list
        // exactly her one skin.
        Server.api("POST", "/user/" + alice + "/follow", me, null);
        UserSession.getInstance().setUserSession(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityReportSkinListActivity.class);
        intent.putExtra("TYPE", 2);
        CommunityReportSkinListActivity picker = Robolectric.buildActivity(CommunityReportSkinListActivity.class, intent).setup().get();
        GridView grid = picker.getSupportFragmentManager().getFragments().get(0).getView().findViewById(Ids.grid_view);
        waitFor(() -> count(grid) == 1);
        ((ListAdapter) items(grid)).getView(0, null, grid).performClick();
        assertTrue(picker.isFinishing());
        // The picked skin goes back as SKINID and its title as DISPLAY.
        assertEquals(skin, shadowOf(picker).getResultIntent().getStringExtra("SKINID"));
        assertEquals("Copied cape", shadowOf(picker).getResultIntent().getStringExtra("DISPLAY"));
    }

    @Test
    public void anExternalLinkGivenOnlyByItsUrlGoesBackWithoutATitle() throws Exception {
        String alice = Server.user(Server.name("alice"));
        CommunityActivity activity = open("VIEW_TYPE_REPORT", "EXTRA_SKIN_ID", Server.skin(alice, "Copied"));
        shown(activity).getView().findViewById(ResourceIds.layout_report_video).performClick();
        ListView sources = ShadowDialog.getLatestDialog().findViewById(ResourceIds.list_report_source);
        // Idling lets the dialog's list lay out its rows, so getChildAt(3) is a real view.
        shadowOf(Looper.getMainLooper()).idle();
        sources.performItemClick(sources.getChildAt(3), 3, 3); // an external skin page
        // Choosing that source starts the picker for a result, and its intent is built into the
        // picker by hand.
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        CommunityReportSkinListActivity picker = Robolectric.buildActivity(CommunityReportSkinListActivity.class, form).setup().get();
        ((EditText) picker.findViewById(ViewIds.urlInput)).setText("https://example.com/skin");
        shadowOf(picker).clickMenuItem(ViewIds.actionSubmit);
        // Submitting a bare URL finishes the picker with the URL as DISPLAY and no TITLE extra.
        assertTrue(picker.isFinishing());
        assertEquals("https://example.com/skin", shadowOf(picker).getResultIntent().getStringExtra("DISPLAY"));
        assertNull(shadowOf(picker).getResultIntent().getStringExtra("TITLE"));
    }

    @Test
    public void aLinkInABioOpensThroughTheSafeBrowsingCheck() throws Exception {
        String bob = Server.user(Server.name("bob"));
        // The bio is set on the server with a URL in it, so the profile has a link to show.
        Server.api("PUT", "/user", bob, new JSONObject().put("bio", "my skins at https://example.com/skins"));
        CommunityActivity activity = open("VIEW_TYPE_PROFILE", "EXTRA_USER_ID", bob);
        TextView bio = shown(activity).getView().findViewById(ResourceIds.profile_bio);
        // Waits until the bio text holds exactly one UrlClickableSpan.
        waitFor(() -> bio.length() > 0 && ((Spanned) bio.getText()).getSpans(0, bio.length(), UrlClickableSpan.class).length == 1);
        ((Spanned) bio.getText()).getSpans(0, bio.length(), UrlClickableSpan.class)[0].onClick(bio);
        // The span starts its activity through the application, so the started intent is read from
        // the application's shadow, not the profile activity's.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SafetyWebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/skins", web.getStringExtra("WEBVIEW_URL"));
    }
}
