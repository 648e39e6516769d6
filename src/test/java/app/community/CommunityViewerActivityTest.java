package app.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.login.Server;
import app.testing.WardrobeFixture;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;
import com.dalsabex.pelnedex.viewer.ViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A community skin opened from a profile's grid in CommunityActivity shows in ViewerActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommunityViewerActivityTest {

    @Test
    public void aCommunitySkinOpensInTheViewerWhoseMoreMenuReportsIt() throws Exception {
        UserSession.getInstance().setUserSession(null);
        // the launcher opens the wardrobe before any other screen
        WardrobeFixture.openDatabase();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String alice = Server.user(Server.name("alice"));
        String skin = Server.skin(alice, "Knight");
        CommunityActivity community = CommunityJobsTest.open("VIEW_TYPE_PROFILE", "EXTRA_USER_ID", alice);
        GridView grid = WardrobeFixture.fragment(community, CommunityFragment.class).getView().findViewById(R.id.community_gridview);
        CommunityJobsTest.waitFor(() -> CommunityJobsTest.count(grid) > 0);
        grid.getChildAt(0).performClick();

        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(community).getNextStartedActivity()).setup().get();
        TextView author = viewer.findViewById(R.id.userNameText);
        CommunityJobsTest.waitFor(() -> author.getText().length() > 0);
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
}
