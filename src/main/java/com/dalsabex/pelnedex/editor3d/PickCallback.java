/*
 * Captures a pick request's selection index, whether it came from a press, and the touch start,
 * then on the renderer's viewport result posts a PickRunnable with those values through the
 * activity's handler.
 */
package com.dalsabex.pelnedex.editor3d;

import app.paint.SkinRenderer;

class PickCallback implements SkinRenderer.ViewportListener {
    final Editor3DActivity activity;
    /**
     * Compared with the current selection when the result is handled, so results for an older
     * selection are dropped.
     */
    final int selectedIndex;
    final boolean down;
    final float startX;
    final float startY;

    PickCallback(Editor3DActivity activity, int selectedIndex, boolean down, float startX, float startY) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.down = down;
        this.startX = startX;
        this.startY = startY;
    }

    @Override
    public void onViewport(int x, int y, int packedFaceIndex, int packedAspect) {
        Editor3DActivity.getHandler(activity).post(new PickRunnable(this, x, y, packedFaceIndex, packedAspect));
    }
}
