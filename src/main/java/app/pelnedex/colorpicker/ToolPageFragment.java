/*
 * Drives one page of a paged tool panel: each instance reads its pager position and shows only
 * that page's layout, such as the toolbar with the palette, the dropper, the brightness strip or
 * the tool buttons. Palette taps, brightness steps, dropper picks and tool buttons are forwarded
 * to the hosting activity through ToolPageHost. The palette colors in paletteColors come from
 * ColorPalette and appear in a drag-reorderable RecyclerView, and the chosen index is stored in
 * SharedPreferences so that initColorPicker can restore it. initColorPicker, selectColor and the
 * palette rebuild all need the fragment's view to exist. A first-run tooltip dialog is anchored to
 * the toggle button and torn down in onDestroyView.
 */
package app.pelnedex.colorpicker;

import app.reorder.ItemDragCallback;
import app.reorder.ReorderCallback;

import app.util.DebugLog;
import app.util.BitmapUtils;
import app.util.ColorPalette;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.AppConfig;
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.StringResources;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.ArrayList;
import java.util.List;

public class ToolPageFragment extends Fragment
{
	/**
	 * Pager position, set in onViewCreated; it picks the visible layout, and the dropper methods
	 * act only when it is 2.
	 */
	private int page;

	/**
	 * The tooltip dialog and the layout listener on tooltipAnchor that positions it; the listener
	 * is stored only once the dialog has been shown, and both are cleared on dismiss or when the
	 * view is destroyed.
	 */
	private Dialog tooltipDialog;
	private ViewTreeObserver.OnGlobalLayoutListener tooltipLayoutListener;
	private View tooltipAnchor;
	/**
	 * Indexes written under PREF_COLOR_SELECTED_IDX are positions in this list.
	 */
	private ArrayList<Integer> paletteColors;
	/**
	 * Distinct colors with nonzero alpha found on the canvas bitmap; the list is refilled in place
	 * by collectBitmapColors.
	 */
	private ArrayList<Integer> bitmapColors;
	/**
	 * Last palette color chosen; setColorPanelVisible(false) sends it to the editor.
	 */
	private int selectedColor;
	/**
	 * Brightness step, kept within 0..10 to match the 11 tiles; setupBrightnessPalette starts it
	 * at 5.
	 */
	private int selectedIndex;
	/**
	 * Last color shown in the spray preview; updateEditorColor uses it in place of a 0 color.
	 */
	private int sprayColor;
	
	private boolean toolbarHighlighted;
	
	private RecyclerView recyclerView;
	private ItemTouchHelper itemTouchHelper;
	
	/**
	 * Brightness tile that currently has the selected tint, so setSelectedTile can reset it.
	 */
	private View selectedTile;
	/**
	 * Palette view holding the highlight and the check icon when the adapter path is not used.
	 */
	private View selectedColorView;
	
	private View actionView;
	
	/**
	 * Host activity, cached lazily by setupPageViews or applyColor, and only when it implements
	 * ToolPageHost.
	 */
	private ToolPageHost editor;
	
