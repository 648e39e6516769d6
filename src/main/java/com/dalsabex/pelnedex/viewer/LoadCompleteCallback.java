/*
 * Continues a SkinLoadRunnable once the ad manager reports back. Success runs saveSkinInfo with
 * the runnable's metadata and callback; failure reports onSaved(false, title) to that callback.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.AdManager;

class LoadCompleteCallback implements AdManager.AdResultListener {
    final SkinLoadRunnable runnable;

    LoadCompleteCallback(SkinLoadRunnable skinLoadRunnable) {
        this.runnable = skinLoadRunnable;
    }

    @Override
    public void onResult(boolean success) {
        try {
            if (success) {
                ViewerFragment.saveSkinInfo(this.runnable.fragment, this.runnable.meta, this.runnable.callback);
            } else {
                this.runnable.callback.onSaved(false, this.runnable.title);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
