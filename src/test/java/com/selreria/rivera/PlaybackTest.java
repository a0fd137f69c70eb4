/*
 * Drives the three screens in SCREENS as a user would: tapping rows through the screen's
 * ItemClickListener, clicking control views, and choosing option and context menu items. After
 * each step it checks both the shared AudioService (state, current item, position, repeat and
 * shuffle modes) and what the screen shows. Every action helper ends with host.pump(), and playFor
 * advances the main looper clock, so time-based checks depend on that order. Controllers opened
 * during a test are kept and torn down before the host is closed. Track titles and remote URIs are
 * derived from the screen name with its first five characters dropped.
 */
package com.selreria.rivera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback on each screen: a user taps rows, the control row and the menus; AudioService
 * plays with Robolectric's MediaPlayer, every medium lasting AndroidHost.DURATION_MILLIS (0:05).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The three screens under test; several tests pair each one with the next in this array,
     * wrapping at the end.
     */
    private static final String[] SCREENS = {"Audio374078", "Audio374103", "Audio374117"};
    /**
     * Length of every medium in ms, so playFor(END) runs a track exactly to its end.
     */
    private static final int END = AndroidHost.DURATION_MILLIS;

    private final AndroidHost host = new AndroidHost();
    /**
     * Every controller launch builds, including a second instance of the same screen, so tearDown
     * can pause, stop and destroy all of them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Each opened controller is torn down, in launch order, before host.close().
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private ActivityController<?> launch(String screen, Intent intent) throws Exception {
        // The class is set on the caller's intent and the Class is then read back from it, so
        // extras the caller added, such as AutoPlayTrack, reach the activity.
        intent.setClassName(host.app, "com.selreria.rivera." + screen);
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        // Pumped after setup, before the controller is returned, as every action helper here does.
        host.pump();
        return controller;
    }

    private Activity open(String screen) throws Exception {
        return (Activity) launch(screen, new Intent()).get();
    }

    /**
     * Launches with AutoPlayTrack=1. Audio374117's fixed playlist is there before the bind; its
     * autoplay guard is reached when its manager is still expanding as the screen opens and the
     * expand's result comes after the bind.
     */
    private ActivityController<?> launchWithAutoPlay(String name) throws Exception {
        // Only Audio374117 gets the extra steps; any other screen is launched with the extra and
        // nothing else.
        boolean fixed = name.equals("Audio374117");
        if (fixed) {
            host.app.getSharedPreferences("com.example.player.Audio374117.PlaylistManager", 0).edit()
                    .putString("STATUS", "EXPANDING").commit();
        }
        ActivityController<?> controller = launch(name, new Intent().putExtra("AutoPlayTrack", 1));
        if (fixed) {
            menu((Activity) controller.get(), R.id.refresh);
        }
        return controller;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private int playingRow() {
        // indexOf gives -1 when the current item is not in the service's playlist.
        return service().getPlaylist().indexOf(service().getCurrentItem());
    }

    private String playing() {
        // Reading title throws NullPointerException if the service has no current item, so call
        // this only while something is current.
        return service().getCurrentItem().title;
    }

    /**
     * Calls the activity's row callback directly, as a row tap would; the cast fails if the screen
     * does not implement PlaylistAdapter.ItemClickListener.
     */
    private void tap(Activity screen, int row) {
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(row);
        host.pump();
    }

    private void click(Activity screen, int id) {
        // performClick returns false when the view has no click listener, so a control without a
        // handler fails here instead of doing nothing.
        assertTrue(screen.findViewById(id).performClick());
        host.pump();
    }

    private void menu(Activity screen, int id) {
        // The fake item carries only the id, so the screen's handler is exercised on the item id
        // alone.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    /**
     * The row goes in as the item id and the group as the group id: context(screen, 4, 1) selects
     * item 1 of group 4.
     */
    private void context(Activity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.pump();
    }

    private void playFor(long millis) {
        // Advances the main looper clock by millis so delayed work such as time updates and a
        // track's end runs, then pumps so whatever that work set off also settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The row the list marks as current (bold title), -1 for none.
     */
    private static int highlighted(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        int current = -1;
        for (int row = 0; row < adapter.getItemCount(); row++) {
            // Every position is bound into a fresh holder, so the bold face comes from how the
            // adapter binds that row.
            PlaylistAdapter.RowHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, row);
            Typeface face = ((TextView) holder.itemView.findViewById(R.id.row_title)).getTypeface();
            // A null typeface means the default face, which counts as not bold.
            if (face != null && face.getStyle() == Typeface.BOLD) {
                // Fails if a second row is also bold, so at most one row is ever current.
                assertEquals(-1, current);
                current = row;
            }
        }
        return current;
    }

    /**
     * Positions move on a little with the clock while the app is pumped.
     */
    private static void assertNear(int expected, int actual) {
        // Passes for actual in expected to expected + 499: with expected 2000, 2000 and 2499 pass,
        // while 1999 and 2500 fail.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 500);
    }

    private static String title(String screen, int row) {
        // Rows 0 to 2 map to the three prefixes, e.g. Audio374078 row 1 gives "Remote Track
        // 374078"; a row above 2 throws ArrayIndexOutOfBoundsException.
        return new String[] {"Asset Tone ", "Remote Track ", "Live Stream "}[row] + screen.substring(5);
    }

    private static String remoteUri(String screen) {
        // For Audio374103 the file is named remote_374103.mp3.
        return "http://example.com/audio/remote_" + screen.substring(5) + ".mp3";
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            tap(screen, 0);
            assertEquals(AudioService.State.Playing, service().getState());
            assertEquals(title(name, 0), playing());
            assertEquals(title(name, 0), text(screen, R.id.track_title));
            // 0:05 is END, 5000 ms, shown as minutes and seconds.
            assertEquals("0:05", text(screen, R.id.time_total));
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(END, seekBar.getMax());
            assertTrue(shown(screen, R.id.pause));
            assertFalse(shown(screen, R.id.play));
            assertEquals(0, highlighted(screen));
            // After 2000 ms of clock the time reads 0:02 and the bar sits within 500 ms of 2000.
            playFor(2000);
            assertEquals("0:02", text(screen, R.id.time_current));
            assertNear(2000, seekBar.getProgress());
            // The service is shared by every screen, so each iteration stops it before the next
            // screen is opened.
            menu(screen, R.id.stop);
        }
    }

    @Test
    public void controlButtonsAndStopMenuActThroughTheServiceAndItsBroadcasts() throws Exception {
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the whole test; states is cleared at each screen's
        // start, so the final check sees that screen's broadcasts only.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.example.player.extra.STATE"));
            }
        }, filter);
        for (String name : SCREENS) {
            Activity screen = open(name);
            states.clear();
            click(screen, R.id.play);
            assertEquals(title(name, 0), playing());
            playFor(1000);
            click(screen, R.id.pause);
            assertEquals(AudioService.State.Paused, service().getState());
            assertTrue(shown(screen, R.id.play));
            assertFalse(shown(screen, R.id.pause));
            int position = service().getPosition();
            // While paused, time_current's visibility toggles every 500 ms: one step flips it, the
            // next flips it back, and the position does not move.
            boolean visible = shown(screen, R.id.time_current);
            playFor(500);
            assertNotEquals(visible, shown(screen, R.id.time_current));
            playFor(500);
            assertEquals(visible, shown(screen, R.id.time_current));
            assertEquals(position, service().getPosition());

            click(screen, R.id.play);
            assertEquals(AudioService.State.Playing, service().getState());
            assertEquals(title(name, 0), playing());
            // Resuming continues from the paused position, within the 500 ms tolerance.
            assertNear(position, service().getPosition());
            assertTrue(shown(screen, R.id.time_current));
            assertTrue(shown(screen, R.id.pause));

            click(screen, R.id.next);
            assertEquals(title(name, 1), playing());
            assertEquals(title(name, 1), text(screen, R.id.track_title));
            assertEquals(1, highlighted(screen));
            click(screen, R.id.prev);
            assertEquals(title(name, 0), playing());
            assertEquals(0, highlighted(screen));

            menu(screen, R.id.stop);
            assertEquals(AudioService.State.Stopped, service().getState());
            assertEquals("", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            assertTrue(shown(screen, R.id.play));
            // Trace: play from stopped gives Preparing and Playing, pause and resume give Paused
            // and Playing with no new prepare, next and prev each prepare again, and stop ends
            // with Stopped.
            assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                    "Preparing", "Playing", "Stopped"), states);
        }
    }

    @Test
    public void nextAndPreviousOnlyMoveTheHighlightWhileAnotherPlaylistPlays() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            // The other screen is the next one in SCREENS, wrapping: for i = 2 it is SCREENS[0].
            Activity other = open(SCREENS[(i + 1) % SCREENS.length]);
            tap(other, 0);
            AudioItem item = service().getCurrentItem();
            Activity screen = open(SCREENS[i]);
            // From no highlight, the first next lands on row 0 and the second on row 1; none of it
            // changes what the service plays.
            assertEquals(-1, highlighted(screen));
            click(screen, R.id.next);
            click(screen, R.id.next);
            assertEquals(1, highlighted(screen));
            click(screen, R.id.prev);
            assertEquals(0, highlighted(screen));
            assertEquals(item, service().getCurrentItem());
            assertEquals(AudioService.State.Playing, service().getState());
            assertEquals(0, highlighted(other));
            assertEquals("No track", text(screen, R.id.track_title));
            menu(other, R.id.stop);
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            tap(screen, 0);
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // Calls the listener as a user drag would, fromUser true, with progress 3000 ms.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
            host.pump();
            assertNear(3000, service().getPosition());
            assertEquals("0:03", text(screen, R.id.time_current));
            menu(screen, R.id.stop);
        }
    }

    private String stored(String key) {
        return host.app.getSharedPreferences("com.example.player.AudioActivity", 0).getString(key, null);
    }

    private static void assertMenuChecks(Activity screen, int shuffleId, int repeatId) {
        // Inflates the options menu into a fresh MenuBuilder and lets onPrepareOptionsMenu set the
        // check marks, as the framework does before showing it.
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleId).isChecked());
        assertTrue(menu.findItem(repeatId).isChecked());
    }

    private void assertModes(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Each mode is checked twice: as its enum name stored in preferences and as the service's
        // live value.
        assertEquals(repeat.name(), stored("REPEAT_MODE"));
        assertEquals(shuffle.name(), stored("PLAYLIST_MODE"));
        assertEquals(repeat, service().getRepeatMode());
        assertEquals(shuffle, service().getShuffleMode());
    }

    private void clickMode(Activity screen, int id, String toast, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        click(screen, id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertModes(repeat, shuffle);
    }

    @Test
    public void shuffleAndRepeatAreToastedStoredAppliedAndChecked() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            tap(screen, 0);
            menu(screen, R.id.repeat_mode_all);
            menu(screen, R.id.shuffle_mode_on);
            assertModes(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
            assertMenuChecks(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);

            // A second instance of the same screen must read the stored modes back into its menu.
            Activity reopened = open(name);
            assertMenuChecks(reopened, R.id.shuffle_mode_on, R.id.repeat_mode_all);
            tap(reopened, 0);
            // The repeat indicator cycles ALL_TRACKS, OFF, ONE_TRACK, ALL_TRACKS and shuffle
            // toggles; each click shows its toast and leaves the other mode as it was.
            clickMode(reopened, R.id.indicator_repeat, "Repeat is off", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
            clickMode(reopened, R.id.indicator_repeat, "Repeating the current song", Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE);
            clickMode(reopened, R.id.indicator_repeat, "Repeating all songs", Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
            clickMode(reopened, R.id.indicator_shuffle, "Shuffle is off", Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
            clickMode(reopened, R.id.indicator_shuffle, "Shuffle is on", Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
            menu(reopened, R.id.repeat_mode_single);
            menu(reopened, R.id.shuffle_mode_off);
            assertModes(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
            assertMenuChecks(reopened, R.id.shuffle_mode_off, R.id.repeat_mode_single);
            menu(reopened, R.id.repeat_mode_off);
            menu(reopened, R.id.stop);
        }
    }

    @Test
    public void atATracksEndTheServiceMovesOnByRepeatAndShuffle() throws Exception {
        // The checks below assume this screen's three rows, 0 to 2.
        Activity screen = open("Audio374117");
        // OFF: the next track, and after the last one nothing.
        tap(screen, 1);
        // Row 1 runs to its end and, with repeat OFF, the service moves on to row 2.
        playFor(END);
        assertEquals(2, playingRow());
        assertEquals(2, highlighted(screen));
        assertEquals(title("Audio374117", 2), text(screen, R.id.track_title));
        // On the last row with repeat OFF, next stays on row 2, and the track's end then stops
        // playback.
        click(screen, R.id.next);
        assertEquals(2, playingRow());
        playFor(END);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("", text(screen, R.id.track_title));

        // ONE_TRACK repeats at the end, but next still skips.
        menu(screen, R.id.repeat_mode_single);
        tap(screen, 1);
        // END + 1000 runs past the end: the repeated track restarts, so 1000 ms later it is still
        // row 1 with a position under 2000.
        playFor(END + 1000);
        assertEquals(1, playingRow());
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().getPosition() < 2000);
        click(screen, R.id.next);
        assertEquals(2, playingRow());

        // ALL_TRACKS wraps both ways.
        menu(screen, R.id.repeat_mode_all);
        // From row 2 with ALL_TRACKS, the end wraps to row 0, and prev from row 0 wraps back to
        // row 2.
        playFor(END);
        assertEquals(0, playingRow());
        click(screen, R.id.prev);
        assertEquals(2, playingRow());

        // SHUFFLE: each round plays every track once, in the order shuffling gave, which in
        // one case of two is not the given one.
        int second = 1;
        // Rows 1 and 2 in either order sum to 3; the loop reshuffles until the second track is row
        // 2, an order of 0, 2, 1, and gives up after 30 tries, which on an even chance fails about
        // once in 2^30.
        int third = 2;
        for (int attempt = 0; attempt < 30 && second == 1; attempt++) {
            menu(screen, R.id.shuffle_mode_on);
            tap(screen, 0);
            playFor(END);
            second = playingRow();
            playFor(END);
            third = playingRow();
            assertEquals(3, second + third);
            playFor(END);
            // After the third track, the round wraps to row 0 and then to the same second track,
            // so the shuffled order is kept across rounds.
            assertEquals(0, playingRow());
            playFor(END);
            assertEquals(second, playingRow());
        }
        assertEquals(2, second);
        // With the order 0, 2, 1 and row 2 playing, next gives row 1, and two prevs go back
        // through row 2 to row 0.
        click(screen, R.id.next);
        assertEquals(third, playingRow());
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals(0, playingRow());
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() throws Exception {
        // Port 0 on the loopback address lets the system choose a free port; backlog 0 uses the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Serves one fixed RSS feed for every path, whose channel title, author, date year
                // and enclosure feed the share text checked below.
                byte[] body = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Chan</title>"
                        + "<itunes:author>Auth</itunes:author><item><title>Ep</title><pubDate>Mon, 06 Jan 2020 10:00:00 GMT</pubDate>"
                        + "<enclosure url=\"http://example.com/ep.mp3\"/></item></channel></rss>").getBytes("UTF-8");
                // The declared length is the byte count of the UTF-8 body.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // The port is read after start, when the server is bound, and handed to the host.
        host.pointRemoteAt(server.getAddress().getPort());
        try {
            for (String name : SCREENS) {
                Activity screen = open(name);
                String remote = "Listening to " + title(name, 1) + " " + remoteUri(name);
                menu(screen, R.id.share);
                // Nothing has played yet, so share falls back to the app name.
                assertEquals("Listening to Rivera", sent(screen));
                // Context item 1 of group 4 shares row 1 without playing it, with its title and
                // remote URI.
                context(screen, 4, 1);
                assertEquals(remote, sent(screen));
                tap(screen, 0);
                menu(screen, R.id.share);
                assertEquals("Listening to " + title(name, 0), sent(screen));
                tap(screen, 1);
                menu(screen, R.id.share);
                assertEquals(remote, sent(screen));
                // After stop, share still sends the last played row.
                menu(screen, R.id.stop);
                menu(screen, R.id.share);
                assertEquals(remote, sent(screen));
                // Only the other two screens are asked for context row 3, the feed's episode.
                if (!name.equals("Audio374117")) {
                    // The feed's episode: album Chan, artist Auth, year 2020, each screen its way.
                    context(screen, 4, 3);
                    assertEquals("Listening to Ep (" + (name.equals("Audio374078") ? "Chan, Auth" : "Auth, Chan, 2020")
                            + ") http://example.com/ep.mp3", sent(screen));
                }
            }
        } finally {
            // stop(0) closes without waiting for open exchanges; the finally block runs it even
            // when an assertion fails.
            server.stop(0);
        }
    }

    private static String sent(Activity screen) {
        // Takes the next started activity off the shadow's queue, so each call consumes one share;
        // a share that started nothing leaves null and fails here.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceBothPlaylistAndServiceAreThere() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String name = SCREENS[i];
            // The extra asks for row 1 on a plain launch.
            ActivityController<?> controller = launch(name, new Intent().putExtra("AutoPlayTrack", 1));
            Activity screen = (Activity) controller.get();
            assertEquals(AudioService.State.Playing, service().getState());
            assertEquals(title(name, 1), playing());
            assertEquals(1, highlighted(screen));
            menu(screen, R.id.stop);
            // Once: coming back to the screen plays nothing.
            controller.pause().stop().restart().start().resume();
            host.pump();
            assertEquals(AudioService.State.Stopped, service().getState());
            // The guard: a stopped service plays it (Audio374117's own path here),
            // another screen's playing track is not interrupted, a paused one is.
            if (name.equals("Audio374117")) {
                launchWithAutoPlay(name);
                assertEquals(title(name, 1), playing());
                assertEquals(AudioService.State.Playing, service().getState());
            }
            Activity other = open(SCREENS[(i + 1) % SCREENS.length]);
            tap(other, 0);
            AudioItem item = service().getCurrentItem();
            // Another screen's playing item stays current through this autoplay launch.
            launchWithAutoPlay(name);
            assertEquals(item, service().getCurrentItem());
            assertEquals(AudioService.State.Playing, service().getState());
            // Once that other track is paused, the autoplay launch plays row 1 instead.
            click(other, R.id.pause);
            launchWithAutoPlay(name);
            assertEquals(title(name, 1), playing());
            assertEquals(AudioService.State.Playing, service().getState());
            // Stopped through the first screen of this iteration; every screen opened here is torn
            // down after the test.
            menu(screen, R.id.stop);
        }
    }

    @Test
    public void aFailedTrackBroadcastsErrorAndTheScreenShowsIt() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer created from here on, so the list's last entry is the most
        // recently created player.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        for (String name : SCREENS) {
            // Setting row 1's remote URI as a data source throws IOException, so that row cannot
            // play.
            ShadowMediaPlayer.addException(DataSource.toDataSource(remoteUri(name)), new IOException("unreachable"));
            Activity screen = open(name);
            tap(screen, 1);
            assertEquals(AudioService.State.Stopped, service().getState());
            assertEquals("Unable to play " + title(name, 1), text(screen, R.id.track_title));
            assertTrue(shown(screen, R.id.play));

            // While tracks follow each other, a failed one is skipped.
            tap(screen, 0);
            playFor(END);
            assertEquals(title(name, 2), playing());
            assertEquals(AudioService.State.Playing, service().getState());
            // A player that fails while playing.
            shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            host.pump();
            assertEquals(AudioService.State.Stopped, service().getState());
            assertEquals("Unable to play " + title(name, 2), text(screen, R.id.track_title));
        }
    }
}
