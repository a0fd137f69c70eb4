/*
 * Runs an Android service that keeps an in-memory map of cached audio items for one named cache
 * file at a time and drives separate worker services that load, save, download and update entries.
 * Requests arrive as start intents in onStartCommand or as direct calls from bound clients, and
 * each starts a worker with an intent. Workers answer through local broadcasts, which four
 * receivers registered in onCreate pick up; they update the current AudioCacheMap and re-send the
 * service's own BROADCAST_* intents. The receivers and methods share currentFile, cacheMap, the
 * static cacheMaps registry, pendingDownloads and the activeDownloads counter, which is tied to
 * startForeground and stopForeground. onCreate must run before any worker result can be handled.
 */
package com.selreria.rivera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selreria.rivera.CacheItem.CacheStatus;
import com.selreria.rivera.FileDeleter.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession by delegating to cacheMap. The session methods return false, "" or
 * CacheItem.empty() once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheSession {

    private static final String TAG = "AudioCacheService";

    /**
     * Start actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM lead to no work
     * and only return START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.selreria.rivera.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.selreria.rivera.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.selreria.rivera.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.selreria.rivera.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.selreria.rivera.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.selreria.rivera.AudioCache.action.DELETE";

    /**
     * Extra keys used both in intents to the worker services and in the broadcasts this service
     * sends.
     */
    public static final String EXTRA_FILENAME = "com.selreria.rivera.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.selreria.rivera.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.selreria.rivera.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.selreria.rivera.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.selreria.rivera.extra.STATUS";
    public static final String EXTRA_FILE = "com.selreria.rivera.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.selreria.rivera.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.selreria.rivera.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.selreria.rivera.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.selreria.rivera.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.selreria.rivera.extra.MERGE_AND_DELETE";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process see
     * them; each is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADED = "com.selreria.rivera.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.selreria.rivera.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.selreria.rivera.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.selreria.rivera.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.selreria.rivera.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.selreria.rivera.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.selreria.rivera.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.selreria.rivera.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.selreria.rivera.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * isChanged compares these two stamps. lastChangeMillis is set on every status change and
     * after loads, and lastSavedMillis only when the saver confirms a save. Both start at 0, so a
     * fresh service counts as unchanged.
     */
    private long lastSavedMillis;
    private long lastChangeMillis;
    /**
     * Name of the cache file that cacheMap belongs to. "" means none has been chosen yet, which
     * setCurrentFile treats as the first switch and merges into.
     */
    private String currentFile = "";
    /**
     * A file to load after the running save ends; the saver receiver loads it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private  String queuedFile = "";
    /**
     * Names of the file whose save or load has been started but not yet answered. A repeat start
     * for the same name is dropped, and a result for another name is ignored. Both are null until
     * onCreate sets them to "".
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Counts download calls holding the foreground notification. download() raises it before any
     * check, and each finish, cancel, error or no-op call lowers it. It is clamped at 0, and
     * reaching 0 saves changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose download was started or reported as downloading. The set is created lazily and
     * set back to null when emptied, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    //region Statics

    private static Map<String, AudioCacheMap> cacheMaps;

    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        // Null or empty names, and a registry not yet created, give null instead of a lookup.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }
    /**
     * A null map removes the entry, so putCache("a", null) drops "a" from the registry. An empty
     * or null name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            //noinspection ConstantConditions
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    //endregion

    //region Properties

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            // On success the key goes out as EXTRA_FROM_URI. On failure it goes out as EXTRA_FILE,
            // because broadcastErrorMessage stores its first argument there, and the message names
            // the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map of currentFile. It is built at construction with only the delete listener; onCreate
     * adds the status listener, and onDestroy sets it to null, which is why every method below
     * checks it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener listener;

    /**
     * Set in onCreate; all sends and receiver registrations go through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy. The
     * null checks keep a repeat onCreate from registering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so each download and progress update rebuilds the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    //endregion

    //region Svc

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this very instance, so their calls and onStartCommand act on the same
        // cacheMap and counters.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, a usable cacheMap with the status
     * listener, and the four worker receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. The id "audio_cache" must match the one in
        // getNotificationBuilder. Low importance, secret on the lock screen, and no badge, lights
        // or vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so status changes are
        // never set on the shared placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // The map built at field initialisation has no status listener. Without this, changes
        // would neither stamp lastChangeMillis nor be broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes handled in FileDownloaderReceiver.
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.selreria.rivera.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.selreria.rivera.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.selreria.rivera.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.selreria.rivera.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.selreria.rivera.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.selreria.rivera.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selreria.rivera.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selreria.rivera.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts equals comparisons from "" instead of null.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.selreria.rivera.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selreria.rivera.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.selreria.rivera.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selreria.rivera.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selreria.rivera.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selreria.rivera.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selreria.rivera.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no worker result reaches a service being torn down. It
     * then saves pending changes and detaches the map's listeners.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null: startSaver needs a non-null map and registers
        // it under currentFile before starting the saver.
        saveIfChanged();

        // The map can stay in the static registry after this service is gone. Detaching its
        // listeners stops it from calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * SAVE and LOAD fall back to currentFile when no name is given. START_NOT_STICKY means the
     * system does not recreate the service after a kill unless further start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn == null || fn.length() == 0) {
                    // current
                    if (currentFile != null && currentFile.length() > 0) {
                        fn = currentFile;
                    }
                }
                // With EXTRA_ONLY_IF_CHANGED, it saves only if a change is newer than the last
                // confirmed save. For example, a change at 5000 against a save at 4000 saves,
                // while 4000 against 4000 does not.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || isChanged()) {
                    // The name can still be null or empty if neither the extra nor currentFile
                    // gave one; startSaver then does nothing.
                    saveCurrentFile(fn);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn == null || fn.length() == 0) {
                    // current
                    if (currentFile != null && currentFile.length() > 0) {
                        fn = currentFile;
                    }
                }
                loadFile(fn);
            } else if (action.equals(ACTION_SET_ITEM)) {
                // ignored
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The PendingIntent is handed to the downloader and fired once the file is ready.
                PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                download(url, overwrite, autoplay, pending);
            } else if (action.equals(ACTION_DELETE)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                deleteFromCache(url);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    //endregion

    //region Helpers

    private NotificationCompat.Builder getNotificationBuilder() {
        // ongoing keeps the notice from being swiped away while downloads run, and onlyAlertOnce
        // keeps progress updates silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean isChanged() {
        // True only when a status change came after the last confirmed save.
        return (lastChangeMillis > lastSavedMillis);
    }
    private void saveIfChanged() {
        // Saves under currentFile, not a passed name; if currentFile is "", startSaver ignores the
        // call.
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }
    private void saveCurrentFile(String filename) {
        // Saves cacheMap under the given name whether or not anything changed.
        startSaver(filename, cacheMap);
    }
    private void addPendingDownload(String key) {
        // The ArraySet keeps one entry per key, so adding a URI twice has no extra effect.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    final boolean isPendingDownload(String key) {
        // A null set or null key counts as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Attached to every map that becomes current. Each change stamps lastChangeMillis, which is
     * what lets saveIfChanged and only-if-changed saves fire. It then broadcasts STATUS_CHANGE
     * with the status name and key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Starts AudioCacheLoader for a name unless a load of that same name is already tracked. The
     * loader receiver clears loadingFile when the result arrives.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            // loadingFile is set before the start, so repeat calls for this name are dropped until
            // a result clears it.
            loadingFile = filename;
            startService(intent);

            // The queued load is satisfied by this one, so the saver receiver will not start it
            // again.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Records "notfound_" plus the name as true in the private preferences named by TAG; for a
     * name "a" the key is "notfound_a". loadAndMerge reads the same key and skips such files.
     * apply writes in the background.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(TAG, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + filename;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Puts newMap into cacheMaps under the name and then starts AudioCacheSaver as a foreground
     * service with only the name in the intent. A save already tracked for the same name is not
     * started twice.
     */
    private void startSaver(String filename, AudioCacheMap newMap) {
        if (filename != null && filename.length() > 0
                && newMap != null
                && !filename.equals(savingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, newMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for filename, a new one is created, registered and made current at
     * once, and the real content arrives later through the loader. With replaceOld, the current
     * map is merged into the registered or new one before the switch.
     */
    private void switchCache(String filename, boolean replaceOld) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            // never loaded
            AudioCacheMap gathered = replaceOld ? cacheMap : null;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            cacheMap.merge(gathered);
            putCache(filename, cacheMap);
            // When the loader later reports LOADED for this file while it is current, switchCache
            // runs again with replaceOld. It then finds whatever map is registered and merges this
            // interim map into it.
            loadFile(filename);
        } else {
            // Listeners are attached again because onDestroy, or the use of this map by an earlier
            // instance, may have left them null or pointing elsewhere.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (replaceOld && cacheMap != null && newMap != cacheMap) {
                // replace old with new
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    public final void setCurrentFile(String filename) {
        // filename must not be null. Calling with the current name returns at once.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                // The first choice of a file merges whatever was collected before any file was
                // named into that file's map.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is registered under its name and a save is started before
                // switching; the later switch does not merge. If cacheMap is null, the code goes
                // straight to the switch.
                putCache(currentFile, cacheMap);
                saveCurrentFile(currentFile);
            }

            switchCache(filename, false);
        }
    }

    public final boolean requestDownload(String uriString) {
        // A plain download: no overwrite, no autoplay, no PendingIntent.
        return download(uriString, false, false, null);
    }

    /**
     * Returns true without side effects when the URI is already pending. Every other call
     * increments activeDownloads and enters the foreground before any check, so the same
     * notification id is shared by all downloads; a call that starts no download gives both back.
     * Returns true if the file is already on disk or a download was started. Returns false for an
     * empty URI, no current map, or storage that is not writable.
     */
    public final boolean download(String uriString, boolean overwrite, boolean autoplay,
                            PendingIntent pending) {
        // A duplicate request returns before the counter and the foreground are touched, so it
        // cannot unbalance activeDownloads.
        if (isPendingDownload(uriString)) {
            return true;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();

        // From here on, each exit either gives the increment back or leaves a pending download
        // whose end broadcast gives it back.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            // The shortcut applies only without overwrite, when the map records a file and that
            // file exists. A recorded but missing file falls through to a new download.
            if (!overwrite && cacheMap.hasFile(uriString)) {
                String path = cacheMap.getFilePath(uriString);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(uriString, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    // Nothing to fetch: download-and-play plays the file it already has.
                    if (autoplay && pending != null) {
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }

                    // Gives back the increment. For example, a count of 1 drops to 0, changes are
                    // saved, and stopForeground(true) also removes the notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // QUEUED is set before the downloader starts; DOWNLOADING arrives later through
            // FileDownloaderReceiver.
            if (SettingsHelper.isStorageWritable()) {
                cacheMap.setStatus(uriString, CacheStatus.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The output path is read from the map only after the new prefix for this URI has
                // been stored.
                String outputFilePrefix = cacheMap.createFilePrefix(uriString);
                cacheMap.setFilePrefix(uriString, outputFilePrefix);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uriString);

                String outputFileName = cacheMap.getFilePath(uriString);
                intent.putExtra(EXTRA_TO_PATH, outputFileName);
                intent.putExtra("com.selreria.rivera.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver compares this name with currentFile when the result
                // arrives. If the current file has changed by then, the result is passed to
                // AudioCacheUpdater for the named file.
                intent.putExtra("com.selreria.rivera.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.selreria.rivera.extra.TIMESTAMP", System.currentTimeMillis());
                if (pending != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pending);
                }
                // The downloader is always told not to overwrite. The overwrite argument here only
                // skips the shortcut for a file already on disk.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> noHtml = new ArrayList<>();
                noHtml.add("text/html");
                intent.putStringArrayListExtra("com.selreria.rivera.extra.UNACCEPTABLE_MIME_TYPES", noHtml);

                startService(intent);

                // Recorded only after the start. One of the DOWNLOADED, CANCELLED or ERROR
                // broadcasts for this URI later removes it and releases the counter.
                addPendingDownload(uriString);

                return true;
            }
        }
        // Reached for an empty URI, no current map, or storage that is not writable.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    public final void setDownloaded(String uriString, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uriString, downloaded);
        }
    }
    public final void cancelDownload(String uriString) {
        // Acts only on QUEUED or DOWNLOADING items. The counter is released when the downloader's
        // CANCELLED broadcast arrives, not here.
        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            CacheStatus status = cacheMap.getStatus(uriString);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent intent =
                        new Intent("com.selreria.rivera.FileDownloader.action.CANCEL",
                                null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uriString);
                intent.putExtra("com.selreria.rivera.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.selreria.rivera.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    public final boolean deleteFromCache(String uriString) {
        // Returns true whenever the map records a file for the URI, even if its path is empty or
        // the file is gone. A missing file is marked not downloaded and READY at once, while an
        // existing one is deleted in the background.
        if (cacheMap != null && uriString != null && uriString.length() > 0
                && SettingsHelper.isStorageWritable()
                && cacheMap.hasFile(uriString)) {
            final String path = cacheMap.getFilePath(uriString);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final String fullKey = uriString;
                    // Captures the current map, so the callback updates the map the file belonged
                    // to even if the current file changes before the delete ends.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteCallback callback = new FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setDownloaded(fullKey, false);
                                map.setStatus(fullKey, CacheStatus.READY);

                                broadcastDeleted(fullKey, path);
                            } else {
                                broadcastErrorMessage(fullKey,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new FileDeleter(callback).execute(path);
                    return true;
                } else {
                    // already deleted?
                    cacheMap.setDownloaded(uriString, false);
                    cacheMap.setStatus(uriString, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void loadAndMerge(String filename) {
        // filename must not be null. Asks the loader to load another cache file with
        // EXTRA_MERGE_AND_DELETE, so the loader receiver merges it into the current map and
        // deletes it. It leaves loadingFile alone, so it can run beside a normal load.
        if (filename.length() > 0) {
            boolean doMerge = true;
            {
                String notFoundKey = "notfound_" + filename;
                if (notFoundKey.length() > 0) {
                    SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
                    if (prefs != null) {
                        // The default false means a name never marked as not found is merged.
                        doMerge = !prefs.getBoolean(notFoundKey, false);
                    }
                }
            }
            if (doMerge && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    //endregion

    //region CacheSession impl

    public final CacheItem getItem(String uriString) {
        // With no map, an empty item stands in.
        return cacheMap != null ? cacheMap.getItem(uriString)
                : CacheItem.empty();
    }

    public final boolean isInCache(String uriString) {
        return cacheMap != null && cacheMap.contains(uriString);
    }

    public final boolean hasFile(String uriString) {
        return cacheMap != null && cacheMap.hasFile(uriString);
    }

    public final String getFilePath(String uriString) {
        // With no map the path is "".
        return cacheMap != null ? cacheMap.getFilePath(uriString) : "";
    }

    public final void setStatus(String uriString, CacheStatus status) {
        // non-static
        if (cacheMap != null) {
            cacheMap.setStatus(uriString, status);
        }
    }

    public final void setProgress2(String uriString, int progress) {
        // non-static
        if (cacheMap != null) {
            cacheMap.setProgress(uriString, progress);
        }
    }

    //endregion

    //region Broadcasts

    final void broadcastDeleted(String uriString, String path) {
        // Used by both delete paths and by the map's delete listener.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        // The first argument is sent as EXTRA_FILE, so callers pass a URI or a cache file name
        // there.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Carries no message, and EXTRA_FILE is "", so receivers cannot tie it to a file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Sent after a normal load of the current file and after a merge load.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uriString, String path) {
        // The URI and the path the file was written to.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Used when a load or save tracked by loadingFile or savingFile is cancelled.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region Receivers

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which applies a finished download to a cache
         * file other than the current one. For a key still pending here, each outcome removes it
         * and releases one count of activeDownloads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selreria.rivera.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fullKey = intent.getStringExtra("com.selreria.rivera.extra.KEY");
                if (fullKey != null && fullKey.length() > 0) {
                    String path = intent.getStringExtra("com.selreria.rivera.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false);
                    // The updater is given the downloader's extras, so autoplay and its
                    // PendingIntent are the ones download() attached.
                    if (autoplay) {
                        PendingIntent pending =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }

                    // A key that is not pending still produces a DOWNLOADED broadcast but leaves
                    // the counter alone.
                    if (isPendingDownload(fullKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fullKey, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fullKey, path);
                    }
                }
            } else if ("com.selreria.rivera.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fullKey = intent.getStringExtra("com.selreria.rivera.extra.KEY");
                if (fullKey != null && fullKey.length() > 0) {
                    if (isPendingDownload(fullKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selreria.rivera.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fullKey = intent.getStringExtra("com.selreria.rivera.extra.KEY");
                if (fullKey != null && fullKey.length() > 0) {
                    if (isPendingDownload(fullKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fullKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes downloader broadcasts. A result is applied to cacheMap when its cache file name
     * equals currentFile (sameCache) or when the current map already contains the URI. The action
     * tests are separate ifs, but the actions differ, so at most one runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloaderFile;
            String action = intent.getAction();
            // Computed once per broadcast; a missing name gives false.
            boolean sameCache = ((downloaderFile =
                    intent.getStringExtra("com.selreria.rivera.extra.AUDIO_CACHE_FILENAME")) != null
                    && downloaderFile.equals(currentFile));
            if ("com.selreria.rivera.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (sameCache || cacheMap.contains(uriString)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uriString, CacheStatus.DOWNLOADING);
                        // Recorded as pending, so the later DOWNLOADED, CANCELLED or ERROR
                        // handling releases the counter.
                        addPendingDownload(uriString);

                        Intent broadIntent = new Intent();
                        broadIntent.setAction(BROADCAST_DOWNLOADING);
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadIntent.putExtra(EXTRA_FROM_URI, uriString);
                        broadIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(broadIntent);
                    }
                }
            }
            if ("com.selreria.rivera.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (sameCache || cacheMap.contains(uriString)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(uriString, true);
                        cacheMap.setStatus(uriString, CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Decided before the URI leaves pendingDownloads below. In the other
                        // order, isPendingDownload would be false and the release would be
                        // skipped.
                        boolean shouldDecrement = (sameCache || isPendingDownload(uriString));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uriString, path);
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache file is passed to AudioCacheUpdater with the
                    // name, key and path. Its SAVED reply then goes through
                    // AudioCacheUpdaterReceiver. This runs whether or not the block above also
                    // matched.
                    if (!sameCache) {
                        String bodyFileName =
                                intent.getStringExtra("com.selreria.rivera.extra.AUDIO_CACHE_FILENAME");

                        String fullKey = intent.getStringExtra(EXTRA_FROM_URI);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if (bodyFileName != null && !bodyFileName.isEmpty()
                                && fullKey != null && !fullKey.isEmpty()
                                && path != null && !path.isEmpty()) {

                            Intent utilIntent = new Intent(
                                    "com.selreria.rivera.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying every downloader extra carries autoplay and the
                                // PendingIntent along.
                                utilIntent.putExtras(intent.getExtras());
                            }
                            utilIntent.putExtra("com.selreria.rivera.extra.AUDIO_CACHE_FILENAME", bodyFileName);
                            utilIntent.putExtra("com.selreria.rivera.extra.KEY", fullKey);
                            utilIntent.putExtra("com.selreria.rivera.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, utilIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; the map is untouched.
            if ("com.selreria.rivera.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0
                        && (sameCache || cacheMap.contains(uriString))) {
                    long progress = intent.getLongExtra("com.selreria.rivera.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.selreria.rivera.extra.TOTAL_BYTES", 0);
                    String curPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String baseName = "";
                    if (curPath != null) {
                        // file name without the directory part
                        baseName = curPath;

                        // Keeps the text after the last '/', or after the last '\' if there is no
                        // '/'; "dir/sub/track.mp3" becomes "track.mp3".
                        int slash = baseName.lastIndexOf('/');
                        if (slash < 0) {
                            slash = baseName.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            baseName = baseName.substring(slash + 1);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();

                    Notification notification = builder.setContentText(baseName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground notice
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.selreria.rivera.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (sameCache || cacheMap.contains(uriString)) {
                        // The item is marked CANCELLED. The counter is released only for results
                        // for the current file or for URIs still pending.
                        cacheMap.setStatus(uriString, CacheStatus.CANCELLED);

                        if (sameCache || isPendingDownload(uriString)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uriString);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.selreria.rivera.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (sameCache || cacheMap.contains(uriString)) {
                        cacheMap.setStatus(uriString, CacheStatus.ERROR);

                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // The downloader's message is passed on with the URI when present;
                        // otherwise the generic error with an empty file name goes out.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadIntent = new Intent();
                            broadIntent.setAction(BROADCAST_ERROR);
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadIntent.putExtra(EXTRA_FILE, uriString);
                            broadcastManager.sendBroadcast(broadIntent);
                        } else {
                            broadcastError();
                        }

                        if (sameCache || isPendingDownload(uriString)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uriString);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles loader results for two kinds of load: normal ones from loadFile and merge-and-delete
     * ones from loadAndMerge, told apart by EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selreria.rivera.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean doMerge = intent.getBooleanExtra
                            (EXTRA_MERGE_AND_DELETE, false);
                    // The map the loader registered under filename becomes current after the old
                    // current map is merged into it, and it is registered under currentFile. The
                    // source file is then deleted, marked not found, and dropped from the
                    // registry.
                    if (doMerge) {
                        boolean didDelete = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap = getCache(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deleteListener = deleteListener;
                                    newMap.statusListener = statusListener;
                                    if (newMap != cacheMap && cacheMap != null) {
                                        // merge cacheMap into newMap
                                        newMap.merge(cacheMap);
                                    }
                                    cacheMap = newMap;
                                    putCache(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs in the background and its result is
                                // not used.
                                File fileToDelete = getFileStreamPath(filename);
                                String pathToDelete = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteCallback callback = new FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {

                                        }
                                    };
                                    new FileDeleter(callback).execute(pathToDelete);
                                }

                                // The mark keeps loadAndMerge from asking for this file again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                didDelete = true;
                            }
                        }
                        // The change stamp lets the next saveIfChanged write the merged map under
                        // currentFile.
                        if (didDelete) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still current.
                        if (filename.equals(currentFile)) {
                            // Merges the interim map that switchCache made into the map the loader
                            // registered, then makes that map current.
                            switchCache(filename, true);
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFile = "";
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                        }
                    }
                }
            } else if ("com.selreria.rivera.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Reported only for the load being tracked.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.selreria.rivera.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean doMerge = intent.getBooleanExtra
                        (EXTRA_MERGE_AND_DELETE, false);
                // For a merge load, a missing file is remembered and nothing is broadcast. For a
                // tracked normal load, the generic error goes out.
                if (doMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.selreria.rivera.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doMerge = intent.getBooleanExtra
                        (EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped without a broadcast.
                if (!doMerge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles saver results only for the save in progress. Each outcome clears savingFile and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selreria.rivera.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped only on success. After a cancel or error, isChanged stays true and
                    // the next saveIfChanged tries again.
                    lastSavedMillis = System.currentTimeMillis();
                    Intent saverIntent = new Intent();
                    saverIntent.setAction(BROADCAST_SAVED);
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saverIntent);

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile may already clear queuedFile when the names match; it is
                        // cleared here in any case.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.selreria.rivera.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.selreria.rivera.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    //endregion

}
