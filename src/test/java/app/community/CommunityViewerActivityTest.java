package app.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.feed.SkinListFragment;
import app.feed.WardrobePagesTest;
import app.login.Server;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.editor.EditorActivity;
import com.dalsabex.pelnedex.editor.HsvPickerTest;
import com.dalsabex.pelnedex.viewer.ViewerActivity;
import com.dalsabex.pelnedex.viewer.ViewerActivityFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import skin.wardrobe.WardrobeDatabase;

/** A community skin opened from a profile's grid in CommunityActivity shows in ViewerActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommunityViewerActivityTest {

    /** Alice's skin "Knight", opened from her profile's grid in CommunityActivity: the ViewerActivity it starts. */
    private static ViewerActivity openKnight() throws Exception {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, knight()).setup().get();
        TextView author = viewer.findViewById(R.id.userNameText);
        CommunityJobsTest.waitFor(() -> author.getText().length() > 0);
        return viewer;
    }

    /** The intent that a tap on Alice's "Knight" in her profile's grid starts. */
    private static Intent knight() throws Exception {
        UserSession.getInstance().setUserSession(null);
        // the launcher opens the wardrobe before any other screen
        WardrobeFixture.openDatabase();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        alice = Server.user(Server.name("alice"));
        skin = Server.skin(alice, "Knight");
        CommunityActivity community = CommunityJobsTest.open("VIEW_TYPE_PROFILE", "EXTRA_USER_ID", alice);
        GridView grid = WardrobeFixture.fragment(community, CommunityFragment.class).getView().findViewById(R.id.community_gridview);
        CommunityJobsTest.waitFor(() -> CommunityJobsTest.count(grid) > 0);
        grid.getChildAt(0).performClick();
        return shadowOf(community).getNextStartedActivity();
    }

    private static String alice, skin;

    /** The More button's dialog, then its item of that text. */
    private static void more(ViewerActivity viewer, int item) {
        tap(viewer.findViewById(R.id.moreLayout));
        ListView more = ShadowDialog.getLatestDialog().findViewById(R.id.moreList);
        int at = -1;
        for (int i = 0; i < more.getCount(); i++) if (viewer.getString(item).equals(more.getItemAtPosition(i))) at = i;
        more.performItemClick(null, at, at);
    }

    /** A finger on the view's middle once its window is laid out. */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        HsvPickerTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    @Test
    public void aCommunitySkinOpensInTheViewerWhoseMoreMenuReportsIt() throws Exception {
        ViewerActivity viewer = openKnight();
        viewer.findViewById(R.id.moreLayout).performClick();
        ListView more = ShadowDialog.getLatestDialog().findViewById(R.id.moreList);
        String report = viewer.getString(R.string.menuReport);
        int at = -1;
        for (int i = 0; i < more.getCount(); i++) if (report.equals(more.getItemAtPosition(i))) at = i;
        more.performItemClick(null, at, at);

        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals("VIEW_TYPE_REPORT", next.getStringExtra("EXTRA_VIEW_TYPE"));
        assertEquals(skin, next.getStringExtra("EXTRA_SKIN_ID"));
        WardrobeFixture.closeDatabase();
    }

    /** Edit on a community skin saves it and starts the wardrobe viewer that edits it: that viewer, its saved notice closed. */
    private static ViewerActivity editKnight() throws Exception {
        ViewerActivity viewer = openKnight();
        tap(viewer.findViewById(R.id.editButton));
        CommunityJobsTest.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        ViewerActivity saved = Robolectric.buildActivity(ViewerActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        // the save goes on while the new viewer starts (the skin's picture is fetched first)
        CommunityJobsTest.waitFor(() -> WardrobeDatabase.getInstance().existsInWardrobe("Knight"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
        return saved;
    }

    @Test
    public void theWardrobeTabListsTheSkinThatTheEditSaved() throws Exception {
        // the launcher on its community tab, from where the Knight's viewer is opened and its edit saves it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmartTabLayout tabs = main.findViewById(R.id.main_tabs);
        tap(tabs.getTabAt(2));
        editKnight();
        tabs.scrollTo(0, 0);
        tap(tabs.getTabAt(0));
        GridView wardrobe = WardrobeFixture.fragment(main, SkinListFragment.class).getView().findViewById(R.id.skinGrid);
        CommunityJobsTest.waitFor(() -> WardrobePagesTest.rows(wardrobe).contains("Knight;"));
        WardrobeFixture.closeDatabase();
    }

    /** On a tablet, where that viewer shows the part's faces beside the model. */
    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1000dp")
    public void editOpensTheFacesOfTheSavedSkinWhoseViewerThenDeletesIt() throws Exception {
        ViewerActivity saved = editKnight();
        // the head's faces show; a tap on the front, then on 2D, opens the editor on it
        CommunityJobsTest.waitFor(() -> saved.findViewById(R.id.part_face_front) != null);
        tap((View) saved.findViewById(R.id.part_face_front).getParent());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.select2dButton));
        Intent editor = shadowOf(saved).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("SKIN_HEAD", editor.getStringExtra("SELECTED_PART"));
        assertEquals("FRONT", editor.getStringExtra("SELECTED_FACE"));

        // back on the model, its More menu deletes the wardrobe skin
        saved.getOnBackPressedDispatcher().onBackPressed();
        CommunityJobsTest.waitFor(() -> saved.findViewById(R.id.moreLayout).isShown());
        more(saved, R.string.menuDelete);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
        assertFalse(WardrobeDatabase.getInstance().existsInWardrobe("Knight"));
        WardrobeFixture.closeDatabase();
    }

    /** Alice unshares the skin after her grid listed it: its details fail to load, and Save still keeps it. */
    @Test
    public void aSkinUnsharedAfterItsGridListedItStillSaves() throws Exception {
        Intent open = knight();
        Server.api("DELETE", "/skin/" + skin, alice, null);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, open).setup().get();
        // the model shows the skin's picture, which its worker downloaded
        CommunityJobsTest.waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("VIEWER") != null
                && ((ViewerActivityFragment) viewer.getSupportFragmentManager().findFragmentByTag("VIEWER")).getSkinBitmap() != null);
        tap(viewer.findViewById(R.id.saveLayout));
        CommunityJobsTest.waitFor(() -> WardrobeDatabase.getInstance().existsInWardrobe("Knight"));
        WardrobeFixture.closeDatabase();
    }

    /** The wardrobe holds another picture under the skin's title: Edit's Save as new, under a free title, edits the copy. */
    @Test
    public void editsSaveAsNewEditsTheCopyUnderItsTitle() throws Exception {
        ViewerActivity viewer = openKnight();
        WardrobeDatabase.getInstance().saveSkin(WardrobeFixture.skin("Knight", 0, Color.RED, 64));
        tap(viewer.findViewById(R.id.editButton));
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.existSkinOptionList);
        options.performItemClick(null, 1, 1);
        AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) title.findViewById(R.id.titleInput)).setText("Knight 2");
        tap(title.getButton(DialogInterface.BUTTON_POSITIVE));
        CommunityJobsTest.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals("Knight 2", next.getStringExtra("EXTRA_TITLE"));
        assertTrue(next.getBooleanExtra("EXTRA_DIRECT_EDIT", false));
        WardrobeFixture.closeDatabase();
    }

    @Test
    public void theSavedSkinsViewerRenamesIt() throws Exception {
        ViewerActivity saved = editKnight();
        saved.getOnBackPressedDispatcher().onBackPressed();
        CommunityJobsTest.waitFor(() -> saved.findViewById(R.id.moreLayout).isShown());
        more(saved, R.string.menuRename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = rename.findViewById(R.id.titleInput);
        assertEquals("Knight", input.getText().toString());
        input.setText("Paladin");
        tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Paladin", ((TextView) saved.findViewById(R.id.toolbarTitle)).getText().toString());
        assertTrue(WardrobeDatabase.getInstance().existsInWardrobe("Paladin"));
        assertFalse(WardrobeDatabase.getInstance().existsInWardrobe("Knight"));
        WardrobeFixture.closeDatabase();
    }
}
