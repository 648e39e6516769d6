// Stand-in for AppLovin: initialises, shows nothing.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {}

    /**
     * Both flags are dropped here, whereas AppLovin's SDK keeps them for its ad requests.
     */
    public static void setHasUserConsent(boolean consent, Context context) {}

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) {}
}
