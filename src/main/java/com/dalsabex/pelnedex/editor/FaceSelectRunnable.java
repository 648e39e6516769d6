package com.dalsabex.pelnedex.editor;

import android.view.View;

import app.util.DebugLog;

class FaceSelectRunnable implements Runnable {
    final FaceSelectListener listener;
    final String face;
    final int index;

    FaceSelectRunnable(FaceSelectListener listener, String face, int index) {
        this.listener = listener;
        this.face = face;
        this.index = index;
    }

    @Override
    public void run() {
        FaceSelectRunnable runnable = this;
        DebugLog.logWarning(DebugLog.callerTag(), "Selected Face.. " + runnable.face + " :: " + runnable.index);
        // Index 0 goes to the renderer and skips the label update.
        if (runnable.index == 0) {
            runnable.listener.skinRenderer.setFaceAndNotify(runnable.face, new SkinLoadCallback(runnable));
            return;
        }

        String face = runnable.face;
        if (face != null) {
            String label = face;
            // Capitalises only the first letter, so "BACK" becomes "Back". An empty face stays
            // empty.
            if (face.length() > 0) {
                label = runnable.face.substring(0, 1).toUpperCase() + runnable.face.substring(1).toLowerCase();
            }

            runnable.listener.faceLabel.setText(label);
            // The match is exact and case-sensitive: only "FRONT" shows the back label and hides
            // the front button.
            if (!runnable.face.contentEquals("FRONT")) {
                runnable.listener.frontButton.setVisibility(View.VISIBLE);
                runnable.listener.backLabel.setVisibility(View.GONE);
                return;
            }

            runnable.listener.frontButton.setVisibility(View.GONE);
            runnable.listener.backLabel.setVisibility(View.VISIBLE);
        }
    }
}
