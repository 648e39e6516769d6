// Stand-in for Amazon Mobile Ads: no ad ever fills.
package com.amazon.device.ads;

public final class AdRegistration {
    private AdRegistration() {}

    public static void setAppKey(String key) {}

    public static void enableTesting(boolean enabled) {}

    public static void enableLogging(boolean enabled) {}

    public static String getVersion() { return "stand-in"; }
}
