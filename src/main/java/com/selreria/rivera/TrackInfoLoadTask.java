package com.selreria.rivera;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year from an audio file packed in the app's assets. Assets are
 * reached through a descriptor into the apk (offset and length), not through a path, so the
 * retriever is given exactly that slice. The task owns the descriptor and closes it.
 */
public class TrackInfoLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements PendingTaskHandle {

    private final TrackInfoCallback callback;

    public TrackInfoLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Null when the asset could not be read: onPostExecute then reports the error. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors != null && descriptors.length > 0 ? descriptors[0] : null;
        if (descriptor == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
            try {
                descriptor.close();
            } catch (IOException | RuntimeException ignored) {
                // The tags are read already; a failed close changes nothing for the caller.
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
