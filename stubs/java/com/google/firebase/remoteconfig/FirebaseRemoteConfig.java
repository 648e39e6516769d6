// Stand-in for Firebase Remote Config: a fetch asks the backend stand-in (<backend.url>/firebaseremoteconfig.googleapis.com/fetch)
// for the values and activates them; without backend.url there is no Firebase here and the fetch fails. A value not
// fetched is its static default.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) { return Tasks.forResult(null); }

    /**
     * Fetches on the caller's thread, blocking up to 5 s to connect and 5 s per read, and returns
     * a finished task; Firebase fetches in the background.
     */
    public Task<Boolean> fetchAndActivate() {
        String backend = System.getProperty("backend.url");
        if (backend == null || backend.isEmpty()) {
            return Tasks.forException(new IOException("Firebase Remote Config is not reachable from this host"));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend + "/firebaseremoteconfig.googleapis.com/fetch").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            JSONObject entries;
            try (InputStream in = c.getInputStream()) {
                // Reads only the response's "entries" object; an HTTP error status or malformed
                // JSON ends in a failed task.
                entries = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("entries");
            }
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, entries.getString(key));
            }
            boolean changed = !fetched.equals(active);
            synchronized (active) {
                active.clear();
                active.putAll(fetched);
            }
            return Tasks.forResult(changed);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        synchronized (active) {
            return new FirebaseRemoteConfigValue(active.get(key));
        }
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        synchronized (active) {
            for (String key : active.keySet()) all.put(key, new FirebaseRemoteConfigValue(active.get(key)));
        }
        return all;
    }

    public String getString(String key) { return getValue(key).asString(); }

    public boolean getBoolean(String key) { return getValue(key).asBoolean(); }

    public double getDouble(String key) { return getValue(key).asDouble(); }
}
