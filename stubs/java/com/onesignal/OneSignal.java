// Stand-in for OneSignal push notifications: nothing is registered and no user is told to it.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {}

    public static void initWithContext(Context context, String appId) {}

    public static void login(String externalId) {}

    public static void logout() {}
}
