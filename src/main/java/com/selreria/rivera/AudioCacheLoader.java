package com.selreria.rivera;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a cache file from app storage off the main thread. The map travels through
 * AudioCacheService's registry, not the intent, so it is registered before LOADED goes out.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.selreria.rivera.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.selreria.rivera.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.selreria.rivera.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * FILE_NOT_FOUND only when the file is absent: the cache service records that answer for good,
     * so an unreadable file gives ERROR instead. MERGE_AND_DELETE is echoed for the receiver.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            if (filename == null || filename.length() == 0) {
                action = BROADCAST_ERROR;
            } else if (!getFileStreamPath(filename).exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
                action = BROADCAST_LOADED;
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a name with a path separator, which app storage refuses.
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
