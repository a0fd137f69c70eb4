package com.selreria.rivera;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track's audio. A missing tag is "", so the dialog hides its section.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the retriever's data source, which must be set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
