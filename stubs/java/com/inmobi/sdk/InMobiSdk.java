// Stand-in for InMobi: no ad ever fills.
package com.inmobi.sdk;

import android.content.Context;
import org.json.JSONObject;

public final class InMobiSdk {
    private InMobiSdk() {}

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        // Succeeds at once; InMobi initialises first.
        if (listener != null) listener.onInitializationComplete(null);
    }

    public static void updateGDPRConsent(JSONObject consent) {}
}
