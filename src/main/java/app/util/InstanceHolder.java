package app.util;

/**
 * Holds one process-wide SettingsStore. getInstance returns null until setInstance is called.
 */
public abstract class InstanceHolder {
    private static SettingsStore instance;

    public static void setInstance(SettingsStore settingsStore){
        instance = settingsStore;
    }

    public static SettingsStore getInstance(){
        return instance;
    }
}
