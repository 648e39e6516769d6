// Stand-in for OneSignal push notifications: nothing is registered.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private OneSignal() {}

    public static void initWithContext(Context context, String appId) {}

    /** Logs a user in to OneSignal under the given external id. */
    public static void login(String externalId) {}

    /** Logs the current user out of OneSignal. */
    public static void logout() {}
}
