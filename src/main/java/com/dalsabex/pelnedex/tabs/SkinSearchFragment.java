/*
 * Hosts a three-tab skin search screen: a ViewPager of SkinSearchPageFragment pages driven by a
 * SmartTabLayout strip, with an optional search bar and a size filter dialog. onAttach and
 * onActivityCreated report the section to MainActivity, and onCreate reads the section arguments.
 * InitUI then wires the search controls and waits for a layout pass with a non-zero width before
 * it builds the pager. Search text is pushed to every page, while the filter goes only to page
 * index 1. A reload requested before the pager exists is remembered in bLoadDataWhenInit and
 * replayed once the pager is built.
 */
package com.dalsabex.pelnedex.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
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

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.tabs.pages.SkinSearchPageFragment;
import app.util.FileUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class SkinSearchFragment extends Fragment {

// ========================================================================================
	private static final String ARG_SECTION_NUMBER = "section_number";
	private static final String ARG_SECTION_TITLE = "section_title";
	
	private OnFragmentInteractionListener mListener;
	private int mSectionNumber;
	private String mSectionTitle;
	private Context mContext;
	
	private ViewPager mViewPager;
	private SmartTabLayout mViewPagerTab;
	
	/**
	 * Counts onGlobalLayout invocations; only used for logging.
	 */
	int calls;
	private int fragmentWidth;
	private int fragmentHeight;
	
	/**
	 * Null means "All Skins"; otherwise holds one of the filter dialog's labels. Its nullness is
	 * what MainActivity.updateSearchView receives.
	 */
	private String	mFilter;
	
	/**
	 * Registered on the tab strip in InitUI rather than on the pager directly.
	 */
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			Logger.W(Logger.getTag(), "Page selected : " + position);
			// Tells the activity which page is now shown and whether a size filter is active.
			if (getActivity() instanceof MainActivity)
				((MainActivity)getActivity()).updateSearchView(position, mFilter != null);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	/**
	 * The button and the keyboard action both funnel into OnSearchWithString. mSearchEditText is
	 * assigned in InitUI before either listener is attached.
	 */
	private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Logger.W(Logger.getTag(), "Search Clicked : ");
			
			OnSearchWithString(mSearchEditText.getText().toString());
		}
	};
	private View	mSearchLayout;
	private EditText	mSearchEditText;
	private TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Logger.W(Logger.getTag(), "Search Action : ");
			
			OnSearchWithString(mSearchEditText.getText().toString());
			// Returning false leaves the action unconsumed, so the editor's default handling still
			// runs.
			return false;
		}
	};
	
	
	public SkinSearchFragment() {
	}
	
	/**
	 * Creates the fragment through arguments so the section survives re-creation. onAttach relies
	 * on these arguments being present.
	 */
	public static SkinSearchFragment newInstance(int sectionNumber, String title) {
		SkinSearchFragment fragment = new SkinSearchFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		args.putString(ARG_SECTION_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}
// --------------------------------------------------------------------------------------
	
	// ================================================================================ 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
			mSectionTitle = getArguments().getString(ARG_SECTION_TITLE);
		}
		
		// Sections 10 or below clear a static flag in Constants. The change is global, not per
		// fragment.
		if (mSectionNumber <= 10) {
			Constants.SAVE_WARDROBE_WHEN_VIEWER_OPEN = false;
		}
	}
	// --------------------------------------------------------------------------------
	
	// ================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_skin_search, container, false);
		// Kept for building pager items and the filter dialog later.
		mContext = rootView.getContext();
		
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// InitUI calls getView(), which only returns the root after onCreateView has run.
		InitUI();
	    
		((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);
	}

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    
	    
	    Logger.W(Logger.getTag(),"VISIBLE TAB :: " + isVisibleToUser);
	}
	// --------------------------------------------------------------------------------
	
	public void onButtonPressed(Uri uri) {
		// Does nothing when no listener is set; onDetach clears it.
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}
	
	// =======================================================================
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		((MainActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER), getArguments().getString(ARG_SECTION_TITLE));
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
// ------------------------------------------------------------------------------------------
	
	
	// =======================================================================================================
	// TABS
	private static int[] tabs() {
		// The array length sets both the page count and the pager's offscreen limit (3).
		return new int[]{
			R.string.fragment_skin_search_tab_1,
			R.string.fragment_skin_search_tab_2,
			R.string.fragment_skin_search_tab_3
		};
	}
	// --------------------------------------------------------------------------------------------
	
	private boolean	bLoadDataWhenInit;
	private void InitUI() {
		mSearchLayout = getView().findViewById(R.id.search_layout);
		// The search bar shows only for sections above 100, e.g. 150 shows it and 50 hides it.
		if (mSectionNumber > 100) 
			mSearchLayout.setVisibility(View.VISIBLE);
		else 
			mSearchLayout.setVisibility(View.GONE);
		
		mSearchEditText = (EditText) getView().findViewById(R.id.search_text);
		mSearchEditText.setOnEditorActionListener(mSearchActionListener);
		((ImageButton)getView().findViewById(R.id.search_btn)).setOnClickListener(mSearchClickListener); 
		
		if (getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).updateSearchView(0, mFilter != null);
		
		// The pager is built once the fragment has been laid out with a non-zero width
		ViewTreeObserver observer = getView().getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The layout callback can still fire after the view has been destroyed.
				if (getView() == null)
					return;
				
				calls++;
				fragmentWidth = getView().getWidth();
				fragmentHeight = getView().getHeight();
				// Zero width means the layout is not done yet. Returning keeps the listener
				// registered, so the next layout pass retries.
				if (fragmentWidth>0) {
					Logger.D(Logger.getTag(), "Fragment Width: "+String.valueOf(fragmentWidth)+" Height: "+String.valueOf(fragmentHeight));
					Logger.D(Logger.getTag(), "Calls to onGlobalLayout: "+String.valueOf(calls));
				} else {
					return;
				}
				
				// Removed before building so the adapter is created once; otherwise every later
				// layout pass would rebuild the pager.
				getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				FragmentPagerItems pages = new FragmentPagerItems(mContext);
				
				int[] tabs = tabs();
				for (int n : tabs) {

					Bundle data = new Bundle();
					// For section 150 each page gets the flag set to true. For section 5 each page
					// gets an empty bundle, and onCreate has already cleared the global flag.
					if (mSectionNumber > 10) 
						data.putBoolean("SAVE_WARDROBE_WHEN_VIEWER_OPEN", true);
					
	                pages.add(FragmentPagerItem.of(getString(n), SkinSearchPageFragment.class, data));
				}
				
				FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), pages);
				
				mViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
				mViewPager.setAdapter(adapter);
				// A limit equal to the tab count keeps all three pages within range, so search and
				// filter calls can reach non-visible pages through getPage.
				mViewPager.setOffscreenPageLimit(tabs().length); 
				
				mViewPagerTab = (SmartTabLayout) getView().findViewById(R.id.viewpagertab);
				mViewPagerTab.setViewPager(mViewPager);
				
				mViewPagerTab.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
					
					@Override
					public void onTabClicked(int position) {
						// Tapping the tab that is already selected forces a full refresh of that
						// page.
						if (mViewPager != null &&
							mViewPager.getCurrentItem() == position) {
							ReloadContent(true);
						}
					}
				});
				
				mViewPagerTab.setOnPageChangeListener(mPageChangeListener);
				
				// Replays a reload that refreshViewPagerTab deferred while the pager was missing.
				if (bLoadDataWhenInit) {
					bLoadDataWhenInit = false;
					ReloadContent(true);
				}
			}
		});
	}
	
	// ========================================================================================
	public void	OnSearchWithString(String str) {
		Logger.W(Logger.getTag(), "Search  : " + str);
		
		try {
			// Expects the pager to be built already. A page that is not a SkinSearchPageFragment
			// throws ClassCastException, which is caught and printed, and the pages after it are
			// skipped.
			for (int i=0; i<mViewPager.getAdapter().getCount(); i++) {
				((SkinSearchPageFragment)((FragmentPagerItemAdapter)mViewPager.getAdapter()).getPage(i)).setSearchString(str);
			}
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
		
		// Runs even when the loop stopped early, so the keyboard always closes after a search
		// attempt.
		FileUtils.hideKeyboard(getActivity());
	}
	// -------------------------------------------------------------------------------------------
	
	// ====================================================================================
	public void refreshViewPagerTab(boolean bForceReload) {
		// Both views are assigned together in the layout callback. If either is missing, the
		// request is stored instead of dropped.
		if ( mViewPagerTab != null &&
			 mViewPager != null ) {
			
			ReloadContent(bForceReload);
		}
		else {
			bLoadDataWhenInit = true;
		}
	}

	
	/**
	 * Acts only on the currently shown page: true calls RefreshAllDatas and false calls InitDatas.
	 * Any other adapter or page type is ignored.
	 */
	public void ReloadContent(boolean bRefresh) {
		Logger.W(Logger.getTag(), "Reload... " + mViewPager + " :: " + (mViewPager != null ? (mViewPager.getAdapter().getCount() + " (" + mViewPager.getCurrentItem() + ") ") : "null") + " :: " + bRefresh);
		
		if ( mViewPager != null &&
    		(mViewPager.getAdapter() instanceof FragmentPagerItemAdapter) ) {
			
			int curpage = mViewPager.getCurrentItem();
    		Fragment fragment = ((FragmentPagerItemAdapter)mViewPager.getAdapter()).getPage(curpage);
    		if (fragment instanceof SkinSearchPageFragment) {
    			Logger.W(Logger.getTag(), "Refresh.. All.. ");
    			if (bRefresh) {
    				((SkinSearchPageFragment)fragment).RefreshAllDatas();
    			}
    			else {
    				((SkinSearchPageFragment)fragment).InitDatas();
    			}
    		}
		}
	}
	// ------------------------------------------------------------------------------------
	
	// =========================================================================================
	public void openFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	
    	// Item 0 means no filter. The other labels double as the filter values and are matched
    	// case-insensitively.
    	final String[] items = new String[] {"All Skins", "64 x 64", "128 x 128"};

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.item_default) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// Inflates a fresh row on every call and ignores convertView.
				View v = getLayoutInflater().inflate(R.layout.item_default, null, true);
				
				TextView tv = (TextView)v.findViewById(R.id.text);
				tv.setText(items[position]);
				
				tv.setTextColor(Color.parseColor("#858585"));
				tv.setBackgroundColor(Color.parseColor("#ffffff"));
				// Highlights the active choice: row 0 when no filter is set, otherwise the row
				// whose label matches. For example, mFilter "64 x 64" highlights position 1.
				if (mFilter == null) {
					if (position == 0) {
						tv.setTextColor(Color.parseColor("#88c249"));
						tv.setBackgroundColor(Color.parseColor("#f1f1f1"));
					}
				}
				else {
					if (mFilter.equalsIgnoreCase(items[position])) {
						tv.setTextColor(Color.parseColor("#88c249"));
						tv.setBackgroundColor(Color.parseColor("#f1f1f1"));
					}
				}
				
				return v;
			}
		};
		
		arrayAdapter.addAll(items);
		
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing row 0 clears the filter, and row 2 stores "128 x 128". The result goes
				// only to page index 1, and the activity is told about page 1 with the new filter
				// state.
				if (which == 0)
					mFilter = null;
				else
					mFilter = arrayAdapter.getItem(which);
				
				((SkinSearchPageFragment)((FragmentPagerItemAdapter)mViewPager.getAdapter()).getPage(1)).setFilter(mFilter);
				
				if (getActivity() instanceof MainActivity)
					((MainActivity)getActivity()).updateSearchView(1, mFilter != null);
			}
		});
		builder.show();
	}
	// --------------------------------------------------------------------------------
	
	// ============================================================================
	public String	getFilter() {
		// Null means no size filter ("All Skins").
		return mFilter;
	}
	// ----------------------------------------------------------------------------
	
	// ===========================================================================
	public interface OnFragmentInteractionListener {
		/**
		 * Callback for a host that wants URIs forwarded through onButtonPressed.
		 */
		public void onFragmentInteraction(Uri uri);
	}
// --------------------------------------------------------------------------------
}
