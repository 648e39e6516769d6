/*
 * Second step of a community save whose metadata map could not yet be built. When fetchSkinMeta
 * delivers the skin options, it builds the metadata map with the SaveThread's source and turns it
 * into an XMP packet. It then fetches the bitmap at the thread's path and hands it to
 * MetaCacheCallback with that packet. The success flag it receives is not read.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;
import app.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

class MetaLoadCallback implements ViewerFragment.SkinLoadCallback {
    final SaveThread thread;

    MetaLoadCallback(SaveThread saveThread) {
        this.thread = saveThread;
    }

    @Override
    public void onSkinLoaded(boolean isSuccess, Map options) {
        HashMap<String, Object> meta = ViewerFragment.buildMetaMap(this.thread.fragment, options, this.thread.source);
        String metaPacket = BitmapUtils.buildXmpPacket(meta);
        DebugLog.logDebug(DebugLog.callerTag(), "Write meta...loaded.. save.. " + this.thread.title + "] :: " + meta + " :: " + BitmapUtils.buildXmpPacket(meta));
        BitmapUtils.fetchBitmap(ViewerFragment.getContextOf(this.thread.fragment), this.thread.path, new MetaCacheCallback(this, metaPacket));
    }
}
