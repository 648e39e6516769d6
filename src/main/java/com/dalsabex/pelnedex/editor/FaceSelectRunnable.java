/*
 * Handles one face selection. Index 0 asks the renderer to switch face and continues through
 * SkinLoadCallback. Any other index updates the face label and toggles the front button and back
 * label.
 */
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
        DebugLog.logWarning(DebugLog.callerTag(), "Selected Face.. " + face + " :: " + index);
        if (index == 0) {
            listener.skinRenderer.setFaceAndNotify(face, new SkinLoadCallback(this));
            return;
        }

        if (face != null) {
            String label = face;
            // Capitalises the name, e.g. "BACK" shows as "Back"; an empty name is shown unchanged.
            if (face.length() > 0) {
                label = face.substring(0, 1).toUpperCase() + face.substring(1).toLowerCase();
            }

            listener.faceLabel.setText(label);
            // Only an exact "FRONT" hides the front button and shows the back label; any other
            // face, including "front", does the reverse.
            if (!face.contentEquals("FRONT")) {
                listener.frontButton.setVisibility(View.VISIBLE);
                listener.backLabel.setVisibility(View.GONE);
                return;
            }

            listener.frontButton.setVisibility(View.GONE);
            listener.backLabel.setVisibility(View.VISIBLE);
        }
    }
}
