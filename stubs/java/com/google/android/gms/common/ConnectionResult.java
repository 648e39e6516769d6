// Stand-in for Google Play services' ConnectionResult: codes and a failed connection's message.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int code;

    public ConnectionResult(int code) { this.code = code; }

    public String getErrorMessage() { return code == SERVICE_MISSING ? "Google Play services are missing" : null; }
}
