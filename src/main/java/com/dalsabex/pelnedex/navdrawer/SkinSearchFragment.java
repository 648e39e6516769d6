/*
 * Shows a search box above a three-tab pager of SkinSearchPageFragment pages and sends a submitted
 * query to every page. The lifecycle runs in this order: onAttach reports the section to
 * MainActivity, onCreate reads the arguments, onCreateView inflates the layout and captures its
 * context, and onActivityCreated wires up the UI through InitUI. The pager and its tabs are built
 * later, inside a global layout listener, once the root view has a nonzero width. mViewPager is
 * assigned only at that point. The section number decides how the SAVE_WARDROBE_WHEN_VIEWER_OPEN
 * setting is passed along: above 10 it goes into each page's bundle, and 10 or below clears the
 * global Constants flag.
 */
package com.dalsabex.pelnedex.navdrawer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.pages.SkinSearchPageFragment;
import com.dalsabex.pelnedex.utils.Logger;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class SkinSearchFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private ViewPager mViewPager;
    private EditText mSearchEditText;
    /**
     * Only page selection is acted on, and only by logging it; the two scroll callbacks do
     * nothing.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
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
     * The raw text goes to the search unchecked, so an empty box still pushes an empty string to
     * every page.
     */
    private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.W(Logger.getTag(), "Search Clicked : ");
            OnSearchWithString(mSearchEditText.getText().toString());
        }
    };

    private TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            Logger.W(Logger.getTag(), "Search Action : ");
            OnSearchWithString(mSearchEditText.getText().toString());
            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs after the search.
            return false;
        }
    };

    private Context mContext;
    private int fragmentWidth;
    private int fragmentHeight;
    private int mSectionNumber;
    private String mSectionTitle;

    /**
     * The length of this array (three) sets both the number of pages built and the offscreen page
     * limit.
     */
    private static int[] tabs() {
        int[] arr_tabs = { R.string.fragment_skin_search_tab_1, R.string.fragment_skin_search_tab_2, R.string.fragment_skin_search_tab_3 };
        return arr_tabs;
    }

    /**
     * Needs getView() to be non-null, which is why it is called from onActivityCreated, after
     * onCreateView has returned the layout.
     */
    private void InitUI() {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(mSectionTitle);
        mSearchEditText = ((EditText) getView().findViewById(R.id.search_text));
        mSearchEditText.setOnEditorActionListener(mSearchActionListener);
        ((ImageButton) getView().findViewById(R.id.search_btn)).setOnClickListener(mSearchClickListener);

        ViewTreeObserver vto = getView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // A layout pass can arrive after the view is gone, so the callback quits early in
                // that case.
                if (getView() == null) {
                    return;
                }

                // Counts every layout callback up to and including the one that builds the pages;
                // the total is only logged.
                calls++;

                fragmentWidth = getView().getWidth();
                fragmentHeight = getView().getHeight();
                // A width of zero means the view is not measured yet, so the listener stays
                // registered and tries again on the next layout pass.
                if (fragmentWidth > 0) {
                    Logger.D(Logger.getTag(), "Fragment Width: " + String.valueOf(fragmentWidth) + " Height: " + String.valueOf(fragmentHeight));
                    Logger.D(Logger.getTag(), "Calls to onGlobalLayout: " + String.valueOf(calls));

                    // The listener is removed before the pages are built so that later layout
                    // passes do not create a second adapter.
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Pages are built once the fragment has a measured size
                    FragmentPagerItems pages = new FragmentPagerItems(mContext);
                    for (int tabTitle : tabs()) {
                        Bundle tab = new Bundle();
                        // For example, section 12 puts the flag true into each page's bundle,
                        // while section 5 leaves the bundle empty.
                        if (mSectionNumber > 10) {
                            tab.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
                        }
                        pages.add(FragmentPagerItem.of(getString(tabTitle), SkinSearchPageFragment.class, tab));
                    }
                    FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
                    mViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
                    mViewPager.setAdapter(adapter);
                    // A limit equal to the tab count (3) keeps every page alive while it is off
                    // screen.
                    mViewPager.setOffscreenPageLimit(tabs().length);
                    SmartTabLayout viewpagertab = (SmartTabLayout) getView().findViewById(R.id.viewpagertab);
                    viewpagertab.setViewPager(mViewPager);
                    viewpagertab.setOnPageChangeListener(mPageChangeListener);
                }
            }
        });
    }

    /**
     * Passes the same string to each page in adapter order and then hides the keyboard. A
     * ClassCastException stops the loop at the page that caused it, but the keyboard is still
     * hidden.
     */
    private void OnSearchWithString(String string) {
        Logger.W(Logger.getTag(), "Search  : " + string);
        try {
            for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
                SkinSearchPageFragment page = (SkinSearchPageFragment)((FragmentPagerItemAdapter) mViewPager.getAdapter()).getPage(i);
                page.setSearchString(string);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, so this depends on InitUI having assigned
        // mSearchEditText.
        inputMethodManager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SkinSearchFragment.
     */
    public static SkinSearchFragment newInstance(int sectionNubmer, String sectionTitle) {
        // onCreate and onAttach read these arguments back under the same two keys.
        SkinSearchFragment fragment = new SkinSearchFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNubmer);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Incremented only by the layout listener in InitUI.
     */
    int calls;

    public SkinSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSectionNumber = getArguments().getInt("section_number");
            mSectionTitle = getArguments().getString("section_title");
        }
        // This fragment only ever sets the global flag to false; for high sections it passes the
        // setting per page instead.
        if (mSectionNumber <= 10) {
            Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_skin_search, container, false);

        // This context is later used to build the FragmentPagerItems list.
        mContext = view.getContext();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Reads the arguments without a null check, so the fragment has to be created through
        // newInstance; it also requires the host to be a MainActivity.
        super.onAttach(context);
        ((MainActivity) context).onSectionAttached(getArguments().getInt("section_number"),
                getArguments().getString("section_title"));
        if (mListener == null) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).onSessionViewCreated();
        InitUI();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no listener reference after leaving the
        // activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
