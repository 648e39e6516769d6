/*
 * Builds a two-tab pager, with an edit page and a trash page hosted as child fragments, once the
 * root view has been laid out with a nonzero width, and links it to a tab strip. newInstance
 * stores a section number and title in the arguments bundle, and onCreate reads them back.
 * onCreate also sets a global wardrobe-save flag in Constants to false for section numbers up to
 * 10. onActivityCreated calls InitUI, which registers a one-shot global-layout listener that does
 * the pager setup. Page selection is only logged.
 */
package com.dalsabex.pelnedex.edit;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.edit.pages.EditSkinsPageFragment;
import com.dalsabex.pelnedex.edit.pages.TrashSkinsPageFragment;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.utils.Logger;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

/**
 * Fragment hosting the edit and trash skin tabs.
 * Use the {@link EditSkinsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditSkinsFragment extends Fragment {

    /**
     * Stays 0 when no arguments were supplied, so the section check in onCreate then passes.
     */
    private int mSectionNumber;
    private String mSectionTitle;

    private DeactivatableViewPager mViewPager;
    private OnFragmentInteractionListener mListener;
    private Context mContext;

    /**
     * Measured size of the root view, captured in the layout callback and only logged.
     */
    private int fragmentWidth, fragmentHeight;

    /**
     * Tab title resources in display order; InitUI maps each id to a page class, and the count
     * sets the offscreen page limit.
     */
    private static int[] tabs() {
        return new int[]{
                R.string.fragment_edit_skins_tab_1,
                R.string.fragment_edit_skins_tab_2,
        };
    }

    /**
     * Page events forwarded by the tab layout; only a selection is acted on, by logging its
     * position.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Logger.W(Logger.getTag(),"Page selected : " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    public EditSkinsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EditSkinsFragment.
     */
    public static EditSkinsFragment newInstance
    (int sectionNumber, String sectionTitle) {
        EditSkinsFragment fragment = new EditSkinsFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt("section_number");
            mSectionTitle = getArguments().getString("section_title");
        }

        // Shared static state: section 3 sets the flag to false, while section 11 leaves it as it
        // was.
        if(mSectionNumber <= 10) {
            Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_skin_edit, container, false);
        // Kept for InitUI, which builds the page list with it, so InitUI has to run after
        // onCreateView.
        mContext = v.getContext();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is non-null when the listener is registered.
        InitUI();
    }

    /**
     * Forwards only while a listener is set; onDetach sets it back to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Counts every onGlobalLayout call, including the zero-width ones, for the log line below.
     */
    int calls;

    private void InitUI() {

        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The callback can still fire after the view is destroyed, so it returns without
                // doing anything.
                if( getView() == null )
                    return;

                //Perform this block only when width > 0 i.e after the view has been fully laid out
                ++calls; /*Debug Purpose*/
                fragmentWidth = getView().getWidth();
                fragmentHeight = getView().getHeight();

                // Early layout passes can report a width of 0; setup waits for the first positive
                // width.
                if( fragmentWidth > 0) {
                    Logger.D(Logger.getTag(), "Fragment Width: " + String.valueOf(fragmentWidth) + " Height: " + String.valueOf(fragmentHeight));
                    Logger.D(Logger.getTag(), "Calls to onGlobalLayout: " + String.valueOf(calls));


                    // Removing the listener first makes the setup run once; otherwise each later
                    // layout pass would build a new adapter.
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    FragmentPagerItems pages = new FragmentPagerItems(mContext);
                    for (int titleId : tabs()) {
                        Bundle args = new Bundle();
                        // Each title id selects its page class, and an unmatched id adds no page;
                        // the args bundle is empty for both pages.
                        if(titleId == R.string.fragment_edit_skins_tab_1)
                            pages.add(FragmentPagerItem.of(getString(titleId), EditSkinsPageFragment.class, args));
                        else if(titleId == R.string.fragment_edit_skins_tab_2)
                            pages.add(FragmentPagerItem.of(getString(titleId), TrashSkinsPageFragment.class, args));
                    }

                    FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                            getChildFragmentManager(), pages);

                    mViewPager = (DeactivatableViewPager) getView().findViewById(R.id.viewpager);

                    mViewPager.setAdapter(adapter);
                    // A limit equal to the tab count (2) keeps both pages alive while switching
                    // tabs.
                    mViewPager.setOffscreenPageLimit(tabs().length);
                    mViewPager.setEnabled(false);

                    SmartTabLayout viewPagerTab = (SmartTabLayout) getView().findViewById(R.id.viewpagertab);
                    viewPagerTab.setViewPager(mViewPager);
                    // Registered through the tab layout, which passes on the events of the pager
                    // it was bound to on the line above.
                    viewPagerTab.setOnPageChangeListener(mPageChangeListener);

                }
            }
        });

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
