/*
 * Loads, expands and saves a playlist on a background worker thread, reporting each outcome
 * through local broadcasts and recording a status in shared preferences. Callers start it with
 * intents that carry an action and extras, and onHandleIntent routes each one to the load, expand
 * or save handler. Each handler sets a status first, works on the class-wide loadedPlaylist, then
 * broadcasts either success or an error that carries the status name. A successful load or expand
 * replaces loadedPlaylist, and expand and save read from it, so both end in an error status while
 * it is null. Cancel intents act in onStartCommand on the main thread by flagging the current file
 * or expander.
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
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are the state shared between the
 * two.
 */
public class Audio374078_PlaylistManager extends IntentService {
    ///////////////////////////////////////////////////////////////////////////
    // ACTIONS
    ///////////////////////////////////////////////////////////////////////////
    private static final String ACTION_LOAD = "com.example.player.Audio374078.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.player.Audio374078.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.player.Audio374078.PlaylistManager.action.SAVE";
    /**
     * A CANCEL intent still reaches onHandleIntent through the queue, but it does nothing there;
     * its effect happens in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.example.player.Audio374078.PlaylistManager.action.CANCEL";

    ///////////////////////////////////////////////////////////////////////////
    // INTENT EXTRAS (PARAMETERS)
    ///////////////////////////////////////////////////////////////////////////
    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    /**
     * These four extras hold resource IDs of string arrays read during expansion; onHandleIntent
     * passes 0 for any that is missing.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * onHandleIntent ignores this flag when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intents built by createLoadIntent carry 0 here; an ACTION_LOAD intent without this extra
     * gets one day (86400000 ms) from onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

    ///////////////////////////////////////////////////////////////////////////
    // BROADCASTS
    ///////////////////////////////////////////////////////////////////////////
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finished without a playlist and without cancellation; BROADCAST_ERROR
     * covers an empty filename, cancellation, and expand and save failures.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
    private static final String BROADCAST_ERROR = "com.example.player.Audio374078.PlaylistManager.broadcast.ERROR";

    ///////////////////////////////////////////////////////////////////////////
    // BROADCAST EXTRAS
    ///////////////////////////////////////////////////////////////////////////
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the PlaylistStatus name of the status field at the moment the broadcast is sent.
     */
    private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

