/*
 * Keeps an editable copy of a skin bitmap and turns painting calls into undoable edits. Point,
 * line, brush and fill calls all reach paintPixel or replacePixel, which write the bitmap and pass
 * the old and new colors to the PixelEditBuffer, starting a stroke on the first write if none is
 * open. commitPending turns the buffer into an EditRecord for EditHistory, and undo and redo
 * replay records onto the bitmap. loadBitmap or updateBitmap must run first, since nearly every
 * painting method returns false or does nothing while the bitmap is null.
 */
package com.dalsabex.pelnedex.editor3d;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalsabex.pelnedex.editor3d.SkinRegionMap.SkinRegion;

import app.editor.IntTriple;

import java.util.List;

public class TextureEditor {

    public interface StateListener {
        void onChanged(boolean hasUndo, boolean hasRedo);
    }

    private Bitmap mBitmap;
    private SkinRegionMap mMap;

    private final EditHistory mHistory = new EditHistory();

    private PixelEditBuffer mMask;
    private boolean mIsPainting = false;
    private int mColor;
    private EditRecord.BrushMode mMode = EditRecord.BrushMode.PAINT;

    private EditRecord mLastChange;
    private StateListener mListener;
    private boolean mMirrored;

    /**
     * Forwards every history change to the StateListener; the null check is needed because the
     * listener may be set later or cleared.
     */
    public TextureEditor() {
        mHistory.setListener((history) -> {
            if (mListener != null) {
                mListener.onChanged(history.canUndo(), history.canRedo());
            }
        });
    }

    /**
     * With includeAlpha false, a partly transparent color is forced opaque, so 0x80FF0000 becomes
     * 0xFFFF0000; with either setting a pixel whose alpha is 0 gives null.
     */
    public static Integer visibleColor(int argb, boolean includeAlpha) {
        int alpha = Color.alpha(argb);
        if (!includeAlpha) {
            if (alpha == 0) {
                return null;
            }
            return Color.argb(255, Color.red(argb), Color.green(argb), Color.blue(argb));
        }
        if (alpha == 0) {
            return null;
        }
        return argb;
    }

    public Integer getColorAt(int x, int y, boolean allowTransparent) {
        if (mBitmap == null) {
            return null;
        }
        if (x < 0 || y < 0 || x >= mBitmap.getWidth() || y >= mBitmap.getHeight()) {
            return null;
        }
        return visibleColor(mBitmap.getPixel(x, y), allowTransparent);
    }

    public Integer getMapColor(SkinRegion hit, boolean allowTransparent) {
        if (hit == null) {
            return null;
        }
        return getColorAt(hit.x, hit.y, allowTransparent);
    }

    /**
     * Unlike getColorAt, this keeps the raw ARGB value and returns 0 for a missing bitmap, a null
     * hit or an out-of-range position, so those cases look the same as a transparent black pixel.
     */
    public int getPixelColor(SkinRegion hit) {
        if (mBitmap == null || hit == null) {
            return 0;
        }
        if (hit.x < 0 || hit.y < 0 || hit.x >= mBitmap.getWidth() || hit.y >= mBitmap.getHeight()) {
            return 0;
        }
        return mBitmap.getPixel(hit.x, hit.y);
    }

    public boolean isStroking() {
        return mIsPainting;
    }

    /**
     * Outside an open stroke this is always false, even if the buffer still holds pixels.
     */
    public boolean isMasked(int x, int y) {
        if (!mIsPainting || mMask == null) {
            return false;
        }
        return mMask.hasPixel(x, y);
    }

    public void setMirrored(boolean mirrored) {
        mMirrored = mirrored;
    }

