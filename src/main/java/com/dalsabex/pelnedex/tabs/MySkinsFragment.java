/*
 * Shows a tabbed pager of MySkinsPageFragment pages whose tab set depends on community login. When
 * logged out it shows only the first tab, and when logged in it shows all four. InitUI builds the
 * pager after the activity exists, refreshViewPagerTab and RefreshAdapter rebuild it when login
 * state changes, and ReloadContent, ReloadWardrobe and showToolTip forward work to a page
 * fragment. Activity results arrive directly or through ActivityResultBus while the fragment is
 * started. A picked photo is size-checked, stored as a bitmap file and handed to
 * MainActivity.OpenSelectModelDialog. mViewPager and mViewPagerTab stay null until InitUI runs.
 */
package com.dalsabex.pelnedex.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.MainActivity;
import com.dalsabex.pelnedex.NetworkManager;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.tabs.pages.MySkinsPageFragment;
import com.dalsabex.pelnedex.utils.ActivityResultBus;
import com.dalsabex.pelnedex.utils.ActivityResultEvent;
import com.dalsabex.pelnedex.utils.Alert;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.DeactivatableViewPager;
import com.dalsabex.pelnedex.utils.Logger;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.squareup.otto.Subscribe;

import java.io.IOException;

public class MySkinsFragment extends Fragment {
	/**
	 * Cleared in onDetach; onButtonPressed does nothing while it is null.
	 */
	private OnFragmentInteractionListener mListener;
	private DeactivatableViewPager mViewPager;
	private SmartTabLayout mViewPagerTab;
	/**
	 * Shown and hidden together with the tab strip, following login state.
	 */
	private View mEmpty;
	private Context mContext;
	
	private String mSectionTitle;
	private int mSectionNumber;
	private boolean bLoggedOn;
	private int mPrePage;

	/**
	 * Otto subscriber that forwards ActivityResultEvent posts to onActivityResult, so results
	 * posted on the bus reach this fragment the same way as direct results.
	 */
	private Object mActivityResultSubscriber = new Object() {
		@Subscribe
		public void onActivityResultReceived(ActivityResultEvent event) {
			int requestCode = event.getRequestCode();
			int resultCode = event.getResultCode();
			android.content.Intent data = event.getData();
			onActivityResult(requestCode, resultCode, data);
		}
	};

