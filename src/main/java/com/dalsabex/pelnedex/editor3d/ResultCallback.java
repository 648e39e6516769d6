/*
 * On the renderer's face result, ignores the identity string and posts a ResultRunnable through
 * the activity's handler to apply the face captured at construction.
 */
package com.dalsabex.pelnedex.editor3d;

import app.paint.SkinRenderer;

class ResultCallback implements SkinRenderer.FaceListener {
    final Editor3DActivity activity;
    final CubeFaces.CubeFace face;

    ResultCallback(Editor3DActivity activity, CubeFaces.CubeFace face) {
        this.activity = activity;
        this.face = face;
    }

    @Override
    public void onFace(String identity) {
        Editor3DActivity.getHandler(activity).post(new ResultRunnable(this));
    }
}
