/*
 * Lets one content child be pinch-zoomed between 1x and 4x and dragged, by setting scale and
 * translation on that child instead of laying it out again. onInterceptTouchEvent claims gestures
 * once two pointers are down and sets multiTouch. From then on, the touch listener tracks the drag
 * start and the live and saved translations, and feeds the ScaleGestureDetector whose onScale
 * updates scale. It then clamps translation to the content's overflow before applying it. reset
 * returns to identity, setFit changes the clamp rules, and static accessors expose the private
 * state to package code.
 */
package com.dalsabex.pelnedex.editor;

import app.util.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

public class ZoomableRelativeLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * NONE between gestures; DRAG pans the content; ZOOM is set when a further pointer goes down.
     */
    private ZoomMode touchMode = ZoomMode.NONE;

    /**
     * Kept within [1, 4] by onScale; reset sets it back to 1.
     */
    private float scale = 1f;
    /**
     * Factor of the last applied scale event, or 0 after a skipped event or reset; used to detect
     * a sign flip.
     */
    private float lastScaleFactor = 0f;

    /**
     * Pointer position minus translation at drag start, so during a drag translate = pointer -
     * dragStart.
     */
    private float dragStartX = 0f;
    private float dragStartY = 0f;
    private float translateX = 0f;
    private float translateY = 0f;
    /**
     * Translation committed at ACTION_UP; the next drag starts from it.
     */
    private float savedTranslateX = 0f;
    private float savedTranslateY = 0f;

    /**
     * When false, neither interception nor the touch listener consumes events.
     */
    public boolean touchEnabled = true;
    /**
     * With fitEnabled, fitMode 0 widens the vertical clamp and any other value widens the
     * horizontal clamp.
     */
    public boolean fitEnabled;
    public int fitMode;
    /**
     * Set when a two-pointer gesture is intercepted and never cleared in this class, so
     * single-finger drags are handled after that.
     */
    public boolean multiTouch;

    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener(context);
    }

    /**
     * These static accessors let package code read and write the private gesture state directly.
     */
    static float getTranslateX(ZoomableRelativeLayout layout) {
        return layout.translateX;
    }

    static float getTranslateY(ZoomableRelativeLayout layout) {
        return layout.translateY;
    }

    static ZoomMode getTouchMode(ZoomableRelativeLayout layout) {
        return layout.touchMode;
    }

    static float getSavedTranslateX(ZoomableRelativeLayout layout) {
        return layout.savedTranslateX;
    }

    static float getSavedTranslateY(ZoomableRelativeLayout layout) {
        return layout.savedTranslateY;
    }

    static float getScale(ZoomableRelativeLayout layout) {
        return layout.scale;
    }

    static float getDragStartX(ZoomableRelativeLayout layout) {
        return layout.dragStartX;
    }

    static float getDragStartY(ZoomableRelativeLayout layout) {
        return layout.dragStartY;
    }

    static void setTranslateX(ZoomableRelativeLayout layout, float x) {
        layout.translateX = x;
    }

    static void setTranslateY(ZoomableRelativeLayout layout, float y) {
        layout.translateY = y;
    }

    static void setTouchMode(ZoomableRelativeLayout layout, ZoomMode mode) {
        layout.touchMode = mode;
    }

    static void setSavedTranslateX(ZoomableRelativeLayout layout, float x) {
        layout.savedTranslateX = x;
    }

    static void setSavedTranslateY(ZoomableRelativeLayout layout, float y) {
        layout.savedTranslateY = y;
    }

    static void setDragStartX(ZoomableRelativeLayout layout, float x) {
        layout.dragStartX = x;
    }

    static void setDragStartY(ZoomableRelativeLayout layout, float y) {
        layout.dragStartY = y;
    }

    static void applyTransformOf(ZoomableRelativeLayout layout) {
        layout.applyTransform();
    }

    static View getContent(ZoomableRelativeLayout layout) {
        return layout.getContentView();
    }

    /**
     * setScaleX and setScaleY scale about the view's pivot, which is its centre by default, so
     * translation is measured from the centred position.
     */
    private void applyTransform() {
        getContentView().setScaleX(scale);
        getContentView().setScaleY(scale);
        getContentView().setTranslationX(translateX);
        getContentView().setTranslationY(translateY);
    }

    private View getContentView() {
        // With one child, that child is the content; with more, child 1 is the content and child 0
        // is left untransformed.
        return getChildCount() == 1 ? getChildAt(0) : getChildAt(1);
    }

    private void setupTouchListener(Context context) {
        final ScaleGestureDetector detector = new ScaleGestureDetector(context, this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returning false leaves the event unconsumed for other handlers.
                if (!touchEnabled) {
                    return false;
                } else {
                    DebugLog.logWarning(DebugLog.callerTag(), "event Zoom Layout " + ev.getPointerCount() + ", " + multiTouch + " :: " + scale);
                    // Until a two-pointer gesture has been intercepted, touches are not consumed.
                    if (!multiTouch) {
                        return false;
                    } else {
                        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                if (scale >= 1.0F) {
                                    touchMode = ZoomMode.DRAG;
                                    // Stores the offset from the saved translation, e.g. pointer x
                                    // 300 with saved 50 gives dragStartX 250.
                                    dragStartX = ev.getX() - savedTranslateX;
                                    dragStartY = ev.getY() - savedTranslateY;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Commits the clamped translation so the next drag continues from
                                // it.
                                touchMode = ZoomMode.NONE;
                                savedTranslateX = translateX;
                                savedTranslateY = translateY;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (touchMode == ZoomMode.DRAG) {
                                    // With dragStartX 250 and pointer x 320, translateX becomes
                                    // 70.
                                    translateX = ev.getX() - dragStartX;
                                    translateY = ev.getY() - dragStartY;
                                }
                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                touchMode = ZoomMode.ZOOM;
                                break;
                            // When one of two fingers lifts, dragging continues with the other.
                            // Index 1 is used if index 0 lifted, else 0, and dragStart is rebased
                            // on the current translation so the content does not jump.
                            case MotionEvent.ACTION_POINTER_UP:
                                touchMode = ZoomMode.DRAG;
                                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                                dragStartX = ev.getX(remaining) - translateX;
                                dragStartY = ev.getY(remaining) - translateY;
                        }

                        // The detector sees every event, so onScale can change scale before the
                        // clamp below uses it.
                        detector.onTouchEvent(ev);
                        // Reads as (DRAG and scale at least 1) or ZOOM; in NONE the event is
                        // consumed but nothing moves.
                        if (touchMode == ZoomMode.DRAG && scale >= 1.0F || touchMode == ZoomMode.ZOOM) {
                            // Asks ancestors not to intercept the rest of this gesture.
                            getParent().requestDisallowInterceptTouchEvent(true);
                            // Limit the translation so the scaled content cannot be dragged out of view
                            float maxTranslateX = (getContent(ZoomableRelativeLayout.this).getWidth() - (float) getContent(ZoomableRelativeLayout.this).getWidth() / scale) / 2.0F * scale;
                            // Both limits equal half the scaled overflow, e.g. width 400 at scale
                            // 2 gives (400 - 200) / 2 * 2 = 200, so translateX stays within
                            // -200..200. At scale 1 both limits are 0 and the content cannot move.
                            float maxTranslateY = (getContent(ZoomableRelativeLayout.this).getHeight() - (float) getContent(ZoomableRelativeLayout.this).getHeight() / scale) / 2.0F * scale;

                            if (fitEnabled) {
                                if (fitMode == 0) {
                                    // fitMode 0 makes the vertical limit at least half the height
                                    // times scale. The halving is integer division, so a height of
                                    // 401 gives 200 * scale.
                                    maxTranslateY = Math.max(getContent(ZoomableRelativeLayout.this).getHeight() / 2 * scale, maxTranslateY);
                                } else {
                                    // Other fit modes allow at least the full width horizontally
                                    // at any scale, which covers the offset setFit sets for mode
                                    // 1.
                                    maxTranslateX = Math.max((float) getContent(ZoomableRelativeLayout.this).getWidth(), maxTranslateX);
                                }
                            }

                            // Writing the clamped value back into translateX and translateY means
                            // ACTION_UP saves the clamped position.
                            translateX = Math.min(Math.max(translateX, -maxTranslateX), maxTranslateX);
                            translateY = Math.min(Math.max(translateY, -maxTranslateY), maxTranslateY);
                            applyTransform();
                        }

                        return true;
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        } else if (ev.getPointerCount() >= 2) {
            multiTouch = true;
            if (scale >= 1.0F) {
                touchMode = ZoomMode.DRAG;
                dragStartX = ev.getX() - savedTranslateX;
                dragStartY = ev.getY() - savedTranslateY;
            } else {
                touchMode = ZoomMode.ZOOM;
            }

            // Returning true steals the gesture from the children and sends its remaining events
            // to this layout's touch listener.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        Log.i("ZoomLayout", "onScale" + factor);
        // Skip one event when the scale direction flips sign
        if (lastScaleFactor != 0.0F && Math.signum(factor) != Math.signum(lastScaleFactor)) {
            // Clearing the stored factor means the event right after a skipped one is always
            // applied.
            lastScaleFactor = 0.0F;
        } else {
            scale *= factor;
            // E.g. scale 3.5 with factor 1.2 gives 4.2, which is clamped to 4.
            scale = Math.max(1.0F, Math.min(scale, 4.0F));
            lastScaleFactor = factor;
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleBegin");
        // Returning true lets the detector keep calling onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleEnd");
    }

    /**
     * Restores scale 1 and zero translations and applies them; touchMode and multiTouch keep their
     * values.
     */
    public void reset() {
        scale = 1.0F;
        lastScaleFactor = 0.0F;
        savedTranslateY = savedTranslateX = translateY = translateX = 0f;
        applyTransform();
    }

    /**
     * Without fit and at scale 1.05 or below, the view resets. Otherwise mode 1 shifts the content
     * by its full width and saves that offset, and other modes only change the clamp used on the
     * next touch.
     */
    public void setFit(boolean fit, int mode) {
        fitEnabled = fit;
        fitMode = mode;
        if (!fit && scale <= 1.05F) {
            reset();
        } else {
            if (mode == 1) {
                savedTranslateX = translateX = getContentView().getWidth();
                applyTransform();
            }
        }
    }

    private enum ZoomMode {
        NONE,
        DRAG,
        ZOOM;
    }
}
