/*
 * Receives the bitmap that SaveThread fetched for a community skin whose metadata packet was
 * already built, and passes both on. On success it calls ViewerFragment.saveSkinFor with the
 * thread's title, path, skin type and callback. On failure it only shows the load-failed alert,
 * and the thread's callback is not told.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;

import android.graphics.Bitmap;

import com.dalsabex.pelnedex.StringResources;

class CacheLoadCallback implements BitmapUtils.BitmapCallback {
    final String metaJson;
    final SaveThread thread;

    CacheLoadCallback(SaveThread saveThread, String metaJson) {
        this.thread = saveThread;
        this.metaJson = metaJson;
    }

    @Override
    public void onResult(boolean isSuccess, Bitmap bitmap) {
        DebugLog.logDebug(DebugLog.callerTag(), "Load from cache.." + isSuccess);
        if (isSuccess) {
            ViewerFragment.saveSkinFor(this.thread.fragment, this.thread.title, this.thread.path, bitmap, false, this.thread.skinType, this.metaJson, this.thread.callback);
        } else {
            Dialogs.showAlertOnUiThread(ViewerFragment.getContextOf(this.thread.fragment), this.thread.fragment.getString(StringResources.loadFailedTitle), this.thread.fragment.getString(StringResources.loadFailedMessage));
        }
    }
}
