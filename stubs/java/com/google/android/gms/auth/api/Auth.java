// Stand-in for Google Play services' Auth entry points: signing out of nothing.
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {}

    public static final class SignInApi {
        public void signOut(GoogleApiClient client) {}
    }
}
