package com.selreria.rivera;

import com.selreria.rivera.CacheItem.CacheStatus;

/**
 * Told by an AudioCacheMap whenever an entry changes. May be called on any thread: the map is
 * changed from the main thread and from the cache service's workers.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
