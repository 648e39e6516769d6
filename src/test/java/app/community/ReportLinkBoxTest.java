/*
 * Opens the community screen in report view for skin "s1" with nobody logged in, taps the report
 * form's video link box, and expects a showing dialog that holds the report source list.
 */
package app.community;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.community.CommunityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The report form's link box. */
@RunWith(RobolectricTestRunner.class)
public class ReportLinkBoxTest {

    @Test
    public void theFirstTapOnTheLinkBoxOpensTheSourceList() {
        // A null session makes the test run logged out, whatever an earlier test left behind.
        UserSession.getInstance().setUserSession(null);
        CommunityActivity activity = CommunityJobsTest.open("VIEW_TYPE_REPORT", "EXTRA_SKIN_ID", "s1");
        CommunityJobsTest.shown(activity).getView().findViewById(ResourceIds.layout_report_video).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        assertTrue(sources != null && sources.isShowing());
        assertNotNull(sources.findViewById(ResourceIds.list_report_source));
    }
}
