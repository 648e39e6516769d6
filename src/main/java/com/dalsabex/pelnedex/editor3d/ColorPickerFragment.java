/*
 * A four-page color picker for Editor3DActivity: a spectrum square with hue and alpha bars,
 * separate hue/saturation/value/alpha sliders with numeric fields, a fixed palette grid, and a
 * paged grid of colors taken from the activity's layer list. All pages edit one working color,
 * kept as the shared hsv array plus a separate alpha, which getCurrentColor combines into ARGB.
 * Each edit writes hsv or alpha, redraws that page's gradients, thumbs and fields, and stores the
 * result under ARG_CURRENT_COLOR. It also reports to the activity, through setActiveColor while a
 * drag is in progress and setSelectedColor once a choice is final. selectTab builds each page the
 * first time it is shown (from onActivityCreated) and later only refreshes it.
 */
package com.dalsabex.pelnedex.editor3d;

import app.editor.ColorPreviewView;

import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.ColorPalette;
import app.util.DebugLog;
import app.util.RoundedBitmapDrawable;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalsabex.pelnedex.Application;
import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.StringResources;
import com.dalsabex.pelnedex.LayoutIds;
import com.dalsabex.pelnedex.ResourceIds3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lifecycle order matters: newInstance fills the arguments, onCreate reads them into fields,
 * onCreateView inflates the layout, and onActivityCreated wires the tabs and builds the starting
 * page. Most helpers call getView() or cast getActivity() to Editor3DActivity, so they can run
 * only between onActivityCreated and onDestroyView.
 */
public class ColorPickerFragment extends Fragment {
    /**
     * Bundle keys for the startup state. ARG_CURRENT_COLOR and ARG_PREVIOUS_PAGE are rewritten as
     * the user works, so onCreate reads back the latest color and page rather than the values
     * first passed to newInstance.
     */
    private static final String ARG_CURRENT_COLOR = "ARG_CURRENT_COLOR";
    private static final String ARG_SUPPORT_ALPHA = "ARG_SUPPORT_ALPHA";
    private static final String ARG_PREVIOUS_PAGE = "ARG_PREVIOUS_PAGE";
    private static final String ARG_TOOL_HEIGHT = "ARG_TOOL_HEIGHT";

    /**
     * Working color in HSV form, shared by every page: hsv[0] is hue in degrees (the bars keep it
     * below 360), hsv[1] saturation and hsv[2] value, each 0..1. Setters write it in place, and
     * many methods rebuild it from color with Color.colorToHSV.
     */
    final float[] hsv = new float[3];
    private final ArrayList<View> swatchViews = new ArrayList<>();
    /**
     * Position chosen in the mode spinner. 1 selects red/green/blue fields; any other value
     * selects hue/saturation/brightness.
     */
    private int channelMode = 0;

    private Context viewContext;
    /**
     * Last ARGB snapshot. Page init and refresh code converts it back into hsv and alpha, and
     * refreshColorSliders, refreshSpectrumColor and the refresh methods overwrite it from
     * getCurrentColor.
     */
    private int color;
    private int pageIndex;
    private int toolHeight;
    private boolean supportAlpha;
    /**
     * Alpha 0..255 is held outside hsv because Color.colorToHSV and HSVToColor carry no alpha.
     * Whenever supportAlpha is false the code forces it to 255.
     */
    private int alpha;

    private FrameLayout paletteContainer;
    /**
     * Becomes true only after buildPaletteSwatches has filled the container, which waits until the
     * container has a nonzero size. Until then refreshes schedule the build instead of updating
     * the selection.
     */
    private boolean paletteBuilt;

    private ViewPager pager;
    private LinearLayout dot_indicator;
    private FrameLayout pager_container;
    /**
     * Set once the skin pager has an adapter and dots. clearData resets it so the next
     * initSkinPage rebuilds the pager from fresh layer colors.
     */
    private boolean pagerInitialized;
    private SwatchPageAdapter pager_adapter;
    /**
     * Copy of the activity's layer list, loaded lazily and cleared by clearData. Entries are cast
     * to Integer when skin swatches are built, and the size decides the pager's page count.
     */
    private ArrayList paletteColors;

    private View tabSpectrum;
    private View tabSlider;
    private View tabPalette;
    private View tabSkin;

    private TextView channelLabelA;
    private TextView channelLabelB;
    private TextView channelLabelC;
    private TextView alphaLabel;
    private EditText channelAInput;
    private EditText channelBInput;
    private EditText channelCInput;
    private EditText alphaInput;

    private Spinner colorSpinner;
    private View hexFieldRow;
    private View hexFieldExtra;
    private View hexEditButton;
    private EditText rgbRedInput;
    private EditText rgbGreenInput;
    private EditText rgbBlueInput;
    private EditText rgbAlphaInput;
    private EditText hsvHueInput;
    private EditText hsvSaturationInput;
    private EditText hsvValueInput;
    private EditText hsvAlphaInput;
    private EditText hexInput;
    private EditText hexAlphaInput;

    /**
     * Re-entry guard for refreshInputFields and refreshSpectrumInputs, set while they rewrite the
     * text fields and cleared in a finally block so an exception cannot leave it stuck.
     */
    private boolean updateInProgress;
    /**
     * Marks that the spectrum hue bar, alpha bar and input fields already have listeners.
     * onDestroyView clears it so a new view hierarchy gets wired again.
     */
    private boolean spectrumInitialized;
    private SpectrumView spectrumView;
    private View spectrumContainer;
    private View spectrumAlphaRow;
    private View spectrumAlphaInputRow;
    private EditText spectrumHexInput;
    private EditText spectrumRedInput;
    private EditText spectrumGreenInput;
    private EditText spectrumBlueInput;
    private EditText spectrumAlphaInput;
    private View spectrumHueBar;
    private View spectrumHueBackground;
    private View spectrumHueThumb;
    private View spectrumAlphaBar;
    private View spectrumAlphaChecker;
    private View spectrumAlphaGradient;
    private View spectrumAlphaThumb;

    private boolean previewShowing;
    private ColorPreviewView previewView;

    private TextView colorTitle;
    private ImageView colorIcon;
    private ImageView colorSelectButton;

    private View hueBarView;
    private View hueBarBackground;
    private View hueBarThumb;
    private View saturationBarView;
    private View saturationBarBackground;
    private View saturationThumb;
    private View valueBarView;
    private View valueBarBackground;
    private View valueThumb;
    private View alphaBarView;
    private View alphaCheckerView;
    private View alphaGradientView;
    private View alphaThumbView;

    /**
     * View last passed to selectSubColor, so the next selection can reset its tint and hide its
     * selection mark.
     */
    private View selectedSubColorView;