    /**
     * Mirrors only pixels already in the edit buffer inside rect, where rect is {x, y, width,
     * height}, so it has to run after the fill has written its pixels.
     */
    private void paintMirrored(int[] rect, int color) {
        if (!mMirrored || mMap == null || rect == null || mMask == null) {
            return;
        }
        int startX = rect[0];
        int startY = rect[1];
        int endX = startX + rect[2];
        int endY = startY + rect[3];
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                if (!mMask.hasPixel(x, y)) {
                    continue;
                }
                SkinRegion mirroredHit = mMap.mirrorHit(x, y);
                if (mirroredHit != null) {
                    paintPixel(mirroredHit.x, mirroredHit.y, color);
                }
            }
        }
    }

    /**
     * Android only allows setPixel on a mutable bitmap, so an immutable input is copied as
     * ARGB_8888. Loading also clears undo history and drops any open stroke.
     */
    public void loadBitmap(Bitmap bitmap, String playerId) {
        if (bitmap == null) {
            return;
        }
        mBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        mMap = new SkinRegionMap(playerId, mBitmap.getWidth());
        if (mMask == null) {
            mMask = new PixelEditBuffer(mBitmap.getWidth(), mBitmap.getHeight());
        } else {
            mMask.setSize(mBitmap.getWidth(), mBitmap.getHeight());
        }

        mHistory.clear();
        mIsPainting = false;
    }

    /**
     * Fires once at once with the current undo and redo state so a new listener starts in sync.
     */
    public void setListener(StateListener listener) {
        mListener = listener;
        if (mListener != null) {
            mListener.onChanged(mHistory.canUndo(), mHistory.canRedo());
        }
    }

    /**
     * A call made while a stroke is already open is ignored, so the first call's mode and color
     * stay in force; a null mode falls back to PAINT and a null edit type to STROKE.
     */
    public void beginStroke(EditRecord.EditType editType, EditRecord.BrushMode mode, int colorArgb) {
        if (mIsPainting) {
            return;
        }
        ensureMask();
        mIsPainting = true;
        mMode = mode != null ? mode : EditRecord.BrushMode.PAINT;
        mColor = colorArgb;
        editType = editType != null ? editType : EditRecord.EditType.STROKE;
        mMask.begin(editType, mMode, mColor);
    }

    public void beginAction(EditRecord.BrushMode mode, int colorArgb) {
        beginStroke(EditRecord.EditType.STROKE, mode, colorArgb);
    }

    /**
     * With no open stroke the buffer is only reset. Otherwise the stroke flag is cleared before
     * the null checks, so a missing bitmap still ends the stroke; the result comes from the
     * buffer's applyToBitmap and nothing is added to history here.
     */
    public boolean endStroke() {
        if (!mIsPainting) {
            if (mMask != null) {
                mMask.reset();
            }
            return false;
        }
        mIsPainting = false;
        if (mMask == null || mBitmap == null) {
            return false;
        }
        return mMask.applyToBitmap(mBitmap);
    }

    /**
     * Only this path records into history; if finish() returns null the stroke is dropped and
     * false is returned.
     */
    public boolean commitPending() {
        if (!mIsPainting) {
            return false;
        }
        mIsPainting = false;

        EditRecord record = mMask != null ? mMask.finish() : null;

        if (record != null) {
            mHistory.recordEdit(record);
            return true;
        }
        return false;
    }

    public boolean canUndo() {
        return mHistory.canUndo();
    }

    public boolean canRedo() {
        return mHistory.canRedo();
    }

    /**
     * An open stroke is committed first, so it becomes the newest record and is the one undone.
     */
    public boolean undo() {
        commitPending();
        EditRecord record = mHistory.undo();
        if (record == null) {
            mLastChange = null;
            return false;
        }
        // A backward replay writes each pixel's second value, the color it had before the edit.
        applyRecord(record, false);
        mHistory.pushRedo(record);
        mLastChange = record;
        return true;
    }

    public boolean redo() {
        commitPending();
        EditRecord record = mHistory.redo();
        if (record == null) {
            mLastChange = null;
            return false;
        }
        // A forward replay writes each pixel's third value, the color after the edit.
        applyRecord(record, true);
        mHistory.pushUndoOnly(record);
        mLastChange = record;
        return true;
    }

    public EditRecord getLastChange() {
        return mLastChange;
    }

    /**
     * Same index returns false and records nothing. Otherwise the from and to indexes are stored
     * in fromPartIndex and toPartIndex of the snapshot record.
     */
    public boolean changePart(int fromPartIndex, int toPartIndex) {
        if (fromPartIndex == toPartIndex) {
            return false;
        }
        // Committing first keeps any open stroke as its own record ahead of the part change in
        // undo order.
        commitPending();
        ensureMask();
        // The color 0 is only a placeholder, since a part change paints no pixels.
        mMask.begin(EditRecord.EditType.CHANGE_PART, EditRecord.BrushMode.PAINT, 0);
        EditRecord record = mMask.snapshot();
        if (record == null) {
            return false;
        }
        record.fromPartIndex = fromPartIndex;
        record.toPartIndex = toPartIndex;
        mHistory.recordEdit(record);
        return true;
    }

    public boolean paintPoint(SkinRegion hit, int color) {
        if (mBitmap == null || hit == null || mMask == null) {
            return false;
        }

        return paintPixelMirrored(hit.x, hit.y, color);
    }

    /**
     * A null start stamps only at end, which suits the first point of a drag.
     */
    public boolean paintLine(SkinRegion start, SkinRegion end, int color, int penSize) {
        if (start == null) {
            return paintBrush(end, color, penSize);
        }
        if (end == null) {
            return false;
        }

        // When the two hits are on different parts, faces or layers, no line is drawn across the
        // gap; only the end is stamped.
        if (start.partIndex != end.partIndex
                || start.faceIndex != end.faceIndex
                || start.secondLayer != end.secondLayer) {
            return paintBrush(end, color, penSize);
        }

        // Bresenham walk from start to end, stamping the brush at every step
        boolean changed = false;
        int x0 = start.x;
        int y0 = start.y;
        int x1 = end.x;
        int y1 = end.y;
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            // Each step reuses end's part and face, so paintBrush clips every stamp to the end
            // face's rectangle.
            SkinRegion hit = new SkinRegion(
                    end.partName,
                    end.faceName,
                    end.secondLayer,
                    x0,
                    y0,
                    end.partIndex,
                    end.faceIndex);
            if (paintBrush(hit, color, penSize)) {
                changed = true;
            }
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int err2 = err * 2;
            if (err2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (err2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
        return changed;
    }

    public boolean paintBrush(SkinRegion hit, int color, int penSize) {
        if (mBitmap == null || hit == null || mMask == null) {
            return false;
        }

        // The pen size is clamped to 1..8, so 0 gives 1 and 12 gives 8.
        int size = penSize < 1 ? 1 : Math.min(8, penSize);
        if (size == 1) {
            return paintPoint(hit, color);
        }

        // Square brush around the hit, clipped to the hit's face rectangle
        int start = -(size - 1) / 2;
        int end = size / 2;
        // Without a region map the square is not clipped to a face, and only paintPixel's bitmap
        // bounds check applies.
        int[] rect = mMap != null
                ? mMap.getRect(hit.partName, hit.faceName, hit.secondLayer)
                : null;
        boolean changed = false;

        for (int y = start; y <= end; y++) {
            for (int x = start; x <= end; x++) {
                int px = hit.x + x;
                int py = hit.y + y;
                if (rect != null) {
                    int minX = rect[0];
                    int minY = rect[1];
                    int maxX = minX + rect[2];
                    int maxY = minY + rect[3];
                    if (px < minX || py < minY || px >= maxX || py >= maxY) {
                        continue;
                    }
                }
                if (paintPixelMirrored(px, py, color)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    public boolean fill(Editor3DActivity.FaceMode mode, SkinRegion hit, int color, float fillTolerance) {
        if (mBitmap == null || hit == null || mMap == null) {
            return false;
        }
        ensureMask();
        // rect is {x, y, width, height}; an empty or missing face rectangle stops the fill before
        // any stroke opens.
        int[] rect = mMap.getRect(hit.partName, hit.faceName, hit.secondLayer);
        if (rect == null || rect[2] <= 0 || rect[3] <= 0) {
            return false;
        }

        beginAction(EditRecord.BrushMode.FILL, color);
        // The seed color is read before the bitmap changes, so REPLACE and CONNECTED match against
        // the original color under the hit.
        int seedColor = getPixelColor(hit);
        BitmapFill.ColorTolerance tolerance = BitmapFill.makeTolerance(fillTolerance);
        switch (mode) {
            case FACE:
                BitmapFill.fillRect(mBitmap, rect, color, mMask);
                break;
            case REPLACE:
                BitmapFill.replaceColor(mBitmap, rect, seedColor, color, tolerance, mMask);
                break;
            case CONNECTED:
                BitmapFill.floodFill(mBitmap, rect, hit.x, hit.y, seedColor, color, tolerance, mMask);
                break;
        }
        if (mMirrored) {
            paintMirrored(rect, color);
        }
        // Success is judged by whether the edit buffer holds any pixels, not by a return value
        // from BitmapFill.
        return mMask.getPixelCount() > 0;
    }

    /**
     * An action is opened before the color check, so writing a color equal to the current one can
     * still open an empty stroke while returning false.
     */
    public boolean paintPixel(int x, int y, int color) {
        if (mBitmap == null || mMask == null || x < 0 || y < 0 || x >= mBitmap.getWidth() || y >= mBitmap.getHeight()) {
            return false;
        }

        if (!mIsPainting) {
            beginAction(mMode, color);
        }

        int before = mBitmap.getPixel(x, y);
        if (before == color) {
            return false;
        }
        mMask.setPixel(x, y, before, color);
        mBitmap.setPixel(x, y, color);
        return true;
    }

    /**
     * Returns true if either the pixel or its mirror changed; the mirror is painted even when the
     * first write changed nothing.
     */
    public boolean paintPixelMirrored(int x, int y, int color) {
        boolean changed = paintPixel(x, y, color);
        if (!mMirrored || mMap == null) {
            return changed;
        }
        SkinRegion mirrored = mMap.mirrorHit(x, y);
        if (mirrored == null) {
            return changed;
        }
        return paintPixel(mirrored.x, mirrored.y, color) || changed;
    }

    /**
     * The caller supplies oldColor instead of having it read from the bitmap, and that value is
     * what undo restores.
     */
    public void replacePixel(int x, int y, int oldColor, int newColor) {
        if (mBitmap == null || mMask == null || x < 0 || y < 0 || x >= mBitmap.getWidth() || y >= mBitmap.getHeight()) {
            return;
        }
        if (oldColor == newColor) {
            return;
        }
        if (!mIsPainting) {
            beginAction(mMode, newColor);
        }
        mMask.setPixel(x, y, oldColor, newColor);
        mBitmap.setPixel(x, y, newColor);
    }

    /**
     * Each triple's first value is a flat index y*width+x: with width 64, index 130 is x=2, y=2.
     * The returned array holds the record's min and max bounds.
     */
    public int[] applyRecord(EditRecord record, boolean forward) {
        if (record == null || mBitmap == null) {
            return null;
        }
        if (!record.hasPixels()) {
            return null;
        }
        int width = mBitmap.getWidth();
        for (IntTriple pixel : (List<IntTriple>) record.pixels) {
            if (pixel == null) {
                continue;
            }
            int idx = pixel.first;
            int x = idx % width;
            int y = idx / width;
            if (x < 0 || y < 0 || x >= width || y >= mBitmap.getHeight()) {
                continue;
            }
            mBitmap.setPixel(x, y, forward ? pixel.third : pixel.second);
        }
        return new int[] { record.minX, record.minY, record.maxX, record.maxY };
    }

    private void ensureMask() {
        if (mBitmap != null && mMask == null) {
            mMask = new PixelEditBuffer(mBitmap.getWidth(), mBitmap.getHeight());
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public SkinRegionMap getMap() {
        return mMap;
    }

    /**
     * Unlike loadBitmap, this keeps undo history and resizes the buffer only when the size
     * differs, but it always drops the open stroke's buffered pixels.
     */
    public void updateBitmap(Bitmap skinBitmap, String playerId) {
        if (skinBitmap == null) {
            return;
        }
        mBitmap = skinBitmap.isMutable() ? skinBitmap : skinBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mMap = new SkinRegionMap(playerId, mBitmap.getWidth());
        if (mMask == null) {
            mMask = new PixelEditBuffer(mBitmap.getWidth(), mBitmap.getHeight());
        } else if (mMask.getWidth() != mBitmap.getWidth() || mMask.getHeight() != mBitmap.getHeight()) {
            mMask.setSize(mBitmap.getWidth(), mBitmap.getHeight());
        }
        mIsPainting = false;
        if (mMask != null) {
            mMask.reset();
        }
    }
}
