/*
 * Receives the bitmap that SaveThread fetched for non-community routes and saves it under the
 * title SaveThread chose. That title may be a unique wardrobe title instead of the thread's own,
 * and no metadata packet is passed. On failure it reports onSaved(false, null) when the thread has
 * a callback, and shows the load-failed alert only when the callback is null.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;
import app.util.DebugLog;
import app.util.Dialogs;

import android.graphics.Bitmap;

import com.dalsabex.pelnedex.StringResources;

class SaveCacheCallback implements BitmapUtils.BitmapCallback {
    final String saveTitle;
    final SaveThread thread;

    SaveCacheCallback(SaveThread saveThread, String saveTitle) {
        this.thread = saveThread;
        this.saveTitle = saveTitle;
    }

    @Override
    public void onResult(boolean isSuccess, Bitmap bitmap) {
        DebugLog.logDebug(DebugLog.callerTag(), "Load from cache.." + isSuccess);
        if (isSuccess) {
            ViewerFragment.saveSkinFor(this.thread.fragment, this.saveTitle, this.thread.path, bitmap, false, this.thread.skinType, null, this.thread.callback);
        } else if (this.thread.callback != null) {
            this.thread.callback.onSaved(false, null);
        } else {
            Dialogs.showAlertOnUiThread(ViewerFragment.getContextOf(this.thread.fragment), this.thread.fragment.getString(StringResources.loadFailedTitle), this.thread.fragment.getString(StringResources.loadFailedMessage));
        }
    }
}
