/*
 * Hosts a two-tab pager of wardrobe and wardrobe-edit pages, built only once the fragment's view
 * has been laid out with a non-zero width. onCreate reads the section number and title that
 * newInstance stores in the arguments, and clears AppConfig.sectionFlag unless the number exceeds
 * 10. onCreateView inflates the layout and keeps its context, and onActivityCreated then registers
 * a global layout listener. On the first pass with a real width, the listener removes itself,
 * builds one page per id from defaultPageIds, and wires the adapter to both the pager and the tab
 * strip.
 */
package app.tabs;

import app.util.DebugLog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import ui.wardrobe.WardrobeEditFragment;
import ui.wardrobe.WardrobeFragment;

public class SectionFragment extends Fragment {

    /**
     * Set in onCreateView and read when the page list is built, which happens only after
     * onActivityCreated, so it is already assigned by then.
     */
    private Context context;
    private int sectionNumber;
    private String sectionTitle;
    private DeactivatableViewPager viewPager;
    private int width;
    private int height;
    /**
     * Counts every layout callback, including zero-width ones, and is only logged; it is never
     * reset.
     */
    int globalLayoutCount;
    /**
     * Only logs the selected page; the scroll callbacks do nothing.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            DebugLog.logWarning(DebugLog.callerTag(), "Page selected : " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    public SectionFragment() {
    }

    private void setupViewPager(){

        // Waits for the first layout with a real width before building the pages.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If the view is already gone when layout fires, the pass does nothing.
                if (getView() != null) {

                    // Counted before the width check, so a logged count of 3 means two earlier
                    // passes saw width 0.
                    globalLayoutCount++;


                    width = getView().getWidth();
                    height = getView().getHeight();

                    // A zero-width pass leaves the listener registered, so a later layout pass
                    // retries.
                    if(width > 0){
                        DebugLog.logDebug(DebugLog.callerTag(), "Fragment Width: " + String.valueOf(width) + " Height: " + String.valueOf(height));
                        DebugLog.logDebug(DebugLog.callerTag(), "Calls to onGlobalLayout: " + String.valueOf(globalLayoutCount));

                        // Removed before the pages are built so setup runs once; otherwise every
                        // later layout pass would create and attach a new adapter.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        FragmentPagerItems fragments = new FragmentPagerItems(context);
                        Bundle fragmentArgs;
                        // Each id serves as both the tab title's string resource and the selector
                        // for the page class; an id matching neither branch adds no page.
                        for (int titleId:defaultPageIds()) {
                            // Every page receives a fresh, empty Bundle.
                            fragmentArgs = new Bundle();

                            if (titleId == StringResources.tab_wardrobe) {
                                fragments.add(FragmentPagerItem.of(getString(titleId),
                                        WardrobeFragment.class, fragmentArgs));
                            }
                            else if (titleId == StringResources.tab_wardrobe_edit) {
                                fragments.add(FragmentPagerItem.of(getString(titleId),
                                        WardrobeEditFragment.class, fragmentArgs));
                            }
                        }
                        // Uses the child fragment manager because the pages are nested inside this
                        // fragment.
                        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                                getChildFragmentManager(), fragments);

                        viewPager = getView().findViewById(ResourceIds.viewpager);
                        viewPager.setAdapter(adapter);
                        // The limit equals the number of ids, 2 here, so with two pages both stay
                        // alive while either one is shown.
                        viewPager.setOffscreenPageLimit(defaultPageIds().length);
                        viewPager.setEnabled(false);

                        SmartTabLayout viewPagerTab = (SmartTabLayout) getView().findViewById(ResourceIds.viewpagertab);
                        // Must come after setAdapter, because the tab layout builds its tabs from
                        // the pager's adapter titles.
                        viewPagerTab.setViewPager(viewPager);
                        // The page listener is registered through the tab layout rather than
                        // directly on the pager.
                        viewPagerTab.setOnPageChangeListener(pageChangeListener);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run, so getView() is non-null and context is set when the
        // listener is registered.
        setupViewPager();
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SectionFragment newInstance(int sectionNumber, String sectionTitle) {
        // The values go into the arguments Bundle, and onCreate reads them back under the same
        // keys.
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        // This literal key must match the one read in onCreate.
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new array on each call; its order sets the tab order and its length sets the
     * offscreen limit.
     */
    private static int[] defaultPageIds() {
        return new int[]{
                StringResources.tab_wardrobe,
                StringResources.tab_wardrobe_edit
                };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, sectionNumber stays 0 and sectionTitle stays null, so the check below
        // still clears the flag.
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            sectionTitle = getArguments().getString("section_title");
        }

        // For example, 11 returns early and leaves AppConfig.sectionFlag unchanged, while 10
        // clears it.
        if(sectionNumber > 10){
            return;
        }

        AppConfig.sectionFlag = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(ResourceIds2.fragment_section, container, false);
        context = rootView.getContext();

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
