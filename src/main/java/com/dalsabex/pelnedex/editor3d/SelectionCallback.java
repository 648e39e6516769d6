/*
 * Keeps the drag point of a selection request and, when the renderer reports the viewport result,
 * posts a SelectionRunnable carrying it and the packed face data through the activity's handler.
 */
package com.dalsabex.pelnedex.editor3d;

import app.paint.SkinRenderer;

class SelectionCallback implements SkinRenderer.ViewportListener {
    final Editor3DActivity activity;
    final float dragX;
    final float dragY;

    SelectionCallback(Editor3DActivity activity, float dragX, float dragY) {
        this.activity = activity;
        this.dragX = dragX;
        this.dragY = dragY;
    }

    @Override
    public void onViewport(int x, int y, int packedFaceIndex, int packedAspect) {
        Editor3DActivity.getHandler(activity).post(new SelectionRunnable(this, x, y, packedFaceIndex, packedAspect));
    }
}
