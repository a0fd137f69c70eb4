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

public class Audio374103 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Resource id used to look up the app name for fallback share text; -1 means not yet read, and
     * onCreate fills it from AppInfo.getId.
     */
    int labelResId = -1;
    /**
     * Pending ringtone request kept across the write-settings screen, the permission dialog and
     * the permission result: 1 is ringtone, 2 notification sound, 3 alarm sound, and -1 means
     * nothing is pending. Each path that finishes or abandons the request sets it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for that request, also -1 when nothing is pending;
     * onRequestPermissionsResult and onActivityResult read it back.
     */
    private int permissionTrackIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and compared with the no_track placeholder.
     */
    private String statusText;
    private StreamType streamType = StreamType.STREAM;
    /**
     * Reused by showToast, so each new message updates this one toast instead of building another.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Tint for enabled controls; applyToolbarTheme replaces this starting value with a theme or
     * swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTheme sets it
     * from the theme's secondary color, or to activeColor when no toolbar theme is found.
     */
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect; decides whether playTrack
     * refreshes the UI directly or binds first.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Tracks the cache service binding so onStart binds it once and onStop unbinds it once.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These four flags gate both which context menu entries are added and whether a selected entry
     * acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is pinned to the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; the value before the flip picks the time view's visibility.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; used to move dialog changes
     * out of loader callbacks.
     */
    private final Handler mainHandler = new Handler();
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * When set and no autoPlayTrack is given, track 0 is started once both the playlist and the
     * service are ready; onCreate clears it and every consumed auto-play clears it again.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The toolbar refresh item while it exists; null before the menu is built or when refresh is
     * removed, which makes startRefreshProgress defer.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu checks it, and
     * it is saved in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track arrays describe a playlist that the manager service must expand; only
     * expandable playlists are loaded, saved and re-read on restart through that service.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. Binding may finish before or after the playlist arrives,
     * so both this callback and refreshPlaylistView attempt the playlist hand-off and the
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio374103.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes seekbar, times, title and buttons from the now-known service state before
            // the playlist decision below.
            updateNowPlayingUi();

            // A track of this playlist that is already paused when the screen binds makes the time
            // display blink again.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Three outcomes: a service with no tracks adopts this screen's playlist; a service
            // holding the same playlist keeps it and this screen adopts the service's instance so
            // both share one index and state; a service holding any other playlist is left alone.
            if (Audio374103.this.playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio374103.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio374103.this.playlist.isSamePlaylist(playlist)) {
                    // The adapter is pointed at the service's instance too, so the rows reflect
                    // what the player is actually doing.
                    Audio374103.this.playlist = playlist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }

                // Auto-play runs here only after the playlist hand-off; an explicit index takes
                // precedence over the start-from-top flag, and both are cleared so it happens
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow stored preferences, because both getters read preferences before
            // the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio374103.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its shared file and merges this screen's own cache
            // file into it before the sync task reads entries; the task reads cacheService, so it
            // is created only after the field is set.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio374103_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio374103.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible (0) and invisible (4), so the position
     * blinks while paused; the state broadcasts start it and stopBlinkingText ends it.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? 0 : 4);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Polls the player once a second. It reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop, as does a missing service or seekbar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (Audio374103.this.seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the player has no position; the bar then receives -1 and the text
                    // falls back to "0:00".
                    if (position != -1) {
                        Audio374103.this.seekBar.setProgress(position);
                        Audio374103.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio374103.this.seekBar.setProgress(position);
                        Audio374103.this.setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        Audio374103.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Content of track info dialog 2. Loader callbacks fill it, onPrepareDialog reads it, and it
     * is saved and restored with the instance bundle so the dialog comes back after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view: reset to 0 for new info, captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as "GettingTrackInfo"
     * so a recreated screen starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running loader for pendingItem, cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    PendingTaskHandle pendingTask;
    /**
     * True while dialog 2 should be shown; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of a live stream whose metadata lookup failed with code -3 or -1; isNewTrackInfo
     * compares against it so that stream goes straight to basic info next time.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Returns "audio_event": the word lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, and the parentheses when all
     * three are empty, then appends the uri for remote items; with no title the bare uri is used.
     * For title "Song", no artist, album "Live" and year "1999" the text is "Song (Live, 1999)".
     * The result is always passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + audioItem.artist;
                        if (hasAlbum) {
                            title = title + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            title = title + ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        title = title + audioItem.album;
                        if (hasYear) {
                            title = title + ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        title = title + audioItem.year;
                    }
                    title = title + ")";
                }
                // Remote items also carry their uri, joined to the title by a single space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                trackDescription = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackDescription = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Storage-permission step of the ringtone chain, reached once writing system settings is
     * allowed. The pending request is stored first so the dialog, the permission callback and
     * onActivityResult can all read it.
     */
    private void handleStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // 0 is PERMISSION_GRANTED: request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the
        // work is done now, and nothing stays pending.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, 4);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Otherwise an explanation comes first: OK (-1) asks for the permission, while Cancel
            // (-2), any other button and back-dismissal drop the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case -2:
                            Audio374103.this.permissionRequestCode = -1;
                            Audio374103.this.permissionTrackIndex = -1;
                            return;
                        case -1:
                            // The request code is read back from the field set above.
                            ActivityCompat.requestPermissions(Audio374103.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                            return;
                        default:
                            Audio374103.this.permissionRequestCode = -1;
                            Audio374103.this.permissionTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio374103.this.permissionRequestCode = -1;
                    Audio374103.this.permissionTrackIndex = -1;
                }
            });

        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the age limit on
     * unchanged. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.example.player.Audio374103.PlaylistManager.action.LOAD", null, this, Audio374103_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374103_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from loader callbacks: clears the pending fetch, then on the main thread swaps
     * progress dialog 3 for info dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedItem resolvedItem) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio374103.this.removeDialog(3);
                    String shoutcastText;
                    // No metadata: only the item's title is shown and the server section stays
                    // empty, so onPrepareDialog hides it.
                    if (resolvedItem == null || resolvedItem == ResolvedItem.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a non-empty resolved title the dialog title becomes the item title,
                        // a blank line, then the resolved title; with separator "\n" that is
                        // "Radio\n\nSong" for item "Radio" and resolved "Song".
                        trackInfoTitle = resolvedItem.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + resolvedItem.getTitle() : audioItem.title;
                        // One line per server fact: online when serverStatus is non-zero, else
                        // offline, then current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = getString(resolvedItem.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(resolvedItem.currentListeners), Integer.valueOf(resolvedItem.uniqueListeners)) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(resolvedItem.peakListeners)) + lineSeparator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(resolvedItem.maxListeners)) + lineSeparator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(resolvedItem.bitrate));
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so those sections are hidden for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's, stores it under
     * "PLAYLIST_MODE", and shows a toast only for a non-empty message; the options menu passes
     * null to change it silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }

        // The service's playlist is shuffled separately unless it is the very instance already
        // shuffled above; with no local playlist it is always shuffled. The two share an instance
        // after onServiceConnected adopts the service's list.
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist2.isSameInstance(playlist) : true)) {
                playlist2.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit stores the value before returning, and getShuffleMode reads it back from
                // here.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on only recolors the current image with the active tint; the other modes reset the
     * drawable and use the inactive tint. The view is looked up on each call, so a layout without
     * it makes this do nothing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Repeat-one swaps in its own drawable; repeat-all uses the plain drawable with the active
     * tint; off and any other mode use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives repeat through its own setter rather than through a
     * playlist field; the mode is then saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument (-1 positive,
     * -2 negative); the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller says playing and the service's playlist is this
     * screen's; otherwise play is shown. One of the two is visible (0) and the other gone (8).
     * Both buttons are looked up once and cached.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed stream uri; a null uri gives
     * false.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastTrackInfoHtml);
    }

    /**
     * Used when the app cannot yet write system settings. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues the chain;
     * Cancel and back drop the pending request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio374103.this.permissionRequestCode = -1;
                        Audio374103.this.permissionTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio374103.this.permissionRequestCode = -1;
                        Audio374103.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio374103.this.permissionRequestCode = -1;
                Audio374103.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing; the toast is built once with empty text and short duration
     * (0), and afterwards only its text changes.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the two control tints and applies them. A color of -1 means take the primary color
     * of the theme named by the toolbar_theme attribute; if that attribute is missing, activeColor
     * keeps its previous value. The inactive tint starts equal to the active one and becomes the
     * theme's secondary color whenever that theme exists.
     */
    private void applyToolbarTheme(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeHelper.getPrimaryColor(ThemeHelper.obtainTheme(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeHelper.getSecondaryColor(ThemeHelper.obtainTheme(this, themeResId), this.activeColor);
        }

        ImageView imageView;
        // Transport buttons, title and times take the active tint; the shuffle and repeat
        // indicators start with the inactive one until their update methods recolor them by mode.
        ImageView imageView2 = (ImageView) findViewById(R.id.play);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtone type 1 a device with telephony; each failure shows a long toast (1). When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), 1).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), 1).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index: moves the playlist cursor, then sends the play action with
     * TRACK_INDEX to the service. The item is taken from the adapter, so with no adapter or no
     * item at that index nothing is sent; recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The failed-track count starts again at zero and no auto-play is left pending for
            // the chosen track.
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi take the title from the
            // service instead of keeping the old one.
            titleView = null;
            // When not yet bound, binding with the same play intent lets onServiceConnected do the
            // UI refresh once the connection arrives.
            if (serviceBound) {
                updateNowPlayingUi();
            } else {
                serviceBindRequested = true;
                bindService(intent, audioConnection, 1);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps ringtone types to label strings: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; the callers in this class pass only these
     * three.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * statusText is updated before the view check, so the text is kept for saving and comparison
     * even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. A playlist
     * carrying this screen's id, current modes and owner class, built here without adding tracks,
     * is registered with the manager first. SAVE_AFTER_EXPANDING makes the manager save the
     * result, and the refresh spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.player.Audio374103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio374103_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio374103/playlist_842156_702461_374103";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio374103_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374103_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374103_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374103_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374103_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374103_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, with this activity as click
     * and context menu listener, or swaps the playlist into the existing adapter; then scrolls to
     * the row saved under "listIndex".
     */
    private void refreshPlaylistView() {
        RecyclerView.Adapter adapter;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374103));
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Pending auto-play starts only when the service is stopped, or paused on a different
            // playlist; a running track, or a paused track of this playlist, is not interrupted.
            // Example: autoPlayTrack 3 while the service is paused on this playlist skips
            // playTrack but still resets autoPlayTrack to -1.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Shared preference file holding the shuffle and repeat modes, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.player.AudioActivity", 0);
    }

    /**
     * Stored mode first, defaulting to OFF when the key is absent; the playlist, service and OFF
     * fallbacks are reached only when getSharedPreferences returns null. The stored string must be
     * a RepeatMode name, since valueOf throws on anything else.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL; a stored value that
     * is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as "listIndex" for refreshPlaylistView, with -1 from the
     * layout manager stored as 0, and with a playlist also its state name and current index.
     * Nothing is saved without a layout manager.
     */
    private void savePlaybackPosition() {
        SharedPreferences.Editor edit;
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches it to the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; phone type 0 (PHONE_TYPE_NONE) marks
     * a device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Replaces the refresh action with a spinner; before the menu exists the request is remembered
     * and replayed in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh action and drops any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from service state. The seekbar is looked up on every call
     * because onStop clears the cached one.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another playlist, everything resets to idle:
            // disabled bar, 0:00 times, no_track title, blinking stopped, rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingText();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration, title and position are read only once the player is prepared; before that
            // the bar stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service when none is known yet or when the placeholder
                // is showing, so text set by a broadcast is not overwritten.
                if (titleView == null || statusText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00; otherwise TimeFormatter formats it.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Only user drags seek, and only when the service is playing this playlist;
                    // the time text follows the thumb either way.
                    if (z && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(i);
                        }
                        setCurrentTimeText(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist registered with setCurrentPlaylist, so registration comes
     * before the SAVE intent; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio374103.PlaylistManager.action.SAVE", null, this, Audio374103_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374103_playlist.json");
        Audio374103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends blinking and forces the time view visible so it cannot stay hidden after an off tick;
     * with no time view the helper is left running.
     */
    private void stopBlinkingText() {
        if (blinkHelper == null) {
            return;
        }
        if (currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(0);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // If the service already holds this screen's previous playlist (isSameInstance), its
                // current index is carried over as it stands. Otherwise the index is remapped only
                // when the service's list is the same playlist as the new one. A service playing
                // something else is left alone.
                Playlist.checkState();
                if (!current.isSameInstance(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri, and -1 is used without a current item. Example: the
                    // current item's uri sits at index 2 in the new list, so index 2 is chosen.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state so the rows show the same
                // status.
                newPlaylist.state = audioService.getState();
            }
            // With no playlist in the service the new one is handed over directly; the failure
            // count restarts at zero either way.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Row taps start that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String activityTitleForAnalytics = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for row i. Each entry's group id names the action and its item id
     * is the row index, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, then 11 to 19 for download and playback. Nothing is added
     * for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item, which also supplies the
                // header title.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
            contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
            contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
            contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, i, 0, R.string.audio_context_menu_rewind);
            contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374103_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the possible parent screens from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettingsAndSet.
     * If access is now granted and a request is pending, the chain moves on to the storage
     * permission step; otherwise the pending request is dropped. Every code is still passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    handleStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. A null view is ignored, and ids other than these controls do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String eventName;
            String activityTitleForAnalytics;
            Intent intent;
            switch (view.getId()) {
                case R.id.next:
                    // When the service plays this playlist it advances itself; otherwise only the
                    // local cursor moves, as a manual advance, and the rows are redrawn to show
                    // it.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    // Play hands this screen's playlist to the service and starts at its current
                    // index, or 0 without a playlist; PLAYER_TYPE 0 matches the value used when
                    // binding in onStart.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.example.player.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName = getEventName();
                        activityTitleForAnalytics = getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.prev:
                    // Previous mirrors next: the service steps back when it owns this playlist,
                    // otherwise the local cursor moves.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs the action chosen in the long-press menu built by onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id carries the action; see
        // onCreateContextMenu. An id of -1 means no track.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            AudioItem selectedItem;
            Intent intent;
            // A case that ends in break still reaches the return true after the switch; only
            // unknown groups reach the superclass.
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one chain: without write-settings
                    // access that is requested first, then the storage permission, and finally
                    // setRingtoneForItem does the work.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share sends the row's now-playing text as plain text, falling back to the
                    // listening_to text with the app name when that text is empty.
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                String text = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getName(this, labelResId)) : nowPlayingText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info: the row becomes the pending item and progress dialog 3 opens;
                    // onPrepareDialog then starts the loader that fits it.
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        // Download-and-play applies only to remote items that are not live
                        // streams.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // flags 0, getService would otherwise hand back an existing
                            // PendingIntent whose code and intent match.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent carries what the service needs to start this row
                            // after the download: index, player type, playlist id, the manager's
                            // action prefix, the title when present, and a PendingIntent that
                            // reloads the saved playlist.
                            Intent intent2 = new Intent("com.example.player.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.example.player.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent2.putExtra("com.example.player.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent2.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX", Audio374103_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent2.putExtra("com.example.player.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio374103_PlaylistManager.createLoadIntent(this, "Audio374103_playlist.json");
                            intent2.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }
                            // The bound cache service is called directly; without a binding the
                            // same request goes out as a started-service intent with the auto-play
                            // extras.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(intent);
                            }
                            String eventName2 = getEventName();
                            String activityTitleForAnalytics2 = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        // Download without playing follows the same bound-or-intent rule, again
                        // only for remote non-live items.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(selectedItem.uri);
                            } else {
                                intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (!(playlist == null || cacheService == null)) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Both play groups start the row through playTrack.
                case 15:
                    playTrack(itemId);
                    String eventName = getEventName();
                    String activityTitleForAnalytics = getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; otherwise nothing is sent.
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrent;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(itemId);
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrent;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(itemId);
                        } else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrent;
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(itemId);
                        } else {
                            isCurrent = false;
                        }
                        // Rewinding the current track seeks the player to 0 and clears its saved
                        // cache progress; for any other row only the saved progress is cleared,
                        // which needs the cache service. The rows are redrawn when either
                        // happened.
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete removes the row's cached download through the bound service or,
                    // without a binding, through a delete intent.
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(selectedItem.uri);
                            } else {
                                intent = new Intent(AudioCacheService.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Setup order: controls inflated and wired, list created, saved state restored, launch intent
     * read, the playlist obtained, and finally volume stream, ad, rotation and tints.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio374103_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated layout's own id in place.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control reports to onClick; each is optional in the layout.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content, so item changes need not relayout
        // the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = AppInfo.getId(this);
        }
        boolean gettingTrackInfo;
        // A saved bundle brings back the track info dialog state, the title text and the menu
        // flags.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastTrackInfoHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted; it counts as getting track info
            // for the load choice below.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The title is reapplied at once so it shows before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to start automatically, -1 when the launching intent asks for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, a broadcast will deliver the playlist; otherwise this
        // screen starts one of two paths.
        if (!Audio374103_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374103_track_types, R.array.Audio374103_track_files);
            // Expandable playlists are loaded from the saved JSON; when track info is showing or
            // being fetched the age limit is 0 instead of one day (86400000 ms).
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (showingTrackInfo || gettingTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio374103/playlist_842156_702461_374103";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio374103_track_files, R.array.Audio374103_track_titles, R.array.Audio374103_track_descriptions, R.array.Audio374103_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While loading, a fresh start still works out the expandable and refresh flags; after
            // recreation they came from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374103_track_types, R.array.Audio374103_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress restores the spinner.
            if (Audio374103_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarTheme to derive colors from the theme until the swatch callback
        // supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Two managed dialogs: 2 shows track info and 3 is the spinner shown while that info loads.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Closing by OK or back clears the flag so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the loader and removes the dialog, so the next request
                        // creates a fresh one and onPrepareDialog starts a new load.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * showShareAction pins share to the toolbar (2, always) with an icon; refresh stays only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refills the content ad slot once ads load late.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info loader and drops the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat choices need a playlist and report unhandled without one; any
     * item left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        String eventName;
        String activityTitleForAnalytics;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share prefers the service's now-playing text when a track is prepared, skipping
                // the no_track placeholder, and appends the uri of a remote current item; without
                // a prepared track it uses the playlist's current item; with no text at all it
                // falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                String text = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, labelResId)) : nowPlayingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Refresh saves the list position first so the rebuilt list scrolls back to it,
                // then expands the playlist again.
                savePlaybackPosition();
                expandPlaylist();
                eventName = getEventName();
                activityTitleForAnalytics = getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground and clears the retain
     * flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        TextView textView;
        switch (i) {
            case 2:
                // Each section, with its heading and divider, is hidden (8) when its text is empty
                // and shown (0) otherwise; the title instead falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View findViewById2 = trackInfoView.findViewById(R.id.artist_heading);
                    View findViewById3 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(0);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(0);
                        }
                    }
                    findViewById2 = trackInfoView.findViewById(R.id.album_heading);
                    findViewById3 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(0);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(0);
                        }
                    }
                    findViewById2 = trackInfoView.findViewById(R.id.year_heading);
                    findViewById3 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(0);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(0);
                        }
                    }
                    findViewById2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    findViewById3 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(0);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(0);
                        }
                    }
                    findViewById2 = trackInfoView.findViewById(R.id.description_heading);
                    findViewById3 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Description is the last section, so the early returns in this block skip
                    // nothing.
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                            return;
                        }
                        return;
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the pending layout, when the text has
                            // its height, so the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Dialog 3 starts the loader that fits the pending item.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams query stream metadata unless their uri is the one remembered as
                    // failed, which goes straight to the basic info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataLoadTask.ItemCallback metadataListener = new StreamInfoCallback(this, audioItem);
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataListener);
                            pendingTask = metadataLoadTask;
                            metadataLoadTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfo(audioItem, ResolvedItem.empty());
                        return;
                    }

                    pendingItem = audioItem;
                    TrackInfoCallback trackInfoListener = new PlaylistItemGetInfoCallback(this, audioItem);
                    // Bundled assets are read through a file descriptor at the playlist folder
                    // joined with the uri: folder "tracks" and uri "a.mp3" give "tracks/a.mp3",
                    // while a null or empty folder leaves "a.mp3".
                    if (audioItem.isAsset()) {
                        TrackInfoLoadTask trackInfoLoadTask = new TrackInfoLoadTask(trackInfoListener);
                        pendingTask = trackInfoLoadTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            trackInfoLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowBasicTrackInfo(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Any other item is looked up by uri through the cache loader.
                    CacheLoadTask remoteTrackInfoLoadTask = new CacheLoadTask(trackInfoListener);
                    pendingTask = remoteTrackInfoLoadTask;
                    remoteTrackInfoLoadTask.execute(new String[]{audioItem.uri});
                    return;
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio374103.this.removeDialog(3);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        int i;
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                findItem = subMenu.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                findItem = subMenu.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the requests sent by handleStoragePermissionAndSet and map to types 1,
     * 2 and 4 when the first result is 0 (granted). Pending state is cleared afterwards in every
     * case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneForItem(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneForItem(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneForItem(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning from the background re-reads the manager's last status:
     * EXPANDED expands again and SAVED reloads with the one-day limit; any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus readStatus = Audio374103_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the failed uri, dialog 2's content and scroll offset, the menu
     * flags and the title text; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is up; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View findViewById = trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reconnects each time the screen becomes visible; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // Binding with flag 1 (BIND_AUTO_CREATE) and the START action creates the service if
        // needed; the two flags stop a second bind while one is outstanding.
        if (!(serviceBound || serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        IntentFilter intentFilter;
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop unregisters and nulls it, so each start registers it once.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.player.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.player.Audio374103.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The service may not be connected yet, in which case this shows the idle state until
        // onServiceConnected refreshes it.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio374103_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * i is the swatch background for the control strip and is ignored when -1; i2 becomes the
     * active tint, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            swatchColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service's playlist is this
     * screen's; broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                int intExtra;
                if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                    action = intent.getStringExtra("com.example.player.extra.STATE");
                    intExtra = intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);
                    // The state extra must be an AudioService.State name, since valueOf throws
                    // otherwise.
                    switch (AudioService.State.valueOf(action)) {
                        // Preparing: the pause button appears, blinking stops and the position
                        // resets while the title is taken from the service.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            stopBlinkingText();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updateControlButtons(true);
                            stopBlinkingText();
                            break;
                        // Paused: the play button returns and the time starts blinking.
                        case Paused:
                            updateControlButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                                break;
                            }
                            break;
                        // Stopped: position and buttons reset; a real title is cleared to an empty
                        // string, while the no_track placeholder is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlButtons(false);
                            stopBlinkingText();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after any state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        intExtra = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra);
                        setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    action = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. While the service is stopped, new text
                    // replaces the placeholder, but a title already showing other text is cleared
                    // instead.
                    if (action == null || action.length() == 0) {
                        action = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null) {
                        if (statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(action);
                            return;
                        }
                        action = "";
                    }
                    setTrackTitle(action);
                } else if ("com.example.player.broadcast.ERROR".equals(action) && (action = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE")) != null) {
                    setTrackTitle(action);
                }
            }
        }
    }

    /**
     * Handles the manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the
     * delivered playlist, PLAYLIST_NOT_LOADED falls back to expanding from resources, and
     * PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: push when the service has no playlist
                // or holds this screen's previous one, never when it plays some other playlist.
                boolean pushToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio374103.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio374103_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio374103.this.playlist = playlist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back right away.
                    savePlaylist();
                    if (pushToService) {
                        audioService.setPlaylist(Audio374103.this.playlist);
                        audioService.errorCount = 0;
                    }
                    updateNowPlayingUi();
                    // A paused track of this playlist makes the time blink again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, without the extra save because the expand request
                // already asked the manager to save; the spinner stops afterwards.
                boolean pushToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio374103.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio374103_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio374103.this.playlist = playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (pushToService) {
                        audioService.setPlaylist(Audio374103.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.example.player.Audio374103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.example.player.Audio374103.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only an expansion error needs UI work, stopping the spinner; the status
                    // extra must be a PlaylistStatus name for valueOf.
                    String stringExtra = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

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
     * Reconciles the cache entry of each row with files on disk and with the player's state, off
     * the main thread; activity must be set before execute. It returns whether any entry changed,
     * which decides the redraw in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374103 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            String uri;
            if (activity.playlist != null && activity.cacheService != null) {
                // Settings are read once per run: keepFiles keeps downloaded files, autoDownload
                // requeues queued downloads.
                boolean keepFiles = SettingsHelper.isKeepFilesEnabled();
                boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, samePlaylist is false and the
                    // current-track branches below are skipped. The empty item only fills the
                    // variable in that case.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked between rows, so the cancel in onStop ends the loop
                    // at the next item.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry stays downloaded only when keepFiles is on,
                                // it has a file name and the file exists; otherwise it is marked
                                // not downloaded. With keepFiles off, every downloaded entry in
                                // the list is marked so.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries are requested again when auto-download is on, for
                                // remote non-live items only.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its status as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player binding only the file checks run; rows whose downloaded
                    // state matches their file are skipped, and each other cached row counts as a
                    // change.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only after a run that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes stream metadata results to showTrackInfo, which posts its dialog work to the main
     * thread.
     */
    static final class StreamInfoCallback implements MetadataLoadTask.ItemCallback {
        final Audio374103 owner;
        final AudioItem item;

        StreamInfoCallback(Audio374103 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedItem resolvedItem) {
            owner.showTrackInfo(item, resolvedItem);
        }

        @Override
        public final void onFailed(String uri, int code) {
            // Only codes -3 and -1 keep the uri, overwriting any earlier value; every other code
            // leaves it. Either way dialog 3 gives way to the basic info.
            switch(code) {
            default:
                break;
            case -3: 
            case -1: 
                owner.lastTrackInfoHtml = uri;
                break;
            }
            owner.showTrackInfo(item, ResolvedItem.empty());
        }
    }

    /**
     * Receives tag info for asset and cache lookups and swaps progress dialog 3 for dialog 2.
     */
    static final class PlaylistItemGetInfoCallback implements TrackInfoCallback {
        final Audio374103 owner;
        final AudioItem item;

        PlaylistItemGetInfoCallback(Audio374103 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);

            owner.pendingTask = null;

            owner.trackInfoTitle = this.item.title;

            // Without info the artist, album and year sections are emptied and so hidden.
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

            owner.pendingItem = null;


            owner.showDialog(2);
        }

        /**
         * Failure clears the pending fetch and posts the error toast to the main handler.
         */
        @Override
        public final void onTrackInfoError() {
            owner.pendingTask = null;
            owner.pendingItem = null;
            owner.mainHandler.post(new ShowTrackInfoError(owner));
        }
    }

    /**
     * Fallback shown when an asset cannot be opened: the item's title and description only, with
     * the other sections emptied.
     */
    static final class ShowBasicTrackInfo implements Runnable {

        final Audio374103 owner;
        final AudioItem item;

        ShowBasicTrackInfo(Audio374103 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            owner.pendingTask = null;
            owner.pendingItem = null;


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
     * Closes the spinner and reports that track info could not be obtained.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio374103 owner;

        ShowTrackInfoError(Audio374103 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
