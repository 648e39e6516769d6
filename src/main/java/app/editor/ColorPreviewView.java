package app.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The floating colour bubble the colour picker shows above the finger while dragging: a rounded
 * swatch of the previewed colour with a white rim, placed so its bottom centre is at the touch.
 */
public class ColorPreviewView extends View {
    private static final int SIZE_DP = 56;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ColorPreviewView(Context context) {
        super(context);
        rim.setStyle(Paint.Style.STROKE);
        rim.setColor(Color.WHITE);
        rim.setStrokeWidth(getPreviewWidthPx() / 16f);
    }

    public static int getPreviewWidthPx() {
        return Math.round(SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getPreviewHeightPx() {
        return getPreviewWidthPx();
    }

    public void setPreviewColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    /** Moves the bubble so that it sits just above screen point (x, y). */
    public void showAt(int x, int y) {
        setX(x - getPreviewWidthPx() / 2f);
        setY(y - getPreviewHeightPx() * 1.5f);
        setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rim.getStrokeWidth() / 2f;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float radius = bounds.width() / 4f;
        canvas.drawRoundRect(bounds, radius, radius, fill);
        canvas.drawRoundRect(bounds, radius, radius, rim);
    }
}
