// Stand-in for a Firebase Remote Config value: the fetched text, or the static default (empty, false, 0) when none was fetched.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    /** Firebase's VALUE_SOURCE_REMOTE (2) for a fetched value, VALUE_SOURCE_STATIC (0) otherwise. */
    public int getSource() { return value == null ? 0 : 2; }

    public String asString() { return value == null ? "" : value; }

    public boolean asBoolean() {
        return value != null && value.trim().toLowerCase().matches("1|true|t|yes|y|on");
    }

    public double asDouble() {
        return value == null || value.trim().isEmpty() ? 0 : Double.parseDouble(value.trim());
    }
}