	/**
	 * On drag start, shows the host's color overlay at the dragged tile's screen position and adds
	 * a touch listener that keeps the overlay on the tile while it moves; on drag end, the overlay
	 * and that listener are removed.
	 */
	private ItemDragCallback dragListener = new ItemDragCallback()
	{
		@Override
		public void onDragStart(RecyclerView.ViewHolder holder)
		{
			DebugLog.logWarning(DebugLog.callerTag(), "ReOrder..Start ");
			
			// getActivity() can be null or not its editor once the fragment is detached, so
			// those failures are only logged.
			try{
				final RecyclerView.ViewHolder viewHolder = holder;
				
				// The cast fails, and is caught below, for holders that are not ColorAdapter
				// holders.
				final ColorAdapter.ColorViewHolder myHolder = (ColorAdapter.ColorViewHolder)viewHolder;
				
				
				int loc[] = new int[2];
				
				
				myHolder.container.getLocationOnScreen(loc);
				
				DebugLog.logWarning(DebugLog.callerTag(), "ReOrder..loc "+loc[0]+", "+loc[1]);
				
				// The container's tag holds the tile's color as an Integer.
				final int color = (Integer)myHolder.container.getTag();
				
				ToolPageHost editorAct = (ToolPageHost)getActivity();
				editorAct.setColorOverlay(true, color);
				editorAct.updateColorOverlayPosition(loc[0], loc[1]);
				
				recyclerView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent e)
					{
						int[] loc = new int[2];
						myHolder.container.getLocationOnScreen(loc);
						
						((ToolPageHost)getActivity()).updateColorOverlayPosition(loc[0], loc[1]);
						
						// Returning false leaves the event to the RecyclerView and its
						// ItemTouchHelper, so the drag itself still works.
						return false;
					}
				});
			}
			catch(NullPointerException npe){
				npe.printStackTrace();
			}
			catch(ClassCastException cce){
				cce.printStackTrace();
			}
			catch(IllegalArgumentException iae){
				iae.printStackTrace();
			}
		}

		@Override
		public void onDragEnd(RecyclerView.ViewHolder holder)
		{
			DebugLog.logWarning(DebugLog.callerTag(), "ReOrder..End ");

			
			if(recyclerView.getItemAnimator() != null)
			{
				// Running item animations are finished so that moved tiles settle before the
				// overlay is hidden.
				recyclerView.getItemAnimator().endAnimations();
			}
			
			try{
				((ToolPageHost)getActivity()).setColorOverlay(false, 0);
				recyclerView.setOnTouchListener(null);
			}
			catch(NullPointerException e){
				e.printStackTrace();
			}
			catch(ClassCastException e){
				e.printStackTrace();
			}
			catch(IllegalArgumentException e){
				e.printStackTrace();
			}
		}
		
	};
	
	private View.OnClickListener applyClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			applyColor(selectedColor);
		}
	};
	
	/**
	 * Returning true consumes the long press, so the toggle's click listener, which closes the
	 * panel, does not fire as well.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			((ToolPageHost)getActivity()).showColorPicker();
			return true;
		}
	};
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ToolPageHost editorAct = ((ToolPageHost)getActivity());
			editorAct.toggleToolPanel(false);
		}
	};
	
	/**
	 * When the RecyclerView holds a ColorAdapter, the adapter marks the color; otherwise the
	 * tapped view is highlighted directly. The index is then saved, and if the host is
	 * translating, the tool panel is reopened before the color is sent.
	 */
	private View.OnClickListener colorClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DebugLog.logWarning(DebugLog.callerTag(), "Color selected "+v.getTag());
			
			final int color = (Integer)v.getTag();
			if(!selectColorIfPresent(color))
			{
				setSelectedColorView(v);
			}
			
			saveSelectedColorIndex(color);
			
			
			if(getActivity() != null && getActivity() instanceof ToolPageHost)
			{
				ToolPageHost ea = (ToolPageHost)getActivity();
				if(ea.isTranslating())
				{
					ea.toggleToolPanel(true);
				}
				ea.selectColor(color);
			}
			
		}
	};
	
	private View.OnClickListener brightnessClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DebugLog.logWarning(DebugLog.callerTag(), "Brighter selected "+v.getTag());
			
			// The tag is the tile index 0..10 set in createBrightnessItem.
			selectedIndex = (Integer)v.getTag();
			
			refreshBrightnessSelection();
		}
	};
	
	private View.OnClickListener shadeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Steps the brightness index by one and clamps it to 0..10; for example, pressing
			// lighter at 10 stays at 10, and pressing darker at 0 stays at 0.
			if(v.getId() == ResourceIds.buttonDarker)
			{
				selectedIndex --;
				if(selectedIndex < 0){
					selectedIndex = 0;
				}
			}
			
			else if(v.getId() == ResourceIds.buttonLighter)
			{
				selectedIndex ++;
				if(selectedIndex > 10){
					selectedIndex = 10;
				}
			}
			
			DebugLog.logWarning(DebugLog.callerTag(), "Brighter darker / lighter selected "+selectedIndex);
			
			refreshBrightnessSelection();
			
		}
	};
	
	private View.OnClickListener toolClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final int id = v.getId();
			((ToolPageHost)getActivity()).onMoreAction(id);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
	{

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(LayoutResources.fragmentColorPicker, container, false);

	}
	
	@Override
	public void onViewCreated(View view, Bundle bundle)
	{
		super.onViewCreated(view, bundle);

		page = FragmentPagerItem.getPosition(getArguments());
		
		setupPageViews();
		
		// The tooltip is delayed 500 ms, so isAdded and the context are checked again in case the
		// fragment has been detached in the meantime.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(isAdded())
					{
						Context context = getContext();
						if(context != null)
						{
							showTooltipIfNeeded(context);
						}
					}
					
				}
				}, 500);
		
	}
	
	@Override
	public void onDestroyView()
	{
		if(tooltipDialog != null)
		{
			// The dismiss listener is cleared first, so dismissing here does not record the
			// tooltip as seen; the layout listener is removed so that it does not outlive the
			// view.
			tooltipDialog.setOnDismissListener(null);
			if(tooltipLayoutListener != null)
			{
				tooltipAnchor.getViewTreeObserver().removeOnGlobalLayoutListener(tooltipLayoutListener);
				tooltipLayoutListener = null;
			}
			tooltipDialog.dismiss();
			tooltipDialog = null;
		}
		super.onDestroyView();
	}
	
	private void setupPageViews()
	{
		
		if(editor == null && getActivity() != null && getActivity() instanceof ToolPageHost)
		{
			editor = (ToolPageHost)getActivity();
		}
		
		actionView = getView().findViewById(ResourceIds.buttonApply);
		
		// All page layouts are hidden and then at most one is shown; a position that matches no
		// branch, such as 6 or 7 while extendedPages is on, leaves them all hidden.
		getView().findViewById(ResourceIds.layoutPageMain).setVisibility(View.GONE);
		getView().findViewById(ResourceIds.layoutPage1).setVisibility(View.GONE);
		getView().findViewById(ResourceIds.layoutPageDropper).setVisibility(View.GONE);
		getView().findViewById(ResourceIds.layoutPageBrightness).setVisibility(View.GONE);
		getView().findViewById(ResourceIds.layoutPageTools).setVisibility(View.GONE);
		getView().findViewById(ResourceIds.layoutPage4).setVisibility(View.GONE);
		getView().findViewById(ResourceIds.layoutPage5).setVisibility(View.GONE);
		
		if(page == 0)
		{
			getView().findViewById(ResourceIds.layoutPageMain).setVisibility(View.VISIBLE);
			
			if(Application.isLandscape(getContext()))
			{
				((LinearLayout)getView().findViewById(ResourceIds.layoutPageMain)).setOrientation(LinearLayout.VERTICAL);
			}
			
			setupToolbar();
		}
		
		else if(page == 1)
		{
			getView().findViewById(ResourceIds.layoutPage1).setVisibility(View.VISIBLE);
		}
		
		else if(page == 2)
		{
			getView().findViewById(ResourceIds.layoutPageDropper).setVisibility(View.VISIBLE);
			resetDropperView();
		}
		
		else if(page == 3)
		{
			getView().findViewById(ResourceIds.layoutPageBrightness).setVisibility(View.VISIBLE);
			setupBrightnessPalette();
		}
		
		else if(AppConfig.extendedPages && page == 4){
			getView().findViewById(ResourceIds.layoutPage4).setVisibility(View.VISIBLE);
		}
		else if(AppConfig.extendedPages && page == 5){
			getView().findViewById(ResourceIds.layoutPage5).setVisibility(View.VISIBLE);
		}
		else if((AppConfig.extendedPages && page == 8) || (!AppConfig.extendedPages && page == 6))
		{
			getView().findViewById(ResourceIds.layoutPageTools).setVisibility(View.VISIBLE);
			setupToolButtons();
		}
		
		getView().invalidate();
		
	}
	
	private void setupToolbar()
	{
		getView().findViewById(ResourceIds.buttonToggle).setOnLongClickListener(longClickListener);
		getView().findViewById(ResourceIds.buttonToggle).setOnClickListener(cancelClickListener);
		getView().findViewById(ResourceIds.buttonToggle).setVisibility(View.VISIBLE);
	}

	private void setupToolButtons()
	{
		getView().findViewById(ResourceIds.buttonToolThird).setOnClickListener(toolClickListener);
		getView().findViewById(ResourceIds.buttonToolSeventh).setOnClickListener(toolClickListener);
		getView().findViewById(ResourceIds.buttonToolFifth).setOnClickListener(toolClickListener);
		getView().findViewById(ResourceIds.buttonToolFourth).setOnClickListener(toolClickListener);
		getView().findViewById(ResourceIds.buttonToolSixth).setOnClickListener(toolClickListener);
		getView().findViewById(ResourceIds.buttonToolSecond).setOnClickListener(toolClickListener);
		getView().findViewById(ResourceIds.buttonToolFirst).setOnClickListener(toolClickListener);
	}
	
	/**
	 * Scans the canvas colors, loads the palette, rebuilds the row of palette tiles, and then
	 * restores the saved selection. A negative saved index, such as the -1 written for a missing
	 * color, becomes 0. An index past the end keeps the first color; for example, a saved 7 with 5
	 * colors selects the color at index 0. With an empty or null palette, nothing is selected and
	 * the RecyclerView is not set up.
	 */
	public void initColorPicker()
	{
		collectBitmapColors();
		loadPaletteColors();
		rebuildPaletteViews();
		
		if(paletteColors != null && paletteColors.size() > 0)
		{
			int color = paletteColors.get(0);
			try{
				SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
				int index = pref.getInt("PREF_COLOR_SELECTED_IDX", 0);
				if(index < 0){
					index = 0;
				}
				if(index < paletteColors.size())
				{
					color = paletteColors.get(index);
				}
			}
			catch(NullPointerException npe){
				npe.printStackTrace();
			}
			catch(IndexOutOfBoundsException iooe){
				iooe.printStackTrace();
			}
			
			selectedColor = color;
			((ToolPageHost)getActivity()).selectColor(color);
			DebugLog.logWarning(DebugLog.callerTag(), "ReOrder SelectedColor Init Color : "+color);
			
			setupRecycler(color);
		}
		
	}
	
	/**
	 * Replaces the plain palette row with a RecyclerView that runs across the screen in portrait
	 * and down it in landscape, and has drag reordering in the same direction.
	 */
	private void setupRecycler(int selectedColor)
	{
		getView().findViewById(ResourceIds.layoutPalette).setVisibility(View.GONE);
		
		
		ColorAdapter adapter = new ColorAdapter(getContext(), dragListener, paletteColors, LayoutResources.itemColorReorder);
		adapter.setOnItemClickListener(colorClickListener);
		
		recyclerView = (RecyclerView)getView().findViewById(ResourceIds.recyclerColors);
		
		// The old helper is detached first, so that repeated setup never leaves two
		// ItemTouchHelpers on one list.
		if(itemTouchHelper != null)
		{
			
			itemTouchHelper.attachToRecyclerView(null);
			itemTouchHelper = null;
		}
		
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		
		if(Application.isLandscape(getContext()))
		{
			getView().findViewById(ResourceIds.viewLandscape).setVisibility(View.VISIBLE);
			getView().findViewById(ResourceIds.viewPortrait).setVisibility(View.GONE);
			
			llm.setOrientation(RecyclerView.VERTICAL);
		}
		else
		{
			getView().findViewById(ResourceIds.viewPortrait).setVisibility(View.VISIBLE);
			getView().findViewById(ResourceIds.viewLandscape).setVisibility(View.GONE);
			
			llm.setOrientation(RecyclerView.HORIZONTAL);
		}
		recyclerView.setLayoutManager(llm);
		recyclerView.setAdapter(adapter);
		
		
		// The decoration is added only once, so repeated setup does not stack copies. It makes
		// each tile square to the list's cross size; for example, a portrait list 120 px high gets
		// 120 x 120 tiles.
		if(recyclerView.getItemDecorationCount() == 0)
		{
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
				@Override
				public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state)
				{
					
					try{
						ViewGroup.MarginLayoutParams recyclerParam = (RecyclerView.LayoutParams)view.getLayoutParams();
						
						if(Application.isLandscape(getContext()))
						{
							recyclerParam.width = parent.getWidth();
							recyclerParam.height = parent.getWidth();
						}
						else
						{
							recyclerParam.width = parent.getHeight();
							recyclerParam.height = parent.getHeight();
						}
						view.setLayoutParams(recyclerParam);
						
					}
					catch(NullPointerException npe)
					{
						npe.printStackTrace();
					}
					
				}
			});
		}
		
		// Scrolling to the selected color waits until the list has been laid out;
		// ScrollOnLayoutListener then posts it with a delay.
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, selectedColor));
		
		ReorderCallback callback;
		
		if(Application.isLandscape(getContext()))
		{
			callback = new ReorderCallback(adapter, ReorderCallback.Orientation.VERTICAL);
		}
		else
		{
			callback = new ReorderCallback(adapter, ReorderCallback.Orientation.HORIZONTAL);
		}
		
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}
	
	/**
	 * Runs only while PREF_TOOLTIP_EDITOR_1 is false. The layout listener waits until the toggle
	 * button has a nonzero size, then shows the dialog once; on later layouts in portrait it keeps
	 * the dialog 100 dp above the button.
	 */
	private void showTooltipIfNeeded(Context context)
	{
		if(context == null)
		{
			return;
		}
		
		SharedPreferences pref = context.getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
		boolean tooltipShowed = pref.getBoolean("PREF_TOOLTIP_EDITOR_1", false);
		
		if(!tooltipShowed)
		{
			tooltipAnchor = getView().findViewById(ResourceIds.buttonToggle);
			
			tooltipAnchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout()
				{
					if(tooltipAnchor.getWidth() > 0 && tooltipAnchor.getHeight() > 0)
					{
						// A null tooltipLayoutListener means the dialog has not been shown yet;
						// storing this listener marks it as shown.
						if(tooltipLayoutListener == null)
						{
							tooltipLayoutListener = this;
							showTooltip();
						}
						else if(tooltipDialog != null && !Application.isLandscape(getContext()))
						{
							// Keep the tooltip above the anchor when it moves
							Window window = tooltipDialog.getWindow();
							WindowManager.LayoutParams lp = window.getAttributes();
							
							
							int []loc = new int[2];
							tooltipAnchor.getLocationOnScreen(loc);
							
							lp.y = loc[1] - BitmapUtils.dpToPx(100);
							
							window.setAttributes(lp);
						}
					}
				}
			});
				
		}
	}
	
	/**
	 * Tiles are built only when the strip is empty, starting from black's HSV, which has hue,
	 * saturation and value all 0. Each tile takes the current value before it is raised by 0.1, so
	 * tile 0 is black, tile 5 is a mid gray at about 0.5, and tile 10 is near white. Equal weights
	 * give the tiles equal widths.
	 */
	private void setupBrightnessPalette()
	{
		selectedIndex = 5;
		
		final ViewGroup container = (LinearLayout)getView().findViewById(ResourceIds.layoutBrightness);
		View buttonLeft = (TextView)getView().findViewById(ResourceIds.buttonDarker);
		View buttonRight = (TextView)getView().findViewById(ResourceIds.buttonLighter);
		
		buttonLeft.setOnClickListener(shadeClickListener);
		buttonRight.setOnClickListener(shadeClickListener);
		
		if(container.getChildCount() == 0)
		{
			int blackColor = Color.parseColor("#000000");
			float baseHSV[] = new float[3];
			Color.colorToHSV(blackColor, baseHSV);
			
			for(int i=0; i<11; i++)
			{
				int shaded = Color.HSVToColor(baseHSV);
				baseHSV[2] = baseHSV[2] + 0.1f;
				
				View item = createBrightnessItem(shaded, i);
				container.addView(item);
				
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)item.getLayoutParams();
				param.weight = 1;
				
				item.setLayoutParams(param);
				
			}
			
			// Highlights tile 5 and sends 5 to the host's setBrushOpacity.
			refreshBrightnessSelection();
		}
		
	}
	
	/**
	 * Clears the row and adds one tile per palette color, loading the palette first if it has not
	 * been loaded yet.
	 */
	private void rebuildPaletteViews()
	{
		final ViewGroup container = (LinearLayout)getView().findViewById(ResourceIds.layoutPalette);
		
		if(container.getChildCount() > 0)
		{
			container.removeAllViewsInLayout();
		}
		ArrayList<Integer> colors = new ArrayList<Integer>();
		
		if(paletteColors == null)
		{
			loadPaletteColors();
		}
		colors.addAll(paletteColors);
		
		for(Integer color : colors)
		{
			View item = createColorItem(color);
			container.addView(item);
		}
		
	}
	
	/**
	 * Tints the first child's background with the shade and tags the container with its index for
	 * brightnessClickListener.
	 */
	private View createBrightnessItem(int color, int idx)
	{
		View item = getActivity().getLayoutInflater().inflate(LayoutResources.itemBrightness, null);
		
		RelativeLayout container = (RelativeLayout)item.findViewById(ResourceIds.layoutItem);
		
		container.getChildAt(0).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		container.setTag(idx);
		container.setOnClickListener(brightnessClickListener);
		
		return item;
	}
	
	/**
	 * Tints the second child's background with the color and applies the color's own alpha, so
	 * translucent colors look translucent; the tag carries the color.
	 */
	private View createColorItem(int color)
	{
		View item = getActivity().getLayoutInflater().inflate(LayoutResources.itemColor, null);
		
		RelativeLayout layoutImage = (RelativeLayout)item.findViewById(ResourceIds.layoutItem);
		layoutImage.getChildAt(1).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		layoutImage.getChildAt(1).getBackground().setAlpha(Color.alpha(color));
		layoutImage.setTag(color);
		layoutImage.setOnClickListener(colorClickListener);
		
		return item;
	}
	
	
	/**
	 * Reads every pixel column by column and keeps each color with nonzero alpha once, in the
	 * order first seen. A null bitmap returns early and leaves the previous list, or null, in
	 * place.
	 */
	private void collectBitmapColors()
	{
		Bitmap bitmap = ((ToolPageHost)getActivity()).getCanvasBitmap();
		
		if(bitmap == null)
		{
			return;
		}
		
		DebugLog.logWarning(DebugLog.callerTag(), "Bitmap infos : "+bitmap.getWidth()+", "+bitmap.getHeight());
		
		if(bitmapColors == null)
		{
			bitmapColors = new ArrayList<Integer>();
		}
		else
		{
			bitmapColors.clear();
		}
		
		for(int x=0; x<bitmap.getWidth(); x++){
			for(int y=0; y<bitmap.getHeight(); y++){
				int color = bitmap.getPixel(x, y);
				
				if(Color.alpha(color) != 0 && !bitmapColors.contains(color))
				{
					bitmapColors.add(color);
				}
			}
		}
		
		DebugLog.logWarning(DebugLog.callerTag(), "Bitmap colors : "+bitmapColors.size());
		
	}
	
	/**
	 * Loads the recent colors for the layer chosen by the host's isSecondLayerEdit; when a
	 * NullPointerException is thrown, such as with no activity attached, it falls back to the main
	 * colors.
	 */
	private void loadPaletteColors()
	{
		
		try{
			ToolPageHost editor = (ToolPageHost)getActivity();
			boolean isSkinLayer = editor.isSecondLayerEdit();
			paletteColors = ColorPalette.getRecentColors(getContext(), isSkinLayer);
		}
		catch(NullPointerException npe){
			npe.printStackTrace();
			
			paletteColors = ColorPalette.getMainColors(getContext());
		}
		
		
	}
	
	private void setSelectedIndexPage(int color)
	{
		if(this.getActivity() != null && getActivity() instanceof ToolPageHost)
		{
			((ToolPageHost)getActivity()).setTempColor(color);
		}
	}
	
	private boolean isLightColor(int color)
	{
		return ColorPalette.isLightColor(color);
	}
	
	/**
	 * Rescans the bitmap on every call; the result can be null if the host has never supplied a
	 * bitmap.
	 */
	public List getBitmapColors()
	{
		collectBitmapColors();
		
		return bitmapColors;
	}
	
	public int getPage()
	{
		return page;
	}
	
	RecyclerView getRecyclerView()
	{
		return recyclerView;
	}
	
	ArrayList<Integer> getPaletteColors()
	{
		return paletteColors;
	}
	
	public void setToolbarHighlighted(boolean highlighted)
	{
		// Does nothing before the view exists or after it is destroyed.
		if(getView() == null)
		{
			return;
		}

		toolbarHighlighted = highlighted;
		View toggleButton = getView().findViewById(ResourceIds.buttonToggle);

		if(toolbarHighlighted)
		{
			toggleButton.setBackgroundColor(ContextCompat.getColor(getContext(), ColorResources.itemSelected));
		}
		else
		{
			toggleButton.setBackgroundColor(ContextCompat.getColor(getContext(), ColorResources.toolbarButton));
		}
	}

	private void setSelectedColorView(View view)
	{
		
		// A null view, or one with no tag, counts as white.
		final int color = view != null && view.getTag() != null ? (Integer)view.getTag() : Color.WHITE;
		selectedColor = color;
		DebugLog.logWarning(DebugLog.callerTag(), "SelectedColor : Color selected from view "+selectedColor);
		
		final boolean fc = isLightColor(color);
		// The previous highlight is always reset, so passing null clears the visible selection.
		if(selectedColorView != null)
		{
			// Reset the previously selected view
			selectedColorView.getBackground().setColorFilter(ContextCompat.getColor(getContext(), ColorResources.itemBackground), PorterDuff.Mode.SRC_ATOP);
			
			View cp = selectedColorView.findViewById(ResourceIds.imageCheck);
			
			cp.setVisibility(View.INVISIBLE);
			
		}
		
		if(view == null){
			return;
		}
		
		// Light colors get the itemHighlight background and all others get itemBackground.
		final int primaryColor = fc ? ColorResources.itemHighlight : ColorResources.itemBackground;
		
		view.getBackground().setColorFilter(ContextCompat.getColor(getContext(), primaryColor), PorterDuff.Mode.SRC_ATOP);
		
		final ImageView checkIcon = (ImageView)view.findViewById(ResourceIds.imageCheck);
		ColorPalette.applyColorIcon(checkIcon, color);
		
		selectedColorView = view;
		
	}
	
	/**
	 * Returns true whenever the list has a ColorAdapter, whether or not the color is in it; what
	 * happens to an unknown color is up to ColorAdapter.selectColor.
	 */
	boolean selectColorIfPresent(int color)
	{
		if(recyclerView == null || !(recyclerView.getAdapter() instanceof ColorAdapter))
		{
			return false;
		}
		selectedColor = color;
		((ColorAdapter)recyclerView.getAdapter()).selectColor(color);
		
		return true;
	}
	
	private void refreshBrightnessSelection()
	{
		ViewGroup container = (LinearLayout)getView().findViewById(ResourceIds.layoutBrightness);
		
		if(container != null && container.getChildCount() > 0)
		{
			// Only the tile at selectedIndex is highlighted and reported to the host as the brush
			// opacity; an index outside the children does nothing.
			for(int i=0; i<container.getChildCount(); i++)
			{
				if(i == selectedIndex)
				{
					setSelectedTile(container.getChildAt(i).findViewById(ResourceIds.layoutItem));
					
					// Send back the index to the editor
					ToolPageHost editorAct = (ToolPageHost)getActivity();
					editorAct.setBrushOpacity(selectedIndex);
					
				}
			}
		}
		
	}
	
	private void setSelectedTile(View view)
	{
		if(selectedTile != null)
		{
			selectedTile.getBackground().setColorFilter(ContextCompat.getColor(getContext(), ColorResources.itemBackground), PorterDuff.Mode.SRC_ATOP);
		}
		
		view.getBackground().setColorFilter(ContextCompat.getColor(getContext(), ColorResources.itemSelected), PorterDuff.Mode.SRC_ATOP);
		
		selectedTile = view;
		
	}
	
	/**
	 * Shows a transparent, untitled dialog of 285 x 83 dp next to the toggle button: 50 dp to its
	 * right at the same top in landscape, or 8 dp to its right and 100 dp above it, with wrapped
	 * width, in portrait.
	 */
	private void showTooltip()
	{
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);

		final int []loc = new int[2];
		tooltipAnchor.getLocationOnScreen(loc);
		
		tooltipDialog = new Dialog(getContext());
		
		tooltipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestFeature has to come before setContentView, which Android enforces by throwing
		// otherwise.
		tooltipDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		View tView;
		
		if(Application.isLandscape(getContext()))
		{
			tView = getActivity().getLayoutInflater().inflate(LayoutResources.tooltipEditorLandscape, null);
		}
		else
		{
			tView = getActivity().getLayoutInflater().inflate(LayoutResources.tooltipEditor, null);
		}

		tView.setLayoutParams(new ViewGroup.LayoutParams(BitmapUtils.dpToPx(285), BitmapUtils.dpToPx(316-233)));
		
		tooltipDialog.setContentView(tView);
		
		Window window = tooltipDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		
		if(Application.isLandscape(getContext()))
		{
			lp.x = loc[0]+BitmapUtils.dpToPx(50);
			lp.y = loc[1];

			lp.width = BitmapUtils.dpToPx(285);
			lp.height = BitmapUtils.dpToPx(316-233);
		}
		else
		{
			lp.x = loc[0]+BitmapUtils.dpToPx(8);
			lp.y = loc[1] - BitmapUtils.dpToPx(100);
			
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		
		window.setAttributes(lp);
		
		tView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				tooltipDialog.dismiss();
			}
		});
		
		// Dismissing, whether by tapping or by cancelling, records the tooltip as seen so it never
		// appears again, and stops the layout listener from moving a closed dialog.
		tooltipDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					SharedPreferences pref;
					try
					{
						pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE); 
						pref.edit().putBoolean("PREF_TOOLTIP_EDITOR_1", true).commit();
					}
					catch(NullPointerException npe)
					{
						npe.printStackTrace();
					}
					
					if(tooltipLayoutListener != null)
					{
						tooltipAnchor.getViewTreeObserver().removeOnGlobalLayoutListener(tooltipLayoutListener);
						tooltipLayoutListener = null;
					}
				}
			});

		tooltipDialog.setCancelable(true);
		tooltipDialog.show();
		
		
	}
	
	private void applyColor(int color)
	{
		if(editor == null && getActivity() != null && getActivity() instanceof ToolPageHost)
		{
			editor = (ToolPageHost)getActivity();
		}
		
		
		// The panel is reopened before the color is sent to the editor.
		editor.toggleToolPanel(true);
		editor.selectColor(color);
		
	}
	
	/**
	 * Reloads the palette, optionally adds the color through the adapter, then scrolls to it,
	 * selects it and saves its index. It needs the RecyclerView that initColorPicker sets up. A
	 * color missing from the list gives position -1, which the scroller rejects and the catch
	 * absorbs.
	 */
	public void selectColor(boolean addToPalette, int color)
	{
		loadPaletteColors();
		
		ColorAdapter adapter = (ColorAdapter)recyclerView.getAdapter();
		if(addToPalette)
		{
			adapter.addItem(color);
		}
		
		int position = paletteColors.indexOf(color);
		try{
			recyclerView.smoothScrollToPosition(position);
		}
		catch(IllegalArgumentException iae){
			iae.printStackTrace();
		}
		
		selectColorIfPresent(color);
		saveSelectedColorIndex(color);
	}
	
	private void saveSelectedColorIndex(int color)
	{
		try{
			final ArrayList<Integer> colors = paletteColors;
			
			SharedPreferences pref = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
			
			
			// Stores -1 when the color is not in the palette; initColorPicker turns that back into
			// 0.
			int actualIndex = colors.indexOf(color);
			pref.edit().putInt("PREF_COLOR_SELECTED_IDX", actualIndex).commit();
			DebugLog.logWarning(DebugLog.callerTag(), "Selected Color Idx : "+actualIndex);
			
		}
		catch(NullPointerException npe){
			npe.printStackTrace();
		}
	}
	
	/**
	 * Only the dropper page, position 2, has these views; other pages return at once.
	 */
	public void resetDropperView()
	{
		if(page != 2)
		{
			return;
		}
		
		ImageView iv = (ImageView)getView().findViewById(ResourceIds.imageDropper);
		iv.setImageResource(android.R.color.transparent);
		
		TextView description = (TextView)getView().findViewById(ResourceIds.textDropper);
		description.setText(getString(StringResources.dropperHint));
	}
	
	/**
	 * Shows the picked color in the dropper preview; tapping the preview adds the color to recent
	 * colors, selects it, switches the tool, and shows a toast only when the color was new.
	 */
	public void onDropperColor(final int color)
	{
		if(this.page != 2){
			return;
		}
		
		DebugLog.logWarning(DebugLog.callerTag(), "Dropper colored : "+color+", Page : "+this.page +", alpha "+Color.alpha(color));
		
		if(page == 2)
		{
			final ImageView iv = (ImageView)getView().findViewById(ResourceIds.imageDropper);
			iv.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			iv.getBackground().setAlpha(Color.alpha(color));
			iv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						final boolean added = ColorPalette.addRecentColor(getContext(), color);
						
						
						((ToolPageHost)getActivity()).selectColor(color);
						((ToolPageHost)getActivity()).switchTool(0, 0, true, added);
						
						if(added)
						{
							Toast.makeText(getContext(), getString(StringResources.colorAdded), Toast.LENGTH_SHORT).show();
						}
						
					}
				});
				
			iv.setImageResource(DrawableResources.iconAddColor);
			
			// Light colors get a highlight background and icon tint so the add icon stays visible.
			boolean fc = isLightColor(color);
			final int primaryColor = fc ? ColorResources.itemHighlight : ColorResources.itemBackground;
			final int iconColor = fc ? ColorResources.iconHighlight : ColorResources.itemBackground;
			
			RelativeLayout rl = ((RelativeLayout)iv.getParent());
			
			rl.getBackground().setColorFilter(ContextCompat.getColor(getContext(), primaryColor), PorterDuff.Mode.SRC_ATOP);
			iv.setColorFilter(ContextCompat.getColor(getContext(), iconColor), PorterDuff.Mode.SRC_ATOP);

			TextView description = (TextView)getView().findViewById(ResourceIds.textDropper);
			// A color of 0 hides the preview and brings back the hint text.
			if(color == 0){
				rl.setVisibility(View.GONE);
				iv.setVisibility(View.INVISIBLE);
				
				description.setText(getString(StringResources.dropperHint));
			}
			else
			{
				rl.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				
				description.setText(getString(StringResources.dropperSelected));
			}
			
		}
		else if(page == 0)
		{
			setSelectedIndexPage(color);
		}
	}
	
	public void updateEditorColor(int color)
	{
		// A color of 0 is replaced by the last spray color, if there is one, and that color is
		// also sent to the host; for example, after a green spray, a call with 0 reselects green
		// and shows it again.
		if(color == 0 && sprayColor != 0)
		{
			((ToolPageHost)getActivity()).selectColor(sprayColor);
			color = sprayColor;
		}
		
		ImageView iv = (ImageView)getView().findViewById(ResourceIds.imageSpray);
		
		iv.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		iv.getBackground().setAlpha(Color.alpha(color));
		iv.invalidate();
		
		DebugLog.logWarning(DebugLog.callerTag(), "Spray color "+color);
		
		sprayColor = color;
	}

	/**
	 * Only converts the color to HSV for logging; it changes nothing.
	 */
	public void onCurrentColorChanged(int hsvColor)
	{
		
		float[] hsv = new float[3];
		Color.colorToHSV(hsvColor, hsv);
		
		DebugLog.logWarning(DebugLog.callerTag(), "Current color changed : "+hsvColor+" HSV : "+hsv[2]);
	}
	
	/**
	 * Hiding the panel sends selectedColor to the editor, except on page 4 when extendedPages is
	 * on; showing it only makes the apply button visible.
	 */
	public void setColorPanelVisible(boolean visible)
	{
		
		if(actionView == null)
		{
			actionView = getView().findViewById(ResourceIds.buttonApply);
		}
		
		
		actionView.setOnClickListener(applyClickListener);
		
		DebugLog.logWarning(DebugLog.callerTag(), "SelectedColor : Visible "+visible+" : "+selectedColor);
		
		if(visible)
		{
			actionView.setVisibility(View.VISIBLE);
		}
		else
		{
			actionView.setVisibility(View.GONE);
		
			
			if(editor != null && (!AppConfig.extendedPages || page != 4))
			{
				editor.selectColor(selectedColor);
			}
		}
	}
	
}
