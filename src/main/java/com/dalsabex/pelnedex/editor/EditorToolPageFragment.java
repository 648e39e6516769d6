/*
 * One page of the editor's tool pager, which shows one tool's controls chosen by the page index
 * that FragmentPagerItem stored in the arguments. onViewCreated reads that index before
 * onActivityCreated calls InitUI, which hides every tool layout and shows only the matching one.
 * For the palette, InitColors collects the canvas bitmap's distinct visible colors and the
 * recent-color list, restores the saved selection index from shared preferences, sends the chosen
 * color to EditorActivity, and then builds a reorderable RecyclerView. Dragging a swatch drives a
 * color overlay in the activity. mCurrentSelectedColor, mRecentBitmapColors and the stored index
 * form the selection state that the click, drag, dropper and overlay handlers share.
 */
package com.dalsabex.pelnedex.editor;

import CustomItemTouchHelper.ItemTouchHelperCallback;
import CustomItemTouchHelper.OnStartDragListener;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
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
import com.dalsabex.pelnedex.Constants;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.ColorUtils;
import com.dalsabex.pelnedex.utils.Logger;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.ArrayList;
import java.util.List;

public class EditorToolPageFragment extends Fragment {

	/**
	 * Color last chosen in the palette; setOverlayView and the overlay click hand it back to the
	 * activity when the overlay closes.
	 */
	private int	mCurrentSelectedColor;

	/**
	 * Tool index read from the pager arguments: 0 brush, 1 erase, 2 dropper, 3 lighter; with the
	 * Constants feature flag on, 4 spray, 5 smudge and 8 more, otherwise 6 more.
	 */
	private int	mPagePosition;
	/**
	 * Activity cached lazily by InitUI or resetColorWhenOverlayOff, and only when getActivity() is
	 * an EditorActivity.
	 */
	private EditorActivity mCurrentEditActivity;
	/**
	 * The palette_overlay view; InitUI looks it up, and setOverlayView looks it up again if it is
	 * still null.
	 */
	private View mOverlayView;

	// Recyclerview
	private RecyclerView				mRecyclerView;
	/**
	 * Attached in InitReOrderColorList with a drag direction that matches the list orientation.
	 */
	private ItemTouchHelper				mItemTouchHelper;

	/**
	 * Last color given to SetSprayColor; a later call with color 0 falls back to it.
	 */
	private int sprayColor;

