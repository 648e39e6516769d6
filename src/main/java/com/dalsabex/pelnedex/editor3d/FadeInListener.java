/*
 * Ends a toolbar fade-in by calling Editor3DActivity.syncOverlay for the loader's activity, both
 * when the animation ends and when it is cancelled.
 */
package com.dalsabex.pelnedex.editor3d;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class FadeInListener extends AnimatorListenerAdapter {
    final FadeInRunnable runnable;

    FadeInListener(FadeInRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Editor3DActivity.syncOverlay(runnable.loader.activity);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Editor3DActivity.syncOverlay(runnable.loader.activity);
    }
}
