/*
 * Prepares an export save and runs it off the UI thread. It builds the metadata map from the
 * fragment's skin info and source mode, and turns it into an XMP packet. It then calls saveSkinFor
 * with the boolean argument true and an ExportResultCallback.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;

import android.graphics.Bitmap;

import skin.wardrobe.WardrobeDatabase;

import java.util.HashMap;
import java.util.Map;

class ExportThread extends Thread {
    final ExportConfirmListener listener;

    ExportThread(ExportConfirmListener exportConfirmListener) {
        this.listener = exportConfirmListener;
    }

    @Override
    public void run() {
        HashMap<String, Object> meta = ViewerFragment.buildMetaMap(this.listener.fragment, ViewerFragment.getSkinInfoMap(this.listener.fragment), ViewerFragment.getSourceMode(this.listener.fragment));
        Bitmap bitmap = null;
        // A null metadata map leaves the packet null, and saveSkinFor is still called.
        String metaPacket = meta != null ? BitmapUtils.buildXmpPacket(meta) : null;
        // Without a local path the skin is read back from the wardrobe
        if (ViewerFragment.getImageUrl(this.listener.fragment) == null) {
            // The entry is looked up by the fragment's item title. Its PATH becomes the fragment's
            // image url, and its SKIN bytes are decoded into the bitmap, which otherwise stays
            // null.
            Map wardrobeItem = WardrobeDatabase.getInstance().getWardrobeItem(ViewerFragment.getItemTitle(this.listener.fragment));
            ViewerFragment.setImageUrl(this.listener.fragment, String.valueOf(wardrobeItem.get("PATH")));
            bitmap = BitmapUtils.decodeRawPixels((byte[]) wardrobeItem.get("SKIN"));
        }
        ViewerFragment.saveSkinFor(this.listener.fragment, ViewerFragment.getItemTitle(this.listener.fragment), ViewerFragment.getImageUrl(this.listener.fragment), bitmap, true, ViewerFragment.getSkinTypeValue(this.listener.fragment), metaPacket, new ExportResultCallback(this));
    }
}
