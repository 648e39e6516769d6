// Stand-in for Google Mobile Ads (AdMob): no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String id) {}

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) { NoFill.report(listener); }

    public boolean isLoaded() { return false; }

    public void show() {}
}
