/*
 * A single callback that receives a cache key with its new status.
 */
package com.syvebex.ringtonedoraemonoffline;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