	/**
	 * onAttach reads the arguments bundle without a null check, so an instance made without these
	 * arguments throws there.
	 */
	public static MySkinsFragment newInstance(int sectionNumber, String title) {
		MySkinsFragment fragment = new MySkinsFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		args.putString("section_title", title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration is balanced by the unregister in onStop, so bus results are handled only
		// while the fragment is started.
		ActivityResultBus.getInstance().register(mActivityResultSubscriber);
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// REQ_CODE_CREATE_NEW_FROM_PHOTO returns a picked photo for import; REQ_CODE_REFRESH_WARDROBE
		// means the wardrobe changed and only reloads the first page.
		if(requestCode == Constants.REQ_CODE_CREATE_NEW_FROM_PHOTO) {
			Logger.W(Logger.getTag(), "From Photo Activity Result..." + intent + ", " + requestCode);
			// Get the Image from data
			if (intent != null) {
				Bitmap imageBitmap = null;
				String imageFile = null;
				try {
					// Loads the whole picked image through the content resolver; a failed read
					// throws IOException, which is reported as a failed import.
					imageBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), intent.getData());
					Log.d("DBG]IMPORT", "imageBitmap : " + imageBitmap.getWidth() + " , " + imageBitmap.getHeight());
					
					// Accepted sizes are 64x64, 64x32 and 128x128. For example, 64x48 passes the
					// first group (height is neither 64 nor 32) and is not 128x128, so it is
					// rejected. 128x128 fails the width test but is exempted by the second clause.
					if((imageBitmap == null || 
						imageBitmap.getWidth() != 64 || (imageBitmap.getHeight() != 64 && imageBitmap.getHeight() != 32)) && 	// 아직 지원하지 않는 이미지 입니다.
						!(imageBitmap.getWidth() == 128 && imageBitmap.getHeight() == 128)) 							// Illustration이면..... 처리한다.
					{
						Alert.showErrorMessage(getContext(), null, getString(R.string.error_create_new_from_photo_not_support_image));
						return;
					}
					
					// Empties the temp store before a new file is written, so each import starts
					// from a clean temp directory.
					BitmapUtils.ClearDirectory(BitmapUtils.StoreType.Temp);
					
					// 64x32
					if(imageBitmap.getHeight() == 32) {
						Log.d("Transform", "Image transformed to 64-bit format");
						imageFile = BitmapUtils.transformTo64(imageBitmap, "STEVE");
					} else {		// 64x64 이상이면 그대로...
						// 이전에 임시 데이터가 남아 있다면 제거함.
						BitmapUtils.RemoveFile(BitmapUtils.StoreType.Normal, "TempSkin-");
						imageFile = BitmapUtils.StoreBitmap(imageBitmap, "TempSkin-" + System.currentTimeMillis(), BitmapUtils.StoreType.Normal);
					}
					
					// Reads the picked file's path from the MediaStore DATA column and, when a
					// path comes back, copies that file's metadata into the stored skin. A null
					// cursor raises NullPointerException, which the outer handler reports as a
					// failed import.
					if (Constants.USE_SOURCE_TRACKING) {
						Uri selectedImage = intent.getData();
						String[] filePath = {MediaStore.Images.Media.DATA};
						Cursor c = null;
						String fPathFromVendor = null;
						
						try {
							c = this.getActivity().getContentResolver().query(selectedImage, filePath, null, null, null);
							int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
							if (columnIndex >= 0 && c.moveToFirst()) {
								fPathFromVendor = c.getString(columnIndex);
							}
						} finally {
							if (c != null) {
								c.close();
							}
						}
						
						if (fPathFromVendor != null) {
							Logger.W(Logger.getTag(), "MetaTest From Photo : " + fPathFromVendor + " : " + BitmapUtils.readImageMetadata(fPathFromVendor));
							BitmapUtils.writeImageWithMeta(imageFile, BitmapUtils.readImageMetadata(fPathFromVendor));
						}
					}
				} catch (IOException e) {
					e.getStackTrace();
					Alert.showErrorMessage(getContext(), null, getString(R.string.error_create_new_from_photo_failed));
					return;
				} catch (NullPointerException e) {
					e.getStackTrace();
					Alert.showErrorMessage(getContext(), null, getString(R.string.error_create_new_from_photo_failed));
					return;
				}
				
				// The dialog opens only when a file was stored; the cast requires the host to be
				// MainActivity.
				if (imageFile != null) {
					((MainActivity) this.getActivity()).OpenSelectModelDialog(imageFile);
				}
			}
		} else if(requestCode == Constants.REQ_CODE_REFRESH_WARDROBE) {
			// Only page 0 is refreshed, whichever tab is showing.
			ReloadWardrobe();
		}
	}
	
	public MySkinsFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mSectionTitle read here is replaced in onActivityCreated when the host is MainActivity.
		if (getArguments() != null) {
			mSectionNumber = getArguments().getInt("section_number");
			mSectionTitle = getArguments().getString("section_title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_my_skins, container, false);
		// InitUI and RefreshAdapter build pager items from mContext, so they depend on this having
		// run first.
		mContext = rootView.getContext();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		bLoggedOn = NetworkManager.instance().isValidCommunityLogIn();							// 로그인중 ..
		Logger.W(Logger.getTag(), "Created..... " + savedInstanceState);
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		InitUI(getView());

		if (getActivity() instanceof MainActivity)
		{
			// The title is the stored community user name, or the My Skins string when none is
			// saved.
			SharedPreferences prefs = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
			mSectionTitle = prefs.getString("PREF_COMMUNITY_USER_NAME", getString(R.string.nav_items_my_skins));
			((MainActivity) getActivity()).onSessionViewCreated(mSectionTitle);		// 올바르게 초기화 
		}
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

	@Override
	public void onAttach(Context context) {
		// The host context is cast to MainActivity, so attaching to any other activity throws
		// ClassCastException.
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

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	
	public void showSharedPage() {
		if(mViewPager!=null) {
			// Index 1 is the second tab, which exists only when logged in; with a single page,
			// ViewPager clamps the request to page 0.
			mViewPager.setCurrentItem(1);
		}
	}
	
	public void ReloadContent(boolean refresh) {
		Logger.W(Logger.getTag(), "Reload... " + mViewPager + " :: " + (mViewPager != null ? mViewPager.getAdapter().getCount() + " (" + mViewPager.getCurrentItem() + ") " : "null") + " :: " + refresh);
		// Reloads only when refresh is true and only the currently selected page, for example when
		// the already-selected tab is tapped again.
		if (mViewPager != null && refresh && mViewPager.getAdapter() instanceof FragmentPagerItemAdapter)
		{
			int currentSelectPage = mViewPager.getCurrentItem();
			FragmentPagerItemAdapter fpiAdapter = (FragmentPagerItemAdapter) mViewPager.getAdapter();
			Fragment f = fpiAdapter.getPage(currentSelectPage);
			// The instanceof test also skips a page the adapter has not created yet.
			if (f instanceof MySkinsPageFragment) 
			{
				Logger.W(Logger.getTag(), "Refresh.. All.. ");
				MySkinsPageFragment ms = (MySkinsPageFragment) f;
				// 모든 티브를 다시 그린다.
				ms.RefreshAllDatas();
			}
		}
	}
	
	// 와드롭 목록이 갱신 되었다...
	public void ReloadWardrobe() {
		if (mViewPager != null && mViewPager.getAdapter() instanceof FragmentPagerItemAdapter)
		{
			FragmentPagerItemAdapter fpiAdapter = (FragmentPagerItemAdapter) mViewPager.getAdapter();
			Fragment f = fpiAdapter.getPage(0);
			
			if (f instanceof MySkinsPageFragment) 
			{
				Logger.W(Logger.getTag(), "Refresh.. All.. Wardrobe");
				MySkinsPageFragment ms = (MySkinsPageFragment) f;
				// 모든 티브를 다시 그린다.
				ms.RefreshAllDatas();
			}
		}
	}
	
	/**
	 * Order matters: index 0 is the wardrobe page used by ReloadWardrobe and setWardrobePage, and
	 * index 1 is used by showSharedPage. Only title_1 is kept when logged out.
	 */
	private static @StringRes int[] tabs() {
		return new int[] {
				 R.string.fragment_my_skins_tab_title_1, R.string.fragment_my_skins_tab_title_2, R.string.fragment_my_skins_tab_title_3, R.string.fragment_my_skins_tab_title_4 
		};
	}
	
	/**
	 * Rebuilds the adapter with the same login filter as InitUI. For example, 1 page becomes 4
	 * after login, and 4 become 1 after logout. It assumes InitUI has already set mViewPager.
	 */
	private void RefreshAdapter() {
		boolean bLogged = NetworkManager.instance().isValidCommunityLogIn();
		Logger.W(Logger.getTag(), "TAB COUNT :: REFRESH... " + bLogged + " :: " + mViewPager.getAdapter().getCount());
		FragmentPagerItems.Creator creator = FragmentPagerItems.with(mContext);
		for (int tab : tabs()) {
			/*
			 * 로그인 상태가아니면 커뮤니티 스킨을 표시 하지 않는다.
			 */
			if (bLogged || tab == R.string.fragment_my_skins_tab_title_1) {
				creator.add(FragmentPagerItem.of(getString(tab), MySkinsPageFragment.class));
			}
		}
		
		// A fresh adapter replaces the old one, and the tab strip is rebound so its tabs match the
		// new page count.
		FragmentPagerItemAdapter pagerAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(), creator.create());
		mViewPager.setAdapter(pagerAdapter);
		mViewPagerTab.setViewPager(mViewPager);
		
		Logger.W(Logger.getTag(), "TAB COUNT :: REFRESH... " + bLogged + " :: " + mViewPager.getAdapter().getCount());
	}
	
	private void InitUI(View view) {
		Logger.W(Logger.getTag(), "Init... " + this.mViewPager + " :: " + (this.mViewPager != null ? this.mViewPager.getAdapter().getCount() : "null"));

		boolean bLogged = NetworkManager.instance().isValidCommunityLogIn();
		
		FragmentPagerItems.Creator creator = FragmentPagerItems.with(mContext);
		for (int tab : tabs()) 
		{
			/*
			 * 로그인 상태가아니면 커뮤니티 스킨을 표시 하지 않는다.
			 */
			if (bLogged || tab == R.string.fragment_my_skins_tab_title_1) 
			{
				creator.add(FragmentPagerItem.of(getString(tab), MySkinsPageFragment.class));
			}
		}
		
		FragmentPagerItemAdapter pagerAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(), creator.create());
		mEmpty = view.findViewById(R.id.emptyview);
		
		mViewPager = (DeactivatableViewPager) view.findViewById(R.id.viewpager);
		mViewPager.setAdapter(pagerAdapter);
		// The offscreen limit equals the full tab count, so every page stays alive and getPage can
		// reach pages that are not visible.
		mViewPager.setOffscreenPageLimit(tabs().length);
		
		mViewPagerTab = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
		mViewPagerTab.setViewPager(mViewPager);
		mViewPagerTab.setOnPageChangeListener(mPageChangeListener);
		mViewPagerTab.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
			@Override
			public void onTabClicked(int position) {
				// Tapping the current tab reloads it; tapping another tab only switches pages.
				if(mViewPager!=null && mViewPager.getCurrentItem()==position) {
					ReloadContent(true);			// 같은 탭은 다시 조회한다.
				}
			}
		});
		
		// Logged out leaves a single page, so the tab strip and empty view are hidden.
		if(!bLogged) 
		{ 
			mViewPagerTab.setVisibility(View.GONE);
			mEmpty.setVisibility(View.GONE);
		}
		else
		{
			mViewPagerTab.setVisibility(View.VISIBLE);
			mEmpty.setVisibility(View.VISIBLE);
		}
		
		Logger.W(Logger.getTag(), "Initializied... " + this.mViewPager + " :: " + (this.mViewPager != null ? this.mViewPager.getAdapter().getCount() : "null"));
	}
	
	public void setWardrobePage() {
		if(mViewPager!=null) {
			mViewPager.setCurrentItem(0);
		}
	}
	
	public void refreshViewPagerTab(boolean showPage) {
		if (mViewPagerTab != null && mViewPager != null) 
		{
			boolean bLogged = NetworkManager.instance().isValidCommunityLogIn();
			// Logged out: the current page is reloaded when showPage is true, and a pager still
			// holding more than one page, for example four after a logout, is shrunk to the
			// wardrobe page.
			if (!bLogged)		// 로그인 상태가 아니면 와드롭만 그린다.
			{
				mViewPagerTab.setVisibility(View.GONE);
				mEmpty.setVisibility(View.GONE);
				
				ReloadContent(showPage);
				if(mViewPager.getAdapter().getCount()>1) {
					RefreshAdapter();
				}
			}
			else 				// 로그인 상태로 변경 되었다..
			{
				Logger.W(Logger.getTag(), "TAB COUNT :: " + mViewPager.getAdapter().getCount() + ", " + tabs().length + " :: " + mViewPagerTab.getVisibility());
				// Rebuilds only when the pager has fewer than four pages and the strip is hidden,
				// which is the logged-out layout just after login. Otherwise, showPage moves to
				// the wardrobe page.
				if(mViewPager.getAdapter().getCount()<tabs().length && mViewPagerTab.getVisibility()==View.GONE) {
					mViewPagerTab.setVisibility(View.VISIBLE);
					mEmpty.setVisibility(View.VISIBLE);
					
					RefreshAdapter();
				} 
				else
				{
					if(showPage) {
						setWardrobePage();
					}
				}
			}
		} 
	}
	
	public void showToolTip() {
		if (mViewPagerTab != null && mViewPager != null && mViewPager.getAdapter() instanceof FragmentPagerItemAdapter) {
			// The tooltip is shown only while the wardrobe page is selected.
			if (mViewPager.getCurrentItem() == 0) {
				FragmentPagerItemAdapter fpiAdapter = (FragmentPagerItemAdapter) mViewPager.getAdapter();
				Fragment f = fpiAdapter.getPage(0);

				if (f instanceof MySkinsPageFragment) {
					MySkinsPageFragment ms = (MySkinsPageFragment) f;
					ms.showToolTip();
				}
			}
		}
	}
	
	/**
	 * Only onPageSelected acts: it logs and stores the new position in mPrePage.
	 */
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			Logger.W(Logger.getTag(), "Page selected : " + position);
			
			mPrePage = position;
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	};
	
	public void pagerScrollStop(boolean bStop)
	{
		// Uses mViewPager without a null check, so it must not be called before InitUI. What the
		// enabled flag does to paging is decided by DeactivatableViewPager.
		mViewPager.setEnabled(!bStop);
	}
}
