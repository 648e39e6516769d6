/*
 * A dialog for picking a colour, with two tabs over one shared colour. The RGB tab has alpha, red,
 * green and blue seek bars and a hex text field. The HSB tab has a hue strip, a
 * saturation/brightness square and an alpha strip, each drawn with shaders and each with a cursor.
 * The colour lives in the HSV array plus a separate alpha field, and getColor joins them. Each
 * input writes that state, then refreshes the other views and the preview swatch. The Add button
 * hands the result to the caller's listener as the clicked view's Integer tag.
 */
package com.dalsabex.pelnedex.editor;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.dalsabex.pelnedex.R;
import com.dalsabex.pelnedex.utils.BitmapUtils;
import com.dalsabex.pelnedex.utils.CurvedAndTiled;
import com.dalsabex.pelnedex.utils.EditTextBackEvent;
import com.dalsabex.pelnedex.utils.Logger;

public class AddColorDialog extends Dialog {

    /**
     * Caller's callback for the Add button; it receives the button view, whose tag has just been
     * set to the chosen colour as an Integer.
     */
    private View.OnClickListener mAddListener;
    private EditTextBackEvent mHexCode;
    private AppCompatSeekBar mAlphaBar;
    private AppCompatSeekBar mRedBar, mGreenBar, mBlueBar;

    /**
     * When false, the alpha seek bar and alpha strip are hidden and every colour taken in is
     * forced to alpha 255.
     */
    private boolean mSupportAlpha;

    /**
     * Builds the views, then seeds every control from color; with alpha off, color is made opaque
     * before use.
     */
    public AddColorDialog(Context context, boolean alpha, final int color, View.OnClickListener addListener) {
        super(context);
        mAddListener = addListener;
        mSupportAlpha = alpha;

        // The window feature must be requested before setContentView, or the platform throws; the
        // transparent background lets the layout draw its own frame.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(getLayoutInflater().inflate(R.layout.dialog_add_color, null));

        // Found first because changePickerColor, reached from the refresh helpers, writes to this
        // view.
        pickerColor = findViewById(R.id.picker_color);

        // The seek bars must exist before makeHSBTabContent, because the alpha strip's touch
        // handler writes to mAlphaBar.
        makeRGBTabContent();
        makeHSBTabContent();
        makeTabs();
        makeConfirmButtons();

        // Must run after the builders above, since it moves cursors and repaints shaders on views
        // they look up.
        initColorPickerWithColor(color);
    }

    /**
     * Same setup without a starting colour, so the HSV array stays at zeros and alpha at 0;
     * getColor then returns 0 until the user changes something.
     */
    public AddColorDialog(Context context, boolean alpha, final View.OnClickListener addListener) {
        super(context);
        mAddListener = addListener;
        mSupportAlpha = alpha;

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(getLayoutInflater().inflate(R.layout.dialog_add_color, null));

        pickerColor = findViewById(R.id.picker_color);

        makeRGBTabContent();
        makeHSBTabContent();
        makeTabs();
        makeConfirmButtons();
    }

    private void makeRGBTabContent() {
        makeBars();
    }

    /**
     * Builds the hue strip, the saturation/brightness square and the alpha strip, in that order.
     */
    private void makeHSBTabContent() {
        makeRGBBar();
        makeValBar();
        makeAlphaBar();
    }

