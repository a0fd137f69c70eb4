package com.selreria.rivera;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to app storage. Started with startForegroundService,
 * so it must enter the foreground at once; the save then survives the app leaving the screen.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.selreria.rivera.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.selreria.rivera.AudioCacheSaver.broadcast.ERROR";

    /** Not AudioCacheService's id: stopping this foreground must not remove its progress. */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Every start needs its own startForeground within seconds, so it is done before queueing. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.write(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException | IllegalArgumentException ignored) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    }

    /**
     * Small and silent, on the "audio_cache" channel AudioCacheService creates. Shared with
     * AudioCacheUpdater.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
