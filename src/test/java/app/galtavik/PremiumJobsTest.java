/*
 * Robolectric tests of the paywall and the premium-gated AI skin tab, each from a fresh
 * MainActivity with a fixed ANDROID_ID. Payment is decided by PurchaseManager's customer info:
 * tests leave it empty to stay unpaid, one sets a "premium" entitlement, and the After method
 * empties it again. Helpers switch pages, tap views at their centre, and draw the window frame by
 * frame so scrolls and animations run and colours can be read from the drawing. The paid test
 * follows a prompt to a generated skin saved in the wardrobe database, listed in the AI feed,
 * shown in the viewer and opened from the wardrobe grid.
 */
package app.galtavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.viewpager.widget.ViewPager;

import app.fragments.PagerHostFragment;
import app.feed.SkinListFragment;
import app.fragments.SectionPagerAdapter;
import app.testing.WardrobeFixture;
import app.util.PurchaseManager;

import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.editor.HsvPickerTest;
import com.dalsabex.pelnedex.subscription.SubscriptionActivity;
import com.dalsabex.pelnedex.viewer.ViewerDetailActivity;
import com.dalsabex.pelnedex.viewer.ViewerFragment;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import skin.wardrobe.WardrobeDatabase;

/** The paywall and the premium-gated AI skins, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS reaches the stand-in's https files
public class PremiumJobsTest {

    /**
     * Rebuilt in start() before every test.
     */
    MainActivity activity;

    @Before
    public void start() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // An empty entitlement map leaves the user unpaid, so premium set in one test does not
        // carry into the next.
        PurchaseManager.getInstance().updateCustomerInfo(new CustomerInfo(Collections.emptyMap()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Page 1 of the main pager holds a host fragment whose top fragment is the AI tab; idling lets
     * the page change settle before the lookup.
     */
    GaltaVikFragment openAiTab() {
        ViewPager pager = activity.findViewById(R.id.main_pager);
        pager.setCurrentItem(1);
        idle();
        return (GaltaVikFragment) ((PagerHostFragment) ((SectionPagerAdapter) pager.getAdapter()).getItem(1)).getTopFragment();
    }

    /** The window drawn as a screen draws it, frame by frame for a second, so the tab pager's scroll runs; returns the last frame. */
    static Bitmap frames(android.app.Activity screen) {
        View window = screen.getWindow().getDecorView();
        // One bitmap sized to the decor view is redrawn each frame, so only the last drawing is
        // returned.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // 60 steps of 16 ms cover about 0.96 seconds of looper time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
        }
        return frame;
    }

    static void tap(View view) {
        // Goes through the picker test's touch helper at the view's centre, so the tap runs real
        // touch handling rather than performClick.
        HsvPickerTest.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The colour drawn at the left end of the view, where no word lies. */
    static int leftEnd(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Samples 2 px right of the view's left edge, halfway down, in window coordinates, which
        // match a frame drawn from the decor view.
        return frame.getPixel(at[0] + 2, at[1] + view.getHeight() / 2);
    }

    @Test
    public void anUnpaidGenerateOpensThePaywallWhichShowsItsPlansAndTheChosenOne() {
        // The Galta vik tab on the tab strip, then its first-use guide closed.
        tap(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_tabs)).getChildAt(0)).getChildAt(1));
        frames(activity);
        Dialog guide = ShadowDialog.getLatestDialog();
        tap(guide.findViewById(R.id.closeButton));
        View ai = WardrobeFixture.fragment(activity, GaltaVikFragment.class).getView();
        ((EditText) ai.findViewById(R.id.promptInput)).setText("red knight");
        tap(ai.findViewById(R.id.galtaVikGenerate));
        // The intent the generate tap started is built into its own paywall activity so its screen
        // can be checked.
        SubscriptionActivity paywall = Robolectric.buildActivity(SubscriptionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Bitmap frame = frames(paywall);
        TextView monthly = WardrobeFixture.assertShown(paywall.findViewById(R.id.monthly_option));
        TextView weekly = WardrobeFixture.assertShown(paywall.findViewById(R.id.weekly_option));
        assertEquals("Monthly", monthly.getText().toString());
        assertEquals("Weekly", weekly.getText().toString());
        // The chosen plan's left end is drawn in blueaccent: monthly starts chosen, and a tap on
        // weekly moves the colour to it.
        int chosen = paywall.getColor(R.color.blueaccent);
        assertEquals(chosen, leftEnd(frame, monthly));
        assertTrue(leftEnd(frame, weekly) != chosen);
        tap(weekly);
        frame = frames(paywall);
        assertEquals(chosen, leftEnd(frame, weekly));
        assertTrue(leftEnd(frame, monthly) != chosen);
        assertEquals("Subscribe", ((TextView) WardrobeFixture.assertShown(paywall.findViewById(R.id.purchase_button))).getText().toString());
        // The close word shows after the seconds that Remote Config gives, and closes the paywall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView close = WardrobeFixture.assertShown(paywall.findViewById(R.id.button_close));
        assertEquals(paywall.getString(R.string.close), close.getText().toString());
        tap(close);
        // Tapping close must finish the paywall.
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void thePaywallsPurchaseButtonLeavesTheUserUnpaid() {
        // The settings tab's special offer row opens the paywall.
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(4);
        idle();
        SettingsJobsTest.tapRow(WardrobeFixture.fragment(activity, SettingsFragment.class), activity.getString(R.string.menu_special_offer));
        Intent paywall = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), paywall.getComponent().getClassName());
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, paywall).setup().get();
        idle();
        assertEquals(View.VISIBLE, subscription.findViewById(R.id.monthly_option).getVisibility());
        // Pressing purchase and idling must leave premium off and ads still allowed.
        subscription.findViewById(R.id.purchase_button).performClick();
        idle();
        assertFalse(PurchaseManager.getInstance().hasPremium());
        assertTrue(activity.isAdsAllowed());
    }

    @Test
    public void aiSkinIsLockedUntilPaidThenMadeByTheServerAndSavedToTheWardrobe() throws Exception {
        GaltaVikFragment ai = openAiTab();
        ((EditText) ai.getView().findViewById(R.id.promptInput)).setText("red knight");
        ai.getView().findViewById(R.id.galtaVikGenerate).performClick();
        idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The database gives null when it holds no skins, so the unpaid tap saved nothing.
        assertEquals(null, WardrobeDatabase.getInstance().getAllWardrobeItems());

        // Only the test's own customer info makes the stand-in's customer paid.
        PurchaseManager.getInstance().updateCustomerInfo(new CustomerInfo(Map.of("premium", new EntitlementInfo(true))));
        ai.getView().findViewById(R.id.galtaVikGenerate).performClick();
        // Polls up to 200 rounds of idle plus 25 ms sleep, about five seconds, until the made skin
        // is saved.
        for (int i = 0; i < 200 && WardrobeDatabase.getInstance().getAllWardrobeItems() == null; i++) {
            idle();
            Thread.sleep(25);
        }
        List items = WardrobeDatabase.getInstance().getAllWardrobeItems();
        assertEquals(1, items.size());
        Map<String, Object> added = (Map<String, Object>) items.get(0);
        assertEquals("AI Skin", added.get("TITLE"));
        // The saved skin's DESC is a JSON object recording the prompt it was made from.
        JSONObject generation = new JSONObject(String.valueOf(added.get("DESC")));
        assertEquals("red knight", generation.getString("prompt"));

        // Shown again, the tab loads its feed, which lists the made skin; a tap fetches it (over https) and shows it in the viewer.
        com.ogaclejapan.smarttablayout.SmartTabLayout tabs = activity.findViewById(R.id.main_tabs);
        // Switching to tab 0 and back shows the AI tab again, which starts its feed load.
        tabs.getTabAt(0).performClick();
        tabs.getTabAt(1).performClick();
        android.widget.GridView grid = ai.getView().findViewById(R.id.gridView);
        // Waits until the adapter holds more than numColumns positions, the first row of cells
        // being the header.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() <= grid.getNumColumns(); i++) {
            idle();
            Thread.sleep(25);
        }
        // Shown once more, the feed is loaded afresh, not added again to what it shows.
        tabs.getTabAt(0).performClick();
        tabs.getTabAt(1).performClick();
        // A fixed 40 rounds, about a second, since a reload that adds nothing gives no change to
        // wait for.
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(25);
        }
        // The feed's wrapped count must equal the server's generations count, so the second load
        // replaced the list rather than appending to it.
        assertEquals(app.login.Server.api("GET", "/skins/generations", null, null).getJSONArray("data").length(),
                ((android.widget.WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount());
        grid.performItemClick(null, grid.getNumColumns(), 0); // the first cell below the header row
        Intent viewer = null;
        for (int i = 0; i < 200 && viewer == null; i++) {
            idle();
            Thread.sleep(25);
            viewer = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ViewerDetailActivity.class.getName(), viewer.getComponent().getClassName());
        // 64 × 64 pixels at 4 bytes each is 16384 bytes, one whole skin of raw pixels.
        assertEquals(64 * 64 * 4, viewer.getByteArrayExtra("FULL_VIEW_BYTE").length);
        // Building the viewer from that intent checks it sets up without error.
        Robolectric.buildActivity(ViewerDetailActivity.class, viewer).setup();

        // The wardrobe asks for the made skin, takes its pixels (a red shirt), and then opens it in the viewer.
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(0);
        // Waits until the stored DESC contains "created", which the wardrobe writes once it has
        // taken the made skin.
        for (int i = 0; i < 200 && !String.valueOf(WardrobeDatabase.getInstance().getWardrobeItem("AI Skin").get("DESC")).contains("created"); i++) {
            idle();
            Thread.sleep(25);
        }
        Bitmap pixels = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The SKIN column holds raw pixel bytes, copied straight into a 64x64 ARGB_8888 bitmap.
        pixels.copyPixelsFromBuffer(ByteBuffer.wrap((byte[]) WardrobeDatabase.getInstance().getWardrobeItem("AI Skin").get("SKIN")));
        assertEquals(0xFFC62828, pixels.getPixel(20, 20));
        SkinListFragment wardrobe = WardrobeFixture.fragment(activity, SkinListFragment.class);
        GridView cells = wardrobe.getView().findViewById(R.id.skinGrid);
        ListAdapter shown = ((WrapperListAdapter) cells.getAdapter()).getWrappedAdapter();
        // Waits for two rows, the create tile and the AI skin, with the skin's DESC already
        // updated.
        for (int i = 0; i < 200 && !(shown.getCount() == 2 && String.valueOf(((Map) shown.getItem(1)).get("DESC")).contains("created")); i++) {
            idle();
            Thread.sleep(25);
        }
        shown.getView(1, null, cells).performClick();
        idle();
        // The viewer received the skin's title as its section_title argument.
        assertEquals("AI Skin", WardrobeFixture.fragment(activity, ViewerFragment.class).getArguments().getString("section_title"));
    }
}
