/*
 * Shows a bitmap being pasted as a scaled, bordered rectangle over the editor and lets the user
 * drag it into place, then tap to commit. Positions live in container pixels: destX and destY
 * place the visible part inside a container of imageWidth by imageHeight, and srcX and srcY pick
 * which part of the bitmap shows when it is larger than the container on an axis. The view maps
 * container pixels to its own size by the factors from scaleX and scaleY. loadBitmap activates the
 * overlay and centres the bitmap, touches move it through applyDrag and clampOffsets, and a tap
 * hands the cropped bitmap and its container rectangle to the listener's onCommit.
 */
package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class Editor3DPasteOverlayView extends View {
    private static final int DEFAULT_BORDER_COLOR = 0xFFF3F2F2;

    /**
     * Callbacks for gesture progress and commit; onChanged fires only while the overlay is active.
     */
    public interface PasteOverlayListener {
        void onCommit(Bitmap sourceBitmap, Rect destinationRect);
        void onRelease();
        void onPress();
        void onChanged();
    }

    /**
     * Filtering is switched off in init, so scaled-up pixels stay hard-edged.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF borderRect = new RectF();
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    private Bitmap workingBitmap;
    private PasteOverlayListener listener;

    /**
     * Container size in its own pixels; loadBitmap keeps each at least 1, while setContainerSize
     * allows 0, which disables drawing and touch.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Top-left of the visible part inside the container; pinned to 0 on an axis where the bitmap
     * scrolls.
     */
    private int destX;
    private int destY;
    /**
     * Offset of the visible part inside the bitmap; held at 0 on an axis where the bitmap fits.
     */
    private int srcX;
    private int srcY;

    private boolean active;

    private int touchSlop;
    private boolean pressed;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * Offsets captured at ACTION_DOWN; each move is applied to these, so rounding does not build
     * up over many moves.
     */
    private int startDestX;
    private int startDestY;
    private int startSrcX;
    private int startSrcY;

    public Editor3DPasteOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Turns a finger delta in view pixels into container pixels and moves either the source offset
     * or the destination, whichever the axis allows. With a 1080 px wide view over a 64 px
     * container the scale is 16.875, so dx 34 gives moveX round(-2.01) = -2 and destX = startDestX
     * + 2; on a scrollable axis srcX drops by 2 instead, so the content follows the finger.
     */
    private void applyDrag(float deltaX, float deltaY) {
        float scaleX = scaleX();
        float scaleY = scaleY();
        // A view not yet laid out has zero width, and dividing by its scale would give infinity.
        if (scaleX <= 0.001f || scaleY <= 0.001f) {
            return;
        }
        int moveX = Math.round((-deltaX) / scaleX);
        int moveY = Math.round((-deltaY) / scaleY);
        if (isHorizontallyScrollable()) {
            srcX = startSrcX + moveX;
            destX = 0;
        } else {
            destX = startDestX - moveX;
        }
        if (isVerticallyScrollable()) {
            srcY = startSrcY + moveY;
            destY = 0;
        } else {
            destY = startDestY - moveY;
        }
        clampOffsets();
        invalidate();
        notifyChanged();
    }

    private static int clamp(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps both rectangles inside their spaces: destX in [0, imageWidth - visibleWidth] and srcX
     * in [0, bitmap width - visibleWidth], likewise for Y. For a 64 by 64 container and a 100 by
     * 40 bitmap the visible part is 64 by 40, destX is forced to 0 with srcX in [0, 36], and destY
     * ranges over [0, 24] with srcY held at 0.
     */
    private void clampOffsets() {
        if (workingBitmap == null || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        int visibleWidth = visibleWidth();
        int visibleHeight = visibleHeight();
        destX = clamp(destX, 0, Math.max(0, imageWidth - visibleWidth));
        destY = clamp(destY, 0, Math.max(0, imageHeight - visibleHeight));
        srcX = clamp(srcX, 0, Math.max(0, workingBitmap.getWidth() - visibleWidth));
        srcY = clamp(srcY, 0, Math.max(0, workingBitmap.getHeight() - visibleHeight));
        if (isHorizontallyScrollable()) {
            destX = 0;
        }
        if (isVerticallyScrollable()) {
            destY = 0;
        }
    }

    /**
     * True when the bitmap is taller than the container, so dragging pans its content instead of
     * moving the rectangle.
     */
    private boolean isVerticallyScrollable() {
        return workingBitmap != null && workingBitmap.getHeight() > imageHeight;
    }

    private void init(Context context) {
        // Movement under this slop counts as a tap, not a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        bitmapPaint.setFilterBitmap(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f,
                        context.getResources().getDisplayMetrics()));
        borderPaint.setColor(DEFAULT_BORDER_COLOR);
        setWillNotDraw(false);
        setClickable(true);
        // Starts hidden and inert until loadBitmap.
        setActive(false);
    }

    private void notifyChanged() {
        if (listener != null && active) {
            listener.onChanged();
        }
    }

    /**
     * View pixels per container pixel; falls back to 1 when the container width is zero.
     */
    private float scaleX() {
        return imageWidth > 0 ? (float) getWidth() / (float) imageWidth : 1f;
    }

    private float scaleY() {
        return imageHeight > 0 ? (float) getHeight() / (float) imageHeight : 1f;
    }

    /**
     * The visible part is the smaller of container and bitmap on each axis, and 0 with no bitmap.
     */
    private int visibleHeight() {
        return workingBitmap == null ? 0 : Math.min(imageHeight, workingBitmap.getHeight());
    }

    private int visibleWidth() {
        return workingBitmap == null ? 0 : Math.min(imageWidth, workingBitmap.getWidth());
    }

    private boolean isHorizontallyScrollable() {
        return workingBitmap != null && workingBitmap.getWidth() > imageWidth;
    }

    /**
     * Replaces any current bitmap, copies an immutable source to a mutable ARGB_8888 one, and
     * centres the visible part in the container; a 20 px wide bitmap in a 64 px container gets
     * destX (64 - 20) / 2 = 22. A null or recycled source leaves the overlay deactivated by
     * clearBitmap.
     */
    public void loadBitmap(Bitmap sourceBitmap, int containerWidth, int containerHeight) {
        clearBitmap();
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        workingBitmap = sourceBitmap.isMutable()
                ? sourceBitmap
                : sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        imageWidth = Math.max(1, containerWidth);
        imageHeight = Math.max(1, containerHeight);
        srcX = 0;
        srcY = 0;
        destY = Math.max(0, (imageHeight - visibleHeight()) / 2);
        destX = Math.max(0, (imageWidth - visibleWidth()) / 2);
        clampOffsets();
        setActive(true);
        // Runs after setActive(true) because notifyChanged stays silent while inactive.
        notifyChanged();
    }

    /**
     * Deactivates without calling onChanged and keeps the container size.
     */
    public void clearBitmap() {
        workingBitmap = null;
        srcX = 0;
        srcY = 0;
        destX = 0;
        destY = 0;
        setActive(false);
    }

    /**
     * Does nothing without a listener or when the crop fails.
     */
    public void commitPaste() {
        if (listener == null) {
            return;
        }
        Bitmap source = cropWorkingBitmap();
        if (source == null) {
            return;
        }
        Rect destRect = getDestinationRect();
        listener.onCommit(source, destRect);
    }

    /**
     * Copies the visible part starting at the source offset; returns null when there is nothing to
     * show or createBitmap throws, for example on a region outside the bitmap.
     */
    public Bitmap cropWorkingBitmap() {
        if (workingBitmap == null || workingBitmap.isRecycled()) {
            return null;
        }
        int width = visibleWidth();
        int height = visibleHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            return Bitmap.createBitmap(workingBitmap, srcX, srcY, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * In container pixels, the same space as imageWidth and imageHeight.
     */
    public Rect getDestinationRect() {
        return new Rect(destX, destY,
                destX + visibleWidth(), destY + visibleHeight());
    }

    /**
     * In bitmap pixels.
     */
    public Rect getSourceCropRect() {
        return new Rect(srcX, srcY,
                srcX + visibleWidth(), srcY + visibleHeight());
    }

    public Bitmap getWorkingBitmap() {
        return workingBitmap;
    }

    /**
     * Writes the destination in view pixels, unrounded, matching the border drawn in onDraw.
     */
    public void fillDestinationRect(RectF out) {
        float scaleX = scaleX();
        float scaleY = scaleY();
        float left = (float) destX * scaleX;
        float top = (float) destY * scaleY;
        float right = (float) (destX + visibleWidth()) * scaleX;
        float bottom = (float) (destY + visibleHeight()) * scaleY;
        out.set(left, top, right, bottom);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Keeps the bitmap and re-clamps the offsets to the new size; unlike loadBitmap it does not
     * recentre.
     */
    public void setContainerSize(int containerWidth, int containerHeight) {
        imageWidth = Math.max(0, containerWidth);
        imageHeight = Math.max(0, containerHeight);
        clampOffsets();
        invalidate();
        notifyChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active || workingBitmap == null || workingBitmap.isRecycled()
                || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        float scaleX = scaleX();
        float scaleY = scaleY();
        int visibleW = visibleWidth();
        int visibleH = visibleHeight();
        // The source spans visibleW bitmap pixels and the destination that count times the scale,
        // so each bitmap pixel fills one container pixel.
        srcRect.set(srcX, srcY, srcX + visibleW, srcY + visibleH);
        float left = destX * scaleX;
        float top = destY * scaleY;
        float right = (destX + visibleW) * scaleX;
        float bottom = (destY + visibleH) * scaleY;
        // drawBitmap takes an integer Rect here, while the border uses the unrounded edges.
        dstRect.set(Math.round(left),
                Math.round(top),
                Math.round(right),
                Math.round(bottom));
        canvas.drawBitmap(workingBitmap, srcRect, dstRect, bitmapPaint);
        borderRect.set(left, top, right, bottom);
        canvas.drawRect(borderRect, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the view-space rectangle even though the container offsets stay
        // the same.
        notifyChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active || workingBitmap == null
                || imageWidth <= 0 || imageHeight <= 0) {
            return false;
        }
        // A second pointer drops the press, so the gesture can no longer commit, and lets the
        // parent intercept again so that it can take the pinch gesture.
        if (event.getPointerCount() > 1) {
            pressed = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x;
                downY = y;
                startDestX = destX;
                startDestY = destY;
                startSrcX = srcX;
                startSrcY = srcY;
                pressed = true;
                dragging = false;
                // Keeps the parent from intercepting the drag once the press is taken.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onPress();
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!pressed) {
                    return false;
                }
                float dx = x - downX;
                float dy = y - downY;
                // Squared distances avoid a square root; with a slop of 16 px the drag starts once
                // dx*dx + dy*dy reaches 256.
                if (!dragging && (dx * dx + dy * dy) >= (touchSlop * touchSlop)) {
                    dragging = true;
                }
                // After the slop is passed every move counts, including small ones.
                if (dragging) {
                    applyDrag(dx, dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!pressed) {
                    return false;
                }
                // Tap (ACTION_UP without drag): commit the paste.
                // Drag / CANCEL: end the gesture without committing.
                boolean tap = !dragging && event.getActionMasked() == MotionEvent.ACTION_UP;
                pressed = false;
                invalidate();
                if (listener != null) {
                    // onRelease comes before onCommit, both for a tap and for a drag.
                    listener.onRelease();
                }
                if (tap) {
                    commitPaste();
                }
                return true;
            }
        }
        // Other actions are consumed only while pressed.
        return pressed;
    }

    /**
     * Hiding uses GONE and clears pressed and dragging, so a gesture cut off by deactivation can
     * never commit.
     */
    public void setActive(boolean active) {
        this.active = active;
        setVisibility(active ? VISIBLE : GONE);
        setClickable(active);
        if (!active) {
            pressed = false;
            dragging = false;
        }
        invalidate();
    }

    public void setListener(PasteOverlayListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the bitmap but keeps the container size and offsets, re-clamping them to the new size;
     * a null or recycled bitmap is ignored and does not activate the overlay.
     */
    public void setWorkingBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        workingBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        clampOffsets();
        invalidate();
        notifyChanged();
    }
}
