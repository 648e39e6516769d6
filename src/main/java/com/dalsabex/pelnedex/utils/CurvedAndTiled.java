/*
 * Fills its bounds with a bitmap repeated through a shader and clipped to a rounded rectangle.
 * Because the shader has no local matrix, tiles line up with the canvas origin rather than the
 * bounds' corner.
 */
package com.dalsabex.pelnedex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** A drawable that repeats a bitmap over its bounds with corners rounded by the given radius. */
public class CurvedAndTiled extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    public CurvedAndTiled(Bitmap bitmap, int radius) {
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        mRadius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // The rect is rebuilt on each draw so it follows the current bounds.
        canvas.drawRoundRect(new RectF(getBounds()), mRadius, mRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners leave pixels uncovered, whatever the
        // bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }
}
