/*
 * Draws a saturation/value square for the current hue, with a draggable circular handle.
 * Saturation runs from white on the left to the pure hue on the right. This layer is cached in a
 * bitmap that is rebuilt when the size or the rounded hue changes. Value comes from a
 * transparent-to-black shader drawn on top. Touches map the position back to saturation and value,
 * and report them to the listener with the handle's on-screen position. Every redraw places the
 * handle at (saturation × width, (1 − value) × height), inset by the handle radius.
 */
package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import app.util.BitmapUtils;

/**
 * Spectrum Color Picker
 *
 * 彩度（横軸）と明度（縦軸）を選択する色ビュー
 */
public class SpectrumView extends View {
	private Bitmap hueBitmap;
	private float hue;
	private float saturation = 1.0F;
	private float value = 1.0F;
	private int handleRadius;
	private int handleStrokeWidth;
	private int cornerRadius;
	private boolean touching;
	/**
	 * Saturation held for when value is at or near zero, where saturation cannot be seen. The
	 * setters update it only while value is above 0.001.
	 */
	private float lastSaturation = 1.0F;

	private ColorChangeListener listener;

	private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private final Path clipPath = new Path();
	/**
	 * Rounded hue the cached bitmap was built for. It stays -1 until the first successful build,
	 * so onDraw builds the bitmap once the view has a size.
	 */
	private int lastHue = -1;
	private final float[] hsv = new float[3];
	private final int[] screenLocation = new int[2];


	public SpectrumView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initDimensions();
	}

	private static float clamp(float value, float min, float max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	private static float clamp01(float value) {
		if (value < 0f) return 0f;
		if (value > 1f) return 1f;
		return value;
	}

	private void initDimensions() {
		handleRadius = BitmapUtils.dpToPx(14);
		handleStrokeWidth = BitmapUtils.dpToPx(2);
		cornerRadius = BitmapUtils.dpToPx(4);

		handleStrokePaint.setStyle(Paint.Style.STROKE);
		handleStrokePaint.setColor(Color.WHITE);
		handleStrokePaint.setStrokeWidth(handleStrokeWidth);
	}

	private void rebuildHueBitmap(int w, int h) {
		if (w <= 0 || h <= 0) return;

		if (hueBitmap != null) {
			// The old bitmap is recycled before being replaced, so it must not be referenced after
			// a rebuild.
			hueBitmap.recycle();
		}

		hueBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(hueBitmap);

		int hueColor = Color.HSVToColor(new float[] {hue, 1.0f, 1.0f});
		huePaint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, huePaint);

		lastHue = Math.round(hue);
	}

	private void rebuildValueGradient(int w, int h) {
		if (w <= 0 || h <= 0) return;

		// value=0 (黒) が下 。value=1 (明るい) が上
		valuePaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
	}

	private void updateFromTouch(float x, float y, boolean afterTouchRelease) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) return;

		// Example: in a 200×100 view, a touch at (50,25) gives saturation 0.25 and value 1 − 0.25
		// = 0.75. Touches outside the view are clamped to the edges.
		float s = clamp01(x / (float) w);
		float vVal = clamp01(1f - (y / (float) h));

		// value が 0 付近（黒）では彩度が見た目に現れないため、
		// タッチ中でなく value がほぼ 0 のときは直前の彩度（lastSaturation）を維持する。
		final float epsV = 0.001f;
		if (touching || vVal > epsV) {
			lastSaturation = s;
		} else {
			s = lastSaturation;
		}

		this.saturation = s;
		this.value = vVal;

		invalidate();

		if (listener != null) {
			// The reported position uses the same clamp as onDraw, so it is the drawn handle's
			// centre in screen pixels, not the raw finger point.
			float rawHandleX = saturation * w;
			float rawHandleY = (1f - value) * h;
			float handleX = clamp(rawHandleX, handleRadius, w - handleRadius);
			float handleY = clamp(rawHandleY, handleRadius, h - handleRadius);

			// Current (x, y) is **view** local.
			getLocationOnScreen(screenLocation);
			int screenX = screenLocation[0] + Math.round(handleX);
			int screenY = screenLocation[1] + Math.round(handleY);

			listener.onColorChanged(saturation, value, afterTouchRelease, screenX, screenY);
		}
	}


	public void setListener(ColorChangeListener listener) {
		this.listener = listener;
	}

	public interface ColorChangeListener {
		void onColorChanged(float saturation, float value, boolean afterTouchRelease, int screenX, int screenY);
	}

	public void setSaturation(float saturation) {
		this.saturation = clamp01(saturation);
		// Setting saturation while value is near zero leaves lastSaturation unchanged. setValue
		// never touches it.
		if (value > 0.001f) {
			lastSaturation = this.saturation;
		}
		invalidate();
	}

	public float getSaturation() {
		return saturation;
	}

	public void setValue(float value) {
		this.value = clamp01(value);
		invalidate();
	}

	public float getValue() {
		return value;
	}

	public void setSaturationAndValue(float saturation, float value) {
		this.saturation = clamp01(saturation);
		this.value = clamp01(value);

		if (this.value > 0.001f) {
			lastSaturation = this.saturation;
		}

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		bounds.set(0, 0, w, h);
		clipPath.reset();
		clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);

		rebuildHueBitmap(w, h);
		rebuildValueGradient(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) return;

		if (hueBitmap == null || lastHue != Math.round(hue)) {
			rebuildHueBitmap(w, h);
			rebuildValueGradient(w, h);
		}

		int save = canvas.save();
		// Only the gradient layers are clipped to the rounded corners. The handle is drawn after
		// restoreToCount, so it is not clipped.
		canvas.clipPath(clipPath);
		canvas.drawBitmap(hueBitmap, 0, 0, null);
		canvas.drawRect(bounds, valuePaint);
		canvas.restoreToCount(save);

		float rawHandleX = saturation * w;
		float rawHandleY = (1f - value) * h;
		// Keeps the whole circle inside the view. Example: width 200 with a 28px radius limits the
		// centre to x in [28,172], so saturation 0 is drawn at 28, not 0.
		float handleX = clamp(rawHandleX, handleRadius, w - handleRadius);
		float handleY = clamp(rawHandleY, handleRadius, h - handleRadius);

		hsv[0] = hue;
		hsv[1] = saturation;
		hsv[2] = value;
		int handleColor = Color.HSVToColor(hsv);
		handleFillPaint.setColor(handleColor);

		canvas.drawCircle(handleX, handleY, handleRadius, handleFillPaint);
		canvas.drawCircle(handleX, handleY, handleRadius, handleStrokePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				updateFromTouch(event.getX(), event.getY(), false);
				return true;

			case MotionEvent.ACTION_MOVE:
				updateFromTouch(event.getX(), event.getY(), false);
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The final event is reported with afterTouchRelease true. touching is cleared
				// only after this call, so the update still runs as a touch update.
				updateFromTouch(event.getX(), event.getY(), true);
				touching = false;
				return true;

			default:
				return super.onTouchEvent(event);
		}
	}

	public void setHue(float hue) {
		// A hue of 360 or more becomes 0, as does a negative hue, so the stored hue stays in
		// [0,360).
		if (hue >= 360f) {
			hue = 0f;
		}
		if (hue < 0f) {
			hue = 0f;
		}

		// Skips the rebuild when both the exact and the rounded hue are unchanged.
		if (this.hue == hue && lastHue == Math.round(hue)) {
			return;
		}

		this.hue = hue;
		// Before layout the rebuild returns early without setting lastHue, and onDraw builds the
		// bitmap later.
		rebuildHueBitmap(getWidth(), getHeight());
		invalidate();
	}
}
