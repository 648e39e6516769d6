/*
 * Draws a grid of translucent gray cell outlines across the drawable's bounds, one cell per
 * cellSize pixels. When showSeams is set, it also erases rectangular corner areas chosen by
 * faceName. setGrid sets the cell size and opacity, setFace sets the face name, fold offset and
 * scale, and both request a redraw. The erasing happens inside an offscreen layer, so it removes
 * only grid pixels drawn by this drawable.
 */
package com.dalsabex.pelnedex.editor3d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

/**
 * セルごとのグリッド線を描画し、必要に応じてスキン面の角の領域を抜き取るドローアブル。
 */
final class GridDrawable extends Drawable {
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showSeams;
    private int cellSize = 1;
    /**
     * Default opacity out of 255, replaced by setGrid.
     */
    private int gridAlpha = 51;
    private int scale = 1;
    /**
     * drawSeams subtracts this value from 4 cells to get the width of the side corner areas.
     */
    private int foldOffset;
    /**
     * An empty name matches none of the branches in drawSeams, so no areas are cleared.
     */
    private String faceName = "";

    GridDrawable() {
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Shifts the rectangle by dx and dy. drawSeams passes ±0.5 to nudge each area half a pixel
     * toward the outer edge it touches.
     */
    private void clearRect(Canvas canvas, float left, float top, float right, float bottom, float dx, float dy) {
        canvas.drawRect(left + dx, top + dy, right + dx, bottom + dy, clearPaint);
    }

    // 面の種類ごとに角の領域をクリアする
    private void drawSeams(Canvas canvas) {
        // All sizes are cell counts times cellSize times scale. The "_2ND" suffix is dropped, so
        // FRONT_2ND is cut like FRONT. With FRONT, cellSize 4, scale 1 and foldOffset 0: sideSize
        // is 16 and rightStart is 48. That clears x 0–16 and 48–64 over y 0–32 and 80–128.
        int cellAreaSize = 8 * cellSize * scale;
        String normalizedFaceName = faceName.replace("_2ND", "");
        if (normalizedFaceName.contentEquals("FRONT") || normalizedFaceName.contentEquals("BACK")) {
            int sideSize = (4 - foldOffset) * cellSize * scale;
            int rightStart = cellAreaSize + sideSize;
            int topSize = 8 * cellSize * scale;
            int topBottom = 20 * cellSize * scale;
            int bottomBottom = topBottom + 12 * cellSize * scale;
            clearRect(canvas, 0, 0, sideSize, topSize, -0.5f, -0.5f);
            clearRect(canvas, rightStart, 0, rightStart + sideSize, topSize, 0.5f, -0.5f);
            clearRect(canvas, 0, topBottom, sideSize, bottomBottom, -0.5f, 0.5f);
            clearRect(canvas, rightStart, topBottom, rightStart + sideSize, bottomBottom, 0.5f, 0.5f);
        } else if (normalizedFaceName.contentEquals("LEFT") || normalizedFaceName.contentEquals("RIGHT")) {
            int leftRight = 2 * cellSize * scale;
            int top = 8 * cellSize * scale;
            int bottom = top + 24 * cellSize * scale;
            int centerStart = 6 * cellSize * scale;
            clearRect(canvas, 0, top, leftRight, bottom, -0.5f, 0f);
            clearRect(canvas, centerStart, top, centerStart + leftRight, bottom, 0.5f, 0f);
        } else if (normalizedFaceName.contentEquals("TOP") || normalizedFaceName.contentEquals("BOTTOM")) {
            int sideSize = (4 - foldOffset) * cellSize * scale;
            int rightStart = cellAreaSize + sideSize;
            int topSize = 2 * cellSize * scale;
            int bottomTop = 6 * cellSize * scale;
            int bottomBottom = bottomTop + topSize;
            clearRect(canvas, 0, 0, sideSize, topSize, -0.5f, -0.5f);
            clearRect(canvas, rightStart, 0, rightStart + sideSize, topSize, 0.5f, -0.5f);
            clearRect(canvas, 0, bottomTop, sideSize, bottomBottom, -0.5f, 0.5f);
            clearRect(canvas, rightStart, bottomTop, rightStart + sideSize, bottomBottom, 0.5f, 0.5f);
        }
    }

    /**
     * A null name becomes "" so the replace call in drawSeams never receives null. scale is
     * clamped to at least 1.
     */
    void setFace(boolean showSeams, String faceName, int foldOffset, int scale) {
        this.showSeams = showSeams;
        this.faceName = faceName == null ? "" : faceName;
        this.foldOffset = foldOffset;
        this.scale = Math.max(1, scale);
        invalidateSelf();
    }

    /**
     * Maps an alpha fraction to 1..255, for example 0.2 gives 51. Values of 0 or below still give
     * 1.
     */
    void setGrid(int cellSize, float alpha) {
        this.cellSize = Math.max(1, cellSize);
        this.gridAlpha = Math.max(1, Math.min(255, Math.round(alpha * 255f)));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getBounds().width();
        int height = getBounds().height();
        if (width <= 0 || height <= 0 || cellSize <= 0) {
            return;
        }
        // The offscreen layer is needed only when areas will be cleared. Otherwise the grid draws
        // straight onto the canvas, and -1 is never restored.
        int layer = showSeams ? canvas.saveLayer(0, 0, width, height, null) : -1;
        gridPaint.setColor(Color.argb(gridAlpha, 179, 179, 179));
        // The stroke is at most half a pixel. Each cell draws its own edges inside its bounds.
        float strokeWidth = Math.min(0.5f, cellSize * 0.5f);
        // Ceiling division keeps a partial last cell. For example, width 10 with cellSize 4 gives
        // 3 columns, and the last one is trimmed to 8–10.
        int columns = (width + cellSize - 1) / cellSize;
        int rows = (height + cellSize - 1) / cellSize;
        for (int row = 0; row < rows; row++) {
            float top = row * cellSize;
            float bottom = Math.min(top + cellSize, height);
            if (bottom <= top) {
                continue;
            }
            for (int column = 0; column < columns; column++) {
                float left = column * cellSize;
                float right = Math.min(left + cellSize, width);
                if (right <= left) {
                    continue;
                }
                canvas.drawRect(left, top, left + strokeWidth, bottom, gridPaint);
                // The opposite edge is skipped when the cell is no wider than the stroke, because
                // the first strip already covers it.
                if (right - left > strokeWidth) {
                    canvas.drawRect(right - strokeWidth, top, right, bottom, gridPaint);
                }
                canvas.drawRect(left, top, right, top + strokeWidth, gridPaint);
                if (bottom - top > strokeWidth) {
                    canvas.drawRect(left, bottom - strokeWidth, right, bottom, gridPaint);
                }
            }
        }
        // Clearing runs after the grid so that it removes the grid lines inside the chosen areas.
        if (showSeams) {
            drawSeams(canvas);
        }
        if (showSeams) {
            canvas.restoreToCount(layer);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * Only the grid paint takes the filter. The clearing paint stays unfiltered.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        gridPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
