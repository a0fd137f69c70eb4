package com.selreria.rivera;

/**
 * Told on the main thread how a TrackInfoLoadTask or CacheLoadTask ended. A cancelled load tells
 * nothing.
 */
public interface TrackInfoCallback {

    /** The tags were read. Implementations also accept null and then show no tags. */
    void onTrackInfo(TrackInfo info);

    /** The audio could not be opened or read. */
    void onTrackInfoError();
}
