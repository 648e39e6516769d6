/*
 * Saves the viewed skin off the UI thread, with the route chosen by the source string. Wardrobe
 * sources call saveSkinFor with no bitmap. Community sources whose skin info holds an ID go
 * through CacheLoadCallback, or through fetchSkinMeta and MetaLoadCallback when no metadata map
 * can be built. Every other case fetches the bitmap and finishes in SaveCacheCallback. The
 * callbacks read this thread's final fields, so those values stay fixed for the whole save.
 */
package com.dalsabex.pelnedex.viewer;

import app.util.BitmapUtils;
import app.util.DebugLog;

import com.dalsabex.pelnedex.StringResources;

import skin.wardrobe.WardrobeDatabase;

import java.util.HashMap;

class SaveThread extends Thread {
    final ViewerFragment fragment;
    final String path;
    final String source;
    final String skinType;
    final ViewerFragment.SaveCallback callback;
    final String title;

    SaveThread(ViewerFragment fragment, String path, String source, String skinType, ViewerFragment.SaveCallback callback, String title) {
        this.fragment = fragment;
        this.path = path;
        this.source = source;
        this.skinType = skinType;
        this.callback = callback;
        this.title = title;
    }

    @Override
    public void run() {
        String uniqueTitle = null;
        // Every later route needs all three values, and the check also keeps the equals calls on
        // source from hitting null.
        if (this.path == null || this.source == null || this.skinType == null) {
            DebugLog.logDebug(DebugLog.callerTag(), "Save.. Error......");
            this.callback.onSaved(false, null);
            return;
        }
        DebugLog.logDebug(DebugLog.callerTag(), "Save Proceed.." + this.title + ", From : " + this.source + ", " + this.path);
        if (this.source.equals("FROM_WARDROBE")) {
            DebugLog.logDebug(DebugLog.callerTag(), "Save as... " + this.title);
            ViewerFragment.saveSkinFor(this.fragment, this.title, this.path, null, false, this.skinType, null, this.callback);
            return;
        }
        boolean isSearch = this.source.equals("FROM_SEARCH") || this.source.equals("FROM_SKIN_STEALER");
        boolean isCommunity = this.source.equals("FROM_COMMUNITY");
        if (isSearch) {
            String defaultTitle = this.fragment.getString(StringResources.defaultSkinTitle);
            // Only a title that is already saved gets replaced, and the replacement is derived
            // from the default skin title, not from this title. Otherwise uniqueTitle stays null.
            if (ViewerFragment.isSavedSkin(this.fragment, this.title)) {
                uniqueTitle = WardrobeDatabase.getInstance().findUniqueWardrobeTitle(defaultTitle);
            }
        }
        // A community source without a non-empty info map holding ID falls through to the plain
        // fetch below.
        if (isCommunity && ViewerFragment.getSkinInfoMap(this.fragment) != null && ViewerFragment.getSkinInfoMap(this.fragment).size() > 0 && ViewerFragment.getSkinInfoMap(this.fragment).containsKey("ID")) {
            String skinId = String.valueOf(ViewerFragment.getSkinInfoMap(this.fragment).get("ID"));
            HashMap<String, Object> meta = ViewerFragment.buildMetaMap(this.fragment, ViewerFragment.getSkinInfoMap(this.fragment), this.source);
            if (meta != null) {
                String metaPacket = BitmapUtils.buildXmpPacket(meta);
                DebugLog.logDebug(DebugLog.callerTag(), "Write meta...exist.. save.. " + this.title + "] :: " + meta + " :: " + BitmapUtils.buildXmpPacket(meta));
                BitmapUtils.fetchBitmap(ViewerFragment.getContextOf(this.fragment), this.path, new CacheLoadCallback(this, metaPacket));
            } else {
                // Metadata is not at hand yet; load it by id first
                ViewerFragment.fetchSkinMeta(this.fragment, skinId, new MetaLoadCallback(this));
            }
        } else {
            DebugLog.logDebug(DebugLog.callerTag(), "Renamed : " + uniqueTitle);
            // Example: a search skin whose title is already saved is stored under the unique
            // title, while a new title or a community skin without ID keeps this.title.
            String saveTitle = uniqueTitle == null ? this.title : uniqueTitle;
            BitmapUtils.fetchBitmap(ViewerFragment.getContextOf(this.fragment), this.path, new SaveCacheCallback(this, saveTitle));
        }
    }
}
