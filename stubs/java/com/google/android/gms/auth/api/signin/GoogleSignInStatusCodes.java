// Stand-in for Google Sign-In's status codes.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {}

    public static String getStatusCodeString(int code) {
        switch (code) {
            case SIGN_IN_FAILED: return "SIGN_IN_FAILED";
            case SIGN_IN_CANCELLED: return "SIGN_IN_CANCELLED";
            // The SDK falls back to the common status code names here.
            default: return "unknown status code: " + code;
        }
    }
}
