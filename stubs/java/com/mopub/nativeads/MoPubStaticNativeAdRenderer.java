// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder binder) {}
}
