/*
 * Lets the user edit one skin part: a pager shows the part on inner and outer tabs of
 * SkinPartFragment, and an overlay grid lists wardrobe entries whose same part can be copied in.
 * The overlay and the edited bitmap are set up lazily on the first toggle of the overlay menu
 * action, which runs initBackup, then initViews, then an animation whose end calls loadItems.
 * Picking a grid item or pressing restore changes the field bitmap, writes it back to the wardrobe
 * entry through saveOverlay, and pushes it to the tab fragments. The pager itself is built only
 * after the first global layout in which the view has a nonzero width.
 */
package com.dalsabex.pelnedex.viewer;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import app.util.ActivityResult2;
import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.DensityUtil;
import app.util.MainThreadBus;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DimenResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.wang.avi.AVLoadingIndicatorView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import skin.wardrobe.WardrobeDatabase;

import com.squareup.otto.Subscribe;

/**
 * Lifecycle order matters: onCreateView stores context and rootView, onActivityCreated reads the
 * arguments and schedules the pager, and onCreateOptionsMenu supplies toggleMenuItem, which
 * setEditMode dereferences.
 */
public class ViewerPartFragment extends Fragment
{
	private GridViewWithHeaderAndFooter grid;
	/**
	 * Raw list of wardrobe maps shown in the grid; loadItems replaces it and hands it to the
	 * adapter, and the item click listener indexes it by grid position.
	 */
	private ArrayList items;
	private PartAdapter adapter;
	/**
	 * Stays null until the first setEditMode call, so it also marks whether initBackup and
	 * initViews have run.
	 */
	private RelativeLayout overlayLayout;
	
	private String partName;
	private String title;
	private String face;
	/**
	 * When true, the pager opens on position 1, the outer tab.
	 */
	private boolean outerFirst;
	
	/**
	 * Must be set before setEditMode runs, since both branches there call setIcon on it.
	 */
	private MenuItem toggleMenuItem;
	private boolean editing;
	
	private Context context;
	private View rootView;
	
	private String skinModel;
	/**
	 * Full skin being edited, loaded in initBackup; the restore and item-click listeners each
	 * replace it with the overlaid result before saving.
	 */
	private Bitmap bitmap;
	
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * Counts every onGlobalLayout call, including zero-width ones, and is only logged.
	 */
	int layoutCallCount;
	private AVLoadingIndicatorView loadingView;
	
