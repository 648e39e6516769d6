/*
 * Posts a SkinSaveThread's save result to the fragment's handler as a SaveResultRunnable. It
 * carries along the copied skin info map that the runnable may later store, and the reported
 * string becomes the runnable's title.
 */
package com.dalsabex.pelnedex.viewer;

import java.util.HashMap;

class SaveResultCallback implements ViewerFragment.SaveCallback {
    final HashMap<String, Object> meta;
    final SkinSaveThread thread;

    SaveResultCallback(SkinSaveThread skinSaveThread, HashMap<String, Object> meta) {
        this.thread = skinSaveThread;
        this.meta = meta;
    }

    @Override
    public void onSaved(boolean isSuccess, String skinPath) {
        this.thread.listener.fragment.handler.post(new SaveResultRunnable(this, isSuccess, skinPath));
    }
}
