/*
 * Shows a community section as a title in the action bar plus swipeable tab pages. newInstance
 * stores the section number and title in the arguments, onCreate copies them into fields, and
 * onCreateView inflates the layout and keeps its context. onActivityCreated then calls InitUI,
 * which waits for the first layout pass with a nonzero width before building the pager. Which of
 * the four tabs appear depends on a shared preference and on the community login state, and the
 * section number decides whether pages get a wardrobe-save flag. The host activity must be
 * MainActivity, since several methods cast to it.
 */
package com.dalsabex.pelnedex.navdrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.pages.CommunityPageFeaturedFragment;
import com.dalsabex.pelnedex.pages.CommunityPageFragment;
import com.dalsabex.pelnedex.utils.Logger;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * Use the {@link CommunityFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CommunityFragment extends Fragment {
    /**
     * Never assigned in the shown code, so onButtonPressed does nothing unless it is set
     * elsewhere.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Values above 10 turn on the wardrobe-save flag for the pages; values of 10 or less clear the
     * static constant in onCreate.
     */
    private int mSectionNumber;
    private String mSectionTitle;
    /**
     * Filled from the root view during layout; the pager is built only once this is above zero.
     */
    private int fragmentWidth;
    private int fragmentHeight;
    /**
     * Taken from the inflated view in onCreateView and later used for the page list and shared
     * preferences.
     */
    private Context mContext;
    private ViewPager mViewPager;
    /**
     * Counts onGlobalLayout invocations up to and including the one that builds the pages, for
     * logging only.
     */
    int calls;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param position     section number
     * @param sectionTitle section title
     * @return A new instance of fragment CommunityFragment.
     */
    public static CommunityFragment newInstance(int position, String sectionTitle) {
        CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", position);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every tab the fragment may show, in display order; a new array is returned on each call.
     */
    private static int[] tabs() {
        return new int[]{
                R.string.fragment_community_tab_0,
                R.string.fragment_community_tab_1,
                R.string.fragment_community_tab_2,
                R.string.fragment_community_tab_3
        };
    }

    /**
     * Sets the action bar title and builds the tab pages once the view is laid out.
     */
    private void InitUI() {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(mSectionTitle);
        // Measuring and building the pages is deferred because the view has no size until its
        // first layout pass.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The fragment's view may already be gone when a layout callback arrives, so such
                // callbacks are ignored.
                if (getView() == null) {
                    return;
                }
                calls++;
                fragmentWidth = getView().getWidth();
                fragmentHeight = getView().getHeight();

                // A width of 0 means the view is not laid out yet, so the listener stays
                // registered and waits for a later pass.
                if (fragmentWidth > 0) {
                    Logger.D(Logger.getTag(), "Fragment Width: "
                            + String.valueOf(fragmentWidth) + " Height: "
                            + String.valueOf(fragmentHeight));

                    Logger.D(Logger.getTag(), "Calls to onGlobalLayout: "
                            + String.valueOf(calls));
                    // The listener is removed before the pages are built, so the adapter is
                    // created once even though layouts keep happening.
                    getView().getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);

                    // Init PageView
                    FragmentPagerItems pages = new FragmentPagerItems(mContext);
                    SharedPreferences sp = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                    Logger.W(Logger.getTag(), ".......DEBUG... " + sp.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false));

                    for (int tab : tabs()) {
                        // The featured tab is shown only when this preference is true; it defaults
                        // to false when missing.
                        if (tab == R.string.fragment_community_tab_0 && sp.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false) == false)
                            continue;
                        // Hide the last tab unless logged in to the community
                        if (tab == R.string.fragment_community_tab_3 && NetworkManager.instance().isValidCommunityLogIn() == false)
                            continue;
                        Bundle args = new Bundle();

                        // For example, section 12 gives every page the flag, while section 5 adds
                        // nothing and onCreate has already set the shared constant to false.
                        if (mSectionNumber > 10) {
                            args.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
                        }
                        // The first tab uses the featured page class; every other tab uses the
                        // generic community page with the same arguments.
                        if (tab == R.string.fragment_community_tab_0)
                            pages.add(FragmentPagerItem.of(getString(tab), CommunityPageFeaturedFragment.class, args));
                        else
                            pages.add(FragmentPagerItem.of(getString(tab), CommunityPageFragment.class, args));
                    }

                    FragmentPagerItemAdapter mAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);

                    mViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
                    mViewPager.setAdapter(mAdapter);
                    // Uses the full count of 4 even when some tabs are skipped, so all created
                    // pages stay in memory while swiping.
                    mViewPager.setOffscreenPageLimit(tabs().length);

                    SmartTabLayout mViewPagerTab = (SmartTabLayout) getView().findViewById(R.id.viewpagertab);
                    mViewPagerTab.setViewPager(mViewPager);
                    mViewPagerTab.setOnPageChangeListener(mPageChangeListener);
                }
            }
        });
    }

    /**
     * Only page selection is handled, and it is just logged.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Logger.W(Logger.getTag(), "Page selected : " + position);
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).onSessionViewCreated();
        InitUI();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(getArguments().getInt("section_number"),
                getArguments().getString("section_title"));
        if (mListener == null) {
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt("section_number");
            mSectionTitle = getArguments().getString("section_title");
        }
        // This runs before InitUI, so a low section number resets the global flag before any page
        // is built.
        if (mSectionNumber <= 10) {
            Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community, container, false);
        // The context is kept here because the layout callback runs later and needs it for
        // preferences and the page list.
        mContext = view.getContext();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        // Only the home button is handled and forwarded to the activity's back handling; other
        // items return false so other handlers can take them.
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.W(Logger.getTag(), "Home....");
                ((MainActivity) getActivity()).onBackPressed();
                retValue = true;
                break;
        }
        return retValue;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
