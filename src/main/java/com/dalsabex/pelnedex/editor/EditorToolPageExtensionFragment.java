/*
 * A fragment that lets the user choose a color in one of three tabs: an HSV picker with hue,
 * saturation, value and optional alpha bars, a two-level palette of main and sub colors, and a
 * list of colors from EditorActivity.getToolPageItems(). All three tabs share one working color,
 * held in currentColorHsv plus alpha and assembled by getColor(). Each tab writes its last color
 * into the arguments Bundle under its own key, so switching tabs restores it. Control starts at
 * onActivityCreated, which calls InitUI and then setSelectedTab(true) to build the tab at
 * mPrevPage. Later tab clicks and RefreshUI refresh that tab, and each color change is reported
 * through EditorActivity.setTempColor. Most methods call getView(), so they only work between view
 * creation and destruction.
 */
package com.dalsabex.pelnedex.editor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.ColorUtils;
import com.dalsabex.pelnedex.utils.CurvedAndTiled;
import com.dalsabex.pelnedex.utils.Logger;
import com.dalsabex.pelnedex.utils.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Must be hosted by EditorActivity, since the listeners and tab routines cast getActivity() to it
 * without checking.
 */
public class EditorToolPageExtensionFragment extends Fragment {
    /**
     * Keys into the arguments Bundle. newInstance fills the first four; the picker, palette, main,
     * sub and image keys are written while the fragment runs, so that each tab remembers its last
     * color.
     */
    private static final String ARG_CURRENT_COLOR = "ARG_CURRENT_COLOR";
    private static final String ARG_SUPPORT_ALPHA = "ARG_SUPPORT_ALPHA";
    private static final String ARG_PREVIOUS_PAGE = "ARG_PREVIOUS_PAGE";
    private static final String ARG_TOOL_HEIGHT = "ARG_TOOL_HEIGHT";
    private static final String ARG_PICKER_COLOR = "ARG_PICKER_COLOR";
    private static final String ARG_PALETTE_COLOR = "ARG_PALETTE_COLOR";
    private static final String ARG_PALETTE_MAIN_COLOR = "ARG_PALETTE_MAIN_COLOR";
    private static final String ARG_PALETTE_SUB_COLOR = "ARG_PALETTE_SUB_COLOR";
    private static final String ARG_IMAGE_COLOR = "ARG_IMAGE_COLOR";

    /**
     * ARGB color loaded into the active tab. The change*Color methods compare getColor() with it
     * to decide whether to show the checker mark.
     */
    private int mCurrentColor;
    private boolean mSupportAlpha;
    /**
     * Index of the shown tab: 0 picker, 1 palette, 2 image colors. mOnClickTab,
     * setSelectedTab(int) and RefreshUI set it.
     */
    private int mPrevPage;
    /**
     * Only stored and returned through getStartFromColor and setStartFromColor; no logic here
     * reads it.
     */
    private boolean bStartFromColor;
    /**
     * Height passed to newInstance; makeAlphaBar scales the bar padding from it.
     */
    private int extensionToolHeight;

    private Button mColorPicker;
    private Button mPalette;
    private Button mImageColor;
    /**
     * Cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    private Context mContext;

    /**
     * Grid and its adapter set up by InitDropper; the grid shows at most two rows of image colors.
     */
    private GridAdapter mGridViewAdapter;
    private DynamicGridView mGridView;
    /**
     * Raw lists holding Integer ARGB values; loops cast them to ArrayList<Integer> when iterating.
     */
    private ArrayList mPaletteColors;
    private ArrayList mPaletteSubColors;
    private ArrayList mCurrentImageColors;
    /**
     * Cursor view of the selected main palette color. Its tag holds that main color, and
     * refreshSubPaletteColors reads the tag to load the matching sub colors.
     */
    private View mPrevMainCursorView;
    private Button mDropper;
    // hue, sat, val
    final float[] currentColorHsv = new float[3];
    /**
     * Alpha 0..255 of the working color, kept apart from currentColorHsv because Color.colorToHSV
     * ignores alpha; getColor() puts it back into the top byte.
     */
    private int alpha;
    private View viewAlphaImage;
    private View viewHueImage;
    private View viewSatImage;
    private View viewValImage;
    private View viewAlpha;
    private View viewHue;
    private View viewSat;
    private View viewVal;
    private View viewCursorHue;
    private View viewCursorAlpha;
    private View viewCursorSat;
    private View viewCursorVal;
    private View viewAlphaImageOverlay;
    private ImageView pickerColor;
    private ImageView pickerColorBorder;
    private TextView pickerColorChecker;
    private ImageView mColorPalette;
    private TextView mColorPaletteChecker;
    private ImageView mColorPaletteBorder;
    private ImageView mImageColorBtn;
    private TextView mImageColorChecker;
    private ImageView mImageColorBorder;
    private ImageView mDropperColor;

    /**
     * Swatch most recently marked by setSelectedColor. It is un-marked before a new one is marked,
     * so only one swatch across the lists shows the check.
     */
    private View mLastSelectedColorLayout;

    /**
     * Handler for the grid's preview swatch. The tag must be an Integer; InitDropper sets it to
     * mCurrentColor.
     */
    private View.OnClickListener mOnDropperSelectedColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unboxing the tag; a view without an Integer tag would fail here.
            int color = (Integer) view.getTag();

