// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

public final class MoPubNativeAdPositioning {
    private MoPubNativeAdPositioning() {}

    public static MoPubServerPositioning serverPositioning() { return new MoPubServerPositioning(); }

    public static class MoPubServerPositioning {
    }
}
