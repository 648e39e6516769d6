// Stand-in for InMobi's GIF view: draws the movie it is given, if any.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.view.View;

public class GifView extends View {
    private Movie gif;

    public GifView(Context context) {
        super(context);
    }

    public void setGif(Movie gif) {
        this.gif = gif;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gif != null) gif.draw(canvas, 0, 0);
    }
}
