/*
 * Paints a light backdrop: a horizontal gradient pale at both edges and slightly darker at the
 * center, overlaid with a square grid of thin, mostly opaque white lines. The grid paint is set up
 * once in the constructor from screen density. The gradient paint is rebuilt in onSizeChanged
 * because its shader spans the current width, so onDraw skips the gradient until a size is known.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class SkinStageBackgroundView extends View {
    private final Paint gridPaint;
    private Paint gradientPaint;
    private float gridSpacing;
    private static final int backgroundColor = Color.rgb(250, 250, 250);
    private static final int gradientColor = Color.rgb(238, 239, 240);
    private static final int gridColor = Color.argb(204, 255, 255, 255);

    public SkinStageBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    private void initPaints() {
        float density = getResources().getDisplayMetrics().density;

        // 격자 설정 (17dp)
        gridSpacing = 17 * density;
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(0.5f * density);
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // 1. 가로 그라데이션 적용 (가운데가 진하게)
        if (gradientPaint != null) {
            canvas.drawRect(0, 0, w, h, gradientPaint);
        }

        // 2. 격자 그리기
        for (float x = 0; x <= w; x += gridSpacing) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (float y = 0; y <= h; y += gridSpacing) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 뷰 크기가 정해졌을 때 가로 그라데이션 생성
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both endpoints share the same y, so color varies only horizontally, darkest at the
        // midpoint stop of 0.5.
        gradientPaint.setShader(new LinearGradient(
                0, h / 2f,
                w, h / 2f, // 가로 방향으로 색상이 변하되 세로 중앙에 기준 설정
                new int[]{backgroundColor, gradientColor, backgroundColor},
                new float[]{0.0f, 0.5f, 1.0f},
                Shader.TileMode.CLAMP
        ));
    }
}
