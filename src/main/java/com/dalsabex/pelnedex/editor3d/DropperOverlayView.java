/*
 * Lets the user drag a ring-shaped crosshair across the content beneath this overlay and reports
 * the crosshair's centre to a listener as it moves and when it is let go. A drag starts either on
 * the overlay itself, where the listener's isOnTarget decides whether to take the press, or on the
 * crosshair, whose touch listener routes events to handleTouch. Both paths share the dragging
 * flag, and every move goes through placeCrosshair, which clamps the centre inside the overlay and
 * calls onMove. setCrosshair must run before any touch, since both touch paths ignore events while
 * the crosshair is null.
 */
package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.editor.RingView;

/**
 * 3D キャンバスビュー上に重ねて色スポイト (crosshair) の
 * ドラッグインタラクションを提供する透過オーバーレイ。
 *
 * <p>責務:</p>
 * <ul>
 *   <li>{@link #setCrosshair(RingView)} で渡された crosshair 自身のタッチでも
 *       ドラッグを開始できる</li>
 *   <li>{@link #setListener(DropperListener)} でホストへ
 *       開始判定・移動・確定を通知する</li>
 *   <li>{@link #setLoupeHiddenForDrag(boolean)} で crosshair を隠す/再表示する</li>
 * </ul>
 *
 * <p>タッチのサンプル点は指より {@link #getFingerSampleOffsetPx()} だけ上
 * (crosshair の高さの半分、未レイアウト時は密度依存の 70dp) に置く。</p>
 */
public class DropperOverlayView extends FrameLayout {

    private RingView crosshair;
    private DropperListener listener;

    /**
     * True between an accepted press and its UP or CANCEL; the overlay path and the crosshair path
     * both use it.
     */
    private boolean dragging;
    /**
     * Offset from the finger to the crosshair centre, captured on a crosshair press so the ring
     * does not jump under the finger; the overlay path resets it to zero.
     */
    private float touchOffsetX;
    private float touchOffsetY;

