/*
 * Holds only a nested listener type; the outer interface declares no methods.
 */
package com.ixdaren.acc;

/**
 * Implemented by AudioCacheService. StatusListener is told of every cache state change.
 */
public interface CacheCallback {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState newState);
    }
}
