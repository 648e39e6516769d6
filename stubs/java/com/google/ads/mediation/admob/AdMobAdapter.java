// Stand-in for Google Mobile Ads (AdMob): no ad ever fills.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
