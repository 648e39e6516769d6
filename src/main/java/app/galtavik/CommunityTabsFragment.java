/*
 * Hosts a pager of community feed tabs under a tab strip. The pager and tab strip are built only
 * after the first layout pass that gives the view a non-zero width. The page list comes from a
 * fixed tab order: the featured tab appears only when a shared preference enables it, and the
 * following tab only when the user is logged in. Callers that ask for a refresh before the pager
 * exists only set a pending flag, which the layout callback later consumes. A size-filter dialog
 * pushes its choice into every feed page and updates the activity's filter icon.
 */
package app.galtavik;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import app.community.FeaturedFragment;

import app.feed.SkinFeedFragment;

import app.util.AnalyticsTracker;
import app.util.DebugLog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.UserSession;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.HashMap;

public class CommunityTabsFragment extends Fragment {

    /**
     * Taken from the inflated view in onCreateView, so preference reads and dialogs only work
     * after the view exists.
     */
    private Context context;

    /**
     * Both stay null until the layout callback in setupTabs runs; refresh and reload paths check
     * them before use.
     */
    private DeactivatableViewPager viewPager;
    private SmartTabLayout tabLayout;

    /**
     * Read from the arguments in onCreate; values above 10 add the wardrobe-saving flag to every
     * page bundle and skip the rest of onCreate.
     */
    private int sectionNumber;
    private String sectionTitle;

    /**
     * Null means the first dialog option, with no size filter; otherwise it holds the chosen size
     * label, such as "64 x 64".
     */
    private String filter;
    /**
     * Set when refreshTabsOnAttach runs before the pager exists, and cleared by the layout
     * callback once it has reloaded.
     */
    private boolean pendingReload;

    /**
     * Recorded by the layout callback and only logged; a width of 0 means layout has not finished
     * yet.
     */
    private int fragmentWidth;
    private int fragmentHeight;