    public DropperOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private static float clamp(float value, float min, float max) {
        // An empty range, as when the view is smaller than the crosshair, pins the value to min.
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Handles touches that land on the crosshair itself. Event coordinates are relative to the
     * crosshair, so adding its position gives the finger in the parent's coordinates. Unlike
     * onTouchEvent it needs no isOnTarget check and applies no finger sample offset. For example,
     * a crosshair at x 100 and 80 wide has its centre at 140; a press at event x 10 gives x 110
     * and touchOffsetX 30, so later moves keep the centre 30 px right of the finger. Once a
     * crosshair is set it returns true for every action.
     */
    private boolean handleTouch(MotionEvent ev) {
        if (crosshair == null) return false;
        float x = crosshair.getX() + ev.getX();
        float y = crosshair.getY() + ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                float cx = crosshair.getX() + crosshair.getWidth() * 0.5f;
                float cy = crosshair.getY() + crosshair.getHeight() * 0.5f;
                touchOffsetX = cx - x;
                touchOffsetY = cy - y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    placeCrosshair(x + touchOffsetX, y + touchOffsetY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float sx = crosshair.getX() + crosshair.getWidth() * 0.5f;
                    float sy = crosshair.getY() + crosshair.getHeight() * 0.5f;
                    // Only UP reports a release; CANCEL just ends the drag.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                        listener.onRelease(sx, sy);
                    }
                }
                dragging = false;
                return true;
        }
        return true;
    }

    private void init() {
        // Neither clickable nor focusable, and draws nothing itself; it only moves the crosshair.
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(true);
    }

    /** crosshair の中心を (x, y) へ置く。位置はビュー内にクランプし、
     *  crosshair がビューの外へ出ないようにする。 */
    private void placeCrosshair(float x, float y) {
        if (crosshair == null) return;
        float halfW = crosshair.getWidth() * 0.5f;
        float halfH = crosshair.getHeight() * 0.5f;
        // Before the crosshair is laid out its size is zero, so a 70dp half-size is used for the
        // clamp.
        if (halfW <= 0f || halfH <= 0f) {
            halfW = halfH = dp(70f);
        }
        // The centre is clamped to [half, size - half] and then turned into a top-left corner; for
        // a 1000 px wide view and halfW 40, x 10 clamps to 40, giving left 0 and an onMove centre
        // of 40.
        float wleft = clamp(x, halfW, getWidth() - halfW);
        float wtop  = clamp(y, halfH, getHeight() - halfH);
        wleft -= halfW;
        wtop  -= halfH;
        crosshair.setX(wleft);
        crosshair.setY(wtop);
        if (listener != null) {
            // The listener receives the clamped centre, not the requested point.
            listener.onMove(wleft + halfW, wtop + halfH);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float getFingerSampleOffsetPx() {
        // 指から見て crosshair 中心を上方向へずらす量。
        // crosshair の高さの半分、未レイアウト時は密度依存の 70dp。
        return crosshair != null && crosshair.getHeight() > 0
                ? crosshair.getHeight() * 0.5f
                : dp(70f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false while hidden or during multi-touch leaves the event unconsumed, so it
        // falls through to views beneath the overlay.
        if (getVisibility() != View.VISIBLE) return false;
        if (ev.getPointerCount() > 1) return false;
        return super.dispatchTouchEvent(ev);
    }

    public void setCrosshairPosition(float x, float y) {
        placeCrosshair(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so child views see each touch before this view's onTouchEvent.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (crosshair == null) return false;

        float px = ev.getX();
        float py = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false on DOWN declines the whole gesture, so no MOVE or UP for it
                // reaches this method.
                if (listener == null || !listener.isOnTarget(px, py)) {
                    dragging = false;
                    return false;
                }
                dragging = true;
                touchOffsetX = 0f;
                touchOffsetY = 0f;
                // The centre is placed above the finger so the finger does not cover the sampled
                // point; with a 120 px high crosshair a press at (300, 500) centres it at (300,
                // 440).
                placeCrosshair(px, py - getFingerSampleOffsetPx());
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) return false;
                placeCrosshair(px + touchOffsetX,
                               py + touchOffsetY - getFingerSampleOffsetPx());
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!dragging) return false;
                float sx = crosshair.getX() + crosshair.getWidth() * 0.5f;
                float sy = crosshair.getY() + crosshair.getHeight() * 0.5f;
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onRelease(sx, sy);
                }
                return true;
            }
        }
        // Any other action is consumed only while a drag is running.
        return dragging;
    }

    public interface DropperListener {
        /** (x, y) でスポイトのドラッグを開始してよいか? */
        boolean isOnTarget(float x, float y);
        /** ドラッグ中に crosshair を (centerX, centerY) へ動かした際に呼ばれる。 */
        void onMove(float centerX, float centerY);
        /** ドラッグ終了 (ACTION_UP) 時に crosshair の中心 (centerX, centerY) で呼ばれる。 */
        void onRelease(float centerX, float centerY);
    }

    /**
     * Passing null makes both touch paths ignore events, since each checks the crosshair field
     * first.
     */
    public void setCrosshair(RingView crosshair) {
        this.crosshair = crosshair;
        if (crosshair == null) return;

        // crosshair 自身のタッチでもドラッグを開始できる。
        crosshair.setClickable(true);
        this.crosshair.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returning handleTouch's result lets the crosshair consume its own gesture.
                return handleTouch(ev);
            }
        });
    }

    public void setListener(DropperListener listener) {
        this.listener = listener;
    }

    /** ドラッグ中は crosshair を非表示にし、終了後に再表示する。 */
    public void setLoupeHiddenForDrag(boolean hidden) {
        if (crosshair == null) return;
        // INVISIBLE keeps the crosshair in layout, so its size stays available to placeCrosshair
        // during the drag.
        crosshair.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /** 何もしない。 */
    @Deprecated
    public void setCaptureAllTouches(boolean captureAll) {
    }
}
