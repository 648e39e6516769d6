/*
 * Opens FrameActivity on its help screen through WardrobeFixture, finds the hosted
 * HelpFeedbackFragment, and checks that its list holds three items with the contact entry last.
 * Clicking that entry must start a view intent on a mailto URI, which Robolectric records instead
 * of launching.
 */
package com.dalsabex.pelnedex.navdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.settings.FrameActivity;

import app.testing.WardrobeFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings' help screen: FrameActivity hosts the other version's help list. */
@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackFragmentTest {

    @Test
    public void helpListsItsItemsAndContactWritesAMail() {
        // openFrame("help") opens the activity on the help screen, and fragment finds the hosted
        // fragment of the given class in it.
        FrameActivity activity = WardrobeFixture.openFrame("help");
        HelpFeedbackFragment help = WardrobeFixture.fragment(activity, HelpFeedbackFragment.class);
        ListView list = help.getView().findViewById(R.id.list_settings);
        assertEquals(3, list.getCount());
        assertEquals(activity.getString(R.string.item_help_feedback_contact_us), list.getItemAtPosition(2));

        // The click passes a null view, so the item listener must work from position 2 alone.
        list.performItemClick(null, 2, 2);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }
}
