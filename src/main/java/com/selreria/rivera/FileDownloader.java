package com.selreria.rivera;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads for AudioCacheService, one at a time on the IntentService worker, and reports each
 * step as a local broadcast; the cache service owns the notification. Data goes to TO_PATH +
 * ".part" and is renamed to TO_PATH only when complete, so a file at TO_PATH is always a whole
 * download and a cancelled or failed one leaves nothing behind.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selreria.rivera.FileDownloader.action.CANCEL";

    private static final String EXTRA_ACCEPT_HEADER = "com.selreria.rivera.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selreria.rivera.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.selreria.rivera.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selreria.rivera.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.selreria.rivera.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.selreria.rivera.extra.TOTAL_BYTES";

    private static final String BROADCAST_DOWNLOADING = "com.selreria.rivera.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.selreria.rivera.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.selreria.rivera.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.selreria.rivera.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.selreria.rivera.FileDownloader.broadcast.ERROR";

    /**
     * uri -> time of its latest cancel. Written on the main thread by onStartCommand, read by the
     * worker, so a cancel reaches queued and running downloads without waiting in the queue.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    //region Svc

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may be busy. A cancel with TIMESTAMP t cancels the
     * uri's downloads requested at or before t; the intent still goes to the queue (where it is
     * ignored) so the IntentService stops itself as usual once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null) {
                    long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    Long previous = cancelTimes.get(uri);
                    if (previous == null || previous < time) {
                        cancelTimes.put(uri, time);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, intent));
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // Only whole downloads are ever renamed to toPath, so the file there is complete.
            broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADED, intent));
            return;
        }

        File part = new File(toPath + ".part");
        String error;
        try {
            broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADING, intent));
            error = fetch(intent, fromUri, timestamp, target, part);
        } catch (IOException | RuntimeException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        if (error == null) {
            broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADED, intent));
        } else {
            part.delete();
            if (isCancelled(fromUri, timestamp)) {
                broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, intent));
            } else {
                broadcastError(intent, error);
            }
        }
    }

    //endregion

    //region Helpers

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * Returns null once the whole file is at target, else why not (a cancel included, which the
     * caller tells apart through isCancelled).
     */
    private String fetch(Intent request, String fromUri, long timestamp, File target, File part)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return "HTTP " + code + " for " + fromUri;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && !isAcceptable(mimeType,
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                return "Unacceptable content type " + mimeType + " for " + fromUri;
            }
            // 0 when the server sends no length, the value AudioCacheService reads for a missing one.
            long total = Math.max(0, connection.getContentLength());

            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long done = 0;
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while (!isCancelled(fromUri, timestamp) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = result(BROADCAST_PROGRESS, request);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcastManager.sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(fromUri, timestamp)) {
                return "Cancelled";
            }
            if (total > 0 && done < total) {
                return "Connection closed after " + done + " of " + total + " bytes";
            }
            return part.renameTo(target) ? null : "Unable to write " + target;
        } finally {
            connection.disconnect();
        }
    }

    /** Compares the type without its parameters, such as "; charset=utf-8". */
    private static boolean isAcceptable(String contentType, ArrayList<String> unacceptable) {
        if (unacceptable == null) {
            return true;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String refused : unacceptable) {
            if (refused == null) {
                continue;
            }
            if (type.equals(refused.trim().toLowerCase(Locale.US))) {
                return false;
            }
        }
        return true;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast echoes the request's uri, path, cache file and autoplay extras: the cache
     * service settles the right entry from them and forwards them to AudioCacheUpdater.
     */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent pending = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (pending != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pending);
        }
        return intent;
    }

    //endregion
}
