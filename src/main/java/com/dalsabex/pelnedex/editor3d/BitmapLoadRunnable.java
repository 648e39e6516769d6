/*
 * Holds an editor activity and a bitmap, and when run hands a FadeInRunnable wrapping itself to
 * Editor3DActivity.postOnUi.
 */
package com.dalsabex.pelnedex.editor3d;

import android.graphics.Bitmap;

class BitmapLoadRunnable implements Runnable {
    final Editor3DActivity activity;
    final Bitmap bitmap;

    BitmapLoadRunnable(Editor3DActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        Editor3DActivity.postOnUi(activity, new FadeInRunnable(this));
    }
}
