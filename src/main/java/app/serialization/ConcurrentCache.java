/*
 * Owns one ConcurrentHashMap per instance; the static getCache returns that same map, so every
 * caller reads and changes shared, untyped entries.
 */
package app.serialization;

import java.util.concurrent.ConcurrentHashMap;

final class ConcurrentCache {
    private final ConcurrentHashMap cache = new ConcurrentHashMap<>();

    public ConcurrentCache() {
    }

    public static final ConcurrentHashMap getCache(ConcurrentCache cache) {
        return cache.cache;
    }
}
