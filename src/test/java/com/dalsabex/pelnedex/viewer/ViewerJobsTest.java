/*
 * Drives ViewerFragment and the screens it opens (edit, 2D editor, share, detail, exporter and
 * community screens) from each entry mode: FROM_WARDROBE, FROM_SEARCH and FROM_COMMUNITY. Helpers
 * start MainActivity and push a viewer, save wardrobe rows, and poll the main looper with waitFor
 * until a condition holds or the test fails. Community cases first create users and skins over
 * HTTP through api or Server, and helper threads answer the GL renderer's capture requests. The
 * activity field is shared state: open, openWardrobeSkin and some tests set it, and frames,
 * onScreen, tap and the intent checks read it. Each test runs with a fixed device id and ends
 * logged out.
 */
package com.dalsabex.pelnedex.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.UserSession;

import app.fragments.PagerHostFragment;
import app.fragments.SectionPagerAdapter;
import app.feed.SkinListFragment;
import app.login.AccountJobsTest;
import app.login.Server;
import app.testing.WardrobeFixture;
import app.paint.SkinRenderer;
import app.share.CommentFragment;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.ArrayResources;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.editor.HsvPickerTest;
import app.util.BitmapUtils;
import skin.wardrobe.WardrobeDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The viewer's jobs, each from where the program opens the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

    /**
     * Set by open, openWardrobeSkin or the test itself; frames, onScreen and tap use it, so one of
     * those must run first.
     */
    private MainActivity activity;

    @Before
    public void device() {
        // Every test sees the same device id, set before any activity starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void logOut() {
        UserSession.getInstance().setUserSession(null);
    }

    /**
     * A 64×64 skin of one colour; tests assert on single pixels of it, such as (8, 8) or (11, 12).
     */
    private static Bitmap skin(int color) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * A raw map with the title and the STEVE model type; it serves both as the start of a wardrobe
     * row and as the viewer's arguments.
     */
    private static HashMap info(String title) {
        HashMap m = new HashMap();
        m.put("TITLE", title);
        m.put("TYPE", "STEVE");
        return m;
    }

    /**
     * Up to 300 rounds of idling the main looper and sleeping 20 ms, about 6 s; the final
     * assertion turns a timeout into a failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each call builds a new MainActivity and replaces the activity field, so intents and dialogs
     * are read from the newest one.
     */
    private ViewerFragment open(Map skinInfo, String mode) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewerFragment viewer = ViewerFragment.newInstance(skinInfo, mode, false);
        activity.pushFragment(viewer);
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /**
     * saveSkin must return true, or the test stops here; the viewer then gets a new map without
     * the bitmap, with the same title.
     */
    private ViewerFragment openWardrobeSkin(String title, int color) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HashMap row = info(title);
        row.put("SKIN", skin(color));
        row.put("SEQ", 0);
        assertTrue(WardrobeDatabase.getInstance().saveSkin(row));
        ViewerFragment viewer = ViewerFragment.newInstance(info(title), "FROM_WARDROBE", false);
        activity.pushFragment(viewer);
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /**
     * Casts the shadow's latest dialog, so a call throws ClassCastException when the latest dialog
     * is not a MaterialDialog.
     */
    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The stored SKIN value is read as a byte array; comparing the arrays compares the saved
     * pixels.
     */
    private static byte[] pixelsOf(String title) {
        return (byte[]) WardrobeDatabase.getInstance().getWardrobeItem(title).get("SKIN");
    }

    @Test
    public void viewsAWardrobeSkinWithItsTitleAndRenderer() {
        ViewerFragment viewer = openWardrobeSkin("Knight", Color.RED);
        // The viewer's arguments carry the shown title under section_title.
        assertEquals("Knight", viewer.getArguments().getString("section_title"));
        View holder = viewer.getView().findViewById(ResourceIds.renderer_container);
        // The renderer container must hold at least one child, the model view.
        assertTrue(((android.view.ViewGroup) holder).getChildCount() > 0);
    }

    @Test
    public void saveAsStoresACopyUnderTheTypedTitle() throws Exception {
        ViewerFragment viewer = openWardrobeSkin("Knight", Color.RED);
        // the Remote Config ad ratio kept at start, at 1: every save first tries an interstitial
        activity.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putFloat("PREF_ADMOB_RATIO_INTERSTITIAL_CREATE_SKIN", 1f).commit();
        viewer.getView().findViewById(ResourceIds.btn_save).performClick();
        MaterialDialog dialog = latestDialog();
        dialog.getInputEditText().setText("Knight copy");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The copy may be written after the dialog closes, so the test polls until a row with the
        // typed title exists.
        waitFor(() -> WardrobeDatabase.getInstance().existsInWardrobe("Knight copy"));
        shadowOf(Looper.getMainLooper()).idle();
        // No shown SweetAlertDialog may be of the error type, so the interstitial attempt must not
        // break the save.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SweetAlertDialog
                && ((SweetAlertDialog) d).getAlerType() == SweetAlertDialog.ERROR_TYPE));
        // The copy's stored bytes equal the original's, and the original row is kept.
        assertArrayEquals(pixelsOf("Knight"), pixelsOf("Knight copy"));
        assertTrue(WardrobeDatabase.getInstance().existsInWardrobe("Knight"));
    }

    @Test
    public void saveAsRefusesATitleAlreadyInTheWardrobe() throws Exception {
        ViewerFragment viewer = openWardrobeSkin("Knight", Color.RED);
        viewer.getView().findViewById(ResourceIds.btn_save).performClick();
        MaterialDialog dialog = latestDialog();
        dialog.getInputEditText().setText("Knight");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The "title exists" message comes instead of a save; its OK reopens the save-as dialog.
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing OK on the message must bring back a save-as dialog with its title field,
        // checked on the latest dialog.
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestDialog().isShowing());
        assertNotNull(latestDialog().getInputEditText());
    }

    @Test
    public void renamesThenDeletesAWardrobeSkinFromItsMenu() {
        ViewerFragment viewer = openWardrobeSkin("Knight", Color.RED);
        WardrobeDatabase db = WardrobeDatabase.getInstance();
        // The menu item is built from the id alone, so no menu has to be inflated for the handler
        // to run.
        viewer.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_edit_title));
        MaterialDialog rename = latestDialog();
        rename.getInputEditText().setText("Paladin");
        // The rename is checked at once, without waiting, so it must be finished when the click
        // returns.
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(db.existsInWardrobe("Paladin"));
        assertFalse(db.existsInWardrobe("Knight"));
        viewer.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_delete));
        // The latest dialog is the delete confirmation; its positive button removes the renamed
        // row.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(db.existsInWardrobe("Paladin"));
    }

    @Test
    public void editingASearchedSkinWhoseTitleExistsOverwritesIt() throws Exception {
        openWardrobeSkin("Knight", Color.RED);
        // The red pixels stored under Knight are kept to detect the overwrite.
        byte[] before = pixelsOf("Knight");
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blue.png");
        // A blue skin is written to a PNG in the cache folder, and its path serves as the searched
        // skin's URL.
        BitmapUtils.saveToPath(skin(Color.BLUE), png.getAbsolutePath());
        HashMap searched = info("Knight");
        searched.put("URL", png.getAbsolutePath());
        ViewerFragment viewer = open(searched, "FROM_SEARCH");
        viewer.getView().findViewById(ResourceIds.btn_edit).performClick();
        // The positive button confirms writing over the existing Knight; the test then waits until
        // the stored bytes differ from the red ones.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !Arrays.equals(before, pixelsOf("Knight")));
    }

    @Test
    public void aFaceEditedFromTheViewerShowsInItsModelOnReturn() throws Exception {
        ViewerFragment viewer = openWardrobeSkin("Knight", Color.RED);
        viewer.getView().findViewById(ResourceIds.btn_edit).performClick();
        // The edit screen is started for a result; that result is handed back to the activity by
        // hand once the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ViewerEditActivity edit = Robolectric.buildActivity(ViewerEditActivity.class, editIntent).setup().visible().get();
        // picking the head on the model opens its faces (ModelPartPickTest plays the pick)
        edit.openFaceSelector("SKIN_HEAD", false);
        // The front face's parent is the click target, so the wait lasts until the face exists and
        // its parent has a listener.
        waitFor(() -> edit.findViewById(R.id.part_face_front) != null && ((View) edit.findViewById(R.id.part_face_front).getParent()).hasOnClickListeners());
        ((View) edit.findViewById(R.id.part_face_front).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog asks which editor to use; the 2D button starts EditorActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.select2dButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(edit).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.selectColor(Color.BLUE);
        long now = SystemClock.uptimeMillis();
        View canvas = editor.findViewById(R.id.temp_drawing_view);
        // A tap at (3, 4) in the canvas's view coordinates paints the chosen blue.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 3, 4, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 3, 4, 0));
        // Save writes the face back, and back closes the editor before the edit screen is left.
        editor.findViewById(R.id.iv_editor_tool_save).performClick();
        editor.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // back from the faces, then from the model, to the viewer: it draws the saved skin
        edit.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        edit.getOnBackPressedDispatcher().onBackPressed();
        // The result is delivered by hand with the edit screen's result code and no data, as the
        // system would on its return.
        shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        ViewerSkinsRenderer model = viewer.getView().findViewById(ResourceIds.renderer_container).findViewById(ResourceIds.skin_renderer);
        // the head's front starts at (8, 8) of the skin
        waitFor(() -> model.getImage() != null && model.getImage().getPixel(11, 12) == Color.BLUE);
    }

    /** How many pixels of the view, drawn as it shows, have that colour. */
    private static int pixelsShown(View view, int color) {
        // The bitmap is the view's size, so the view must already be laid out; createBitmap throws
        // for a width or height of 0.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int count = 0;
        // Counts only exact matches of the full ARGB value, so blended edge pixels do not count.
        for (int x = 0; x < shown.getWidth(); x++) for (int y = 0; y < shown.getHeight(); y++) if (shown.getPixel(x, y) == color) count++;
        return count;
    }

    @Test
    public void aFaceEditedFromTheWardrobeTabsViewerShowsInItsThumbnailBackOnTheTab() throws Exception {
        // As the process starts: nothing has changed the wardrobe yet.
        AppConfig.wardrobeChanged = false;
        // a red skin whose hat leaves the face bare
        HashMap knight = WardrobeFixture.skin("Knight", 0, Color.RED, 64);
        // Clears an 8×8 block, x 40 to 47 and y 8 to 15, to transparent.
        for (int x = 40; x < 48; x++) for (int y = 8; y < 16; y++) ((Bitmap) knight.get("SKIN")).setPixel(x, y, Color.TRANSPARENT);
        WardrobeFixture.openDatabase().insertWardrobeItem(knight);
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The wardrobe tab's grid; the test later reads Knight's tile from it again.
        GridView grid = WardrobeFixture.fragment(activity, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        // The grid's tiles: the create tile, then Knight.
        waitFor(() -> grid.getCount() > 1);
        // Drawing frames lays out the grid so its tile can take a tap at its centre.
        AccountJobsTest.frames(activity);
        AccountJobsTest.tap(grid.getChildAt(1));
        ViewerFragment viewer = WardrobeFixture.fragment(activity, ViewerFragment.class);
        AccountJobsTest.frames(activity);
        AccountJobsTest.tap(viewer.getView().findViewById(ResourceIds.btn_edit));
        Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ViewerEditActivity edit = Robolectric.buildActivity(ViewerEditActivity.class, editIntent).setup().visible().get();
        // the head picked on the model (ModelPartPickTest plays the pick), then its front face, in 2D
        edit.openFaceSelector("SKIN_HEAD", false);
        waitFor(() -> edit.findViewById(R.id.part_face_front) != null && ((View) edit.findViewById(R.id.part_face_front).getParent()).hasOnClickListeners());
        AccountJobsTest.frames(edit);
        AccountJobsTest.tap((View) edit.findViewById(R.id.part_face_front).getParent());
        AccountJobsTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.select2dButton));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(edit).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.selectColor(Color.BLUE);
        View canvas = editor.findViewById(R.id.temp_drawing_view);
        // The tap point is multiplied by the canvas view's own scale factors before it is
        // dispatched.
        HsvPickerTest.tap(canvas, 1.5f * canvas.getScaleX(), 1.5f * canvas.getScaleY());
        AccountJobsTest.tap(editor.findViewById(R.id.iv_editor_tool_save));
        // back from the faces, then from the model, to the viewer, then to the wardrobe tab
        edit.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        edit.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        // Back from the viewer returns to the wardrobe tab, whose thumbnail must now show the
        // edit.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // the tab's thumbnail of Knight shows the blue pixel of its head
        waitFor(() -> {
            // Frames are drawn on every round so the thumbnail can reload and be redrawn before it
            // is counted.
            AccountJobsTest.frames(activity);
            return pixelsShown(grid.getChildAt(1).findViewById(R.id.skin_view), Color.BLUE) > 0;
        });
    }

    @Test
    public void exportToTheGameOpensTheExporterWhichWritesCustomPng() throws Exception {
        ViewerFragment viewer = openWardrobeSkin("Knight", Color.RED);
        viewer.getView().findViewById(ResourceIds.btn_export).performClick();
        MaterialDialog options = latestDialog();
        // Calling onItemSelected directly picks option 1, the game export, without touching the
        // list.
        options.onItemSelected(options, new View(activity), 1, null, false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportToMCPEViewerActivity.class.getName(), started.getComponent().getClassName());
        // Setting up the exporter writes custom.png into the app's files folder.
        Robolectric.buildActivity(ExportToMCPEViewerActivity.class, started).setup();
        File custom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "custom.png");
        assertTrue(custom.exists());
        assertEquals(64, BitmapFactory.decodeFile(custom.getAbsolutePath()).getWidth());
    }

    /** A request to the backend stand-in's community API, as the app's client sends it. */
    private static JSONObject api(String path, String body, String token, String userId) throws Exception {
        // The base URL comes from UserSession.backendUrl, given a default; each request carries
        // the fixed token header, a bearer token and the user id header when given.
        HttpURLConnection c = (HttpURLConnection) new URL(UserSession.backendUrl("https://api.webapp.example/11") + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("token", "test");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (userId != null) c.setRequestProperty("userid", userId);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The whole answer is the failure message, so a missing data object shows what the server
        // sent.
        assertTrue(answer.toString(), answer.has("data"));
        return answer.getJSONObject("data");
    }

    @Test
    public void viewsACommunitySkinWithItsAuthorAndCountsFromTheBackend() throws Exception {
        // Signs up a user, gets an access token for it and shares a skin as that user; the share's
        // id is all the viewer is given.
        String uid = api("/user/session", "{\"email\":\"ann@example.com\",\"password\":\"pw\",\"signup\":true}", null, null).getString("userid");
        String token = api("/auth/token/refresh", "{}", null, uid).getString("access_token");
        String id = api("/skin/share", "{\"title\":\"Knight\",\"hash\":\"h1\",\"arm3px\":false}", token, uid).getString("id");
        HashMap community = new HashMap();
        community.put("ID", id);
        ViewerFragment viewer = open(community, "FROM_COMMUNITY");
        // The viewer fetches the skin by id, so the title arrives later and the test waits for it.
        waitFor(() -> "Knight".equals(viewer.getArguments().getString("section_title")));
        // The uploader read from the viewer must be the user who shared the skin, and a new skin
        // must show 0 likes.
        assertEquals(uid, ViewerFragment.getSkinInfoMap(viewer).get("UPLOADER_USER_ID"));
        assertEquals("0", ((TextView) viewer.getView().findViewById(ResourceIds.txt_likes)).getText().toString());
    }

    /**
     * Searches fragments and, recursively, their child fragment managers, so a fragment nested in
     * a pager host is also found.
     */
    private static boolean hosts(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) || hosts(f.getChildFragmentManager(), type)) return true;
        }
        return false;
    }

    @Test
    public void commentButtonHandsOnToTheCommentScreen() {
        HashMap community = info("Knight");
        // The uploader id is set in the map, so the viewer has it without a backend fetch.
        community.put("ID", "s404");
        community.put("UPLOADER_USER_ID", "u1");
        ViewerFragment viewer = open(community, "FROM_COMMUNITY");
        viewer.getView().findViewById(ResourceIds.btn_comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hosts(activity.getSupportFragmentManager(), CommentFragment.class));
    }

    /** The window drawn frame by frame for a second, so a pager scrolls to the tab tapped and a list lays out its rows. */
    private void frames() {
        // Sixty rounds of 16 ms, about a simulated second, each drawing the whole window into a
        // bitmap of its size.
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** The view on the screen that shows that text, or null. */
    private View onScreen(String text) {
        // findViewsWithText matches views showing that text; the first match is returned only if
        // it is shown and its left edge lies inside the window, which skips pager pages that are
        // off screen.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        for (View view : found) {
            view.getLocationInWindow(at);
            if (view.isShown() && at[0] >= 0 && at[0] < activity.getWindow().getDecorView().getWidth()) return view;
        }
        return null;
    }

    private void tap(View view) {
        // Taps the view's centre, then draws a second of frames so the tap's effects run.
        HsvPickerTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        frames();
    }

    /** From the community tab's recent feed, a tap on the skin of that title: the viewer's page. */
    private View openFromRecentFeed(String title) throws Exception {
        // Frames are drawn on every round so the feed can load and lay out the new row.
        waitFor(() -> {
            frames();
            return onScreen(title) != null;
        });
        tap(onScreen(title));
        // Page 2 of the main pager is a PagerHostFragment; its top fragment's view is the viewer
        // that the tap opened.
        View viewer = ((PagerHostFragment) ((SectionPagerAdapter) ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter()).getItem(2)).getTopFragment().getView();
        TextView likes = viewer.findViewById(ResourceIds.txt_likes);
        // The like count turning to "0" shows that the skin's details have loaded.
        waitFor(() -> "0".equals(likes.getText().toString()));
        frames();
        return viewer;
    }

    @Test
    public void aCommunitySkinsCommentPreviewShowsItsCommentAndOpensTheComments() throws Exception {
        // Server.user returns the new user's id, which is the uploader of both skins below.
        String maker = Server.user(Server.name("maker"));
        Thread.sleep(1100); // newer than the other tests' skins: the server keeps times in seconds
        String quiet = Server.name("quiet");
        Server.skin(maker, quiet);
        String talked = Server.name("talked");
        // One comment is posted on the second skin, so only that skin has something to preview.
        Server.api("POST", "/skin/" + Server.skin(maker, talked) + "/comment", maker, new JSONObject().put("comment", "nice cape"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 2 of the tab strip is the community tab.
        tap(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_tabs)).getChildAt(0)).getChildAt(2));
        // Opens the recent feed, where the skins just made come first.
        tap(onScreen(activity.getString(R.string.recent_tab)));

        // without comments the preview shows nothing, not a spinner that never ends
        assertFalse(openFromRecentFeed(quiet).findViewById(ResourceIds.load_more_progress).isShown());
        // Back leaves the first viewer so the second skin can be found in the feed.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TextView comment = openFromRecentFeed(talked).findViewById(ResourceIds.txt_comment_1);
        assertTrue(comment.isShown() && comment.getText().toString().contains("nice cape"));
        // Tapping the comment preview must open the comment screen.
        tap(comment);
        assertTrue(hosts(activity.getSupportFragmentManager(), CommentFragment.class));
    }

    @Test
    public void shareLinkCopiesTheShortUrlThatTheBackendGave() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinShareActivity.class);
        intent.putExtra("FULL_VIEW_FROM", "FROM_COMMUNITY");
        intent.putExtra("FULL_VIEW_MODEL", "STEVE");
        intent.putExtra("EXTRA_SKIN_URL", "https://s3.amazonaws.com/pelnedex/skins/knight.png");
        // The skin travels as bytes in the intent, as the viewer passes it.
        intent.putExtra("FULL_VIEW_BYTE", BitmapUtils.bitmapToBytes(skin(Color.RED)));
        SkinShareActivity share = Robolectric.buildActivity(SkinShareActivity.class, intent).setup().get();
        share.findViewById(ResourceIds.share_link_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link comes back asynchronously, so the test waits until the clipboard holds a clip.
        waitFor(() -> clipboard.hasPrimaryClip());
        String copied = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
        // The copied link must start with the backend URL from the backend.url system property
        // followed by the short-link path shown in the assertion.
        assertTrue(copied, copied.contains(System.getProperty("backend.url") + "/is.gd/"));
    }

    /** No GL here: a helper thread plays the frame callback that answers each capture request. */
    private static AtomicBoolean answerCaptures(SkinRenderer renderer) {
        // Loops until the returned flag is set, answering each capture request with a green 64×64
        // bitmap; the caller must set the flag, or the thread keeps running.
        AtomicBoolean stop = new AtomicBoolean();
        new Thread(() -> {
            while (!stop.get()) {
                if (renderer.isCaptureRequested()) renderer.onCaptured(skin(Color.GREEN));
                Thread.yield();
            }
        }).start();
        return stop;
    }

    /** Robolectric numbers MediaStore inserts from 1 and has no file behind them: this is the first one's. */
    private static ByteArrayOutputStream firstGalleryImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registers an output stream for the first inserted image's URI, so what the app writes to
        // that row lands in the returned buffer.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), out);
        return out;
    }

    @Test
    public void aPoseButtonInTheDetailViewAppliesItsPresetToTheViewer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerDetailActivity.class);
        intent.putExtra("FULL_VIEW_FROM", "FROM_WARDROBE");
        intent.putExtra("FULL_VIEW_MODEL", "STEVE");
        intent.putExtra("FULL_VIEW_BYTE", BitmapUtils.bitmapToBytes(skin(Color.RED)));
        ViewerDetailActivity detail = Robolectric.buildActivity(ViewerDetailActivity.class, intent).setup().get();
        // A separate renderer with STEVE parts and the red skin; the activity uses it for
        // capturing pose thumbnails.
        SkinRenderer capture = new SkinRenderer(detail);
        capture.loadParts("STEVE", null, skin(Color.RED));
        AtomicBoolean stop = answerCaptures(capture);
        // The helper thread is stopped once showPoseButtons returns.
        detail.showPoseButtons(capture);
        stop.set(true);
        LinearLayout buttons = detail.findViewById(ResourceIds.pose_button_layout);
        // There must be one button per pose in the list.
        assertEquals(ViewerDetailActivity.getPoseList().size(), buttons.getChildCount());
        // The presenter may be created after the buttons, so the test waits for it before
        // clicking.
        waitFor(() -> ViewerDetailActivity.getPresenter(detail) != null);
        buttons.getChildAt(2).performClick();
        Map chosen = (Map) ViewerDetailActivity.getPoseList().get(2);
        Map applied = ViewerDetailActivity.getPresenter(detail).getPartRotations();
        // Button 2 must apply pose 2's body rotation exactly, with a delta of 0.
        assertArrayEquals((float[]) chosen.get("SKIN_BODY"), (float[]) applied.get("SKIN_BODY"), 0f);
    }

    @Test
    public void savingTheSharePictureInsertsAJpegIntoTheGallery() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinShareActivity.class);
        intent.putExtra("FULL_VIEW_FROM", "FROM_WARDROBE");
        intent.putExtra("FULL_VIEW_MODEL", "STEVE");
        intent.putExtra("FULL_VIEW_BYTE", BitmapUtils.bitmapToBytes(skin(Color.RED)));
        SkinShareActivity share = Robolectric.buildActivity(SkinShareActivity.class, intent).setup().get();
        SkinRenderer model = new SkinRenderer(share);
        model.loadParts("STEVE", null, skin(Color.RED));
        // The share screen is given the renderer that the capture thread answers.
        share.applySkinModel(model);
        // The stream must be registered before the click, so the insert's write goes into it.
        ByteArrayOutputStream jpeg = firstGalleryImage();
        AtomicBoolean stop = answerCaptures(model);
        share.findViewById(ResourceIds.save_image_button).performClick();
        stop.set(true);
        // The save ends with a success dialog, which the test waits for.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.SUCCESS_TYPE);
        // The display name comes from the first recorded insert.
        String name = shadowOf(share.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        assertTrue(name, name.startsWith("Pelnedex_") && name.endsWith(".jpeg"));
        // The written bytes must decode to an image.
        assertNotNull(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()));
    }

    @Test
    public void comingBackToTheShareScreenAddsNoPoseThumbnail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinShareActivity.class);
        intent.putExtra("FULL_VIEW_FROM", "FROM_WARDROBE");
        intent.putExtra("FULL_VIEW_MODEL", "STEVE");
        intent.putExtra("FULL_VIEW_BYTE", BitmapUtils.bitmapToBytes(skin(Color.RED)));
        ActivityController<SkinShareActivity> screen = Robolectric.buildActivity(SkinShareActivity.class, intent).setup();
        SkinRenderer capture = new SkinRenderer(screen.get());
        capture.loadParts("STEVE", null, skin(Color.RED));
        AtomicBoolean stop = answerCaptures(capture);
        RecyclerView.Adapter poses = ((RecyclerView) screen.get().findViewById(ResourceIds.pose_recycler)).getAdapter();
        screen.get().setSkinModel(capture);
        shadowOf(Looper.getMainLooper()).idle();
        // The pose thumbnail count after the first load.
        int shown = poses.getItemCount();
        // back from another app: onResume shows the capture viewer again, whose renderer comes back
        screen.pause().resume();
        // The renderer is handed over again after pause and resume, as onResume brings it back,
        // and the count must not grow.
        screen.get().setSkinModel(capture);
        shadowOf(Looper.getMainLooper()).idle();
        stop.set(true);
        assertEquals(shown, poses.getItemCount());
    }

    @Test
    public void cancellingThePermissionRequestKeepsTheMinecraftExportOpen() {
        ExportToMCPEViewerActivity export = Robolectric.buildActivity(ExportToMCPEViewerActivity.class).setup().get();
        // Request code 9990 with empty permission and result arrays is what a cancelled request
        // delivers; the activity must stay open.
        export.onRequestPermissionsResult(9990, new String[0], new int[0]);
        assertFalse(export.isFinishing());
    }

    @Test
    public void exportToPhotosInsertsTheSkinIntoTheGallery() {
        ViewerFragment viewer = openWardrobeSkin("Knight", Color.RED);
        // Registered before the menu action, so the export's write lands in the buffer.
        ByteArrayOutputStream png = firstGalleryImage();
        viewer.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_export_photo));
        // The first recorded insert's display name must start with PelnedexSkin_ and end with
        // .png.
        String name = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name, name.startsWith("PelnedexSkin_") && name.endsWith(".png"));
        // (8, 8) of the exported image must be the skin's red.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getPixel(8, 8));
    }

    @Test
    public void a128SkinGetsThe128ExportOptionsAndIsExportedAt128() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HashMap row = info("Giant");
        Bitmap big = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        row.put("SKIN", big);
        row.put("SEQ", 0);
        assertTrue(WardrobeDatabase.getInstance().saveSkin(row));
        ViewerFragment viewer = ViewerFragment.newInstance(info("Giant"), "FROM_WARDROBE", false);
        activity.pushFragment(viewer);
        shadowOf(Looper.getMainLooper()).idle();
        String[] options128 = activity.getResources().getStringArray(ArrayResources.export_options_128);
        // The export button is clicked on every round until the dialog's first item matches the
        // 128 list, so the check holds once the viewer knows the skin's size.
        waitFor(() -> {
            viewer.getView().findViewById(ResourceIds.btn_export).performClick();
            return latestDialog().getItems().get(0).toString().equals(options128[0]);
        });
        // Option 0 of the 128 list starts the exporter, which must write custom.png at 128 pixels
        // wide.
        latestDialog().onItemSelected(latestDialog(), new View(activity), 0, null, false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(ExportToMCPEViewerActivity.class, started).setup();
        File custom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "custom.png");
        assertEquals(128, BitmapFactory.decodeFile(custom.getAbsolutePath()).getWidth());
    }

    private String logIn() throws Exception {
        // nanoTime makes the email differ on each call, so each sign-up makes a new account.
        String email = "viewer-" + System.nanoTime() + "@example.com";
        String uid = api("/user/session", "{\"email\":\"" + email + "\",\"password\":\"pw\",\"signup\":true}", null, null).getString("userid");
        // The new user becomes the app's session, which the like and report actions use.
        UserSession.getInstance().setUserSession(uid);
        return uid;
    }

    @Test
    public void likeButtonSendsTheLikeAndShowsTheCountTheBackendGave() throws Exception {
        String uid = logIn();
        String token = api("/auth/token/refresh", "{}", null, uid).getString("access_token");
        String id = api("/skin/share", "{\"title\":\"Liked\",\"hash\":\"h2\",\"arm3px\":false}", token, uid).getString("id");
        HashMap community = new HashMap();
        community.put("ID", id);
        ViewerFragment viewer = open(community, "FROM_COMMUNITY");
        waitFor(() -> "Liked".equals(viewer.getArguments().getString("section_title")));
        viewer.getView().findViewById(ResourceIds.btn_like).performClick();
        TextView likes = viewer.getView().findViewById(ResourceIds.txt_likes);
        // The count shown must be the one the backend returns after the like, 1 for a new skin.
        waitFor(() -> "1".equals(likes.getText().toString()));
    }

    @Test
    public void aLikeThatTheBackendRefusesEndsUnliked() throws Exception {
        logIn();
        HashMap community = info("Knight");
        community.put("ID", "s404");
        ViewerFragment viewer = open(community, "FROM_COMMUNITY");
        View like = viewer.getView().findViewById(ResourceIds.btn_like);
        // The number of dialogs shown before the click; a higher number afterwards shows the
        // refusal's message.
        int shown = ShadowDialog.getShownDialogs().size();
        like.performClick();
        // the refusal's message shows, and the like animation plays to its end
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each round advances the clock 100 ms, so the like animation can finish and re-enable
            // the button.
            return ShadowDialog.getShownDialogs().size() > shown && like.isEnabled();
        });
        // After the refusal the button must not stay selected.
        assertFalse(like.isSelected());
    }

    @Test
    public void reportAndShareToCommunityHandOnToTheCommunityScreens() throws Exception {
        logIn();
        HashMap community = info("Knight");
        community.put("ID", "s42");
        ViewerFragment viewer = open(community, "FROM_COMMUNITY");
        viewer.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_report));
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommunityActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("VIEW_TYPE_REPORT", report.getStringExtra("EXTRA_VIEW_TYPE"));
        // The report screen receives its view type and the skin's id as extras.
        assertEquals("s42", report.getStringExtra("EXTRA_SKIN_ID"));

        // This replaces the activity field, so the share intent is read from the new activity.
        ViewerFragment own = openWardrobeSkin("Mine", Color.RED);
        own.getView().findViewById(ResourceIds.btn_share_to_community).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("SHARE_TYPE_NEW", share.getStringExtra("SHARE_TYPE"));
        // The share screen receives an image file that already exists on disk.
        assertTrue(new File(share.getStringExtra("SHARE_IMAGE_PATH")).exists());
    }
}