    /**
     * Refreshes ads only when the current page is the first feed tab. That is index 1 when the
     * featured preference is on, because featured then takes index 0, and index 0 otherwise. For
     * example, with featured on and page 1 showing, refreshAds runs on that SkinFeedFragment; on
     * page 2 nothing happens.
     */
    public void checkNativeAds() {
        DebugLog.logWarning(DebugLog.callerTag(),"Check Native ads... "+viewPager +" :: "+(viewPager!=null?(viewPager.getAdapter().getCount()+" ("+viewPager.getCurrentItem()+") "):"null"));
        if (viewPager!=null && viewPager.getAdapter() instanceof FragmentPagerItemAdapter) {
            int page = viewPager.getCurrentItem();
            SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            boolean featured = pref.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false);
            if (page == (featured?1:0)) {
                Fragment frag = ((FragmentPagerItemAdapter) viewPager.getAdapter()).getPage(page);
                if (frag instanceof SkinFeedFragment) {
                    DebugLog.logWarning(DebugLog.callerTag(), "Check Native ads tab.. ");
                    ((SkinFeedFragment) frag).refreshAds();
                }
            }
        }
    }


    /**
     * Acts only on the currently shown page and ignores pages that are not SkinFeedFragment, such
     * as the featured page. A true argument clears the feed and loads from the start; false calls
     * reloadIfPopular instead.
     */
    public void reload(boolean first_page) {
        DebugLog.logWarning(DebugLog.callerTag(),"Reload... "+viewPager +" :: "+(viewPager!=null?(viewPager.getAdapter().getCount()+" ("+viewPager.getCurrentItem()+") "):"null")+" :: "+first_page);
        if (viewPager!=null && viewPager.getAdapter() instanceof FragmentPagerItemAdapter) {
            int page = viewPager.getCurrentItem();
            Fragment frag = ((FragmentPagerItemAdapter) viewPager.getAdapter()).getPage(page);
            if (frag instanceof SkinFeedFragment) {
                DebugLog.logWarning(DebugLog.callerTag(),"Refresh.. All.. ");
                if (first_page) {
                    ((SkinFeedFragment) frag).resetAndLoad();
                } else {
                    ((SkinFeedFragment)frag).reloadIfPopular();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        DebugLog.logWarning(DebugLog.callerTag(), "VISIBLE TAB :: " + isVisibleToUser);
    }

    public String getFilter() {
        return this.filter;
    }

    /**
     * Offers three fixed labels, and index 0 stands for "no filter". The same label array drives
     * both the row text and the highlight test below.
     */
    public void showFilterDialog() {
        AlertDialog.Builder filterAlertdialog = new AlertDialog.Builder(context);

        String[] grpSizes = {"All Skins", "64 x 64", "128 x 128"};
        // Each row is inflated fresh and convertView is ignored, so every row starts from the
        // default colours and only the selected row is re-highlighted.
        final ArrayAdapter adapter = new ArrayAdapter(context, ResourceIds2.filterItemLayout) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = getLayoutInflater().inflate(ResourceIds2.filterItemLayout, null, true);


                TextView content = (TextView) v.findViewById(ResourceIds.filterItemText);
                content.setText(grpSizes[position]);

                //set initial state.
                content.setTextColor(Color.parseColor("#858585"));
                content.setBackgroundColor(Color.parseColor("#ffffff"));

                // With no filter the first row is highlighted; otherwise the row whose label
                // equals the filter, ignoring case, is highlighted.
                if (filter == null) {
                    if (position == 0) {
                        content.setTextColor(Color.parseColor("#88c249"));
                        content.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    }
                } else {
                    if (filter.equalsIgnoreCase(grpSizes[position])) {
                        content.setTextColor(Color.parseColor("#88c249"));
                        content.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    }
                }

                return v;
            }
        };
        // The labels must be added to the adapter so that getItem(which) in the click handler
        // returns the chosen label.
        adapter.addAll(grpSizes);

        filterAlertdialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing index 0 stores null rather than the "All Skins" text, so analytics
                // records "no_filter" and the icon is cleared.
                if (which == 0) {
                    filter = null;
                } else {
                    filter = (String) adapter.getItem(which);
                }

                HashMap<String, String> data = new HashMap<>();
                data.put("filter", (filter == null) ? "no_filter" : filter);
                AnalyticsTracker.getInstance().trackEvent("community_main_filter_option", data);

                // Every feed page gets the same filter, so all feed tabs stay consistent.
                for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                    Fragment fragment = ((FragmentPagerItemAdapter) viewPager.getAdapter()).getPage(i);
                    if (fragment instanceof SkinFeedFragment) {
                        ((SkinFeedFragment) fragment).setFilter(filter);
                    }
                }

                // The filter icon is shown only when a size filter is set.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSkinFilterIcon((filter != null) ? true : false);
                }
            }
        });
        filterAlertdialog.show();
    }

    /**
     * Needs getView() to be non-null, which holds because it is called from onActivityCreated
     * after onCreateView.
     */
    private void setupTabs() {

        // Build the tabs once the view has been laid out.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can fire several times, and layoutCallCount counts the calls. Work
                // waits for a non-zero width, and the listener then removes itself so the pages
                // are built only once.
                if (getView()!=null) {
                    layoutCallCount++;
                    fragmentWidth = getView().getWidth();
                    fragmentHeight = getView().getHeight();
                    if (fragmentWidth > 0) {
                        DebugLog.logDebug(DebugLog.callerTag(), "Fragment Width: " + String.valueOf(fragmentWidth) + " Height: " + String.valueOf(fragmentHeight) + ":: " + viewPager);
                        DebugLog.logDebug(DebugLog.callerTag(), "Calls to onGlobalLayout: " + String.valueOf(layoutCallCount));

                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        final FragmentPagerItems pages = new FragmentPagerItems(context);

                        final SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                        DebugLog.logWarning(DebugLog.callerTag(), ".......DEBUG... " + prefs.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false));

                        // Tabs keep the defaultTabIds order. For example, with the preference off
                        // and no login, only the popular and recent tabs are added, at indices 0
                        // and 1.
                        for (int tab_id : defaultTabIds()) {
                            if (tab_id == StringResources.featured_tab) {
                                if (!prefs.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) continue;
                            }
                            if ((tab_id == StringResources.following_tab) && (!UserSession.getInstance().isLoggedIn())) continue;

                                Bundle bundle = new Bundle();
                                // Sections above 10 mark every page bundle with the
                                // wardrobe-saving flag.
                                if (sectionNumber > 10) {
                                    bundle.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
                                }
                                // The featured tab uses FeaturedFragment; every other tab uses
                                // SkinFeedFragment.
                                if (tab_id == StringResources.featured_tab) {
                                    pages.add(FragmentPagerItem.of(getString(tab_id), FeaturedFragment.class, bundle));
                                } else {
                                    pages.add(FragmentPagerItem.of(getString(tab_id), SkinFeedFragment.class, bundle));
                                }

                        }

                        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                                getChildFragmentManager(), pages);

                        viewPager = (DeactivatableViewPager) getView().findViewById(ResourceIds.viewPager);

                        viewPager.setAdapter(adapter);
                        // A limit equal to the page count makes the pager retain every page
                        // instead of destroying pages that are off screen.
                        viewPager.setOffscreenPageLimit(pages.size());

                        tabLayout = (SmartTabLayout) getView().findViewById(ResourceIds.tabLayout);
                        tabLayout.setViewPager(viewPager);
                        tabLayout.setOnPageChangeListener(pageChangeListener);
                        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
                            @Override
                            public void onTabClicked(int position) {
                                // Tapping the tab that is already selected restarts that feed from
                                // its first page.
                                if (viewPager != null && viewPager.getCurrentItem() == position) {
                                    reload(true);
                                }
                            }
                        });

                        // Handles a refresh that was requested before the pager existed.
                        if (pendingReload) {
                            pendingReload = false;
                            reload(true);
                        }

                    }
                }
            }
        });

    }

    /**
     * The order matters: refreshTabsOnAttach tests index 0 for the featured tab and the last index
     * for the following tab.
     */
    private static int[] defaultTabIds() {
        return new int[]{
                StringResources.featured_tab,
                StringResources.popular_tab,
                StringResources.recent_tab,
                StringResources.following_tab
        };
    }

    /**
     * Applies the same tab filtering as setupTabs but reuses the existing pager and tab strip, so
     * both must already be set. The offscreen limit is not changed here. The current page is then
     * reloaded from its start.
     */
    private void rebuildAdapter() {

        FragmentPagerItems pages = new FragmentPagerItems(context);

        final SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

        for (int tab_id : CommunityTabsFragment.defaultTabIds()) {
            if (tab_id == StringResources.featured_tab) {
                if (!prefs.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) continue;
            }
            if ((tab_id == StringResources.following_tab) && (!UserSession.getInstance().isLoggedIn())) continue;

                Bundle bundle = new Bundle();
                if (sectionNumber > 10) {
                    bundle.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
                }
                if (tab_id == StringResources.featured_tab) {
                    pages.add(FragmentPagerItem.of(getString(tab_id), FeaturedFragment.class, bundle));
                } else {
                    pages.add(FragmentPagerItem.of(getString(tab_id), SkinFeedFragment.class, bundle));
                }

        }

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), pages);

        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);

        reload(true);
    }


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CommunityTabsFragment newInstance(int sectionNumber, String title) {
        // onAttach reads both arguments back and assumes they are present; onCreate reads them
        // only if arguments exist.
        CommunityTabsFragment fragment = new CommunityTabsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public CommunityTabsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt("section_number");
            sectionTitle = getArguments().getString("section_title");
        }

        // The wardrobe sections return before the dirty flag below is cleared.
        if (sectionNumber > 10) {
            return; // Saved wardrobe page will be displayed.
        }

        if (AppConfig.mainTabsDirty) {
            AppConfig.mainTabsDirty = false;
        }
    }

    int layoutCallCount;
    /**
     * Only page selection does anything: it sends the selected tab's title to analytics.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            DebugLog.logWarning(DebugLog.callerTag(), "Page selected : "+position);
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("tab", String.valueOf(viewPager.getAdapter().getPageTitle(position)));
            AnalyticsTracker.getInstance().trackEvent("community_main_tap_switch", data);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view's context is kept for later preference reads and dialogs.
        View view = inflater.inflate(ResourceIds2.communityTabsLayout, container, false);
        context = view.getContext();
        return view;
    }

    /**
     * The host activity must be a MainActivity, or the cast that updates the title throws.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load layout and then load feeds.
        setupTabs();
        ((MainActivity) getActivity()).updatePageTitle(sectionTitle);
    }

    /**
     * Rebuilds the tabs when they no longer match the current state, then reloads the current
     * page. A logged-in user whose last tab is not following gets a rebuild. A logged-out user
     * whose last tab is following also gets a rebuild. The featured check runs only if no rebuild
     * has happened yet. When a rebuild does happen, rebuildAdapter already reloads the page, so
     * the call below loads it a second time.
     */
    public void refreshTabsOnAttach(boolean first_page) {

        DebugLog.logWarning(DebugLog.callerTag(), "ATTACHED........ "+tabLayout+" :: "+ viewPager);
        if ((tabLayout != null) && (viewPager != null)) {

            int tab_count = viewPager.getAdapter().getCount();

            // This is the index of the last tab.
            int last_tab_index = tab_count-1;

            boolean following_tab_matches = false;

            // For example, if the user logged in since the tabs were built, the last title is
            // "recent" rather than "following", so the adapter is rebuilt.
            if (UserSession.getInstance().isLoggedIn()) {
                if (!viewPager.getAdapter().getPageTitle(last_tab_index).toString().contentEquals(getString(StringResources.following_tab))) {
                    rebuildAdapter();
                } else {
                    following_tab_matches = true; // Last tab is FOLLOWING
                }
            } else {
                if (viewPager.getAdapter().getPageTitle(last_tab_index).toString().contentEquals(getString(StringResources.following_tab))) {
                    rebuildAdapter();
                } else {
                    following_tab_matches = true; //LAST TAB is not FOLLOWING.
                }
            }

            if (following_tab_matches) {

                final SharedPreferences prefs = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                // The first tab must be featured exactly when the preference is on; either
                // mismatch triggers a rebuild.
                if (prefs.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                    if (!viewPager.getAdapter().getPageTitle(0).toString().contentEquals(getString(StringResources.featured_tab))) {
                        rebuildAdapter();
                    }
                } else {
                    if (!prefs.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                        if (viewPager.getAdapter().getPageTitle(0).toString().contentEquals(getString(StringResources.featured_tab))) {
                            rebuildAdapter();
                        }
                    }
                }
            }

            reload(first_page);

            // Ads are checked here only while the global adsChecked flag is still false.
            if (!AppConfig.adsChecked) {
                checkNativeAds();
            }

        } else {
            // Do it later.
            pendingReload = true;
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button is routed to the activity's back dispatcher; any other item is
        // left unhandled by returning false.
        switch (item.getItemId()) {
            case android.R.id.home: {
                DebugLog.logWarning(DebugLog.callerTag(), "Home....");
                ((MainActivity)getActivity()).getOnBackPressedDispatcher().onBackPressed();
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Needs a MainActivity host and non-null arguments, because it reports this section's number
     * and title to the activity on every attach.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        ((MainActivity) ctx).onTabDataChanged(getArguments().getInt("section_number"), getArguments().getString("section_title"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
