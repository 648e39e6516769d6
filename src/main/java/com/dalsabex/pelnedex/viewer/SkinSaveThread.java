/*
 * Saves a 128x128 copy of the skin currently shown under a new title, off the UI thread. It turns
 * the fragment's metadata into an XMP packet when a map exists, and reads the current item's
 * wardrobe entry for its path and raw skin bytes. It then calls saveSkinFor with a
 * SaveResultCallback holding a copy of the skin info with the scaled bytes under SKIN.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;

import android.graphics.Bitmap;

import skin.wardrobe.WardrobeDatabase;

import java.util.HashMap;
import java.util.Map;

class SkinSaveThread extends Thread {
    final RenameListener listener;
    final String title;

    SkinSaveThread(RenameListener renameListener, String title) {
        this.listener = renameListener;
        this.title = title;
    }

    @Override
    public void run() {
        String json;
        HashMap<String, Object> meta = ViewerFragment.buildMetaMap(this.listener.fragment, ViewerFragment.getSkinInfoMap(this.listener.fragment), ViewerFragment.getSourceMode(this.listener.fragment));
        if (meta != null) {
            json = BitmapUtils.buildXmpPacket(meta);
        } else {
            json = null;
        }
        // Its PATH replaces the fragment's image url before saveSkinFor reads that url back.
        Map wardrobeItem = WardrobeDatabase.getInstance().getWardrobeItem(ViewerFragment.getItemTitle(this.listener.fragment));
        ViewerFragment.setImageUrl(this.listener.fragment, String.valueOf(wardrobeItem.get("PATH")));
        Bitmap skinBitmap = BitmapUtils.decodeRawPixels((byte[]) wardrobeItem.get("SKIN"));
        // A new map is used so that the later TITLE change in SaveResultRunnable does not touch
        // the fragment's own info map.
        HashMap<String, Object> infoCopy = new HashMap<>();
        infoCopy.putAll(ViewerFragment.getSkinInfoMap(this.listener.fragment));
        // The converted copy is stored at 128x128
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(skinBitmap, 128, 128, false);
        infoCopy.put("SKIN", BitmapUtils.bitmapToBytes(scaledBitmap));
        ViewerFragment.saveSkinFor(this.listener.fragment, this.title, ViewerFragment.getImageUrl(this.listener.fragment), scaledBitmap, false, ViewerFragment.getSkinTypeValue(this.listener.fragment), json, new SaveResultCallback(this, infoCopy));
    }
}
