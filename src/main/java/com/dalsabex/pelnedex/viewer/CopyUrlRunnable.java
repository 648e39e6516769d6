/*
 * Copies the final share URL to the clipboard and shows a short toast confirming it.
 * ShareUrlCallback posts it to the viewer handler when the share is not sent as text.
 */
package com.dalsabex.pelnedex.viewer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.Toast;

import com.dalsabex.pelnedex.StringResources;

class CopyUrlRunnable implements Runnable {
    final ShareUrlCallback callback;
    final String finalUrl;

    @Override
    public void run() {
        // The activity is reached through the back-reference chain ShareUrlCallback,
        // ShareUploadCallback, ShareUrlThread, with no state of its own.
        ClipboardManager manager = (ClipboardManager) this.callback.uploadCallback.shareThread.activity.getSystemService("clipboard");
        manager.setPrimaryClip(ClipData.newPlainText("PELNEDEX_SHARED_URL", this.finalUrl));
        Toast.makeText(ViewerActivity.getActivityContext(this.callback.uploadCallback.shareThread.activity), this.callback.uploadCallback.shareThread.activity.getString(StringResources.url_copied), Toast.LENGTH_SHORT).show();
    }

    CopyUrlRunnable(ShareUrlCallback callback, String finalUrl) {
        this.callback = callback;
        this.finalUrl = finalUrl;
    }
}