	/**
	 * When a drag starts, shows the activity's color overlay at the dragged swatch and keeps it
	 * following the swatch through a touch listener on the list. When the drag ends, hides the
	 * overlay and removes that listener. Failures only print a stack trace, so a missing activity
	 * or a wrong cast leaves no overlay and no crash.
	 */
	private OnStartDragListener			mStartDragListener = new OnStartDragListener() {
		@Override
		public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
			Logger.W(Logger.getTag(), "ReOrder..Start ");

			try {
				final ReOrderColorAdapter.ItemViewHolder view = (ReOrderColorAdapter.ItemViewHolder) viewHolder;

				int[] loc = new int[2];
				view.itemColor.getLocationOnScreen(loc);
				Logger.W(Logger.getTag(), "ReOrder..loc " + loc[0] + ", " + loc[1]);

				// The swatch tag is unboxed as the ARGB color; a null tag throws
				// NullPointerException, which the handler below catches.
				int color = (int)view.itemColor.getTag();

				((EditorActivity)getActivity()).setColorOverlay(true, color);
				((EditorActivity)getActivity()).updateColorOverlayPosition(loc[0], loc[1]);

				mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Reads the swatch's screen position again on every touch event while
						// dragging, so the overlay tracks it.
						int[] loc = new int[2];
						view.itemColor.getLocationOnScreen(loc);

						((EditorActivity)getActivity()).updateColorOverlayPosition(loc[0], loc[1]);
						// Returning false lets the RecyclerView still handle the event itself.
						return false;
					}
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onEndDrag(RecyclerView.ViewHolder viewHolder) {
			Logger.W(Logger.getTag(), "ReOrder..End ");
			try {
				((EditorActivity) getActivity()).setColorOverlay(false, 0);
				mRecyclerView.setOnTouchListener(null);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener mOverlayClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the overlay reopens the tool panel and reselects the current color through
			// resetColorWhenOverlayOff.
			resetColorWhenOverlayOff(mCurrentSelectedColor);
		}
	};

	/** Open editor extension */
	private View.OnLongClickListener mOnLongClickOpenExtension = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			((EditorActivity)getActivity()).showColorPicker();
			// Returning true consumes the long press, so the short-click listener on the same
			// button does not also fire.
			return true;
		}
	};
	private View.OnClickListener mOnClickOpenExtension		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((EditorActivity)getActivity()).toggleToolPanel(false);
		}
	};
	/** Select color from recycle view */
	private View.OnClickListener	mOnSelectColor		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shared by the static color items from getColoredItem and by the reorder adapter; the
			// view tag carries the color.
			Logger.W(Logger.getTag(), "Color selected " +v.getTag());
			int color = (int) v.getTag();

			// Marks the selection through the adapter when the list exists; before
			// InitReOrderColorList has run, it highlights the static item instead.
			if(!setSelectedColorOnRecycleView(color))
				setSelectedColor(v);

			saveSelectedColorIdx(color);

			// If the activity reports isTranslating, the panel is expanded before the color is
			// applied.
			if(getActivity() != null && getActivity() instanceof EditorActivity) {
				// check current have to do extension
				if(((EditorActivity)getActivity()).isTranslating())
					((EditorActivity)getActivity()).toggleToolPanel(true);

				((EditorActivity)getActivity()).selectColor(color);
			}
		}
	};

	/** Select bright ui */
	private View.OnClickListener	mOnSelectBrighter	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.W(Logger.getTag(), "Brighter selected " +v.getTag());
			// The tag is the swatch index 0..10 set in getBrighterItem.
			mBrightPosition = (int) v.getTag();
			refreshBrightItemSelected();
		}
	};
	private View.OnClickListener	mOnBrighterDarkerOrLighter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each step moves the index by one and clamps it to 0..10, the range of the 11
			// swatches. For example, pressing lighter at 10 stays at 10.
			if(v.getId() == R.id.btn_darker) {
				mBrightPosition--;

				if(mBrightPosition < 0)
					mBrightPosition = 0;
			} else if (v.getId() == R.id.btn_lighter) {
				mBrightPosition++;

				if(mBrightPosition > 10)
					mBrightPosition = 10;
			}

			Logger.W(Logger.getTag(), "Brighter darker / lighter selected " + mBrightPosition);
			refreshBrightItemSelected();
		}
	};
	/**
	 * Selected brightness swatch index; InitBrightUI starts it at 5, and refreshBrightItemSelected
	 * passes it to setBrushOpacity.
	 */
	private int mBrightPosition;

	private View.OnClickListener mOnClickMoreButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked button's id alone tells the activity which action to run.
			int viewId = v.getId();
			((EditorActivity)getActivity()).onMoreAction(viewId);
		}
	};

	/**
	 * The brush_tab_extend button, kept in a field so the layout listener and showToolTip can read
	 * its position.
	 */
	private View	extendView;

	/**
	 * Static palette item currently highlighted; setSelectedColor resets it to white before it
	 * highlights a new one.
	 */
	private View	mLastSelectedColorLayout;
	private View	mLastSelectedBrightLayout;
	/**
	 * Distinct colors of the canvas pixels that are not fully transparent, refilled by
	 * getCurrentImageColors.
	 */
	private ArrayList mCurrentBitmapColors;
	/**
	 * Recent colors loaded through ColorUtils; backs both the static list and the reorder adapter,
	 * and the stored selection index points into it.
	 */
	private ArrayList mRecentBitmapColors;

	/**
	 * Flag recorded by setBrushExtendButtonEnable.
	 */
	private boolean bSelectedExtension;

	//==============================================================================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_page_editor_tools, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must be read here because InitUI, called from onActivityCreated, branches on it.
		mPagePosition = FragmentPagerItem.getPosition(getArguments());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		InitUI();
	}

	/**
	 * Hides the static list and shows the recent colors in a RecyclerView: vertical with the top
	 * overlay in landscape, horizontal with the left overlay in portrait. After the first layout
	 * it scrolls to the given color and marks it selected.
	 */
	private void InitReOrderColorList(final int color) {
		// hide the static color list layout
		((LinearLayout)getView().findViewById(R.id.layout_color_list)).setVisibility(View.GONE);

		// The adapter gets mRecentBitmapColors, the item layout and the drag listener; taps on its
		// items go to mOnSelectColor.
		final ReOrderColorAdapter adapter = new ReOrderColorAdapter(getContext(), mStartDragListener, mRecentBitmapColors, R.layout.item_editor_color_main);
		adapter.setSelectColorListener(mOnSelectColor);

		mRecyclerView = (RecyclerView)getView().findViewById(R.id.color_list);

		// recycle view..
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());

		if (Application.isLandscape(getContext())) {
			getView().findViewById(R.id.overlay_top).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.overlay_left).setVisibility(View.GONE);


			mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		} else {
			getView().findViewById(R.id.overlay_left).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.overlay_top).setVisibility(View.GONE);

			mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		}

		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(adapter);

		// make each item square, sized to the list's cross axis
		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				try {
					RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) view.getLayoutParams());

					// For example, a portrait list 120 px high gets 120×120 items; outRect is left
					// at zero, so the list adds no spacing.
					if (Application.isLandscape(getContext())) {
						params.width = parent.getWidth();
						params.height = parent.getWidth();
					} else {
						params.width = parent.getHeight();
						params.height = parent.getHeight();
					}

					view.setLayoutParams(params);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});

		// Waits for the first layout so the list has a size before scrolling; the listener removes
		// itself, so it runs only once.
		mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The scroll and the selection run 300 ms after that first layout.
				mRecyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// set color selected and scroll to that item
						int idx = mRecentBitmapColors.indexOf(color);
						try {
							// indexOf gives -1 when the color is absent, and RecyclerView rejects
							// that with IllegalArgumentException; it is caught, so the selection
							// below still runs.
							mRecyclerView.smoothScrollToPosition(idx);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}

						setSelectedColorOnRecycleView(color);
					}
				}, 300);

				// remove listener
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		// touch helper
		ItemTouchHelper.Callback callback = null;

		// The drag direction matches the layout orientation, so items move along the list axis.
		if (Application.isLandscape(getContext())) {
			callback = new ItemTouchHelperCallback(adapter, ItemTouchHelperCallback.Direction.VERTICAL);
		} else {
			callback = new ItemTouchHelperCallback(adapter, ItemTouchHelperCallback.Direction.HORIZONTAL);
		}

		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(mRecyclerView);
	}

	private boolean setSelectedColorOnRecycleView(int color) {
		// Returns false until InitReOrderColorList has installed a ReOrderColorAdapter; otherwise
		// records the color and lets the adapter mark it.
		if(mRecyclerView == null || !(mRecyclerView.getAdapter() instanceof ReOrderColorAdapter))
			return false;

		mCurrentSelectedColor = color;
		ReOrderColorAdapter adapter = (ReOrderColorAdapter)mRecyclerView.getAdapter();
		adapter.setSelectedColor(color);
		return true;
	}

	/**
	 * Needs the view and an EditorActivity with a canvas bitmap. Call it before
	 * RefreshRecentColorSet, which relies on the list it creates.
	 */
	public void InitColors() {
		getCurrentImageColors();
		getRecentColors();

		// Builds the static list first; InitReOrderColorList then hides it in favour of the
		// RecyclerView.
		changeColorSet();

		// set selected color
		if(mRecentBitmapColors == null || mRecentBitmapColors.size() <= 0)
			return;

		// Default is the first recent color; an empty list returns above without selecting
		// anything.
		int localColor = (int)mRecentBitmapColors.get(0);

		try {
			SharedPreferences prefs = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);
			int position = prefs.getInt("PREF_COLOR_SELECTED_IDX", 0);

			// saveSelectedColorIdx can store -1 for a color that is not in the list; clamping
			// makes it index 0. An index of 7 with only 5 colors also keeps the first color.
			if(position < 0)
				position = 0;

			if(position < mRecentBitmapColors.size())
				localColor = (int)mRecentBitmapColors.get(position);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		// set current selected color;
		mCurrentSelectedColor = localColor;
		((EditorActivity)getActivity()).selectColor(localColor);
		Logger.W(Logger.getTag(), "ReOrder SelectedColor Init Color : " + localColor);

		InitReOrderColorList(localColor);
	}

	public void ResetDropper() {
		// Only the dropper page has these views: clears the swatch image and restores the default
		// label.
		if(mPagePosition != 2)
			return;

		((ImageView) getView().findViewById(R.id.dropper_color)).setImageResource(android.R.color.transparent);
		((TextView) getView().findViewById(R.id.dropper_text)).setText(getString(R.string.activity_editor_tool_tab_dropper));
	}

	public void SetDropperColor(final int color) {
		// Page 0 forwards the color to the activity as a temporary color, page 2 updates its
		// swatch, and every other page ignores the call.
		if(mPagePosition != 2 && mPagePosition != 0)
			return;

		Logger.W(Logger.getTag(), "Dropper colored : " +color + ", Page : " +mPagePosition + ", alpha " + Color.alpha(color));

		if(mPagePosition != 2) {
			if(mPagePosition == 0) {
				SetExtensionDropperColor(color);
			}
			return;
		}

		ImageView imageView = (ImageView) getView().findViewById(R.id.dropper_color);
		// The swatch takes the color's hue and its alpha; for example, a color with alpha 0x80
		// gets background alpha 128.
		imageView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		imageView.getBackground().setAlpha(Color.alpha(color));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// AddColorRecent reports whether the color was new; that result goes to switchTool
				// and decides the toast.
				boolean add = ColorUtils.AddColorRecent(getContext(), color);
				((EditorActivity)getActivity()).selectColor(color);
				((EditorActivity)getActivity()).switchTool(0, 0, true, add);

				if(add)
					Toast.makeText(getContext(), getString(R.string.toast_color_added), Toast.LENGTH_SHORT).show();
			}
		});

		imageView.setImageResource(R.drawable.ic_plus_white_18dp);

		// Light or translucent colors get the dark border and dark plus icon so they stay visible;
		// others get white.
		boolean bTintWhite = isCheckedColor(color);
		int backgroundColor = bTintWhite ? R.color.color_item_selected_dark_border : R.color.white;
		int colorForCheck = bTintWhite ? R.color.color_item_selected_dark_check : R.color.white;
		((RelativeLayout)imageView.getParent()).getBackground().setColorFilter(ContextCompat.getColor(getContext(), backgroundColor), PorterDuff.Mode.SRC_ATOP);
		imageView.setColorFilter(ContextCompat.getColor(getContext(), colorForCheck), PorterDuff.Mode.SRC_ATOP);

		TextView text = (TextView) getView().findViewById(R.id.dropper_text);

		// Color 0 (transparent black) counts as no sample: the swatch hides and the default label
		// returns.
		if(color == 0) {
			((RelativeLayout)imageView.getParent()).setVisibility(View.GONE);
			imageView.setVisibility(View.INVISIBLE);
			text.setText(getString(R.string.activity_editor_tool_tab_dropper));
		}
		else {
			((RelativeLayout)imageView.getParent()).setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			text.setText(getString(R.string.activity_editor_tool_tab_dropper_add_color));
		}
	}

	private void SetExtensionDropperColor(int color) {
		if(getActivity() != null && getActivity() instanceof EditorActivity)
			((EditorActivity)getActivity()).setTempColor(color);
	}

	/**
	 * Rescans the bitmap on every call; the returned list is the field itself, so the next scan
	 * clears and refills the same instance.
	 */
	public List getCurrentBitmapColors() {
		getCurrentImageColors();
		return mCurrentBitmapColors;
	}

	public void setOverlayView(boolean visible) {
		// Lazy lookup in case InitUI has not run; the click listener is set again on every call.
		if(mOverlayView == null)
			mOverlayView = getView().findViewById(R.id.palette_overlay);

		mOverlayView.setOnClickListener(mOverlayClicked);

		Logger.W(Logger.getTag(), "SelectedColor : Visible " + visible + " : " + mCurrentSelectedColor);

		if(visible)
			mOverlayView.setVisibility(View.VISIBLE);
		else {
			mOverlayView.setVisibility(View.GONE);

			// Hiding the overlay hands the stored color back to the activity, except on page 4
			// when the feature flag is on.
			if(mCurrentEditActivity != null) {
				if(Constants.AMAZON_UNDERGROUND_FEATURE && mPagePosition == 4)
					return;

				mCurrentEditActivity.selectColor(mCurrentSelectedColor);
			}
		}
	}

	private void resetColorWhenOverlayOff(int color) {
		// Caches the activity only if none is cached yet and getActivity() is an EditorActivity.
		if(mCurrentEditActivity == null && getActivity() != null && getActivity() instanceof EditorActivity)
			mCurrentEditActivity = ((EditorActivity)getActivity());

		mCurrentEditActivity.toggleToolPanel(true);
		mCurrentEditActivity.selectColor(color);
	}

	private void InitUI() {
		// Every tool layout is hidden first, so exactly one layout is visible when the index
		// matches a page; an unmatched index shows none.
		if(mCurrentEditActivity == null && getActivity() != null && getActivity() instanceof EditorActivity)
			mCurrentEditActivity = ((EditorActivity)getActivity());

		mOverlayView = getView().findViewById(R.id.palette_overlay);

		getView().findViewById(R.id.layout_tool_brush).setVisibility(View.GONE);
		getView().findViewById(R.id.layout_tool_erase).setVisibility(View.GONE);
		getView().findViewById(R.id.layout_tool_dropper).setVisibility(View.GONE);
		getView().findViewById(R.id.layout_tool_lighter).setVisibility(View.GONE);
		getView().findViewById(R.id.layout_tool_more).setVisibility(View.GONE);
		getView().findViewById(R.id.layout_tool_spray).setVisibility(View.GONE);
		getView().findViewById(R.id.layout_tool_smudge).setVisibility(View.GONE);

		if(mPagePosition == 0) {
			// load brush layout
			getView().findViewById(R.id.layout_tool_brush).setVisibility(View.VISIBLE);

			if(Application.isLandscape(getContext()))
				((LinearLayout)getView().findViewById(R.id.layout_tool_brush)).setOrientation(LinearLayout.VERTICAL);

			// load init brush
			InitBrushUI();
			InitToolTip();
		} else if (mPagePosition == 1) {
			getView().findViewById(R.id.layout_tool_erase).setVisibility(View.VISIBLE);
		} else if (mPagePosition == 2) {
			getView().findViewById(R.id.layout_tool_dropper).setVisibility(View.VISIBLE);
			ResetDropper();
		} else if (mPagePosition == 3) {
			getView().findViewById(R.id.layout_tool_lighter).setVisibility(View.VISIBLE);
			InitBrightUI();
		} else if (Constants.AMAZON_UNDERGROUND_FEATURE) {
			if(mPagePosition == 4) {
				getView().findViewById(R.id.layout_tool_spray).setVisibility(View.VISIBLE);
			} else if (mPagePosition == 5) {
				getView().findViewById(R.id.layout_tool_smudge).setVisibility(View.VISIBLE);
			} else if (mPagePosition == 8) {
				getView().findViewById(R.id.layout_tool_more).setVisibility(View.VISIBLE);
				InitMoreUI();
			}
		} else if (mPagePosition == 6) {
			getView().findViewById(R.id.layout_tool_more).setVisibility(View.VISIBLE);
			InitMoreUI();
		}

		getView().invalidate();
	}

	private void InitBrushUI() {
		// A long press opens the color picker, and a short click collapses the tool panel.
		getView().findViewById(R.id.brush_tab_extend).setOnLongClickListener(mOnLongClickOpenExtension);
		getView().findViewById(R.id.brush_tab_extend).setOnClickListener(mOnClickOpenExtension);
		getView().findViewById(R.id.brush_tab_extend).setVisibility(View.VISIBLE);
	}

	public void setBrushExtendButtonEnable(boolean bExtension) {
		// No-op before the view exists; otherwise stores the flag and sets the extend button's
		// background.
		if(getView() == null)
			return;

		bSelectedExtension = bExtension;

		View view = getView().findViewById(R.id.brush_tab_extend);

		if(bSelectedExtension)
			view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_twenty_four));
		else
			view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_twenty_four));
	}

	/***
	 * Return current page position
	 ***/
	public int getCurrentPage() {
		return mPagePosition;
	}

	public void setCurrentColor(int color) {
		// Only converts the color to HSV and logs the value component; no field or view changes.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		Logger.W(Logger.getTag(), "Current color changed : " + color + " HSV : " + hsv[2]);
	}

	private void InitBrightUI() {
		// Starts in the middle of the 0..10 range every time this page is set up.
		mBrightPosition = 5;

		LinearLayout layout = ((LinearLayout)getView().findViewById(R.id.layout_tool_lighter_spinner));
		TextView buttonLeft = (TextView)getView().findViewById(R.id.btn_darker);
		TextView buttonRight = (TextView)getView().findViewById(R.id.btn_lighter);

		buttonLeft.setOnClickListener(mOnBrighterDarkerOrLighter);
		buttonRight.setOnClickListener(mOnBrighterDarkerOrLighter);

		// The swatches are built only when the row is empty, so the listeners are rebound but the
		// children are not duplicated.
		if(layout.getChildCount() == 0) {
			float[] hsv = new float[3];
			int color = Color.parseColor("#000000");
			Color.colorToHSV(color, hsv);

			// 11 steps of value from black upward
			for(int idx = 0; idx < 11; idx ++ ) {
				int setColor = Color.HSVToColor(hsv);

				// The color is taken before the increment, so the value component goes 0.0, 0.1, …
				// up to about 1.0: index 0 is black, index 5 is mid gray, index 10 is white.
				hsv[2] += 0.1f;
				View view = getBrighterItem(setColor, idx);
				layout.addView(view);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
				// Weight 1 on each of the 11 items divides the row width equally.
				params.weight = 1;

				view.setLayoutParams(params);
			}

			// Applies the highlight and brush opacity for the starting index 5.
			refreshBrightItemSelected();
		}
	}

	public void SetSprayColor(int color) {
		// Color 0 means no color given: the last spray color is reused and pushed to the activity
		// again. The first call with 0 just stores 0.
		if(color == 0 && sprayColor != 0) {
			color = sprayColor;
			((EditorActivity)getActivity()).selectColor(color);
		}

		ImageView view = (ImageView)getView().findViewById(R.id.spray_color);
		view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		view.getBackground().setAlpha(Color.alpha(color));
		view.invalidate();

		Logger.W(Logger.getTag(), "Spray color " + color);
		sprayColor = color;
	}

	private void InitMoreUI() {
		// All seven buttons share one listener, which forwards the view id.
		getView().findViewById(R.id.more_copy).setOnClickListener(mOnClickMoreButton);
		getView().findViewById(R.id.more_paste).setOnClickListener(mOnClickMoreButton);
		getView().findViewById(R.id.more_flip_vertical).setOnClickListener(mOnClickMoreButton);
		getView().findViewById(R.id.more_flip_horizontal).setOnClickListener(mOnClickMoreButton);
		getView().findViewById(R.id.more_noise).setOnClickListener(mOnClickMoreButton);

		getView().findViewById(R.id.more_bright_up).setOnClickListener(mOnClickMoreButton);
		getView().findViewById(R.id.more_bright_down).setOnClickListener(mOnClickMoreButton);
	}

	//==============================================================================================================

	private void refreshBrightItemSelected() {
		// Highlights the child at mBrightPosition and sends that index to the activity as brush
		// opacity; an out-of-range index matches no child.
		LinearLayout layout = ((LinearLayout)getView().findViewById(R.id.layout_tool_lighter_spinner));

		if(layout == null || layout.getChildCount() <= 0)
			return;

		for(int idx = 0; idx < layout.getChildCount(); idx++) {
			View view = layout.getChildAt(idx);

			// check selected item and reset effect
			if(idx == mBrightPosition) {
				setSelectedBright(view.findViewById(R.id.item_color));

				((EditorActivity)getActivity()).setBrushOpacity(mBrightPosition);
			}
		}

	}

	private View getBrighterItem(int color, int position) {
		// The tag on the inner item_color layout is the swatch index that mOnSelectBrighter reads.
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_editor_brighter, null);
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.item_color);

		layout.getChildAt(0).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		layout.setTag(position);
		layout.setOnClickListener(mOnSelectBrighter);

		return  view;
	}

	private void getCurrentImageColors() {
		// Calls getPixel once per pixel and runs a linear contains on the list, so the work grows
		// with pixel count times distinct colors. For example, a 32×32 canvas needs 1024 reads.
		// Colors are kept in order of first appearance, scanning column by column from top to
		// bottom.
		Bitmap bitmap = ((EditorActivity)getActivity()).getCanvasBitmap();

		// Without a bitmap the previous list is left unchanged, which may still be null.
		if(bitmap == null)
			return;

		Logger.W(Logger.getTag(), "Bitmap infos : " + bitmap.getWidth() + ", " + bitmap.getHeight());

		if(mCurrentBitmapColors == null)
			mCurrentBitmapColors = new ArrayList();
		else
			mCurrentBitmapColors.clear();

		int color = 0;
		for(int width = 0; width < bitmap.getWidth(); width ++ ) {
			for(int height = 0; height < bitmap.getHeight(); height++) {
				color = bitmap.getPixel(width, height);

				// skip fully transparent pixels
				if(Color.alpha(color) == 0)
					continue;

				// add not exist color
				if(mCurrentBitmapColors.contains(color) == false)
					mCurrentBitmapColors.add(color);
			}
		}

		Logger.W(Logger.getTag(), "Bitmap colors : " + mCurrentBitmapColors.size());
	}

	private void getRecentColors() {
		try {
			// The second-layer flag picks which stored recent set is loaded; without an activity,
			// the NullPointerException falls back to the default set.
			boolean loadBodyColor =  ((EditorActivity)getActivity()).isSecondLayerEdit();
			mRecentBitmapColors = ColorUtils.GetColorRecent(getContext(), loadBodyColor);
		} catch (NullPointerException e) {
			e.printStackTrace();
			mRecentBitmapColors = ColorUtils.GetDefaultColorRecent(getContext());
		}
	}

	private void changeColorSet() {

		LinearLayout layout = ((LinearLayout)getView().findViewById(R.id.layout_color_list));

		// Clears the old swatches so that calling this again does not duplicate them.
		if(layout.getChildCount() > 0)
			layout.removeAllViewsInLayout();

		ArrayList<Integer> newColors = new ArrayList<Integer>();

		// Loads the recent colors if they have not been loaded yet.
		if(mRecentBitmapColors == null)
			getRecentColors();

		newColors.addAll(mRecentBitmapColors);

		// temp color set
		for(int colorTag : newColors)
			layout.addView(getColoredItem(colorTag));
	}

	/**
	 * Reloads the recent list, appends the color to the adapter when it was newly added, then
	 * scrolls to it, marks it and saves its index. Requires the RecyclerView that InitColors
	 * creates.
	 */
	public void RefreshRecentColorSet(boolean bAdd, int selected) {
		getRecentColors();

		ReOrderColorAdapter adapter = (ReOrderColorAdapter) mRecyclerView.getAdapter();
		if(bAdd)
			adapter.addItem(selected);

		// select position here
		int idx = mRecentBitmapColors.indexOf(selected);
		try {
			mRecyclerView.smoothScrollToPosition(idx);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		setSelectedColorOnRecycleView(selected);

		saveSelectedColorIdx(selected);
	}

	/**
	 * Stores the color's position in the recent list, or -1 when it is absent; commit writes
	 * synchronously.
	 */
	private void saveSelectedColorIdx(int color) {
		try {
			SharedPreferences prefs = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

			int idx = mRecentBitmapColors.indexOf(color);
			prefs.edit().putInt("PREF_COLOR_SELECTED_IDX", idx).commit();

			Logger.W(Logger.getTag(), "Selected Color Idx : " + idx);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private View getItemForColor(LinearLayout layout, int color) {
		// Linear search of the static list by tag; returns null when no item carries the color.
		for(int idx = 0; idx < layout.getChildCount(); idx ++) {
			View item = (layout.getChildAt(idx)).findViewById(R.id.item_color);

			if((int)item.getTag() == color)
				return item;
		}

		return null;
	}

	private View getColoredItem(int color) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_editor_color, null);
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.item_color);

		// Child 1 is the swatch; tinting it and copying the alpha shows translucent colors as they
		// are.
		layout.getChildAt(1).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		layout.getChildAt(1).getBackground().setAlpha(Color.alpha(color));

		// The tag is the color that mOnSelectColor reads back.
		layout.setTag(color);
		layout.setOnClickListener(mOnSelectColor);

		return  view;
	}

	private boolean isCheckedColor(int color) {
		int red = (color >> 16) & 0xFF; // right move 16 and mask to get red
		int green = (color >> 8) & 0xFF;
		int blue = (color >> 0) & 0xFF;

		float averageColor = ((red + green + blue) / 3.0f) / 255.0f;

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv); // 0 == h, 1 = s, 2 = v

		Logger.W(Logger.getTag(), "Tint Color " + red + ", " + green + ", " + blue + ", "  + averageColor + ", " + hsv[2] + ", " + hsv[1]);

		// True for near-white, near-gray-white or translucent colors. For example, 0xFFFFFFFF has
		// value 1 and saturation 0, so it is true; 0xFFFF0000 has saturation 1 and average 0.33,
		// so it is false; any alpha below 130 is true.
		return (hsv[2] > 0.85f && hsv[1] < 0.15f) || (averageColor > 0.85f && red > 230 && green > 230 && blue > 230) || (Color.alpha(color) < 130);
	}

	private void setSelectedColor(View view) {
		// Without a tagged view the color becomes -1, which is opaque white as an ARGB value.
		int color = -1;

		if(view != null && view.getTag() != null)
			color = (int)view.getTag();

		mCurrentSelectedColor = color;
		Logger.W(Logger.getTag(), "SelectedColor : Color selected from view " + mCurrentSelectedColor);

		// check tint for transparent or too bright
		boolean bTintWhite = isCheckedColor(color);

		// The old highlight is cleared even when view is null, so a null call only deselects.
		if(mLastSelectedColorLayout != null) {
			mLastSelectedColorLayout.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
			mLastSelectedColorLayout.findViewById(R.id.color_checker).setVisibility(View.INVISIBLE);
		}

		if(view == null)
			return;

		view.getBackground().setColorFilter(ContextCompat.getColor(getContext(), bTintWhite ? R.color.color_item_selected_dark_border :R.color.white), PorterDuff.Mode.SRC_ATOP);

		ImageView chechColor = ((ImageView)view.findViewById(R.id.color_checker));
		if(chechColor != null) {
			chechColor.setVisibility(View.VISIBLE);
			chechColor.setColorFilter(ContextCompat.getColor(getContext(), bTintWhite ? R.color.color_item_selected_dark_check :R.color.white), PorterDuff.Mode.SRC_ATOP);
		}

		mLastSelectedColorLayout = view;
	}

	private void setSelectedBright(View view) {
		// The previous swatch returns to white and the new one turns black.
		if(mLastSelectedBrightLayout != null)
			mLastSelectedBrightLayout.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);

		view.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.black), PorterDuff.Mode.SRC_ATOP);
		mLastSelectedBrightLayout = view;
	}

	private void InitToolTip() {
		SharedPreferences prefs = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE);

		// The tooltip appears only until it has been dismissed once.
		if(prefs.getBoolean("PREF_TOOLTIP_EDITOR_1", false))
			return;

		extendView = getView().findViewById(R.id.brush_tab_extend);

		// Waits for layout so that getLocationOnScreen returns the button's real position; the
		// listener removes itself after one run.
		extendView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				showToolTip();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					extendView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					extendView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	private void showToolTip() {
		// Places a borderless dialog beside the extend button. Top-left gravity makes x and y
		// absolute offsets from the button's screen position. Landscape uses +50 dp and −26 dp at
		// a fixed 285×83 dp; portrait uses +8 dp and −30 or −99 dp, depending on hasNavBar.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int[] loc = new int[2];
		extendView.getLocationOnScreen(loc);

		final Dialog dialog = new Dialog(getContext());
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestFeature has to come before setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View view = null;
		if(Application.isLandscape(getContext()))
			view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tooltip_editor_2, null);
		else
			view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tooltip_editor_1, null);

		view.setLayoutParams(new ViewGroup.LayoutParams(BitmapUtils.dpToPx(285), BitmapUtils.dpToPx(83)));

		dialog.setContentView(view);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;

		if(Application.isLandscape(getContext())) {
			windowParams.x = loc[0] + BitmapUtils.dpToPx(50);
			windowParams.y = loc[1] - BitmapUtils.dpToPx(26);
			windowParams.width = BitmapUtils.dpToPx(285);
			windowParams.height = BitmapUtils.dpToPx(83);
		}
		else {
			windowParams.x = loc[0] + BitmapUtils.dpToPx(8);
			windowParams.y = loc[1] - BitmapUtils.dpToPx(hasNavBar(getContext()) ? 30 : 99);
			windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		window.setAttributes(windowParams);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Any dismissal, including a tap or the back key since the dialog is cancelable, stores
		// the flag that InitToolTip checks.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putBoolean("PREF_TOOLTIP_EDITOR_1", true).commit();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	private boolean hasBackKey() {
		// True when the device reports a hardware back key.
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		Logger.W(Logger.getTag(), "::::: nav back key " + hasBackKey);
		return hasBackKey;
	}

	// TODO : move to common.
	private boolean hasNavBar (Context context) {
		Resources resources = context.getResources();

		// The framework's own bool resource looked up by name; getIdentifier returns 0 when it is
		// missing, so the result is false.
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		if(id > 0) {
			Logger.W(Logger.getTag(), "::::: nav exist " + resources.getBoolean(id));
			return resources.getBoolean(id);
		}

		return false;
	}

	private int getNavBarHeight(Context context) {
		Resources resources = context.getResources();

		// The framework's navigation bar dimension, or 0 when it is missing; the log shows the
		// size and the method returns the offset value.
		int id =resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if(id > 0) {
			Logger.W(Logger.getTag(), "::::: nav height " + resources.getDimensionPixelSize(id));
			return resources.getDimensionPixelOffset(id);
		}

		return 0;
	}

	private int getSoftbuttonsbarHeight() {
		// On API 17 and later, real display height minus usable height. For example, 1920 real and
		// 1794 usable gives 126 px; anything not larger gives 0.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrix = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrix);
			int usableHeight = metrix.heightPixels;
			getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrix);
			int realHeight = metrix.heightPixels;
			if(realHeight > usableHeight)
				return realHeight - usableHeight;
			else
				return 0;
		}
		return 0;
	}
}