    ///////////////////////////////////////////////////////////////////////////
    // PREFERENCES
    ///////////////////////////////////////////////////////////////////////////
    private static final String PREFERENCES = "com.example.player.Audio374078.PlaylistManager";
    /**
     * The last status name is stored under this key so other components can read it through
     * readStatus.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE MEMBERS
    ///////////////////////////////////////////////////////////////////////////

    // loaded playlist
    private static Playlist loadedPlaylist = null;

    // loading playlist
    private volatile Playlist.PlaylistFile playlistFile;

    // expanding playlist
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and kept for the life of this service instance, so load and
     * expand intents handled afterwards by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status, since setStatus writes both; a new service instance starts at
     * UNKNOWN even if the preference still holds an older value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    public Audio374078_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio374078_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        // The action and broadcast names begin with this prefix, so receivers can match on it; the
        // extra keys and the preferences name do not.
        return "com.example.player.Audio374078.PlaylistManager.";
    }

    ///////////////////////////////////////////////////////////////////////////
    // LOAD
    ///////////////////////////////////////////////////////////////////////////
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent that targets this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio374078_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of zero disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void handlePlaylistLoad(String filename, long maxAgeMillis)
    {

        // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
        // true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        if (filename == null || "".equals(filename))
        {
            // An empty filename is passed to broadcastError and included as an extra there; only
            // null is left out.
            setStatus(PlaylistStatus.ERROR_LOADING);
            // send unsuccessful broadcast and exit
            broadcastError(filename, null);
            return;
        }

        // loadPlaylist sets the outcome status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
        // and returns null for every outcome but FRESH.
        Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is checked after the load, so even a playlist that was read is dropped and
        // never stored in loadedPlaylist. playlistExpander may be left over from an earlier expand
        // in this instance, so its cancelled state also ends a load.
        if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // send unsuccessful broadcast and exit
            broadcastError(filename, null);
            return;
        }

        if (newPlaylist != null)
        {
            if (newPlaylist != null)
            {
                // send successful broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The static field is set before the broadcast, so a receiver that calls
                // getLoadedPlaylist sees the new playlist.
                loadedPlaylist = newPlaylist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else
        {
            // send unsuccessful broadcast and exit
            Intent broadcastIntent = new Intent();
            // The status carried here may be STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Returns the playlist only when the file loaded and passed the age check. The new
     * PlaylistFile goes into the volatile field so onStartCommand and onDestroy can cancel it
     * while it loads.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist newPlaylist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // The current time is taken before loading, so the age is measured from the start
                // of the load. Example: with maxAgeMillis 86400000 and lastUpdated 90000000 ms
                // before now, the age exceeds the limit and the status becomes STALE.
                long now = System.currentTimeMillis();

                // load the playlist file
                playlistFile.load(this, filename);

                // if not stopped or failed
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // A negative age, meaning lastUpdated lies after now, also counts as stale
                    // whenever the check is enabled.
                    long manifestAge = now - playlistFile.lastUpdated;

                    // a non-positive max age disables the age check
                    if (maxAgeMillis <= 0 || manifestAge >= 0 && manifestAge <= maxAgeMillis)
                    {
                        newPlaylist = playlistFile.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before handlePlaylistLoad
                        // stores it and broadcasts.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.isFailed())
                {
                    // A load that was cancelled but did not fail sets no status here; it stays
                    // LOADING until handlePlaylistLoad sees the cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    ///////////////////////////////////////////////////////////////////////////
    // LOADED PLAYLIST
    ///////////////////////////////////////////////////////////////////////////

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newLoadedPlaylist)
    {
        // Replaces the shared playlist that the next expand or save works from.
        loadedPlaylist = newLoadedPlaylist;
    }

    ///////////////////////////////////////////////////////////////////////////
    // EXPAND
    ///////////////////////////////////////////////////////////////////////////

    private void handlePlaylistExpand(int filesResId, int titlesResId, int descriptionsResId,
                                      int trackTypesResId, boolean saveAfterExpanding, String filename)
    {
        // EXPANDING is persisted first, so isExpanding and isLoadingOrExpanding report true during
        // expansion.
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy of the reference, so a setLoadedPlaylist call during expansion does not
        // change the source; its id is kept for the error broadcasts below.
        Playlist expandFrom = loadedPlaylist;
        if (expandFrom == null)
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // send unsuccessful broadcast and exit
            broadcastError(null, null);
            return;
        }

        String expandFromPlaylistId = expandFrom.id;
        Playlist expandedPlaylist = null;

        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // send unsuccessful broadcast
            broadcastError(null, expandFrom.id);
        }
        else
        {
            Resources res = getResources();
            if (res != null)
            {
                // Kept in the volatile field so a cancel from the main thread can reach the
                // running expander.
                playlistExpander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.rootPath);
                if (playlistExpander != null)
                {
                    // Each resource ID must name a string array; getStringArray throws
                    // Resources.NotFoundException for one that does not, including the 0
                    // onHandleIntent passes for a missing extra.
                    String[] fsFiles = res.getStringArray(filesResId);
                    String[] fsTitles = res.getStringArray(titlesResId);
                    String[] fsDescriptions = res.getStringArray(descriptionsResId);
                    String[] tcTrackTypes = res.getStringArray(trackTypesResId);

                    // copy attributes from the source playlist
                    playlistExpander.sourceRoot = expandFrom.sourceRoot;
                    playlistExpander.sourceName = expandFrom.sourceName;
                    playlistExpander.sourceFolder = expandFrom.sourceFolder;
                    playlistExpander.sourceType = expandFrom.sourceType;

                    // expand the playlist
                    expandedPlaylist = playlistExpander.expand(fsFiles, fsTitles, fsDescriptions, tcTrackTypes).build();
                }
            }
        }

        // The expander can be cancelled from the main thread during expand; whatever it built is
        // then dropped and loadedPlaylist keeps the source playlist.
        if (playlistExpander != null && playlistExpander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // send unsuccessful broadcast and exit
            broadcastError(null, expandFromPlaylistId);
            return;
        }

        if (expandedPlaylist != null)
        {
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the expanded playlist. loadedPlaylist is replaced with it only afterwards.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
                // send successful broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast, so receivers see the expanded playlist through
                // getLoadedPlaylist.
                loadedPlaylist = expandedPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // save the playlist if requested
            if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // send unsuccessful broadcast and exit
            broadcastError(null, expandFromPlaylistId);
            return;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // SAVE PLAYLIST
    ///////////////////////////////////////////////////////////////////////////

    private void handlePlaylistSave(String filename)
    {
        // SAVING is set here and again in savePlaylist; whatever loadedPlaylist holds at this
        // moment is saved, and null ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(loadedPlaylist, filename);
    }

    /**
     * Save the playlist to a local file.
     * @param playlist      The playlist.
     * @param filename      Name of local file used for storage;
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field means a cancel now targets the save. onDestroy leaves the file alone
        // while the status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null)
        {
            try
            {
                playlistFile.save(this, filename);
                // SAVED is set only after save returns without throwing; an IOException leads to
                // ERROR_SAVING and an error broadcast instead.
                setStatus(PlaylistStatus.SAVED);

                // send broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ERROR BROADCAST
    ///////////////////////////////////////////////////////////////////////////

    private void broadcastError(String filename, String playlistId)
    {
        // The status name is always included; filename and playlist id are added only when
        // non-null, so getStringExtra on a receiver returns null for an absent one.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    ///////////////////////////////////////////////////////////////////////////
    //PREFERENCE ACCESS: STATUS
    ///////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory status is updated first. commit writes synchronously, so a readStatus call
        // made after this returns sees the new value.
        status = newStatus;

        // save status in preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
     * for a stored string that names no PlaylistStatus constant; setStatus only ever writes
     * constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // True only between the start of a load or expand and the status each handler sets when it
        // finishes.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // A save that follows an expand shows SAVING after the EXPANDED step, so this stays true
        // across both phases.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ///////////////////////////////////////////////////////////////////////////
    // SERVICE LIFECYCLE
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every handler sends its broadcasts through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load or save in progress is cancelled through its cancelMode unless the status is
        // SAVING, so a running save is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
        {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        // The expander is cancelled whether it is expanding or otherwise running.
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents are ignored.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                handlePlaylistLoad(intent.getStringExtra(EXTRA_FILENAME),
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
            }
            else if (ACTION_EXPAND.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null filename does not.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                handlePlaylistExpand(intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
                        saveAfterExpanding, filename);
            }
            else if (ACTION_SAVE.equals(action))
            {
                handlePlaylistSave(intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may still be busy, so it only sets flags that
        // the worker checks during or after its current step.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf ends the service and leads to onDestroy, which cancels the same file and
            // expander again if they are still active.
            stopSelf();
        }
        // The cancel intent is still passed to IntentService, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
