/*
 * One private monitor object, returned by getLock so callers can synchronize together.
 */
package app.serialization;

public abstract class Sentinels {
    private static final Object lock = new Object();

    public static final Object getLock() {
        return lock;
    }
}
