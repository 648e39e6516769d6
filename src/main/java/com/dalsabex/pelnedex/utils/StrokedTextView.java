/*
 * A button that draws its text twice, once filled in the text color and once outlined in a stroke
 * color, when a positive stroke width is set. Color and width come from XML attributes, with the
 * width given in dp and converted to pixels. Without attributes, the stroke color defaults to the
 * text color and the width to 0, which draws the text only once.
 */
package com.dalsabex.pelnedex.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dalsabex.pelnedex.Styleable;

public class StrokedTextView extends AppCompatButton {

    private int strokeColor;
    private float strokeWidth;

    public StrokedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    Styleable.strokedTextView);
            strokeColor = a.getColor(Styleable.strokedTextViewStrokeColor,
                    getCurrentTextColor());
            // A missing width attribute gives 0, which turns the outline off.
            strokeWidth = a.getFloat(Styleable.strokedTextViewStrokeWidth, 0.0f);
            a.recycle();
        }
        else
        {
            strokeColor = getCurrentTextColor();
            strokeWidth = 0;
        }
        // pixel for density
        strokeWidth = dpToPx(context, strokeWidth);
    }

    public static int dpToPx(Context context, float dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel: 2 dp at density 2.75 gives 5.5
        // + 0.5 = 6.0, which is 6 pixels.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A width of zero or less skips the outline pass and draws the text only once.
        if(strokeWidth > 0)
        {
            Paint paint = getPaint();

            //  draw original text
            paint.setStyle(Paint.Style.FILL);
            super.onDraw(canvas);

            // draw stroke text
            int currentColor = getCurrentTextColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // The second pass takes its color from the text color, so the stroke color is set just
            // for it and the real color is restored afterwards.
            setTextColor(strokeColor);
            super.onDraw(canvas);

            setTextColor(currentColor);
        }
        else
            super.onDraw(canvas);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(int width) {
        // The value is used as pixels directly, with no dp conversion, unlike the XML attribute.
        strokeWidth = width;
    }

}
