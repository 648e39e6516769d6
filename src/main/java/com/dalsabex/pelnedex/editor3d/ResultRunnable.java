/*
 * Applies a pending face selection to the activity, or, when the activity is finishing, only
 * clears its rotating flag instead.
 */
package com.dalsabex.pelnedex.editor3d;

class ResultRunnable implements Runnable {
    final ResultCallback callback;

    ResultRunnable(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.activity.isFinishing()) {
            Editor3DActivity.setRotating(callback.activity, false);
        } else {
            Editor3DActivity.applyFaceSelection(callback.activity, callback.face);
        }
    }
}
