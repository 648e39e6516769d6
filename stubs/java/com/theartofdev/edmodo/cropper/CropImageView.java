// Replacement for Android-Image-Cropper (not served): a view over an image with a crop rectangle that the finger moves and resizes on a pixel grid.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final int MOVE = 0;
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;

    private final Paint shade = new Paint();
    private final Paint border = new Paint();
    private final Rect crop = new Rect();
    private final float edgeRadius;
    private Bitmap image;
    private Bitmap overlay;
    private GestureDetector gestures;
    private int minWidth = 1;
    private int minHeight = 1;
    private int gridStep = 1;
    private int gridOffset;
    private boolean fixAspectRatio;
    private int dragMode = -1;
    private float lastX;
    private float lastY;
    private final RectF dragRect = new RectF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x88000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        edgeRadius = 24 * getResources().getDisplayMetrics().density;
    }

    /**
     * Does nothing, so the view never zooms; the library's zooms in when the crop window gets
     * small.
     */
    public void setAutoZoomEnabled(boolean enabled) {}

    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        invalidate();
    }

    /** Drops the image and what is drawn over the crop rectangle. */
    public void clearImage() {
        image = null;
        overlay = null;
        invalidate();
    }

    /** The crop rectangle covers the whole view again. */
    public void resetCropRect() {
        crop.set(0, 0, getWidth(), getHeight());
        invalidate();
    }

    /**
     * The minimums hold in view pixels while dragging; the library applies them to the cropped
     * image's own pixels.
     */
    public void setMinCropResultSize(int width, int height) {
        minWidth = Math.max(1, width);
        minHeight = Math.max(1, height);
    }

    /** The crop rectangle's edges stay on multiples of {@code step} (plus {@code offset}) in view pixels. */
    public void setSnapGrid(int step, int offset) {
        gridStep = Math.max(1, step);
        gridOffset = offset;
    }

    void setFixAspectRatio(boolean fixed) {
        fixAspectRatio = fixed;
    }

    /** A picture drawn stretched over the crop rectangle, such as pasted pixels being placed. */
    public void setOverlayImage(Bitmap bitmap) {
        overlay = bitmap;
        invalidate();
    }

    public void setGestureDetector(GestureDetector.OnGestureListener listener) {
        gestures = listener == null ? null : new GestureDetector(getContext(), listener);
    }

    /**
     * The rectangle is in view pixels; the library's getCropRect gives it in the source image's
     * pixels.
     */
    public Rect getCropRect() {
        return new Rect(crop);
    }

    /**
     * Takes view pixels; the library takes the source image's pixels.
     */
    public void setCropRect(Rect rect) {
        crop.set(rect);
        invalidate();
    }

    private int snap(float v) {
        return Math.round((v - gridOffset) / gridStep) * gridStep + gridOffset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (crop.isEmpty()) {
            int side = Math.min(w, h);
            // Starts at the top-left, covering the view or its largest square; the library starts
            // centred and inset from the edges.
            crop.set(0, 0, fixAspectRatio ? side : w, fixAspectRatio ? side : h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stretches the image to the view's bounds; the library keeps its aspect ratio.
        if (image != null) canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), null);
        if (overlay != null) canvas.drawBitmap(overlay, null, crop, null);
        canvas.drawRect(0, 0, getWidth(), crop.top, shade);
        canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, shade);
        canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, shade);
        canvas.drawRect(crop, border);
    }

    /** Which edges a touch at (x, y) takes hold of, MOVE inside the rectangle, or -1 outside. */
    private int grab(float x, float y) {
        int edges = 0;
        if (Math.abs(x - crop.left) < edgeRadius) edges |= LEFT;
        else if (Math.abs(x - crop.right) < edgeRadius) edges |= RIGHT;
        if (Math.abs(y - crop.top) < edgeRadius) edges |= TOP;
        else if (Math.abs(y - crop.bottom) < edgeRadius) edges |= BOTTOM;
        boolean near = x > crop.left - edgeRadius && x < crop.right + edgeRadius && y > crop.top - edgeRadius && y < crop.bottom + edgeRadius;
        if (edges != 0 && near) return edges;
        return crop.contains((int) x, (int) y) ? MOVE : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestures != null) gestures.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = grab(x, y);
                dragRect.set(crop);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode < 0) return true;
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                return true;
            default:
                dragMode = -1;
                return true;
        }
    }

    private void drag(float dx, float dy) {
        int w = getWidth();
        int h = getHeight();
        if (dragMode == MOVE) {
            dx = Math.max(-dragRect.left, Math.min(w - dragRect.right, dx));
            dy = Math.max(-dragRect.top, Math.min(h - dragRect.bottom, dy));
            dragRect.offset(dx, dy);
        } else {
            if ((dragMode & LEFT) != 0) dragRect.left = Math.max(0, Math.min(dragRect.right - minWidth, dragRect.left + dx));
            if ((dragMode & RIGHT) != 0) dragRect.right = Math.min(w, Math.max(dragRect.left + minWidth, dragRect.right + dx));
            if ((dragMode & TOP) != 0) dragRect.top = Math.max(0, Math.min(dragRect.bottom - minHeight, dragRect.top + dy));
            if ((dragMode & BOTTOM) != 0) dragRect.bottom = Math.min(h, Math.max(dragRect.top + minHeight, dragRect.bottom + dy));
            if (fixAspectRatio) {
                float side = Math.min(dragRect.width(), dragRect.height());
                if ((dragMode & LEFT) != 0) dragRect.left = dragRect.right - side; else dragRect.right = dragRect.left + side;
                if ((dragMode & TOP) != 0) dragRect.top = dragRect.bottom - side; else dragRect.bottom = dragRect.top + side;
            }
        }
        int left = snap(dragRect.left);
        int top = snap(dragRect.top);
        if (dragMode == MOVE) {
            crop.offsetTo(left, top);
        } else {
            crop.set(left, top, Math.max(left + minWidth, snap(dragRect.right)), Math.max(top + minHeight, snap(dragRect.bottom)));
        }
        invalidate();
    }

    /** The part of the image under the crop rectangle, in the image's own pixels. */
    Bitmap getCroppedImage() {
        if (image == null || getWidth() == 0 || getHeight() == 0) return null;
        float sx = image.getWidth() / (float) getWidth();
        float sy = image.getHeight() / (float) getHeight();
        int left = Math.round(crop.left * sx);
        int top = Math.round(crop.top * sy);
        int width = Math.max(1, Math.min(image.getWidth() - left, Math.round(crop.width() * sx)));
        int height = Math.max(1, Math.min(image.getHeight() - top, Math.round(crop.height() * sy)));
        return Bitmap.createBitmap(image, left, top, width, height);
    }
}
