// Stand-in for Google Sign-In's options builder.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions base) {}

        public Builder requestIdToken(String serverClientId) { return this; }

        public Builder requestEmail() { return this; }

        /**
         * The requested ID token and email are dropped here, unlike Google's builder.
         */
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
