// Replacement for DynamicGrid (not served): a GridView whose items the user reorders by dragging them in edit mode.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    private boolean editModeEnabled = true;
    private boolean editMode;
    private OnDragListener dragListener;
    private OnDropListener dropListener;
    private int hoverGrowth;

    /** The dragged item's position, or INVALID_POSITION when nothing is dragged. */
    private int dragPosition = INVALID_POSITION;
    private Bitmap hoverImage;
    private final Rect hoverBounds = new Rect();
    private float lastX;
    private float lastY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEditModeEnabled(boolean enabled) {
        editModeEnabled = enabled;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** The dragged item's picture grows by this many pixels on each side. */
    public void setScaleHoverView(int growth) {
        hoverGrowth = growth;
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    public void startEditMode() {
        startEditMode(INVALID_POSITION);
    }

    /** Enters edit mode and, for a valid position, picks that item up to be dragged. */
    public void startEditMode(int position) {
        if (!editModeEnabled) return;
        // No cell wobbles in edit mode in this stub, unlike DynamicGrid, which can wobble the
        // grid's cells while editing.
        editMode = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        if (position != INVALID_POSITION) startDrag(position);
    }

    public void stopEditMode() {
        editMode = false;
        endDrag();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    private void startDrag(int position) {
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null || cell.getWidth() == 0 || cell.getHeight() == 0) return;
        hoverImage = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(hoverImage));
        hoverBounds.set(cell.getLeft() - hoverGrowth, cell.getTop() - hoverGrowth, cell.getRight() + hoverGrowth, cell.getBottom() + hoverGrowth);
        cell.setVisibility(INVISIBLE);
        dragPosition = position;
        if (dragListener != null) dragListener.onDragStarted(position);
        invalidate();
    }

    private void endDrag() {
        if (dragPosition == INVALID_POSITION) return;
        View cell = getChildAt(dragPosition - getFirstVisiblePosition());
        if (cell != null) cell.setVisibility(VISIBLE);
        dragPosition = INVALID_POSITION;
        hoverImage = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    hoverBounds.offset(Math.round(event.getX() - lastX), Math.round(event.getY() - lastY));
                    lastX = event.getX();
                    lastY = event.getY();
                    // In this stub the item jumps to its new place at once and the grid never
                    // scrolls during a drag, while DynamicGrid slides the shifting cells into
                    // place and scrolls when the dragged item nears the grid's edge.
                    moveTo(pointToPosition(hoverBounds.centerX(), hoverBounds.centerY()));
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    endDrag();
                    if (dropListener != null) dropListener.onActionDrop();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /** Moves the dragged item to the position under the hovering picture. */
    private void moveTo(int target) {
        ListAdapter adapter = getAdapter();
        if (target == INVALID_POSITION || target == dragPosition || !(adapter instanceof BaseDynamicGridAdapter)) return;
        View old = getChildAt(dragPosition - getFirstVisiblePosition());
        if (old != null) old.setVisibility(VISIBLE);
        ((BaseDynamicGridAdapter) adapter).reorderItems(dragPosition, target);
        int from = dragPosition;
        dragPosition = target;
        if (dragListener != null) dragListener.onDragPositionsChanged(from, target);
        layoutChildren();
        View moved = getChildAt(target - getFirstVisiblePosition());
        if (moved != null) moved.setVisibility(INVISIBLE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverImage != null) canvas.drawBitmap(hoverImage, null, hoverBounds, null);
    }
}
