package com.selreria.rivera;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year for an item that is not an asset. A downloaded copy is read
 * from disk, which needs no network and works offline; otherwise the retriever reads the uri
 * itself (over the network for a remote item).
 */
public class CacheLoadTask extends AsyncTask<String, Void, TrackInfo> implements PendingTaskHandle {

    private final TrackInfoCallback callback;

    public CacheLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Null when the audio could not be read: onPostExecute then reports the error. */
    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris != null && uris.length > 0 ? uris[0] : null;
        if (uri == null || uri.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String downloadedPath = AudioCacheMap.getDownloadedPath(uri);
            if (downloadedPath != null) {
                retriever.setDataSource(downloadedPath);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException / RuntimeException for unreadable data.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing is left to free once release fails.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            callback.onTrackInfoError();
        }
    }
}
