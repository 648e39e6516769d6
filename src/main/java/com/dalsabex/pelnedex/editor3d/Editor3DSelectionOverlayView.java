/*
 * Lets the user pick a rectangular block of cells on a grid laid over the view. The selection is
 * stored in cell units with exclusive right and bottom edges. Cell size is view size divided by
 * grid size, and all drawing and hit tests convert between cells and pixels with it. On
 * touch-down, getDragModeAt picks create, move or one of four corner resizes. Each later event
 * rebuilds a candidate rect with getRectForDrag from the rect and finger position saved at
 * touch-down. That candidate goes through clampAndSetSelection, which normalises it, redraws and
 * notifies the listener. Touch is ignored until setActive(true) and a positive setGridSize.
 */
package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 3Dエディタ2Dプレビュー用の選択オーバーレイ。
 *
 * - 画面上の矩形：破線の枠（塗りなし）と4隅のL字ハンドル
 * - グリッドセル単位で選択を作る
 * - ドラッグで幅/高さ 1以上の矩形を作成・移動・リサイズする
 */
public class Editor3DSelectionOverlayView extends View {

    /**
     * Receives a copy of the selection in cell units each time it is set non-empty, including on
     * every move event during a drag.
     */
    public interface SelectionListener {
        void onSelectionChanged(Rect selection);
    }

    private enum DragMode {
        NONE,
        CREATE,
        MOVE,
        RESIZE_TOP_LEFT,
        RESIZE_TOP_RIGHT,
        RESIZE_BOTTOM_LEFT,
        RESIZE_BOTTOM_RIGHT,
    }

    /**
     * Grid size in cells; zero means the grid is unset, which disables drawing and touch handling.
     */
    private int gridWidth = 0;
    private int gridHeight = 0;

    private boolean active = false;
    private SelectionListener listener;

    /**
     * Cell-unit rectangle with exclusive right and bottom edges. When non-empty it always lies
     * within the grid and is at least one cell wide and high.
     */
    private final Rect selection = new Rect();

    // ドラッグ開始時の基準矩形
    private final Rect selectionBackup = new Rect();

    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path handlePath = new Path();
    private final RectF drawRect = new RectF();

    // drag state（セル座標）
    private DragMode dragMode = DragMode.NONE;
    /**
     * Cell position of the finger at ACTION_DOWN. Create uses it as a fixed corner, move uses it
     * as the origin of the offset.
     */
    private float anchorX;
    private float anchorY;
    // ハンドルの寸法
    private float handleLength;
    private float handleStrokeWidth;

    public Editor3DSelectionOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Switching visibility to GONE also removes the view from layout. Deactivating drops any drag
     * in progress so a later move event is not applied.
     */
    public void setActive(boolean active) {
        this.active = active;
        setVisibility(active ? VISIBLE : GONE);
        setClickable(active);
        if (!active) dragMode = DragMode.NONE;
        invalidate();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Negative sizes are stored as zero. When the grid is valid, a first call selects the whole
     * grid, and later calls re-clamp the existing selection into the new size.
     */
    public void setGridSize(int width, int height) {
        this.gridWidth = Math.max(0, width);
        this.gridHeight = Math.max(0, height);

        if (gridWidth > 0 && gridHeight > 0) {
            // 未初期化ならデフォルトは全選択
            if (selection.isEmpty()) {
                selectAll();
            } else {
                // 既存selectionをクランプ
                clampAndSetSelection(selection);
            }
        }
        invalidate();
    }

    public void setSelection(Rect newSelection) {
        clampAndSetSelection(newSelection);
    }

    /**
     * null / 空選択 / 幅0高さ0 を、整合を保つように正規化して保存する。
     * - 0幅や0高さが来た場合は最小1セルぶんの矩形へ拡張する。
     */
    private void clampAndSetSelection(Rect newSelection) {
        // With no valid grid the selection is emptied. notifyListener then reports nothing,
        // because it skips empty selections.
        if (newSelection == null || gridWidth <= 0 || gridHeight <= 0) {
            selection.setEmpty();
            invalidate();
            notifyListener();
            return;
        }

        // Swapping the edges accepts reversed rectangles. Example on a 10-wide grid: left 12,
        // right 3 becomes left 3, right 12. Left is clamped to 3 within [0,9] and right to 10
        // within [4,10].
        int left = Math.min(newSelection.left, newSelection.right);
        int right = Math.max(newSelection.left, newSelection.right);
        int top = Math.min(newSelection.top, newSelection.bottom);
        int bottom = Math.max(newSelection.top, newSelection.bottom);

        // まず範囲内へ収める
        left = clamp(left, 0, Math.max(0, gridWidth - 1));
        top = clamp(top, 0, Math.max(0, gridHeight - 1));

        // 少なくとも1セル分のサイズを確保（幅/高さ 0 を許さない）
        right = clamp(right, left + 1, gridWidth);
        bottom = clamp(bottom, top + 1, gridHeight);

        selection.set(left, top, right, bottom);
        invalidate();
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null && !selection.isEmpty()) {
            // A fresh Rect is passed, so changes made by the listener do not reach the stored
            // selection.
            listener.onSelectionChanged(new Rect(selection));
        }
    }