    /**
     * Looks up the RGB tab's controls and wires them; the four bars share one listener, which
     * tells them apart by view id.
     */
    private void makeBars() {
        mAlphaBar = (AppCompatSeekBar) findViewById(R.id.alpha_bar);
        mRedBar = (AppCompatSeekBar) findViewById(R.id.red_bar);
        mGreenBar = (AppCompatSeekBar) findViewById(R.id.green_bar);
        mBlueBar = (AppCompatSeekBar) findViewById(R.id.blue_bar);
        mHexCode = (EditTextBackEvent) findViewById(R.id.hex_code);

        // The bar is only hidden; it is still wired below and still set from the alpha field.
        if(!mSupportAlpha) {
            mAlphaBar.setVisibility(View.GONE);
        }

        mAlphaBar.setOnSeekBarChangeListener(mRGBBarChangeListener);
        mRedBar.setOnSeekBarChangeListener(mRGBBarChangeListener);
        mGreenBar.setOnSeekBarChangeListener(mRGBBarChangeListener);
        mBlueBar.setOnSeekBarChangeListener(mRGBBarChangeListener);
        mHexCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Programmatic setText calls from the refresh helpers happen while the field is
                // unfocused, so they stop here instead of feeding back into the colour.
                if(!mHexCode.hasFocus()) {
                    return;
                }

                // Runs on every keystroke; partial input is rejected by the length checks in
                // hexColorApply.
                hexColorApply(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The keyboard back key ends editing by moving focus from the hex field to the preview
        // swatch.
        mHexCode.setOnEditTextImeBackListener(new EditTextBackEvent.OnImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                mHexCode.clearFocus();
                pickerColor.requestFocus();
            }
        });
        mHexCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Consuming IME_ACTION_DONE ends editing by moving focus to the preview.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(mHexCode != null && mHexCode.hasFocus()) {
                        mHexCode.clearFocus();
                        pickerColor.requestFocus();
                    }

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Parses typed hex into RGB and HSV state while keeping the current alpha, since the
     * WithoutAlpha refreshes never read the parsed alpha byte.
     */
    private void hexColorApply(String v) {
        // Adds the '#' that Color.parseColor requires, so both "FF8800" and "#FF8800" are
        // accepted.
        if (!v.startsWith("#")) {
            v = "#" + v;
        }
        // Only 7 to 9 characters pass, '#' included; "#FF8800" parses to 0xFFFF8800, while a
        // 7-digit string passes this check, makes parseColor throw, and is ignored by the catch.
        if (v.length() > 9) {
            return;
        }
        if (v.length() < 7) {
            return;
        }

        try {
            @ColorInt int code = Color.parseColor(v.toUpperCase());

            // setText there only runs when the formatted text differs, such as for lowercase or
            // 8-digit input; since the field is still focused, that re-enters this method once
            // with the formatted text.
            refreshRGBWithoutAlpha(code);
            refreshHSVWithoutAlpha(code);
            // changePickerColor also clears the field's focus and hides the keyboard, so a parsed
            // value ends editing.
            changePickerColor();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the four RGB seek bars; it rebuilds the ARGB value from all bars and pushes it to
     * the hex field, the HSV state and the preview.
     */
    private SeekBar.OnSeekBarChangeListener mRGBBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Logger.W(Logger.getTag(), "Change seek bar.. " + progress + " :: " + fromUser);
            // Calls from setProgress inside the refresh helpers report fromUser false, so they do
            // not loop back into this listener.
            if(fromUser) {
                int alpha = mAlphaBar.getProgress();
                int red = mRedBar.getProgress();
                int green = mGreenBar.getProgress();
                int blue = mBlueBar.getProgress();
                int code = Color.argb(alpha, red, green, blue);
                Logger.W(Logger.getTag(), "Change seek bar..before " + alpha + " :: " + red + " , " + green + " , " + blue + " :: " + code + " :: " + String.format("%06X", code & 0xFFFFFF));

                // Puts the reported progress into the channel of the bar that moved; the others
                // keep their current bar values.
                if (seekBar.getId() == R.id.alpha_bar) {
                    alpha = progress;
                } else if (seekBar.getId() == R.id.red_bar) {
                    red = progress;
                } else if (seekBar.getId() == R.id.green_bar) {
                    green = progress;
                } else if (seekBar.getId() == R.id.blue_bar) {
                    blue = progress;
                }

                // Example: red 255, green 128, blue 0 with alpha off gives 0xFFFF8000, which shows
                // as hex FF8000 and hue of about 30 degrees.
                code = Color.argb(mSupportAlpha ? alpha : 255, red, green, blue);
                Logger.W(Logger.getTag(), "Change seek bar..code " + (mSupportAlpha ? alpha : 255) + " :: " + red + " , " + green + " , " + blue + " :: " + code + " :: " + String.format("%06X", code & 0xFFFFFF));

                // refreshHSV also copies this value's alpha into the alpha field, which is how the
                // alpha bar reaches getColor.
                refreshHex(code);
                refreshHSV(code);
                changePickerColor();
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
     * Builds the hue strip once; the null check on viewHue makes repeat calls do nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void makeRGBBar() {
        if (viewHue != null) {
            return;
        }

        viewHue = findViewById(R.id.bg_rgb);
        viewHueImage = findViewById(R.id.bg_rgb_image);
        // resize runs once the drawable gets real bounds after layout, so the gradient uses the
        // strip's real width.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                Shader shader = new LinearGradient(0, 0, viewHue.getWidth(), 0,
                        new int[]{
                                Color.parseColor("#ff0000"), Color.parseColor("#ffff00"), Color.parseColor("#00ff00"), Color.parseColor("#00ffff"),
                                Color.parseColor("#0000ff"), Color.parseColor("#ff00ff"), Color.parseColor("#ff0000")
                        },
                        new float[]{0, 0.17f, 0.33f, 0.5f, 0.67f, 0.83f, 1.0f},
                        Shader.TileMode.CLAMP);

                // The cursor cannot be placed while measured sizes are still 0, so the first
                // placement waits for this callback after initColorPickerWithColor sets the flag.
                if (bNeedUpdateHueCursor) {
                    bNeedUpdateHueCursor = false;
                    moveCursor(viewHue, viewCursorHue);
                }

                return shader;
            }
        };

        // Rectangle with rounded 3dp corners, painted by the shader factory above.
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setCornerRadius(BitmapUtils.dpToPx(3));
        p.setShaderFactory(sf);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewHueImage.setBackground(p);
        } else {
            viewHueImage.setBackgroundDrawable(p);
        }
        viewHueImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        viewCursorHue = (ImageView) findViewById(R.id.rgb_cursor);

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taps and drags update the hue; any other action, such as cancel, is left
                // unhandled.
                if (event.getAction() != MotionEvent.ACTION_MOVE &&
                        event.getAction() != MotionEvent.ACTION_DOWN &&
                        event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // x is clamped to just below the width, so the far right edge gives a hue just
                // under 360.
                float x = event.getX();
                if (x < 0) {
                    x = 0;
                }
                if (x >= viewHue.getMeasuredWidth()) {
                    x = viewHue.getMeasuredWidth() - 0.001f;
                }

                // Example: on a 360px strip, x 90 gives hue 90.
                float hue = (360f / viewHue.getMeasuredWidth()) * x;
                // 360 and 0 are the same red, so 0 is stored.
                if (hue == 360f) {
                    hue = 0f;
                }
                setHue(hue);

                Logger.W(Logger.getTag(), "Set.. hue, sat");

                // A new hue changes the square's pure-hue corner, the alpha strip's colour, the
                // RGB controls and the preview, so all of them are refreshed here.
                moveCursor(viewHue, viewCursorHue);
                refreshValBar();
                refreshAlphaBar();
                refreshRGBWithoutAlpha(getColor());
                changePickerColor();

                return true;
            }
        });
    }

    /**
     * Builds the saturation/brightness square once, guarded by viewVal like the hue strip.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void makeValBar() {
        if (viewVal != null) {
            return;
        }

        viewVal = findViewById(R.id.bg_val);
        viewValImage = findViewById(R.id.bg_val_image);
        viewCursorVal = (ImageView) findViewById(R.id.val_cursor);

        // Paints the square for the current hue; the cursor may wait for the shader's resize.
        refreshValBar();

        viewVal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_MOVE &&
                        event.getAction() != MotionEvent.ACTION_DOWN &&
                        event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // Saturation comes from x and brightness from y, each clamped to the square.
                float x = event.getX();
                if (x < 0) {
                    x = 0;
                }
                if (x > viewVal.getMeasuredWidth()) {
                    x = viewVal.getMeasuredWidth();
                }
                // Example: on a 200px-wide square, x 50 gives saturation 0.25.
                float sat = (1f / viewVal.getMeasuredWidth()) * x;
                setSat(sat);

                float y = event.getY();
                if (y < 0) {
                    y = 0;
                }
                if (y > viewVal.getMeasuredHeight()) {
                    y = viewVal.getMeasuredHeight();
                }
                // Brightness runs top to bottom: on a 100px-high square, y 25 gives 0.75, the top
                // edge 1 and the bottom 0.
                float val = 1f - (1f / viewVal.getMeasuredHeight() * y);
                setVal(val);

                moveCursor(viewVal, viewCursorVal);

                refreshRGBWithoutAlpha(getColor());
                changePickerColor();
                refreshAlphaBar();

                return true;
            }
        });
    }

    /**
     * Builds the alpha strip once, guarded by viewAlpha.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void makeAlphaBar() {
        if (viewAlpha != null) {
            return;
        }

        viewAlpha = findViewById(R.id.bg_alpha);
        viewAlphaImage = findViewById(R.id.bg_alpha_image);
        viewAlphaImageOverlay = findViewById(R.id.bg_alpha_image_overlay);

        // Returns before the cursor is looked up, so with alpha off viewCursorAlpha stays null;
        // every later alpha-cursor call checks mSupportAlpha first.
        if(!mSupportAlpha) {
            findViewById(R.id.layout_alpha).setVisibility(View.GONE);

            return;
        }

        // The tiled pattern goes underneath; the overlay view carries the transparent-to-colour
        // gradient from refreshAlphaBar.
        Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.transparent_pattern);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewAlphaImage.setBackground(new CurvedAndTiled(bm, BitmapUtils.dpToPx(2)));
        } else {
            viewAlphaImage.setBackgroundDrawable(new CurvedAndTiled(bm, BitmapUtils.dpToPx(2)));
        }

        viewCursorAlpha = (ImageView) findViewById(R.id.alpha_cursor);

        refreshAlphaBar();

        viewAlpha.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_MOVE &&
                        event.getAction() != MotionEvent.ACTION_DOWN &&
                        event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                float x = event.getX();
                if (x < 0) {
                    x = 0;
                }
                if (x > viewAlpha.getMeasuredWidth()) {
                    x = viewAlpha.getMeasuredWidth() - 0.001f;
                }

                // Maps x to 0..255; example: on a 300px strip, x 150 gives round(127.5) = 128.
                int alpha = Math.round((255f / viewAlpha.getMeasuredWidth()) * x);
                setAlpha(alpha);
                // Keeps the RGB tab's alpha bar matched; the hex field is not touched because it
                // shows only RGB.
                mAlphaBar.setProgress(alpha);

                moveCursor(viewAlpha, viewCursorAlpha);

                changePickerColor();

                return true;
            }
        });
    }

    /**
     * Two tabs: RGB starts selected, and each click selects one tab and shows its layout while
     * hiding the other's.
     */
    private void makeTabs() {
        findViewById(R.id.tab_rgb).setSelected(true);
        findViewById(R.id.tab_hsb).setSelected(false);

        findViewById(R.id.tab_rgb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab_rgb).setSelected(true);
                findViewById(R.id.tab_hsb).setSelected(false);

                findViewById(R.id.layout_rgb).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_hsb).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.tab_hsb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tab_rgb).setSelected(false);
                findViewById(R.id.tab_hsb).setSelected(true);

                findViewById(R.id.layout_rgb).setVisibility(View.GONE);
                findViewById(R.id.layout_hsb).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Add passes the colour to the caller and closes the dialog; Cancel only closes it.
     */
    private void makeConfirmButtons() {
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets no colour argument, so the colour rides on the button view's
                // tag.
                v.setTag((Integer) getColor());
                mAddListener.onClick(v);

                AddColorDialog.this.dismiss();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddColorDialog.this.dismiss();
            }
        });
    }

    /**
     * Hue in degrees 0 to 360, then saturation and brightness 0 to 1; every input path writes the
     * current colour here.
     */
    final float[] currentColorHsv = new float[3];

    /**
     * Set when the initial colour is loaded, so each cursor is placed by its shader's resize
     * callback once measured sizes exist; each is cleared after one use.
     */
    private boolean bNeedUpdateHueCursor, bNeedUpdateValCursor, bNeedUpdateAlphaCursor;
    private View viewHue, viewVal, viewAlpha;
    private View viewHueImage, viewValImage, viewAlphaImage, viewAlphaImageOverlay;
    private View pickerColor;
    private View viewCursorHue, viewCursorVal, viewCursorAlpha;

    /**
     * Alpha 0 to 255, kept apart from the HSV array because HSV has no alpha; getColor joins them.
     */
    private int alpha;

    private void refreshValBar()
    {
        // Working on a copy leaves currentColorHsv untouched. Saturation and value are forced to 1
        // so the horizontal gradient ends at the pure hue and brightness comes only from the
        // vertical gradient.
        float[] color = new float[currentColorHsv.length];
        for(int i = 0; i < currentColorHsv.length; ++i) {
            color[i] = currentColorHsv[i];
        }
        color[1] = 1f;
        color[2] = 1f;
        final int rgb = Color.HSVToColor(color);

        // Vertical white-to-black multiplied by horizontal white-to-hue: the top-left is white,
        // the top-right the pure hue, and the bottom row black.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                Shader shader1 = new LinearGradient(0, 0, 0, viewVal.getHeight(),
                        Color.WHITE, Color.BLACK,
                        Shader.TileMode.CLAMP);
                Shader shader2 = new LinearGradient(0, 0, viewVal.getWidth(), 0,
                        Color.WHITE, rgb,
                        Shader.TileMode.CLAMP);
                Shader shader = new ComposeShader(shader1, shader2, PorterDuff.Mode.MULTIPLY);

                // First placement of the square's cursor is deferred until after layout, as for
                // the hue strip.
                if (bNeedUpdateValCursor) {
                    bNeedUpdateValCursor = false;
                    moveCursor(viewVal, viewCursorVal);
                }

                return shader;
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setCornerRadius(BitmapUtils.dpToPx(3));
        p.setShaderFactory(sf);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewValImage.setBackground(p);
        } else {
            viewValImage.setBackgroundDrawable(p);
        }
        viewValImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Repaints the alpha overlay for the current colour; with alpha off it does nothing.
     */
    private void refreshAlphaBar()
    {
        if(!mSupportAlpha) {
            return;
        }

        // The opaque form of the current colour is the gradient's end, whatever alpha is selected
        // now.
        final int rgb = getColor() | 0xff000000;
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Runs from fully transparent (0) at the left to the opaque colour at the right,
                // over the checkerboard.
                Shader shader = new LinearGradient(0, 0, viewVal.getMeasuredWidth(), 0,
                        0, rgb,
                        Shader.TileMode.CLAMP);
                if (bNeedUpdateAlphaCursor) {
                    bNeedUpdateAlphaCursor = false;
                    moveCursor(viewAlpha, viewCursorAlpha);
                }

                return shader;
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setCornerRadius(BitmapUtils.dpToPx(3));
        p.setShaderFactory(sf);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewAlphaImageOverlay.setBackground(p);
        } else {
            viewAlphaImageOverlay.setBackgroundDrawable(p);
        }
    }

    /**
     * Places a cursor to match the current state; which value is used depends on which cursor is
     * passed. It needs measured sizes, so before layout it puts the cursor at the corner.
     */
    protected void moveCursor(View parent, View cursor) {
        float x = 0, y = 0;
        // Example: hue 180 on a 360px strip gives x 180; with a 20px cursor, leftMargin is the
        // strip's left edge plus 170.
        if (cursor == viewCursorHue) {
            x = getHue() * parent.getMeasuredWidth() / 360f;
            if (x == parent.getMeasuredWidth()) {
                x = 0;
            }
        } else if (cursor == viewCursorVal) {
            x = getSat() * parent.getMeasuredWidth();
            y = (1f - getVal()) * parent.getMeasuredHeight();
        } else if (cursor == viewCursorAlpha) {
            x = getAlpha() * parent.getMeasuredWidth() / 255f;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cursor.getLayoutParams();

        // Subtracting half the cursor's size centres it on the point, and the parent's left and
        // top shift it into the shared RelativeLayout's coordinates.
        lp.leftMargin = (int) (parent.getLeft() + x - Math.floor(cursor.getMeasuredWidth() / 2));
        lp.topMargin = (int) (parent.getTop() + y - Math.floor(cursor.getMeasuredHeight() / 2));

        // The margins are kept between 0 and the parent's size minus the cursor's size, so the
        // cursor cannot go past the edges.
        if (lp.leftMargin < 0) {
            lp.leftMargin = 0;
        } else if (lp.leftMargin > parent.getMeasuredWidth() - cursor.getMeasuredWidth()) {
            lp.leftMargin = parent.getMeasuredWidth() - cursor.getMeasuredWidth();
        }
        if (lp.topMargin < 0) {
            lp.topMargin = 0;
        } else if (lp.topMargin > parent.getMeasuredHeight() - cursor.getMeasuredHeight()) {
            lp.topMargin = parent.getMeasuredHeight() - cursor.getMeasuredHeight();
        }

        cursor.setLayoutParams(lp);
    }

    /**
     * HSVToColor always gives an opaque colour, so its RGB is masked and the stored alpha put in
     * the top byte.
     */
    private int getColor() {
        int color = Color.HSVToColor(currentColorHsv);

        // Example: HSV {30, 1, 1} with alpha 128 gives 0x00FF8000 | 0x80000000 = 0x80FF8000.
        return (color & 0xffffff) | (alpha << 24);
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

    private void setHue(float h) {
        currentColorHsv[0] = h;
    }

    private void setSat(float s) {
        currentColorHsv[1] = s;
    }

    private void setAlpha(int a) {
        alpha = a;
    }

    private void setVal(float v) {
        currentColorHsv[2] = v;
    }

    /**
     * Loads an ARGB value into the HSV state and alpha, then moves the hue and square cursors and
     * repaints the shaders that depend on hue.
     */
    private void refreshHSV(int code) {
        // With alpha off the top byte is forced to 0xFF, so alpha becomes 255.
        if(!mSupportAlpha) {
            code |= 0xFF000000;
        }

        Color.colorToHSV(code, currentColorHsv);
        // Unlike refreshHSVWithoutAlpha, this also takes the value's alpha.
        alpha = Color.alpha(code);

        Logger.W(Logger.getTag(), "Color :: " + code + " :: " + currentColorHsv[0] + ", " + currentColorHsv[1] + ", " + currentColorHsv[2] + " :: " + getColor());

        moveCursor(viewHue, viewCursorHue);
        moveCursor(viewVal, viewCursorVal);

        refreshValBar();
        if(mSupportAlpha) {
            refreshAlphaBar();
            moveCursor(viewAlpha, viewCursorAlpha);
        }
    }

    /**
     * Pushes an ARGB value, alpha included, to the hex field and the four RGB seek bars.
     */
    private void refreshRGB(int code) {
        if(!mSupportAlpha) {
            code |= 0xFF000000;
        }

        // With alpha off this is always 255.
        alpha = Color.alpha(code);

        if (mHexCode != null) {
            String hex = String.format("%06X", code & 0xFFFFFF);
            // setText only runs when the text differs, so the caret does not jump and the watcher
            // is not re-run for nothing; the caret then goes to the end.
            if (!mHexCode.getText().toString().contentEquals(hex)) {
                mHexCode.setText(hex);
                mHexCode.setSelection(mHexCode.getText().length());
            }
        }

        if(mAlphaBar != null) {
            Logger.W(Logger.getTag(), "Alpha Color :: " + alpha);
            mAlphaBar.setProgress(alpha);
        }

        if (mRedBar != null) {
            mRedBar.setProgress(Color.red(code));
        }
        if (mGreenBar != null) {
            mGreenBar.setProgress(Color.green(code));
        }
        if (mBlueBar != null) {
            mBlueBar.setProgress(Color.blue(code));
        }
    }

    /**
     * Same as refreshHSV but leaves the alpha field alone; used when input such as hex or hue
     * carries no alpha of its own.
     */
    private void refreshHSVWithoutAlpha(int color) {
        Color.colorToHSV(color, currentColorHsv);

        Logger.W(Logger.getTag(), "Color :: " + color + " :: " + currentColorHsv[0] + ", " + currentColorHsv[1] + ", " + currentColorHsv[2] + " :: " + getColor());

        moveCursor(viewHue, viewCursorHue);
        moveCursor(viewVal, viewCursorVal);

        refreshValBar();
        if(mSupportAlpha) {
            refreshAlphaBar();
            moveCursor(viewAlpha, viewCursorAlpha);
        }
    }

    /**
     * Takes red, green and blue from code but sets the alpha bar from the stored alpha field, so
     * hex or hue edits keep the chosen transparency.
     */
    private void refreshRGBWithoutAlpha(int code) {
        if (mHexCode != null) {
            String hex = String.format("%06X", code & 0xFFFFFF);

            if (!mHexCode.getText().toString().contentEquals(hex)) {
                mHexCode.setText(hex);
                mHexCode.setSelection(mHexCode.getText().length());
            }
        }

        if(mAlphaBar != null) {
            Logger.W(Logger.getTag(), "Alpha Color :: " + alpha);
            mAlphaBar.setProgress(alpha);
        }

        if (mRedBar != null) {
            mRedBar.setProgress(Color.red(code));
        }
        if (mGreenBar != null) {
            mGreenBar.setProgress(Color.green(code));
        }
        if (mBlueBar != null) {
            mBlueBar.setProgress(Color.blue(code));
        }
    }

    /**
     * Seeds all state from the starting colour, deferring the hue and square cursors until after
     * layout.
     */
    private void initColorPickerWithColor(int code) {
        if(!mSupportAlpha) {
            code |= 0xFF000000;
        }

        alpha = Color.alpha(code);
        Color.colorToHSV(code, currentColorHsv);

        Logger.W(Logger.getTag(), "Color :: " + code + " :: " + currentColorHsv[0] + ", " + currentColorHsv[1] + ", " + currentColorHsv[2] + " :: Alpha " + alpha);

        // Measured sizes are still 0 during construction, so these cursors are placed by the
        // shader resize callbacks.
        bNeedUpdateHueCursor = true;
        bNeedUpdateValCursor = true;

        refreshValBar();
        if(mSupportAlpha) {
            bNeedUpdateAlphaCursor = true;
            refreshAlphaBar();
            moveCursor(viewAlpha, viewCursorAlpha);
        }

        // Written without a compare, unlike the refresh helpers; the text watcher only acts while
        // the field has focus.
        if (mHexCode != null) {
            String hex = String.format("%06X", code & 0xFFFFFF);
            mHexCode.setText(hex);
        }

        if(mAlphaBar != null) {
            Logger.W(Logger.getTag(), "Alpha Color :: " + alpha);
            mAlphaBar.setProgress(alpha);
        }

        if (mRedBar != null) {
            mRedBar.setProgress(Color.red(code));
        }
        if (mGreenBar != null) {
            mGreenBar.setProgress(Color.green(code));
        }
        if (mBlueBar != null) {
            mBlueBar.setProgress(Color.blue(code));
        }

        changePickerColor();
    }

    /**
     * Shows getColor() on the swatch and stores it in the swatch's tag as an Integer.
     */
    private void changePickerColor() {
        pickerColor.setBackgroundColor(getColor());
        pickerColor.setTag((Integer) getColor());

        // Any colour change made while the hex field is focused ends editing: focus moves to the
        // swatch and the keyboard closes.
        if(mHexCode != null && mHexCode.hasFocus()) {
            mHexCode.clearFocus();

            InputMethodManager m = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(m != null) {
                m.hideSoftInputFromWindow(mHexCode.getWindowToken(), 0);
            }

            pickerColor.requestFocus();
        }
    }

    /**
     * Updates only the hex field, used when the seek bars already hold the new value; it shows the
     * low 24 bits as six uppercase digits.
     */
    private void refreshHex(int code) {
        if (mHexCode != null) {
            String hex = String.format("%06X", code & 0xFFFFFF);
            if (!mHexCode.getText().toString().contentEquals(hex)) {
                mHexCode.setText(hex);
                mHexCode.setSelection(mHexCode.getText().length());
            }
        }
    }
}
