/*
 * When run, and only while the activity is not finishing and isRotating reports true, applies the
 * loaded bitmap and fades the toolbar view's alpha to 1 over 250 ms, with FadeInListener syncing
 * the overlay afterwards.
 */
package com.dalsabex.pelnedex.editor3d;

class FadeInRunnable implements Runnable {
    final BitmapLoadRunnable loader;

    FadeInRunnable(BitmapLoadRunnable loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (!loader.activity.isFinishing() && Editor3DActivity.isRotating(loader.activity)) {
            Editor3DActivity.applyBitmap(loader.activity, loader.bitmap);
            Editor3DActivity.getToolbarView(loader.activity).animate()
                    .alpha(1.0f).setDuration(250L)
                    .setListener(new FadeInListener(this))
                    .start();
        }
    }
}
