/*
 * Receives the bitmap fetched after MetaLoadCallback has loaded a skin's metadata and turned it
 * into a packet. On success it calls ViewerFragment.saveSkinFor with that packet and with the
 * title, path, skin type and callback of the original SaveThread. It reaches that thread through
 * the MetaLoadCallback it was built with. On failure it only shows the load-failed alert.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;

import android.graphics.Bitmap;

import com.dalsabex.pelnedex.StringResources;

class MetaCacheCallback implements BitmapUtils.BitmapCallback {
    final MetaLoadCallback loadCallback;
    final String metaJson;

    MetaCacheCallback(MetaLoadCallback metaLoadCallback, String metaJson) {
        this.loadCallback = metaLoadCallback;
        this.metaJson = metaJson;
    }

    @Override
    public void onResult(boolean isSuccess, Bitmap bitmap) {
        DebugLog.logDebug(DebugLog.callerTag(), "Load from cache.." + isSuccess);
        if (isSuccess) {
            ViewerFragment.saveSkinFor(this.loadCallback.thread.fragment, this.loadCallback.thread.title, this.loadCallback.thread.path, bitmap, false, this.loadCallback.thread.skinType, this.metaJson, this.loadCallback.thread.callback);
        } else {
            Dialogs.showAlertOnUiThread(ViewerFragment.getContextOf(this.loadCallback.thread.fragment), this.loadCallback.thread.fragment.getString(StringResources.loadFailedTitle), this.loadCallback.thread.fragment.getString(StringResources.loadFailedMessage));
        }
    }
}
