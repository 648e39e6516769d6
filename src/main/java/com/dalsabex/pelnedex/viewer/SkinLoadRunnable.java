package com.dalsabex.pelnedex.viewer;

import java.util.HashMap;

/**
 * Starts a skin load, first offering it to showInterstitialAd with 2 for wardrobe sources and 0
 * otherwise.
 */
class SkinLoadRunnable implements Runnable {
    final ViewerFragment fragment;
    final ViewerFragment.SaveCallback callback;
    final String title;
    final HashMap<String, Object> meta;

    SkinLoadRunnable(ViewerFragment fragment, ViewerFragment.SaveCallback saveCallback, String title, HashMap<String, Object> meta) {
        this.fragment = fragment;
        this.callback = saveCallback;
        this.title = title;
        this.meta = meta;
    }

    @Override
    public void run() {
        LoadCompleteCallback loadCompleteCallback = new LoadCompleteCallback(this);
        // When the request is taken, the listener finishes the load
        boolean adShown = ViewerFragment.getSourceMode(this.fragment).contentEquals("FROM_WARDROBE") ? ViewerFragment.showInterstitialAd(this.fragment, 2, loadCompleteCallback) : ViewerFragment.showInterstitialAd(this.fragment, 0, loadCompleteCallback);
        // If the request is not taken, the bitmap is loaded directly and LoadCompleteCallback
        // never fires.
        if (!adShown) {
            ViewerFragment.saveSkinInfo(this.fragment, this.meta, this.callback);
        }
    }
}
