/*
 * Typed remote setting lookups that fall back to caller defaults, plus listeners for boolean
 * changes.
 */
package app.util;

public interface RemoteConfigSource {


    String getString(String key, String def);

    boolean getBoolean(String key, boolean def);

    double readDouble(String key, double def);

    interface BooleanListener { void onChanged(boolean enabled); }
    void addListener(BooleanListener l);
}
