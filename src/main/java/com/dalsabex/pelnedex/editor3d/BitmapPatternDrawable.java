package com.dalsabex.pelnedex.editor3d;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/** Repeats a tile bitmap, drawn tileSize pixels square, over the whole bounds (checkerboard backgrounds). */
class BitmapPatternDrawable extends BitmapDrawable {
    BitmapPatternDrawable(Bitmap tile, int tileSize) {
        super(Resources.getSystem(), Bitmap.createScaledBitmap(tile, Math.max(1, tileSize), Math.max(1, tileSize), false));
        setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }
}
