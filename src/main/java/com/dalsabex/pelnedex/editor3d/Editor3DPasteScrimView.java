/*
 * Darkens the whole view with one translucent fill, optionally leaving a rectangular hole that
 * callers give in screen coordinates. clearHole and setHoleScreenRect only store state and request
 * a redraw. onDraw subtracts the view's own on-screen origin from the hole and clips it to the
 * view bounds. If nothing of the hole is left, it falls back to a full fill.
 */
package com.dalsabex.pelnedex.editor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 貼り付け中だけ表示するスクリム。
 *
 * - 全体を半透明で暗くする
 * - 指定した矩形範囲だけを切り抜く（＝四角形で透かす）
 */
public class Editor3DPasteScrimView extends View {

    private final Paint scrimPaint = new Paint();

    private boolean hasHole = false;
    private final RectF holeRect = new RectF();

    private final int[] screenLocation = new int[2];

    public Editor3DPasteScrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        // 半透明の暗幕
        scrimPaint.setColor(0x8C000000);
        scrimPaint.setStyle(Paint.Style.FILL);
    }

    /** 全面スクリム表示（穴なし） */
    public void clearHole() {
        hasHole = false;
        invalidate();
    }

    /** 穴を設定する（穴は on-screen 座標の RectF） */
    public void setHoleScreenRect(RectF rectOnScreen) {
        // A null or zero-area rectangle counts as no hole, so callers can pass an empty rect
        // instead of calling clearHole. The rect is copied into holeRect, not kept by reference.
        if (rectOnScreen == null || rectOnScreen.isEmpty()) {
            hasHole = false;
        } else {
            holeRect.set(rectOnScreen);
            hasHole = true;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float w = getWidth();
        final float h = getHeight();

        if (!hasHole) {
            canvas.drawRect(0, 0, w, h, scrimPaint);
            return;
        }

        // The screen position is read at draw time, so a hole set once still lines up after this
        // view moves. Example: view at screen (0,100), hole (10,150,60,200) becomes local
        // (10,50,60,100).
        getLocationOnScreen(screenLocation);

        // スクリム基準の座標に変換
        final float left = Math.max(0, holeRect.left - screenLocation[0]);
        final float top = Math.max(0, holeRect.top - screenLocation[1]);
        final float right = Math.min(w, holeRect.right - screenLocation[0]);
        final float bottom = Math.min(h, holeRect.bottom - screenLocation[1]);

        // 穴が空でない場合のみ「上下左右」4矩形で暗幕を描く
        if (right <= left || bottom <= top) {
            // A hole lying fully outside the view clips to zero or negative size and is treated as
            // no hole.
            canvas.drawRect(0, 0, w, h, scrimPaint);
            return;
        }

        // 上
        canvas.drawRect(0, 0, w, top, scrimPaint);
        // 左
        canvas.drawRect(0, top, left, bottom, scrimPaint);
        // 右
        canvas.drawRect(right, top, w, bottom, scrimPaint);
        // 下
        canvas.drawRect(0, bottom, w, h, scrimPaint);
    }
}
