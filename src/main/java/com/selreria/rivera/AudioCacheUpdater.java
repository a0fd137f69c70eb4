/*
 * Records a finished download in a named cache file from a queued worker thread while the service
 * runs in the foreground. It updates the map AudioCacheService holds for that file, or else reads
 * the file, or begins an empty map when the file is absent. It then writes the map back and
 * broadcasts SAVED or ERROR, echoing the key, the path and the autoplay extras so the receiver can
 * go on to play the track.
 */
package com.selreria.rivera;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selreria.rivera.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: the download was asked for
 * under another file, and its entry must not be lost. Foreground for the same reason as
 * AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.selreria.rivera.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * The cache file to update, the entry's uri key and the absolute path of the downloaded file.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selreria.rivera.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.selreria.rivera.extra.KEY";
    private static final String EXTRA_PATH = "com.selreria.rivera.extra.PATH";

    private static final String BROADCAST_SAVED = "com.selreria.rivera.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.selreria.rivera.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Differs from AudioCacheSaver's id, so each service's stopForeground(true) removes only its
     * own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered for every start before the intent is queued, with the notification
        // AudioCacheSaver builds.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The registered map is updated when there is one, so its next save keeps the entry;
     * otherwise the file is read (or begun when absent), updated and written back.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            String action = BROADCAST_ERROR;
            // All three extras must be non-empty; otherwise ERROR goes out and no file is read or
            // written.
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                    && path != null && path.length() > 0) {
                try {
                    // A registered map is changed in place, because writing a separately read copy
                    // would be overwritten by that map's next save.
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) {
                        map = getFileStreamPath(filename).exists()
                                ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
                    }
                    // Only the last path segment is kept, for example "x_1a2b3c4d.mp3", which
                    // AudioCacheMap joins back to its own directory.
                    map.setFilePrefix(key, new File(path).getName());
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheStatus.DOWNLOADED);
                    // Written even when the map is registered, so the file holds the entry at
                    // once.
                    map.write(this, filename);
                    action = BROADCAST_SAVED;
                } catch (IOException | JSONException | IllegalArgumentException ignored) {
                }
            }

            // Sent after every SET_DOWNLOADED intent, whether the update worked or not.
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_KEY, key);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            // The autoplay intent is copied only when the request carried one.
            PendingIntent pending = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if (pending != null) {
                result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pending);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        // Runs for every intent, including null ones and other actions, and removes the
        // notification shown in onStartCommand.
        stopForeground(true);
    }
}
