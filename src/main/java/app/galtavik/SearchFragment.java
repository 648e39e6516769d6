/*
 * Hosts a three-tab search screen in which every page is a SkinSearchFragment inside a ViewPager
 * driven by a SmartTabLayout. The pager is not built in onCreateView. setupViews installs a
 * one-shot global layout listener that builds it once the view first reports a non-zero width, so
 * viewPager and tabLayout stay null until then. During that window, requestReload records
 * pendingRefresh and the listener replays it. Text from the search field or keyboard action goes
 * to every page through runSearch, while the filter dialog keeps its choice in searchQuery and
 * sends it only to the page at index 1.
 */
package app.galtavik;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.FileUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.feed.SkinSearchFragment;

import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.HashMap;
import java.util.Map;

public class SearchFragment extends Fragment {
    /**
     * Taken from the inflated root view in onCreateView; the pager items and the filter dialog are
     * built with it, so both need onCreateView to have run first.
     */
    private Context context;
    private SmartTabLayout tabLayout;
    private EditText searchField;
    /**
     * Holds the filter dialog's choice, not the typed text: null stands for the first option,
     * otherwise it is one of the other option strings; its nullness is what setSearchButtonState
     * receives.
     */
    private String searchQuery;
    private ViewPager viewPager;
    /**
     * Read from the arguments in onCreate and compared against fixed thresholds: above 100 shows
     * the divider, above 10 flags every page bundle, and 10 or less clears
     * AppConfig.searchFromViewer.
     */
    private int sectionNumber;
    private String sectionTitle;
    /**
     * Set by requestReload while the pager does not exist yet; the layout listener consumes it
     * once and reloads the current tab with refresh true.
     */
    private boolean pendingRefresh;
    /**
     * Last height measured by the layout listener; only logged.
     */
    private int viewHeight;
    private View searchDivider;
    /**
     * Last width measured by the layout listener; tab setup proceeds only when it is positive.
     */
    private int viewWidth;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
        public void onPageSelected(int position) {
            DebugLog.logWarning(DebugLog.callerTag(), "Page selected : " + position);
            String[] arr = {"skins", "community", "user_name"};
            Map<String, String> map = new HashMap<>();
            // Positions 0 to 2 map to fixed analytics names in tab order; any other position is
            // sent as its number, so 5 becomes "5" instead of indexing past the array.
            map.put("tab", (position < 0 || position >= 3) ? String.valueOf(position) : arr[position]);
            AnalyticsTracker.getInstance().trackEvent("search_tab_switch", map);
            // The button state gets the newly selected position and whether a filter is active;
            // the host must be MainActivity for this to happen.
            if (SearchFragment.this.getActivity() instanceof MainActivity) {
                ((MainActivity) SearchFragment.this.getActivity()).setSearchButtonState(position, SearchFragment.this.searchQuery != null);
            }
        }

