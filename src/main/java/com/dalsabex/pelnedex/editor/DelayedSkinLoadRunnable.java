/*
 * Reads the current face and skin name from the renderer and passes them to
 * EditorActivity.selectFaceAndPart.
 */
package com.dalsabex.pelnedex.editor;

class DelayedSkinLoadRunnable implements Runnable {
    final SkinLoadCallback callback;

    DelayedSkinLoadRunnable(SkinLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Follows the callback back to the listener that started this face change.
        FaceSelectListener faceListener = callback.runnable.listener;
        EditorActivity.selectFaceAndPart(faceListener.activity, faceListener.skinRenderer.getCurrentFace(), faceListener.skinRenderer.getSkinName());
    }
}
