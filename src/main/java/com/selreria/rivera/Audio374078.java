/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService bound alongside to track per-track download state.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load or expand a saved JSON file. The manager's result arrives through PlaylistManagerReceiver,
 * which swaps in the new playlist and aligns it with the player. onStart binds both services and
 * registers the receivers, and onStop undoes each step. Context-menu actions lead to downloads,
 * playback commands, track-info dialogs and a permission flow that sets a track as a device sound.
 */
package com.selreria.rivera;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for the transport buttons and also the adapter's item-click
 * and context-menu listener, so every playlist interaction comes back into this activity.
 */
public class Audio374078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean featureEnabled = true;
    /**
     * -1 until onCreate resolves it with AppInfo.getId.
     */
    int labelResId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of the sound action that is waiting on a
     * permission, or -1 when nothing waits. It doubles as the storage-permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position that goes with pendingPermissionRequest. Every path that sets one sets the
     * other, and every outcome (deny, cancel, success) resets both to -1.
     */
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType preferredPlayerType = StreamType.STREAM;
    /**
     * Created once and reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    // Default tint used until the toolbar theme supplies its colors.
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors sets it
     * to the toolbar theme's secondary color, or to accentColor when that theme attribute is
     * missing.
     */
    private int iconColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and several checks
     * compare it with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so almost every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null only while it is registered: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only in the cache connection's callback and cleared on disconnect or in onStop, which
     * uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is made on every cache-service connection, because an AsyncTask can run only
     * once. onStop cancels it.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * True once the player connection callback has run. It stays separate from bindRequested
     * because the callback arrives some time after bindService.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the player. onStart uses it to avoid binding a
     * second time before the callback, and onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * These four switches gate the matching context-menu entries and actions; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareVisible = true;
    /**
     * The inflated body of the track-info dialog (id 2), kept so onPrepareDialog can fill its rows
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Flips on each blink tick. True means the next tick makes the current-time label visible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is shown, reset to 0
     * for each newly fetched track, and applied after layout by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields that fill dialog 2. A null or empty value hides that row's heading,
     * divider and text, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog(3)
     * reads it to start the lookup, and it is parcelled into the saved state so a recreated
     * activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Handle to the running info lookup, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    PendingTaskHandle trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed with code -1 or -3. isNewMetadata
     * returns false for that same URI, so the dialog then shows basic info without fetching again.
     * It is volatile so writes are visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays call for the playlist manager to expand the playlist. In
     * that mode onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track is pending, the first track is played once both a playlist
     * and the service are available; it is cleared after use.
     */
    private boolean pendingAutoPlay;
    private boolean activityPaused;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is played once, when
     * both the playlist and the service are ready, and then reset to -1 so a reconnect does not
     * play it again.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when onCreateOptionsMenu removed it. startRefreshProgress
     * and stopRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is found. Saved under the key
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both dialog close paths clear it, and it is
     * saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the manager's loaded playlist, or by the
     * service's own instance when both describe the same playlist, so the two then share current
     * index and state.
     */
    private Playlist playlist;
    private CacheSession cacheSnapshot;
    /**
     * These views are looked up lazily by their setters. onStop sets titleView and seekBar to null
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to the player service. Besides storing the service, it reconciles playlists and
     * consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so this only works while the service runs in the
            // same process as the activity.
            Audio374078.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio374078.this.serviceBound = true;
            // Controls are refreshed first, so the seek bar, times and title match the service
            // before blinking or auto-play starts.
            Audio374078.this.updateControls();
            // On reconnecting to a service that is paused on this playlist, the paused blink of
            // the time label starts again.
            if (Audio374078.this.audioService != null && Audio374078.this.isPlayingThisPlaylist()
                    && Audio374078.this.audioService.getState() == AudioService.State.Paused) {
                Audio374078.this.startBlinking();
            }
            // Playlist reconciliation needs both sides, so an activity whose playlist is still
            // loading leaves the service untouched here; refreshPlaylistView handles auto-play
            // later.
            if (Audio374078.this.playlist != null && Audio374078.this.audioService != null) {
                Playlist servicePlaylist = Audio374078.this.audioService.getPlaylist();
                // When the service already holds a non-empty copy of the same playlist, the
                // activity adopts the service's instance and gives it to the adapter, so the row
                // highlight follows the service. A different non-empty playlist in the service is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio374078.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio374078.this.playlist = servicePlaylist;
                        Audio374078.this.audioService.errorCount = 0;
                        Audio374078.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio374078.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // When the service has no playlist or an empty one, it takes the activity's
                    // playlist with the error count reset and auto-play off.
                    Audio374078.this.audioService.setPlaylist(Audio374078.this.playlist);
                    Audio374078.this.audioService.errorCount = 0;
                    Audio374078.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic first-track auto-play.
                // Both flags are cleared, so a later reconnect does not start playback again.
                if (Audio374078.this.autoPlayTrack >= 0) {
                    Audio374078.this.playTrackAt(Audio374078.this.autoPlayTrack);
                    Audio374078.this.autoPlayTrack = -1;
                    Audio374078.this.pendingAutoPlay = false;
                } else if (Audio374078.this.pendingAutoPlay) {
                    Audio374078.this.playTrackAt(0);
                    Audio374078.this.pendingAutoPlay = false;
                }
            }
            // Indicators are updated last, from the stored shuffle and repeat modes.
            Audio374078.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; bindRequested stays set, so onStop still unbinds.
            Audio374078.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It selects "audio_cache.dat", merges in
     * "Audio374078_cache.dat", and only then starts a sync task, so the task runs after the merge
     * call.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio374078.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio374078.this.cacheServiceBound = true;
            Audio374078.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio374078.this.audioCacheService.loadAndMerge("Audio374078_cache.dat");
            Audio374078.this.cacheSyncTask = new AudioCacheSyncTask();
            Audio374078.this.cacheSyncTask.activity = Audio374078.this;
            Audio374078.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cached snapshot is dropped together with the bound flag.
            Audio374078.this.cacheServiceBound = false;
            Audio374078.this.cacheSnapshot = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // The label may not have been looked up yet; then the tick does nothing and blinkState
            // does not change.
            if (Audio374078.this.currentTimeView != null) {
                // 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the label's layout space, so
                // the controls do not shift while it blinks.
                Audio374078.this.currentTimeView.setVisibility(Audio374078.this.blinkState ? 0 : 4);
                Audio374078.this.blinkState = !Audio374078.this.blinkState;
            }
        }
    });

    // Refreshes the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio374078.this.audioService != null) {
                if (Audio374078.this.seekBar != null) {
                    // Position and max come from the service in milliseconds, the same unit
                    // formatTime expects.
                    int position = Audio374078.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position. The SeekBar clamps
                    // -1 to 0, and the label shows 0:00.
                    if (position != -1) {
                        Audio374078.this.seekBar.setProgress(position);
                        Audio374078.this.setCurrentTimeText(Audio374078.formatTime(position));
                    } else {
                        Audio374078.this.seekBar.setProgress(position);
                        Audio374078.this.setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself every 1000 ms only while the service is playing.
                    // Once playback stops or pauses the chain ends, and updateControls starts it
                    // again.
                    if (Audio374078.this.audioService.isPlaying()) {
                        Audio374078.this.seekBar.postDelayed(Audio374078.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch still in progress leaves an item to parcel. A null item is left out, so
        // getParcelable returns null on restore and no pending fetch is assumed.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the
        // last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar instead of the
                // overflow menu.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.share:
                // The share text is built in order of preference: the service's now-playing text
                // (plus the URI for remote items), then the playlist's current item through
                // describeTrack, and finally a generic line naming the app.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves shareText empty.
                    // For example, a now-playing text of "Song A" becomes the listening_to string
                    // formatted with "Song A".
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playItem = this.audioService.getCurrentItem();
                    // Only remote items get their URI added, because a local asset path means
                    // nothing to the person receiving the share.
                    if (playItem != null && playItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + playItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem playItem = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(playItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.labelResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and player state, then asks the manager to rebuild the
            // playlist from the resource arrays. The spinner runs until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast arrives.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The mode is changed but handled stays false, so the base class also receives the
            // item and its result is returned.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes count as handled only when a playlist exists; without one the item
            // goes on to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Sends the service its stop action through startService. It is reported as handled
            // even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleMenuItem = shuffleModeMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                // The default id already covers OFF, so a mode the switch does not list is shown
                // as repeat off.
                switch(repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                }

                MenuItem repeatMenuItem = repeatModeMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch(i) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can refill its rows every time the dialog is
                // shown, not only when it is created.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Both the OK button and cancelling clear showingTrackInfo, so a recreated
                        // activity does not bring the closed dialog back.
                        Audio374078.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio374078.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(this.getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // builds a fresh one. If no task exists, the cancel only dismisses the
                        // dialog.
                        if (Audio374078.this.trackInfoTask != null) {
                            Audio374078.this.trackInfoTask.cancel(true);
                            Audio374078.this.trackInfoTask = null;
                            Audio374078.this.pendingTrackItem = null;
                            Audio374078.this.removeDialog(3);
                        }

                    }
                });
                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(i);
        }

        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean trackEvent = false;
        Intent intent = null;
        int position = menuItem.getItemId();
        // An item id of -1 carries no playlist position, so the base class handles it.
        if (position != -1) {
            switch(menuItem.getGroupId()) {
                // The sound actions first need the system write-settings capability. With it,
                // prepareSetSound checks storage permission next; without it, the user is sent to
                // the system settings screen and onActivityResult picks the flow up again.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.prepareSetSound(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.prepareSetSound(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.prepareSetSound(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares one chosen row, using the same describeTrack text as the toolbar
                    // share and the same fallback line when it comes out empty.
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = this.describeTrack(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.labelResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Download-and-play, only for remote items that are not live streams. A PLAY
                // intent for the service, with the track index and playlist id, is wrapped in a
                // PendingIntent that the cache service fires once the download finishes.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play intent and the nested playlist-load intent stay separate
                            // and do not replace one another.
                            int pendingId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = selectedItem.title;
                            Intent broadcastIntent = new Intent("com.example.player.audio.action.PLAY", null, this, AudioService.class);
                            broadcastIntent.putExtra("com.example.player.extra.TRACK_INDEX", position);
                            broadcastIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                broadcastIntent.putExtra("com.example.player.extra.PLAYLIST_ID", playlist.id);
                            }

                            broadcastIntent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX", Audio374078_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                broadcastIntent.putExtra("com.example.player.extra.TITLE", title);
                            }

                            // The PLAY intent also carries a PendingIntent that reloads
                            // "Audio374078_playlist.json" through the playlist manager.
                            Intent loadPlaylistIntent = Audio374078_PlaylistManager.createLoadIntent(this, "Audio374078_playlist.json");
                            broadcastIntent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, broadcastIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as an ACTION_DOWNLOAD intent with auto-play on.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without auto-play, for the same remote, non-live items. The bound
                // service is used when present, otherwise a start intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(selectedItem.uri);
                            } else {
                                intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both groups start the chosen row through playTrackAt.
                case 14:
                case 15:
                    this.playTrackAt(position);
                    trackEvent = true;
                    break;
                // Pause and stop act only when the service plays this same playlist and the chosen
                // row is its current track; a pause on any other row is ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Rewind. On the current track the service seeks to 0 and the stored progress for
                // that URI is reset. On any other track only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the item's cached file, either directly through the bound service or by
                // sending ACTION_DELETE.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFromCache(selectedItem.uri);
                            } else {
                                intent = new Intent(AudioCacheService.ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Track info: the item is stored as pending and the progress dialog is shown.
                // onPrepareDialog(3) then starts the lookup that fills dialog 2.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            if (trackEvent) {
                getEventName();
                this.getActivityTitleForAnalytics();
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            boolean isShowing = this.showingTrackInfo;
            // Rows are refilled only while the dialog is meant to be visible and its view has been
            // inflated.
            if (isShowing && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title is replaced by the track_has_no_title string
                    // instead of leaving the title blank.
                    titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View headingTextView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView labelTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (artist, album, year, trackInfoShoutcast, description) is
                // shown with 0 (VISIBLE) when its text is non-empty, or hidden with 8 (GONE)
                // together with its heading and divider. For example, artist "X" with an empty
                // album shows only the artist row.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (labelTextView != null) {
                        labelTextView.setText(this.trackInfoArtist);
                        labelTextView.setVisibility(0);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (labelTextView != null) {
                        labelTextView.setVisibility(8);
                    }
                }

                headingTextView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                labelTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (labelTextView != null) {
                        labelTextView.setText(this.trackInfoAlbum);
                        labelTextView.setVisibility(0);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (labelTextView != null) {
                        labelTextView.setVisibility(8);
                    }
                }

                headingTextView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                labelTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (labelTextView != null) {
                        labelTextView.setText(this.trackInfoYear);
                        labelTextView.setVisibility(0);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (labelTextView != null) {
                        labelTextView.setVisibility(8);
                    }
                }

                headingTextView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                labelTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (labelTextView != null) {
                        labelTextView.setText(this.trackInfoShoutcast);
                        labelTextView.setVisibility(0);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (labelTextView != null) {
                        labelTextView.setVisibility(8);
                    }
                }

                headingTextView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                labelTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (labelTextView != null) {
                        labelTextView.setText(this.trackInfoDescription);
                        labelTextView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; before that the ScrollView has nothing to scroll to.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio374078.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (labelTextView != null) {
                        labelTextView.setVisibility(8);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Chooses how to fetch info. A live stream is queried with MetadataLoadTask unless its
            // URI failed before. An asset is read from its file descriptor, and any other item is
            // looked up by URI through CacheLoadTask.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    // When the URI matches lastBadHtml, the fetch is skipped and the dialog shows
                    // only the item's own title and description.
                    if (this.isNewMetadata(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataLoadTask task = new MetadataLoadTask(new StreamInfoCallback(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ResolvedItem.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    PlaylistItemGetInfoCallback callback = new PlaylistItemGetInfoCallback(this, item);
                    if (item.isAsset()) {
                        TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3", while an
                            // empty folder opens "a.mp3".
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }

                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and basic info is shown instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // The fallback is posted rather than run directly, so it runs after
                            // this prepare step for dialog 3 has finished.
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        CacheLoadTask task = new CacheLoadTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                // Without a pending item, such as after recreation with nothing to fetch, the
                // progress dialog is removed in a posted task.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio374078.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Stores the first fully visible row in the activity's private preferences, along with the
     * player state name and current index when a playlist exists. refreshPlaylistView reads
     * "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as in an empty list, so 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes at once, so the values are on disk before the activity goes
                    // further into the background.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means the device has no cellular radio. A missing
     * TelephonyManager counts as having one.
     */
    private boolean hasCellRadio() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Records the pending action first, then checks storage permission. Without it, it shows a
     * rationale dialog or requests the permission with requestCode. With it, it maps the code to a
     * sound type and calls setAsSound. For example, code 3 at position 7 leads to setAsSound(7,
     * 4).
     */
    private void prepareSetSound(int requestCode, int itemPosition) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = itemPosition;
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PERMISSION_GRANTED; any other value needs a request.
        if (hasPermission != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Only the positive button
                        // requests the permission, using the stored request code; anything else
                        // clears the pending action.
                        switch(which) {
                            case -2:
                                Audio374078.this.pendingPermissionRequest = -1;
                                Audio374078.this.pendingPermissionPosition = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio374078.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio374078.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio374078.this.pendingPermissionRequest = -1;
                                Audio374078.this.pendingPermissionPosition = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio374078.this.pendingPermissionRequest = -1;
                        Audio374078.this.pendingPermissionPosition = -1;
                    }
                };
                this.showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1..3 map to ringtone, notification and alarm sound types.
            int playerType;
            switch(requestCode) {
                case 1:
                    playerType = 1;
                    this.setAsSound(itemPosition, playerType);
                    break;
                case 2:
                    playerType = 2;
                    this.setAsSound(itemPosition, playerType);
                    break;
                case 3:
                    playerType = 4;
                    this.setAsSound(itemPosition, playerType);
            }

            // The pending pair is cleared right after the direct call, because no callback will
            // need it.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionPosition = -1;
        }

    }

    /**
     * Explains why the write-settings capability is needed, then on OK opens the system screen
     * that grants it. onActivityResult with code 50 continues the flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = itemPosition;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent request;
                Uri uri;
                switch(which) {
                    case -2:
                        Audio374078.this.pendingPermissionRequest = -1;
                        Audio374078.this.pendingPermissionPosition = -1;
                        break;
                    case -1:
                        request = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" URI opens the settings entry for this app only.
                        uri = Uri.parse("package:" + Audio374078.this.getPackageName());
                        request.setData(uri);
                        Audio374078.this.startActivityForResult(request, 50);
                        break;
                    default:
                        Audio374078.this.pendingPermissionRequest = -1;
                        Audio374078.this.pendingPermissionPosition = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio374078.this.pendingPermissionRequest = -1;
                Audio374078.this.pendingPermissionPosition = -1;
            }
        };
        this.showConfirmDialog(message, positiveListener, cancelListener);
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which value. The cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Returning from the system "modify settings" screen.
            case 50:
                // The capability is checked again instead of trusting resultCode. When it was
                // granted and an action is still pending, the flow continues to the
                // storage-permission step; otherwise the pending action is dropped.
                boolean canWrite = this.canWriteSettings();
                if (canWrite) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionPosition != -1) {
                        this.prepareSetSound(this.pendingPermissionRequest, this.pendingPermissionPosition);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionPosition = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared on every result, including denials and codes handled by the base class, so a
        // stale position is never used again.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio374078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist.
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.activityPaused = false;
    }

    /**
     * Undoes onStart. It unbinds when bound or when a bind was requested, and unregisters each
     * receiver that exists. Everything is nulled or reset so the next onStart sets it up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager reports no save or expand already in
        // progress.
        if (this.playlistExpandable && !Audio374078_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * When the refresh item exists, a ProgressBar replaces it and the flag is cleared. Otherwise
     * the flag stays true and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        this.refreshInProgress = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.refreshInProgress = false;
        }

    }

    /**
     * Restores the normal refresh icon by clearing the action view. The flag is cleared even when
     * no menu item exists.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.refreshInProgress = false;
    }

    @Override
    protected void onToolbarSwatchReady(int r, int light) {
        if (r != -1) {
            this.toolbarColor = r;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(light);
    }

    /**
     * With light set to -1, the accent comes from the toolbar theme's primary color; when that
     * theme attribute is missing, accentColor keeps its previous value. The accent tints the
     * transport buttons, title and times, and iconColor tints the mode indicators.
     */
    private void applyThemeColors(int light) {
        if (light == -1) {
            int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                light = ThemeHelper.getPrimaryColor(ThemeHelper.obtainTheme(this, themeResId));
                this.accentColor = light;
            }
        } else {
            this.accentColor = light;
        }

        this.iconColor = this.accentColor;
        int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.iconColor = ThemeHelper.getSecondaryColor(ThemeHelper.obtainTheme(this, themeResId), this.accentColor);
        }

        ImageView playImageView = (ImageView)this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView)this.findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.accentColor);
        }

        TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio374078_activity_title);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            switch(v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands the activity's playlist to the service and asks for its
                        // current index, or 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.example.player.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // Without the service on this playlist, only the local cursor moves;
                        // nothing plays until the user presses play.
                        this.playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_repeat:
                    // Tapping the repeat indicator cycles OFF to ONE_TRACK, ONE_TRACK to
                    // ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast for each step.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored
                    // mode counts as shuffled and turns it off.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled && this.hasCellRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.preferredPlayerType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent bindIntent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service when it is not already
            // running.
            this.bindService(bindIntent, this.playerConnection, 1);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio374078.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.player.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio374078.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.player.Audio374078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio374078.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.updateControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio374078_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(8);
            }
        }

        // The buttons are kept in fields because updatePlayPauseButtons switches their visibility
        // later.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must contain the recycler; it is used without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelResId == -1) {
            this.labelResId = AppInfo.getId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelled item means a track-info fetch was running before recreation.
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown again at once, before the services reconnect.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // A new request is made only when the manager is not already loading or expanding. An
        // expandable playlist is loaded with a one-day maximum age, or with 0 when a track-info
        // dialog was showing or being fetched. Otherwise the playlist is built straight from the
        // resource arrays.
        if (!Audio374078_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374078_track_types, R.array.Audio374078_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio374078/playlist_842156_702461_374078";
                expander = expander.addTracks(this, R.array.Audio374078_track_files, R.array.Audio374078_track_titles, R.array.Audio374078_track_descriptions, R.array.Audio374078_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // When the manager is busy, the flags come from saved state after recreation, or are
            // computed here on a fresh start. A running expand also shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374078_track_types, R.array.Audio374078_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio374078_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is STREAM_MUSIC, so the volume keys change media volume while this screen is shown.
        this.setVolumeControlStream(3);
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager mgr = (WindowManager)this.getSystemService("window");
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the share line. For title "Song", album "LP", artist "Band" and no stream title, the
     * text is "Song (LP, Band)". Remote items add a space and the URI. With no title the URI alone
     * is used. The result is always formatted through listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcastTitle = item.shoutcastTitle;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcastTitle = shoutcastTitle != null && shoutcastTitle.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcastTitle) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasShoutcastTitle) {
                            title = title + ", " + shoutcastTitle;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasShoutcastTitle) {
                            title = title + ", " + shoutcastTitle;
                        }
                    } else if (hasShoutcastTitle) {
                        title = title + shoutcastTitle;
                    }

                    title = title + ")";
                }

                trackDescription = title;
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }

                    trackDescription = trackDescription + item.uri;
                }
            } else {
                String trackDescriptionExtra = item.uri;
                if (trackDescriptionExtra != null && trackDescriptionExtra.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        String result = this.getString(R.string.listening_to, trackDescription);
        return result;
    }

    /**
     * Fills the dialog fields for a live stream. With a real result, the title gets the stream's
     * own title after two line breaks, and the trackInfoShoutcast row lists online or offline
     * status, listeners, peak, maximum and bitrate, one per line. Without one, only the item's
     * title and description are shown.
     */
    private void setStreamTrackInfo(AudioItem item, ResolvedItem resolvedItem) {
        String description;
        if (resolvedItem != null && resolvedItem != ResolvedItem.empty()) {
            String newLine = System.getProperty("line.separator");
            this.trackInfoTitle = resolvedItem.getTitle().length() > 0 ? item.title + newLine + newLine + resolvedItem.getTitle() : item.title;
            description = new StringBuilder()
                    .append(this.getString(resolvedItem.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(resolvedItem.currentListeners), Integer.valueOf(resolvedItem.uniqueListeners))).append(newLine)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(resolvedItem.peakListeners)))
                    .append(newLine)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(resolvedItem.maxListeners)))
                    .append(newLine)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(resolvedItem.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            description = "";
        }

        this.trackInfoShoutcast = description;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then does the dialog work in a posted task on the
     * main thread: remove the progress dialog, fill the fields, reset the scroll and show dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedItem resolvedItem) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio374078.this.removeDialog(3);
                    Audio374078.this.setStreamTrackInfo(item, resolvedItem);
                    Audio374078.this.trackInfoScrollY = 0;
                    Audio374078.this.showingTrackInfo = true;
                    Audio374078.this.showDialog(2);
                    Audio374078.this.isNewMetadata(item.uri);
                }
            });
        }

    }

    /**
     * Moves the local cursor, then starts the service only when the adapter has an item at that
     * index and the service is present. titleView is set to null so updateControls looks it up
     * again and shows the new title.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            // If the connection has not arrived yet, the play intent is also used to bind;
            // otherwise the controls are refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateControls();
            }

        }
    }

    /**
     * True only when both sides exist and the service holds the same playlist, which every
     * service-facing control checks first.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            isPlayingThisPlaylist = true;
        }

        return isPlayingThisPlaylist;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. Every other mode resets the
     * shuffle icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch(mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's copy is
     * reshuffled only when there is no local playlist or its order differs from the local one. The
     * mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist nowPlayingPlaylist = null;
        if (this.audioService != null) {
            nowPlayingPlaylist = this.audioService.getPlaylist();
        }

        if (nowPlayingPlaylist != null) {
            nowPlayingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !nowPlayingPlaylist.hasSameOrder(this.playlist) : true)) {
                nowPlayingPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Active modes use the accent tint and OFF uses the
     * inactive color. In the ALL_TRACKS case the second setColorFilter replaces the first, so the
     * accent tint is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch(mode) {
                case OFF:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Updates the service and the local playlist, refreshes the indicator and stores the mode
     * under "REPEAT_MODE", where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Empty messages are skipped; otherwise the single reused toast gets the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout amgAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, amgAdLayout);
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than the given age.
     * The outcome comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistManagerIntent = new Intent("com.example.player.Audio374078.PlaylistManager.action.LOAD", null, this, Audio374078_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374078_playlist.json");
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(playlistManagerIntent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request
     * starts, so the manager has it when the service runs.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.example.player.Audio374078.PlaylistManager.action.SAVE", null, this, Audio374078_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374078_playlist.json");
        Audio374078_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(playlistManagerIntent);
    }

    /**
     * Parks a seed playlist with the id and current modes but no tracks, then asks the manager to
     * expand it from the track resource arrays, save it afterwards, and report PLAYLIST_EXPANDED.
     * The spinner runs until then.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.example.player.Audio374078.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio374078_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio374078/playlist_842156_702461_374078";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio374078_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374078_track_files);
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374078_track_titles);
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374078_track_descriptions);
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374078_track_types);
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374078_playlist.json");
        playlistManagerIntent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistManagerIntent);
        this.startRefreshProgress();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. The saved scroll
     * position is then restored, followed by auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio374078);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean isAlreadyPlaying;
            if (this.autoPlayTrack >= 0) {
                isAlreadyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The intent's track is played only when the service is stopped, or paused on a
                // different playlist. For example, a service playing another playlist is neither,
                // so nothing starts, but the request is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isAlreadyPlaying) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do.
                if (!this.pendingAutoPlay) {
                    return;
                }

                isAlreadyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isAlreadyPlaying) {
                    this.playTrackAt(0);
                }
            }

            this.pendingAutoPlay = false;
        }

    }

    /**
     * False for a null URI or for the URI that last failed, so neither is fetched again.
     */
    private boolean isNewMetadata(String mediaUrl) {
        return mediaUrl != null && !mediaUrl.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound and the file it maps the name to exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Positions and durations are in milliseconds; TimeFormatter turns them into labels such as
     * "0:00".
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    // Aligns a freshly loaded playlist with the one the service is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist nowPlayingPlaylist = this.audioService.getPlaylist();
            if (nowPlayingPlaylist != null) {
                Playlist.checkState();
                // When the service holds exactly the activity's old instance, its index is kept as
                // it is. Otherwise the service's playlist must be the same playlist, or the method
                // returns without handing anything over.
                if (!nowPlayingPlaylist.isSameInstance(this.playlist)) {
                    if (!nowPlayingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = nowPlayingPlaylist.getCurrentIndex();
                    // The service's current index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the new playlist is searched by item,
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(nowPlayingPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves that
                    // playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = this.audioService.getState();
            }
            // Reached when the service had no playlist or held the same one, and it now plays from
            // the new instance.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    // Sound types: 1 ringtone, 2 notification, 4 alarm.
    private void setAsSound(int position, int soundType) {
        // The file is written to external storage, so nothing is sent unless storage is mounted.
        // Live streams are refused, and a ringtone needs a phone radio. SetRingtoneService
        // receives the item, the playlist folder and the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!this.hasCellRadio() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        int nameResId;
        // Maps 1, 2 and 4 to their display names; any other value throws IllegalArgumentException.
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return this.getString(nameResId);
    }

    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-private file that holds the scroll position.
        return this.getSharedPreferences("com.example.player.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is written only by setRepeatMode, so valueOf finds it, and the default
        // is OFF. The fallback to the playlist, then the service, then OFF applies only when no
        // preferences object is returned.
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key, with SEQUENTIAL as the
        // default.
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Views are looked up on first use so these setters work before and after onStop clears the
     * cached fields.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists yet, so the text is still saved and
        // compared later.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * When the service plays this playlist, the seek bar gets the duration and position, the times
     * and title are refreshed, and progress updates start if it is playing. Otherwise every
     * control is reset to the idle state with the no_track title.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view has been found yet, no text is
                    // set, or the placeholder is showing, so an error or custom message stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. A drag while another playlist plays moves the
                        // label but not the service.
                        if (fromUser && Audio374078.this.audioService != null) {
                            if (Audio374078.this.isPlayingThisPlaylist()) {
                                Audio374078.this.audioService.seekTo(progress);
                            }
                            Audio374078.this.setCurrentTimeText(Audio374078.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // The list is redrawn so no row stays marked as playing.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // The blinker is stopped only when the label exists. The label is made visible again so it
        // does not stay hidden in the middle of a blink.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Clears the seek bar and time label without touching the total time or the title.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, align it with the service and redraw. NOT_LOADED starts an expand,
     * and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus newStatus;
            Playlist.ShuffleMode mode;
            Playlist.RepeatMode repeatMode;
            boolean playThis;
            if ("com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the activity's previous one, so the new instance takes over playback.
                playThis = Audio374078.this.audioService != null && (Audio374078.this.audioService.getPlaylist() == null || Audio374078.this.audioService.getPlaylist().isSamePlaylist(Audio374078.this.playlist));
                repeatMode = Audio374078.this.getRepeatMode();
                mode = Audio374078.this.getShuffleMode();
                Playlist loadedPlaylist = Audio374078_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio374078.this.playlist = loadedPlaylist;
                    Audio374078.this.playlist.repeatMode = repeatMode;
                    Audio374078.this.playlist.shuffleMode = mode;
                    Audio374078.this.syncServicePlaylist(Audio374078.this.playlist);
                    Audio374078.this.refreshPlaylistView();
                    Audio374078.this.updateModeIndicators();
                    // A loaded playlist is saved again; the expand path does not save here because
                    // its request already asked the manager to save after expanding.
                    Audio374078.this.savePlaylist();
                    if (playThis) {
                        Audio374078.this.audioService.setPlaylist(Audio374078.this.playlist);
                        Audio374078.this.audioService.errorCount = 0;
                    }

                    Audio374078.this.updateControls();
                    if (Audio374078.this.audioService != null && Audio374078.this.isPlayingThisPlaylist()
                            && Audio374078.this.audioService.getState() == AudioService.State.Paused) {
                        Audio374078.this.startBlinking();
                    }
                }
            } else if ("com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio374078.this.expandPlaylist();
            } else if ("com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playThis = Audio374078.this.audioService != null && (Audio374078.this.audioService.getPlaylist() == null || Audio374078.this.audioService.getPlaylist().isSamePlaylist(Audio374078.this.playlist));
                repeatMode = Audio374078.this.getRepeatMode();
                mode = Audio374078.this.getShuffleMode();
                Playlist loadedPlaylist = Audio374078_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio374078.this.playlist = loadedPlaylist;
                    Audio374078.this.playlist.repeatMode = repeatMode;
                    Audio374078.this.playlist.shuffleMode = mode;
                    Audio374078.this.syncServicePlaylist(Audio374078.this.playlist);
                    Audio374078.this.refreshPlaylistView();
                    Audio374078.this.updateModeIndicators();
                    if (playThis) {
                        Audio374078.this.audioService.setPlaylist(Audio374078.this.playlist);
                        Audio374078.this.audioService.errorCount = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                Audio374078.this.stopRefreshProgress();
            } else if (!"com.example.player.Audio374078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.example.player.Audio374078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name it does not know.
                    newStatus = PlaylistStatus.valueOf(statusString);
                    switch(newStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            Audio374078.this.stopRefreshProgress();
                    }
                }
            }

        }
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.player.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service holds this
     * activity's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio374078.this.isPlayingThisPlaylist()) {
                if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.example.player.extra.STATE");
                    intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = null;
                    // valueOf throws when the state extra is missing or unknown.
                    AudioService.State state = AudioService.State.valueOf(stateText);
                    switch(state) {
                        // Playing runs a full refresh, which also restarts the progress updater.
                        // Paused starts the blink. Stopped resets the progress and blanks a real
                        // title. Preparing shows the service's title and the pause button with
                        // progress at zero.
                        case Playing:
                            Audio374078.this.updateControls();
                            Audio374078.this.updatePlayPauseButtons(true);
                            Audio374078.this.stopBlinking();
                            break;
                        case Paused:
                            Audio374078.this.updatePlayPauseButtons(false);
                            Audio374078.this.startBlinking();
                            break;
                        case Stopped:
                            Audio374078.this.resetProgress();
                            Audio374078.this.updatePlayPauseButtons(false);
                            Audio374078.this.stopBlinking();
                            if (Audio374078.this.statusText != null && !Audio374078.this.statusText.equals(Audio374078.this.getString(R.string.no_track))) {
                                Audio374078.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (Audio374078.this.audioService != null) {
                                Audio374078.this.setTrackTitle(Audio374078.this.audioService.getNowPlayingText());
                            }

                            Audio374078.this.updatePlayPauseButtons(true);
                            Audio374078.this.stopBlinking();
                            if (Audio374078.this.seekBar != null) {
                                Audio374078.this.seekBar.setProgress(0);
                            }

                            Audio374078.this.setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the row markers follow
                    // playback.
                    adapter = Audio374078.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                    // A seek reported by the service moves the bar and label to the given
                    // millisecond position.
                    if (Audio374078.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                        Audio374078.this.seekBar.setProgress(seekPosition);
                        Audio374078.this.setCurrentTimeText(Audio374078.formatTime(seekPosition));
                    }
                } else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // a real title is blanked instead of being replaced.
                    String nowPlayingText = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio374078.this.audioService != null && Audio374078.this.audioService.getState() == AudioService.State.Stopped && Audio374078.this.statusText != null && !Audio374078.this.statusText.equals(Audio374078.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio374078.this.getString(R.string.no_track);
                    }

                    Audio374078.this.setTrackTitle(nowPlayingText);
                } else if (!"com.example.player.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.example.player.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio374078.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }

        }
    }

    // Reconciles the cache service's per-track state with files on disk and the player state.
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads this activity's playlist and
         * services through it.
         */
        Audio374078 activity;

        /**
         * Walks the playlist and fixes cache entries. A downloaded flag survives only when
         * keep-files is on and the file exists. Queued items download when auto-download is on.
         * Stale PLAYING or STREAMING marks become STOPPED, and the track actually playing gets
         * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doRefresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepFiles = SettingsHelper.isKeepFilesEnabled();
                boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingAudio = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();

                    // isCancelled is checked before every item, so the cancel from onStop ends the
                    // walk between items.
                    for(int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audio = this.activity.playlist.getItem(index);
                        if (audio != null) {
                            String uri = audio.uri;
                            boolean thisIsPlayingAudio = audio.matches(playingAudio);
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: with keep-files off, a downloaded item is marked
                                    // not downloaded even when its file is still on disk.
                                    if (!(keepFiles && this.activity.cachedFileExists(uri))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepFiles && this.activity.cachedFileExists(uri)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    doRefresh = true;
                                }

                                CacheItem.CacheStatus itemStatus = cacheItem.status;
                                if (autoDownload && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audio.isRemote() && !audio.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(audio.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !thisIsPlayingAudio)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    doRefresh = true;
                                }
                            }

                            // The playing item's status is set from the service last, overriding
                            // any STOPPED mark written earlier in this pass.
                            if (isPlaying && thisIsPlayingAudio) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    doRefresh = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are reconciled; play states are
                    // left as they are.
                    int size = this.activity.playlist.size();

                    for(int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audio = this.activity.playlist.getItem(index);
                        if (audio != null) {
                            String uri = audio.uri;
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepFiles && this.activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && this.activity.cachedFileExists(uri)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                doRefresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(doRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;
            if (!this.isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Receives the stream-metadata result; it holds the activity and item directly because the
     * class is static.
     */
    static final class StreamInfoCallback implements MetadataLoadTask.ItemCallback {
        final Audio374078 owner;
        final AudioItem item;

        StreamInfoCallback(Audio374078 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedItem resolvedItem) {
            owner.showTrackInfo(item, resolvedItem);
        }

        @Override
        public final void onFailed(String uri, int code) {
            // Without the stream's figures the dialog shows the item's own title and description.
            owner.showTrackInfo(item, ResolvedItem.empty());
            // Codes -1 and -3 record the URI in lastBadHtml so it is not fetched again; any other
            // failure code allows a retry.
            switch(code) {
            default:
                return;
            case -3: 
            case -1: 
                owner.lastBadHtml = uri;
                break;
            }
        }
    }

    /**
     * Receives tag info for non-stream tracks and fills the dialog fields. On error it posts a
     * toast instead.
     */
    static final class PlaylistItemGetInfoCallback implements TrackInfoCallback {
        final Audio374078 owner;
        final AudioItem item;

        PlaylistItemGetInfoCallback(Audio374078 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);

            owner.trackInfoTask = null;

            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;

            owner.pendingTrackItem = null;

            owner.showDialog(2);
        }

        @Override
        public final void onTrackInfoError() {
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
            // The error toast and dialog removal are posted to the main-thread handler.
            owner.uiHandler.post(new ShowTrackInfoError(owner));
        }
    }

    /**
     * Used when an asset cannot be opened: it shows dialog 2 with only the item's title and
     * description.
     */
    static final class ShowBasicTrackInfo implements Runnable {
        final Audio374078 owner;
        final AudioItem item;

        ShowBasicTrackInfo(Audio374078 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog and tells the user the info could not be loaded.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio374078 owner;

        ShowTrackInfoError(Audio374078 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
