/*
 * Receives part selections from the viewer fragment and defers them by posting a
 * FaceSelectRunnable to the activity's handler, which updates the label, button and text view held
 * here.
 */
package com.dalsabex.pelnedex.editor;

import app.paint.SkinRenderer;

import android.widget.Button;
import android.widget.TextView;

import com.dalsabex.pelnedex.viewer.ViewerActivityFragment;

class FaceSelectListener implements ViewerActivityFragment.OnPartSelectedListener {
    final EditorActivity activity;
    final SkinRenderer skinRenderer;
    final TextView faceLabel;
    final Button frontButton;
    final TextView backLabel;

    FaceSelectListener(EditorActivity activity, SkinRenderer skinRenderer, TextView faceLabel,
                       Button frontButton, TextView backLabel) {
        this.activity = activity;
        this.skinRenderer = skinRenderer;
        this.faceLabel = faceLabel;
        this.frontButton = frontButton;
        this.backLabel = backLabel;
    }

    @Override
    public void onPartSelected(int i, String faceName) {
        // Posting instead of acting inline means the renderer call and view changes run later on
        // the handler's looper thread, outside the fragment callback.
        EditorActivity.getHandler(activity).post(new FaceSelectRunnable(this, faceName, i));
    }
}
