/*
 * Runs playlist load, expand and save requests on a background worker thread, one intent at a
 * time, and reports each outcome to listeners in the same process through local broadcasts.
 * Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents whose extras carry a filename,
 * resource ids and options. A successful load or expand stores its result in a static current
 * playlist, which expand and save then read, so a playlist has to be loaded or set before it can
 * be expanded or saved. Each request records its progress as a status, both in a field and in
 * shared preferences, so other components can query it through the static isLoading, isExpanding
 * and isSaving checks. A cancel intent is handled in onStartCommand on the main thread and sets
 * flags that the worker checks after loading or expanding.
 */
package com.selreria.rivera;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one by one on its worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are the state
 * shared between those threads.
 */
public class Audio374117_PlaylistManager extends IntentService {
	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests
	 */

	public static final String ACTION_EXPAND = "com.example.player.Audio374117.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =  "com.example.player.Audio374117.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.example.player.Audio374117.PlaylistManager.action.SAVE";
	/**
	 * onStartCommand acts on this action as soon as it arrives; when its queued copy later reaches
	 * onHandleIntent, no branch matches it.
	 */
	public static final String ACTION_CANCEL = "com.example.player.Audio374117.PlaylistManager.action.CANCEL";

    /**
     * These are sent through the local broadcast manager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled; its EXTRA_STATUS tells cases
     * such as STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.example.player.Audio374117.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does
     * not match them.
     */
    public static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string-array resources for an expansion; an absent extra
     * reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Load only: zero or less turns off the age check; when the extra is absent, onHandleIntent
     * uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Expand only: when true and the filename is not empty, the expanded playlist is saved right
     * after it is broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The worker thread assigns this, and onStartCommand and onDestroy read it on the main thread
     * to cancel the running load or save. Each load or save replaces it with a new instance.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Assigned by each expansion and read on the main thread so that a cancel can reach the
     * running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * every caller of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * setStatus keeps this equal to the persisted value; the error and not-loaded broadcasts copy
     * it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent on the main thread; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled = false;

    /**
     * The max age of 0 turns off the staleness check, so the file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio374117_PlaylistManager.ACTION_LOAD, null, context, Audio374117_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when loading is cancelled or fails, the file is missing, or it
     * is older than maxAgeMillis. Each outcome except cancellation sets a status, which the caller
     * copies into its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename); // Read the modification time stamp.
                // No status is set on cancellation; onHandleIntent sees the loader's cancelled
                // state and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long modifAge = now - loader.lastUpdated;
                // A max age of zero or less skips this check. A timestamp in the future (negative
                // age) counts as stale. For example, with now = 100,000, lastUpdated = 40,000 and
                // maxAgeMillis = 50,000, the age is 60,000, which exceeds the limit, so the status
                // becomes STALE.
                if (maxAgeMillis > 0 && (modifAge < 0 || modifAge > maxAgeMillis)) {
                    // If the file is older than maxAgeMillis, return null to indicate fail.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The file is recent enough to use, so load it.
                playlist = loader.read(this);
                // Record that the playlist has been loaded.
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent makes it current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // No such file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Bad playlist file.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component with a context, even
     * when no service instance is running. Returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.player.Audio374117.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            curStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return curStatus;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.example.player.Audio374117.PlaylistManager.";
    }

    public Audio374117_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio374117_PlaylistManager");
    }

    /**
     * onHandleIntent calls this before each loaded or expanded broadcast, so receivers that call
     * getCurrentPlaylist see the new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio374117_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Sets SAVING, then either SAVED with a BROADCAST_PLAYLIST_SAVED that carries the filename, or
     * ERROR_SAVING with an error broadcast when an input is missing or the write throws an
     * IOException. Used by ACTION_SAVE and after an expansion.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist here means no current playlist has been loaded, expanded or set.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving reuses the loader field, so a cancel intent or onDestroy can reach the running
        // save through it.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller's next broadcast,
     * and any component that reads it after that broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.example.player.Audio374117.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the failure status first; filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so an in-progress save is not told to cancel.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Loading is in progress, so cancel it.
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isExpanding() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each intent is handled to completion before the next one starts; an action that matches no
     * branch, including ACTION_CANCEL, has no effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. This default applies only when the extra is
                // absent; createLoadIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through an error broadcast instead of
                    // BROADCAST_PLAYLIST_NOT_LOADED. A cancelled expander left over from an
                    // earlier expand in this instance also counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent stopped = new Intent();
                        stopped.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        stopped.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status set by loadPlaylist, such as STALE or NOT_FOUND.
                        stopped.putExtra(EXTRA_STATUS, status.name());
                        stopped.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(stopped);
                    } else {
                        if (newPlaylist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or set has to come
                // first.
                Playlist oldPlaylist = this.getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                final String playlistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel received before this point skips the expansion and reports
                // CANCELLED_EXPANDING with the old playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the old playlist's id, name and four arrays;
                        // expand then adds the arrays read from the four resources, and build
                        // produces the new playlist.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] newFiles = resources.getStringArray(filesResId);
                            String[] newTitles = resources.getStringArray(titlesResId);
                            String[] newDescriptions = resources.getStringArray(descriptionsResId);
                            String[] newTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.files = oldPlaylist.files;
                            expander.descriptions = oldPlaylist.descriptions;
                            expander.titles = oldPlaylist.titles;
                            expander.trackTypes = oldPlaylist.trackTypes;
                            newPlaylist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                        }
                    }
                }
                // The main thread can cancel the expander while expand runs, so its state is
                // checked again after it returns.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; then the playlist becomes current and the
                    // expanded broadcast goes out, and only after that does the optional save run
                    // and send its own broadcast.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or changes it to ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand().
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handle a cancel request immediately rather than queueing it for onHandleIntent().
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers the worker's own checks, while the loader's cancel mode and the
                // expander's cancel reach an operation that is already running.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
