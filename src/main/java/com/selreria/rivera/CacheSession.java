package com.selreria.rivera;

/**
 * Marks the service that holds the current cache map (AudioCacheService). The screens keep a
 * field of this type only to drop it on disconnect; no member is needed.
 */
public interface CacheSession {
}
