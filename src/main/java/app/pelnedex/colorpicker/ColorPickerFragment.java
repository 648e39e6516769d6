/*
 * Shows a three-tab color chooser inside EditorActivity: HSV sliders with an optional alpha
 * slider, a palette of main colors each with its own sub colors, and rows of colors supplied by
 * the activity's getToolPageItems. Every tab edits the same hsv array and alpha field.
 * buildCurrentColor joins these into the ARGB int that each preview button shows and hands to the
 * activity. Each tab's last color is written into the arguments Bundle, so selectTab(false) can
 * restore it. onCreate reads the launch arguments and onActivityCreated calls initializeState once
 * the view exists. Slider thumbs are placed only after a layout pass has given the bars their
 * widths.
 */
package app.pelnedex.colorpicker;

import app.util.AnalyticsTracker;
import app.util.DebugLog;
import app.util.BitmapUtils;
import app.util.ColorPalette;
import app.util.RoundedBitmapDrawable;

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
import com.dalsabex.pelnedex.ColorResources;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.LayoutResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.editor.EditorActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * The host activity must be an EditorActivity, because the listeners, selectTab and the update
 * methods all cast getActivity() to it. Most methods also call getView() without a null check, so
 * they are only valid between view creation and its destruction.
 */
public class ColorPickerFragment extends Fragment {

    /**
     * These are keys into the fragment's arguments Bundle. newInstance sets ARG_CURRENT_COLOR,
     * ARG_TOOL_HEIGHT, ARG_SUPPORT_ALPHA and ARG_PREVIOUS_PAGE. The other keys act as per-tab
     * memory, holding the last picker, palette, main, sub and image colors; 0 in them means
     * nothing has been chosen yet.
     */
    private static final String ARG_CURRENT_COLOR = "ARG_CURRENT_COLOR";
    private static final String ARG_TOOL_HEIGHT = "ARG_TOOL_HEIGHT";

    private static final String ARG_PICKER_COLOR = "ARG_PICKER_COLOR";
    private static final String ARG_PALETTE_COLOR = "ARG_PALETTE_COLOR";
    private static final String ARG_PALETTE_MAIN_COLOR = "ARG_PALETTE_MAIN_COLOR";
    private static final String ARG_PALETTE_SUB_COLOR = "ARG_PALETTE_SUB_COLOR";

    private static final String ARG_IMAGE_COLOR = "ARG_IMAGE_COLOR";

    private static final String ARG_SUPPORT_ALPHA = "ARG_SUPPORT_ALPHA";
    private static final String ARG_PREVIOUS_PAGE = "ARG_PREVIOUS_PAGE";

    /**
     * Page indices stored in pageIndex and passed to EditorActivity.setPendingTool. selectTab
     * switches on exactly these three values.
     */
    private static final int COLOR_PICKER_TAB = 0;
    protected static final int COLOR_PALETTE_TAB = 1;
    private static final int COLOR_IMAGE_TAB = 2;

    /**
     * The color being edited. It is reloaded from a tapped swatch, a stored argument or the launch
     * color, and it is forced opaque with 0xff000000 wherever supportAlpha is false. The update
     * methods compare it with buildCurrentColor to decide whether to reveal the value text.
     */
    private int selectedColor;
    private boolean supportAlpha;

    /**
     * The swatch that currently shows the selection icon. selectSwatch reads it to reset the old
     * one before marking a new one.
     */
    private View selectedSwatch;

    /**
     * Shared HSV state: hue in degrees from 0 to below 360, saturation and value from 0 to 1. The
     * slider listeners write it, the tracks read it, and Color.colorToHSV refills it whenever a
     * swatch or stored color is loaded.
     */
    final float hsv[] = new float[3];

    private View hueBar;
    private View hueTrack;
    private View hueMarker;

    private View saturationBar;
    private View saturationTrack;
    private View saturationMarker;

    private View valueBar;
    private View valueTrack;
    private View valueMarker;

    private View alphaBar;
    private View alphaTrack;
    private View alphaOverlay;
    private View alphaMarker;

    /**
     * Alpha channel from 0 to 255, kept apart from hsv because HSVToColor takes alpha only as a
     * separate argument. buildCurrentColor shifts it into the top byte.
     */
    private int alpha;

    private Context context;
    private boolean deferred;

    /**
     * The main-color indicator view that is currently visible. Its tag holds that main color, and
     * populateSubColors reads this tag to fetch the matching sub colors.
     */
    private View mainSwatch;

    /**
     * Which tab is shown, one of the *_TAB constants. It starts from ARG_PREVIOUS_PAGE and is
     * changed by tab clicks, setPreviousPage and onImageColorsChanged.
     */
    private int pageIndex;

    /**
     * Raw lists of Integer colors. The main colors are loaded once and cached for the fragment's
     * life. The sub colors are refetched each time a main color changes. The image colors are
     * copied afresh from the activity on every populateImageColors.
     */
    private ArrayList paletteMainColors;
    private ArrayList paletteSubColors;
    private ArrayList imageColors;

    private Button pickerTabButton, paletteTabButton, imageTabButton;

    private TextView pickerValueText, paletteValueText, imageValueText;
    private ImageView pickerIcon, paletteIcon, imageIcon;
    private ImageView pickerButton, paletteButton, imageButton;

    /**
     * Height passed in by the host. initAlphaBar uses it to scale the vertical padding of the
     * slider bars.
     */
    private int toolHeight;

    /**
     * Key of a boolean in the "PREF_PELNEDEX" preferences. Once it is true, showEditorTooltip
     * returns at once.
     */
    public static final String PREF_NAME_TOOLTIP = "PREF_TOOLTIP_EDITOR";

