// Stand-in for Start.io (StartApp): no ad ever fills.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {}

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {}
}
