/*
 * Reads the stream type stored by name under "stream_type" and falls back to STREAM; valueOf
 * throws if the stored name matches no constant.
 */
package com.selreria.rivera;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
