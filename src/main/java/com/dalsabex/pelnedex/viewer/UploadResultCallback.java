/*
 * Posts the server's upload reply, both its success flag and its JSON data, to the fragment's
 * handler so UploadResultRunnable handles it there.
 */
package com.dalsabex.pelnedex.viewer;

import com.dalsabex.pelnedex.UserSession;

import org.json.JSONObject;

class UploadResultCallback implements UserSession.ApiCallback {
    final UploadThread thread;

    UploadResultCallback(UploadThread uploadThread) {
        this.thread = uploadThread;
    }

    @Override
    public void onResult(boolean isSuccess, JSONObject data) {
        this.thread.fragment.handler.post(new UploadResultRunnable(this, isSuccess, data));
    }
}
