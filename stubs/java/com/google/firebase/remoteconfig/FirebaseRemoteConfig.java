// Stand-in for Firebase Remote Config: there is no Firebase backend, so a fetch fails and every value is its static default.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) { return Tasks.forResult(null); }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("Firebase Remote Config is not reachable from this host"));
    }

    public FirebaseRemoteConfigValue getValue(String key) { return new FirebaseRemoteConfigValue(); }

    public Map<String, FirebaseRemoteConfigValue> getAll() { return new HashMap<>(); }

    public String getString(String key) { return getValue(key).asString(); }

    public boolean getBoolean(String key) { return getValue(key).asBoolean(); }

    public double getDouble(String key) { return getValue(key).asDouble(); }
}
