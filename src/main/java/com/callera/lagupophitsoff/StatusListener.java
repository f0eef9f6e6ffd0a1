/*
 * A single-method listener that receives the entry's key and its new CacheStatus.
 */
package com.callera.lagupophitsoff;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
