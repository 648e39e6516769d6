package app.util;

/**
 * Holds one process-wide RemoteConfigSource. getInstance returns null until setInstance is called.
 */
public abstract class InstanceHolder {
    private static RemoteConfigSource instance;

    public static void setInstance(RemoteConfigSource settingsStore){
        instance = settingsStore;
    }

    public static RemoteConfigSource getInstance(){
        return instance;
    }
}
