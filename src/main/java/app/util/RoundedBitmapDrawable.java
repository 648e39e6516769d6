package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {

    // custom drawable radius
    private final float radius;
    // actual drawing destination
    private final RectF bounds = new RectF();
    // Custom Shader
    private final BitmapShader shader;
    // Draw that bitmap.
    private final Paint paint;


    public RoundedBitmapDrawable(Bitmap bitmap, float radius) {

        this.radius = radius;
        // REPEAT tiles the bitmap at its own size from the origin instead of scaling it, so an
        // area larger than the bitmap shows repeats.
        this.shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setShader(shader);
    }

    // Draws the bitmap as a rounded rectangle
    @Override
    public void draw(Canvas canvas) {

        canvas.drawRoundRect(bounds, radius, radius, paint);

    }

    // Rest of the code is for colour filters, and alpha - optional basic stuff
    @Override
    public int getOpacity() {
        // Rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    // Matches the drawing area to the new bounds
    @Override
    protected void onBoundsChange(Rect bounds) {

        super.onBoundsChange(bounds);
        // Bounds are rebased to (0,0), so a 100x80 area gives a 100x80 round rect at the origin.
        // Until this runs the rect is empty and draw paints nothing.
        this.bounds.set(0, 0, bounds.width(), bounds.height());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

        paint.setColorFilter(colorFilter);
    }
}
