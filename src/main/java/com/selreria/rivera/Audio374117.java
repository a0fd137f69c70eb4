/*
 * Shows a list of audio tracks, drives a bound playback service from it, and mirrors that
 * service's state in a control bar with play, pause, seek, shuffle and repeat. The list is built
 * in onCreate straight from resource arrays, or loaded or expanded by the playlist-manager
 * service. The manager's answer comes back as a local broadcast that swaps in the shared playlist,
 * syncs it with the audio service and redraws the RecyclerView. Playback commands go out as
 * service intents, and state comes back through broadcasts plus a one-second polling runnable.
 * Services and receivers are bound in onStart and released in onStop, so service fields are only
 * live between those calls. Each row's context menu covers ringtone setting behind permission
 * prompts, sharing, cache downloads, per-track playback and an info dialog filled by background
 * loaders.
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
import android.media.AudioManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * context-menu listener, so row positions arrive here and index straight into playlist. Most
 * fields below are shared between lifecycle callbacks, service connections, broadcast receivers
 * and the dialog code, and several of them are reset to -1 or null to mean nothing is pending.
 */
public class Audio374117 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; its OK button and cancel clear it. It is saved
     * across recreation, and in onCreate a true value drops the playlist load age to zero.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again on every updateControls call and nulled in onStop, so position broadcasts
     * and the polling runnable do nothing until the next updateControls.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the track resources need expansion by the playlist manager; it gates the reload in
     * onRestart and the save in onStop, and it is saved in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0, consumed either by refreshList or by onServiceConnected,
     * whichever finds both a playlist and a service first.
     */
    private boolean autoPlayPending;
    /**
     * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
     * replays startRefreshAnimation once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;

    /**
     * The track-info dialog's contents. showTrackInfo and the loader callbacks write them before
     * showDialog(2), onPrepareDialog reads them, and the bundle carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 until onCreate fills it from AppInfo.getId.
     */
    int labelResId = -1;
    /**
     * Toolbar refresh item whose action view becomes a ProgressBar while a playlist is expanding;
     * null before the menu is built or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance, so both then share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Obtained through the binder's serviceRef in onServiceConnected and nulled only in onDestroy;
     * a disconnect clears serviceBound but keeps this reference.
     */
    private AudioService audioService;
    /**
     * Obtained from the cache service binder; the cache sync task and the download, cancel, rewind
     * and delete menu actions use it when set.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheListener;
    /**
     * Ringtone request parked while permission prompts or the system settings screen are open; -1
     * in both fields means nothing is pending, and each finished or cancelled attempt resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Item whose info is being loaded for dialog 3. It is saved as a parcelable, and after
     * recreation onCreate treats a restored value as an open info request.
     */
    AudioItem pendingItem;
    /**
     * Running info loader; the progress dialog's cancel and onDestroy cancel it, and the callbacks
     * clear it once they report.
     */
    PendingTaskHandle loadTask;
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of mode messages replaces the text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * These start at a fixed value that applyTheme overwrites once a toolbar theme or swatch
     * colour is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives. onStop unbinds when either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Background cache reconciliation started after the cache service connects; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Toggled by the blinker runnable to flash the current-time text while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the main thread's looper, where
     * the dialog and toast code expect to be.
     */
    private final Handler handler = new Handler();
    /**
     * URI of the last live stream whose metadata fetch failed with code -1 or -3. isNewBadHtml
     * compares against it to skip a repeat fetch. It is volatile so a write from any thread is
     * visible on the next read.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374117_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps the ringtone codes used by setRingtone to a label: 1 ringtone, 2 notification sound, 4
     * alarm sound. Any other value throws IllegalArgumentException, so callers must convert the
     * menu's code 3 to 4 first, as requestSetRingtone and onRequestPermissionsResult do.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Runs the checks in a fixed order (external storage mounted, playlist present, index valid,
     * not a live stream, telephony available for type 1) and shows a long toast naming the first
     * one that fails. Only when all pass does it start SetRingtoneService with the item, the
     * playlist folder and the type code.
     */
    private void setRingtone(int index, int type) {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED; any other storage state ends
        // here with the no-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams have no fixed file to copy, so every ringtone type is refused
                    // for them.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), 1).show();
                        return;
                    }
                    // Only the phone ringtone type needs telephony; notification and alarm sounds
                    // are still allowed on devices without it.
                    if (!isPhoneDevice() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The service receives the whole item plus the folder, so it can locate the
                    // audio without reading this activity's playlist.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), 1).show();
    }

    /**
     * Records the request in pendingType and pendingIndex, then checks the storage write
     * permission; 0 is PackageManager.PERMISSION_GRANTED. If it is missing, the request either
     * shows a rationale dialog or goes straight to the system prompt, and
     * onRequestPermissionsResult finishes the job. If it is granted, the ringtone is set at once.
     */
    private void requestSetRingtone(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog asks first. Its OK button starts the system prompt and any
            // other outcome clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals the type passed in, so the request code
                                // tells onRequestPermissionsResult which kind of sound was wanted.
                                ActivityCompat.requestPermissions(Audio374117.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // The request code is the menu type (1, 2 or 3); onRequestPermissionsResult maps 3 to
            // alarm code 4.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu type 3 means alarm and becomes setRingtone code 4, the value getTypeName accepts;
        // types outside 1 to 3 do nothing.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
        }
        // Cleared on the granted path only; the prompt paths keep the values until their callbacks
        // clear them.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a silent no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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
     * statusText is updated even when the view cannot be found, so later no_track comparisons
     * still see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing unless both the blinker and the time view exist. It forces the time view
     * visible again, because a blink may have stopped on an invisible frame.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. With a title, a non-empty artist, album and year go in
     * parentheses, for example "Song", "Band", no album, "1999" gives "Song (Band, 1999)", and a
     * remote item then gets " " plus its URI. Without a title the URI alone is used. A null item
     * gives the listening_to string with empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText;
        nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                // nowPlayingText holds the album for the checks below and is reassigned to the
                // finished title afterwards.
                nowPlayingText = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = nowPlayingText != null && nowPlayingText.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators come only between present parts: album and year alone give "Song (LP,
                // 1999)", year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + nowPlayingText;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + nowPlayingText;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items carry their URI so the shared text points at the stream or file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, no older than maxAgeMillis. The
     * receiver registered in onStart handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer,
     * and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.player.Audio374117.PlaylistManager.action.LOAD", null, this, Audio374117_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374117_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying this activity's id, current shuffle and repeat modes and
     * owner class, places it in the manager's static slot, then asks the manager to expand it from
     * the four resource arrays and save the result. The toolbar spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.player.Audio374117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio374117_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio374117/playlist_842156_702461_374117";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The slot is filled before the intent is sent, and PlaylistManagerReceiver reads the same
        // slot back when the expansion is reported.
        Audio374117_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374117_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374117_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374117_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374117_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374117_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The current list goes into the static slot before the SAVE intent is sent, in the same
     * hand-off style as expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio374117.PlaylistManager.action.SAVE", null, this, Audio374117_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio374117_playlist.json");
        Audio374117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The file is keyed by a fixed name rather than by this class,
     * unlike the per-activity getPreferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.player.AudioActivity", 0);
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL. Enum.valueOf never returns null, so
     * the playlist, service and SEQUENTIAL fallbacks apply only when the preferences object is
     * null; a stored name that matches no constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE tints the current drawable with the active colour; every other mode resets the
     * shuffle drawable and tints it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playbackMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playbackMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, persists it, and
     * optionally shows a toast. After shuffling this list, the service list is shuffled only when
     * it does not already share this list's order, so a single shared instance is not shuffled
     * twice.
     */
    private void setPlaybackMode(Playlist.ShuffleMode playbackMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playbackMode;
            if (playbackMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = playbackMode;
            // When playlist is null there is nothing to compare with, so the service list is
            // shuffled on its own.
            if (playbackMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIcon(playbackMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                // commit() writes synchronously, so getPlaybackMode sees the new value straight
                // away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getPlaybackMode for the repeat mode, with OFF as the default and the same
     * valueOf behaviour on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint with different drawables; OFF and anything else
     * use the plain repeat drawable with the inactive tint. In the ALL_TRACKS case the second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeHelper.resolveColor(Audio374117.this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter while the local list's field is set directly;
     * the mode is then persisted and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, together with the
     * playlist's state name and current index. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, and that becomes 0. refreshList scrolls back to this row.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23 (M), changing system sounds needs the user-granted write-settings permission; on
     * older releases it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the request, then asks for confirmation. OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult resumes the parked request if
     * permission now exists; Cancel or dismissal clears it.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons, so each caller tells them apart by the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
    }

    /**
     * getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * a phone, so only a device that reports no radio is refused.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * True only when the service is bound and is playing this activity's list, as judged by
     * Playlist.isSamePlaylist; most control paths use it to ignore another list's playback.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needsSetActionView;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            needsSetActionView = false;
        } else {
            needsSetActionView = true;
        }
        startProgressWhenReady = needsSetActionView;
    }

    /**
     * Clears the pending flag as well, so a menu built later does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
     * keeps its adapter across reloads. It then scrolls to the row stored by saveListIndex,
     * defaulting to 0, and finally runs the pending auto-play described below.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374117);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // One-shot auto-play. An AutoPlayTrack from the launching intent wins over
        // autoPlayPending. The track starts only when the service is stopped, or paused on a
        // different playlist, so a pause on this same list is not overridden. Both flags are
        // cleared whether or not a track started. Without a bound service, the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean resume = false;
            if (autoPlayTrack >= 0) {
                resume = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !resume)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                resume = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !resume)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows pause and hides play only when playback is running on this activity's list; otherwise
     * play is shown and pause hidden.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean isActive = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the control bar when no service is bound or another list is active. Otherwise it
     * fills in the title, position and duration, starts the one-second progress poll while
     * playing, and attaches the seek listener. It runs from onStart, from service connection, from
     * playTrack, from the Playing broadcast and after a playlist load.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView must already exist, which holds after onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Before the player is prepared no duration is known, so the bar stays at 0 even
                // though seeking is enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or shows no_track, so a text
                    // set by a now-playing or error broadcast survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTimeStr = "0:00";
                    // A position of -1 means none is known and is shown as 0:00; otherwise, for
                    // example 83000 ms, the bar moves to 83000 and the label comes from
                    // TimeFormatter.format.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeStr);
                    int duration = audioService.getDuration();
                    String durationTimeStr = "0:00";
                    if (duration != -1) {
                        durationTimeStr = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationTimeStr);
                    if (audioService.isPlaying()) {
                        // Starts the polling loop, which keeps re-posting itself while the service
                        // reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call, so there is only ever one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false, so only drags
                        // reach seekTo and the polling updates do not loop back. A drag while
                        // another list plays still moves the label but not the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last one whose metadata fetch failed, so a
     * stream that just failed falls back to basic info without another fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks that the cache service's path for the name exists on disk; a missing service or an
     * empty or null name gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the info fields from the item and optional stream metadata and shows dialog 2,
     * clearing the loader and pending item first. The work is posted to the main-thread handler
     * and begins by removing progress dialog 3.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedItem resolvedItem) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    String newLine = System.getProperty("line.separator");
                    // A ResolvedItem that is the very instance returned by ResolvedItem.empty()
                    // counts as no metadata, which is how the failure callback asks for plain
                    // info.
                    if (resolvedItem != null && resolvedItem != ResolvedItem.empty()) {
                        // A non-empty resolved title is appended after two line breaks, for
                        // example "Station" then a blank line then "Current song"; an empty one
                        // leaves only the item title.
                        trackInfoTitle = (resolvedItem.getTitle().length() > 0) ? audioItem.title + newLine + newLine + resolvedItem.getTitle() : audioItem.title;
                        // Five lines of stream statistics; a nonzero serverStatus selects the
                        // online text, zero the offline text.
                        shoutcast = getString(resolvedItem.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, resolvedItem.currentListeners, resolvedItem.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, resolvedItem.peakListeners) + newLine + getString(R.string.metadata_max_listeners, resolvedItem.maxListeners) + newLine + getString(R.string.metadata_bitrate, resolvedItem.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams show no artist, album or year, so those sections are blank and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty messages; the single reused Toast keeps only the latest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selects the index in this list, checks the adapter has an item there, then hands the list to
     * the service with its error count reset and auto-play off and sends a play intent carrying
     * the index. If the service is not bound yet, that same intent is used to bind. recyclerView
     * must be set before this runs.
     */
    private void playTrack(int index) {
        AudioItem currentTrack = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentTrack = (AudioItem) adapter.getItem(index);
        }
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When unbound, onServiceConnected will refresh the controls; when bound, they are
            // refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Copies the loaded playlist into the audio service, keeping the track that is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activeList = audioService.getPlaylist();
            if (activeList != null) {
                Playlist.checkState();
                // When activeList isSameInstance as the current playlist, the index search is skipped and
                // only the player state is copied.
                if (!activeList.isSameInstance(playlist)) {
                    // When the service plays some other list, it is left untouched and the
                    // setPlaylist call below is skipped.
                    if (!activeList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index does not point at the item actually playing, the item
                    // is searched for in the new list, first as an item and then by URI. For
                    // example, after a reload moves the playing track from row 2 to row 5, row 5
                    // becomes current; with no current item, or no match, the index stays -1.
                    int currentIndex = activeList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(activeList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's state, so the play, pause and row
                // indicators stay correct after the swap.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Polls the service once a second and moves the seek bar and time label. It re-posts itself
     * only while playing, and stops for good once seekBar is null (set in onStop) or the service
     * reference is gone. A position of -1 shows 0:00.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs on a background thread and brings each playlist URI's cache record in line with the
     * files on disk and, when the service is bound, with what is playing now. It returns whether
     * any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (playlist != null && cacheService != null) {
                // With keep-files off, every downloaded record is cleared even if its file is
                // still on disk.
                boolean keepFiles = SettingsHelper.isKeepFilesEnabled();
                boolean autoDownload = SettingsHelper.isAutoDownloadEnabled();
                String filePath;
                if (audioService != null) {
                    boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list plays, AudioItem.empty() takes the current-item role, and
                    // nowPlaying is false so no row takes the playing-status branch below.
                    AudioItem currentItem = nowPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = playlist.size();
                    // Checking isCancelled on each pass lets the cancel(true) in onStop end the
                    // loop early.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            filePath = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (cacheService.isInCache(filePath)) {
                                CacheItem item = cacheService.getItem(filePath);
                                // A record flagged downloaded keeps the flag only when keep-files
                                // is on and the file exists; otherwise the flag is cleared.
                                if (item.downloaded) {
                                    if (!(keepFiles && cachedFileExists(filePath))) {
                                        cacheService.setDownloaded(filePath, false);
                                        dataChanged = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepFiles && cachedFileExists(filePath)) {
                                        cacheService.setDownloaded(filePath, true);
                                    } else {
                                        cacheService.setStatus(filePath, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheStatus status = item.status;
                                // With auto-download on, a queued remote, non-live item is asked
                                // for again; other statuses are not re-requested here.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!nowPlaying || !isCurrentItem) {
                                        cacheService.setStatus(filePath, CacheItem.CacheStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The playing row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // it unchanged through continue.
                            if (nowPlaying && isCurrentItem) {
                                CacheItem.CacheStatus playStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(filePath, playStatus);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded-flag rules run, with no
                    // playing-status updates.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            filePath = audioItem.uri;
                            if (cacheService.isInCache(filePath)) {
                                CacheItem cacheItem = cacheService.getItem(filePath);
                                if (cacheItem.downloaded) {
                                    if (keepFiles && cachedFileExists(filePath)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(filePath, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && cachedFileExists(filePath)) {
                                        cacheService.setDownloaded(filePath, true);
                                    } else {
                                        cacheService.setStatus(filePath, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skips the redraw when cancelled, when nothing changed, or when there is no RecyclerView.
         */
        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            if (isCancelled() || !dataChanged || recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect, reads the service through the binder, refreshes the controls, and starts the
     * pause blink if this list is paused. It then reconciles playlists: when the service holds a
     * non-empty list that is the same playlist, this activity adopts that instance; otherwise the
     * service receives this activity's list. Any auto-play request follows, and the mode icons are
     * redrawn from preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.State.Paused && blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Sharing the service's instance keeps current index and state identical
                        // on both sides without copying.
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced by this activity's list, with
                    // auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshList, this path starts the requested track without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getPlaybackMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Sets the cache's current file, merges this activity's cache data into it, and only then
     * starts the sync task, so the task sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio374117_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. stopBlink makes it
     * visible again when playback resumes or stops.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles playback broadcasts only while this activity's list is the active one, so events
     * about another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.player.extra.STATE");
                intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State constant; a null state makes
                // valueOf throw NullPointerException and an unknown name throws
                // IllegalArgumentException.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button early and resets the position display while
                    // the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        // Stopped clears the title, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    // Paused swaps back to the play button and starts flashing the time.
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving while the service is stopped and
                // the title is not no_track is blanked, which keeps the title cleared after a
                // stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.player.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.player.broadcast.ERROR".equals(action)) {
                // Errors take over the title line; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.player.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded list replaces the current one and
     * gets the saved modes before being synced with the service, redrawn and, for a load, saved. A
     * not-loaded answer leads to an expansion, and errors only matter for the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old list before the swap: false with no service or when the
                // service plays a different list, true when the service has no list or the same
                // one.
                boolean autoPlay = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
                // The saved modes are read before the swap so the stored preferences override
                // whatever the loaded list carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaybackMode = getPlaybackMode();
                Playlist pendingPlaylist = Audio374117_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaybackMode;
                    // Sync has to come before refreshList, because refreshList may start auto-play
                    // through the service.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the list back with the modes just applied.
                    savePlaylist();

                    // When the service had no list or this same list, it now gets the new instance
                    // even if syncServicePlaylist found nothing to copy.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.State.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the manager rebuilds it from the resource arrays.
                expandPlaylist();
            } else if ("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaybackMode = getPlaybackMode();
                Playlist expandedPlaylist = Audio374117_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaybackMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.player.Audio374117.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion error
                // stops the spinner, and load and save errors change nothing here.
                String playlistStatus = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls into their stub, wires the control buttons to onClick, sets up
     * the list, and restores saved dialog and title state. It then obtains a playlist in one of
     * three ways: ask the manager to load one, build one straight from resources, or wait for a
     * load already running. Binding and receivers wait until onStart, so manager answers arrive
     * after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio374117_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton playbackMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playbackMode != null) {
            playbackMode.setOnClickListener(this);
        }
        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView can skip relayout on item
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelResId == -1) {
            labelResId = AppInfo.getId(this);
        }
        boolean needsTrackInfo = false;
        // A showing dialog, or a pending info load restored as a parcelable, marks that track info
        // is wanted again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needsTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needsTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a value of 0 or more is played once the list and
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load or expansion already running, for example across a rotation, is not started
        // twice.
        if (!Audio374117_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374117_track_types, R.array.Audio374117_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; when track info is wanted the age limit drops to 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || needsTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays with the saved modes, and refreshList runs at once; any auto-play then
                // waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio374117/playlist_842156_702461_374117";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Audio374117_track_files, R.array.Audio374117_track_titles, R.array.Audio374117_track_descriptions, R.array.Audio374117_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getPlaybackMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated activity already restored
            // them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio374117_track_types, R.array.Audio374117_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio374117_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme derive its colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * A color of -1 takes the contrast color of the toolbar theme. Shuffle and repeat
     * icons use a tint of the active color. When no toolbar theme resolves, the earlier colors
     * stay.
     */
    private void applyTheme(int color) {
        int attrColor;
        if (color == -1) {
            int toolbarThemeRes = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                attrColor = ThemeHelper.getPrimaryColor(ThemeHelper.obtainTheme(this, toolbarThemeRes));
                activeColor = attrColor;
            }
        } else {
            activeColor = color;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour when a toolbar theme is found.
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeHelper.getSecondaryColor(ThemeHelper.obtainTheme(this, toolbarThemeRes), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Places the content ad again once the delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Coming back to the activity re-expands the list when the manager last reported EXPANDED, or
     * reloads a saved list younger than 24 hours when it reported SAVED; other statuses and
     * non-expandable lists are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio374117_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Writes every field that onCreate reads back, under the same keys. The info dialog's scroll
     * offset is taken from the live view only while the dialog shows and the view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the visible row, playlist state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio and cache services, registers the three broadcast receivers with the local
     * broadcast manager, and refreshes the controls. Each step is guarded by its field, so a
     * repeated onStart binds and registers nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // bindRequested stops a second bind when playTrack already started one and the connection
        // has not arrived yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent names AudioService and player type 0, the same player type the play
            // intents carry.
            Intent intent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.player.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.player.Audio374117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.player.Audio374117.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync, unbinds both services, unregisters receivers and drops cached views. The flags
     * reset here let the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio374117_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // With seekBar null, the polling runnable stops at its next tick.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 leaves the control-bar colour unchanged; the text colour always goes to
     * applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgColor, int textColor) {
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Request 50 is the write-settings page opened by requestWriteSettings; the parked ringtone
     * request resumes only if permission now exists and both pending values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu type from requestSetRingtone; 3 becomes alarm code 4 as there.
     * A result counts as granted when its first entry is 0, PackageManager.PERMISSION_GRANTED. The
     * pending values are cleared afterwards whatever the outcome, including for codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Keeps the share item as a toolbar icon or removes it, and keeps the refresh item only when
     * refresh is needed, replaying a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int menuId = R.menu.audio_list_options_menu;
        menuInflater.inflate(menuId, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the menu follows changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode playbackMode;
        MenuItem menuItem;
        int menuItemId;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                playbackMode = getPlaybackMode();
                if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions; anything left unhandled falls through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved first so the list returns to the same place after the
                // expanded list replaces it.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String playingStatus = "";
                String nowPlaying = "";
                // With a prepared player, the share text is the service's now-playing text,
                // followed by the URI when the current item is remote; for example "Listening to
                // Song" then a space and the stream URI. A no_track text adds no listening prefix.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        playingStatus = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    String uri = "";
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playingStatus.length() > 0) {
                            uri = playingStatus + " ";
                        }
                        playingStatus = uri + currentItem.uri;
                    }
                } else {
                    // Without a prepared player, the list's current item is formatted with
                    // getNowPlayingText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        playingStatus = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                nowPlaying = playingStatus;
                // With nothing to describe, the text names the app through labelResId.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, labelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // the item after the mode changes.
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * onCreateContextMenu stores the row position as the item id and the action as the group id,
     * so position is a playlist index and groupId picks the action; -1 ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the row as pendingItem and opens progress dialog 3, and onPrepareDialog
        // starts the loader for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 are ringtone, notification and alarm. Write-settings permission is checked
        // before the storage permission handled in requestSetRingtone.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            // Share sends the formatted item text, or a toast explains why nothing was sent.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, labelResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            // Download and play applies only to remote items that are not live streams. It builds
            // a play intent for this row and playlist and wraps it, together with a playlist-load
            // intent, in PendingIntents with fresh request codes from IdGenerator so an earlier
            // pending intent is not reused. The cache service, or a download intent when it is
            // unbound, fires it after the download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int pendingRequestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.example.player.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.player.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.example.player.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX", Audio374117_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.player.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio374117_PlaylistManager.createLoadIntent(this, "Audio374117_playlist.json");
                        int pendingPlaylistRequestCode = IdGenerator.next();
                        // Flags 0 with a new request code yields a distinct PendingIntent per
                        // download.
                        PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, pendingPlaylistRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);
                        // A null PendingIntent ends with the service error toast and nothing is
                        // downloaded.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download only, with the same remote and non-live rule; EXTRA_AUTOPLAY false keeps
            // playback from starting afterwards.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this falls through to the final
            // return.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both group ids play the row; onCreateContextMenu adds 14.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only on the row that is current in the list the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentlyPlaying) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentlyPlaying) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Rewind seeks to 0 and resets the stored progress when the row is playing; for any
            // other row it resets the stored progress only, which needs the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentlyPlaying) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete uses the bound cache service or, when it is unbound, a delete intent to the
            // cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Groups that break without acting, for example a disabled ringtone option, still report
        // the item as handled.
        return true;
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info view with an OK button, 3 an
     * indeterminate progress dialog. The activity keeps a created dialog until removeDialog, which
     * is why the loader paths call removeDialog(3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the loader and discards the
                        // request; with no loader running, the dialog just closes.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the view from the info fields and hides each section whose value is
     * empty. For dialog 3, starts the loader that matches pendingItem: stream metadata for live
     * items, file tags for assets, the cache loader for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView controlView;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                controlView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (controlView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    controlView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View topLine = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                controlView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasValue) {
                    if (topLine != null) {
                        topLine.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (controlView != null) {
                        controlView.setText(trackInfoArtist);
                        controlView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (topLine != null) {
                        topLine.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (controlView != null) {
                        controlView.setVisibility(View.GONE);
                    }
                }
                topLine = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                controlView = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasValue) {
                    if (topLine != null) {
                        topLine.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (controlView != null) {
                        controlView.setText(trackInfoAlbum);
                        controlView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (topLine != null) {
                        topLine.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (controlView != null) {
                        controlView.setVisibility(View.GONE);
                    }
                }
                topLine = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                controlView = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasValue = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasValue) {
                    if (topLine != null) {
                        topLine.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (controlView != null) {
                        controlView.setText(trackInfoYear);
                        controlView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (topLine != null) {
                        topLine.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (controlView != null) {
                        controlView.setVisibility(View.GONE);
                    }
                }
                topLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                controlView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasValue = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasValue) {
                    if (topLine != null) {
                        topLine.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (controlView != null) {
                        controlView.setText(trackInfoShoutcast);
                        controlView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (topLine != null) {
                        topLine.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (controlView != null) {
                        controlView.setVisibility(View.GONE);
                    }
                }
                topLine = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                controlView = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasValue = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasValue) {
                    if (topLine != null) {
                        topLine.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (controlView != null) {
                        controlView.setText(trackInfoDescription);
                        controlView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView2 != null) {
                            // The scroll is posted so it runs after the view has laid out;
                            // scrolling now would clamp to a still-empty view.
                            scrollView2.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (topLine != null) {
                        topLine.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (controlView != null) {
                        controlView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Read once into a local, because the callbacks clear the field.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed skips the network and shows plain info at
                    // once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoCallback infoCallback = new StreamInfoCallback(this, item);
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(infoCallback);
                        loadTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ResolvedItem.empty());
                    }
                } else {
                    pendingItem = item;
                    final PlaylistItemGetInfoCallback infoCallback = new PlaylistItemGetInfoCallback(this, item);
                    if (item.isAsset()) {
                        TrackInfoLoadTask trackInfoLoadTask = new TrackInfoLoadTask(infoCallback);
                        loadTask = trackInfoLoadTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder prefixes the asset name, for example folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // leaves the name as is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            trackInfoLoadTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        CacheLoadTask cacheLoadTask = new CacheLoadTask(infoCallback);
                        loadTask = cacheLoadTask;
                        cacheLoadTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Cancels any info loader so no callback reaches this activity after destruction.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Routes the control-bar buttons. Play hands the list to the service first so it plays from
     * this list, at the current index or 0 when there is no playlist. Previous and next go to the
     * service only while this list is active, and otherwise move the selection locally and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.player.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row position as every item's id and the action as the group id,
     * matching onContextItemSelected. The ringtone entry also needs telephony, while the transport
     * and cache entries are added for every valid row.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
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

    /**
     * Receives the stream-metadata result for one item and passes it to showTrackInfo, which posts
     * the dialog work to the main-thread handler.
     */
    static final class StreamInfoCallback implements MetadataLoadTask.ItemCallback {
        final Audio374117 outer;

        final AudioItem item;

        StreamInfoCallback(final Audio374117 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResolved(final ResolvedItem item) {
            this.outer.showTrackInfo(this.item, item);
        }

        /**
         * Codes -1 and -3 record the path as the last failed stream, so the next info request for
         * it skips the fetch.
         */
        @Override
        public final void onFailed(final String path, final int result) {
            switch (result) {
                case -3:
                case -1:
                    this.outer.lastBadHtml = path;
                    break;
                default:
            }
            // The fetch failed, so the info shows without stream metadata.
            this.outer.showTrackInfo(this.item, ResolvedItem.empty());
        }
    }

    /**
     * Receives file-tag results for one item and fills the info fields directly before showing
     * dialog 2; a null result leaves the artist, album and year blank.
     */
    static final class PlaylistItemGetInfoCallback implements TrackInfoCallback {
        final Audio374117 outer;

        final AudioItem item;

        PlaylistItemGetInfoCallback(final Audio374117 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            this.outer.removeDialog(3);
            this.outer.loadTask = null;

            this.outer.trackInfoTitle = this.item.title;
            if (info != null) {
                this.outer.trackInfoArtist = info.artist;
                this.outer.trackInfoAlbum = info.album;
                this.outer.trackInfoYear = info.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;

            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.pendingItem = null;
            this.outer.showDialog(2);
        }

        /**
         * The error path posts a runnable that removes the progress dialog and shows the failure
         * toast.
         */
        @Override
        public final void onTrackInfoError() {
            this.outer.loadTask = null;
            this.outer.pendingItem = null;
            this.outer.handler.post(new ShowTrackInfoError(this.outer));
        }
    }

    /**
     * Shows the item's own title and description with blank tag sections; used when an asset
     * cannot be opened.
     */
    static final class ShowBasicTrackInfo implements Runnable {
        final Audio374117 outer;

        final AudioItem item;

        ShowBasicTrackInfo(final Audio374117 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.loadTask = null;
            this.outer.pendingItem = null;
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;

            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows a long toast that track info could not be read.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio374117 outer;

        ShowTrackInfoError(final Audio374117 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
