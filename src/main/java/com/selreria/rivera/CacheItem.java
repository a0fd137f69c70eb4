package com.selreria.rivera;

/**
 * One entry of an AudioCacheMap: what is known about one uri. The fields are volatile because the
 * screens read them on the main thread while the cache service's workers change them.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheStatus status = CacheStatus.NONE;
    public volatile boolean downloaded;
    /** Name of the downloaded file inside AudioCacheMap.getDirectory(), no path; null when none. */
    public volatile String fileName;
    /** The saved playback position. */
    public volatile int progress;

    /**
     * Shared stand-in for "no entry", so callers can read fields without a null check. Nobody
     * writes to it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