    /**
     * Reads the Integer color stored as the view's tag and sends it to the activity, then reopens
     * the bottom panel and sets the panel index to 0.
     */
    private View.OnClickListener swatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int color = (int) v.getTag();
            ((Editor3DActivity) getActivity()).setSelectedColor(color);
            ((Editor3DActivity) getActivity()).toggleBottomPanel(true);
            ((Editor3DActivity) getActivity()).setPanelIndex(0);
        }
    };
    /**
     * The tag is the current color written by updateColorIndicators. addRecentColorLimited is
     * called with a limit of 100, and its boolean result goes to applyPaletteChoice together with
     * the color.
     */
    private View.OnClickListener colorButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newColor = (int) v.getTag();
            if (getActivity() != null) {
                boolean added = ColorPalette.addRecentColorLimited(getContext(), newColor, 100);
                ((Editor3DActivity) getActivity()).applyPaletteChoice(added, newColor);
                ((Editor3DActivity) getActivity()).setSelectedColor(newColor);
                ((Editor3DActivity) getActivity()).toggleBottomPanel(true);
            }
        }
    };
    /**
     * Maps the tapped tab to page 0 (spectrum), 1 (sliders), 2 (palette) or 3 (skin). An unmatched
     * id leaves pageIndex as it was. The activity is told the index before selectTab shows and
     * refreshes the page.
     */
    private View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == ResourceIds.color_tab_spectrum) {
                pageIndex = 0;
            } else if (v.getId() == ResourceIds.color_tab_slider) {
                pageIndex = 1;
            } else if (v.getId() == ResourceIds.color_tab_palette) {
                pageIndex = 2;
            } else if (v.getId() == ResourceIds.color_tab_skin) {
                pageIndex = 3;
            }
            ((Editor3DActivity) getActivity()).setPanelIndex(pageIndex);
            selectTab(false);
        }
    };
    /**
     * Takes the tagged color as the new working color, rebuilds hsv and alpha from it, marks the
     * view as selected and stores the color. The activity receives the tag value as read, before
     * the opaque forcing.
     */
    private View.OnClickListener subColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.logDebug(DebugLog.callerTag(), "Sub Color selected " + v.getTag() + ", Page " + pageIndex);
            int newColor = (int) v.getTag();

            color = newColor;
            // OR-ing in 0xff000000 sets the alpha byte to 255 and keeps the RGB bytes, so
            // 0x40FF0000 becomes 0xFFFF0000.
            if (!supportAlpha) color = color | 0xff000000;
            alpha = Color.alpha(color);
            Color.colorToHSV(color, hsv);
            selectSubColor(v);

            ((Editor3DActivity) getActivity()).setSelectedColor(newColor);
            getArguments().putInt(ARG_CURRENT_COLOR, color);
        }
    };
    /**
     * Grid swatch handler. The working color is rebuilt from the tag before updatePaletteSelection
     * runs, so the stroke moves to the tapped swatch, and publishPaletteColor then reports the
     * same color.
     */
    private final View.OnClickListener gridSwatchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newColor = (Integer) v.getTag();

            color = newColor;

            if (!supportAlpha) {
                color = color | 0xff000000;
            }

            alpha = Color.alpha(color);
            Color.colorToHSV(color, hsv);

            getArguments().putInt(ARG_CURRENT_COLOR, color);

            updatePaletteSelection();
            publishPaletteColor();
        }
    };
    /**
     * Skin swatches carry their color as the tag of the outer FrameLayout built by
     * createSkinSwatch.
     */
    private View.OnClickListener skinSwatchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setColorFromSwatch((Integer) v.getTag());
        }
    };

    // HSV color combined with the separately stored alpha channel
    private int getCurrentColor() {
        // Shifts bind tighter than & and |, so this is (rgb & 0xffffff) | (alpha << 24). For pure
        // red with alpha 128: 0xFFFF0000 & 0xffffff = 0xFF0000, and 128 << 24 = 0x80000000, giving
        // 0x80FF0000.
        return Color.HSVToColor(hsv) & 0xffffff | alpha << 24;
    }

    /**
     * Redraws every child of the grid. Only the swatch equal to the working color gets the
     * contrast stroke: an exact ARGB match when alpha is supported, otherwise the
     * ColorPalette.isSameColor comparison.
     */
    private void updatePaletteSelection() {
        if (paletteContainer != null) {
            int baseColor = getCurrentColor();
            float density = getResources().getDisplayMetrics().density;
            int cornerRadius = Math.round(2f * density);
            int selectedStrokeWidth = Math.round(density * 1.5f);
            for (int i = 0; i < paletteContainer.getChildCount(); i++) {
                View swatch = paletteContainer.getChildAt(i);
                int newColor = (int) swatch.getTag();
                drawSwatch(swatch, newColor, cornerRadius, selectedStrokeWidth, supportAlpha ? newColor == baseColor : ColorPalette.isSameColor(newColor, baseColor));
            }
        }
    }

    private float getHue() {
        return hsv[0];
    }

    /**
     * The three extra alpha inputs exist only in the layout that has them, so each is null-checked
     * before it is shown or hidden.
     */
    private void updateAlphaFieldVisibility() {
        int visibility = supportAlpha ? View.VISIBLE : View.GONE;
        if (rgbAlphaInput != null) {
            rgbAlphaInput.setVisibility(visibility);
        }
        if (hsvAlphaInput != null) {
            hsvAlphaInput.setVisibility(visibility);
        }
        if (hexAlphaInput != null) {
            hexAlphaInput.setVisibility(visibility);
        }
    }

    private float getSaturation() {
        return hsv[1];
    }

    /**
     * Gives the same result whatever channelMode is: the hex row and extra stay hidden and only
     * the button that opens showHexDialog is shown.
     */
    private void updateHexFieldMode() {
        if (hexFieldRow != null) {
            hexFieldRow.setVisibility(View.GONE);
        }
        if (hexFieldExtra != null) {
            hexFieldExtra.setVisibility(View.GONE);
        }
        if (hexEditButton != null) {
            hexEditButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Together with getRowCount this gives 7 x 5 = 35 skin swatches per page on a tablet and 8 x 4
     * = 32 on a phone.
     */
    private int getColumnCount() {
        if (Application.isTablet(getContext())) {
            return 7;
        }
        return 8;
    }

    /**
     * Only swatches still held in swatchViews are redrawn, and destroyItem removes those of
     * discarded pages. A selected swatch gets a black 1.5dp stroke; the others get a faint 1dp
     * stroke, never thinner than one pixel.
     */
    private void updateSkinSwatchSelection() {
        int baseColor = getCurrentColor();
        float density = getResources().getDisplayMetrics().density;
        int cornerRadius = Math.round(8f * density);
        int selectedStrokeWidth = Math.round(1.5f * density);
        int strokeWidth = Math.max(1, Math.round(density * 1f));
        for (View swatch : swatchViews) {
            if (swatch != null) {
                int swatchColor = (Integer) swatch.getTag();
                boolean selected = supportAlpha ? swatchColor == baseColor : ColorPalette.isSameColor(swatchColor, baseColor);
                drawSkinSwatch(swatch, swatchColor, cornerRadius, selected ? selectedStrokeWidth : strokeWidth, selected);
            }
        }
    }

    private int getRowCount() {
        if (Application.isTablet(getContext())) {
            return 5;
        }
        return 4;
    }

    /**
     * With one dot or none the indicator is hidden by createPageDots, so nothing is repainted.
     */
    private void updatePageDots(int page) {
        if (dot_indicator != null && dot_indicator.getChildCount() > 1) {
            for (int i = 0; i < dot_indicator.getChildCount(); i++) {
                dot_indicator.getChildAt(i).setBackgroundResource(i == page ? DrawableResources.dot_active : DrawableResources.dot_inactive);
            }
        }
    }

    private int getPageItemCount() {
        return getColumnCount() * getRowCount();
    }

    /**
     * The skin tab can be tapped only while the activity's layer list has at least one entry.
     */
    private void updateSkinTabState() {
        if (tabSkin != null && getActivity() != null) {
            List layers = ((Editor3DActivity) getActivity()).getLayerList();
            tabSkin.setEnabled(layers != null && layers.size() > 0);
        }
    }

    private float getValue() {
        return hsv[2];
    }

    /**
     * Called when alpha support may have changed. It hides or shows the alpha rows and makes the
     * spectrum 94dp tall when the alpha bar is present or 112dp without it. When alpha is off it
     * also forces alpha and color to opaque.
     */
    private void updateSpectrumAlphaVisibility() {
        int visibility = supportAlpha ? View.VISIBLE : View.GONE;
        if (spectrumAlphaRow != null) {
            spectrumAlphaRow.setVisibility(visibility);
        }
        if (spectrumAlphaInputRow != null) {
            spectrumAlphaInputRow.setVisibility(visibility);
        }
        if (spectrumContainer != null) {
            ViewGroup.LayoutParams layoutParams = spectrumContainer.getLayoutParams();
            layoutParams.height = BitmapUtils.dpToPx(supportAlpha ? 94 : 112);
            spectrumContainer.setLayoutParams(layoutParams);
        }
        if (!supportAlpha) {
            alpha = 255;
            color |= 0xff000000;
        }
    }

    private boolean isLightColor(int selectedColor) {
        return ColorPalette.isLightColor(selectedColor);
    }

    /**
     * Created lazily and added to the activity's content frame, so it floats above the fragment.
     * Later calls only recolor and move it. It is not added when the content frame cannot be
     * found.
     */
    private void showPreview(int selectedColor, int x, int y) {
        if (getActivity() != null) {
            if (previewView == null) {
                ViewGroup content = getActivity().findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                // Turning off clipping on the content frame lets the preview draw past its
                // parent's bounds near the screen edges.
                content.setClipChildren(false);
                content.setClipToPadding(false);
                previewView = new ColorPreviewView(getContext());
                // tag lets a leftover preview be found again in hidePreview()
                previewView.setTag(Integer.valueOf(191919));
                // A hardware layer lets the preview move with each drag event without its content
                // being redrawn every time.
                previewView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ColorPreviewView.getPreviewWidthPx(),
                        ColorPreviewView.getPreviewHeightPx());
                previewView.setLayoutParams(params);
                content.addView(previewView);
            }
            previewView.setPreviewColor(selectedColor);
            previewView.showAt(x, y);
            previewShowing = true;
        }
    }

    /**
     * Loads only once: later calls keep the existing list until clearData sets it to null. A null
     * layer list yields an empty list, which later stops the pager from being built.
     */
    private void loadPaletteColors() {
        if (paletteColors == null) {
            List baseLayers = ((Editor3DActivity) getActivity()).getLayerList();
            paletteColors = new ArrayList<>();
            if (baseLayers != null) {
                paletteColors.addAll(baseLayers);
            }
        }
    }

    /**
     * Must run after the hue, saturation and value sliders have been found, because both branches
     * reset those bars' padding. With alpha off, the alpha bar is hidden and no touch listener is
     * attached.
     */
    private void initAlphaSlider() {
        alphaBarView = getView().findViewById(ResourceIds.alpha_bar_view);
        alphaCheckerView = getView().findViewById(ResourceIds.alpha_bar_checker);
        alphaGradientView = getView().findViewById(ResourceIds.alpha_bar_gradient);

        View targetAlpha = getView().findViewById(ResourceIds.alpha_bar_container);
        if (!supportAlpha) {
            if (targetAlpha != null)
                targetAlpha.setVisibility(View.GONE);
            if (hueBarView != null)
                hueBarView.setPadding(0, 0, 0, 0);
            if (saturationBarView != null)
                saturationBarView.setPadding(0, 0, 0, 0);
            if (valueBarView != null)
                valueBarView.setPadding(0, 0, 0, 0);
            updateAlphaFieldVisibility();
            return;
        }

        if (targetAlpha != null)
            targetAlpha.setVisibility(View.VISIBLE);
        if (hueBarView != null)
            hueBarView.setPadding(0, 0, 0, 0);
        if (saturationBarView != null)
            saturationBarView.setPadding(0, 0, 0, 0);
        if (valueBarView != null)
            valueBarView.setPadding(0, 0, 0, 0);
        if (alphaBarView != null)
            alphaBarView.setPadding(0, 0, 0, 0);
        updateAlphaFieldVisibility();

        // checkered background behind the alpha gradient
        Bitmap background = BitmapFactory.decodeResource(getResources(), DrawableResources.checkered_bg);
        // The 14dp corner radius matches the PaintDrawable gradients on the bars, so the checker
        // pattern lines up under the alpha gradient.
        alphaCheckerView.setBackground(new RoundedBitmapDrawable(background, BitmapUtils.dpToPx(14)));

        alphaThumbView = getView().findViewById(ResourceIds.bar_alpha_circle);

        updateAlphaGradient();

        // Touches anywhere on the bar set alpha from the x position and move the thumb without
        // waiting for a release.
        alphaBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // Other actions, such as cancel, return false and are not consumed.
                if (action != MotionEvent.ACTION_MOVE
                        && action != MotionEvent.ACTION_DOWN
                        && action != MotionEvent.ACTION_UP) {
                    return false;
                }

                float x = motionEvent.getX();

                if (x < 0) {
                    x = 0;
                }
                // Pulling x just below the width keeps it inside the bar, the same clamp the hue
                // bar uses.
                if (x > alphaBarView.getMeasuredWidth()) {
                    x = alphaBarView.getMeasuredWidth() - 0.001f;
                }

                // The value scales linearly: on a 200px bar, x = 100 gives 255 / 200 * 100 =
                // 127.5, which rounds to 128.
                setAlpha(Math.round(255f / alphaBarView.getMeasuredWidth() * x));

                syncThumbPosition(alphaBarView, alphaThumbView);

                // During a drag only the indicators and the activity's active color change.
                // Releasing stores the color in the arguments and sends it through
                // setSelectedColor.
                if (action == MotionEvent.ACTION_UP) {
                    refreshColorSliders();
                } else {
                    updateColorIndicators();
                }

                return true;
            }
        });
    }

    private void initHueSlider() {
        hueBarView = getView().findViewById(ResourceIds.hue_bar_view);
        hueBarBackground = getView().findViewById(ResourceIds.hue_bar_background);
        ShapeDrawable.ShaderFactory hueShader = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Seven stops at about sixths of the width trace hue 0, 60, 120, 180, 240, 300 and
                // back to 360, so the bar's colors match the x-to-hue mapping used by the touch
                // handler.
                return new LinearGradient(0, 0, hueBarView.getWidth(), 0,
                        new int[]{
                                Color.parseColor("#ff0000"),
                                Color.parseColor("#ffff00"),
                                Color.parseColor("#00ff00"),
                                Color.parseColor("#00ffff"),
                                Color.parseColor("#0000ff"),
                                Color.parseColor("#ff00ff"),
                                Color.parseColor("#ff0000"),
                        }, new float[]{0, 0.17f, 0.33f, 0.5f, 0.67f, 0.83f, 1}, Shader.TileMode.CLAMP);
            }
        };
        PaintDrawable hueBarPaint = new PaintDrawable();
        hueBarPaint.setShape(new RectShape());
        hueBarPaint.setCornerRadius(BitmapUtils.dpToPx(14));
        hueBarPaint.setShaderFactory(hueShader);
        hueBarBackground.setBackground(hueBarPaint);

        hueBarThumb = getView().findViewById(ResourceIds.bar_hue_circle);

        hueBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_MOVE
                        && action != MotionEvent.ACTION_DOWN
                        && action != MotionEvent.ACTION_UP) {
                    return false;
                }

                float x = motionEvent.getX();

                if (x < 0) {
                    x = 0;
                }
                if (x > hueBarView.getMeasuredWidth()) {
                    x = hueBarView.getMeasuredWidth() - 0.001f;
                }

                // Hue grows linearly with x: on a 300px bar, x = 150 gives 180 degrees. Because x
                // is clamped just below the width, 360 is reached only through float rounding, and
                // the next check maps it to 0.
                float hueChange = 360f / hueBarView.getMeasuredWidth() * x;
                if (hueChange == 360) {
                    hueChange = 0;
                }
                setHue(hueChange);

                syncThumbPosition(hueBarView, hueBarThumb);

                // The saturation bar always ends at the hue's fully saturated, full-brightness
                // color, whatever the current saturation and value are.
                float[] pureHueHsv = {hueChange, 1, 1};
                updateSaturationGradient(Color.HSVToColor(pureHueHsv));

                updateValueGradient();
                updateAlphaGradient();

                if (action == MotionEvent.ACTION_UP) {
                    refreshColorSliders();
                } else {
                    updateColorIndicators();
                }

                return true;
            }
        });
    }

    /**
     * The saturation gradient is painted once at setup from the current color and repainted by the
     * hue handler and applySliderColor.
     */
    private void initSaturationSlider() {
        saturationBarView = getView().findViewById(ResourceIds.saturation_bar_view);
        saturationBarBackground = getView().findViewById(ResourceIds.saturation_bar_background);
        saturationThumb = getView().findViewById(ResourceIds.bar_saturation_circle);
        updateSaturationGradient(Color.HSVToColor(hsv));

        saturationBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_MOVE
                        && action != MotionEvent.ACTION_DOWN
                        && action != MotionEvent.ACTION_UP) {
                    return false;
                }

                float x = motionEvent.getX();

                if (x < 0) {
                    x = 0;
                }
                if (x > saturationBarView.getMeasuredWidth()) {
                    // Unlike the hue bar, x may equal the full width here, so saturation can reach
                    // exactly 1.
                    x = saturationBarView.getMeasuredWidth();
                }

                // For a 250px bar, x = 50 gives saturation 0.2. The value gradient depends on
                // saturation and is rebuilt next.
                setSaturation(1f / saturationBarView.getMeasuredWidth() * x);

                syncThumbPosition(saturationBarView, saturationThumb);

                updateValueGradient();
                updateAlphaGradient();

                if (action == MotionEvent.ACTION_UP) {
                    refreshColorSliders();
                } else {
                    updateColorIndicators();
                }

                return true;
            }
        });
    }

    /**
     * Sets nothing up when the layout has no spectrum alpha bar, so spectrumAlphaBar stays null
     * and later calls skip it.
     */
    private void initSpectrumAlphaBar() {
        spectrumAlphaBar = getView().findViewById(ResourceIds.spectrum_alpha_bar);
        spectrumAlphaChecker = getView().findViewById(ResourceIds.spectrum_alpha_checker);
        spectrumAlphaGradient = getView().findViewById(ResourceIds.spectrum_alpha_gradient);
        spectrumAlphaThumb = getView().findViewById(ResourceIds.spectrum_alpha_circle);
        if (spectrumAlphaBar == null) {
            return;
        }

        Bitmap background = BitmapFactory.decodeResource(getResources(), DrawableResources.checkered_bg);
        spectrumAlphaChecker.setBackground(new RoundedBitmapDrawable(background, BitmapUtils.dpToPx(14)));
        updateSpectrumAlphaGradient();

        spectrumAlphaBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The bar may still be present while alpha is off; returning false leaves the
                // touch unconsumed and alpha unchanged.
                if (!supportAlpha) {
                    return false;
                }

                if (event.getAction() != MotionEvent.ACTION_MOVE
                        && event.getAction() != MotionEvent.ACTION_DOWN
                        && event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                float x = event.getX();

                if (x < 0) {
                    x = 0;
                }
                if (x > spectrumAlphaBar.getMeasuredWidth()) {
                    x = spectrumAlphaBar.getMeasuredWidth() - 0.001f;
                }

                // Same mapping as the slider page's alpha bar: 0 at the left edge and 255 at the
                // right.
                setAlpha(Math.round(255f / spectrumAlphaBar.getMeasuredWidth() * x));

                // positionThumb takes a 0..1 fraction, so alpha is divided by 255 here.
                positionThumb(spectrumAlphaBar, spectrumAlphaThumb, getAlpha() / 255f);

                // Every move, not only the release, stores the color and notifies the activity
                // through refreshSpectrumColor.
                refreshSpectrumColor();

                return true;
            }
        });
    }

    /**
     * Assumes the spectrum layout has a hue bar: unlike the alpha bar there is no null check
     * before attaching the listener.
     */
    private void initSpectrumHueBar() {
        spectrumHueBar = getView().findViewById(ResourceIds.spectrum_hue_bar);
        spectrumHueBackground = getView().findViewById(ResourceIds.spectrum_hue_background);
        spectrumHueThumb = getView().findViewById(ResourceIds.spectrum_hue_circle);
        updateSpectrumHueGradient();

        spectrumHueBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_MOVE
                        && event.getAction() != MotionEvent.ACTION_DOWN
                        && event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                float x = event.getX();

                if (x < 0) {
                    x = 0;
                }
                if (x > spectrumHueBar.getMeasuredWidth()) {
                    x = spectrumHueBar.getMeasuredWidth() - 0.001f;
                }

                // Same hue mapping as the slider page: a 360px bar gives one degree per pixel, and
                // 360 wraps to 0.
                float hueChange = 360f / spectrumHueBar.getMeasuredWidth() * x;
                if (hueChange == 360) {
                    hueChange = 0;
                }
                setHue(hueChange);

                // The spectrum square is told the new hue so its saturation/value plane is redrawn
                // for that hue.
                if (spectrumView != null) {
                    spectrumView.setHue(hueChange);
                }

                positionThumb(spectrumHueBar, spectrumHueThumb, getHue() / 360f);

                updateSpectrumAlphaGradient();
                refreshSpectrumColor();

                return true;
            }
        });
    }

    /**
     * Shares the stops of the slider page's hue bar. The shader is created in resize, so it
     * follows the bar's width at draw time.
     */
    private void updateSpectrumHueGradient() {
        if (spectrumHueBar != null && spectrumHueBackground != null) {
            ShapeDrawable.ShaderFactory hueShader = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, spectrumHueBar.getWidth(), 0,
                            new int[]{
                                    Color.parseColor("#ff0000"),
                                    Color.parseColor("#ffff00"),
                                    Color.parseColor("#00ff00"),
                                    Color.parseColor("#00ffff"),
                                    Color.parseColor("#0000ff"),
                                    Color.parseColor("#ff00ff"),
                                    Color.parseColor("#ff0000"),
                            }, new float[]{0, 0.17f, 0.33f, 0.5f, 0.67f, 0.83f, 1}, Shader.TileMode.CLAMP);
                }
            };

            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setCornerRadius(BitmapUtils.dpToPx(14));
            paint.setShaderFactory(hueShader);
            spectrumHueBackground.setBackground(paint);
        }
    }

    /**
     * The value gradient is built before the touch listener is attached, so the bar is painted
     * even before any touch.
     */
    private void initValueSlider() {
        valueBarView = getView().findViewById(ResourceIds.value_bar_view);
        valueBarBackground = getView().findViewById(ResourceIds.value_bar_background);
        valueThumb = getView().findViewById(ResourceIds.bar_value_circle);

        updateValueGradient();

        valueBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_MOVE
                        && action != MotionEvent.ACTION_DOWN
                        && action != MotionEvent.ACTION_UP) {
                    return false;
                }

                float x = motionEvent.getX();

                if (x < 0) {
                    x = 0;
                }
                if (x > valueBarView.getMeasuredWidth()) {
                    x = valueBarView.getMeasuredWidth();
                }

                // For a 400px bar, x = 100 gives value 0.25. The alpha gradient is rebuilt because
                // its solid end uses the current brightness.
                setValue(1f / valueBarView.getMeasuredWidth() * x);

                syncThumbPosition(valueBarView, valueThumb);

                updateAlphaGradient();

                if (action == MotionEvent.ACTION_UP) {
                    refreshColorSliders();
                } else {
                    updateColorIndicators();
                }

                return true;
            }
        });
    }

    /**
     * Finds all channel and hex fields, then wires the spinner only if it has no adapter yet, so
     * repeated calls do not replace the adapter or reset the selected mode.
     */
    private void initChannelControls() {
        colorSpinner = (Spinner) getView().findViewById(ResourceIds.channel_mode_spinner);
        hexFieldRow = getView().findViewById(ResourceIds.hex_field_row);
        hexFieldExtra = getView().findViewById(ResourceIds.hex_field_extra);
        hexEditButton = getView().findViewById(ResourceIds.hex_edit_button);
        rgbRedInput = (EditText) getView().findViewById(ResourceIds.input_red);
        rgbGreenInput = (EditText) getView().findViewById(ResourceIds.input_green);
        rgbBlueInput = (EditText) getView().findViewById(ResourceIds.input_blue);
        rgbAlphaInput = (EditText) getView().findViewById(ResourceIds.input_rgb_alpha);
        hsvHueInput = (EditText) getView().findViewById(ResourceIds.input_hue);
        hsvSaturationInput = (EditText) getView().findViewById(ResourceIds.input_saturation);
        hsvValueInput = (EditText) getView().findViewById(ResourceIds.input_value);
        hsvAlphaInput = (EditText) getView().findViewById(ResourceIds.input_hsv_alpha);
        hexInput = (EditText) getView().findViewById(ResourceIds.input_hex);
        hexAlphaInput = (EditText) getView().findViewById(ResourceIds.input_hex_alpha);

        if (colorSpinner != null && colorSpinner.getAdapter() == null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(viewContext, LayoutIds.color_modes, ResourceIds2.spinner_item);
            adapter.setDropDownViewResource(ResourceIds2.spinner_item);
            colorSpinner.setAdapter(adapter);
            final View spinnerAnchor = getView().findViewById(ResourceIds.channel_spinner_anchor);
            if (spinnerAnchor != null) {
                // Posting waits until the anchor has been laid out. A zero width is skipped, so
                // the dropdown keeps its default width.
                spinnerAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (colorSpinner != null && spinnerAnchor.getWidth() > 0) {
                            colorSpinner.setDropDownWidth(spinnerAnchor.getWidth());
                        }
                    }
                });
            }
            // Changing the mode switches the labels and rewrites the three channel fields in the
            // new units from the same working color.
            colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    channelMode = position;
                    updateHexFieldMode();
                    updateChannelLabels();
                    refreshInputFields();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // One runnable serves both the edit button and the hex field, so both open the same
        // dialog.
        final Runnable openHexDialog = new Runnable() {
            @Override
            public void run() {
                showHexDialog();
            }
        };
        if (hexEditButton != null) {
            hexEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHexDialog.run();
                }
            });
        }
        bindClickAction(hexInput, openHexDialog);
        updateHexFieldMode();
        updateAlphaFieldVisibility();
        refreshInputFields();
    }

    /**
     * Places a thumb at a 0..1 fraction of the bar, centered on that point. For a 300px bar at
     * left 0 with a 28px thumb, 0.5 gives 150 - 14 = 136. Nothing moves while the bar is
     * unmeasured.
     */
    private void positionThumb(View view, View thumb, float positionPercent) {
        if (view == null || thumb == null) {
            return;
        }

        int barWidth = view.getMeasuredWidth();
        if (barWidth <= 0) {
            return;
        }

        float adjusted = Math.max(0, Math.min(positionPercent, 1f)) * barWidth;

        RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) thumb
                .getLayoutParams();
        thumbParams.leftMargin = (int) (view.getLeft() + adjusted
                - Math.floor((float) thumb.getMeasuredWidth() / 2f));
        // Keeps the thumb fully inside the bar: the margin is limited to 0 .. barWidth -
        // thumbWidth, so on a 300px bar with a 28px thumb a fraction of 1 gives 272, not 286.
        if (thumbParams.leftMargin < 0) {
            thumbParams.leftMargin = 0;
        } else if (thumbParams.leftMargin > view.getMeasuredWidth()
                - thumb.getMeasuredWidth()) {
            thumbParams.leftMargin = view.getMeasuredWidth()
                    - thumb.getMeasuredWidth();
        }

        thumb.setLayoutParams(thumbParams);
    }

    /**
     * Swatches are not built here. buildPaletteWhenLaidOut waits for the container's size, because
     * swatch sizes are derived from it.
     */
    private void initPaletteContainer() {
        paletteContainer = (FrameLayout) getView().findViewById(ResourceIds.rainbow_container);
        paletteBuilt = false;
        // Clipping to the outline keeps swatches that overflow the rounded container from drawing
        // past its corners.
        paletteContainer.setClipToOutline(true);
        paletteContainer.setClipToPadding(true);
        buildPaletteWhenLaidOut();
    }

    /**
     * First build of the slider page. hsv and alpha are rebuilt from color before the sliders read
     * them for gradients and thumb positions.
     */
    private void initSliderPage() {
        if (!supportAlpha) {
            color |= 0xff000000;
        }

        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);

        colorIcon = (ImageView) getView().findViewById(ResourceIds.color_icon);
        colorTitle = (TextView) getView().findViewById(ResourceIds.color_title);
        Bitmap background = BitmapFactory.decodeResource(getResources(), DrawableResources.checkered_bg);
        // The preview area gets a larger 37dp corner radius on its checker background than the
        // 14dp of the bars.
        getView().findViewById(ResourceIds.new_color).setBackground(new RoundedBitmapDrawable(background, BitmapUtils.dpToPx(37)));
        colorSelectButton = (ImageView) getView().findViewById(ResourceIds.btn_color_select);
        colorSelectButton.setOnClickListener(colorButtonListener);

        // Order matters: initAlphaSlider resets the padding of the hue, saturation and value bars,
        // so those must be found first, and the channel controls read the fields that
        // initSliderInputs has found.
        initHueSlider();
        initSaturationSlider();
        initValueSlider();
        initAlphaSlider();
        initSliderInputs();
        initChannelControls();

        // Thumbs can only be placed once the bars have measured widths, so placement waits for the
        // first layout pass and the listener then removes itself so it runs once.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                syncThumbPosition(hueBarView, hueBarThumb);
                syncThumbPosition(saturationBarView, saturationThumb);
                syncThumbPosition(valueBarView, valueThumb);
                if (supportAlpha) syncThumbPosition(alphaBarView, alphaThumbView);

                refreshColorSliders();

                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                colorTitle.setVisibility(View.INVISIBLE);

                DebugLog.logDebug(DebugLog.callerTag(), "Color Picker.... refresh...");
            }
        });
    }

    /**
     * Only the arguments bundle is filled here. onCreate copies the values into fields.
     */
    public static ColorPickerFragment newInstance(int defaultColor, boolean supportAlpha, int pageIndex, int toolBarHeight) {
        ColorPickerFragment fragment = new ColorPickerFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_COLOR, defaultColor);
        args.putBoolean(ARG_SUPPORT_ALPHA, supportAlpha);
        args.putInt(ARG_PREVIOUS_PAGE, pageIndex);
        args.putInt(ARG_TOOL_HEIGHT, toolBarHeight);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the pager only when the layer list gives at least one color. With no colors
     * pagerInitialized stays false, so a later call tries again. The final refreshSkinPage is
     * reached with the flag already set, so it does not recurse back here.
     */
    private void initSkinPage() {
        if (pagerInitialized) {
            refreshSkinPage();
            return;
        }
        loadPaletteColors();
        if (paletteColors != null && !paletteColors.isEmpty()) {
            pager = (ViewPager) getView().findViewById(ResourceIds.skin_pager);
            dot_indicator = (LinearLayout) getView().findViewById(ResourceIds.skin_page_dots);
            pager_container = (FrameLayout) getView().findViewById(ResourceIds.skin_pager_container);
            adjustSkinPageForTablet();
            if (pager_container != null) {
                pager_container.setClipToOutline(true);
            }
            if (pager_container != null) {
                pager_container.setClipToPadding(true);
            }
            setupPager();
            pagerInitialized = true;
            refreshSkinPage();
        }
    }

    /**
     * Unlike the other swatch handlers, the stored color and the one sent to the activity are the
     * opaque-forced working color.
     */
    private void setColorFromSwatch(int newColor) {
        color = newColor;
        if (!supportAlpha) {
            color = newColor | 0xff000000;
        }
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        getArguments().putInt(ARG_CURRENT_COLOR, color);
        updateSkinSwatchSelection();
        storeColorArgument();
    }

    /**
     * Each field opens a number dialog whose title and maximum follow the current channel mode at
     * tap time, not at setup.
     */
    private void initSliderInputs() {
        channelLabelA = (TextView) getView().findViewById(ResourceIds.channel_label_a);
        channelLabelB = (TextView) getView().findViewById(ResourceIds.channel_label_b);
        channelLabelC = (TextView) getView().findViewById(ResourceIds.channel_label_c);
        alphaLabel = (TextView) getView().findViewById(ResourceIds.alpha_label);
        channelAInput = (EditText) getView().findViewById(ResourceIds.input_channel_a);
        channelBInput = (EditText) getView().findViewById(ResourceIds.input_channel_b);
        channelCInput = (EditText) getView().findViewById(ResourceIds.input_channel_c);
        alphaInput = (EditText) getView().findViewById(ResourceIds.input_alpha);

        bindClickAction(channelAInput, new Runnable() {
            @Override
            public void run() {
                showNumberEditDialog(getChannelLabelRes(0), channelAInput, getChannelMax(0), new Runnable() {
                    @Override
                    public void run() {
                        applyChannelInput(0, true);
                    }
                });
            }
        });
        bindClickAction(channelBInput, new Runnable() {
            @Override
            public void run() {
                showNumberEditDialog(getChannelLabelRes(1), channelBInput, getChannelMax(1), new Runnable() {
                    @Override
                    public void run() {
                        applyChannelInput(1, true);
                    }
                });
            }
        });
        bindClickAction(channelCInput, new Runnable() {
            @Override
            public void run() {
                showNumberEditDialog(getChannelLabelRes(2), channelCInput, getChannelMax(2), new Runnable() {
                    @Override
                    public void run() {
                        applyChannelInput(2, true);
                    }
                });
            }
        });
        bindClickAction(alphaInput, new Runnable() {
            @Override
            public void run() {
                // Opacity is entered as a percentage, 0..100, and converted to 0..255 by
                // applyAlphaEdit.
                showNumberEditDialog(StringResources.opacity, alphaInput, 100, new Runnable() {
                    @Override
                    public void run() {
                        applyAlphaEdit(alphaInput, true);
                    }
                });
            }
        });

        updateChannelLabels();
    }

    /**
     * Returns null for a missing field, empty text or text that is not an integer, so callers can
     * restore the fields. Numbers out of range are clamped: "300" with max 255 gives 255 and "-5"
     * with min 0 gives 0.
     */
    private Integer parseBoundedInt(EditText target, int min, int max) {
        if (target == null) {
            return null;
        }

        String raw = target.getText() != null ? target.getText().toString().trim() : "";
        if (raw.isEmpty()) {
            return null;
        }

        try {
            int value = Integer.parseInt(raw);
            if (value < min) {
                value = min;
            }
            if (value > max) {
                value = max;
            }
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Re-runnable setup of the spectrum page. The color listener is attached on every call, while
     * the bars and inputs are wired only once per view. hsv and alpha are rebuilt from color first
     * so the spectrum shows the stored color.
     */
    private void initSpectrumPage() {
        if (getView() == null) {
            return;
        }
        if (!supportAlpha) {
            color |= 0xff000000;
        }
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);

        spectrumContainer = getView().findViewById(ResourceIds.spectrum_container);
        spectrumAlphaRow = getView().findViewById(ResourceIds.spectrum_alpha_row);
        spectrumAlphaInputRow = getView().findViewById(ResourceIds.spectrum_alpha_input_row);
        spectrumView = (SpectrumView) getView().findViewById(ResourceIds.spectrum_view);
        spectrumHexInput = (EditText) getView().findViewById(ResourceIds.spectrum_input_hex);
        spectrumRedInput = (EditText) getView().findViewById(ResourceIds.spectrum_input_red);
        spectrumGreenInput = (EditText) getView().findViewById(ResourceIds.spectrum_input_green);
        spectrumBlueInput = (EditText) getView().findViewById(ResourceIds.spectrum_input_blue);
        spectrumAlphaInput = (EditText) getView().findViewById(ResourceIds.spectrum_input_alpha);
        updateSpectrumAlphaVisibility();

        if (spectrumView != null) {
            // The spectrum reports saturation and value with the touch position in view
            // coordinates, which showPreview uses to place the preview.
            spectrumView.setListener(new SpectrumView.ColorChangeListener() {
                @Override
                public void onColorChanged(float saturation, float value, boolean finished, int x, int y) {
                    setSaturation(saturation);
                    setValue(value);
                    // On release the preview goes away, and the color is stored and sent through
                    // setSelectedColor. The alpha gradient follows the new color.
                    if (finished) {
                        hidePreview();
                        refreshSpectrumColor();
                        updateSpectrumAlphaGradient();
                        return;
                    }
                    // While the finger moves only the activity's active color and the floating
                    // preview update; nothing is stored yet.
                    if (getActivity() instanceof Editor3DActivity) {
                        ((Editor3DActivity) getActivity()).setActiveColor(getCurrentColor());
                    }
                    showPreview(getCurrentColor(), x, y);
                }
            });
        }

        if (!spectrumInitialized) {
            initSpectrumHueBar();
            initSpectrumAlphaBar();
            initSpectrumInputs();
            spectrumInitialized = true;
        }

        // Bars cannot be positioned before they have widths, so updateSpectrumBars waits for the
        // first layout pass and then removes its listener.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateSpectrumBars();
                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        refreshSpectrumPage();
    }

    /**
     * Draws from fully transparent at the left to the current color made opaque at the right, over
     * the checker view behind it. Nothing is drawn when alpha is off.
     */
    private void updateAlphaGradient() {
        if (!supportAlpha) return;

        final int solidColor = getCurrentColor() | 0xff000000;

        ShapeDrawable.ShaderFactory shader = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, valueBarView.getMeasuredWidth(), 0,
                        0, solidColor, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setCornerRadius(BitmapUtils.dpToPx(14));
        paint.setShaderFactory(shader);
        alphaGradientView.setBackground(paint);
    }

    /**
     * The hex field opens a text dialog; each RGB field opens a 0..255 number dialog, and the
     * opacity field a 0..100 one. Any RGB field re-reads all three.
     */
    private void initSpectrumInputs() {
        bindClickAction(spectrumHexInput, new Runnable() {
            @Override
            public void run() {
                showSpectrumHexDialog();
            }
        });
        bindClickAction(spectrumRedInput, new Runnable() {
            @Override
            public void run() {
                showNumberEditDialog(StringResources.red, spectrumRedInput, 255, new Runnable() {
                    @Override
                    public void run() {
                        applySpectrumRgbInput(true);
                    }
                });
            }
        });
        bindClickAction(spectrumGreenInput, new Runnable() {
            @Override
            public void run() {
                showNumberEditDialog(StringResources.green, spectrumGreenInput, 255, new Runnable() {
                    @Override
                    public void run() {
                        applySpectrumRgbInput(true);
                    }
                });
            }
        });
        bindClickAction(spectrumBlueInput, new Runnable() {
            @Override
            public void run() {
                showNumberEditDialog(StringResources.blue, spectrumBlueInput, 255, new Runnable() {
                    @Override
                    public void run() {
                        applySpectrumRgbInput(true);
                    }
                });
            }
        });
        bindClickAction(spectrumAlphaInput, new Runnable() {
            @Override
            public void run() {
                showNumberEditDialog(StringResources.opacity, spectrumAlphaInput, 100, new Runnable() {
                    @Override
                    public void run() {
                        applySpectrumAlphaEdit(spectrumAlphaInput, true);
                    }
                });
            }
        });
    }

    /**
     * A first call only creates the container, which builds the grid after layout. Later calls
     * snapshot the working color into color and hsv, then either wait for the grid or only move
     * the selection.
     */
    private void refreshPalettePage() {
        if (paletteContainer == null) {
            initPaletteContainer();
            return;
        }

        // color is rebuilt from hsv and alpha here instead of the reverse, so an edit made on
        // another page carries over.
        color = getCurrentColor();
        if (!supportAlpha) {
            color |= 0xff000000;
        }

        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);

        if (!paletteBuilt) {
            buildPaletteWhenLaidOut();
            return;
        }
        updatePaletteSelection();
    }

    /**
     * Assumes all four tab views exist in the layout; each shares tabListener, which tells them
     * apart by id.
     */
    private void initTabs() {
        tabSpectrum = getView().findViewById(ResourceIds.color_tab_spectrum);
        tabSlider = getView().findViewById(ResourceIds.color_tab_slider);
        tabPalette = getView().findViewById(ResourceIds.color_tab_palette);
        tabSkin = getView().findViewById(ResourceIds.color_tab_skin);
        tabSpectrum.setOnClickListener(tabListener);
        tabSlider.setOnClickListener(tabListener);
        tabPalette.setOnClickListener(tabListener);
        tabSkin.setOnClickListener(tabListener);

        View headerToggle = getView().findViewById(ResourceIds.color_panel_toggle);
        if (headerToggle != null) {
            headerToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof Editor3DActivity) {
                        ((Editor3DActivity) getActivity()).toggleBottomPanel(true);
                    }
                }
            });
        }
        // On tablets the top padding is set to 8dp; the other sides keep their inflated values.
        if (Application.isTablet(getContext()) && getView() != null) {
            getView().setPadding(getView().getPaddingLeft(), BitmapUtils.dpToPx(8), getView().getPaddingRight(), getView().getPaddingBottom());
        }

        // An argument page outside 0..3 falls back to the spectrum page.
        if (pageIndex < 0 || pageIndex > 3) {
            pageIndex = 0;
        }
    }

    /**
     * Re-runs the four slider init methods instead of only redrawing them, so the gradients, touch
     * listeners and alpha bar visibility all follow the current color and supportAlpha. The bars
     * must already be measured for the thumbs to land correctly.
     */
    private void refreshSliderPage() {
        if (!supportAlpha) {
            color |= 0xff000000;
        }

        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);

        initHueSlider();
        initSaturationSlider();
        initValueSlider();
        initAlphaSlider();

        syncThumbPosition(hueBarView, hueBarThumb);
        syncThumbPosition(saturationBarView, saturationThumb);
        syncThumbPosition(valueBarView, valueThumb);
        if (supportAlpha) syncThumbPosition(alphaBarView, alphaThumbView);

        refreshColorSliders();
    }

    /**
     * Runs the first selectTab, which builds the starting page, before deciding whether the skin
     * tab is enabled.
     */
    private void initTabsAndState() {
        initTabs();
        selectTab(true);
        List mainLayerList = ((Editor3DActivity) getActivity()).getLayerList();
        tabSkin.setEnabled(mainLayerList != null && mainLayerList.size() > 0);
        DebugLog.logDebug(DebugLog.callerTag(), "Enable...ImageColor Btn init.."
                + (tabSkin != null ? String.valueOf(tabSkin.isEnabled()) : "null") + " :: " + mainLayerList);
    }

    /**
     * Shared last step of every slider-page field edit. It rebuilds all three gradients, moves
     * every thumb to the edited value, then stores and reports the color. notifyActivity adds one
     * more setSelectedColor call after refreshColorSliders.
     */
    private void applySliderColor(boolean notifyActivity) {
        updateSaturationGradient(Color.HSVToColor(new float[]{getHue(), 1f, 1f}));
        updateValueGradient();
        updateAlphaGradient();

        if (hueBarView != null && hueBarThumb != null)
            syncThumbPosition(hueBarView, hueBarThumb);
        if (saturationBarView != null && saturationThumb != null)
            syncThumbPosition(saturationBarView, saturationThumb);
        if (valueBarView != null && valueThumb != null)
            syncThumbPosition(valueBarView, valueThumb);
        if (supportAlpha && alphaBarView != null && alphaThumbView != null)
            syncThumbPosition(alphaBarView, alphaThumbView);

        refreshColorSliders();
        if (notifyActivity && getActivity() instanceof Editor3DActivity) {
            ((Editor3DActivity) getActivity()).setSelectedColor(getCurrentColor());
        }
    }

    /**
     * The saturation bar fades from white at zero saturation to the given fully saturated color.
     */
    private void updateSaturationGradient(final int solidColor) {
        ShapeDrawable.ShaderFactory shader = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // -1 is 0xFFFFFFFF, opaque white.
                return new LinearGradient(0, 0, saturationBarView.getMeasuredWidth(),
                        0, -1, solidColor, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setCornerRadius(BitmapUtils.dpToPx(14));
        paint.setShaderFactory(shader);
        saturationBarBackground.setBackground(paint);
    }

    /**
     * Ignores opacity edits when alpha is off. An unreadable entry restores the fields from the
     * current color.
     */
    private void applyAlphaEdit(EditText field, boolean syncShader) {
        if (!supportAlpha) {
            return;
        }

        Integer percent = parseBoundedInt(field, 0, 100);
        if (percent == null) {
            refreshInputFields();
            return;
        }

        // Percent maps to 0..255 with rounding: 50 gives 127.5, which rounds to 128, and 100 gives
        // 255.
        setAlpha(Math.round(percent / 100f * 255f));
        applySliderColor(syncShader);
    }

    /**
     * Loads the layer colors first so a pager that could not be built earlier gets another chance.
     * If it is built, only the selection stroke moves to the working color.
     */
    private void refreshSkinPage() {
        loadPaletteColors();
        if (!pagerInitialized) {
            initSkinPage();
            return;
        }
        color = getCurrentColor();
        if (!supportAlpha) {
            color |= 0xff000000;
        }
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        updateSkinSwatchSelection();
    }

    /**
     * Runs right after the grid is first built, so the swatch matching the working color is
     * stroked without waiting for another refresh.
     */
    private void refreshPaletteSelection() {
        if (paletteBuilt && paletteContainer != null) {
            color = getCurrentColor();
            if (!supportAlpha) {
                color |= 0xff000000;
            }
            alpha = Color.alpha(color);
            Color.colorToHSV(color, hsv);
            updatePaletteSelection();
        }
    }

    /**
     * Unlike the slider page, this reads the working color from color, so it shows the last stored
     * color rather than any unsaved hsv edits.
     */
    private void refreshSpectrumPage() {
        if (getView() != null && spectrumView != null) {
            if (!supportAlpha) {
                color |= 0xff000000;
            }
            alpha = Color.alpha(color);
            Color.colorToHSV(color, hsv);
            spectrumView.setHue(getHue());
            spectrumView.setSaturationAndValue(getSaturation(), getValue());
            updateSpectrumBars();
            refreshSpectrumInputs();
        }
    }

    /**
     * Reads the slider page's hex field. A leading # is added when missing, and anything shorter
     * than "#RRGGBB" is rejected and the fields are restored.
     */
    private void applyHexInput(boolean syncShader) {
        if (hexInput == null) {
            return;
        }

        String input = hexInput.getText() != null ? hexInput.getText().toString().trim() : "";
        if (!input.startsWith("#")) {
            input = "#" + input;
        }

        // "#FF880" has six characters and is rejected here; "#FF8800" passes on to parsing.
        if (input.length() < 7) {
            refreshInputFields();
            return;
        }

        try {
            // Color.parseColor reads "#RRGGBB" as opaque or "#AARRGGBB" with its own alpha, and
            // throws IllegalArgumentException for other forms, caught below. Only the RGB part
            // reaches hsv, because alpha is taken separately.
            int parsedColor = Color.parseColor(input.toUpperCase());
            int newAlpha = alpha;
            // Alpha comes from the hex alpha field when it holds a number, otherwise the current
            // alpha is kept. Without alpha support it is always 255.
            if (supportAlpha) {
                Integer alphaPercent = parseBoundedInt(hexAlphaInput, 0, 100);
                if (alphaPercent != null) {
                    newAlpha = Math.round(alphaPercent / 100f * 255f);
                }
            } else {
                newAlpha = 255;
            }
            Color.colorToHSV(parsedColor, hsv);
            setAlpha(newAlpha);
            applySliderColor(syncShader);
        } catch (IllegalArgumentException e) {
            refreshInputFields();
        }
    }

    /**
     * The spectrum page's counterpart of applySliderColor: it moves the spectrum, bars and fields
     * to the working color, then stores and reports it.
     */
    private void applySpectrumColor(boolean notifyActivity) {
        if (spectrumView != null) {
            spectrumView.setHue(getHue());
            spectrumView.setSaturationAndValue(getSaturation(), getValue());
        }
        updateSpectrumBars();
        refreshSpectrumColor();
        if (notifyActivity && getActivity() instanceof Editor3DActivity) {
            ((Editor3DActivity) getActivity()).setSelectedColor(getCurrentColor());
        }
    }

    /**
     * Hue is accepted as 0..360 degrees, with 360 stored as 0 so it matches the bar's mapping.
     */
    private void applyHueEdit(EditText field, boolean syncShader) {
        Integer hue = parseBoundedInt(field, 0, 360);
        if (hue == null) {
            refreshInputFields();
            return;
        }

        setHue(hue == 360 ? 0 : hue);
        applySliderColor(syncShader);
    }

    /**
     * Same transparent-to-opaque fade as the slider page's alpha bar, sized to the spectrum alpha
     * bar. Skipped when alpha is off or the layout has no such bar.
     */
    private void updateSpectrumAlphaGradient() {
        if (supportAlpha && spectrumAlphaGradient != null) {
            final int solidColor = Color.HSVToColor(hsv) | 0xff000000;

            ShapeDrawable.ShaderFactory shader = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(0, 0, spectrumAlphaBar.getMeasuredWidth(),
                            0, 0, solidColor, Shader.TileMode.CLAMP);
                }
            };

            PaintDrawable alphaGradient = new PaintDrawable();
            alphaGradient.setShape(new RectShape());
            alphaGradient.setCornerRadius(BitmapUtils.dpToPx(14));
            alphaGradient.setShaderFactory(shader);
            spectrumAlphaGradient.setBackground(alphaGradient);
        }
    }

    /**
     * Grid swatches are flat rectangles with small corners. The selected one gets a stroke in
     * ColorPalette.getContrastOverlay's color for its own fill.
     */
    private void drawSwatch(View swatch, int newColor, int cornerRadius, int selectedStrokeWidth, boolean isSelected) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(newColor);
        shape.setCornerRadius(cornerRadius);
        if (isSelected) {
            shape.setStroke(selectedStrokeWidth, ColorPalette.getContrastOverlay(newColor));
        }
        swatch.setBackground(shape);
    }

    /**
     * Hue maps to 0..1 as hue / 360 and alpha as alpha / 255. The alpha thumb is placed only when
     * alpha is on.
     */
    private void updateSpectrumBars() {
        updateSpectrumHueGradient();
        updateSpectrumAlphaGradient();
        if (spectrumHueBar != null && spectrumHueThumb != null) {
            positionThumb(spectrumHueBar, spectrumHueThumb, getHue() / 360f);
        }
        if (supportAlpha && spectrumAlphaBar != null && spectrumAlphaThumb != null) {
            positionThumb(spectrumAlphaBar, spectrumAlphaThumb, getAlpha() / 255f);
        }
    }

    /**
     * Refreshes everything that shows the color during a slider drag without storing it. The
     * select button's tag is set here because colorButtonListener reads the color from it.
     */
    private void updateColorIndicators() {
        final int selectedColor = getCurrentColor();

        if (colorSelectButton != null && colorSelectButton.getBackground() != null) {
            colorSelectButton.getBackground().setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
            // The tint is applied as an opaque color, and the background's alpha then shows the
            // chosen transparency: alpha 128 draws the button at about half opacity.
            colorSelectButton.getBackground().setAlpha(alpha);
            colorSelectButton.setTag(selectedColor);
        }

        // Light colors get dark title text and icon tint, and dark colors get white, so both stay
        // readable on the new color.
        boolean light = isLightColor(selectedColor);
        int letterColor = light ? ResourceIds3.text_dark : ResourceIds3.white;
        int colorButtonColor = light ? ResourceIds3.icon_dark : ResourceIds3.white;

        if (colorTitle != null)
            colorTitle.setTextColor(ContextCompat.getColor(getContext(), letterColor));

        if (colorIcon != null)
            colorIcon.setColorFilter(ContextCompat.getColor(getContext(), colorButtonColor), PorterDuff.Mode.SRC_ATOP);

        refreshInputFields();

        if (getActivity() instanceof Editor3DActivity) {
            ((Editor3DActivity) getActivity()).setActiveColor(selectedColor);
        }
    }

    /**
     * One-shot re-sync after the layout changes, used by configure once alpha support has changed
     * the bar layout. invalidate requests a redraw so the pass runs.
     */
    private void listenForLayout() {
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                syncThumbPosition(hueBarView, hueBarThumb);
                syncThumbPosition(saturationBarView, saturationThumb);
                syncThumbPosition(valueBarView, valueThumb);
                if (supportAlpha) syncThumbPosition(alphaBarView, alphaThumbView);

                refreshColorSliders();

                if (pageIndex == 0) {
                    refreshSpectrumPage();
                }

                getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (colorTitle != null)
                    colorTitle.setVisibility(View.INVISIBLE);

                DebugLog.logDebug(DebugLog.callerTag(), "Color Picker.... refresh...");
            }
        });
        getView().invalidate();
    }

    /**
     * Saturation is entered as 0..100 percent; 40 becomes 0.4 in hsv.
     */
    private void applySaturationEdit(EditText field, boolean syncShader) {
        Integer saturation = parseBoundedInt(field, 0, 100);
        if (saturation == null) {
            refreshInputFields();
            return;
        }

        setSaturation(saturation / 100f);
        applySliderColor(syncShader);
    }

    /**
     * The value bar runs from black to the current hue and saturation at full brightness. A copy
     * is made so the working hsv keeps its own value.
     */
    private void updateValueGradient() {
        float[] fullValueHsv = new float[hsv.length];
        for (int i = 0; i < hsv.length; i++) {
            fullValueHsv[i] = hsv[i];
        }

        fullValueHsv[2] = 1;

        final int solidColor = Color.HSVToColor(fullValueHsv);

        ShapeDrawable.ShaderFactory shader = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, valueBarView.getMeasuredWidth(),
                        0, 0xff000000, solidColor, Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setCornerRadius(BitmapUtils.dpToPx(14));
        paint.setShaderFactory(shader);

        valueBarBackground.setBackground(paint);
    }

    /**
     * In RGB mode all three fields are re-read whichever one was edited, and one unreadable field
     * cancels the edit. In HSV mode only the edited channel changes.
     */
    private void applyChannelInput(int channel, boolean syncShader) {
        if (channelMode == 1) {
            EditText[] inputs = new EditText[]{channelAInput, channelBInput, channelCInput};
            Integer red = parseBoundedInt(inputs[0], 0, 255);
            Integer green = parseBoundedInt(inputs[1], 0, 255);
            Integer blue = parseBoundedInt(inputs[2], 0, 255);
            if (red == null || green == null || blue == null) {
                refreshInputFields();
                return;
            }

            // RGB fields carry no alpha, so the current alpha is kept, or 255 when alpha is off.
            int newAlpha = supportAlpha ? alpha : 255;
            Color.colorToHSV(Color.argb(newAlpha, red, green, blue), hsv);
            setAlpha(newAlpha);
            applySliderColor(syncShader);
            return;
        }

        // Channel 0 is hue, 1 saturation and any other value brightness, matching
        // getChannelLabelRes.
        if (channel == 0) {
            applyHueEdit(channelAInput, syncShader);
        } else if (channel == 1) {
            applySaturationEdit(channelBInput, syncShader);
        } else {
            applyValueEdit(channelCInput, syncShader);
        }
    }

    /**
     * Removes the preview whether or not this fragment still holds it. Without a reference it
     * looks for a leftover view carrying the preview's tag in the content frame.
     */
    private void hidePreview() {
        if (previewView != null) {
            ViewGroup parent = (ViewGroup) previewView.getParent();
            if (parent != null) {
                parent.removeView(previewView);
            }
            previewView = null;
        } else if (getActivity() != null) {
            ViewGroup content = getActivity().findViewById(android.R.id.content);
            if (content != null) {
                // findViewWithTag compares tags with equals, so the autoboxed Integer matches the
                // Integer.valueOf tag set in showPreview.
                View stalePreview = content.findViewWithTag(191919);
                if (stalePreview != null) {
                    content.removeView(stalePreview);
                }
            }
        }
        previewShowing = false;
    }

    /**
     * Only the child tagged "swatch" is painted, so a checker underlay added by createSkinSwatch
     * stays visible through translucent colors. The unselected stroke is black at alpha 13 of 255,
     * a faint outline.
     */
    private void drawSkinSwatch(View container, int newColor, int cornerRadius, int strokeWidth, boolean isSelected) {
        View swatch = container.findViewWithTag("swatch");
        if (swatch == null) {
            return;
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(newColor);
        shape.setCornerRadius(cornerRadius);
        if (isSelected) {
            shape.setStroke(strokeWidth, Color.BLACK);
        } else {
            shape.setStroke(strokeWidth, Color.argb(13, 0, 0, 0));
        }
        swatch.setBackground(shape);
    }

    /**
     * Resets the skin pager so the next initSkinPage reloads colors from the layer list and builds
     * new pages and dots.
     */
    private void clearData() {
        pagerInitialized = false;
        paletteColors = null;
        swatchViews.clear();
        if (dot_indicator != null) {
            dot_indicator.removeAllViews();
            dot_indicator.setVisibility(View.GONE);
        }
        if (pager != null) {
            pager.setAdapter(null);
        }
    }

    /**
     * On tablets the skin page gets 12dp side padding and the pager container loses its side
     * margins. The margins change only when its layout params support them.
     */
    private void adjustSkinPageForTablet() {
        if (Application.isTablet(getContext()) && getView() != null) {
            View skinPage = getView().findViewById(ResourceIds.skin_page);
            if (skinPage != null) {
                int padding = BitmapUtils.dpToPx(12);
                skinPage.setPadding(padding, skinPage.getPaddingTop(), padding, skinPage.getPaddingBottom());
            }
            if (pager_container != null && pager_container.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pager_container.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                pager_container.setLayoutParams(layoutParams);
            }
        }
    }

    private void setAlpha(int value) {
        alpha = value;
    }

    /**
     * Opacity edit for the spectrum page: 0..100 percent, converted to 0..255, then the whole
     * spectrum page is refreshed.
     */
    private void applySpectrumAlphaEdit(EditText field, boolean updateRgbInput) {
        if (!supportAlpha) {
            return;
        }

        Integer percent = parseBoundedInt(field, 0, 100);
        if (percent == null) {
            refreshSpectrumInputs();
            return;
        }

        setAlpha(Math.round(percent / 100f * 255f));
        applySpectrumColor(updateRgbInput);
    }

    private float getAlpha() {
        return alpha;
    }

    /**
     * Same prefix and length rules as applyHexInput. Only the parsed RGB is used: "#80FF0000"
     * parses, but its 0x80 alpha is replaced by the current alpha.
     */
    private void applySpectrumHexInput(boolean syncShader) {
        if (spectrumHexInput == null) {
            return;
        }

        String input = spectrumHexInput.getText() != null ? spectrumHexInput.getText().toString().trim() : "";
        if (!input.startsWith("#")) {
            input = "#" + input;
        }

        if (input.length() < 7) {
            refreshSpectrumInputs();
            return;
        }

        try {
            int parsedColor = Color.parseColor(input.toUpperCase());
            int newAlpha = supportAlpha ? alpha : 255;
            // Rebuilding the color with newAlpha keeps the spectrum's alpha independent of the hex
            // text; only red, green and blue reach hsv.
            Color.colorToHSV(Color.argb(newAlpha, Color.red(parsedColor), Color.green(parsedColor), Color.blue(parsedColor)), hsv);
            setAlpha(newAlpha);
            applySpectrumColor(syncShader);
        } catch (IllegalArgumentException e) {
            refreshSpectrumInputs();
        }
    }

    /**
     * Skips setText when the text already matches, so an unchanged field is not rewritten and its
     * cursor stays put.
     */
    private void setTextIfChanged(EditText target, String text) {
        if (target != null && !text.contentEquals(target.getText())) {
            target.setText(text);
        }
    }

    /**
     * All three RGB fields must parse; one empty field restores them all from the working color
     * instead of applying part of the edit.
     */
    private void applySpectrumRgbInput(boolean syncShader) {
        Integer red = parseBoundedInt(spectrumRedInput, 0, 255);
        Integer green = parseBoundedInt(spectrumGreenInput, 0, 255);
        Integer blue = parseBoundedInt(spectrumBlueInput, 0, 255);
        if (red == null || green == null || blue == null) {
            refreshSpectrumInputs();
            return;
        }

        int newAlpha = supportAlpha ? alpha : 255;
        Color.colorToHSV(Color.argb(newAlpha, red, green, blue), hsv);
        setAlpha(newAlpha);
        applySpectrumColor(syncShader);
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void applyValueEdit(EditText field, boolean syncShader) {
        Integer value = parseBoundedInt(field, 0, 100);
        if (value == null) {
            refreshInputFields();
            return;
        }

        setValue(value / 100f);
        applySliderColor(syncShader);
    }

    private void setSaturation(float value) {
        hsv[1] = value;
    }

    /**
     * Binds the action to the view and also to its parent, giving a larger tap target.
     */
    private void bindClickAction(View view, final Runnable action) {
        if (view == null) {
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });

        View parent = view.getParent() instanceof View ? (View) view.getParent() : null;
        // The hex edit button is skipped as a parent so the listener set on it in
        // initChannelControls stays in place.
        if (parent != null && parent != hexEditButton) {
            parent.setClickable(true);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
        }
    }

    /**
     * The previous view's background is tinted back to white and its mark hidden before the new
     * view is marked with its color. A view with no tag is marked with -1.
     */
    private void selectSubColor(View view) {
        int subColor = view.getTag() != null ? (Integer) view.getTag() : -1;
        if (selectedSubColorView != null) {
            selectedSubColorView.getBackground()
                    .setColorFilter(ContextCompat.getColor(getContext(), ResourceIds3.white), PorterDuff.Mode.SRC_ATOP);
            selectedSubColorView.findViewById(ResourceIds.selection_mark).setVisibility(View.INVISIBLE);
        }
        ColorPalette.applyColorIcon((ImageView) view.findViewById(ResourceIds.selection_mark), subColor);
        selectedSubColorView = view;
        if (pageIndex == 0) {
            refreshSpectrumPage();
        }
    }

    /**
     * Lays out the fixed palette as columns of colors. The row count comes from the longest
     * column, and shorter columns leave gaps at the bottom.
     */
    private void buildPaletteSwatches() {
        ArrayList rainbowColumns = ColorPalette.getPaletteColumns(getContext());
        if (rainbowColumns.isEmpty()) {
            return;
        }

        int columns = rainbowColumns.size();
        int rows = 1;
        for (Object columnColors : rainbowColumns) {
            rows = Math.max(rows, ((ArrayList) columnColors).size());
        }

        float density = getResources().getDisplayMetrics().density;
        int spacing = Math.round(1f * density);
        int containerWidth = paletteContainer.getWidth();
        int containerHeight = paletteContainer.getHeight();
        int horizontalGaps = (columns - 1) * spacing;
        // Swatch size is the space left after 1dp gaps, split evenly and clamped to 22..34dp wide
        // and 16..28dp tall. At density 1 with 12 columns in 360px: (360 - 11) / 12 = 29.08px.
        float swatchWidth = Math.min(Math.max((containerWidth - horizontalGaps) / (float) columns, 22f * density), 34f * density);
        int verticalGaps = (rows - 1) * spacing;
        float swatchHeight = Math.min(Math.max((containerHeight - verticalGaps) / (float) rows, 16f * density), 28f * density);
        // Leftover space is split on both sides to center the grid. When the clamped minimum makes
        // the grid wider than the container, the offset is 0 and the grid overflows to the right,
        // where clipping cuts it.
        float left = Math.max(0, (containerWidth - ((columns * swatchWidth) + horizontalGaps)) * 0.5f);
        float top = Math.max(0, (containerHeight - ((rows * swatchHeight) + verticalGaps)) * 0.5f);
        int cornerRadius = Math.round(2f * density);
        int selectedStrokeWidth = Math.round(density * 1.5f);

        for (int column = 0; column < columns; column++) {
            ArrayList columnColors = (ArrayList) rainbowColumns.get(column);
            for (int row = 0; row < columnColors.size(); row++) {
                View swatch = createPaletteSwatch((Integer) columnColors.get(row), cornerRadius, selectedStrokeWidth);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(swatchWidth), Math.round(swatchHeight));
                params.leftMargin = Math.round(column * (swatchWidth + spacing) + left);
                params.topMargin = Math.round(row * (spacing + swatchHeight) + top);
                paletteContainer.addView(swatch, params);
            }
        }
    }

    /**
     * Rebuilds one 8dp dot per page with 4dp between dots, all inactive at first. One page or
     * fewer hides the indicator.
     */
    private void createPageDots(int pageCount) {
        if (dot_indicator == null) {
            return;
        }
        dot_indicator.removeAllViews();
        if (pageCount <= 1) {
            dot_indicator.setVisibility(View.GONE);
            return;
        }
        dot_indicator.setVisibility(View.VISIBLE);
        int gap = Math.round(getResources().getDisplayMetrics().density * 4);
        for (int i = 0; i < pageCount; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(getResources().getDisplayMetrics().density * 8),
                    Math.round(getResources().getDisplayMetrics().density * 8));
            if (i > 0) {
                params.leftMargin = gap;
            }
            dot.setLayoutParams(params);
            dot.setBackgroundResource(DrawableResources.dot_inactive);
            dot_indicator.addView(dot);
        }
    }

    /**
     * Shows one page and hides the other three. initial forces a full build, as does any page not
     * yet built. Each visit also sends an analytics event naming the page.
     */
    private void selectTab(boolean initial) {
        if (pageIndex < 0 || pageIndex > 3) {
            pageIndex = 0;
        }
        tabSpectrum.setSelected(pageIndex == 0);
        tabSlider.setSelected(pageIndex == 1);
        tabPalette.setSelected(pageIndex == 2);
        tabSkin.setSelected(pageIndex == 3);
        tabSpectrum.refreshDrawableState();
        tabSlider.refreshDrawableState();
        tabPalette.refreshDrawableState();
        tabSkin.refreshDrawableState();
        getView().findViewById(ResourceIds.spectrum_page).setVisibility(pageIndex == 0 ? View.VISIBLE : View.GONE);
        getView().findViewById(ResourceIds.slider_page).setVisibility(pageIndex == 1 ? View.VISIBLE : View.GONE);
        getView().findViewById(ResourceIds.palette_page).setVisibility(pageIndex == 2 ? View.VISIBLE : View.GONE);
        getView().findViewById(ResourceIds.skin_page).setVisibility(pageIndex == 3 ? View.VISIBLE : View.GONE);

        if (pageIndex == 0) {
            // The spectrum page counts as built once its bars are wired; otherwise
            // initSpectrumPage runs.
            if (!initial && spectrumInitialized) {
                refreshSpectrumPage();
            } else {
                initSpectrumPage();
            }
            HashMap map = new HashMap<>();
            map.put("selected", "spectrum");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_PALETTE", map);
        } else if (pageIndex == 1) {
            // colorSelectButton is assigned only in initSliderPage, so its presence marks the
            // slider page as built.
            if (!initial && colorSelectButton != null) {
                refreshSliderPage();
            } else {
                initSliderPage();
            }
            HashMap map = new HashMap<>();
            map.put("selected", "slider");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_PALETTE", map);
        } else if (pageIndex == 2) {
            // refreshPalettePage creates the container itself if needed, so the non-initial path
            // also works on a first visit.
            if (initial) {
                initPaletteContainer();
            } else {
                refreshPalettePage();
            }
            HashMap map = new HashMap<>();
            map.put("selected", "palette");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_PALETTE", map);
        } else if (pageIndex == 3) {
            if (!initial && pagerInitialized) {
                refreshSkinPage();
            } else {
                initSkinPage();
            }
            HashMap map = new HashMap<>();
            map.put("selected", "skin");
            AnalyticsTracker.getInstance().trackEvent("EDIT_SKIN_PALETTE", map);
        }
        ((Editor3DActivity) getActivity()).setPanelIndex(pageIndex);
    }

    /**
     * Stores and reports the working color rather than color.
     */
    private void storeColorArgument() {
        getArguments().putInt(ARG_CURRENT_COLOR, getCurrentColor());
        ((Editor3DActivity) getActivity()).setSelectedColor(getCurrentColor());
    }

    private void setValue(float value) {
        hsv[2] = value;
    }

    private void publishPaletteColor() {
        getArguments().putInt(ARG_CURRENT_COLOR, getCurrentColor());
        ((Editor3DActivity) getActivity()).setSelectedColor(getCurrentColor());
    }

    /**
     * Safe to call repeatedly: once built, it only updates the selection. Otherwise it clears
     * partial children and waits for a layout pass with a nonzero size.
     */
    private void buildPaletteWhenLaidOut() {
        if (paletteContainer == null) {
            return;
        }
        if (paletteBuilt) {
            updatePaletteSelection();
            return;
        }
        paletteContainer.removeAllViews();
        // The listener stays registered through zero-size passes, for example while the palette
        // page is hidden, and removes itself only when it builds.
        paletteContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (paletteContainer.getWidth() > 0 && paletteContainer.getHeight() > 0) {
                    paletteContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    buildPaletteSwatches();
                    paletteBuilt = true;
                    refreshPaletteSelection();
                }
            }
        });
    }

    /**
     * Final step of a slider change: syncs color, stores it, refreshes the indicators, then sends
     * it through setSelectedColor.
     */
    private void refreshColorSliders() {
        color = getCurrentColor();
        getArguments().putInt(ARG_CURRENT_COLOR, color);
        updateColorIndicators();
        if (getActivity() instanceof Editor3DActivity) {
            ((Editor3DActivity) getActivity()).setSelectedColor(color);
        }
    }

    /**
     * Rebuilding the adapter makes every page instantiate fresh swatches, so the old swatch list
     * is emptied first.
     */
    private void setupPager() {
        if (pager != null && paletteColors != null) {
            swatchViews.clear();
            pager_adapter = new SwatchPageAdapter();
            pager.setAdapter(pager_adapter);
            // Clearing first keeps repeated setups from stacking page listeners.
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updatePageDots(position);
                }
            });
            createPageDots(pager_adapter.getCount());
            updatePageDots(pager.getCurrentItem());
        }
    }

    /**
     * Like refreshColorSliders but only the spectrum fields are rewritten, since the spectrum page
     * has no separate indicators.
     */
    private void refreshSpectrumColor() {
        color = getCurrentColor();
        getArguments().putInt(ARG_CURRENT_COLOR, color);
        refreshSpectrumInputs();
        if (getActivity() instanceof Editor3DActivity) {
            ((Editor3DActivity) getActivity()).setSelectedColor(getCurrentColor());
        }
    }

    /**
     * Edits a copy of the hex field in a dialog, so a canceled dialog leaves the field unchanged.
     */
    private void showHexDialog() {
        if (getContext() == null || hexInput == null) {
            return;
        }

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // Six characters fit RRGGBB without the #; applyHexInput adds the #.
        int maxLength = 6;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(hexInput.getText());
        input.setSelection(input.getText().length());
        input.setGravity(Gravity.CENTER);
        input.setHint("RRGGBB");

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(StringResources.paste_hex)
                .setView(input)
                .setPositiveButton(
                        StringResources.apply,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Only the applied text is copied back, and applyHexInput then
                                // parses it or restores the field.
                                hexInput.setText(input.getText());
                                applyHexInput(true);
                            }
                        })
                .setNegativeButton(StringResources.cancel, null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                input.requestFocus();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Maximum for the number dialog: 255 for each RGB channel, 360 for hue and 100 for saturation
     * and brightness.
     */
    private int getChannelMax(int channel) {
        if (channelMode == 1) {
            return 255;
        }
        if (channel == 0) {
            return 360;
        }
        return 100;
    }

    /**
     * Generic numeric dialog. The entry is copied into target only on Apply, then applyAction
     * reads and clamps it from there.
     */
    private void showNumberEditDialog(int titleRes, final EditText target, int maxValue, final Runnable applyAction) {
        if (getContext() == null || target == null) {
            return;
        }

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length limit is the digit count of the maximum: three for 100, 255 or 360. Number
        // input type admits no minus sign, so 0 is the lowest value that can be typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(String.valueOf(maxValue).length())});
        input.setText(target.getText());
        input.setSelection(input.getText().length());
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(titleRes)
                .setView(input)
                .setPositiveButton(StringResources.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        target.setText(input.getText());
                        applyAction.run();
                    }
                })
                .setNegativeButton(StringResources.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                input.requestFocus();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Title for the channel dialogs, matching the labels set by updateChannelLabels.
     */
    private int getChannelLabelRes(int channel) {
        if (channelMode == 1) {
            if (channel == 0) return StringResources.red;
            if (channel == 1) return StringResources.green;
            return StringResources.blue;
        }
        if (channel == 0) return StringResources.hue;
        if (channel == 1) return StringResources.saturation;
        return StringResources.brightness;
    }

    /**
     * Spectrum copy of showHexDialog; Apply writes to the spectrum hex field and applies it there.
     */
    private void showSpectrumHexDialog() {
        if (getContext() == null || spectrumHexInput == null) {
            return;
        }

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        int maxLength = 6;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        input.setText(spectrumHexInput.getText());
        input.setSelection(input.getText().length());

        input.setGravity(Gravity.CENTER);

        input.setHint("RRGGBB");

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(StringResources.paste_hex)
                .setView(input)
                .setPositiveButton(
                        StringResources.apply,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                spectrumHexInput.setText(input.getText());
                                applySpectrumHexInput(true);
                            }
                        })
                .setNegativeButton(StringResources.cancel, null).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                input.requestFocus();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

    /**
     * The color goes into the tag so gridSwatchListener and updatePaletteSelection can read it
     * back. Every swatch starts unselected.
     */
    private View createPaletteSwatch(int newColor, int cornerRadius, int selectedStrokeWidth) {
        View swatch = new View(getContext());
        swatch.setTag(newColor);
        swatch.setClickable(true);
        swatch.setFocusable(true);
        swatch.setOnClickListener(gridSwatchListener);
        drawSwatch(swatch, newColor, cornerRadius, selectedStrokeWidth, false);
        return swatch;
    }

    /**
     * Writes hue in degrees, saturation, value and alpha as percents, or R/G/B 0..255 in RGB mode.
     * Example: hsv (210.4, 0.555, 0.8) and alpha 128 give 210, 56, 80 and 50.
     */
    private void refreshInputFields() {
        if (getView() == null || updateInProgress) {
            return;
        }

        updateInProgress = true;
        try {
            int h = Math.round(getHue());
            int s = Math.round(getSaturation() * 100f);
            int v = Math.round(getValue() * 100f);
            int a = Math.round(getAlpha() / 255f * 100f);
            int currentColor = getCurrentColor();

            if (channelMode == 1) {
                setTextIfChanged(channelAInput, String.valueOf(Color.red(currentColor)));
                setTextIfChanged(channelBInput, String.valueOf(Color.green(currentColor)));
                setTextIfChanged(channelCInput, String.valueOf(Color.blue(currentColor)));
            } else {
                setTextIfChanged(channelAInput, String.valueOf(h));
                setTextIfChanged(channelBInput, String.valueOf(s));
                setTextIfChanged(channelCInput, String.valueOf(v));
            }
            if (supportAlpha) {
                setTextIfChanged(alphaInput, String.valueOf(a));
            }
            // The hex field shows RGB only: 0x80FF8800 masked with 0xffffff prints as "FF8800".
            setTextIfChanged(hexInput, String.format("%06X", 0xffffff & currentColor));
        } finally {
            updateInProgress = false;
        }
    }

    /**
     * Outer FrameLayout carries the color tag and the click handler, and an inner view tagged
     * "swatch" holds the painted color.
     */
    private View createSkinSwatch(int swatchColor) {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setTag(swatchColor);
        layout.setClickable(true);
        layout.setFocusable(true);
        layout.setOnClickListener(skinSwatchListener);
        // Any alpha below 255 adds a checker underlay so the swatch shows its transparency.
        if (Color.alpha(swatchColor) < 255) {
            View checker = new ImageView(getContext());
            Bitmap background = BitmapFactory.decodeResource(getResources(), DrawableResources.checkered_bg);
            checker.setBackground(new RoundedBitmapDrawable(background, BitmapUtils.dpToPx(8)));
            layout.addView(checker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View swatch = new View(getContext());
        layout.addView(swatch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swatch.setTag("swatch");
        float density = getResources().getDisplayMetrics().density;
        drawSkinSwatch(layout, swatchColor, Math.round(8f * density), Math.max(1, Math.round(density * 1f)), false);
        return layout;
    }

    /**
     * Spectrum field refresh using the same guard: hex without alpha, RGB 0..255, and opacity as a
     * percent only when alpha is on.
     */
    private void refreshSpectrumInputs() {
        if (getView() == null || updateInProgress) {
            return;
        }

        updateInProgress = true;
        try {
            int currentColor = getCurrentColor();
            setTextIfChanged(spectrumHexInput, String.format("%06X", 0xffffff & currentColor));
            setTextIfChanged(spectrumRedInput, String.valueOf(Color.red(currentColor)));
            setTextIfChanged(spectrumGreenInput, String.valueOf(Color.green(currentColor)));
            setTextIfChanged(spectrumBlueInput, String.valueOf(Color.blue(currentColor)));
            if (supportAlpha) {
                int a = Math.round(getAlpha() / 255f * 100f);
                setTextIfChanged(spectrumAlphaInput, String.valueOf(a));
            }
        } finally {
            updateInProgress = false;
        }
    }

    private void updateChannelLabels() {
        boolean rgb = channelMode == 1;
        if (channelLabelA != null) channelLabelA.setText(rgb ? "R" : "H");
        if (channelLabelB != null) channelLabelB.setText(rgb ? "G" : "S");
        // The third channel is labeled B in both modes, standing for blue in RGB and brightness in
        // HSV.
        if (channelLabelC != null) channelLabelC.setText("B");
        if (alphaLabel != null) alphaLabel.setText("A");
    }

    /**
     * Picks the fraction from whichever thumb is passed: hue / 360, saturation, value or alpha /
     * 255. It then centers the thumb and clamps it inside the bar like positionThumb.
     */
    protected void syncThumbPosition(View view, View thumb) {
        float pad = 0;

        if (thumb == hueBarThumb) {
            float huePad = getHue() * view.getMeasuredWidth() / 360f;
            // A hue that maps exactly to the bar's width is drawn at the left edge, matching the
            // 360-to-0 wrap.
            if (huePad != view.getMeasuredWidth())
                pad = huePad;
        } else if (thumb == saturationThumb) {
            pad = getSaturation() * view.getMeasuredWidth();
        } else if (thumb == valueThumb) {
            pad = getValue() * view.getMeasuredWidth();
        } else if (thumb == alphaThumbView) {
            pad = getAlpha() * view.getMeasuredWidth() / 255f;
        }

        RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) thumb.getLayoutParams();

        // getMeasuredWidth() / 2 is integer division, so a 27px thumb is offset by 13.
        thumbParams.leftMargin = (int) (view.getLeft() + pad - (Math.floor(thumb.getMeasuredWidth() / 2)));
        if (thumbParams.leftMargin < 0) {
            thumbParams.leftMargin = 0;
        } else if (thumbParams.leftMargin > view.getMeasuredWidth() - thumb.getMeasuredWidth()) {
            thumbParams.leftMargin = view.getMeasuredWidth() - thumb.getMeasuredWidth();
        }

        thumb.setLayoutParams(thumbParams);
    }

    /**
     * Public entry for an outside color change. The color is used as given, and alpha is taken
     * from it. The skin tab state is recomputed first, and the visible page is then refreshed.
     */
    public void setColor(int newColor) {
        this.color = newColor;
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);

        if (getArguments() != null) {
            getArguments().putInt(ARG_CURRENT_COLOR, newColor);
        }

        // the skin color tab is only usable when there are layers to take colors from
        List mainLayerList = ((Editor3DActivity) getActivity()).getLayerList();
        // With no layer colors the skin page cannot be shown, so a visible skin page falls back to
        // the spectrum page.
        if (mainLayerList != null && mainLayerList.size() != 0) {
            tabSkin.setEnabled(true);
        } else {
            // setPreviousPage also rewrites the stored page argument, so a rebuilt fragment opens
            // on the spectrum page.
            if (pageIndex == 3) {
                setPreviousPage(0);
            }
            tabSkin.setEnabled(false);
            ((Editor3DActivity) getActivity()).setPanelIndex(pageIndex);
            selectTab(false);
        }

        DebugLog.logDebug(DebugLog.callerTag(), "Enable...ImageColor Btn "
                + (tabSkin != null ? String.valueOf(tabSkin.isEnabled()) : "null") + ", "
                + (mainLayerList != null ? String.valueOf(mainLayerList.size()) : "null"));

        // After the fallback above, pageIndex is 0..3 and one refresh runs for the visible page.
        if (pageIndex == 1) {
            refreshSliderPage();
        } else if (pageIndex == 2) {
            refreshPalettePage();
        } else if (pageIndex == 3) {
            refreshSkinPage();
        } else if (pageIndex == 0) {
            refreshSpectrumPage();
        }
    }

    /**
     * Resets the picker for a new target. Alpha support changes first, then the skin colors are
     * reloaded and the skin tab rechecked, then the starting color is applied to the sliders, the
     * alpha bar and the spectrum.
     */
    public void configure(boolean alphaEnabled, int startingColor) {
        supportAlpha = alphaEnabled;

        if (getActivity() instanceof Editor3DActivity) {
            ((Editor3DActivity) getActivity()).clearLayerCache();
        }

        // The activity's layer cache is cleared first, then the pager, so initSkinPage reads a
        // fresh layer list.
        clearData();

        initSkinPage();

        updateSkinTabState();

        // The starting color goes into color before refreshSliderPage, which forces it opaque when
        // alpha is off and rebuilds hsv from it.
        color = startingColor;

        getArguments().putInt(ARG_CURRENT_COLOR, startingColor);

        refreshSliderPage();

        getArguments().putBoolean(ARG_SUPPORT_ALPHA, supportAlpha);
        // Forced again because refreshSliderPage only forces it when alpha is off and the code
        // below recomputes alpha from color.
        if (!supportAlpha) {
            color |= 0xff000000;
        }
        alpha = Color.alpha(color);

        // Run again after alpha is settled so the alpha bar is shown or hidden to match the new
        // supportAlpha.
        initAlphaSlider();

        DebugLog.logDebug(DebugLog.callerTag(), "Set Alpha Channel " + supportAlpha + ", " + color + ", " + startingColor);

        // Bar widths can change once the alpha row is shown or hidden, so thumbs are placed again
        // after the next layout.
        listenForLayout();

        updateSpectrumAlphaVisibility();

        if (pageIndex == 0) {
            refreshSpectrumPage();
        }
    }

    /**
     * Needs both the inflated view and the activity, which are available here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTabsAndState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DebugLog.logDebug(DebugLog.callerTag(), "attached");
    }

    /**
     * Without arguments every field keeps its default: color 0, no alpha support, page 0 and tool
     * height 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys that are missing read as 0 or false.
        if (getArguments() != null) {
            color = getArguments().getInt(ARG_CURRENT_COLOR);
            supportAlpha = getArguments().getBoolean(ARG_SUPPORT_ALPHA);
            pageIndex = getArguments().getInt(ARG_PREVIOUS_PAGE);
            toolHeight = getArguments().getInt(ARG_TOOL_HEIGHT);
        }
    }

    /**
     * The inflated view's context is kept for the spinner adapter, which is created later in
     * initChannelControls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                ResourceIds2.fragment_color_picker, container, false);

        viewContext = v.getContext();

        return v;
    }

    /**
     * The preview lives in the activity's content frame, outside this fragment's views, so it is
     * removed explicitly here.
     */
    @Override
    public void onDestroyView() {
        hidePreview();
        spectrumInitialized = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugLog.logDebug(DebugLog.callerTag(), "Detached");
    }

    /**
     * Updates both the field and the argument, so a recreated fragment opens on this page.
     */
    public void setPreviousPage(int previousPage) {
        getArguments().putInt(ARG_PREVIOUS_PAGE, previousPage);
        pageIndex = previousPage;
    }

    /**
     * Pages the skin colors in fixed blocks of getPageItemCount swatches. Each page builds its
     * swatches only after its first layout with a nonzero size, because sizes come from the page's
     * measured area.
     */
    private class SwatchPageAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            View pageLayout = (View) view;
            if (pageLayout instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) pageLayout;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    swatchViews.remove(vg.getChildAt(i));
                }
            }
            collection.removeView(pageLayout);
        }

        @Override
        public int getCount() {
            if (paletteColors == null || paletteColors.isEmpty()) {
                return 0;
            }
            // Rounds up so a partial last page still appears: 70 colors at 32 per page give
            // ceil(2.19) = 3 pages.
            return (int) Math.ceil(paletteColors.size() / (float) getPageItemCount());
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            final FrameLayout pageLayout = new FrameLayout(collection.getContext());
            pageLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            final int columns = getColumnCount();
            final int rows = getRowCount();
            final int pageItemCount = columns * rows;
            pageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Zero-size passes are ignored and the listener stays registered until a real
                    // size arrives.
                    if (pageLayout.getWidth() <= 0 || pageLayout.getHeight() <= 0) {
                        return;
                    }
                    pageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // A page that already has swatches is not filled again.
                    if (pageLayout.getChildCount() > 0) {
                        return;
                    }

                    float density = pageLayout.getResources().getDisplayMetrics().density;
                    int spacing = Math.round(8f * density);
                    int minPitch = Math.round(24f * density);
                    int maxPitch = Math.round(density * 32f);
                    // The swatch is the smaller of the per-column width and per-row height left
                    // after the gaps, then clamped between minPitch and maxPitch. At density 2 on
                    // a 600x300 page: min((600-112)/8, (300-48)/4) = min(61, 63) = 61px.
                    int swatchSize = Math.min((pageLayout.getWidth() - ((columns - 1) * spacing)) / columns,
                            (pageLayout.getHeight() - ((rows - 1) * spacing)) / rows);
                    swatchSize = Math.max(minPitch, Math.min(maxPitch, swatchSize));

                    int containerWidth = columns * swatchSize + (columns - 1) * spacing;
                    int containerHeight = rows * swatchSize + (rows - 1) * spacing;
                    // shrink the spacing first when the minimum swatch size does not fit
                    if (containerWidth > pageLayout.getWidth() && columns > 1) {
                        // Example: on a 400px page at density 2 the minimum 48px swatches need
                        // 496px. The spacing becomes (400 - 384) / 7 = 2px, and the swatch (400 -
                        // 14) / 8 = 48px, so the row fits in 398px.
                        spacing = Math.max(0, (pageLayout.getWidth() - (minPitch * columns)) / (columns - 1));
                        swatchSize = Math.max(1, (pageLayout.getWidth() - ((columns - 1) * spacing)) / columns);
                        containerWidth = columns * swatchSize + (columns - 1) * spacing;
                        containerHeight = rows * swatchSize + (rows - 1) * spacing;
                    }
                    float left = Math.max(0, (pageLayout.getWidth() - containerWidth) * 0.5f);
                    float top = Math.max(0, (pageLayout.getHeight() - containerHeight) * 0.5f);

                    // Page 2 with 32 per page covers indexes 64..95, and with 70 colors endIndex
                    // is limited to 70, giving 6 swatches.
                    int startIndex = position * pageItemCount;
                    int endIndex = Math.min(pageItemCount + startIndex, paletteColors.size());
                    for (int index = startIndex; index < endIndex; index++) {
                        int swatchColor = (Integer) paletteColors.get(index);
                        int localIndex = index - startIndex;
                        // Swatches fill row by row: local index 10 in 8 columns lands in row 1,
                        // column 2.
                        int row = localIndex / columns;
                        int column = localIndex % columns;
                        View swatch = createSkinSwatch(swatchColor);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(swatchSize, swatchSize);
                        int pitch = swatchSize + spacing;
                        params.leftMargin = Math.round(column * pitch + left);
                        params.topMargin = Math.round(row * pitch + top);
                        pageLayout.addView(swatch, params);
                        swatchViews.add(swatch);
                    }
                    // The selection stroke is drawn once the page's swatches are registered in
                    // swatchViews.
                    updateSkinSwatchSelection();
                }
            });
            collection.addView(pageLayout);
            return pageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, as instantiateItem returns the page layout itself.
            return view == object;
        }
    }
}
