// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties properties);

    void onAdFailedToLoad(Ad ad, AdError error);

    default void onAdExpanded(Ad ad) {}

    default void onAdCollapsed(Ad ad) {}

    default void onAdDismissed(Ad ad) {}
}
