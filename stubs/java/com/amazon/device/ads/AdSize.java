// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_AUTO_NO_SCALE = new AdSize();
}
