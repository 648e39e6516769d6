package com.dalsabex.pelnedex.viewer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.Toast;

import com.dalsabex.pelnedex.StringResources;

/**
 * Runs on ViewerActivity's handler. It copies the final share URL to the clipboard and confirms
 * with a short toast.
 */
class CopyUrlRunnable implements Runnable {
    final ShareUrlCallback this$0;
    final String val$finalUrl;

    @Override
    public void run() {
        ClipboardManager manager = (ClipboardManager) this.this$0.uploadCallback.shareThread.activity.getSystemService("clipboard");
        manager.setPrimaryClip(ClipData.newPlainText("PELNEDEX_SHARED_URL", this.val$finalUrl));
        Toast.makeText(ViewerActivity.getActivityContext(this.this$0.uploadCallback.shareThread.activity), this.this$0.uploadCallback.shareThread.activity.getString(StringResources.url_copied), Toast.LENGTH_SHORT).show();
    }

    CopyUrlRunnable(ShareUrlCallback callback, String s) {
        this.this$0 = callback;
        this.val$finalUrl = s;
    }
}