    private View.OnClickListener recentColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int color = (int)view.getTag();
            ((EditorActivity)getActivity()).selectColor(color);
            ((EditorActivity)getActivity()).toggleToolPanel(true);
            ((EditorActivity)getActivity()).setPendingTool(ColorPickerFragment.COLOR_PICKER_TAB);
        }
    };

    /**
     * Click handler for the three preview buttons. The tapped view's tag is the color last written
     * by the matching update*ColorView method. addRecentColor reports whether the color was new,
     * and the activity is told this before the color is selected and the tool panel toggled.
     */
    private View.OnClickListener paletteColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int color = (int)view.getTag();
            if(getActivity() != null) {
                boolean isNewColor = ColorPalette.addRecentColor(getContext(), color);
                ((EditorActivity) getActivity()).onColorAdded(isNewColor, color);
                ((EditorActivity) getActivity()).selectColor(color);
                ((EditorActivity) getActivity()).toggleToolPanel(true);
            }
        }
    };

    /**
     * Maps the tapped tab button to a page index. An id that matches none of the three leaves
     * pageIndex unchanged, and the current tab is refreshed again.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == ResourceIds.tab_picker) {
                pageIndex = COLOR_PICKER_TAB;
            } else if(view.getId() == ResourceIds.tab_palette) {
                pageIndex = COLOR_PALETTE_TAB;
            } else if(view.getId() == ResourceIds.tab_image) {
                pageIndex = COLOR_IMAGE_TAB;
            }
            ((EditorActivity)getActivity()).setPendingTool(pageIndex);
            // Passing false makes selectTab restore the tab from its stored argument instead of
            // building it from scratch. The image tab is rebuilt either way.
            selectTab(false);
        }
    };

    /**
     * Handles a tap on a main palette color. It records that color, clears the stored sub color to
     * 0 so that populateSubColors selects the first sub swatch, moves the indicator from the old
     * main swatch to the tapped one, and rebuilds the sub-color row.
     */
    private View.OnClickListener mainColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logWarning(DebugLog.callerTag(), "Color selected " + view.getTag());
            getArguments().putInt(ARG_PALETTE_MAIN_COLOR, (int)view.getTag());
            getArguments().putInt(ARG_PALETTE_SUB_COLOR, 0);
            if(mainSwatch != null) mainSwatch.setVisibility(View.GONE);
            // Relies on the item layout nesting color_swatch inside a RelativeLayout that also
            // holds main_color_indicator. The tapped view is the color_swatch, because
            // createPaletteColorItem attaches the listener there.
            View swatchView = ((RelativeLayout)view.getParent()).findViewById(ResourceIds.main_color_indicator);
            swatchView.setVisibility(View.VISIBLE);
            mainSwatch = swatchView;
            mainSwatch.setTag(view.getTag());
            populateSubColors();
        }
    };

    /**
     * Shared by the palette sub colors and, through pageIndex, any sub-color item shown while the
     * image tab is active. It loads the tapped color into hsv and alpha, then marks the swatch and
     * retints the palette icon for contrast.
     */
    private View.OnClickListener subColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logWarning(DebugLog.callerTag(), "Sub Color selected " + view.getTag() + ", Page " + pageIndex);
            int color = (int)view.getTag();
            selectedColor = color;
            if(!supportAlpha) {
                // Without alpha support the top byte is forced to 0xff. For example, a tag of
                // 0x40ff0000 becomes 0xffff0000, and alpha is then read back as 255.
                selectedColor = (selectedColor | 0xff000000);
            }
            alpha = Color.alpha(selectedColor);
            Color.colorToHSV(selectedColor, hsv);
            selectSwatch(view);
            int iconColorType = ColorResources.neutral;
            // When ColorPalette.isLightColor reports true for the built color, the contrast_icon
            // tint is used instead of the neutral one.
            if(isDark(buildCurrentColor())) iconColorType = ColorResources.contrast_icon;
            paletteIcon.setColorFilter(ContextCompat.getColor(context, iconColorType), PorterDuff.Mode.SRC_ATOP);
            if(pageIndex == COLOR_IMAGE_TAB) {
                onSubColorSelected(color);
            } else {
                // Here the raw tag color, not the opaque-forced selectedColor, is stored as the
                // sub color and sent to selectColor. populateSubColors later compares the stored
                // value against the raw swatch colors.
                getArguments().putInt(ARG_PALETTE_SUB_COLOR, color);
                updatePaletteColorView();
                ((EditorActivity) getActivity()).selectColor(color);
            }
        }
    };

    public void onSubColorSelected(int color) {
    }

    /**
     * Handles a tap on an image color. It loads the tapped color the same way as a sub color, then
     * lets updateImageColorView store the built color under ARG_IMAGE_COLOR. The next
     * populateImageColors can therefore find and mark that swatch again.
     */
    private View.OnClickListener imageColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DebugLog.logWarning(DebugLog.callerTag(), "Image Color selected " + view.getTag() + ", Page " + pageIndex);
            int color = (int)view.getTag();
            selectedColor = color;
            if(!supportAlpha) {
                selectedColor = (selectedColor | 0xff000000);
            }
            alpha = Color.alpha(selectedColor);
            Color.colorToHSV(selectedColor, hsv);
            selectSwatch(view);
            int iconColorType = ColorResources.neutral;
            if(isDark(buildCurrentColor())) iconColorType = ColorResources.contrast_icon;
            imageIcon.setColorFilter(ContextCompat.getColor(context, iconColorType), PorterDuff.Mode.SRC_ATOP);
            updateImageColorView();
            ((EditorActivity)getActivity()).selectColor(color);
        }
    };

    private void setHue(float fraction) {
        hsv[0] = fraction;
    }

    private void setSaturation(float fraction) {
        hsv[1] = fraction;
    }

    private void setValue(float fraction) {
        hsv[2] = fraction;
    }

    private void setAlphaValue(int value) {
        alpha = value;
    }

    private float getHue() {
        return hsv[0];
    }

    private float getSaturation() {
        return hsv[1];
    }

    private float getValue() {
        return hsv[2];
    }

    /**
     * Returns the raw 0 to 255 alpha as a float, not a 0 to 1 fraction. positionThumb divides it
     * by 255 to get the thumb offset.
     */
    private float getAlphaFraction() {
        return alpha;
    }

    // RGB from the HSV values combined with the separate alpha channel
    private int buildCurrentColor() {
        // Worked example: hsv {0, 1, 1} gives 0xFFFF0000, masking leaves 0x00FF0000, and alpha 128
        // shifted left by 24 adds 0x80000000, giving 0x80FF0000. Alpha 255 makes the int negative,
        // which is still a valid ARGB value.
        return (Color.HSVToColor(hsv) & 0x00ffffff) | (alpha << 24);
    }

    /**
     * Places a slider thumb by setting its left margin. The margin is the bar's left edge, plus
     * the value scaled to the bar's measured width, minus half the thumb width, so the thumb's
     * center sits on the value. The result is clamped between 0 and the bar width minus the thumb
     * width. It reads measured sizes, so before the first layout every offset comes out 0.
     */
    protected void positionThumb(View container, View thumb) {
        float fraction = 0f;
        if(thumb == hueMarker) {
            fraction = (getHue() * container.getMeasuredWidth()) / 360;
            // A hue equal to the full width is 360 degrees, the same red as 0, so the thumb is put
            // back at the start.
            if(fraction == container.getMeasuredWidth()) fraction = 0;
        } else if (thumb == saturationMarker) {
            fraction = getSaturation() * container.getMeasuredWidth();
        } else if (thumb == valueMarker) {
            fraction = getValue() * container.getMeasuredWidth();
        } else if (thumb == alphaMarker) {
            fraction = (getAlphaFraction() * container.getMeasuredWidth()) / 255;
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        // Example: hue 90 on a 400px bar gives a fraction of 100. With a 20px thumb and a bar at
        // left 0 the margin is 100 - 10 = 90. thumb.getMeasuredWidth() / 2 is already integer
        // division, so an odd width rounds down before the floor.
        int leftMargin = (int)
                (container.getLeft() + fraction -
                        Math.floor(thumb.getMeasuredWidth() / 2));
        layoutParams.leftMargin = leftMargin;
        // the circle is about to leave bounds
        if (leftMargin < 0) {
            layoutParams.leftMargin = 0;
        } else if (leftMargin > (container.getMeasuredWidth() - thumb.getMeasuredWidth())) {
            layoutParams.leftMargin =
                    container.getMeasuredWidth() - thumb.getMeasuredWidth();
        }

        // Reassigning the params requests a new layout, so the thumb moves on the next pass.
        thumb.setLayoutParams(layoutParams);
    }

    /**
     * Binds the hue views and paints the track with a fixed rainbow. It installs a touch listener
     * that turns the x position into a hue, then refreshes every view that depends on hue.
     * applyPickerState calls it again, which replaces both the background and the listener.
     */
    private void initHueBar() {
        hueBar = getView().findViewById(ResourceIds.hue_bar);
        hueTrack = getView().findViewById(ResourceIds.hue_track);

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Seven stops about a sixth apart, with red at both ends, so hue 0 and hue 360
                // share a color. The gradient spans hueBar's current width and ignores the width
                // passed to resize.
                return new LinearGradient(0, 0, hueBar.getWidth(), 0,
                        new int[]{
                                Color.parseColor("#ff0000"),
                                Color.parseColor("#ffff00"),
                                Color.parseColor("#00ff00"),
                                Color.parseColor("#00ffff"),
                                Color.parseColor("#0000ff"),
                                Color.parseColor("#ff00ff"),
                                Color.parseColor("#ff0000")
                        },
                        new float[]{
                                0, 0.17f, 0.33f, 0.50f, 0.67f, 0.83f, 1
                        }, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        // All the slider tracks use the same 8dp corner radius, which keeps them aligned visually
        // with the checker pattern under the alpha bar.
        paint.setCornerRadius(BitmapUtils.dpToPx(8));
        paint.setShaderFactory(sf);
        hueTrack.setBackground(paint);

        hueMarker = getView().findViewById(ResourceIds.hue_marker);
        hueBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true for ACTION_DOWN lets the bar keep receiving the MOVE and UP
                // events of the same gesture. Other actions such as CANCEL return false and leave
                // the color unchanged.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE ||
                        motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                        motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    float x = motionEvent.getX();
                    if (x < 0f) {
                        x = 0f;
                    }
                    // Only x past the right edge is clamped, and to just under the width so the
                    // hue stays below 360. An x exactly equal to the width gives 360, which the
                    // next check turns into 0.
                    if (x > hueBar.getMeasuredWidth()) {
                        x = hueBar.getMeasuredWidth() - 0.001f;
                    }
                    // Example: on a 720px bar, x = 180 gives (360 / 720) * 180 = 90 degrees. x =
                    // 800 is clamped to 719.999 and gives about 359.9995.
                    float hue = (360 / (float) hueBar.getMeasuredWidth()) * x;
                    if (hue == 360f) {
                        hue = 0f;
                    }
                    setHue(hue);
                    positionThumb(hueBar, hueMarker);
                    float sat = 1f;
                    float val = 1f;
                    // This local array shadows the hsv field and holds full saturation and value,
                    // so the saturation track always shows white to the pure hue, whatever the
                    // current saturation and value.
                    float hsv[] = {hue, sat, val};
                    updateSaturationTrack(Color.HSVToColor(hsv));
                    // After a hue change the value track, the alpha overlay and the preview all
                    // depend on the new hue, so each one is rebuilt.
                    updateValueTrack();
                    updateAlphaOverlay();
                    updatePickerColorView();
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Paints the saturation track as a white-to-color gradient across the bar's measured width.
     * Callers pass the fully saturated, full-value color for the current hue.
     */
    private void updateSaturationTrack(final int color) {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, saturationBar.getMeasuredWidth(), 0,
                        0xFFFFFFFF, color,
                        Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setCornerRadius(BitmapUtils.dpToPx(8));
        paint.setShaderFactory(sf);
        saturationTrack.setBackground(paint);
    }

    /**
     * Copies hsv with value forced to 1, so the track runs from black to the current hue and
     * saturation at full brightness. The shared hsv is left unchanged. A value change therefore
     * never needs this track rebuilt.
     */
    public void updateValueTrack() {
        float[] hsv_value = new float[hsv.length];
        for (int i = 0; i < hsv.length; i++) {
            hsv_value[i] = hsv[i];
        }
        hsv_value[2] = 1f;
        final int color = Color.HSVToColor(hsv_value);
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, valueBar.getMeasuredWidth(), 0,
                        0xFF000000, color,
                        Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setCornerRadius(BitmapUtils.dpToPx(8));
        paint.setShaderFactory(sf);
        valueTrack.setBackground(paint);
    }

    /**
     * Only with alpha support, the overlay above the checker-pattern track gets a gradient from
     * fully transparent to the current color made opaque. Moving the alpha slider leaves it
     * unchanged, because the overlay depends only on the RGB part.
     */
    private void updateAlphaOverlay() {
        if(supportAlpha) {
            int colorValue = buildCurrentColor();
            // Forcing the top byte to 0xff keeps the right end of the overlay fully opaque
            // whatever the current alpha. For example, 0x40336699 becomes 0xFF336699.
            final int color1 = colorValue | 0xFF000000;

            ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // The gradient width is taken from valueBar, not alphaBar, so both bars are
                    // expected to share one width.
                    return new LinearGradient(0, 0,
                            valueBar.getMeasuredWidth(), 0,
                            0x00000000, color1,
                            Shader.TileMode.CLAMP);
                }
            };
            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setCornerRadius(BitmapUtils.dpToPx(8));
            paint.setShaderFactory(sf);
            alphaOverlay.setBackground(paint);
        }
    }

    /**
     * Moves the selection mark. The previous swatch's background is tinted neutral and its icon
     * hidden, then ColorPalette.applyColorIcon marks the new swatch using its tagged color, or -1
     * when it has no tag. The swatch must contain a swatch_icon child.
     */
    private void selectSwatch(View swatchView) {
        int bg = swatchView.getTag() != null ? (int)swatchView.getTag() : -1;

        if(selectedSwatch != null) {
            selectedSwatch.getBackground().setColorFilter(
                    ContextCompat.getColor(getContext(), ColorResources.neutral), PorterDuff.Mode.SRC_ATOP);
            selectedSwatch.findViewById(ResourceIds.swatch_icon).setVisibility(View.INVISIBLE);
        }
        ColorPalette.applyColorIcon((ImageView)swatchView.findViewById(ResourceIds.swatch_icon), bg);
        selectedSwatch = swatchView;
    }

    /**
     * The launch values go into the arguments Bundle rather than fields, and onCreate reads them
     * back from there.
     */
    public static ColorPickerFragment newInstance(int currentColor,
                                                  boolean supportAlpha, int pageIndex, int toolHeight) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_COLOR, currentColor);
        args.putBoolean(ARG_SUPPORT_ALPHA, supportAlpha);
        args.putInt(ARG_PREVIOUS_PAGE, pageIndex);
        args.putInt(ARG_TOOL_HEIGHT, toolHeight);
        fragment.setArguments(args);
        return fragment;
    }

    public ColorPickerFragment() {
        // Required empty public constructor
    }

    /**
     * Updates both the stored argument and the live field, so the next launch state and the
     * current tab agree.
     */
    public void setPreviousPage(int pageIndex) {
        getArguments().putInt(ARG_PREVIOUS_PAGE, pageIndex);
        this.pageIndex = pageIndex;
    }

    /**
     * Selects the tab for pageIndex: it updates the button states, shows only that tab's panel,
     * and logs an EDIT_SKIN_PALETTE analytics event. With init true the picker and palette tabs
     * are built from scratch; otherwise they are restored from their stored colors. It ends by
     * telling the activity which tool page is pending.
     */
    public void selectTab(boolean init) {
        switch(pageIndex) {
            case COLOR_PICKER_TAB:
                 pickerTabButton.setSelected(true);
                 paletteTabButton.setSelected(false);
                 imageTabButton.setSelected(false);
                 getView().findViewById(ResourceIds.picker_panel).setVisibility(View.VISIBLE);
                 getView().findViewById(ResourceIds.palette_panel).setVisibility(View.GONE);
                 getView().findViewById(ResourceIds.image_panel).setVisibility(View.GONE);
                 // On the first build the launch color seeds the sliders. Later visits reload
                 // ARG_PICKER_COLOR, which updatePickerColorView writes on every slider change.
                 if(init) {
                    initPickerTab();
                 } else {
                    selectedColor = getArguments().getInt(ARG_PICKER_COLOR);
                    applyPickerState();
                 }
                 {
                     // Each tab sends the same event name with a "selected" value naming the tab.
                     HashMap<String, String> params = new HashMap<>();
                     params.put("selected", "picker");
                     AnalyticsTracker.getInstance().trackEvent(
                             "EDIT_SKIN_PALETTE", params);
                 }
                 break;
            case COLOR_PALETTE_TAB:
                pickerTabButton.setSelected(false);
                paletteTabButton.setSelected(true);
                imageTabButton.setSelected(false);
                 getView().findViewById(ResourceIds.picker_panel).setVisibility(View.GONE);
                 getView().findViewById(ResourceIds.palette_panel).setVisibility(View.VISIBLE);
                 getView().findViewById(ResourceIds.image_panel).setVisibility(View.GONE);
                // Like the picker branch, init builds the palette from scratch, while later visits
                // restore the stored main and sub colors.
                if(init) {
                    populateMainPalette();
                } else {
                    restorePaletteSelection();
                }
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("selected", "palette");
                    AnalyticsTracker.getInstance().trackEvent(
                            "EDIT_SKIN_PALETTE", params);
                }
                break;
            case COLOR_IMAGE_TAB:
                pickerTabButton.setSelected(false);
                paletteTabButton.setSelected(false);
                imageTabButton.setSelected(true);
                 getView().findViewById(ResourceIds.picker_panel).setVisibility(View.GONE);
                 getView().findViewById(ResourceIds.palette_panel).setVisibility(View.GONE);
                 getView().findViewById(ResourceIds.image_panel).setVisibility(View.VISIBLE);
                // The image tab is rebuilt on every visit, because its colors come from the
                // activity and may have changed since the last visit.
                populateImageColors();
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("selected", "image_color");
                    AnalyticsTracker.getInstance().trackEvent(
                            "EDIT_SKIN_PALETTE", params);
                }
                break;
        }
        ((EditorActivity)getActivity()).setPendingTool(pageIndex);
    }

    public void setDeferred(boolean state) {
        this.deferred = state;
    }

    public boolean isDeferred() {
        return deferred;
    }

    /**
     * Pushes the built color everywhere the picker tab shows it. It saves the color as
     * ARG_PICKER_COLOR for tab restore, tints the preview button and sets its background alpha,
     * and tags the button for paletteColorListener. It then sets contrast tints and reports the
     * color to the activity as a temporary color.
     */
    private void updatePickerColorView() {
        getArguments().putInt(ARG_PICKER_COLOR, buildCurrentColor());
        pickerButton.getBackground().setColorFilter(
                buildCurrentColor(), PorterDuff.Mode.SRC_ATOP);
        pickerButton.getBackground().setAlpha(alpha);
        pickerButton.setTag(buildCurrentColor());

        // The value text is revealed once the edited color differs from selectedColor and is never
        // hidden here. initPickerTab hides it again after its first refresh.
        if(pickerValueText.getVisibility() != View.VISIBLE
                && buildCurrentColor() != selectedColor) {
            pickerValueText.setVisibility(View.VISIBLE);
        }
        int textColorType = ColorResources.neutral, iconColorType = ColorResources.neutral;
        if(isDark(buildCurrentColor())) {
            textColorType = ColorResources.contrast_text;
            iconColorType = ColorResources.contrast_icon;
        }
        pickerValueText.setTextColor(ContextCompat.getColor(getContext(), textColorType));
        pickerIcon.setColorFilter(ContextCompat.getColor(getContext(), iconColorType),
                PorterDuff.Mode.SRC_ATOP);
        ((EditorActivity)getActivity()).setTempColor(buildCurrentColor());
    }

    /**
     * Returns ColorPalette.isLightColor as it is. Every caller picks the contrast_text and
     * contrast_icon resources when it returns true.
     */
    private boolean isDark(int color) {
        return ColorPalette.isLightColor(color);
    }

    /**
     * Sets bar padding from toolHeight, with a floor of 10px, or 4px in landscape. Without alpha
     * support it hides the alpha row and returns before the alpha track and listener are set up.
     * With support it paints the checker track and overlay and installs the alpha touch listener.
     */
    private void initAlphaBar() {
        int paddingSize = 10;
        if(Application.isLandscape(context)) paddingSize = 4;
        alphaBar = getView().findViewById(ResourceIds.alpha_bar);
        alphaTrack = getView().findViewById(ResourceIds.alpha_track);
        alphaOverlay = getView().findViewById(ResourceIds.alpha_overlay);
        if(!supportAlpha) {
            ((RelativeLayout) alphaBar.getParent()).setVisibility(View.GONE);
            // Without the alpha row the bars get 3% of toolHeight each. For example, toolHeight
            // 600 gives 18px, and the picker_bars container gets twice that, 36px, to fill the
            // freed space.
            int paddingSizeEx = Math.round(toolHeight * 0.03f);
            if(paddingSizeEx < paddingSize) paddingSizeEx = paddingSize;
            if(hueBar != null) hueBar.setPadding(0, paddingSizeEx,0, paddingSizeEx);
            if(saturationBar != null) saturationBar.setPadding(0, paddingSizeEx,0, paddingSizeEx);
            if(valueBar != null) valueBar.setPadding(0, paddingSizeEx,0, paddingSizeEx);
            getView().findViewById(ResourceIds.picker_bars)
                    .setPadding(0, paddingSizeEx * 2,0, paddingSizeEx * 2);
            DebugLog.logWarning(DebugLog.callerTag(),
                    "Padding...... alpha gone " + paddingSizeEx);
            return;
        }
        ((RelativeLayout) alphaBar.getParent()).setVisibility(View.VISIBLE);
        // With the alpha row shown the padding is only 1% of toolHeight. For example, 600 gives 6,
        // which is raised to the 10px floor in portrait.
        int paddingSizeEx = Math.round(toolHeight * 0.01f);
        if(paddingSizeEx < paddingSize) paddingSizeEx = paddingSize;
        if(hueBar != null) hueBar.setPadding(0, paddingSizeEx,0, paddingSizeEx);
        if(saturationBar != null) saturationBar.setPadding(0, paddingSizeEx,0, paddingSizeEx);
        if(valueBar != null) valueBar.setPadding(0, paddingSizeEx,0, paddingSizeEx);
        if(alphaBar != null) alphaBar.setPadding(0, paddingSizeEx,0, paddingSizeEx);
        DebugLog.logWarning(DebugLog.callerTag(),
                "Padding...... alpha visible " + paddingSizeEx);
        // The checker bitmap under the overlay lets a translucent color be seen as translucent.
        Bitmap alphaBitmap = BitmapFactory.decodeResource(getResources(),
                DrawableResources.alpha_pattern);
        alphaTrack.setBackground(new RoundedBitmapDrawable(alphaBitmap,
                BitmapUtils.dpToPx(supportAlpha ? 8 : 9)));
        alphaMarker = getView().findViewById(ResourceIds.alpha_marker);
        updateAlphaOverlay();
        // Turns x into an alpha from 0 to 255 and refreshes only the thumb and preview, since no
        // track depends on alpha.
        alphaBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE ||
                        motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                        motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    float x = motionEvent.getX();
                    if (x < 0f) {
                        x = 0f;
                    }
                    if (x > alphaBar.getMeasuredWidth()) {
                        x = alphaBar.getMeasuredWidth() - 0.001f;
                    }
                    // Example: on a 200px bar, x = 100 gives round(127.5) = 128. x past the edge
                    // is clamped to 199.999 and gives 255.
                    int a = Math.round((255 / (float) alphaBar.getMeasuredWidth()) * x);
                    setAlphaValue(a);
                    positionThumb(alphaBar, alphaMarker);
                    updatePickerColorView();

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Binds the saturation views and paints the track from the current hue at full saturation and
     * value. The listener maps x linearly to 0 to 1.
     */
    private void initSaturationBar() {
        saturationBar = getView().findViewById(ResourceIds.saturation_bar);
        saturationTrack = getView().findViewById(ResourceIds.saturation_track);
        saturationMarker = getView().findViewById(ResourceIds.saturation_marker);
        updateSaturationTrack(Color.HSVToColor(new float[]{hsv[0], 1f, 1f}));
        saturationBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE ||
                        motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                        motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    float x = motionEvent.getX();
                    if (x < 0f) {
                        x = 0f;
                    }
                    if (x > saturationBar.getMeasuredWidth()) {
                        // Unlike hue, saturation may reach the full width, so a value of exactly 1
                        // can be picked.
                        x = saturationBar.getMeasuredWidth();
                    }
                    // Example: on a 200px bar, x = 50 gives 0.25 and x = 200 gives 1.0.
                    float sat = (1 / (float) saturationBar.getMeasuredWidth()) * x;
                    setSaturation(sat);
                    positionThumb(saturationBar, saturationMarker);
                    updatePickerColorView();
                    // The value track and the alpha overlay both include saturation, so both are
                    // rebuilt after it changes.
                    updateValueTrack();
                    updateAlphaOverlay();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Binds the value views and paints the black-to-color track. The listener maps x linearly to a
     * value from 0 to 1.
     */
    private void initValueBar() {
        valueBar = getView().findViewById(ResourceIds.value_bar);
        valueTrack = getView().findViewById(ResourceIds.value_track);
        valueMarker = getView().findViewById(ResourceIds.value_marker);
        updateValueTrack();
        valueBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE ||
                        motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                        motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    float x = motionEvent.getX();
                    if (x < 0f) {
                        x = 0f;
                    }
                    if (x > valueBar.getMeasuredWidth()) {
                        x = valueBar.getMeasuredWidth();
                    }
                    // Example: on a 400px bar, x = 100 gives a value of 0.25.
                    float val = (1 / (float) valueBar.getMeasuredWidth()) * x;
                    setValue(val);
                    positionThumb(valueBar, valueMarker);
                    updatePickerColorView();
                    // The value track is left alone because it always draws at full value. Only
                    // the alpha overlay, which uses the full current color, needs rebuilding.
                    updateAlphaOverlay();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Builds the picker tab the first time it is shown. It loads selectedColor into alpha and hsv
     * before any bar is initialised, because the tracks are painted from hsv. It paints the
     * checker background, wires the preview button, schedules the one-time tooltip and sets up all
     * four bars.
     */
    private void initPickerTab() {
        // The opaque forcing must come before Color.alpha reads the alpha, otherwise the alpha
        // would come from the raw launch color.
        if(!supportAlpha) selectedColor = (selectedColor | 0xff000000);
        alpha = Color.alpha(selectedColor);
        Color.colorToHSV(selectedColor, hsv);

        pickerIcon = getView().findViewById(ResourceIds.picker_icon);
        pickerValueText = getView().findViewById(ResourceIds.picker_value_text);

        Bitmap alphaBitmap = BitmapFactory.decodeResource(getResources(),
                DrawableResources.alpha_pattern);
        getView().findViewById(ResourceIds.picker_color_background)
                .setBackground(new RoundedBitmapDrawable(alphaBitmap, BitmapUtils.dpToPx(37)));

        pickerButton = getView().findViewById(ResourceIds.picker_color_button);
        // The picker preview uses the same handler as the other tabs, which commits its tagged
        // color as a recent color.
        pickerButton.setOnClickListener(paletteColorListener);

        observePickerLayout();

        initHueBar();
        initSaturationBar();
        initValueBar();
        initAlphaBar();

        // Thumbs can only be placed once the bars have measured widths, so placement waits for the
        // first global layout. The listener removes itself, so it runs only once.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        positionThumb(hueBar, hueMarker);
                        positionThumb(saturationBar, saturationMarker);
                        positionThumb(valueBar, valueMarker);
                        if(supportAlpha) {
                            positionThumb(alphaBar, alphaMarker);
                        }
                        updatePickerColorView();
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // updatePickerColorView may have revealed the value text. It is hidden
                        // again so the first display shows no value until the user changes the
                        // color.
                        pickerValueText.setVisibility(View.INVISIBLE);
                        DebugLog.logWarning(DebugLog.callerTag(), "Color Picker.... refresh...");
                    }
                });
    }

    /**
     * Schedules the same one-shot thumb placement and preview refresh as initPickerTab for the
     * next layout pass, then invalidates the view so that a pass happens.
     */
    private void refreshPickerLayout() {
        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        positionThumb(hueBar, hueMarker);
                        positionThumb(saturationBar, saturationMarker);
                        positionThumb(valueBar, valueMarker);
                        if(supportAlpha) {
                            positionThumb(alphaBar, alphaMarker);
                        }
                        updatePickerColorView();
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        pickerValueText.setVisibility(View.INVISIBLE);
                        DebugLog.logWarning(DebugLog.callerTag(), "Color Picker.... refresh...");
                    }
                });
        getView().invalidate();
    }

    /**
     * Changes alpha support and the edited color together. The image colors are rebuilt, the color
     * is stored as ARG_PICKER_COLOR and pushed through applyPickerState, and the flag is saved.
     * Alpha is recomputed after the opaque forcing, the alpha bar is rebuilt, and the thumbs are
     * re-placed after the next layout.
     */
    public void setSupportAlphaAndColor(boolean supportAlpha, int color) {
        this.supportAlpha = supportAlpha;
        populateImageColors();
        selectedColor = color;
        getArguments().putInt(ARG_PICKER_COLOR, color);
        // applyPickerState already runs initAlphaBar with the new flag, so the alpha row is shown
        // or hidden here before the explicit call below.
        applyPickerState();
        getArguments().putBoolean(ARG_SUPPORT_ALPHA, this.supportAlpha);
        if(!this.supportAlpha) selectedColor = (selectedColor | 0xff000000);
        alpha = Color.alpha(selectedColor);
        initAlphaBar();
        DebugLog.logWarning(DebugLog.callerTag(), "Set Alpha Channel " + this.supportAlpha
                + ", " + selectedColor + ", " + color);
        // Thumb positions computed during applyPickerState may use stale widths if the alpha row
        // just changed visibility. The refresh places them again after the new layout.
        refreshPickerLayout();
    }

    /**
     * Waits for the picker button's layout and shows the tooltip once the fragment view has a
     * positive width. Layout passes before that return early and keep the listener registered.
     */
    public void observePickerLayout() {
        pickerButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A detached or unmeasured view would give a zero location, so the tooltip
                        // is not shown until the view has a width.
                        if(getView() == null || getView().getWidth() <= 0) {
                            return;
                        }
                        showEditorTooltip();
                        pickerButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Shows the editor tooltip at most once per installation. The flag is committed synchronously
     * before the dialog opens, so even if the dialog is dismissed or the app closes, the tooltip
     * is never shown again.
     */
    private void showEditorTooltip() {
        if(getContext().getSharedPreferences("PREF_PELNEDEX",
                Context.MODE_PRIVATE).getBoolean(PREF_NAME_TOOLTIP, false)) {
            return;
        }

        // commit() writes to disk before returning. This means the flag is saved before show()
        // runs.
        getContext().getSharedPreferences("PREF_PELNEDEX",
                Context.MODE_PRIVATE).edit().putBoolean(PREF_NAME_TOOLTIP, true).commit();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        int[] location = new int[2];
        pickerButton.getLocationOnScreen(location);

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        // requestFeature must be called before setContentView, which is why it comes right after
        // the Dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View contentView = getActivity().getLayoutInflater().inflate(LayoutResources.editor_tooltip, null);
        dialog.setContentView(contentView);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // Gravity is bottom-left, so x counts from the left edge and y from the bottom. The
        // tooltip's left edge sits 280dp to the left of the button.
        wlp.x = location[0] - BitmapUtils.dpToPx(280);
        int colorPickerRadius = pickerButton.getHeight();
        // y is the distance from the screen bottom to half a button height above the button's top,
        // plus 10dp. For example, screen height 2000, button top 1500 and height 100 give 2000 -
        // 1500 - 100 - 50 = 350 plus 10dp.
        wlp.y = size.y - location[1] - colorPickerRadius - (colorPickerRadius / 2)
                + BitmapUtils.dpToPx(10);
        DebugLog.logWarning(DebugLog.callerTag(), "::::: " + size.y + ", "
                + location[1] + ", " + colorPickerRadius);
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;


        window.setAttributes(wlp);

        contentView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        // Tapping the content or outside the dialog, or pressing back, dismisses it.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Binds the three tab buttons to tabClickListener. It must run before selectTab, which sets
     * their selected states.
     */
    private void bindTabButtons() {
        pickerTabButton = getView().findViewById(ResourceIds.tab_picker);
        paletteTabButton = getView().findViewById(ResourceIds.tab_palette);
        imageTabButton = getView().findViewById(ResourceIds.tab_image);

        pickerTabButton.setOnClickListener(tabClickListener);
        paletteTabButton.setOnClickListener(tabClickListener);
        imageTabButton.setOnClickListener(tabClickListener);
    }

    /**
     * The palette views exist only if populateMainPalette has run, which is detected by a null
     * paletteButton. Otherwise it reloads the stored palette color, re-marks the main swatch and
     * rebuilds the sub colors.
     */
    private void restorePaletteSelection() {
        if(paletteButton == null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Init Color palette");
            populateMainPalette();
        } else {
            selectedColor = getArguments().getInt(ARG_PALETTE_COLOR);
            restoreMainSwatch();
            populateSubColors();
        }
    }

    /**
     * Builds the palette tab. It binds the preview views, paints the checker background, and fills
     * the main-color row from the cached list. Both stored selections are reset to 0, so the first
     * main color and its first sub color end up selected.
     */
    private void populateMainPalette() {
        LinearLayout mcLayout = (LinearLayout)getView().findViewById(ResourceIds.palette_main_colors);

        paletteValueText = getView().findViewById(ResourceIds.palette_value_text);
        paletteIcon = getView().findViewById(ResourceIds.palette_icon);
        paletteButton = getView().findViewById(ResourceIds.palette_color_button);
        paletteButton.setOnClickListener(paletteColorListener);

        Bitmap paletteBackground = BitmapFactory.decodeResource(getResources(),
                DrawableResources.alpha_pattern);
        getView().findViewById(ResourceIds.palette_color_background)
                .setBackground(new RoundedBitmapDrawable(paletteBackground,
                        BitmapUtils.dpToPx(37)));

        // Main colors are loaded only once per fragment instance. Later rebuilds reuse the cached
        // list.
        if(paletteMainColors == null) paletteMainColors = ColorPalette.logMainColors(getContext());

        if(mcLayout.getChildCount() > 0) {
            // Clearing first keeps a rebuild from appending a second set of swatches.
            mcLayout.removeAllViewsInLayout();
        }
        for(Object color : paletteMainColors) {
            mcLayout.addView(createPaletteColorItem((int)color, mainColorListener));
        }

        getArguments().putInt(ARG_PALETTE_MAIN_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_SUB_COLOR, 0);

        restoreMainSwatch();
        populateSubColors();
    }

    /**
     * Shows the indicator on the main swatch matching ARG_PALETTE_MAIN_COLOR and stores that color
     * in its tag for populateSubColors. Lookup by index relies on the row's children being in
     * paletteMainColors order, as populateMainPalette adds them.
     */
    private void restoreMainSwatch() {
        int mainColor = getArguments().getInt(ARG_PALETTE_MAIN_COLOR);

        LinearLayout mcLayout = (LinearLayout)getView().findViewById(ResourceIds.palette_main_colors);

        if(mcLayout.getChildCount() > 0) {
            // A stored main color of 0 means none was chosen, so the first main color is used.
            if(mainColor == 0) {
                View swatchView = mcLayout.getChildAt(0).findViewById(ResourceIds.main_color_indicator);
                swatchView.setVisibility(View.VISIBLE);
                mainSwatch = swatchView;
                mainSwatch.setTag(paletteMainColors.get(0));
            } else {
                int mainSwatchIdx = paletteMainColors.indexOf(mainColor);
                View swatchView = mcLayout.getChildAt(mainSwatchIdx).findViewById(ResourceIds.main_color_indicator);
                swatchView.setVisibility(View.VISIBLE);
                mainSwatch = swatchView;
                mainSwatch.setTag(paletteMainColors.get(mainSwatchIdx));
                DebugLog.logWarning(DebugLog.callerTag(),
                        "Palette Main " + mainSwatchIdx + ", " + mainColor);
            }
        }
    }

    /**
     * Rebuilds the sub-color row for the main color tagged on mainSwatch. It marks the stored sub
     * color, or the first swatch when none is stored, and loads the marked color into hsv and
     * alpha. It ends with a palette preview refresh.
     */
    private void populateSubColors() {
        LinearLayout mcLayout = (LinearLayout)getView().findViewById(ResourceIds.palette_sub_colors);
        if(mainSwatch != null) {
            int tag = (int)mainSwatch.getTag();
            paletteSubColors = ColorPalette.getSubColors(getContext(), tag);
        }
        // If no sub colors are found, 20 placeholder swatches in the empty_swatch color are used,
        // so the row is never empty.
        if(paletteSubColors == null || paletteSubColors.size() == 0) {
            paletteSubColors = new ArrayList<>();
            for(int i = 0; i < 20; i++) {
                paletteSubColors.add(ContextCompat.getColor(getContext(), ColorResources.empty_swatch));
            }
        }

        if(mcLayout.getChildCount() > 0) {
            mcLayout.removeAllViewsInLayout();
        }

        boolean skipFirst = false;
        // Despite the name, this holds the stored sub color value, not a position. 0 means that no
        // sub color has been chosen.
        int selectedIndex = getArguments().getInt(ARG_PALETTE_SUB_COLOR);
        for (Object color : paletteSubColors) {
            View colorView = createSubColorItem((int) color, subColorListener);
            mcLayout.addView(colorView);
            // With nothing stored, only the first swatch is selected, and skipFirst prevents later
            // swatches from being selected too. With a stored color, each swatch equal to it is
            // selected in turn, so among duplicates the last one stays marked.
            if (selectedIndex == 0 && !skipFirst) {
                selectSwatch(colorView.findViewById(ResourceIds.color_swatch));
                selectedColor = (int) color;
                DebugLog.logWarning(DebugLog.callerTag(),
                        "Palette sub color idx set first " + selectedIndex + " : " + (int) color);
                skipFirst = true;
            } else if ((int) color == selectedIndex) {
                selectSwatch(colorView.findViewById(ResourceIds.color_swatch));
                selectedColor = (int) color;
                DebugLog.logWarning(DebugLog.callerTag(),
                        "Palette sub color idx " + selectedIndex + " : " + (int) color);
            }
        }

        // As in the listeners, the loaded color becomes opaque without alpha support before alpha
        // and hsv are read from it.
        if(!supportAlpha) selectedColor = (selectedColor | 0xff000000);
        alpha = Color.alpha(selectedColor);
        Color.colorToHSV(selectedColor, hsv);

        updatePaletteColorView();
    }

    /**
     * Rebuilds the image-color rows from the activity's current items. A null list is treated as
     * empty. Items alternate between row1 and row2, and the swatch matching ARG_IMAGE_COLOR is
     * marked. If none matches, selectedColor keeps its previous value.
     */
    private void populateImageColors() {
        List imageColorsList = ((EditorActivity)getActivity()).getToolPageItems();
        if(imageColorsList == null) imageColorsList = new ArrayList<>();
        // Copying means later changes to the activity's list do not alter imageColors until the
        // next rebuild.
        imageColors = new ArrayList(imageColorsList);

        int mcLayoutId = ResourceIds.image_colors_row1;
        int mcLayoutId2 = ResourceIds.image_colors_row2;

        LinearLayout mcLayout1 = (LinearLayout)getView().findViewById(mcLayoutId);
        LinearLayout mcLayout2 = (LinearLayout)getView().findViewById(mcLayoutId2);

        if(mcLayout1.getChildCount() > 0) {
            mcLayout1.removeAllViewsInLayout();
        }

        if(mcLayout2.getChildCount() > 0) {
            mcLayout2.removeAllViewsInLayout();
        }

        int selectedImageColor = getArguments().getInt(ARG_IMAGE_COLOR);
        int i = 0;
        for(Object color : imageColors) {
            View colorItem = createImageColorItem((int)color, imageColorListener);
            // colors alternate between the two rows
            if(i % 2 == 0) {
                mcLayout1.addView(colorItem);
            } else {
                mcLayout2.addView(colorItem);
            }
            if ((int) color == selectedImageColor) {
                selectSwatch(colorItem.findViewById(ResourceIds.color_swatch));
                selectedColor = (int) color;
            }
            // The check comes after the item is added, so indices 0 to 51 are shown, at most 52
            // colors or 26 per row.
            if(i > 50) break;
            i++;
        }
        if(!supportAlpha) selectedColor = (selectedColor | 0xff000000);

        alpha = Color.alpha(selectedColor);
        Color.colorToHSV(selectedColor, hsv);

        updateImageColorView();
    }

    /**
     * Runs once the activity and view exist. It clears every per-tab color argument to 0 so each
     * tab starts fresh, binds the tabs and builds the starting tab. The image tab is disabled when
     * the activity has no image colors.
     */
    private void initializeState() {
        getArguments().putInt(ARG_PICKER_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_MAIN_COLOR, 0);
        getArguments().putInt(ARG_PALETTE_SUB_COLOR, 0);
        getArguments().putInt(ARG_IMAGE_COLOR, 0);

        bindTabButtons();

        selectTab(true);

        List imageColorsList
                = ((EditorActivity)getActivity()).getToolPageItems();
        // The tab is only disabled here. onImageColorsChanged enables it again once colors exist.
        if(imageColorsList == null || imageColorsList.size() == 0) {
            imageTabButton.setEnabled(false);
        }

        DebugLog.logWarning(DebugLog.callerTag(), "Enable...ImageColor Btn init.."
                + ((imageTabButton != null) ? imageTabButton.isEnabled() : "null")
                + " :: " + imageColorsList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutResources.fragment_color_picker, container, false);
        // The inflated view's context is kept for color lookups and for the tooltip Dialog.
        this.context = view.getContext();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DebugLog.logWarning(DebugLog.callerTag(), "attached");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: color 0, no alpha, page 0 and height
        // 0.
        if(getArguments() != null) {
            this.selectedColor = getArguments().getInt(ARG_CURRENT_COLOR);
            this.supportAlpha = getArguments().getBoolean(ARG_SUPPORT_ALPHA);
            this.pageIndex = getArguments().getInt(ARG_PREVIOUS_PAGE);
            this.toolHeight = getArguments().getInt(ARG_TOOL_HEIGHT);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initializeState needs both getView() and the EditorActivity, which are both available at
        // this point.
        initializeState();
    }

    /**
     * Called when the activity's image colors change. If none remain, it falls back to the picker
     * tab and disables the image tab. It then refreshes whichever page is current: the picker
     * takes the passed color, the palette restores its stored selection and the image tab is
     * repopulated.
     */
    public void onImageColorsChanged(int color) {
        List imageColorsList
                = ((EditorActivity)getActivity()).getToolPageItems();
        // The fallback calls selectTab(false), which rebuilds the picker from ARG_PICKER_COLOR.
        // The branch below then applies the passed color on top of it.
        if(imageColorsList == null || imageColorsList.size() == 0) {
            setPreviousPage(COLOR_PICKER_TAB);
            imageTabButton.setEnabled(false);
            ((EditorActivity)getActivity()).setPendingTool(pageIndex);
            selectTab(false);

        } else {
            imageTabButton.setEnabled(true);
        }
        DebugLog.logWarning(DebugLog.callerTag(), "Enable...ImageColor Btn "
                + ((imageTabButton != null) ? imageTabButton.isEnabled() : "null") + ", "
                + ((imageColorsList != null) ? imageColorsList.size() : "null"));

        if(pageIndex == COLOR_PICKER_TAB) {
            selectedColor = color;
            applyPickerState();
        } else if(pageIndex == COLOR_PALETTE_TAB) {
            selectedColor = getArguments().getInt(ARG_PALETTE_COLOR);
            restorePaletteSelection();
        } else if(pageIndex == COLOR_IMAGE_TAB) {
            selectedColor = getArguments().getInt(ARG_IMAGE_COLOR);
            populateImageColors();
        }

    }

    /**
     * Reapplies selectedColor to the picker tab. It loads alpha and hsv, rebuilds all four bars
     * with fresh tracks and listeners, places the thumbs at once and refreshes the preview.
     * Immediate placement uses the current measured widths, so it is correct only after the bars
     * have been laid out.
     */
    private void applyPickerState() {
        if(!supportAlpha) selectedColor = (selectedColor | 0xff000000);
        alpha = Color.alpha(selectedColor);
        Color.colorToHSV(selectedColor, hsv);

        initHueBar();
        initSaturationBar();
        initValueBar();
        initAlphaBar();

        positionThumb(hueBar, hueMarker);
        positionThumb(saturationBar, saturationMarker);
        positionThumb(valueBar, valueMarker);
        if(supportAlpha) {
            positionThumb(alphaBar, alphaMarker);
        }
        updatePickerColorView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugLog.logWarning(DebugLog.callerTag(), "Detached");
    }

    /**
     * Inflates a sub-color item and tints the swatch's first child with the color. The tag and
     * listener go on the color_swatch view, so the listener receives that view and reads its tag.
     * selectSwatch then finds swatch_icon inside it.
     */
    private View createSubColorItem(int color, View.OnClickListener listener) {
        View colorItemV = getActivity().getLayoutInflater()
                .inflate(LayoutResources.item_sub_color, null);
        RelativeLayout colorItem = colorItemV.findViewById(ResourceIds.color_swatch);

        colorItem.getChildAt(0).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        colorItem.setTag(color);
        colorItem.setOnClickListener(listener);
        return colorItemV;
    }

    /**
     * Inflates a main palette item. The background and the second child are tinted with the color
     * at its own alpha, over a checker pattern with 15dp corners in the first child, so
     * translucent colors look translucent.
     */
    private View createPaletteColorItem(int color, View.OnClickListener listener) {
        View colorItemV = getActivity().getLayoutInflater()
                .inflate(LayoutResources.item_palette_color, null);
        RelativeLayout colorItem = colorItemV.findViewById(ResourceIds.color_swatch);

        colorItem.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        colorItem.getBackground().setAlpha(Color.alpha(color));

        colorItem.getChildAt(1).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        colorItem.getChildAt(1).getBackground().setAlpha(Color.alpha(color));
        Bitmap bitmap= BitmapFactory.decodeResource(getResources(),
                DrawableResources.alpha_pattern);
        colorItem.getChildAt(0).setBackground(new RoundedBitmapDrawable(bitmap,
                BitmapUtils.dpToPx(15)));

        colorItem.setTag(color);
        colorItem.setOnClickListener(listener);
        return colorItemV;
    }

    /**
     * Uses the same item layout as the main palette. When isDark reports true, the background is
     * tinted contrast_icon instead of the color, and unlike the main palette the background alpha
     * is left unchanged.
     */
    private View createImageColorItem(int color, View.OnClickListener listener) {
        View colorItemV = getActivity().getLayoutInflater()
                .inflate(LayoutResources.item_palette_color, null);
        RelativeLayout colorItem = colorItemV.findViewById(ResourceIds.color_swatch);

        if(isDark(color)) {
            colorItem.getBackground().setColorFilter(
                    ContextCompat.getColor(context, ColorResources.contrast_icon), PorterDuff.Mode.SRC_ATOP);
        } else {
            colorItem.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        colorItem.getChildAt(1).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        colorItem.getChildAt(1).getBackground().setAlpha(Color.alpha(color));
        Bitmap bitmap= BitmapFactory.decodeResource(getResources(),
                DrawableResources.alpha_pattern);
        colorItem.getChildAt(0).setBackground(new RoundedBitmapDrawable(bitmap,
                BitmapUtils.dpToPx(15)));

        colorItem.setTag(color);
        colorItem.setOnClickListener(listener);
        return colorItemV;
    }


    /**
     * The image-tab counterpart of updatePickerColorView. It stores the built color as
     * ARG_IMAGE_COLOR, binds the preview views on first use, and tints the button, text and icon.
     * The checker background is decoded and set again on every call.
     */
    private void updateImageColorView() {
        getArguments().putInt(ARG_IMAGE_COLOR, buildCurrentColor());
        // The views are looked up lazily, because this can run from populateImageColors before
        // anything else on the image tab has bound them.
        if(imageValueText == null) imageValueText = getView().findViewById(ResourceIds.image_value_text);
        if(imageIcon == null) imageIcon = getView().findViewById(ResourceIds.image_icon);
        if(imageButton == null) {
            imageButton = getView().findViewById(ResourceIds.image_color_button);
            imageButton.setOnClickListener(paletteColorListener);
        }
        imageButton.getBackground().setColorFilter(
                buildCurrentColor(), PorterDuff.Mode.SRC_ATOP);
        imageButton.getBackground().setAlpha(alpha);
        imageButton.setTag(buildCurrentColor());

        // As on the other tabs, the value text is revealed once the built color differs from
        // selectedColor and is not hidden again here.
        if(imageValueText.getVisibility() != View.VISIBLE
                && buildCurrentColor() != selectedColor) {
            imageValueText.setVisibility(View.VISIBLE);
        }
        int textColorType = ColorResources.neutral, iconColorType = ColorResources.neutral;
        if(isDark(buildCurrentColor())) {
            textColorType = ColorResources.contrast_text;
            iconColorType = ColorResources.contrast_icon;
        }
        imageValueText.setTextColor(ContextCompat.getColor(getContext(), textColorType));
        Bitmap paletteBackground = BitmapFactory.decodeResource(getResources(),
                DrawableResources.alpha_pattern);
        getView().findViewById(ResourceIds.image_color_background)
                .setBackground(new RoundedBitmapDrawable(paletteBackground,
                        BitmapUtils.dpToPx(37)));
        imageIcon.setColorFilter(ContextCompat.getColor(context, iconColorType),
                PorterDuff.Mode.SRC_ATOP);
        ((EditorActivity)getActivity()).setTempColor(buildCurrentColor());
    }

    /**
     * The palette-tab counterpart. It stores the built color as ARG_PALETTE_COLOR, which
     * restorePaletteSelection and onImageColorsChanged read back. It then tints the preview button
     * and value text and reports the color to the activity. The palette icon tint is set by
     * subColorListener instead.
     */
    private void updatePaletteColorView() {
        getArguments().putInt(ARG_PALETTE_COLOR, buildCurrentColor());
        if(paletteValueText == null) paletteValueText = getView().findViewById(ResourceIds.palette_value_text);
        if(paletteIcon == null) paletteIcon = getView().findViewById(ResourceIds.palette_icon);
        if(paletteButton == null) {
            paletteButton = getView().findViewById(ResourceIds.palette_color_button);
            paletteButton.setOnClickListener(paletteColorListener);
        }
        paletteButton.getBackground().setColorFilter(
                buildCurrentColor(), PorterDuff.Mode.SRC_ATOP);
        paletteButton.getBackground().setAlpha(alpha);
        paletteButton.setTag(buildCurrentColor());

        if(paletteValueText.getVisibility() != View.VISIBLE
                && buildCurrentColor() != selectedColor) {
            paletteValueText.setVisibility(View.VISIBLE);
        }
        // Only the text tint is chosen here. Like the other tabs, it switches to contrast_text
        // when isDark reports true.
        int textColorType = ColorResources.neutral;
        if(isDark(buildCurrentColor())) {
            textColorType = ColorResources.contrast_text;
        }
        paletteValueText.setTextColor(ContextCompat.getColor(getContext(), textColorType));
        Bitmap paletteBackground = BitmapFactory.decodeResource(getResources(),
                DrawableResources.alpha_pattern);
        getView().findViewById(ResourceIds.palette_color_background)
                .setBackground(new RoundedBitmapDrawable(paletteBackground,
                        BitmapUtils.dpToPx(37)));
        ((EditorActivity)getActivity()).setTempColor(buildCurrentColor());
    }
}
