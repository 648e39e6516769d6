// Stand-in for Start.io (StartApp): no ad ever fills.
package com.startapp.sdk.ads.nativead;

/**
 * Settings are dropped; Start.io applies them.
 */
public class NativeAdPreferences {
    public NativeAdPreferences setAutoBitmapDownload(boolean auto) { return this; }

    public NativeAdPreferences setSecondaryImageSize(int size) { return this; }

    public NativeAdPreferences setPrimaryImageSize(int size) { return this; }

    public NativeAdPreferences setAdsNumber(int count) { return this; }
}
