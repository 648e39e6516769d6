// Stand-in for Audience Network: no ad ever fills, so no native ad is ever handed out.
package com.facebook.ads;

public abstract class NativeAd {
}
