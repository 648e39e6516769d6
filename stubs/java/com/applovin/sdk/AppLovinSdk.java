// Stand-in for AppLovin: initialises, shows nothing.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private AppLovinSdk() {}

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        // The listener runs inside this call with an empty configuration, while AppLovin calls
        // back once initialisation ends.
        if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
