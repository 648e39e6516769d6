// Stand-in for MoPub: no ad ever fills.
package com.mopub.nativeads;

public abstract class NativeAd {
}
