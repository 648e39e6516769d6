/*
 * Shows a color picker dialog and reports the chosen ARGB color to a click listener. The picker's
 * state is the shared hsv array plus the alpha field, and computeArgb combines them into one
 * color. Every input path ends by redrawing from that state: touches on the hue strip, the
 * saturation/value panel and the alpha strip; the four ARGB seek bars; and the hex text field.
 * Cursor placement depends on measured panel sizes. setColor therefore sets dirty flags, and each
 * gradient's shader factory places its cursor once the drawable is first sized.
 */
package app.pelnedex.colorpicker;

import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.RoundedBitmapDrawable;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.dalsabex.pelnedex.DrawableResources;
import com.dalsabex.pelnedex.ResourceIds;
import com.dalsabex.pelnedex.ResourceIds2;
import com.dalsabex.pelnedex.utils.EditTextBackEvent;

public class ColorPickerDialog extends Dialog {

    /**
     * Hue in degrees [0, 360), saturation and value in [0, 1]; this is the picker's single source
     * of color and is read by computeArgb, positionCursor and drawValueGradient.
     */
    final float[] hsv = new float[3];
    private View svCursor;
    private View svPanel, valueStrip;
    private View hueCursor;
    private View hueSatPanel, hueStrip;
    private View alphaPanel, alphaBackground, alphaStrip;
    private View alphaCursor;
    /**
     * When false, the alpha seek bar and alpha strip are hidden and every incoming color is forced
     * fully opaque.
     */
    private boolean showAlpha;
    /**
     * Receives the confirm button view, whose tag has just been set to the chosen ARGB int.
     */
    private View.OnClickListener callback;
    private EditTextBackEvent hexInput;
    private AppCompatSeekBar alphaSeekBar, redSeekBar, greenSeekBar, blueSeekBar;
    /**
     * Alpha channel as 0 to 255, kept apart from hsv because HSV conversion has no alpha.
     */
    private int alpha;
    /**
     * Set by setColor so each shader factory's resize callback positions its cursor once, after
     * layout has given the panel real dimensions; the callback clears the flag.
     */
    private boolean hueDirty, svDirty, alphaDirty;
    private View previewView;
    /**
     * One listener is shared by all four seek bars and tells them apart by view id.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            DebugLog.logWarning(DebugLog.callerTag(), "Change seek bar.. " + progress + " :: " + fromUser);
            // Programmatic setProgress calls from setColor and syncRgbViews arrive with fromUser
            // false and are ignored here, which stops a feedback loop between the bars and the
            // panels.
            if (fromUser) {
                // Reads all four bars, then overwrites only the channel of the bar that moved, so
                // the new color differs from the displayed one in that channel alone.
                int a = alphaSeekBar.getProgress();
                int r = redSeekBar.getProgress();
                int g = greenSeekBar.getProgress();
                int b = blueSeekBar.getProgress();
                int colorBefore = Color.argb(a, r, g, b);
                DebugLog.logWarning(DebugLog.callerTag(), "Change seek bar.." + "before " + a + " :: " + r + " , " + g + " , " + b + " :: " + colorBefore + " :: " + String.format("%06X", 0xFFFFFF & colorBefore));
                if (seekBar.getId() == ResourceIds.alpha_seek_bar) a = progress;
                else if (seekBar.getId() == ResourceIds.red_seek_bar) r = progress;
                else if (seekBar.getId() == ResourceIds.green_seek_bar) g = progress;
                else if (seekBar.getId() == ResourceIds.blue_seek_bar) b = progress;
                // Without alpha support the hidden alpha bar is ignored; for example, a = 0
                // becomes 0xFF, so the color stays opaque.
                if (!showAlpha) a = 0xFF;
                int newColor = Color.argb(a, r, g, b);
                DebugLog.logWarning(DebugLog.callerTag(), "Change seek bar.." + "code " + a + " :: " + r + " , " + g + " , " + b + " :: " + newColor + " :: " + String.format("%06X", 0xFFFFFF & newColor));
                // Hex text is refreshed first; applyColorAll then converts the ARGB back into
                // alpha and hsv and moves the cursors, and updatePreview paints the result.
                updateHexText(newColor);
                applyColorAll(newColor);
                updatePreview();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * The initial color and the alpha option are applied in the constructor, so the dialog is
     * ready to show as soon as it returns.
     */
    public ColorPickerDialog(Context context, boolean supportsAlpha, int color, View.OnClickListener onClick) {
        super(context);
        callback = onClick;
        showAlpha = supportsAlpha;
        // The window feature is requested before setContentView, as Android requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = getLayoutInflater();
        setContentView(inflater.inflate(ResourceIds2.dialog_color_picker, null));

        previewView = findViewById(ResourceIds.color_preview);

        // Views and seek bars are bound before initPanels and setColor, so the null checks in
        // setColor find them present and the initial color reaches the hex field and bars.
        initViewsAndListeners();
        initPanels();
        initTabs();
        bindButtons();
        // Runs last because it needs the gradients' target views and the cursor views found by
        // initPanels.
        setColor(color);
    }



