// Stand-in for OneSignal push notifications: nothing is registered.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {}

    public static void initWithContext(Context context, String appId) {}
}
