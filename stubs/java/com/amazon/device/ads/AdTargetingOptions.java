// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
