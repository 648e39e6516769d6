/*
 * Renderer callback for a completed face change. It posts DelayedSkinLoadRunnable 200 ms later and
 * ignores the face argument.
 */
package com.dalsabex.pelnedex.editor;

import app.paint.SkinRenderer;

class SkinLoadCallback implements SkinRenderer.FaceListener {
    final FaceSelectRunnable runnable;

    SkinLoadCallback(FaceSelectRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFace(String face) {
        EditorActivity.getHandler(runnable.listener.activity).postDelayed(new DelayedSkinLoadRunnable(this), 200);
    }
}
