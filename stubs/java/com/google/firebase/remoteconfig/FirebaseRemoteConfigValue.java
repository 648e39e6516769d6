// Stand-in for a Firebase Remote Config value: always the static default (empty, false, 0).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    /** Firebase's VALUE_SOURCE_STATIC. */
    public int getSource() { return 0; }

    public String asString() { return ""; }

    public boolean asBoolean() { return false; }

    public double asDouble() { return 0; }
}
