/*
 * Plays one Playlist at a time on a single MediaPlayer, driven by action intents to onStartCommand
 * and by the player's callbacks. play chooses the track, and prepare builds a fresh player and
 * picks its source. onPrepared, onCompletion and onError then move the state on, each change
 * passing through setState. A play request for a playlist the service does not hold waits in
 * pendingPlaylistId until a manager's callback reaches the static instance through handOver. The
 * screens read everything else through the getters on the bound instance.
 */
package com.selreria.rivera;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist of the screen that bound it with one MediaPlayer. The screens bind it to read
 * its state and start it with the action intents below; every state change, the now-playing text
 * and errors go back to them as local broadcasts. All of it runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepare until onPrepared; only Playing and Paused count as prepared, so
     * only they report position and duration.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.example.player.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.player.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.player.audio.action.STOP";
    private static final String ACTION_NEXT = "com.example.player.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.example.player.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.example.player.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.player.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = "com.example.player.extra.PLAYER_TYPE";

    /**
     * Bound to the main looper, so handOver touches instance and the service's fields on the same
     * thread as everything else.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running service, for the managers' static callbacks. Set and read on the main thread.
     */
    private static AudioService instance;

    /**
     * Failed tracks in a row. The screens reset it before each play request.
     */
    public int errorCount;

    /**
     * Null until setPlaylist or handOver supplies one; each action and getter checks for that.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only when the track plays from its uri, not from an asset or a downloaded file.
     */
    private boolean streaming;
    /**
     * True while tracks follow each other on their own; then a failed track is skipped instead of
     * ending playback.
     */
    private boolean autoPlay;
    /**
     * A play request for a playlist this service does not hold, waiting for its manager to load it.
     */
    private String pendingPlaylistId;
    /**
     * Index handed to play once the pending playlist arrives; -1 means the first track of the play
     * order.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    //region Managers' callbacks (worker thread)

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist that was asked for is taken. Clearing pendingPlaylistId stops
                // a second hand-over of the same id from restarting playback.
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    //endregion

    //region Svc

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points at this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing and returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request without a playlist id, or with the held playlist's id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent after a download by a screen whose playlist is not here: its manager loads
                // the playlist and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        // When there is no load intent or it was cancelled, the request stays
                        // pending until some hand-over brings that id.
                        load.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing is allowed only from Playing, where a player always exists; a request made
            // while Preparing is dropped.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Cleared first, so no later error skips on to another track.
            autoPlay = false;
            releasePlayer();
            setState(State.Stopped);
        } else if (ACTION_NEXT.equals(action)) {
            // The new current item is prepared only when the playlist actually moved.
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    //endregion

    //region Playback

    /**
     * -1 starts at the first track of the play order. The paused track resumes instead of
     * starting again.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resetting to -1 and calling next lets the playlist choose its first track by its shuffle
        // mode; index then takes that choice.
        if (index == -1) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.Advance.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same paused item object resumes where it stopped instead of being prepared again
        // from the start.
        if (state == State.Paused && item == currentItem) {
            player.start();
            setState(State.Playing);
        } else {
            prepare(item);
        }
    }

    /**
     * Plays an asset from the playlist's asset folder, a downloaded track from its cached file, and
     * anything else from its uri.
     */
    private void prepare(AudioItem item) {
        // The old player is released first, so its late callbacks fail the mp == player checks.
        releasePlayer();
        // Set before the broadcasts, so getNowPlayingText already names the new track.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcast(new Intent("com.example.player.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.example.player.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            // Sources are tried in order: asset, then downloaded file, then the uri. For example,
            // folder "audio" with uri "a.mp3" opens the asset "audio/a.mp3".
            String downloadedPath = AudioCacheMap.getDownloadedPath(item.uri);
            streaming = false;
            if (item.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (downloadedPath != null) {
                player.setDataSource(downloadedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same path as a player error, so it counts toward
            // errorCount and may skip to the next track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp == player) {
            // Any track that prepares resets the run of failures.
            errorCount = 0;
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Set before advancing, so a next track that fails is skipped rather than ending playback.
        autoPlay = true;
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            autoPlay = false;
            releasePlayer();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it as well.
        errorCount++;
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent("com.example.player.broadcast.ERROR")
                .putExtra("com.example.player.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getNowPlayingText())));
        // Skipping is bounded by the playlist size. With three tracks that all fail, the first two
        // errors skip on and the third stops, because 3 < 3 is false.
        if (autoPlay && playlist != null && errorCount < playlist.size() && playlist.next(Playlist.Advance.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
        return true;
    }

    public void seekTo(int position) {
        // Seeks only on a prepared player, then tells the screens the new position.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent("com.example.player.broadcast.POSITION_CHANGED")
                    .putExtra("com.example.player.extra.SEEK_POSITION", position));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that isStreaming and any later release see no player.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so its holders see the same state as the service.
            playlist.state = newState;
        }
        broadcast(new Intent("com.example.player.broadcast.STATE_CHANGED")
                .putExtra("com.example.player.extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast from this service carries player type 0 and the default category.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region State

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        // streaming can stay true after a stop; the null player makes the answer false.
        return streaming && player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the track has no title.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * -1 when no track is prepared.
     */
    public int getPosition() {
        // Milliseconds as MediaPlayer reports them.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Modes are stored on the playlist. Without one the setter does nothing, and the
            // getters return OFF and SEQUENTIAL.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Exposed so the screens build their start intents with the same action strings that
     * onStartCommand checks.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    //endregion
}
