/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by intents whose action names begin with getActionPrefix(). Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static checks such as isLoading can
 * read progress from any component through readStatus. Results go out as local broadcasts: loaded,
 * not loaded, expanded, saved, or an error broadcast that carries the status. The static
 * currentPlaylist ties the requests together: a successful LOAD or EXPAND replaces it, and EXPAND
 * and SAVE read it. A CANCEL intent is caught in onStartCommand on the main thread, so it can stop
 * work that the worker is still running.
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

public class Audio374103_PlaylistManager extends IntentService
{

  /**
   * Shared by every instance of the service. It is replaced on a successful LOAD or EXPAND, or
   * through setCurrentPlaylist, and it is read by EXPAND and SAVE.
   */
  private static Playlist                currentPlaylist;

  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing in this class sets it back to false.
   */
  private volatile boolean               cancelRequested;

  /**
   * In-memory copy of the last status passed to setStatus. broadcastError reads it, so the status
   * must be set before that call.
   */
  private volatile PlaylistStatus        status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the file operation in progress, so that onStartCommand and onDestroy, on the main
   * thread, can set its cancel mode while the worker uses it.
   */
  private volatile Playlist.PlaylistFile     playlistFile;

  /**
   * Holds the expander from the latest EXPAND. The LOAD cancellation check also reads it.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
   * use it.
   */
  private LocalBroadcastManager          broadcastManager;

  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent("com.example.player.Audio374103.PlaylistManager.action.LOAD", null,
        context, Audio374103_PlaylistManager.class);
    intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the staleness test in loadPlaylist, which applies only when the
    // value is above 0. The file is then read whatever its age.
    intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
    return intent;
  }

  /**
   * Returns the parsed playlist only on the FRESH path. On every other path it returns null, and
   * it leaves STALE, NOT_FOUND or ERROR_LOADING in status, or leaves the status unchanged after a
   * cancel.
   */
  private Playlist loadPlaylist(final String filename, final long maxFileAgeMillisecs)
  {
    Playlist returnPlaylist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from when the request began.
        final long start = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if (this.playlistFile.isCancelled())
        {
          // cancelled
        } else
        if (this.playlistFile.isFailed())
        {
          // an I/O error has occurred
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        } else
        {
          // Example: with a max age of 86400000 and lastUpdated two days before start, the age is
          // 172800000, which exceeds the maximum, so the result is STALE. A negative age, meaning
          // a timestamp later than start, also counts as stale.
          final long fileAgeMillisecs = start - this.playlistFile.lastUpdated;
          if (maxFileAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxFileAgeMillisecs))
          {
            // playlist is too old
            this.setStatus(PlaylistStatus.STALE);
          } else
          {
            returnPlaylist = this.playlistFile.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            // The audio service is told before the LOADED broadcast is sent from onHandleIntent.
            AudioService.onPlaylistLoaded(returnPlaylist);
          }
        }
      }
      catch (final FileNotFoundException e)
      {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return returnPlaylist;
  }

  /**
   * Returns UNKNOWN when the key has never been written. A stored string that matches no constant
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
        "com.example.player.Audio374103.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
    {
      final String statusStr = prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name());
      returnStatus = PlaylistStatus.valueOf(statusStr);
    }
    return returnStatus;
  }

  public static String getActionPrefix()
  {
    // The action and broadcast names in this class begin with this prefix. The extra keys do not.
    return "com.example.player.Audio374103.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Reports success with SAVED and a PLAYLIST_SAVED broadcast, then returns early. Bad input and
   * any IOException fall through to the ERROR_SAVING status and an error broadcast at the end.
   */
  private void savePlaylist(final com.selreria.rivera.Playlist playlist, final String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      // an error has occurred
    } else
    {
      // The SAVE action has already set SAVING. This call covers the save that follows EXPAND.
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
      {
        // this shouldn't really be null if we have a valid
        // playlist
        return;
      } else
      {
        try
        {
          this.playlistFile.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);

          {
            final Intent intent = new Intent();
            intent.setAction("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);

            this.broadcastManager.sendBroadcast(intent);
          }
          // This return keeps success from reaching the error tail below.
          return;
        }
        catch (final IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made after this method returns sees the new
   * value.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    final SharedPreferences preferences = this.getSharedPreferences(
        "com.example.player.Audio374103.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Each extra is added only when its value is non-null. The status extra always comes from the
   * status field.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction("com.example.player.Audio374103.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
        filename);
    if (playlistId != null) intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);

    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public Audio374103_PlaylistManager()
  {
    super("Audio374103_PlaylistManager");
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
   */
  static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A file operation is not cancelled while the status is SAVING, so a save in progress keeps
    // running. Loads and expansions are cancelled.
    if (this.status != PlaylistStatus.SAVING)
      if (this.playlistFile != null)
        if (this.playlistFile.isLoading() || this.playlistFile.isSaving())
            this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    if (this.playlistExpander != null)
      if (this.playlistExpander.isExpanding() || this.playlistExpander.isRunning()) this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent == null)
    {
      // nothing to handle
    } else
    {
      final String action = intent.getAction();
      if ("com.example.player.Audio374103.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the filename is checked, so readers see progress at once,
        // even for a request that fails straight away.
        this.setStatus(PlaylistStatus.LOADING);
        {
          final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
          final long maxAgeMillisecs = intent.getLongExtra(
              "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
          if (filename == null || "".equals(filename))
          {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
          } else
          {
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked first and overrides any status that loadPlaylist set. A
            // cancel flag on the file, on the expander, or on the service counts.
            if (this.cancelRequested
                || (this.playlistFile != null && this.playlistFile.isCancelled())
                || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
            {
              this.setStatus(PlaylistStatus.CANCELLED_LOADING);
              this.broadcastError(filename, null);
            } else
            if (playlist == null)
            {
              {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(
                    "com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS",
                    this.status.name());
                notLoadedIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
                    filename);

                this.broadcastManager.sendBroadcast(notLoadedIntent);
              }
            } else
            if (playlist != null)
            {
              // broadcast the fact that the playlist has been loaded
              if (playlist != null)
              {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(
                    "com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
                    filename);
                loadedIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);

                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            }
          }
        }
      } else
      if ("com.example.player.Audio374103.PlaylistManager.action.EXPAND".equals(action))
      {
        this.setStatus(PlaylistStatus.EXPANDING);
        {
          Playlist expandedPlaylist = null;
          final Playlist currentPlaylist = getCurrentPlaylist();
          if (currentPlaylist == null)
          {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
          } else
          {
            final String playlistId = currentPlaylist.id;
            // The four resource IDs default to 0 when their extras are absent. They name parallel
            // string arrays that are passed to expand together.
            final int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID",
                0);
            final int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID",
                0);
            final int desResId = intent.getIntExtra(
                "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, because only the empty string is excluded.
            // savePlaylist then rejects it and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // A CANCEL that arrived before this point skips the expansion entirely.
            if (this.cancelRequested)
            {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError(null, currentPlaylist.id);
            } else
            {
              if (currentPlaylist != null)
              {
                final Resources res = this.getResources();
                if (res != null)
                {
                  this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                      currentPlaylist.title);
                  if (this.playlistExpander != null)
                  {

                    final String[] filesArray = res.getStringArray(filesResId);
                    final String[] titlesArray = res.getStringArray(titlesResId);
                    final String[] desArray = res.getStringArray(desResId);
                    final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                    // The metadata is copied from the current playlist, so the expanded result
                    // keeps the same id, title, description, author, category and image.
                    this.playlistExpander.description = currentPlaylist.description;
                    this.playlistExpander.author = currentPlaylist.author;
                    this.playlistExpander.category = currentPlaylist.category;
                    this.playlistExpander.imageUri = currentPlaylist.imageUri;
                    expandedPlaylist = this.playlistExpander.expand(filesArray, titlesArray,
                        desArray, trackTypesArray).build();
                  }
                }
              }
            }
            // The expander is checked for cancellation after expand returns, because
            // onStartCommand can cancel it while it is running.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled())
            {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError(null, playlistId);
            } else
            if (expandedPlaylist != null)
            {
              // Status order on success: EXPANDED, then SAVING and SAVED, or ERROR_SAVING, when a
              // save follows.
              this.setStatus(PlaylistStatus.EXPANDED);
              // This passes the expanded playlist; the static field is only replaced below.
              AudioService.onPlaylistExpanded(expandedPlaylist);

              // broadcast the fact that the playlist has been expanded
              if (expandedPlaylist != null)
              {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(
                    "com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This writes the static field shared by all instances, so later EXPAND and SAVE
                // requests use the expanded playlist.
                this.currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID",
                    expandedPlaylist.id);

                this.broadcastManager.sendBroadcast(expandedIntent);
              }

              // The save runs only after the EXPANDED broadcast has gone out, so receivers see the
              // expansion first.
              if (saveAfterExpanding)
              {
                this.savePlaylist(expandedPlaylist, filename);
              }
            } else
            {
              this.setStatus(PlaylistStatus.ERROR_EXPANDING);
              this.broadcastError(null, playlistId);
            }
          }
        }
      } else
      if ("com.example.player.Audio374103.PlaylistManager.action.SAVE".equals(action))
      {
        // The request has no validity check of its own. savePlaylist handles a null playlist or a
        // missing filename.
        this.setStatus(PlaylistStatus.SAVING);
        {
          final Playlist currentPlaylist = getCurrentPlaylist();
          final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
          this.savePlaylist(currentPlaylist, filename);
        }
      } else
      if ("com.example.player.Audio374103.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // This runs on the main thread as each intent arrives, before the intent is queued for the
    // worker. A CANCEL can therefore reach work that is still running in onHandleIntent.
    if (intent != null)
    {
      if ("com.example.player.Audio374103.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
        this.cancelRequested = true;
        // The cancel mode is set directly, and loadPlaylist and the LOAD branch notice it through
        // isCancelled afterwards.
        if (this.playlistFile != null) this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        if (this.playlistExpander != null) this.playlistExpander.cancel();
        // Once the queue has drained, stopping the service leads to onDestroy, which cancels any
        // remaining load or expansion.
        this.stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued. onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
