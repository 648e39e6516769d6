// Stand-in for Firebase Remote Config's settings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        /**
         * The interval is ignored here.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) { return this; }

        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(); }
    }
}