	public ViewerPartFragment()
	{
		super();
		// Without this, onCreateOptionsMenu is never called and toggleMenuItem stays null.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Registered in onStart and unregistered in onStop, so results posted on the bus reach
	 * onActivityResult only while the fragment is started.
	 */
	private Object busListener = new Object()
	{
		@Subscribe
		public void onActivityResultReceived(ActivityResult2 result)
		{
			int resultCode = result.getResultCode();
			int requestCode = result.getRequestCode();
			Intent data = result.getData();
			
			onActivityResult(requestCode, resultCode, data);
		}
	};
	
	/**
	 * Position 1 is treated as the outer tab, matching defaultPartIds when both tabs are present.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int pPosition)
		{
			DebugLog.logWarning(DebugLog.callerTag() , "Page selected : " + pPosition);
			
			// Page events can still arrive after the fragment is detached, when there is no
			// activity.
			if(ViewerPartFragment.this.getActivity() == null){
				return;
			}
			
			if (ViewerPartFragment.this.getActivity() instanceof ViewerEditActivity) {
				((ViewerEditActivity)ViewerPartFragment.this.getActivity()).setOuterVisible((pPosition == 1));
			} else {
				// Outside the edit activity, the flag is set only if the fragment tagged
				// VIEWER_SELECT is a ViewerActivityFragment; otherwise the selection changes
				// nothing.
				Fragment fragment = ViewerPartFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("VIEWER_SELECT");
				if (fragment instanceof ViewerActivityFragment) {
					ViewerFlags.outerVisible = (pPosition == 1);
					((ViewerActivityFragment)fragment).refreshOptionsItem();
				}
			}
		}
		
		@Override
		public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels)
		{}
		
		@Override
		public void onPageScrollStateChanged(int pState)
		{}
	};
	
	/**
	 * Restores the part from the backup file recorded by initBackup, deletes the file and its map
	 * entry, and leaves edit mode whether or not a backup existed.
	 */
	private View.OnClickListener restoreClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			HashMap<String, String> itemMap = new HashMap<String, String>();
			
			// The intent extra is merged into a fresh map, so a missing extra just yields an empty
			// map and no restore.
			if (ViewerPartFragment.this.getActivity().getIntent().hasExtra("ORG_IMG_WITHOUT_TEMPLATE")) {
				itemMap.putAll((Map<String, String>)ViewerPartFragment.this.getActivity().getIntent().getSerializableExtra("ORG_IMG_WITHOUT_TEMPLATE"));
			}
			
			if (itemMap.containsKey(ViewerPartFragment.this.partName)) {
				String backupPath = String.valueOf(itemMap.get(ViewerPartFragment.this.partName));
				
				Bitmap partBitmap = BitmapFactory.decodeFile(backupPath);
				
				bitmap = BitmapUtils.overlaySkinPart(bitmap, partBitmap, partName, skinModel);
				
				saveOverlay(bitmap);
				
				updateChildImages(false, bitmap);
				
				File file = new File(backupPath);
				if (file.exists()) {
					file.delete();
				}
				
				itemMap.remove(partName);
				// Writing the trimmed map back means a later initBackup for this part, in this or
				// another instance using the same activity intent, stores a new backup.
				getActivity().getIntent().putExtra("ORG_IMG_WITHOUT_TEMPLATE", itemMap);
				DebugLog.logWarning(DebugLog.callerTag(), "Backup..without template deleted..");
			}
			setEditMode(false);
		}
	};
	
	/**
	 * Copies the tapped entry's part onto the edited skin, saves it, marks the wardrobe as
	 * changed, refreshes the tabs and closes the overlay; a NullPointerException from missing data
	 * is caught and only printed.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId)
		{
			try {
				Map itemMap = (Map)items.get(pPosition);
				
				Bitmap partBitmap = BitmapUtils.decodeRawPixels((byte[])itemMap.get("SKIN"));
				
				// The field is null when initBackup could not decode the edit image; then nothing
				// is overlaid or saved.
				if(bitmap == null){
					return;
				}
				
				partBitmap = BitmapUtils.extractSkinPart(partBitmap, skinModel, partName);
				
				bitmap = BitmapUtils.overlayOpaquePixels(bitmap, partBitmap);
				
				saveOverlay(bitmap);
				
				ViewerFlags.wardrobeSkinChanged = true;
				
				updateChildImages(false, bitmap);
				
				setEditMode(false);
			}catch(NullPointerException npe){
				npe.printStackTrace();
			}
			
		}
	};
	
	/**
	 * The argument keys must match those read in onActivityCreated; OUTER_FIRST falls back to
	 * false there if absent.
	 */
	public static ViewerPartFragment newInstance(String pSelected, String pTitle, String pFace, boolean pOuter)
	{
		final ViewerPartFragment fragment = new ViewerPartFragment();
		final Bundle args = new Bundle();
		
		args.putString("select_part", pSelected);
		args.putString("fragment_image_title", pTitle);
		args.putString("fragment_image_face", pFace);
		args.putBoolean("OUTER_FIRST", pOuter);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Requires the host to be a ViewerEditActivity because of the casts. Loads the skin from the
	 * path prepareEditImage returns and records, once per part name, a temp copy of the untouched
	 * part in the ORG_IMG_WITHOUT_TEMPLATE map on the activity intent.
	 */
	private void initBackup() {
		items = new ArrayList();
		
		bitmap = BitmapFactory.decodeFile(((ViewerEditActivity)getActivity()).prepareEditImage());
		skinModel = ((ViewerEditActivity)getActivity()).getSkinModel();
		
		HashMap<String, String> itemMap = new HashMap<String, String>();
		
		if (getActivity().getIntent().hasExtra("ORG_IMG_WITHOUT_TEMPLATE")) {
			itemMap.putAll((Map<String, String>)getActivity().getIntent().getSerializableExtra("ORG_IMG_WITHOUT_TEMPLATE"));
		}
		
		// Keep an untouched copy of the part so the restore button can bring it back
		if (!itemMap.containsKey(partName)) {
			Bitmap partBitmap = BitmapUtils.extractSkinPart(bitmap, skinModel, partName);
			
			String backupPath = BitmapUtils.saveBitmap(partBitmap, "EDIT_ORG_" + partName, BitmapUtils.StorageFolder.Temp);
			
			itemMap.put(partName, backupPath);
			getActivity().getIntent().putExtra("ORG_IMG_WITHOUT_TEMPLATE", itemMap);
			DebugLog.logWarning(DebugLog.callerTag(), "Backup..without template Store " + partName);
		}
	}
	
	/**
	 * Must run after initBackup, because the adapter wraps the items list that initBackup creates.
	 * The grid header acts as a spacer of header_height and holds the loading indicator; it is
	 * added as not selectable.
	 */
	private void initViews() {
		overlayLayout = ((RelativeLayout)getView().findViewById(ResourceIds.overlay_layout));
		
		grid = ((GridViewWithHeaderAndFooter)getView().findViewById(ResourceIds.grid_view));
		
		ViewCompat.setNestedScrollingEnabled(grid, true);
		
		int columnCount = Application.getColumnCount(getContext());
		grid.setNumColumns(columnCount);
		grid.setDrawingCacheEnabled(true);
		
		View headerView = LayoutInflater.from(this.context).inflate(ResourceIds2.grid_header, null);
		loadingView = ((AVLoadingIndicatorView)headerView.findViewById(ResourceIds.loading_indicator));
		
		float size = getResources().getDimension(DimenResources.header_height);
		
		View spaceView = headerView.findViewById(ResourceIds.header_space);
		
		// Width is MATCH_PARENT; the height comes from the header dimension.
		LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)size);
		
		spaceView.setLayoutParams(spaceParams);
		
		grid.addHeaderView(headerView, null, false);
		
		adapter = new PartAdapter(getContext(), items, columnCount);
		
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(itemClickListener);
		
		getView().findViewById(ResourceIds.restore_button).setOnClickListener(restoreClickListener);
	}
	
	/**
	 * Index 0 is the inner tab and index 1 the outer tab; the array length also sets the pager's
	 * offscreen limit.
	 */
	private static int[] defaultPartIds() {
		return new int[] {
				StringResources.tab_inner,
				StringResources.tab_outer
		};
	}
	
	/**
	 * Does nothing if the view is gone. Building is deferred to a layout pass with nonzero width,
	 * and the listener removes itself on that pass, so the pager is set up once.
	 */
	private void setupPager() {
		if (getView() == null) {
			return;
		}
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				try {
					layoutCallCount += 1;
					viewWidth = getView().getWidth();
					viewHeight = getView().getHeight();
					if (viewWidth > 0) {
						DebugLog.logDebug(DebugLog.callerTag(), "Fragment Width: " + String.valueOf(viewWidth) + " Height: " + String.valueOf(viewHeight));
						DebugLog.logDebug(DebugLog.callerTag(), "Calls to onGlobalLayout: " + String.valueOf(layoutCallCount));
						
						ViewerPartFragment.this.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						FragmentPagerItems list = new FragmentPagerItems(context);
						for (int id : ViewerPartFragment.defaultPartIds()) {
							// On tablets only the tab matching the face's layer is added
							if ((!(Application.isTablet(getContext())) || (face == null) || (face.length() < 0) || ((id != StringResources.tab_inner) || (!(face.contains("_2ND")))) && ((id != StringResources.tab_outer) || (face.contains("_2ND"))))) {
								Bundle args = new Bundle();
								// Each page gets the same part, title and face as this fragment,
								// but not OUTER_FIRST.
								args.putString("select_part", partName);
								args.putString("fragment_image_title", title);
								args.putString("fragment_image_face", face);
								list.add(FragmentPagerItem.of(getString(id), SkinPartFragment.class, args));
							}
						}
						FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(), list);
						
						ViewPager pager = (ViewPager)rootView.findViewById(ResourceIds.view_pager);
						
						pager.setAdapter(adapter);
						// A limit of 2 keeps both tab fragments alive, so refresh calls can reach
						// a tab that is not on screen.
						pager.setOffscreenPageLimit(defaultPartIds().length);
						
						SmartTabLayout smartTabLayout = (SmartTabLayout)rootView.findViewById(ResourceIds.tab_layout);
						
						smartTabLayout.setViewPager(pager);
						
						DebugLog.logWarning(DebugLog.callerTag(), "Pages : " + list.size() + ", " + pager.getAdapter().getCount() + ", " + smartTabLayout.getLayoutParams().height);
						
						smartTabLayout.setOnPageChangeListener(pageChangeListener);
						// On tablets the tab strip is hidden, so the start page is chosen only in
						// code; the setCurrentItem below repeats the same choice for both device
						// types.
						if (Application.isTablet(getContext())) {
							smartTabLayout.setVisibility(View.GONE);
							setCurrentPage((outerFirst) ? 1 : 0);
						} else {
							smartTabLayout.setVisibility(View.VISIBLE);
						}
						pager.setCurrentItem((outerFirst) ? 1 : 0);
					}
				}catch(NullPointerException npe){
					npe.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Requires adapter, so it only works after initViews. Keeps HashMap entries whose TITLE
	 * differs from title and skips entries without a TITLE; the grid is then refreshed and the
	 * empty state updated.
	 */
	private void loadItems() {
		items = new ArrayList();
		
		for (Object wardrobeObj : WardrobeDatabase.getInstance().getAllWardrobeItems()) {
			if (wardrobeObj instanceof HashMap) {
				HashMap itemMap = (HashMap)wardrobeObj;
				
				if (itemMap.containsKey("TITLE")) {
					if (!(String.valueOf(itemMap.get("TITLE"))).contentEquals(title)) {
						items.add(wardrobeObj);
					}
				}
			}
		}
		adapter.set(items);
		adapter.notifyDataSetChanged();
		
		updateEmptyState();
	}
	
	/**
	 * A null list is treated as not empty and hides the empty text. In every case the loading
	 * indicator is hidden at the end.
	 */
	private void updateEmptyState() {
		if (getView() == null) {
			return;
		}
		
		DebugLog.logWarning(DebugLog.callerTag(), "Empty Check.. " + ((items == null) ? "NULL" : Integer.valueOf(items.size())));
		
		if ((items != null) && (items.size() == 0)) {
			TextView tv = (TextView)getView().findViewById(ResourceIds.empty_text);
			tv.setVisibility(View.VISIBLE);
			
			tv.setText(getString(StringResources.empty_list));
			
			// Tapping the empty message retries loadItems, re-reading the wardrobe database.
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DebugLog.logWarning(DebugLog.callerTag(), "Refresh.. ");
					loadItems();
				}
			});
			if (items.size() == 1) {
				items.clear();
				if (adapter != null) {
					ArrayList toAdd = new ArrayList();
					toAdd.addAll(items);
					
					adapter.set(toAdd);
					adapter.notifyDataSetChanged();
				}
			}
		} else if (getView() != null) {
			getView().findViewById(ResourceIds.empty_text).setVisibility(View.GONE);
		}
		setLoadingVisible(false);
	}
	
	private class PartViewHolder {
		public SimpleDraweeView image;
		public View frame;
	}
	
	/**
	 * Each cell shows a 96 dp square preview centred horizontally.
	 */
	private class PartAdapter extends BaseDynamicGridAdapter {
		
		/**
		 * One LayoutParams instance is shared by every cell's image view.
		 */
		RelativeLayout.LayoutParams itemParams;
		private int columnWidth;
		
		public PartAdapter(Context pContext, List pObjects, int pColumnCount) {
			super(pContext, pObjects, pColumnCount);
			
			columnWidth = getContext().getResources().getDisplayMetrics().widthPixels / pColumnCount;
			
			int dpSize = BitmapUtils.dpToPx(96);
			
			itemParams = new RelativeLayout.LayoutParams(dpSize, dpSize);
			itemParams.setMargins(0, 0, 0, 0);
			itemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		
		/**
		 * Preview side is 32 px times the density with a 96 px floor: density 2.0 gives 64 px,
		 * raised to 96, while density 4.0 gives 128. The scaled preview is then given a gray
		 * shadow.
		 */
		private Bitmap scaleBitmap(Bitmap partBitmap, String pBodyType, String pPresetType) {
			float pixelDensity = DensityUtil.getDensity(getContext());
			
			int actualSize = (int)(32 * pixelDensity);
			
			if (actualSize < 96) {
				actualSize = 96;
			}
			
			partBitmap = Bitmap.createScaledBitmap(BitmapUtils.renderSkinPreview(partBitmap, pBodyType, false, true, pPresetType), actualSize, actualSize, false);
			
			return BitmapUtils.createShadow(partBitmap, partBitmap.getHeight(), partBitmap.getWidth(), Color.GRAY, 1, 1.0F, 1.0F);
		}
		
		/**
		 * SKIN holds raw pixel bytes; if they do not decode, the freshly inflated image stays
		 * empty, but the map is still set as the view's tag.
		 */
		private void bindItem(SimpleDraweeView pImageView, HashMap item) {
			String bgType = (String)item.get("TYPE");
			
			Bitmap bitmap = BitmapUtils.decodeRawPixels((byte[])item.get("SKIN"));
			
			if(bitmap != null) {
				bitmap = scaleBitmap(bitmap, bgType, partName);
				
				pImageView.setImageBitmap(bitmap);
			}
			pImageView.setTag(item);
		}
		
		/**
		 * A new cell is inflated on every call and pConvertView is never reused. Indexes past the
		 * end of items return an unbound cell.
		 */
		@Override
		public View getView(int pIndex, View pConvertView, ViewGroup pTargetViewGroup)
		{
			HashMap item = (HashMap) getItem(pIndex);
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
			View convertView = inflater.inflate(ResourceIds2.item_viewer_part, pTargetViewGroup, false);
			
			PartViewHolder holder = new PartViewHolder();
			
			holder.image = ((SimpleDraweeView)convertView.findViewById(ResourceIds.item_image));
			holder.frame = convertView.findViewById(ResourceIds.item_frame);
			
			convertView.setTag(holder);
			
			if(items.size() <= pIndex){
				return convertView;
			}
			
			SimpleDraweeView imageView = ((PartViewHolder)convertView.getTag()).image;
			imageView.setLayoutParams(itemParams);
			
			bindItem(imageView, item);
			
			return convertView;
		}
	}
	
	/**
	 * Callers pass the field bitmap, so the parameter and this.bitmap are the same object here. If
	 * no wardrobe entry matches the edit activity's skin title, the method logs and returns
	 * without updating the database; otherwise it copies the entry, sets PATH and SKIN, drops
	 * TIME, and replaces the entry.
	 */
	private void saveOverlay(Bitmap bitmap) {
		String overlayKey = BitmapUtils.saveBitmap(bitmap, "EDIT.png", BitmapUtils.StorageFolder.Temp);
		
		String toReplace = ((ViewerEditActivity)getActivity()).getSkinTitle();
		
		HashMap replaceItem = new HashMap();
		
		Map replaceTarget = WardrobeDatabase.getInstance().getWardrobeItem(toReplace);
		if (replaceTarget == null) {
			DebugLog.logWarning(DebugLog.callerTag(), "Overlay... " + replaceTarget + " :: " + toReplace);
			
			return;
		}
		
		replaceItem.putAll(replaceTarget);
		replaceItem.put("PATH", BitmapUtils.saveToPath(this.bitmap, overlayKey));
		replaceItem.put("SKIN", this.bitmap);
		replaceItem.remove("TIME");
		
		WardrobeDatabase.getInstance().replaceWardrobeItem(replaceItem);
	}
	
	/**
	 * Walks the pager's child view count and takes the child fragment at the same index in the
	 * child fragment manager; entries that are not SkinPartFragment are skipped.
	 */
	public void updateChildImages(boolean pTransparent, Bitmap pBitmap) {
		ViewPager pager = (ViewPager)getView().findViewById(ResourceIds.view_pager);
		
		for (int i = 0; i < pager.getChildCount(); i++) {
			Fragment fragment = getChildFragmentManager().getFragments().get(i);
			if (fragment instanceof SkinPartFragment) {
				((SkinPartFragment)fragment).refreshLayout(pTransparent, pBitmap);
			}
		}
	}
	
	/**
	 * Takes the child fragment whose index in the child fragment manager equals the pager's
	 * current item.
	 */
	public void updateCurrentImage(boolean pTransparent, Bitmap pBitmap) {
		ViewPager pager = (ViewPager)getView().findViewById(ResourceIds.view_pager);
		
		Fragment fragment = getChildFragmentManager().getFragments().get(pager.getCurrentItem());
		if (fragment instanceof SkinPartFragment) {
			((SkinPartFragment)fragment).refreshLayout(pTransparent, pBitmap);
		}
	}
	
	/**
	 * Uses the same current-item lookup as updateCurrentImage, but calls updateFaceBitmap instead
	 * of refreshLayout.
	 */
	public void refreshCurrent(String pPartName, Bitmap pOverlayed) {
		DebugLog.logWarning(DebugLog.callerTag(), "Call Refresh.. " + pPartName);
		
		ViewPager pager = (ViewPager)getView().findViewById(ResourceIds.view_pager);
		
		Fragment fragment = getChildFragmentManager().getFragments().get(pager.getCurrentItem());
		if (fragment instanceof SkinPartFragment) {
			((SkinPartFragment)fragment).updateFaceBitmap(pPartName, pOverlayed);
		}
	}
	
	public void setCurrentPage(int pPageIndex) {
		ViewPager pager = (ViewPager)getView().findViewById(ResourceIds.view_pager);
		
		pager.setCurrentItem(pPageIndex);
	}
	
	public void selectPart(String partKey) {
		DebugLog.logWarning(DebugLog.callerTag(), "Set Selected part : " + partKey);
		
		ViewPager pager = (ViewPager)getView().findViewById(ResourceIds.view_pager);
		
		Fragment fragment = getChildFragmentManager().getFragments().get(pager.getCurrentItem());
		if (fragment instanceof SkinPartFragment) {
			((SkinPartFragment)fragment).setSelectedPart(partKey);
		}
	}
	
	/**
	 * The first call lazily builds the backup and views. Opening slides the overlay down from one
	 * measured height above while fading it in over 350 ms; closing reverses this. fadeListener
	 * then shows or hides it and reloads items.
	 */
	public void setEditMode(boolean enabled) {
		editing = enabled;
		if (editing) {
			toggleMenuItem.setIcon(DrawableResources.ic_overlay_on);
		} else {
			toggleMenuItem.setIcon(DrawableResources.ic_overlay_off);
		}
		if(overlayLayout == null){
			initBackup();
			initViews();
		}
		
		if (editing) {
			overlayLayout.setAlpha(0.0F);
			// Before the overlay has been measured its height is 0, so the first opening only
			// fades.
			overlayLayout.setTranslationY(-overlayLayout.getMeasuredHeight());
			overlayLayout.animate().alpha(1.0F).translationY(0.0F).setDuration(350L).setListener(fadeListener).start();
		} else {
			overlayLayout.setAlpha(1.0F);
			overlayLayout.setTranslationY(0.0F);
			overlayLayout.animate().alpha(0.0F).translationY(-overlayLayout.getMeasuredHeight()).setDuration(350L).setListener(fadeListener).start();
		}
	}
	
	private void setLoadingVisible(boolean pVisible) {
		// Does nothing before initViews creates the indicator, and changes visibility only when it
		// differs from the requested state.
		if (loadingView != null) {
			if ((!pVisible) && (loadingView.getVisibility() != View.GONE)) {
				loadingView.setVisibility(View.GONE);
			} else if ((pVisible) && (loadingView.getVisibility() != View.VISIBLE)) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private android.animation.Animator.AnimatorListener fadeListener = new android.animation.Animator.AnimatorListener()
	{
		@Override
		public void onAnimationEnd(android.animation.Animator pAnimator)
		{
			// GONE after fade-out keeps the invisible overlay from taking touches or space.
			if (!editing) {
				overlayLayout.setVisibility(View.GONE);
			} else {
				// The grid is rebuilt after each opening animation, so entries changed while it
				// was closed appear.
				loadItems();
			}
			DebugLog.logWarning(DebugLog.callerTag(), "Animation ended... " + partName);
		}
		
		@Override
		public void onAnimationCancel(android.animation.Animator pAnimator)
		{}
		
		@Override
		public void onAnimationRepeat(android.animation.Animator pAnimator)
		{}
		
		@Override
		public void onAnimationStart(android.animation.Animator pAnimator)
		{
			if (editing) {
				overlayLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// These keys match those written by newInstance.
		partName = getArguments().getString("select_part");
		
		title = getArguments().getString("fragment_image_title");
		
		face = getArguments().getString("fragment_image_face");
		
		outerFirst = getArguments().getBoolean("OUTER_FIRST", false);
		
		// Runs here because setupPager needs the view created in onCreateView.
		setupPager();
		
		if ((getActivity() instanceof ViewerActivity)) {
			((ViewerActivity)getActivity()).setSelectMode(true);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results forwarded from the bus listener end here; only the superclass handles them.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// Stays null if the inflated menu has no action_overlay item.
		toggleMenuItem = menu.findItem(ResourceIds.action_overlay);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getContext();
		rootView = inflater.inflate(ResourceIds2.fragment_viewer_part, container, false);
		
		return rootView;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		DebugLog.logWarning(DebugLog.callerTag(), "Fragment Detached.");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == ResourceIds.action_overlay) {
			// The flag is flipped before the call; if setEditMode throws IllegalStateException,
			// the flip is kept and the event is still consumed.
			editing = (!editing);
			try {
				setEditMode(editing);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Pairs with the unregister in onStop, so the listener is registered once per start.
		MainThreadBus.getInstance().register(busListener);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		MainThreadBus.getInstance().unregister(busListener);
	}
}
