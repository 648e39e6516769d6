/*
 * When the completion listener fires, it asks ViewerFragment to reload the skin info for the
 * fragment of the SkinInfoCallback's thread.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.AppUtils;

class ReloadCompleteCallback implements AppUtils.OnCompleteListener {
    final SkinInfoCallback callback;

    ReloadCompleteCallback(SkinInfoCallback skinInfoCallback) {
        this.callback = skinInfoCallback;
    }

    @Override
    public void onComplete() {
        ViewerFragment.reloadSkinInfo(this.callback.thread.fragment);
    }
}