    public void selectAll() {
        // With no grid this empties the selection without redrawing or notifying the listener.
        if (gridWidth <= 0 || gridHeight <= 0) {
            selection.setEmpty();
            return;
        }
        clampAndSetSelection(new Rect(0, 0, gridWidth, gridHeight));
    }

    public Rect getSelection() {
        return new Rect(selection);
    }

    /**
     * If the range is inverted, min wins rather than max.
     */
    private static int clamp(int v, int min, int max) {
        if (max < min) return min;
        return Math.max(min, Math.min(max, v));
    }

    private static float squaredDistance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    private void initPaints(Context context) {
        handleLength = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            28f,
            context.getResources().getDisplayMetrics()
        ); // 4隅ハンドルの線の長さの基準
        handleStrokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            context.getResources().getDisplayMetrics()
        ); // ハンドルの線の太さ

        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            context.getResources().getDisplayMetrics()
        ));
        selectionPaint.setColor(0xFF88C249); // アウトライン
        selectionPaint.setPathEffect(new DashPathEffect(new float[]{
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.getResources().getDisplayMetrics()),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.getResources().getDisplayMetrics())
        }, 0f));

        // Near-white corner handles (internal)
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(handleStrokeWidth);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        handlePaint.setStrokeJoin(Paint.Join.ROUND);
        handlePaint.setColor(0xF2F3F6F0);
        handlePaint.setShadowLayer(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics()),
            0f,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics()),
            0x66000000
        );

        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);
        setActive(false);
    }

    private float getCellWidth() {
        // Returning 1 with no grid avoids dividing by zero in the pixel-to-cell conversions.
        if (gridWidth <= 0) return 1f;
        return (float) getWidth() / (float) gridWidth;
    }

    private float getCellHeight() {
        if (gridHeight <= 0) return 1f;
        return (float) getHeight() / (float) gridHeight;
    }

    private float toViewX(float cell) {
        return cell * getCellWidth();
    }

    private float toViewY(float cell) {
        return cell * getCellHeight();
    }

    private float toCellX(float viewX) {
        return viewX / getCellWidth();
    }

    private float toCellY(float viewY) {
        return viewY / getCellHeight();
    }

    private static boolean isPointInRect(float px, float py, float left, float top, float right, float bottom) {
        return px >= left && px <= right && py >= top && py <= bottom;
    }

    /**
     * Floors the smaller coordinate and ceils the larger one, so any cell the span touches is
     * included. Example: anchor 2.3, finger 4.1 gives cells [2,5). If both values are exactly 2.0,
     * floor and ceil are both 2, and the clamp widens the result to [2,3).
     */
    private Rect snapToCells(float left, float top, float right, float bottom) {
        // 最小サイズ1セルぶんの範囲を返す（dxやdyが0セルの場合、1セルに拡張）
        int minCellX = (int) Math.floor(Math.min(left, right));
        int maxCellX = (int) Math.ceil(Math.max(left, right));
        int minCellY = (int) Math.floor(Math.min(top, bottom));
        int maxCellY = (int) Math.ceil(Math.max(top, bottom));

        minCellX = clamp(minCellX, 0, Math.max(0, gridWidth - 1));
        maxCellX = clamp(maxCellX, minCellX + 1, gridWidth);
        minCellY = clamp(minCellY, 0, Math.max(0, gridHeight - 1));
        maxCellY = clamp(maxCellY, minCellY + 1, gridHeight);

        return new Rect(minCellX, minCellY, maxCellX, maxCellY);
    }

    /**
     * Corner tests use view pixels against the drawn L handles, while the inside test uses cell
     * coordinates. When a small selection makes several corner zones overlap, the corner closest
     * to the touch wins. On an exact tie the earlier-tested corner is kept, because the comparison
     * is strict. A touch outside every handle and outside the selection starts a new rectangle.
     */
    private DragMode getDragModeAt(float viewX, float viewY, float cellX, float cellY, Rect currentSelection) {
        final float left = currentSelection.left;
        final float right = currentSelection.right;
        final float top = currentSelection.top;
        final float bottom = currentSelection.bottom;

        final float leftView = toViewX(left);
        final float rightView = toViewX(right);
        final float topView = toViewY(top);
        final float bottomView = toViewY(bottom);

        // corner hit（最近傍）
        boolean hitTopLeft = isCornerHit(viewX, viewY, leftView, topView, true, true);
        boolean hitTopRight = isCornerHit(viewX, viewY, rightView, topView, false, true);
        boolean hitBottomLeft = isCornerHit(viewX, viewY, leftView, bottomView, true, false);
        boolean hitBottomRight = isCornerHit(viewX, viewY, rightView, bottomView, false, false);

        DragMode hitMode = DragMode.NONE;
        float bestDist = Float.MAX_VALUE;

        if (hitTopLeft) {
            hitMode = DragMode.RESIZE_TOP_LEFT;
            bestDist = squaredDistance(viewX, viewY, leftView, topView);
        }
        if (hitTopRight) {
            float d = squaredDistance(viewX, viewY, rightView, topView);
            if (d < bestDist) {
                hitMode = DragMode.RESIZE_TOP_RIGHT;
                bestDist = d;
            }
        }
        if (hitBottomLeft) {
            float d = squaredDistance(viewX, viewY, leftView, bottomView);
            if (d < bestDist) {
                hitMode = DragMode.RESIZE_BOTTOM_LEFT;
                bestDist = d;
            }
        }
        if (hitBottomRight) {
            float d = squaredDistance(viewX, viewY, rightView, bottomView);
            if (d < bestDist) {
                hitMode = DragMode.RESIZE_BOTTOM_RIGHT;
                bestDist = d;
            }
        }

        if (hitMode != DragMode.NONE) {
            return hitMode;
        }

        // Right and bottom are exclusive, matching the cell-unit storage of the selection.
        if (cellX >= left && cellX < right && cellY >= top && cellY < bottom) {
            return DragMode.MOVE;
        }
        return DragMode.CREATE;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) return;
        if (selection.isEmpty() || gridWidth <= 0 || gridHeight <= 0) return;

        // Cell edges map to pixel edges, so the dashed outline sits on the grid lines around the
        // selected cells.
        final float left = toViewX(selection.left);
        final float top = toViewY(selection.top);
        final float right = toViewX(selection.right);
        final float bottom = toViewY(selection.bottom);

        drawRect.set(left, top, right, bottom);
        canvas.drawRect(drawRect, selectionPaint);

        // Corner handles only (inside selection)
        drawCornerHandle(canvas, left, top, true, true);
        drawCornerHandle(canvas, right, top, false, true);
        drawCornerHandle(canvas, left, bottom, true, false);
        drawCornerHandle(canvas, right, bottom, false, false);
    }

    /**
     * Half of the 28dp base length minus a 2dp inset, but never under 2px. Example at density 2:
     * 56px / 2 - 4px = 24px.
     */
    private float computeHandleLength() {
        float inset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            getResources().getDisplayMetrics()
        );
        return Math.max(2f, handleLength * 0.5f - inset);
    }

    private void drawCornerHandle(Canvas canvas, float x, float y, boolean isLeft, boolean isTop) {
        final float hl = computeHandleLength();
        // Left corners draw their arm to the right and top corners draw downward, so each L points
        // into the selection.
        final float dx = isLeft ? hl : -hl;
        final float dy = isTop ? hl : -hl;

        handlePath.reset();
        handlePath.moveTo(x, y);
        handlePath.lineTo(x + dx, y);
        handlePath.moveTo(x, y);
        handlePath.lineTo(x, y + dy);
        canvas.drawPath(handlePath, handlePaint);
    }

    /**
     * Builds two rectangles, one around each arm of the L, each grown by 10dp on all sides. A
     * touch inside either one counts as a hit, which makes the small stroke easier to grab.
     */
    private boolean isCornerHit(float viewX, float viewY, float cornerX, float cornerY, boolean isLeft, boolean isTop) {
        final float pad = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            getResources().getDisplayMetrics()
        );
        final float hl = computeHandleLength();
        final float dx = isLeft ? hl : -hl;
        final float dy = isTop ? hl : -hl;

        final float hLeft = Math.min(cornerX, cornerX + dx) - pad;
        final float hRight = Math.max(cornerX, cornerX + dx) + pad;
        final float hTop = cornerY - pad;
        final float hBottom = cornerY + pad;

        final float vLeft = cornerX - pad;
        final float vRight = cornerX + pad;
        final float vTop = Math.min(cornerY, cornerY + dy) - pad;
        final float vBottom = Math.max(cornerY, cornerY + dy) + pad;

        boolean horizontal = isPointInRect(viewX, viewY, hLeft, hTop, hRight, hBottom);
        boolean vertical = isPointInRect(viewX, viewY, vLeft, vTop, vRight, vBottom);
        return horizontal || vertical;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so views behind this one can handle it.
        if (!active || gridWidth <= 0 || gridHeight <= 0) return false;

        int pointerCount = event.getPointerCount();
        // A second finger ends the drag and lets the parent intercept again so that it can take
        // the pinch gesture. The last applied selection stays.
        if (pointerCount > 1) {
            // ピンチズームなど：選択操作を中断して背面へ流す
            dragMode = DragMode.NONE;
            // The selection already applied on earlier events is kept; only the drag state is
            // cleared.
            getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }

        final float rawX = event.getX();
        final float rawY = event.getY();
        final float cellX = toCellX(rawX);
        final float cellY = toCellY(rawY);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // 既存選択があるときだけ move/resize の判定に使い、無い場合は必ずドラッグ作成に入る
                boolean hasExistingSelection = selection.width() > 0 && selection.height() > 0;

                anchorX = cellX;
                anchorY = cellY;

                // selectionBackup freezes the rect at touch-down. Move and resize work from it
                // rather than from the live selection, which changes on every event.
                if (hasExistingSelection) {
                    selectionBackup.set(selection);
                    dragMode = getDragModeAt(rawX, rawY, cellX, cellY, selection);
                } else {
                    // 基準矩形はタップしたセル1つ分
                    selectionBackup.set(
                        (int) Math.floor(cellX),
                        (int) Math.floor(cellY),
                        (int) Math.floor(cellX) + 1,
                        (int) Math.floor(cellY) + 1
                    );
                    dragMode = DragMode.CREATE;
                }

                // ACTION_DOWN（タップ）でも即時反映して、すぐに加工できるようにする
                clampAndSetSelection(getRectForDrag(cellX, cellY));
                // Keeps the parent from intercepting the following move events while this view
                // owns the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragMode == DragMode.NONE) return false;
                // ドラッグ中は“slop”を待たずに即時反映する（指に追従させる）
                clampAndSetSelection(getRectForDrag(cellX, cellY));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragMode == DragMode.NONE) return false;
                clampAndSetSelection(getRectForDrag(cellX, cellY));
                dragMode = DragMode.NONE;
                return true;
            }
        }
        // Other actions stay consumed while a drag is in progress.
        return dragMode != DragMode.NONE;
    }

    private Rect getRectForDrag(float cellX, float cellY) {
        if (dragMode == DragMode.CREATE) {
            // anchor（最初に触った位置）と現在位置を対角とする矩形
            return snapToCells(anchorX, anchorY, cellX, cellY);
        }

        // Falls back to a single cell at the origin if the saved rect has no area.
        Rect base = selectionBackup;
        if (base.width() < 1 || base.height() < 1) {
            base = new Rect(0, 0, 1, 1);
        }

        if (dragMode == DragMode.MOVE) {
            // Width and height are kept, and the left/top bounds below keep the whole rect on the
            // grid. Since w is at most gridWidth, gridWidth - w is never negative.
            int w = clamp(base.width(), 1, gridWidth);
            int h = clamp(base.height(), 1, gridHeight);

            // 移動量を“基準矩形を基準”に算出（左上が0未満・右下が幅外へ出ないよう範囲内に収める）
            float dx = cellX - anchorX;
            float dy = cellY - anchorY;

            // Example: base left 2, anchor 3.5, finger 5.1. The offset is 1.6, and floor(3.6)
            // gives a new left of 3.
            int newLeft = (int) Math.floor(base.left + dx);
            int newTop = (int) Math.floor(base.top + dy);

            newLeft = clamp(newLeft, 0, gridWidth - w);
            newTop = clamp(newTop, 0, gridHeight - h);

            return new Rect(newLeft, newTop, newLeft + w, newTop + h);
        }

        // RESIZE_*
        int left = base.left;
        int top = base.top;
        int right = base.right;
        int bottom = base.bottom;

        // Only the dragged corner moves, and the opposite edges stay fixed. Left and top snap with
        // floor, right and bottom with ceil. Each moving edge is clamped to stay at least one cell
        // from the opposite edge, so the rect never flips. Example: base [2,2,6,6] with the
        // top-left corner dragged to (7.5, 1.2) gives [5,1,6,6].
        if (dragMode == DragMode.RESIZE_TOP_LEFT) {
            left = clamp((int) Math.floor(cellX), 0, right - 1);
            top = clamp((int) Math.floor(cellY), 0, bottom - 1);
        } else if (dragMode == DragMode.RESIZE_TOP_RIGHT) {
            right = clamp((int) Math.ceil(cellX), left + 1, gridWidth);
            top = clamp((int) Math.floor(cellY), 0, bottom - 1);
        } else if (dragMode == DragMode.RESIZE_BOTTOM_LEFT) {
            left = clamp((int) Math.floor(cellX), 0, right - 1);
            bottom = clamp((int) Math.ceil(cellY), top + 1, gridHeight);
        } else if (dragMode == DragMode.RESIZE_BOTTOM_RIGHT) {
            right = clamp((int) Math.ceil(cellX), left + 1, gridWidth);
            bottom = clamp((int) Math.ceil(cellY), top + 1, gridHeight);
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Takes view-pixel coordinates and applies the same hit test as touch-down. It returns true
     * only for the four corner modes, not for move or create.
     */
    public boolean isOverResizeHandle(float x, float y) {
        if (!active || selection.isEmpty() || gridWidth <= 0 || gridHeight <= 0) return false;
        float cellX = toCellX(x);
        float cellY = toCellY(y);
        DragMode mode = getDragModeAt(x, y, cellX, cellY, selection);
        return mode == DragMode.RESIZE_TOP_LEFT
            || mode == DragMode.RESIZE_TOP_RIGHT
            || mode == DragMode.RESIZE_BOTTOM_LEFT
            || mode == DragMode.RESIZE_BOTTOM_RIGHT;
    }
}