            ((EditorActivity) getActivity()).selectColor(color);
            ((EditorActivity) getActivity()).toggleToolPanel(true);
            ((EditorActivity) getActivity()).updateExtensionTool(0);
        }
    };

    /**
     * Handler for the preview swatches of all three tabs. Their tags are kept equal to getColor()
     * by the change*Color methods.
     */
    private View.OnClickListener mOnPickerSelectColorClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int color = (Integer) view.getTag();

            // The click can arrive after the fragment is detached; no color is recorded then.
            if (getActivity() != null) {
                // The result of adding the color to the recent list is passed on to onColorAdded
                // before the color is selected.
                boolean isAdded = ColorUtils.AddColorRecent(getContext(), color);
                ((EditorActivity) getActivity()).onColorAdded(isAdded, color);
                ((EditorActivity) getActivity()).selectColor(color);
                ((EditorActivity) getActivity()).toggleToolPanel(true);
            }
        }
    };
    /**
     * Maps the tapped tab button to its index, tells the activity, then redraws with bInit false,
     * so an already built tab is refreshed rather than rebuilt.
     */
    private View.OnClickListener mOnClickTab = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.extension_tool_tab_color_picker) {
                mPrevPage = 0;
            } else if (view.getId() == R.id.extension_tool_tab_color_palette) {
                mPrevPage = 1;
            } else if (view.getId() == R.id.extension_tool_tab_color_image_color) {
                mPrevPage = 2;
            }
            ((EditorActivity) getActivity()).updateExtensionTool(mPrevPage);

            setSelectedTab(false);
        }
    };
    /**
     * Handler for main palette swatches. The tag holds the main color.
     */
    private View.OnClickListener mOnSelectMainColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.W(Logger.getTag(), "Color selected " + view.getTag());
            getArguments().putInt(ARG_PALETTE_MAIN_COLOR, (int) view.getTag());
            // Resetting the saved sub color to 0 makes refreshSubPaletteColors select the first
            // sub swatch of the new main color.
            getArguments().putInt(ARG_PALETTE_SUB_COLOR, 0);
            if (mPrevMainCursorView != null) {
                mPrevMainCursorView.setVisibility(View.GONE);
            }

            // The selection cursor is a sibling of the clicked swatch inside the same
            // RelativeLayout.
            View colorMainCursor = ((RelativeLayout) view.getParent()).findViewById(R.id.color_primary_select_cursor);
            colorMainCursor.setVisibility(View.VISIBLE);
            mPrevMainCursorView = colorMainCursor;
            // Copying the main color to the cursor's tag is what refreshSubPaletteColors reads
            // next.
            mPrevMainCursorView.setTag(view.getTag());
            refreshSubPaletteColors();
        }
    };
    /**
     * Handler shared by the palette sub swatches and the GridAdapter cells. mPrevPage tells the
     * two apart.
     */
    private View.OnClickListener mOnSelectSubColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.W(Logger.getTag(), "Sub Color selected " + view.getTag() + ", Page " + mPrevPage);
            int selColor = (int) view.getTag();
            mCurrentColor = selColor;
            // Without alpha support the color is forced opaque, e.g. 0x00FF0000 becomes
            // 0xFFFF0000.
            if (!mSupportAlpha) {
                mCurrentColor = mCurrentColor | 0xFF000000;
            }

            // Loads the chosen color into the shared alpha and HSV state, so getColor() now
            // returns it.
            alpha = Color.alpha(mCurrentColor);
            Color.colorToHSV(mCurrentColor, currentColorHsv);

            setSelectedColor(view);
            // Light colors get a dark border so the preview stays visible against a white frame.
            int checkColor = isCheckedColor(getColor()) ? R.color.color_item_selected_dark_border : R.color.white;
            mColorPaletteBorder.setColorFilter(ContextCompat.getColor(mContext, checkColor), PorterDuff.Mode.SRC_ATOP);

            // On tab 2 the click came from the grid cells, so the palette arguments and preview
            // are not touched.
            if (mPrevPage == 2) {
                setDropperColor(selColor);
            } else {
                getArguments().putInt(ARG_PALETTE_SUB_COLOR, selColor);

                // changePaletteColor saves getColor() as ARG_PALETTE_COLOR and updates the palette
                // preview.
                changePaletteColor();
                ((EditorActivity) getActivity()).selectColor(selColor);
            }

        }
    };

    /**
     * Handler for swatches in the image color rows. It mirrors the sub color handler but updates
     * the image tab preview.
     */
    private View.OnClickListener mOnSelectImageColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.W(Logger.getTag(), "Image Color selected " + view.getTag() + ", Page " + mPrevPage);
            int selColor = (int) view.getTag();
            mCurrentColor = selColor;
            if (!mSupportAlpha) {
                mCurrentColor = mCurrentColor | 0xFF000000;
            }

            alpha = Color.alpha(mCurrentColor);
            Color.colorToHSV(mCurrentColor, currentColorHsv);

            setSelectedColor(view);
            int checkColor = isCheckedColor(getColor()) ? R.color.color_item_selected_dark_border : R.color.white;
            mImageColorBorder.setColorFilter(ContextCompat.getColor(mContext, checkColor), PorterDuff.Mode.SRC_ATOP);

            changeImageColor();
            ((EditorActivity) getActivity()).selectColor(selColor);
        }
    };

    public EditorToolPageExtensionFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores the start values in the arguments, so onCreate can read them back.
     */
    public static EditorToolPageExtensionFragment newInstance(int currentColor, boolean bSupportAlpha, int prevTabIdx, int toolHeight) {
        EditorToolPageExtensionFragment fragment = new EditorToolPageExtensionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_COLOR, currentColor);
        args.putBoolean(ARG_SUPPORT_ALPHA, bSupportAlpha);
        args.putInt(ARG_PREVIOUS_PAGE, prevTabIdx);
        args.putInt(ARG_TOOL_HEIGHT, toolHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments the fields keep their defaults: color 0, no alpha, tab 0, height 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentColor = getArguments().getInt(ARG_CURRENT_COLOR);
            mSupportAlpha = getArguments().getBoolean(ARG_SUPPORT_ALPHA);
            mPrevPage = getArguments().getInt(ARG_PREVIOUS_PAGE);
            extensionToolHeight = getArguments().getInt(ARG_TOOL_HEIGHT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_page_editor_tools_extension, container, false);
        // The inflated view's context is kept for color lookups and for the tooltip Dialog.
        mContext = view.getContext();

        return view;
    }

    /**
     * InitUI needs both getView() and EditorActivity; both are available here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InitUI();
    }

    /**
     * Forwards a Uri to mListener when one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.W(Logger.getTag(), "attached");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        Logger.W(Logger.getTag(), "Detached");
    }

    /**
     * Switches alpha support and loads a new picker color. InitImageColors runs first and sets
     * mCurrentColor itself, so alphaColor is assigned after it. The picker is then refreshed, and
     * makeAlphaBar shows or hides the alpha row. Cursor positions wait for the next layout through
     * refreshUI.
     */
    public void setAlphaChannel(boolean bSupportAlpha, int alphaColor) {
        // Alpha init
        mSupportAlpha = bSupportAlpha;

        InitImageColors();

        // picker color
        mCurrentColor = alphaColor;
        // The picker key is saved before the refresh, so a later return to tab 0 restores
        // alphaColor.
        getArguments().putInt(ARG_PICKER_COLOR, mCurrentColor);
        refreshColorPicker();
        getArguments().putBoolean(ARG_SUPPORT_ALPHA, mSupportAlpha);

        // The forced-opaque value only affects the alpha read that follows; refreshColorPicker has
        // already applied the same rule.
        if (!mSupportAlpha) {
            mCurrentColor = mCurrentColor | 0xFF000000;
        }
        alpha = Color.alpha(mCurrentColor);
        makeAlphaBar();

        Logger.W(Logger.getTag(), "Set Alpha Channel " + mSupportAlpha + ", " + mCurrentColor + ", " + alphaColor);
        refreshUI();
    }

    /**
     * Cursor positions need measured bar widths. They are therefore set in a one-shot global
     * layout listener, and the listener removes itself on its first call. The invalidate below
     * asks for a new draw pass.
     */
    private void refreshUI() {
        ViewTreeObserver vto = getView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                moveCursor(viewHue, viewCursorHue);
                moveCursor(viewSat, viewCursorSat);
                moveCursor(viewVal, viewCursorVal);
                if (mSupportAlpha)
                    moveCursor(viewAlpha, viewCursorAlpha);
                changePickerColor();

                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // pickerColor checker
                pickerColorChecker.setVisibility(View.INVISIBLE);

                Logger.W(Logger.getTag(), "Color Picker.... refresh...");
            }
        });

        getView().invalidate();
    }

    /**
     * Clears every per-tab saved color. For the palette keys, 0 means nothing saved, and the
     * refresh methods then pick the first swatch. This runs on each onActivityCreated.
     */
    private void InitUI() {
        getArguments().putInt(ARG_PICKER_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_MAIN_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_SUB_COLOR, 0);
        getArguments().putInt(ARG_IMAGE_COLOR, 0);

        InitTabButtons();
        setSelectedTab(true);

        // The image color tab is disabled when the activity returns no items or an empty list.
        List imageColors = ((EditorActivity) getActivity()).getToolPageItems();
        if (imageColors == null || imageColors.size() == 0)
            mImageColor.setEnabled(false);

        Logger.W(Logger.getTag(), "Enable...ImageColor Btn init.." + ((mImageColor != null) ? mImageColor.isEnabled() : "null") + " :: " + imageColors);
    }

    private void InitTabButtons() {
        mColorPicker = getView().findViewById(R.id.extension_tool_tab_color_picker);
        mPalette = getView().findViewById(R.id.extension_tool_tab_color_palette);
        mImageColor = getView().findViewById(R.id.extension_tool_tab_color_image_color);

        mColorPicker.setOnClickListener(mOnClickTab);
        mPalette.setOnClickListener(mOnClickTab);
        mImageColor.setOnClickListener(mOnClickTab);
    }

    /**
     * Shows the layer for mPrevPage, marks its tab button and reports the choice with a
     * TrackingManager custom event. bInit true builds the tab; false refreshes it. An index
     * outside 0..2 matches no case, and only the activity update runs.
     */
    private void setSelectedTab(boolean bInit) {

        switch (mPrevPage) {
            case 0:
                mColorPicker.setSelected(true);
                mPalette.setSelected(false);
                mImageColor.setSelected(false);
                getView().findViewById(R.id.tab_picker_layer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tab_palette_layer).setVisibility(View.GONE);
                getView().findViewById(R.id.tab_image_color_layer).setVisibility(View.GONE);
                if (bInit) {
                    InitColorPicker();
                } else {
                    // The picker reloads the color it saved through changePickerColor.
                    mCurrentColor = getArguments().getInt(ARG_PICKER_COLOR);
                    refreshColorPicker();
                }

                HashMap<String, String> tabPicker = new HashMap<>();
                tabPicker.put("selected", "picker");
                TrackingManager.instance().customEvent("EDIT_SKIN_PALETTE", tabPicker);
                break;
            case 1:
                mColorPicker.setSelected(false);
                mPalette.setSelected(true);
                mImageColor.setSelected(false);
                getView().findViewById(R.id.tab_picker_layer).setVisibility(View.GONE);
                getView().findViewById(R.id.tab_palette_layer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.tab_image_color_layer).setVisibility(View.GONE);
                if (bInit) {
                    InitColorPalette();
                } else {
                    refreshColorPalette();
                }

                HashMap<String, String> tabPalletet = new HashMap<>();
                tabPalletet.put("selected", "palette");
                TrackingManager.instance().customEvent("EDIT_SKIN_PALETTE", tabPalletet);
                break;
            case 2:
                mColorPicker.setSelected(false);
                mPalette.setSelected(false);
                mImageColor.setSelected(true);
                getView().findViewById(R.id.tab_picker_layer).setVisibility(View.GONE);
                getView().findViewById(R.id.tab_palette_layer).setVisibility(View.GONE);
                getView().findViewById(R.id.tab_image_color_layer).setVisibility(View.VISIBLE);

                // The image tab is always rebuilt from the activity's current items, whatever
                // bInit is.
                InitImageColors();

                HashMap<String, String> tabDropper = new HashMap<>();
                tabDropper.put("selected", "image_color");
                TrackingManager.instance().customEvent("EDIT_SKIN_PALETTE", tabDropper);
                break;
        }

        ((EditorActivity) getActivity()).updateExtensionTool(mPrevPage);
    }

    /**
     * Builds the picker. The color must be in currentColorHsv before makeSatBar and makeValBar
     * read it. makeAlphaBar comes last because it pads the hue, saturation and value bars created
     * before it.
     */
    private void InitColorPicker() {
        if (!mSupportAlpha) {
            mCurrentColor = mCurrentColor | 0xFF000000;
        }

        alpha = Color.alpha(mCurrentColor);
        Color.colorToHSV(mCurrentColor, currentColorHsv);
        pickerColorBorder = (ImageView) getView().findViewById(R.id.picker_color_border);
        pickerColorChecker = (TextView) getView().findViewById(R.id.picker_color_checker);

        // A tiled transparency pattern behind the preview lets semi-transparent colors show as
        // such.
        Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pattern);
        CurvedAndTiled tiledDrawable = new CurvedAndTiled(bitmapBg, BitmapUtils.dpToPx(37));
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            getView().findViewById(R.id.picker_translate_background).setBackground(tiledDrawable);
        } else {
            getView().findViewById(R.id.picker_translate_background).setBackgroundDrawable(tiledDrawable);
        }

        pickerColor = (ImageView) getView().findViewById(R.id.picker_color);
        pickerColor.setOnClickListener(mOnPickerSelectColorClicked);

        // InitToolTip registers on pickerColor, so pickerColor must be assigned first.
        InitToolTip();

        makeRGBBar();
        makeSatBar();
        makeValBar();
        makeAlphaBar();


        // Same one-shot layout pass as refreshUI: cursors are placed once the bars have widths.
        ViewTreeObserver vto = getView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                moveCursor(viewHue, viewCursorHue);
                moveCursor(viewSat, viewCursorSat);
                moveCursor(viewVal, viewCursorVal);
                if (mSupportAlpha)
                    moveCursor(viewAlpha, viewCursorAlpha);
                changePickerColor();

                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // pickerColor checker
                pickerColorChecker.setVisibility(View.INVISIBLE);

                Logger.W(Logger.getTag(), "Color Picker.... refresh...");
            }
        });
    }

    /**
     * Reloads mCurrentColor into the bars. The bars are rebuilt with new touch listeners, and the
     * cursors move at once, relying on widths measured earlier.
     */
    private void refreshColorPicker() {
        // If the picker was never built, it is built in full instead of refreshed.
        if (pickerColor == null) {
            InitColorPicker();
            return;
        }
        if (!mSupportAlpha) {
            mCurrentColor = mCurrentColor | 0xFF000000;
        }

        alpha = Color.alpha(mCurrentColor);
        Color.colorToHSV(mCurrentColor, currentColorHsv);

        makeRGBBar();
        makeSatBar();
        makeValBar();
        makeAlphaBar();

        moveCursor(viewHue, viewCursorHue);
        moveCursor(viewSat, viewCursorSat);
        moveCursor(viewVal, viewCursorVal);
        if (mSupportAlpha)
            moveCursor(viewAlpha, viewCursorAlpha);
        changePickerColor();
    }

    /**
     * Builds the palette tab. The main color list is read from ColorUtils once and cached. The
     * saved main and sub colors reset to 0, then the main cursor is set before the sub list,
     * because refreshSubPaletteColors reads mPrevMainCursorView.
     */
    private void InitColorPalette() {
        LinearLayout colorMainLayout = (LinearLayout) getView().findViewById(R.id.tab_palette_list_main);

        mColorPaletteChecker = (TextView) getView().findViewById(R.id.palette_color_checker);
        mColorPaletteBorder = (ImageView) getView().findViewById(R.id.palette_color_border);

        mColorPalette = (ImageView) getView().findViewById(R.id.palette_color);
        mColorPalette.setOnClickListener(mOnPickerSelectColorClicked);

        Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pattern);
        CurvedAndTiled tiledDrawable = new CurvedAndTiled(bitmapBg, BitmapUtils.dpToPx(37));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            getView().findViewById(R.id.palette_translate_background).setBackground(tiledDrawable);
        } else {
            getView().findViewById(R.id.palette_translate_background).setBackgroundDrawable(tiledDrawable);
        }

        if (mPaletteColors == null) {
            mPaletteColors = ColorUtils.GetPaletteColorMain(getContext());
        }

        // Clears old rows so a rebuild does not add duplicates.
        if (colorMainLayout.getChildCount() > 0) {
            colorMainLayout.removeAllViewsInLayout();
        }
        for (int colorId : (ArrayList<Integer>) mPaletteColors) {
            View colorItem = getMainColoredItem(colorId, mOnSelectMainColor);
            colorMainLayout.addView(colorItem);
        }

        getArguments().putInt(ARG_PALETTE_MAIN_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_SUB_COLOR, 0);

        refreshMainPaletteColors();
        refreshSubPaletteColors();
    }

    /**
     * Sets up the preview swatch and a non-interactive grid of image colors. Columns are 8 on a
     * tablet in portrait, 10 on a tablet in landscape and 5 on a phone.
     */
    private void InitDropper() {
        mDropperColor = ((ImageView) getView().findViewById(R.id.dropper_color));
        mDropperColor.getBackground().setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_ATOP);
        mDropperColor.setOnClickListener(mOnDropperSelectedColor);
        mDropperColor.setTag(mCurrentColor);


        int colorColumnCnt = Application.isTablet(getContext()) ? (!Application.isLandscape(getContext()) ? 8 : 10) : 5;

        // The list is filled only once; later calls reuse it.
        if (mCurrentImageColors == null) {
            List imageColors = ((EditorActivity) getActivity()).getToolPageItems();
            mCurrentImageColors = new ArrayList();
            // Keeps at most two rows. With 5 columns: fewer than 10 items are copied whole;
            // otherwise the loop stops once 10 items are added.
            if (imageColors != null && imageColors.size() < colorColumnCnt * 2) {
                mCurrentImageColors.addAll(imageColors);
            } else if (imageColors != null) {
                for (Object item : imageColors) {
                    if (mCurrentImageColors.size() > colorColumnCnt * 2 - 1) {
                        break;
                    }
                    mCurrentImageColors.add(item);
                }
            }
        }

        mGridView = (DynamicGridView) getView().findViewById(R.id.dropper_color_list);
        mGridView.setEditModeEnabled(false);
        mGridView.setNumColumns(colorColumnCnt);
        mGridView.setClickable(false);
        mGridView.setEnabled(false);
        mGridViewAdapter = new GridAdapter(getContext(), mCurrentImageColors, colorColumnCnt);
        mGridView.setAdapter(mGridViewAdapter);
    }

    /**
     * Rebuilds the two image color rows from getToolPageItems(), restores the saved image color if
     * it is still present, and loads it into the shared state.
     */
    private void InitImageColors() {
        List<?> imageColors = ((EditorActivity) getActivity()).getToolPageItems();
        mCurrentImageColors = new ArrayList();
        if (imageColors != null) {
            mCurrentImageColors.addAll(imageColors);
        }

        LinearLayout imageColorList = (LinearLayout) getView().findViewById(R.id.image_color_list_layout);
        LinearLayout imageColorList2 = (LinearLayout) getView().findViewById(R.id.image_color_list_layout2);
        if (imageColorList.getChildCount() > 0) {
            imageColorList.removeAllViewsInLayout();
        }
        if (imageColorList2.getChildCount() > 0) {
            imageColorList2.removeAllViewsInLayout();
        }




        int savedColor = getArguments().getInt(ARG_IMAGE_COLOR);
        int idx = 0;
        for (int colorValue : (ArrayList<Integer>) mCurrentImageColors) {
            View imageColorItem = getImageColoredItem(colorValue, mOnSelectImageColor);
            // Items alternate between rows: even indexes go to the first row, odd ones to the
            // second.
            if (idx % 2 == 0) {
                imageColorList.addView(imageColorItem);
            } else {
                imageColorList2.addView(imageColorItem);
            }
            // Marks the saved color. If it is no longer present, mCurrentColor keeps its previous
            // value.
            if (colorValue == savedColor) {
                setSelectedColor(imageColorItem.findViewById(R.id.item_color));
                mCurrentColor = colorValue;
            }
            // The check comes after the add, so items 0 through 51 are shown, 52 at most.
            if (idx > 50) {
                break;
            }
            idx++;
        }

        if (!mSupportAlpha) {
            mCurrentColor = mCurrentColor | 0xFF000000;
        }

        alpha = Color.alpha(mCurrentColor);
        Color.colorToHSV(mCurrentColor, currentColorHsv);
        changeImageColor();
    }

    public boolean getStartFromColor() {
        return bStartFromColor;
    }

    public void setStartFromColor(boolean bStart) {
        bStartFromColor = bStart;
    }

    /**
     * Only records the index in the field and the arguments; nothing is redrawn until
     * setSelectedTab(boolean) runs.
     */
    public void setSelectedTab(int tabIdx) {
        getArguments().putInt(ARG_PREVIOUS_PAGE, tabIdx);
        mPrevPage = tabIdx;
    }

    /**
     * Called with the editor's color. With no image items it falls back to tab 0, disables the
     * image tab and redraws. It then reloads the current tab: the picker takes the given color,
     * while the palette and image tabs take their saved colors.
     */
    public void RefreshUI(int color) {
        List imageColors = ((EditorActivity) getActivity()).getToolPageItems();
        if (imageColors == null || imageColors.size() == 0) {
            setSelectedTab(0);
            mImageColor.setEnabled(false);
            ((EditorActivity) getActivity()).updateExtensionTool(mPrevPage);
            setSelectedTab(false);
        } else {
            mImageColor.setEnabled(true);
        }

        Logger.W(Logger.getTag(), "Enable...ImageColor Btn " + ((mImageColor != null) ? mImageColor.isEnabled() : "null") + ", " +
                ((imageColors != null) ? imageColors.size() : "null"));
        if (mPrevPage == 0) {
            mCurrentColor = color;
            refreshColorPicker();
        } else if (mPrevPage == 1) {
            mCurrentColor = getArguments().getInt(ARG_PALETTE_COLOR);
            refreshColorPalette();
        } else if (mPrevPage == 2) {
            mCurrentColor = getArguments().getInt(ARG_IMAGE_COLOR);
            InitImageColors();
        }

    }

    /**
     * Builds the hue bar: a gradient through the hue circle with seven stops. It is drawn by a
     * shader factory, so it is re-created at the bar's width whenever the drawable is resized.
     */
    private void makeRGBBar() {
        viewHue = getView().findViewById(R.id.bg_rgb);
        viewHueImage = getView().findViewById(R.id.bg_rgb_image);
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, viewHue.getWidth(), 0,
                        new int[]{
                                Color.parseColor("#ff0000"),
                                Color.parseColor("#ffff00"),
                                Color.parseColor("#00ff00"),
                                Color.parseColor("#00ffff"),
                                Color.parseColor("#0000ff"),
                                Color.parseColor("#ff00ff"),
                                Color.parseColor("#ff0000"),
                        },
                        new float[]{
                                0f, 0.17f, 0.33f, 0.5f, 0.67f, 0.83f, 1f
                        },
                        Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setCornerRadius(BitmapUtils.dpToPx(8));
        p.setShaderFactory(sf);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            viewHueImage.setBackground(p);
        } else {
            viewHueImage.setBackgroundDrawable(p);
        }

        viewCursorHue = getView().findViewById(R.id.rgb_cursor);
        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch x is clamped to the bar. Hue = 360 / width * x; with width 300 and x
                    // 150 that is 180. Points past the end map to width - 0.001, giving just under
                    // 360. A touch exactly at width gives 360, which wraps to 0.
                    float x = event.getX();
                    if (x < 0) x = 0;
                    if (x > viewHue.getMeasuredWidth())
                        x = viewHue.getMeasuredWidth() - 0.001f;
                    float hue = 360f / viewHue.getMeasuredWidth() * x;
                    if (hue == 360f)
                        hue = 0;
                    setHue(hue);
                    moveCursor(viewHue, viewCursorHue);
                    // The saturation bar is redrawn toward the new hue at full saturation and
                    // value.
                    float[] hsvColor = {hue, 1, 1};

                    refreshSatBar(Color.HSVToColor(hsvColor));
                    refreshValBar();
                    refreshAlphaBar();
                    changePickerColor();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Builds the saturation bar. A touch sets saturation to x / width; with width 200 and x 50
     * that is 0.25.
     */
    private void makeSatBar() {
        viewSat = getView().findViewById(R.id.bg_sat);
        viewSatImage = getView().findViewById(R.id.bg_sat_image);
        viewCursorSat = getView().findViewById(R.id.sat_cursor);

        // At build time the bar ends at the current color itself, not the pure hue.
        refreshSatBar(Color.HSVToColor(currentColorHsv));

        viewSat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    if (x < 0) x = 0;
                    if (x > viewSat.getMeasuredWidth())
                        x = viewSat.getMeasuredWidth();
                    setSat(1f / viewSat.getMeasuredWidth() * x);
                    moveCursor(viewSat, viewCursorSat);
                    changePickerColor();

                    refreshValBar();
                    refreshAlphaBar();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Gradient from white to rgb across the measured saturation bar width.
     */
    private void refreshSatBar(final int rgb) {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, viewSat.getMeasuredWidth(), 0,
                        Color.WHITE,
                        rgb,
                        Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setCornerRadius(BitmapUtils.dpToPx(8));
        p.setShaderFactory(sf);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            viewSatImage.setBackground(p);
        } else {
            viewSatImage.setBackgroundDrawable(p);
        }
    }

    /**
     * Builds the value bar. A touch sets value to x / width, so the left end is black.
     */
    private void makeValBar() {
        viewVal = getView().findViewById(R.id.bg_val);
        viewValImage = getView().findViewById(R.id.bg_val_image);
        viewCursorVal = getView().findViewById(R.id.val_cursor);

        refreshValBar();

        viewVal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    if (x < 0) x = 0;
                    if (x > viewVal.getMeasuredWidth())
                        x = viewVal.getMeasuredWidth();
                    setVal(1f / viewVal.getMeasuredWidth() * x);
                    moveCursor(viewVal, viewCursorVal);
                    changePickerColor();

                    refreshAlphaBar();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The HSV is copied so that forcing value to 1 for the bar's bright end leaves currentColorHsv
     * unchanged. The gradient runs from black to that color.
     */
    private void refreshValBar() {
        float[] alphaColorHsv = new float[currentColorHsv.length];
        for (int i = 0; i < currentColorHsv.length; i++) {
            alphaColorHsv[i] = currentColorHsv[i];
        }

        alphaColorHsv[2] = 1;
        final int rgb = Color.HSVToColor(alphaColorHsv);

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, viewVal.getMeasuredWidth(), 0,
                        Color.BLACK,
                        rgb,
                        Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setCornerRadius(BitmapUtils.dpToPx(8));
        p.setShaderFactory(sf);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            viewValImage.setBackground(p);
        } else {
            viewValImage.setBackgroundDrawable(p);
        }
    }

    /**
     * Builds the alpha bar or hides its row. The padding values are pixels, with a floor of 4 in
     * landscape or 10 otherwise. Without alpha the padding is 3% of the tool height: 600 gives 18,
     * 200 gives 6, raised to 10 in portrait. The palette layout gets twice that. The method
     * returns before any touch listener is set.
     */
    private void makeAlphaBar() {
        viewAlpha = getView().findViewById(R.id.bg_alpha);
        viewAlphaImage = getView().findViewById(R.id.bg_alpha_image);
        viewAlphaImageOverlay = getView().findViewById(R.id.bg_alpha_image_overlay);
        int defaultPadding = Application.isLandscape(mContext) ? 4 : 10;
        if (!mSupportAlpha) {
            ((RelativeLayout) viewAlpha.getParent()).setVisibility(View.GONE);

            int resizePadding = Math.round((extensionToolHeight * 0.03f));
            if (resizePadding < defaultPadding) {
                resizePadding = defaultPadding;
            }

            if (viewHue != null)
                viewHue.setPadding(0, resizePadding, 0, resizePadding);
            if (viewSat != null)
                viewSat.setPadding(0, resizePadding, 0, resizePadding);
            if (viewVal != null)
                viewVal.setPadding(0, resizePadding, 0, resizePadding);

            View colorsLayout = getView().findViewById(R.id.layout_palette);
            colorsLayout.setPadding(0, resizePadding * 2, 0, resizePadding * 2);
            Logger.W(Logger.getTag(), "Padding...... alpha gone " + resizePadding);
            return;
        }
        ((RelativeLayout) viewAlpha.getParent()).setVisibility(View.VISIBLE);

        // With alpha the padding is 1% of the tool height, e.g. 600 gives 6, raised to the floor.
        int resizePadding = Math.round((extensionToolHeight * 0.01f));
        if (resizePadding < defaultPadding) {
            resizePadding = defaultPadding;
        }

        if (viewHue != null)
            viewHue.setPadding(0, resizePadding, 0, resizePadding);
        if (viewSat != null)
            viewSat.setPadding(0, resizePadding, 0, resizePadding);
        if (viewVal != null)
            viewVal.setPadding(0, resizePadding, 0, resizePadding);
        if (viewAlpha != null)
            viewAlpha.setPadding(0, resizePadding, 0, resizePadding);
        Logger.W(Logger.getTag(), "Padding...... alpha visible " + resizePadding);

        Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pattern);
        CurvedAndTiled tiledDrawable = new CurvedAndTiled(bitmapBg, BitmapUtils.dpToPx(mSupportAlpha ? 8 : 9));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            viewAlphaImage.setBackground(tiledDrawable);
        } else {
            viewAlphaImage.setBackgroundDrawable(tiledDrawable);
        }
        viewCursorAlpha = getView().findViewById(R.id.alpha_cursor);

        refreshAlphaBar();

        viewAlpha.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    if (x < 0) x = 0;
                    if (x > viewAlpha.getMeasuredWidth())
                        x = viewAlpha.getMeasuredWidth() - 0.001f;
                    // Alpha = round(255 / width * x), e.g. width 255 and x 100 give 100. The clamp
                    // to width - 0.001 still rounds to 255.
                    int alpha = Math.round(255f / viewAlpha.getMeasuredWidth() * x);
                    setAlpha(alpha);
                    moveCursor(viewAlpha, viewCursorAlpha);
                    changePickerColor();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Redraws the overlay from transparent to the opaque working color on top of the tile pattern.
     * Does nothing when alpha is off.
     */
    private void refreshAlphaBar() {
        if (!mSupportAlpha)
            return;

        final int rgb = getColor() | 0xFF000000;
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, viewVal.getMeasuredWidth(), 0,
                        0x00000000,
                        rgb,
                        Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setCornerRadius(BitmapUtils.dpToPx(8));
        p.setShaderFactory(sf);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            viewAlphaImageOverlay.setBackground(p);
        } else {
            viewAlphaImageOverlay.setBackgroundDrawable(p);
        }
    }

    /**
     * Places a cursor from the shared state. The cursor view's identity selects which value it
     * shows. With bar left 0, width 300, hue 180 and cursor width 20, x = 150 and leftMargin =
     * 140. The margin is clamped to 0 .. barWidth - cursorWidth.
     */
    protected void moveCursor(View bar, View viewCursor) {
        float x = 0;
        if (viewCursor == viewCursorHue) {
            x = getHue() * bar.getMeasuredWidth() / 360f;
            // A hue at the far end wraps the cursor to the start, matching the touch handler.
            if (x == bar.getMeasuredWidth()) {
                x = 0;
            }
        } else if (viewCursor == viewCursorSat) {
            x = getSat() * bar.getMeasuredWidth();
        } else if (viewCursor == viewCursorVal) {
            x = getVal() * bar.getMeasuredWidth();
        } else if (viewCursor == viewCursorAlpha) {
            x = getAlpha() * bar.getMeasuredWidth() / 255f;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewCursor.getLayoutParams();

        lp.leftMargin = (int) (bar.getLeft() + x - Math.floor(viewCursor.getMeasuredWidth() / 2));
        if (lp.leftMargin < 0) {
            lp.leftMargin = 0;
        } else if (lp.leftMargin > bar.getMeasuredWidth() - viewCursor.getMeasuredWidth()) {
            lp.leftMargin = bar.getMeasuredWidth() - viewCursor.getMeasuredWidth();
        }
        viewCursor.setLayoutParams(lp);
    }

    /**
     * Publishes the working color to the picker tab: saves it, tints the preview and stores it in
     * the preview's tag. The check mark appears once the color differs from mCurrentColor; only a
     * refresh hides it again. The activity gets the color through setTempColor.
     */
    private void changePickerColor() {
        getArguments().putInt(ARG_PICKER_COLOR, getColor());

        pickerColor.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
        // The color filter does not carry alpha, so the drawable's alpha is set apart from it.
        pickerColor.getBackground().setAlpha(alpha);
        pickerColor.setTag(getColor());

        if (pickerColorChecker.getVisibility() != View.VISIBLE) {
            if (getColor() != mCurrentColor) {
                pickerColorChecker.setVisibility(View.VISIBLE);
            }
        }

        // Light colors get a dark check and border so they stay visible.
        boolean isTopBrightness = isCheckedColor(getColor());
        int txtColor = isTopBrightness ? R.color.color_item_selected_dark_check : R.color.white; // check image color
        int borderColor = isTopBrightness ? R.color.color_item_selected_dark_border: R.color.white; // check image color


        pickerColorChecker.setTextColor(ContextCompat.getColor(getContext(), txtColor));
        pickerColorBorder.setColorFilter(ContextCompat.getColor(getContext(), borderColor), PorterDuff.Mode.SRC_ATOP);

        ((EditorActivity) getActivity()).setTempColor(getColor());
    }

    /**
     * Palette counterpart of changePickerColor. The views are looked up lazily in case this runs
     * before InitColorPalette has assigned them.
     */
    private void changePaletteColor() {
        getArguments().putInt(ARG_PALETTE_COLOR, getColor());

        if (mColorPaletteChecker == null) {
            mColorPaletteChecker = (TextView) getView().findViewById(R.id.palette_color_checker);
        }
        if (mColorPaletteBorder == null) {
            mColorPaletteBorder = (ImageView) getView().findViewById(R.id.palette_color_border);
        }

        if (mColorPalette == null) {
            mColorPalette = (ImageView) getView().findViewById(R.id.palette_color);
            mColorPalette.setOnClickListener(mOnPickerSelectColorClicked);
        }

        mColorPalette.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
        mColorPalette.getBackground().setAlpha(alpha);
        mColorPalette.setTag(getColor());

        if (mColorPaletteChecker.getVisibility() != View.VISIBLE) {
            if (getColor() != mCurrentColor) {
                mColorPaletteChecker.setVisibility(View.VISIBLE);
            }
        }

        boolean isTopBrightness = isCheckedColor(getColor());
        int txtColor = isTopBrightness ? R.color.color_item_selected_dark_check : R.color.white; // check image color
        mColorPaletteChecker.setTextColor(ContextCompat.getColor(getContext(), txtColor));

        Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pattern);
        CurvedAndTiled tiledDrawable = new CurvedAndTiled(bitmapBg, BitmapUtils.dpToPx(37));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            getView().findViewById(R.id.palette_translate_background).setBackground(tiledDrawable);
        } else {
            getView().findViewById(R.id.palette_translate_background).setBackgroundDrawable(tiledDrawable);
        }

        ((EditorActivity) getActivity()).setTempColor(getColor());
    }


    /**
     * Image tab counterpart of changePickerColor. InitImageColors can run from setAlphaChannel
     * before the image tab was ever shown, so the views are looked up lazily.
     */
    private void changeImageColor() {
        getArguments().putInt(ARG_IMAGE_COLOR, getColor());

        if (mImageColorChecker == null) {
            mImageColorChecker = (TextView) getView().findViewById(R.id.image_color_checker);
        }
        if (mImageColorBorder == null) {
            mImageColorBorder = (ImageView) getView().findViewById(R.id.image_color_border);
        }

        if (mImageColorBtn == null) {
            mImageColorBtn = (ImageView) getView().findViewById(R.id.image_color);
            mImageColorBtn.setOnClickListener(mOnPickerSelectColorClicked);
        }


        mImageColorBtn.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_ATOP);
        mImageColorBtn.getBackground().setAlpha(alpha);
        mImageColorBtn.setTag(getColor());

        if (mImageColorChecker.getVisibility() != View.VISIBLE) {
            if (getColor() != mCurrentColor) {
                mImageColorChecker.setVisibility(View.VISIBLE);
            }
        }

        boolean isTopBrightness = isCheckedColor(getColor());
        int txtColor = isTopBrightness ? R.color.color_item_selected_dark_check : R.color.white; // check image color
        int tintColor = isTopBrightness ? R.color.color_item_selected_dark_border : R.color.white; // check image color
        mImageColorChecker.setTextColor(ContextCompat.getColor(getContext(), txtColor));

        Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pattern);
        CurvedAndTiled tiledDrawable = new CurvedAndTiled(bitmapBg, BitmapUtils.dpToPx(37));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            getView().findViewById(R.id.image_translate_background).setBackground(tiledDrawable);
        } else {
            getView().findViewById(R.id.image_translate_background).setBackgroundDrawable(tiledDrawable);
        }

        mImageColorBorder.setColorFilter(ContextCompat.getColor(mContext, tintColor), PorterDuff.Mode.SRC_ATOP);

        ((EditorActivity) getActivity()).setTempColor(getColor());
    }


    /**
     * & binds tighter than |, so the RGB from HSV keeps its low 24 bits and the alpha fills the
     * top byte. HSV (0,1,1) with alpha 128 gives 0x80FF0000.
     */
    private int getColor() {
        return 0x00FFFFFF & Color.HSVToColor(currentColorHsv) | (alpha << 24);
    }

    private float getHue() {
        return currentColorHsv[0];
    }

    private float getAlpha() {
        return alpha;
    }

    private float getSat() {
        return currentColorHsv[1];
    }

    private float getVal() {
        return currentColorHsv[2];
    }

    private void setHue(float hue) {
        currentColorHsv[0] = hue;
    }

    private void setSat(float sat) {
        currentColorHsv[1] = sat;
    }

    private void setAlpha(int alphaVal) {
        alpha = alphaVal;
    }

    private void setVal(float val) {
        currentColorHsv[2] = val;
    }

    /**
     * Builds the palette on first use; otherwise restores the saved palette color and re-marks the
     * main and sub selections.
     */
    private void refreshColorPalette() {

        if (mColorPalette == null) {
            Logger.W(Logger.getTag(), "Init Color palette");
            InitColorPalette();
            return;
        }

        mCurrentColor = getArguments().getInt(ARG_PALETTE_COLOR);

        refreshMainPaletteColors();
        refreshSubPaletteColors();
    }

    /**
     * Shows the cursor on the saved main color, or on the first main color when 0 is saved.
     * indexOf compares the boxed saved value with each list entry.
     */
    private void refreshMainPaletteColors() {
        int savedSelected = getArguments().getInt(ARG_PALETTE_MAIN_COLOR);
        LinearLayout colorMainLayout = (LinearLayout) getView().findViewById(R.id.tab_palette_list_main);

        if (colorMainLayout.getChildCount() > 0) {
            if (savedSelected == 0) {
                View colorMainCursor = colorMainLayout.getChildAt(0).findViewById(R.id.color_primary_select_cursor);
                colorMainCursor.setVisibility(View.VISIBLE);
                mPrevMainCursorView = colorMainCursor;
                mPrevMainCursorView.setTag(mPaletteColors.get(0));
            } else {
                int mainIdx = mPaletteColors.indexOf(savedSelected);
                View colorMainCursor = colorMainLayout.getChildAt(mainIdx).findViewById(R.id.color_primary_select_cursor);
                colorMainCursor.setVisibility(View.VISIBLE);
                mPrevMainCursorView = colorMainCursor;
                mPrevMainCursorView.setTag(mPaletteColors.get(mainIdx));


                Logger.W(Logger.getTag(), "Palette Main " + mainIdx + ", " + savedSelected);
            }
        }
    }

    /**
     * Reloads the sub colors of the main color held in the cursor's tag. If that list is empty, 20
     * entries of one resource color are used instead. The rows are rebuilt, the saved sub color is
     * marked (the first one if 0 is saved), and it is loaded as the working color.
     */
    private void refreshSubPaletteColors() {
        LinearLayout colorSubLayout = (LinearLayout) getView().findViewById(R.id.tab_palette_list_sub);
        if (mPrevMainCursorView != null) {
            int mainColor = (int) mPrevMainCursorView.getTag();
            mPaletteSubColors = ColorUtils.GetPaletteColorSub(getContext(), mainColor);
        }

        if (mPaletteSubColors == null || mPaletteSubColors.size() == 0) {
            mPaletteSubColors = new ArrayList();
            for (int i = 0; i < 20; i++) {
                mPaletteSubColors.add(ContextCompat.getColor(getContext(), R.color.watermelon));
            }
        }

        if (colorSubLayout.getChildCount() > 0) {
            colorSubLayout.removeAllViewsInLayout();
        }
        int savedSelected = getArguments().getInt(ARG_PALETTE_SUB_COLOR);
        int selectIdx = 0;
        for (int colorId : (ArrayList<Integer>) mPaletteSubColors) {
            View colorItem = getSubColoredItem(colorId, mOnSelectSubColor);
            colorSubLayout.addView(colorItem);
            // selectIdx limits the default pick to the first item. With a nonzero saved value and
            // duplicate colors, the last match stays marked, because each mark clears the one
            // before.
            if (savedSelected == 0 && selectIdx == 0) {
                setSelectedColor(colorItem.findViewById(R.id.item_color));
                mCurrentColor = colorId;
                selectIdx++;
                Logger.W(Logger.getTag(), "Palette sub color idx set first " + savedSelected + " : " + colorId);
            } else if (colorId == savedSelected) {
                setSelectedColor(colorItem.findViewById(R.id.item_color));
                mCurrentColor = colorId;
                Logger.W(Logger.getTag(), "Palette sub color idx " + savedSelected + " : " + colorId);
            }
        }

        if (!mSupportAlpha) {
            mCurrentColor = mCurrentColor | 0xFF000000;
        }

        alpha = Color.alpha(mCurrentColor);
        Color.colorToHSV(mCurrentColor, currentColorHsv);

        changePaletteColor();
    }


    /**
     * Inflates a main palette swatch. The background and child 1 are tinted with the color and its
     * alpha, and child 0 gets the transparency tiles. The tag and click handler go on the
     * item_color layout.
     */
    private View getMainColoredItem(int color, View.OnClickListener listener) {
        LayoutInflater vi = getActivity().getLayoutInflater();
        View view = vi.inflate(R.layout.item_editor_color, null);

        RelativeLayout bgLayout = (RelativeLayout) view.findViewById(R.id.item_color);
        bgLayout.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        bgLayout.getBackground().setAlpha(Color.alpha(color));
        bgLayout.getChildAt(1).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        bgLayout.getChildAt(1).getBackground().setAlpha(Color.alpha(color));

        Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pattern);
        CurvedAndTiled tiledDrawable = new CurvedAndTiled(bitmapBg, BitmapUtils.dpToPx(15));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            bgLayout.getChildAt(0).setBackground(tiledDrawable);
        } else {
            bgLayout.getChildAt(0).setBackgroundDrawable(tiledDrawable);
        }

        bgLayout.setTag(color);
        bgLayout.setOnClickListener(listener);

        return view;
    }

    /**
     * Sub swatches tint only child 0 and carry no transparency pattern.
     */
    private View getSubColoredItem(int color, View.OnClickListener listener) {
        LayoutInflater vi = getActivity().getLayoutInflater();
        View view = vi.inflate(R.layout.item_editor_color_round_rect, null);

        RelativeLayout bgLayout = (RelativeLayout) view.findViewById(R.id.item_color);
        bgLayout.getChildAt(0).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        bgLayout.setTag(color);
        bgLayout.setOnClickListener(listener);

        return view;
    }

    /**
     * Like getMainColoredItem, but a light color gets a dark tint on the background to stand out,
     * and the background's alpha is left unchanged.
     */
    private View getImageColoredItem(int color, View.OnClickListener listener) {
        LayoutInflater vi = getActivity().getLayoutInflater();
        View view = vi.inflate(R.layout.item_editor_color, null);

        RelativeLayout bgLayout = (RelativeLayout) view.findViewById(R.id.item_color);
        if (isCheckedColor(color)) {
            bgLayout.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.color_item_selected_dark_border), PorterDuff.Mode.SRC_ATOP);
        } else {
            bgLayout.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        bgLayout.getChildAt(1).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        bgLayout.getChildAt(1).getBackground().setAlpha(Color.alpha(color));

        Bitmap bitmapBg = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_pattern);
        CurvedAndTiled tiledDrawable = new CurvedAndTiled(bitmapBg, BitmapUtils.dpToPx(15));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // JB
            bgLayout.getChildAt(0).setBackground(tiledDrawable);
        } else {
            bgLayout.getChildAt(0).setBackgroundDrawable(tiledDrawable);
        }

        bgLayout.setTag(color);
        bgLayout.setOnClickListener(listener);

        return view;
    }

    /**
     * True for colors that need a dark mark. That is value above 0.85 with saturation below 0.15,
     * or an RGB mean above 85% with each channel above 230, or alpha below 130. 0xFFF0F0F0 passes
     * on value and saturation; 0xFFFF0000 fails all three.
     */
    private boolean isCheckedColor(int tint) {
        int R = (tint >> 16) & 0xFF;
        int G = (tint >> 8) & 0xFF;
        int B = (tint >> 0) & 0xFF;

        float gray = (R + G + B) / 3f;
        float grayPercent = gray / 255f;

        float[] tintColorHsv = new float[3];
        Color.colorToHSV(tint, tintColorHsv);

        Logger.W(Logger.getTag(), "Tint Color " + R + ", " + G + ", " + B + ", " + grayPercent + ", " + tintColorHsv[2] + ", " + tintColorHsv[1]);

        boolean isTopBrightness = (tintColorHsv[2] > 0.85f && tintColorHsv[1] < 0.15f)
                || (grayPercent > 0.85f && R > 230 && G > 230 && B > 230)
                || Color.alpha(tint) < 130; // check image color


        return isTopBrightness;
    }

    /**
     * Moves the check mark to the given swatch. The old swatch's background goes back to white and
     * its checker is hidden. A missing tag is treated as opaque white, which gets the dark check.
     */
    private void setSelectedColor(View view) {
        int selectedColor = view.getTag() != null ? (int) view.getTag() : 0xFFFFFFFF;
        boolean isTopBrightness = isCheckedColor(selectedColor);


        if (mLastSelectedColorLayout != null) {
            mLastSelectedColorLayout.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            mLastSelectedColorLayout.findViewById(R.id.color_checker).setVisibility(View.INVISIBLE);
        }

        if (view == null) return;

        int txtColor = isTopBrightness ? R.color.color_item_selected_dark_check : R.color.white; // check image color
        ImageView colorChecker = (ImageView) view.findViewById(R.id.color_checker);
        if (colorChecker != null) {
            colorChecker.setVisibility(View.VISIBLE);
            colorChecker.setColorFilter(ContextCompat.getColor(getContext(), txtColor), PorterDuff.Mode.SRC_ATOP);
        }

        mLastSelectedColorLayout = view;
    }

    public int getCurrentExtensionToolTabIdx() {
        return mPrevPage;
    }

    /**
     * Waits for the first layout in which the root view has a width, shows the tooltip, then
     * removes the listener. removeOnGlobalLayoutListener exists from API 16.
     */
    public void InitToolTip() {
        ViewTreeObserver pickerColorVto = pickerColor.getViewTreeObserver();
        pickerColorVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getView() == null)
                    return;
                if (getView().getWidth() > 0) {
                    showToolTip();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pickerColor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        pickerColor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    /**
     * One-time notice: the shared preference flag is stored with commit() before the dialog is
     * built, so it is not shown again.
     */
    private void showToolTip() {
        boolean finishedNotice = getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).getBoolean("PREF_TOOLTIP_EDITOR", false);
        if (finishedNotice) {
            return;
        }
        getContext().getSharedPreferences("PREF_PELNEDEX", Context.MODE_PRIVATE).edit().putBoolean("PREF_TOOLTIP_EDITOR", true).commit();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int[] coord = new int[2];
        pickerColor.getLocationOnScreen(coord); //these are the coordinates of the item on screen
        final Dialog dialog = new Dialog(mContext);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_tooltip_editor, null);
        dialog.setContentView(content);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // With bottom-left gravity, x counts from the left and y from the bottom. The dialog sits
        // 280dp left of the preview, and its bottom is half a preview height above the preview's
        // top, plus 10dp.
        wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        wlp.x = coord[0] - BitmapUtils.dpToPx(280);
        wlp.y = size.y - coord[1] - pickerColor.getHeight() - pickerColor.getHeight()/2 + BitmapUtils.dpToPx(10);

        Logger.W(Logger.getTag(), "::::: " + size.y + ", " + coord[1] + ", " + pickerColor.getHeight());

        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        // Tapping the content dismisses it; setCancelable also lets Back close it.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    public void setDropperColor(int selColor) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Binds each image color to an item_editor_color cell. Only child 1 is tinted; the click goes
     * to mOnSelectSubColor with the color as the tag.
     */
    private class GridAdapter extends BaseDynamicGridAdapter {
        public GridAdapter(Context context, List<?> items, int columnCount) {
            super(context, items, columnCount);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled cells reuse their ViewHolder, so findViewById runs only for new cells.
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.item_editor_color, parent, false);

                holder = new ViewHolder();
                // layer, overlay
                holder.bg = (RelativeLayout) convertView.findViewById(R.id.item_color);
                holder.color = (ImageView) holder.bg.getChildAt(1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Items are boxed Integers, unboxed here.
            int colorValue = (int) getItem(position);
            holder.color.getBackground().setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);

            holder.bg.setOnClickListener(mOnSelectSubColor);
            holder.bg.setTag(colorValue);

            return convertView;
        }
    }

    /**
     * Cached views of a grid cell: the item_color layout that takes clicks and tags, and its
     * second child, which shows the color.
     */
    static class ViewHolder {
        RelativeLayout bg;
        ImageView color;
    }

}
