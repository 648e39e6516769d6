// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setListener(AdListener listener) { this.listener = listener; }

    public boolean loadAd() { return NoFill.report(this, listener); }

    public boolean isReady() { return false; }

    public boolean showAd() { return false; }
}
