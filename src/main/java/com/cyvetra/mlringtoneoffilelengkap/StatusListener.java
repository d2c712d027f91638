/*
 * Callback for cache entry state changes, keyed by source uri.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * Hears every change of an entry's state in an AudioCacheMap.
 */
public interface StatusListener {

    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
