// Stand-in for InMobi: no ad ever fills.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

public abstract class NativeAdEventListener {
    public void onAdReceived(InMobiNative ad) {}

    public void onAdLoadSucceeded(InMobiNative ad) {}

    public void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status) {}

    public void onAdImpressed(InMobiNative ad) {}

    public void onAdClicked(InMobiNative ad) {}

    public void onAdStatusChanged(InMobiNative ad) {}
}
