// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

public class DefaultAdListener implements AdListener {
    @Override
    public void onAdLoaded(Ad ad, AdProperties properties) {}

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {}

    public void onAdDismissed(Ad ad) {}
}
