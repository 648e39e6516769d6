// Stand-in for OneSignal's user login/logout, under the minifier's name that UserSession calls.
package com.onesignal;

public final class d_2 {
    private d_2() {}

    /** Logs the current user out of OneSignal. */
    public static void g() {}

    /** Logs a user in to OneSignal under the given external id. */
    public static void f(String externalId) {}
}
