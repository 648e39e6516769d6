// Stand-in for MoPub: no ad ever fills.
package com.mopub.common;

import android.content.Context;

public final class MoPub {
    private MoPub() {}

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        if (listener != null) listener.onInitializationFinished();
    }
}
