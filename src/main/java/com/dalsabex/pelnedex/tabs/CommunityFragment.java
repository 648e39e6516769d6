/*
 * Hosts a swipeable, tabbed pager of community pages and keeps its tab set in step with a shared
 * preference and the community login state. The pager is built only once the fragment's view has
 * been laid out with a positive width, inside the global-layout listener that InitUI registers.
 * Until then mViewPager and mViewPagerTab stay null, and refreshViewPagerTab only records that a
 * reload is pending. Afterwards it compares the first and last tab titles with the current
 * preference and login state, rebuilds the adapter when they differ, and reloads the visible page.
 * The filter dialog stores the chosen filter and pushes it to every community page.
 */
package com.dalsabex.pelnedex.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.pages.CommunityPageFeaturedFragment;
import com.dalsabex.pelnedex.tabs.pages.CommunityPageFragment;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.utils.Logger;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class CommunityFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Both stay null until the first layout pass with a positive width, so every method that
     * touches them checks for null first.
     */
    private DeactivatableViewPager mViewPager;
    private SmartTabLayout mViewPagerTab;

    /**
     * Stays 0 when no arguments are given, which counts as "10 or below" in both onCreate and the
     * page-argument checks.
     */
    private int mSectionNumber;
    private String mSectionTitle;

    /**
     * Set by refreshViewPagerTab when the pager does not exist yet, and consumed once by InitUI
     * after the pager is built.
     */
    private boolean bLoadDataWhenInit = false;

    private Context mContext;
    /**
     * Null means "All Skins"; otherwise it holds the text of the chosen dialog item, such as "64 x
     * 64".
     */
    private String mFilter = null;

    private int fragmentWidth, fragmentHeight;
    /**
     * Counts onGlobalLayout invocations until the listener removes itself; it is only written to
     * the log.
     */
    int calls = 0;

    /**
     * onCreate and onAttach both read these two argument keys.
     */
    public static CommunityFragment newInstance(int sectionNumber, String sectionTitle) {
        CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    public CommunityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt("section_number");
            mSectionTitle = getArguments().getString("section_title");
        }
        // A section number of 10 or below turns the shared wardrobe flag off for the whole app;
        // sections above 10 instead pass the flag as true to each page.
        if(mSectionNumber<=10) {
            Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_community, container, false);
        // The view's context is kept for later preference reads, page-item creation and the filter
        // dialog.
        mContext = root.getContext();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI needs getView(), which is non-null here because onCreateView has already returned
        // the root view.
        this.InitUI();

        ((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Logger.W(Logger.getTag(), "VISIBLE TAB :: " + isVisibleToUser);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The cast means the host must be a MainActivity; any other activity causes a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((MainActivity) context).onSectionAttached(
                getArguments().getInt("section_number"),
                getArguments().getString("section_title"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Unhandled items return false so other handlers still see them; only the home button is
        // consumed.
        switch (item.getItemId()) {
            default:
                return false;
            case android.R.id.home:

                Logger.W(Logger.getTag(), "Home....");
                ((MainActivity)getActivity()).onBackPressed();
                return true;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The order matters: refreshViewPagerTab looks for the featured tab (tab_0) at index 0 and the
     * login-only tab (tab_3) at the last index.
     */
    private static int[] tabs() {
        return new int[]{
                R.string.fragment_community_tab_0,
                R.string.fragment_community_tab_1,
                R.string.fragment_community_tab_2,
                R.string.fragment_community_tab_3,
        };
    }

    /**
     * Rebuilds the page list from the current preference and login state, replaces the adapter,
     * rebinds the tab strip, then fully reloads the current page. For example, preference on and
     * logged in gives four pages (tab_0, tab_1, tab_2, tab_3), while preference off and logged out
     * gives two (tab_1, tab_2). It is only called after refreshViewPagerTab has checked that
     * mViewPager is non-null.
     */
    private void refreshAdapter() {
        FragmentPagerItems pages = new FragmentPagerItems(mContext);
        int[] tabs = tabs();
        SharedPreferences defaultsPref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
        for (int i = 0; i < tabs.length; i++) {
            // The featured tab is included only when the preference flag is true; a missing key
            // counts as false.
            if(tabs[i]==R.string.fragment_community_tab_0) {
                if(!defaultsPref.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                    continue;
                }
            }
            // The last tab appears only for a valid community login.
            if(tabs[i]==R.string.fragment_community_tab_3) {
                if(!NetworkManager.instance().isValidCommunityLogIn()) {
                    continue;
                }
            }

            Bundle args = new Bundle();
            if(mSectionNumber>10) {
                args.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
            }
            // The featured tab uses its own page class, so ReloadContent, CheckFirstPageAds and
            // the filter dialog, which act only on CommunityPageFragment, leave it alone.
            if(tabs[i]==R.string.fragment_community_tab_0) {
                pages.add(FragmentPagerItem.of(getString(tabs[i]), CommunityPageFeaturedFragment.class, args));
            }else {
                pages.add(FragmentPagerItem.of(getString(tabs[i]), CommunityPageFragment.class, args));
            }
        }

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), pages);

        mViewPager.setAdapter(adapter);
        mViewPagerTab.setViewPager(mViewPager);

        ReloadContent(true);
    }


    /**
     * onGlobalLayout can fire several times; while the width is still 0 the listener stays
     * registered and waits for a later pass.
     */
    private void InitUI() {
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The view can already be destroyed when a layout pass is delivered.
                if (getView() == null)
                    return;

                calls++;

                fragmentWidth = getView().getWidth();
                fragmentHeight = getView().getHeight();

                if (fragmentWidth > 0) {
                    Logger.D(Logger.getTag(),
                        "Fragment Width: " + String.valueOf(fragmentWidth) + " Height: " + String.valueOf(fragmentHeight) + ":: " + String.valueOf(mViewPager));
                    Logger.D(Logger.getTag(),
                            "Calls to onGlobalLayout: " + String.valueOf(calls));

                    // The listener is removed before the pager is built, so this setup runs once
                    // per view.
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    FragmentPagerItems pages = new FragmentPagerItems(mContext);
                    int[] tabs = tabs();
                    SharedPreferences defaultsPref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                    Logger.W(Logger.getTag(), ".......DEBUG... " + defaultsPref.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false));

                    for (int i = 0; i < tabs.length; i++) {
                        if(tabs[i]==R.string.fragment_community_tab_0) {
                            if(!defaultsPref.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                                continue;
                            }
                        }
                        if(tabs[i]==R.string.fragment_community_tab_3) {
                            if(!NetworkManager.instance().isValidCommunityLogIn()) {
                                continue;
                            }
                        }

                        Bundle args = new Bundle();
                        if(mSectionNumber>10) {
                            args.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
                        }
                        if(tabs[i]==R.string.fragment_community_tab_0) {
                            pages.add(FragmentPagerItem.of(getString(tabs[i]), CommunityPageFeaturedFragment.class, args));
                        }else {
                            pages.add(FragmentPagerItem.of(getString(tabs[i]), CommunityPageFragment.class, args));
                        }
                    }

                    FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                            getChildFragmentManager(), pages);

                    mViewPager = (DeactivatableViewPager) getView().findViewById(R.id.viewpager);
                    mViewPager.setAdapter(adapter);

                    // The offscreen limit equals the page count, so every page is kept loaded
                    // rather than only the neighbours of the current one.
                    mViewPager.setOffscreenPageLimit(pages.size());

                    mViewPagerTab = (SmartTabLayout) getView().findViewById(R.id.viewpagertab);
                    mViewPagerTab.setViewPager(mViewPager);
                    mViewPagerTab.setOnPageChangeListener(mPageChangeListener);
                    // Tapping the tab that is already selected forces a full reload of that page;
                    // tapping any other tab simply switches pages.
                    mViewPagerTab.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
                        @Override public void onTabClicked(final int position) {
                            if(mViewPager != null && mViewPager.getCurrentItem() == position) {
                                // pager already at the position
                                ReloadContent(true);
                            }
                        }
                    });

                    // Carries out a reload that refreshViewPagerTab requested before the pager
                    // existed.
                    if (bLoadDataWhenInit) {
                        bLoadDataWhenInit = false;

                        ReloadContent(true);
                    }
                }
            }
        });
    }

    /**
     * reqData picks the reload mode: true calls RefreshAllDatas and false calls InitDatas on the
     * current page. The login check runs first; only if it did not rebuild does the featured-tab
     * check run. Example: logged in while the last title is tab_2 triggers refreshAdapter, which
     * reloads fully, and the page is then reloaded again here with reqData.
     */
    public void refreshViewPagerTab(boolean reqData) {
        Logger.W(Logger.getTag(), "ATTACHED........ " + mViewPagerTab + " :: " + mViewPager);
        boolean bAdapterUpdate = true;
        if (mViewPagerTab != null && mViewPager != null) {
            // The adapter always holds at least tab_1 and tab_2, so iLast is at least 1.
            int iLast = mViewPager.getAdapter().getCount() - 1;

            // A login whose last tab is not tab_3, or a logout whose last tab still is tab_3,
            // means the tab set is stale.
            if(NetworkManager.instance().isValidCommunityLogIn()) {
                if(!mViewPager.getAdapter().getPageTitle(iLast).toString().contentEquals(getString(R.string.fragment_community_tab_3))) {
                    refreshAdapter();
                    bAdapterUpdate = false;
                }
            }else {
                if(mViewPager.getAdapter().getPageTitle(iLast).toString().contentEquals(getString(R.string.fragment_community_tab_3))) {
                    refreshAdapter();
                    bAdapterUpdate = false;
                }
            }

            if(bAdapterUpdate) {
                SharedPreferences defaultsPref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
                // The same kind of mismatch test for the first title: the preference is on but
                // tab_0 is missing, or the preference is off but tab_0 is still shown.
                if(defaultsPref.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                    if(!mViewPager.getAdapter().getPageTitle(0).toString().contentEquals(getString(R.string.fragment_community_tab_0))) {
                        refreshAdapter();
                    }
                }else {
                    if(!defaultsPref.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                        if(mViewPager.getAdapter().getPageTitle(0).toString().contentEquals(getString(R.string.fragment_community_tab_0))) {
                            refreshAdapter();
                        }
                    }
                }
            }

            ReloadContent(reqData);
            
            // Ad checks are skipped entirely in the pro build.
            if(!Constants.PRO_VERSION) {
                CheckFirstPageAds();
            }
        }else {
            bLoadDataWhenInit = true;
        }
    }

    /**
     * Only the first non-featured page is checked: index 1 when the featured preference is on,
     * index 0 when it is off. The index comes from the preference as it is now, not from the
     * adapter's current pages.
     */
    public void CheckFirstPageAds() {
        Logger.W(Logger.getTag(), "Check Native ads... " + mViewPager + " :: " + (mViewPager!=null ? mViewPager.getAdapter().getCount()+" ("+mViewPager.getCurrentItem()+") ":"null"));
        if(mViewPager != null && mViewPager.getAdapter() instanceof FragmentPagerItemAdapter) {
            int currentPage = mViewPager.getCurrentItem();

            SharedPreferences defaultsPref = mContext.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
            if(defaultsPref.getBoolean("PREF_COMMUNITY_FEATURED_SEGMENT_ENABLE", false)) {
                if(currentPage != 1) return;
            }else {
                if(currentPage != 0) return;
            }

            Fragment fragment = ((FragmentPagerItemAdapter) mViewPager.getAdapter()).getPage(currentPage);
            if(fragment instanceof CommunityPageFragment) {
                Logger.W(Logger.getTag(), "Check Native ads tab.. ");

                ((CommunityPageFragment) fragment).CheckNativeAdsWhenTab();
            }
        }
    }

    /**
     * Acts only on the visible page, and only if it is a CommunityPageFragment; before the pager
     * is built it only logs.
     */
    public void ReloadContent(boolean all) {
        Logger.W(Logger.getTag(), "Reload... " + mViewPager + " :: " + (mViewPager!=null ? mViewPager.getAdapter().getCount()+" ("+mViewPager.getCurrentItem()+") ":"null") + " :: " + all);
        if(mViewPager != null && mViewPager.getAdapter() instanceof FragmentPagerItemAdapter) {
            int currentPage = mViewPager.getCurrentItem();

            Fragment fragment = ((FragmentPagerItemAdapter) mViewPager.getAdapter()).getPage(currentPage);
            if(fragment instanceof CommunityPageFragment) {
                Logger.W(Logger.getTag(), "Refresh.. All.. ");
                if(all) {
                    ((CommunityPageFragment) fragment).RefreshAllDatas();
                }else {
                    ((CommunityPageFragment) fragment).InitDatas();
                }
            }
        }
    }

    /**
     * All three callbacks are empty except for logging the selected position.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new DeactivatableViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Logger.W(Logger.getTag(), "Page selected : " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * The dialog highlights the active filter in green on grey and leaves the other rows grey on
     * white. Choosing row 0 clears the filter; any other row stores that row's text.
     */
    public void openFilterDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        String[] items = new String[]{"All Skins", "64 x 64", "128 x 128"};
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.item_default) {
            @Override public View getView(final int position, final View convertView, final ViewGroup parent) {

                final View view = getLayoutInflater().inflate(R.layout.item_default, null, true);
                final TextView itemView = (TextView) view.findViewById(R.id.text);
                itemView.setText(items[position]);
                itemView.setTextColor(Color.parseColor("#858585"));
                itemView.setBackgroundColor(Color.parseColor("#ffffff"));

                // With no filter set, "All Skins" at position 0 is the highlighted row.
                if (mFilter == null) {
                    if (position == 0) {
                        itemView.setTextColor(Color.parseColor("#88c249"));
                        itemView.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    }
                } else if (mFilter.equalsIgnoreCase(items[position])) {
                    itemView.setTextColor(Color.parseColor("#88c249"));
                    itemView.setBackgroundColor(Color.parseColor("#f1f1f1"));
                }

                return view;
            }
        };
        arrayAdapter.addAll(items);

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If All Skin is selected, filter to null.
                        if (which == 0) {
                            mFilter = null;
                        } else {
                            mFilter = arrayAdapter.getItem(which);
                        }

                        // A page that getPage returns as null, or that is the featured page, fails
                        // the instanceof test and is skipped.
                        for(int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
                            Fragment page = ((FragmentPagerItemAdapter) mViewPager.getAdapter()).getPage(i);
                            if(page instanceof CommunityPageFragment) {
                                ((CommunityPageFragment) page).setFilter(mFilter);
                            }
                        }

                        // The menu is told whether a filter is active, which is true for any
                        // choice except "All Skins".
                        if(getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).updateCommunityMenu(mFilter != null);
                        }
                    }
                });
        builderSingle.show();
    }

    /**
     * Returns null when "All Skins" is active.
     */
    public String getFilter()  { return mFilter;}
}
