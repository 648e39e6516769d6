// Stand-in for Google Play services' GoogleApiAvailability: Play services are present, so the app takes its Play
// services branches (Remote Config fetched at start); the services themselves are the other stand-ins (sign-in refuses).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public boolean isUserResolvableError(int code) { return false; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
