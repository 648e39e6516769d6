/*
 * Draws a ring split horizontally: the upper half of the band is filled with the ring color, the
 * lower half with the current color, and each half gets a thin dark outline. A four-arm crosshair
 * is drawn at the center. The setters store a color and call invalidate to request a redraw.
 * onDraw rebuilds every path from the view's current size, reusing the Path and RectF fields on
 * each frame.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class RingView extends View {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ringPath = new Path();
    private final Path currentPath = new Path();
    private final Path tickPath = new Path();
    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();

    /**
     * The default ring color is a translucent dark grey. A current color of 0 is fully
     * transparent, so until it is set the lower half shows only its outline.
     */
    private int ringColor = Color.argb(217, 64, 64, 64);
    private int currentColor = 0;

    public RingView(Context context) {
        super(context);
        initView();
    }

    /**
     * Converts dp to pixels with the display density; for example, 14dp is 42 px at density 3.0.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void initView() {
        // Clears the will-not-draw flag so that onDraw is called.
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1.0f));
        strokePaint.setColor(Color.argb(230, 26, 26, 26));

        fillPaint.setStyle(Paint.Style.FILL);
        currentFillPaint.setStyle(Paint.Style.FILL);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(dp(2.0f));
        tickPaint.setStrokeCap(Paint.Cap.SQUARE);
        tickPaint.setColor(Color.argb(204, 26, 26, 26));

        setElevation(dp(2.0f));
    }

    public void setCurrentColor(int color) {
        currentColor = color;
        invalidate();
    }

    public void setRingColor(int color) {
        ringColor = color;
        invalidate();
    }

    public int getRingColor() {
        return ringColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (width <= 0 || height <= 0) return;

        float size = Math.min(width, height);
        float outlineWidth = dp(2.0f);
        float bandWidth = dp(14.0f);
        float centerX = width * 0.5f;
        float centerY = height * 0.5f;

        // The outer rectangle is inset by the outline width so the stroke stays inside the bounds;
        // the inner one is inset a further 14dp band width.
        outerRect.set(outlineWidth, outlineWidth, width - outlineWidth, height - outlineWidth);
        innerRect.set(
            outerRect.left + bandWidth,
            outerRect.top + bandWidth,
            outerRect.right - bandWidth,
            outerRect.bottom - bandWidth
        );

        // Both radii use the shorter side so the ring stays circular in a non-square view. At
        // 200x300 px and density 1, the outer radius is 98 and the inner radius is 84.
        float outerRadius = Math.min(outerRect.width(), outerRect.height()) * 0.5f;
        float innerRadius = Math.min(innerRect.width(), innerRect.height()) * 0.5f;

        // Upper half of the band shows the ring color.
        ringPath.reset();
        // Angles start at 3 o'clock and run clockwise, so 180° swept by 180° traces the top half
        // of the outer circle. arcTo then runs back along the inner circle, and close seals the
        // half-band.
        ringPath.addArc(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius, 180f, 180f);
        ringPath.arcTo(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius, 0f, -180f, false);
        ringPath.close();

        fillPaint.setColor(ringColor);
        canvas.drawPath(ringPath, fillPaint);
        canvas.drawPath(ringPath, strokePaint);

        // Lower half of the band shows the current color.
        currentPath.reset();
        // Sweeping 0° to 180° covers the bottom half of the outer circle, and the inner arc
        // returns from 180° back to 0°.
        currentPath.addArc(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius, 0f, 180f);
        currentPath.arcTo(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius, 180f, -180f, false);
        currentPath.close();

        currentFillPaint.setColor(currentColor);
        canvas.drawPath(currentPath, currentFillPaint);
        canvas.drawPath(currentPath, strokePaint);

        // Crosshair in the center with a small gap around the middle.
        float armLength = size * 0.12f;
        float gap = size * 0.04f;
        tickPath.reset();
        tickPath.moveTo(centerX - gap - armLength, centerY);
        tickPath.lineTo(centerX - gap, centerY);
        tickPath.moveTo(centerX + gap, centerY);
        tickPath.lineTo(centerX + gap + armLength, centerY);
        tickPath.moveTo(centerX, centerY - gap - armLength);
        tickPath.lineTo(centerX, centerY - gap);
        tickPath.moveTo(centerX, centerY + gap);
        tickPath.lineTo(centerX, centerY + gap + armLength);
        canvas.drawPath(tickPath, tickPaint);
    }
}
