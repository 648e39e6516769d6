/*
 * Full-size overlay that dims its whole area. After highlight is called with a non-empty
 * rectangle, it cuts a rounded hole through the dimming and traces the edge with a wide
 * translucent stroke under a narrow solid one. hide and highlight only change state and
 * invalidate; onDraw does all the drawing.
 */
package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** チュートリアル対象を抜き取る半透明のスポットライト層。 */
final class SpotlightView extends View {
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path highlightPath = new Path();
    private final RectF highlightRect = new RectF();
    private boolean highlighted;
    private float radius;

    public SpotlightView(Context context) {
        this(context, null);
    }

    public SpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The CLEAR cut in onDraw needs its own offscreen buffer. The hardware layer and the
        // saveLayer both provide one, so the hole shows the content beneath this view.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        dimPaint.setColor(0x99000000);
        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(dp(2));
        outlinePaint.setColor(0xFF79C046);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(dp(6));
        glowPaint.setColor(0x8C79C046);
    }

    void hide() {
        highlighted = false;
        invalidate();
    }

    /**
     * Copies the rectangle into highlightRect, so later changes to the caller's object do not move
     * the hole. The radius is in pixels.
     */
    void highlight(RectF rect, float cornerRadiusPx) {
        highlightRect.set(rect);
        radius = cornerRadiusPx;
        highlighted = true;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int layer = canvas.saveLayer(0, 0, width, height, null);
        canvas.drawRect(0, 0, width, height, dimPaint);
        // An empty or hidden highlight leaves only the dimming. Strokes are centered on the edge,
        // so the glow is drawn first and the outline sits on top, with half of each stroke falling
        // inside the hole.
        if (highlighted && highlightRect.width() > 0 && highlightRect.height() > 0) {
            highlightPath.reset();
            highlightPath.addRoundRect(highlightRect, radius, radius, Path.Direction.CW);
            canvas.drawPath(highlightPath, cutPaint);
            canvas.drawRoundRect(highlightRect, radius, radius, glowPaint);
            canvas.drawRoundRect(highlightRect, radius, radius, outlinePaint);
        }
        canvas.restoreToCount(layer);
    }
}