    /**
     * Despite its name, this sets up only the horizontal hue strip and its cursor; saturation
     * lives on the saturation/value panel.
     */
    private void initHueSatPanel() {

        // A non-null panel means setup already ran, so repeated calls do not add a second drawable
        // or listener.
        if (hueSatPanel != null) {
            return;
        }
        hueSatPanel = findViewById(ResourceIds.hue_panel);
        hueStrip = findViewById(ResourceIds.hue_strip);
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Stops at red, yellow, green, cyan, blue, magenta and back to red at roughly
                // sixth-steps, so position across the width maps linearly to hue 0 to 360; the
                // width is read from hueSatPanel, not from the resize arguments.
                LinearGradient hueShader = new LinearGradient(0, 0, hueSatPanel.getWidth(), 0, new int[]{Color.parseColor("#ff0000"), Color.parseColor("#ffff00"), Color.parseColor("#00ff00"), Color.parseColor("#00ffff"), Color.parseColor("#0000ff"), Color.parseColor("#ff00ff"), Color.parseColor("#ff0000")}, new float[]{0f, 0.17f, 0.33f, 0.5f, 0.67f, 0.83f, 1f}, Shader.TileMode.CLAMP);
                // resize runs when the drawable gets its bounds, which is after layout; this is
                // the first point at which the measured width used by positionCursor is non-zero.
                if (hueDirty) {
                    hueDirty = false;
                    positionCursor(hueSatPanel, hueCursor);
                }
                return hueShader;
            }
        };
        PaintDrawable hueSatPaint = new PaintDrawable();
        hueSatPaint.setShape(new RectShape());
        hueSatPaint.setCornerRadius(BitmapUtils.dpToPx(3));
        hueSatPaint.setShaderFactory(shaderFactory);
        hueStrip.setBackground(hueSatPaint);
        hueStrip.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        hueCursor = (ImageView) findViewById(ResourceIds.hue_cursor);
        // Returning true for DOWN keeps the rest of the gesture on this panel; other actions such
        // as CANCEL return false and leave the color unchanged.
        hueSatPanel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();

                    if (x < 0.f) {
                        x = 0.f;
                    }
                    // Keeps x just below the width so the hue stays under 360; for example, width
                    // 300 and x 310 gives x 299.999 and hue about 359.999.
                    if (x >= hueSatPanel.getMeasuredWidth()) {
                        x = hueSatPanel.getMeasuredWidth() - 0.001f; // to avoid
                        // hue = 360.f
                    }
                    // Linear mapping: width 300 and x 150 gives hue 180 (cyan); the following
                    // check folds any rounding to exactly 360 back to 0.
                    float hue = 360f / hueSatPanel.getMeasuredWidth() * x;
                    if (hue == 360.f) {
                        hue = 0.f;
                    }
                    setHueField(hue);
                    DebugLog.logWarning(DebugLog.callerTag(), "Set.. hue, sat");
                    positionCursor(hueSatPanel, hueCursor);
                    // A hue change alters the saturation/value panel's color and the alpha strip's
                    // end color, so both gradients are rebuilt before the bars and preview are
                    // synced.
                    drawValueGradient();
                    drawAlphaGradient();
                    syncRgbViews(computeArgb());
                    updatePreview();

                    return true;
                }
                return false;
            }
        });
    }

    private void initViewsAndListeners() {

        bindViews();

    }

    /**
     * The two tabs act as a toggle: each click marks one tab selected and shows only its content
     * view.
     */
    private void initTabs() {
        findViewById(ResourceIds.default_tab).setSelected(true);
        findViewById(ResourceIds.alternate_tab).setSelected(false);

        findViewById(ResourceIds.default_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(ResourceIds.default_tab).setSelected(true);
                findViewById(ResourceIds.alternate_tab).setSelected(false);

                findViewById(ResourceIds.default_tab_content).setVisibility(View.VISIBLE);
                findViewById(ResourceIds.alternate_tab_content).setVisibility(View.GONE);
            }
        });

        findViewById(ResourceIds.alternate_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(ResourceIds.default_tab).setSelected(false);
                findViewById(ResourceIds.alternate_tab).setSelected(true);

                findViewById(ResourceIds.default_tab_content).setVisibility(View.GONE);
                findViewById(ResourceIds.alternate_tab_content).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets up the two-dimensional panel where x picks saturation and y picks value, together with
     * its cursor.
     */
    private void initValuePanel() {

        if (svPanel != null) {
            return;
        }

        svPanel = findViewById(ResourceIds.sat_val_panel);
        valueStrip = findViewById(ResourceIds.sat_val_strip);
        svCursor = (ImageView) findViewById(ResourceIds.sat_val_cursor);
        // Draws the gradient once here; it is rebuilt whenever hue or the applied color changes.
        drawValueGradient();

        svPanel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0.f) {
                        x = 0.f;
                    }
                    if (x > svPanel.getMeasuredWidth()) {
                        x = svPanel.getMeasuredWidth();
                    }

                    if (y < 0.f) {
                        y = 0.f;
                    }
                    if (y > svPanel.getMeasuredHeight()) {
                        y = svPanel.getMeasuredHeight();
                    }
                    // Saturation grows left to right; for example, width 200 and x 50 gives 0.25,
                    // and x clamped to the width gives 1.
                    setSaturationField(1.f / svPanel.getMeasuredWidth() * x);

                    // Value is inverted so the top is bright: height 100 and y 25 gives 0.75, and
                    // y at the bottom edge gives 0.
                    setValueField(1.f - 1.f / svPanel.getMeasuredHeight() * y);

                    positionCursor(svPanel, svCursor);
                    // Hue is unchanged here, so the panel's own gradient is not rebuilt; only the
                    // alpha strip, which shows the full color, is redrawn.
                    syncRgbViews(computeArgb());
                    updatePreview();
                    drawAlphaGradient();
                    return true;
                } else {
                    return false;
                }
            }

        });

    }

    private void bindButtons() {
        findViewById(ResourceIds.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result travels to the caller through the clicked view's tag, as the ARGB int
                // from computeArgb.
                v.setTag(computeArgb());
                callback.onClick(v);
                ColorPickerDialog.this.dismiss();
            }
        });

        findViewById(ResourceIds.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without invoking the callback, so the caller sees no
                // result.
                ColorPickerDialog.this.dismiss();
            }
        });
    }

    /**
     * Binds the ARGB seek bars and the hex field and connects their listeners to the shared color
     * state.
     */
    private void bindViews() {
        alphaSeekBar = (AppCompatSeekBar) findViewById(ResourceIds.alpha_seek_bar);
        redSeekBar = (AppCompatSeekBar) findViewById(ResourceIds.red_seek_bar);
        greenSeekBar = (AppCompatSeekBar) findViewById(ResourceIds.green_seek_bar);
        blueSeekBar = (AppCompatSeekBar) findViewById(ResourceIds.blue_seek_bar);
        hexInput = (EditTextBackEvent) findViewById(ResourceIds.hex_input);

        // Only the bar is hidden; the shared listener still guards alpha with showAlpha.
        if (!showAlpha) alphaSeekBar.setVisibility(View.GONE);

        alphaSeekBar.setOnSeekBarChangeListener(seekBarListener);
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);

        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Only typing while focused is applied, so programmatic setText calls from
                // setColor, updateHexText and syncRgbViews, made while the field is unfocused, do
                // not feed back into the color.
                if (!hexInput.hasFocus()) {
                    return;
                }
                applyHexText(String.valueOf(sequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The keyboard back key and the Done action both end editing by moving focus to the
        // preview view; the text already applied is kept.
        hexInput.setOnEditTextImeBackListener(new EditTextBackEvent.OnImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent view, String newText) {
                hexInput.clearFocus();
                previewView.requestFocus();
            }
        });
        hexInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (hexInput != null) {
                        if (hexInput.hasFocus()) {
                            hexInput.clearFocus();
                            previewView.requestFocus();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets up the alpha strip over a checkerboard background, or hides the whole alpha area when
     * alpha is not supported.
     */
    private void initAlphaPanel() {

        if (alphaPanel != null) {
            return;
        }

        alphaPanel = findViewById(ResourceIds.alpha_panel);
        alphaBackground = findViewById(ResourceIds.alpha_background);
        alphaStrip = findViewById(ResourceIds.alpha_strip);

        // Returns before alphaCursor is assigned, so it stays null; every caller of positionCursor
        // with alphaCursor checks showAlpha first.
        if (!showAlpha) {
            findViewById(ResourceIds.alpha_container).setVisibility(View.GONE);
            return;
        }

        Bitmap checkerboard = BitmapFactory.decodeResource(getContext().getResources(), DrawableResources.checkerboard);
        alphaBackground.setBackground(new RoundedBitmapDrawable(checkerboard, BitmapUtils.dpToPx(2)));

        alphaCursor = (ImageView) findViewById(ResourceIds.alpha_cursor);

        drawAlphaGradient();

        alphaPanel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();

                    if (x < 0.f) {
                        x = 0.f;
                    }
                    if (x > alphaPanel.getMeasuredWidth()) {
                        x = alphaPanel.getMeasuredWidth() - 0.001f;
                    }
                    // Maps x linearly onto 0 to 255: width 200 and x 100 gives 127.5, which rounds
                    // to 128, and x at the right edge gives 255.
                    int alpha = Math.round((0xff / (float) alphaPanel.getMeasuredWidth()) * x);
                    setAlphaField(alpha);
                    positionCursor(alphaPanel, alphaCursor);
                    syncRgbViews(computeArgb());
                    updatePreview();

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * HSVToColor yields an opaque color; its alpha byte is masked off and replaced by the alpha
     * field, e.g. alpha 0x80 over pure red gives 0x80FF0000.
     */
    private int computeArgb() {
        return (Color.HSVToColor(hsv) & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Redraws the alpha strip as a fade from fully transparent to the current color; with alpha
     * disabled it does nothing.
     */
    private void drawAlphaGradient() {
        if (!showAlpha) {
            return;
        }
        // The end color is forced opaque so the strip always shows the full range regardless of
        // the current alpha.
        final int opaque = computeArgb() | 0xFF000000;
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The gradient spans svPanel's measured width and is rebuilt on each resize; the
                // dirty check below then places the alpha cursor once.
                LinearGradient alphaShader = new LinearGradient(0, 0, svPanel.getMeasuredWidth(), 0, 0x00000000, opaque, Shader.TileMode.CLAMP);
                if (alphaDirty) {
                    alphaDirty = false;
                    positionCursor(alphaPanel, alphaCursor);
                }
                return alphaShader;
            }
        };


        PaintDrawable alphaPaint = new PaintDrawable();
        alphaPaint.setShape(new RectShape());
        alphaPaint.setCornerRadius(BitmapUtils.dpToPx(3));
        alphaPaint.setShaderFactory(shaderFactory);
        alphaStrip.setBackground(alphaPaint);
    }

    /**
     * Builds the saturation/value panel's background by multiplying a top-to-bottom white-to-black
     * gradient with a left-to-right white-to-color gradient.
     */
    private void drawValueGradient() {

        // Works on a copy so forcing value to 1 does not change the picker's shared hsv state.
        final float hsv[] = new float[this.hsv.length];
        for (int i = 0; i < hsv.length; i++) {
            hsv[i] = this.hsv[i];
        }
        // Hue and current saturation are kept and only value is raised to 1, giving the brightest
        // color for the right-hand end of the horizontal gradient.
        hsv[2] = 1f;
        final int hueColor = Color.HSVToColor(hsv);
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient valueShader = new LinearGradient(0, 0, 0, svPanel.getHeight(), 0xffffffff, 0xff000000, android.graphics.Shader.TileMode.CLAMP);
                LinearGradient satShader = new LinearGradient(0, 0, svPanel.getWidth(), 0, 0xffffffff, hueColor, Shader.TileMode.CLAMP);
                // MULTIPLY darkens the horizontal gradient toward black lower down, so the top row
                // runs white to hueColor and the bottom row is black.
                ComposeShader svShader = new ComposeShader(valueShader, satShader, PorterDuff.Mode.MULTIPLY);
                if (svDirty) {
                    svDirty = false;
                    positionCursor(svPanel, svCursor);
                }
                return svShader;
            }
        };

        PaintDrawable valPaint = new PaintDrawable();
        valPaint.setShape(new RectShape());
        valPaint.setCornerRadius(BitmapUtils.dpToPx(3));
        valPaint.setShaderFactory(shaderFactory);
        valueStrip.setBackground(valPaint);
        valueStrip.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Order matters: the value panel must exist before the alpha strip, because the alpha gradient
     * sizes itself from svPanel's width.
     */
    private void initPanels() {
        initHueSatPanel();
        initValuePanel();
        initAlphaPanel();
    }

    /**
     * Set a color to be represented by this color picker.
     */
    private void setColor(int color) {
        // Makes the color opaque when alpha is unsupported, so alpha always ends up 255 in that
        // mode.
        if (!showAlpha) {
            color |= 0xFF000000;
        }
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        DebugLog.logWarning(DebugLog.callerTag(), "Color :: " + color + " :: " + hsv[0] + ", " + hsv[1] + ", " + hsv[2] + " :: Alpha " + alpha);
        // Cursors for hue and saturation/value are not placed here; the dirty flags hand that to
        // each shader factory's resize after layout.
        hueDirty = true;
        svDirty = true;
        drawValueGradient();
        if (showAlpha) {
            alphaDirty = true;
            drawAlphaGradient();
            // Placed now and again on resize via alphaDirty, since measured sizes may still be
            // zero when the constructor calls this.
            positionCursor(alphaPanel, alphaCursor);
        }
        // The field is unfocused at this point, so its text watcher ignores this setText; the seek
        // bar updates below arrive with fromUser false.
        if (hexInput != null) {
            String rgb = String.format("%06X", 0xFFFFFF & color);
            hexInput.setText(rgb);
        }
        if (alphaSeekBar != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Alpha Color :: " + alpha);
            alphaSeekBar.setProgress(alpha);
        }
        if (redSeekBar != null) {
            redSeekBar.setProgress(Color.red(color));
        }
        if (greenSeekBar != null) {
            greenSeekBar.setProgress(Color.green(color));
        }
        if (blueSeekBar != null) {
            blueSeekBar.setProgress(Color.blue(color));
        }
        updatePreview();
    }

    /**
     * Applies a full ARGB color from the seek bars: it replaces alpha and hsv, then moves the
     * cursors and rebuilds the gradients, because the panels are already laid out by then.
     */
    private void applyColorAll(int color) {
        if (!showAlpha) {
            color |= 0xFF000000;
        }
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        DebugLog.logWarning(DebugLog.callerTag(), "Color :: " + color + " :: " + hsv[0] + ", " + hsv[1] + ", " + hsv[2] + " :: " + computeArgb());

        positionCursor(hueSatPanel, hueCursor);
        positionCursor(svPanel, svCursor);
        drawValueGradient();
        if (showAlpha) {
            drawAlphaGradient();
            positionCursor(alphaPanel, alphaCursor);
        }
    }

    /**
     * Like applyColorAll but changes only hsv; the alpha field keeps its current value, so alpha
     * digits in the passed color do not reach it.
     */
    private void applyHsvColor(int hsvColor) {
        Color.colorToHSV(hsvColor, hsv);
        DebugLog.logWarning(DebugLog.callerTag(), "Color :: " + hsvColor + " :: " + hsv[0] + ", " + hsv[1] + ", " + hsv[2] + " :: " + computeArgb());

        positionCursor(hueSatPanel, hueCursor);
        positionCursor(svPanel, svCursor);
        drawValueGradient();
        if (showAlpha) {
            drawAlphaGradient();
            positionCursor(alphaPanel, alphaCursor);
        }
    }

    private void updateHexText(int newPickerGfxColor) {
        if (hexInput != null) {
            String newStr = String.format("%06X", 0xFFFFFF & newPickerGfxColor);
            // Comparing first avoids a setText, and with it a caret reset and another watcher
            // pass, when the text already matches.
            if (!hexInput.getText().toString().contentEquals(newStr)) {
                hexInput.setText(newStr);
                hexInput.setSelection(hexInput.getText().length());
            }
        }
    }

    /**
     * Copies a color into the hex field and all four bars, so panel touches and hex entry keep the
     * other inputs in step.
     */
    private void syncRgbViews(int rgbInt) {
        if (hexInput != null) {
            String newStr = String.format("%06X", 0xFFFFFF & rgbInt);
            if (!hexInput.getText().toString().contentEquals(newStr)) {
                hexInput.setText(newStr);
                hexInput.setSelection(hexInput.getText().length());
            }
        }
        if (alphaSeekBar != null) {
            DebugLog.logWarning(DebugLog.callerTag(), "Alpha Color :: " + alpha);
            // The alpha bar takes the alpha field rather than the alpha byte of rgbInt, so this
            // call never changes the displayed alpha.
            alphaSeekBar.setProgress(alpha);
        }
        if (redSeekBar != null) {
            redSeekBar.setProgress(Color.red(rgbInt));
        }
        if (greenSeekBar != null) {
            greenSeekBar.setProgress(Color.green(rgbInt));
        }
        if (blueSeekBar != null) {
            blueSeekBar.setProgress(Color.blue(rgbInt));
        }
    }

    /**
     * Applies text typed into the hex field; input that is too short, too long or unparseable
     * leaves the color unchanged.
     */
    private void applyHexText(String hex) {
        if (!hex.startsWith("#")) {
            hex = "#" + hex;
        }
        // After the '#' is added, only 6 to 8 digits pass; 6 gives #RRGGBB and 8 gives #AARRGGBB,
        // while 7 fails parsing and is caught below.
        if (hex.length() > 9 || hex.length() < 7) {
            return;
        }
        try {
            // Parsing lowercase input and then calling syncRgbViews rewrites the field in
            // uppercase; the watcher's second pass finds matching text, so the loop stops there.
            int rgbValue = Color.parseColor(hex.toUpperCase());
            syncRgbViews(rgbValue);
            applyHsvColor(rgbValue);
            updatePreview();
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Every panel touch and valid hex entry ends here, so any of them also ends an active edit in
     * the hex field and hides the keyboard.
     */
    private void updatePreview() {

        previewView.setBackgroundColor(computeArgb());
        previewView.setTag(computeArgb());

        // EditTextBackEvent 포커스 제거하고 프리뷰 뷰에 포커스 부여
        if (hexInput != null && hexInput.hasFocus()) {
            hexInput.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(hexInput.getWindowToken(), 0);
            previewView.requestFocus();
        }
    }

    /**
     * Range 0 to 255, returned as float for positionCursor's arithmetic.
     */
    private float getAlpha() {
        return alpha;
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

    private void setAlphaField(int newAlpha) {
        alpha = newAlpha;
    }

    private void setHueField(float newHue) {
        hsv[0] = newHue;
    }

    private void setSaturationField(float newSaturation) {
        hsv[1] = newSaturation;
    }

    private void setValueField(float newValue) {
        hsv[2] = newValue;
    }

    /**
     * Set the position of a cursor ImageView indicating a position on a
     * panel(SatValPanel or HueSatPanel). This method can also be used to
     * position the alpha panel cursor.
     *
     * @param panel  (Panel whose dimensions are used to position the target )
     * @param cursor (ImageView to position)
     */
    protected void positionCursor(View panel, View cursor) {
        // Stays at 0 for any cursor not matched below, and y stays 0 for the one-dimensional hue
        // and alpha strips.
        float x = 0.f;
        float y = 0.f;
        if (cursor == hueCursor) {
            // Hue 180 on a 300-wide strip gives x 150; x can reach the full width only if the hue
            // is 360, which is folded back to 0 to match the touch handler.
            x = getHue() * panel.getMeasuredWidth() / 360f;
            if (x == panel.getMeasuredWidth()) {
                x = 0f;
            }
        } else if (cursor == svCursor) {
            float sat = getSaturation();
            // Saturation 0.25 and value 0.75 on a 200 by 100 panel give x 50 and y 25.
            x = panel.getMeasuredWidth() * sat;
            float val = getValue();
            y = panel.getMeasuredHeight() * (1f - val);
        } else if (cursor == alphaCursor) {
            // Alpha 128 on a 255-wide strip gives x 128.
            x = (getAlpha() * panel.getMeasuredWidth() / 0xFF);
        }
        // The cursor must sit in a RelativeLayout, since its layout params are cast to
        // RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) cursor.getLayoutParams();

        // The cursor is centered on the point, offset by the panel's position; half the cursor
        // size is integer-divided before floor, so a 21-pixel cursor shifts by 10.
        lay.leftMargin = (int) (panel.getLeft() + x - Math.floor(cursor.getMeasuredWidth() / 2));
        lay.topMargin = (int) (panel.getTop() + y - Math.floor(cursor.getMeasuredHeight() / 2));

        // Keeps the cursor within 0 and the panel size minus the cursor size; for example, panel
        // left 10, width 200, cursor 20 and x 200 gives 200, which is clamped to 180.
        if (lay.leftMargin < 0) {
            lay.leftMargin = 0;
        } else if (lay.leftMargin > panel.getMeasuredWidth() - cursor.getMeasuredWidth()) {
            lay.leftMargin = panel.getMeasuredWidth() - cursor.getMeasuredWidth();
        }

        if (lay.topMargin < 0) {
            lay.topMargin = 0;
        } else if (lay.topMargin > panel.getMeasuredHeight() - cursor.getMeasuredHeight()) {
            lay.topMargin = panel.getMeasuredHeight() - cursor.getMeasuredHeight();
        }

        cursor.setLayoutParams(lay);
    }

}
