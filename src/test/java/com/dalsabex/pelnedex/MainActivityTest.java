/*
 * Checks MainActivity's tab shell under Robolectric: five pager pages, each a PagerHostFragment
 * stack with its own root, tab taps that switch the shown stack and bar title, and pages pushed on
 * the shown tab that back pops off. Building the activity also starts the application's services,
 * and pushFragmentWithSave swaps the pages above a root for the saved one.
 */
package com.dalsabex.pelnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.fragments.PagerHostFragment;
import app.galtavik.CommunityTabsFragment;
import app.galtavik.WardrobeFragment;
import app.login.LoginFragment;
import app.util.FirebaseRemoteConfigSource;
import app.util.InstanceHolder;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTabsSwitchesAndStacksPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The activity runs under the app's own Application class from this package, not the
        // platform default.
        assertTrue(activity.getApplication() instanceof Application);

        ViewPager pager = activity.findViewById(R.id.main_pager);
        SmartTabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(5, pager.getAdapter().getCount());
        // The tab strip's first child holds one view per tab, five like the pager's pages.
        assertEquals(5, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        // getItem(0) gives the wardrobe tab's host, whose top page must be WardrobeFragment right
        // after start.
        PagerHostFragment wardrobe = (PagerHostFragment) ((app.fragments.SectionPagerAdapter) pager.getAdapter()).getItem(0);
        assertTrue(wardrobe.getTopFragment() instanceof WardrobeFragment);
        assertEquals(activity.getString(R.string.main_tab_wardrobe), activity.getSupportActionBar().getTitle());

        // A tap on the third tab shows the community root and its title.
        tabs.getTabAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.getCurrentTabIndex());
        PagerHostFragment community = (PagerHostFragment) ((app.fragments.SectionPagerAdapter) pager.getAdapter()).getItem(2);
        assertTrue(community.getTopFragment() instanceof CommunityTabsFragment);
        assertEquals(activity.getString(R.string.main_tab_community), activity.getSupportActionBar().getTitle());

        // The login page goes on top of the shown tab, and back takes it off again.
        activity.openLoginTab();
        ShadowLooper.idleMainLooper();
        Fragment top = community.getTopFragment();
        assertTrue(top instanceof LoginFragment);
        // The pushed login page records in ROOT_TAB_IDX the tab it was opened on, here 2.
        assertEquals(2, top.getArguments().getInt("ROOT_TAB_IDX"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(community.getTopFragment() instanceof CommunityTabsFragment);
        // The wardrobe tab's stack is untouched by pushes and pops on the community tab.
        assertSame(wardrobe.getTopFragment().getClass(), WardrobeFragment.class);
    }

    @Test
    public void applicationStartsItsServices() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup alone starts Fresco, installs the Firebase remote-config source in InstanceHolder
        // and creates the news notification channel.
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(InstanceHolder.getInstance() instanceof FirebaseRemoteConfigSource);
        NotificationManager notifications = Application.getAppContext().getSystemService(NotificationManager.class);
        assertTrue(notifications.getNotificationChannel("news") != null);
    }

    @Test
    public void savingViewerReplacesThePagesAboveTheRoot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.openLoginTab();
        // Two login pages stack on the wardrobe tab, which is shown at start.
        activity.openLoginTab();
        ShadowLooper.idleMainLooper();
        LoginFragment saved = LoginFragment.newInstance(0, "saved");
        activity.pushFragmentWithSave(saved);
        ShadowLooper.idleMainLooper();
        PagerHostFragment wardrobe = (PagerHostFragment) ((app.fragments.SectionPagerAdapter)
                ((ViewPager) activity.findViewById(R.id.main_pager)).getAdapter()).getItem(0);
        assertSame(saved, wardrobe.getTopFragment());
        // One back press returns to WardrobeFragment, so the save replaced both login pages rather
        // than stacking on them.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(wardrobe.getTopFragment() instanceof WardrobeFragment);
    }
}