        @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override // androidx.viewpager.widget.ViewPager.OnPageChangeListener
        public void onPageScrollStateChanged(int state) {
        }
    };
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            DebugLog.logWarning(DebugLog.callerTag(), "Search Clicked : ");
            runSearch(searchField.getText().toString());
        }
    };
    private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
        @Override // android.widget.TextView.OnEditorActionListener
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            DebugLog.logWarning(DebugLog.callerTag(), "Search Action : ");
            runSearch(searchField.getText().toString());
            // Returning false leaves the editor action unconsumed, so the default keyboard
            // handling still runs after the search is started.
            return false;
        }
    };

    /**
     * Uses getView(), so it must run after onCreateView, which is why onActivityCreated calls it.
     * It wires both search triggers to runSearch and sets the button state for tab 0 before any
     * pager exists.
     */
    private void setupViews() {
        this.searchDivider = getView().findViewById(ResourceIds.search_divider);
        if (this.sectionNumber > 100) {
            this.searchDivider.setVisibility(View.VISIBLE);
        } else {
            this.searchDivider.setVisibility(View.GONE);
        }
        this.searchField = (EditText) getView().findViewById(ResourceIds.search_field);
        this.searchField.setOnEditorActionListener(this.searchEditorListener);
        ((ImageButton) getView().findViewById(ResourceIds.search_button)).setOnClickListener(this.searchClickListener);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSearchButtonState(0, this.searchQuery != null);
        }
        // The tabs are built once the fragment's view has been laid out with a real size
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public void onGlobalLayout() {
                if (getView() != null) {
                    // Counts the layout passes it took before a usable width appeared; the count
                    // is only logged.
                    SearchFragment.this.layoutCallCount++;
                    viewWidth = getView().getWidth();
                    viewHeight = getView().getHeight();
                    // Layout can be reported while the view still has zero width; such passes are
                    // skipped and the listener stays registered for the next pass.
                    if (viewWidth > 0) {
                        DebugLog.logDebug(DebugLog.callerTag(), "Fragment Width: " + viewWidth + " Height: " + viewHeight);
                        DebugLog.logDebug(DebugLog.callerTag(), "Calls to onGlobalLayout: " + SearchFragment.this.layoutCallCount);
                        // Removed before building so the adapter and pager are set up exactly
                        // once; without this every later layout pass would rebuild them.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        FragmentPagerItems pages = new FragmentPagerItems(context);
                        int[] tabTitles = getTabTitles();
                        int length = tabTitles.length;
                        for (int i = 0; i < length; i++) {
                            Bundle bundle = new Bundle();
                            // The same flag goes into each page's bundle, so either all three tabs
                            // carry it or none do.
                            if (sectionNumber > 10) {
                                bundle.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
                            }
                            pages.add(FragmentPagerItem.of(getString(tabTitles[i]), SkinSearchFragment.class, bundle));
                        }
                        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(SearchFragment.this.getChildFragmentManager(), pages);
                        SearchFragment.this.viewPager = (ViewPager) SearchFragment.this.getView().findViewById(ResourceIds.viewpager);
                        viewPager.setAdapter(adapter);
                        // The limit equals the tab count, so all three pages stay instantiated and
                        // runSearch and the filter dialog can reach off-screen pages through
                        // getPage.
                        viewPager.setOffscreenPageLimit(getTabTitles().length);
                        SearchFragment.this.tabLayout = (SmartTabLayout) SearchFragment.this.getView().findViewById(ResourceIds.viewpagertab);
                        tabLayout.setViewPager(viewPager);
                        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
                            @Override
                            public void onTabClicked(int position) {
                                // Tapping the tab that is already selected forces a full reload of
                                // it; tapping a different tab only switches pages.
                                if (viewPager != null && viewPager.getCurrentItem() == position) {
                                    reloadCurrentTab(true);
                                }
                            }
                        });
                        tabLayout.setOnPageChangeListener(pageChangeListener);
                        // Replays a reload that requestReload could not perform before the pager
                        // existed; it always uses refresh true.
                        if (pendingRefresh) {
                            pendingRefresh = false;
                            reloadCurrentTab(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIds2.fragment_search, container, false);
        this.context = rootView.getContext();
        return rootView;
    }
    int layoutCallCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
        ((MainActivity) getActivity()).updatePageTitle(this.sectionTitle);
    }

    @Override
    public void onAttach(Context context) {
        // Reads the arguments without a null check, so the fragment needs arguments as set by
        // newInstance and a MainActivity context, or this throws.
        super.onAttach(context);
        ((MainActivity) context).onTabDataChanged(getArguments().getInt("section_number"), getArguments().getString("section_title"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.sectionNumber = getArguments().getInt("section_number");
            this.sectionTitle = getArguments().getString("section_title");
        }
        // Without arguments sectionNumber stays 0, which also takes this branch.
        if (this.sectionNumber <= 10) {
            AppConfig.searchFromViewer = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        DebugLog.logWarning(DebugLog.callerTag(), "VISIBLE TAB :: " + isVisibleToUser);
    }

    public static SearchFragment newInstance(int sectionNumber, String sectionTitle) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_title", sectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fixed order skins, community, user name; the analytics names in onPageSelected and page
     * index 1 in the filter dialog both depend on this order.
     */
    private static int[] getTabTitles() {
        return new int[]{StringResources.search_tab_skins, StringResources.search_tab_community, StringResources.search_tab_user_name};
    }

    /**
     * Passes the same query to each page in adapter order and then hides the keyboard. A page that
     * is not a SkinSearchFragment ends the loop at that index through the caught
     * ClassCastException, and the keyboard is still hidden.
     */
    public void runSearch(String query) {
        DebugLog.logWarning(DebugLog.callerTag(), "Search  : " + query);
        try {
            for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                ((SkinSearchFragment) ((FragmentPagerItemAdapter) viewPager.getAdapter()).getPage(i)).runSearch(query);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        FileUtils.hideKeyboard(getActivity());
    }

    /**
     * With refresh true the visible page runs reloadSearch, otherwise loadIfEmpty. Nothing happens
     * before the pager exists; callers that may arrive early should use requestReload.
     */
    public void reloadCurrentTab(boolean refresh) {
        DebugLog.logWarning(DebugLog.callerTag(), "Reload... " + this.viewPager + " :: " + (this.viewPager != null ? this.viewPager.getAdapter().getCount() + " (" + this.viewPager.getCurrentItem() + ") " : "null") + " :: " + refresh);
        if (this.viewPager != null && (this.viewPager.getAdapter() instanceof FragmentPagerItemAdapter)) {
            Fragment fr = ((FragmentPagerItemAdapter) this.viewPager.getAdapter()).getPage(this.viewPager.getCurrentItem());
            if (fr instanceof SkinSearchFragment) {
                DebugLog.logWarning(DebugLog.callerTag(), "Refresh.. All.. ");
                if (refresh) {
                    ((SkinSearchFragment) fr).reloadSearch();
                } else {
                    ((SkinSearchFragment) fr).loadIfEmpty();
                }
            }
        }
    }

    /**
     * Offers three size filters. Choosing the first clears searchQuery, and any other choice
     * stores that option's text. The result goes to the page at index 1 through startSearch, and
     * the host's search button state is updated for tab 1.
     */
    public void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        final String[] options = {"All Skins", "64 x 64", "128 x 128"};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, ResourceIds2.item_filter_option) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = getLayoutInflater().inflate(ResourceIds2.item_filter_option, null, true);
                TextView textView = (TextView) v.findViewById(ResourceIds.filter_option_text);
                textView.setText(options[position]);
                textView.setTextColor(Color.parseColor("#858585"));
                textView.setBackgroundColor(Color.parseColor("#ffffff"));
                // The row for the current filter is highlighted: the first row when searchQuery is
                // null, otherwise the row whose text equals it ignoring case, e.g. "64 x 64" marks
                // row 1.
                if (searchQuery == null) {
                    if (position == 0) {
                        textView.setTextColor(Color.parseColor("#88c249"));
                        textView.setBackgroundColor(Color.parseColor("#f1f1f1"));
                    }
                } else if (searchQuery.equalsIgnoreCase(options[position])) {
                    textView.setTextColor(Color.parseColor("#88c249"));
                    textView.setBackgroundColor(Color.parseColor("#f1f1f1"));
                }
                return v;
            }
        };

        // The adapter starts empty; addAll gives it the count of three rows that getView then maps
        // onto the options array by position.
        adapter.addAll(options);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    searchQuery = null;
                } else {
                    // E.g. which 2 stores "128 x 128", the same text getView later matches to
                    // highlight that row.
                    searchQuery = adapter.getItem(which);
                }

                ((SkinSearchFragment) ((FragmentPagerItemAdapter) viewPager.getAdapter()).getPage(1)).startSearch(searchQuery);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSearchButtonState(1, searchQuery != null);
                }
            }
        });
        builder.show();
    }

    /**
     * Deferred reloads ignore the argument: the layout listener always replays them with refresh
     * true.
     */
    public void requestReload(boolean refresh) {
        if (this.tabLayout == null || this.viewPager == null) {
            this.pendingRefresh = true;
        } else {
            reloadCurrentTab(refresh);
        }
    }
}
