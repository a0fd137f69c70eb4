/*
 * Drives the three playlist screens and their playlist-manager services under Robolectric against
 * a local HTTP server that serves one podcast feed. Each test checks the broadcasts a manager
 * sends, the rows the screen shows, the JSON file it saves, and the status its static readers
 * report. Screens come from open, which builds the activity by reflection from the number suffix
 * and then pumps the host, after which the manager's results are expected to have arrived. listen
 * must be called before the step under test, so that broadcasts holds only what that step
 * produced. The server counts feed requests and can run duringFetch on its own thread, which lets
 * a test hold the manager's worker in the middle of a fetch and read the stored status.
 */
package com.selreria.rivera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The expandable playlists of Audio374078 and Audio374103 (and Audio374117's manager,
 * driven through its intents) load the saved file, expand the podcast feed, save and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * An RSS 2.0 channel with iTunes tags and two items, newest first. The first item has both a
     * plain title and an itunes:title, and the rows expected later show "Episode 2", so the plain
     * title is the one listed.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Rivera Cast</title><description>Talks about rivers</description>"
            + "<itunes:author>Ana Rivera</itunes:author><itunes:category text=\"Science\"/>"
            + "<itunes:image href=\"http://example.com/feeds/cover.png\"/>"
            + "<item><title>Episode 2</title><itunes:title>Rivers</itunes:title><description>Second</description>"
            + "<enclosure url=\"http://example.com/feeds/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://example.com/feeds/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";
    /**
     * Key prefix for every extra that the tests read from broadcasts or put into intents, such as
     * STATUS, FILENAME, MAX_AGE_MILLISECS, the *_RES_ID keys and SAVE_AFTER_EXPANDING.
     */
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    /**
     * One day in milliseconds. The tests backdate a saved file by 2 * DAY to push it past a
     * one-day limit, and a rewritten file must then be less than DAY old.
     */
    private static final long DAY = 86400000L;

    private final AndroidHost host = new AndroidHost();
    /**
     * Every controller that open creates, so tearDown can destroy the ones a test left running.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Entries of the form "ACTION STATUS", appended by recorder on the main thread and emptied by
     * listen or by a test before each step.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Incremented on the server's thread for each request to the feed path, including those
     * answered with 404, so it is atomic.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Written by the test thread and read by the server's thread. While it is true, feed requests
     * are still counted but answered with 404.
     */
    private volatile boolean feedGone;
    /** Runs on the server's thread while the manager's worker waits for the feed. */
    private volatile Runnable duringFetch;
    /**
     * Stays null until serveFeed runs, which is why tearDown checks it.
     */
    private HttpServer server;
    /**
     * The single receiver that listen keeps registered. Each call to listen unregisters the
     * previous one.
     */
    private BroadcastReceiver recorder;

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens already shut by close are destroyed, so they are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (recorder != null) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        }
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    /** First open, no saved file: NOT_LOADED, the arrays expanded with the feed's episodes in its place, the file saved. */
    @Test
    public void firstOpenExpandsTheArraysAndTheFeedAndSavesTheFile() throws Exception {
        // Serving starts before the first open, because opening a screen begins a load that
        // fetches the feed.
        serveFeed();
        for (String n : new String[] {"374078", "374103"}) {
            listen(n);
            Activity screen = open(n).get();
            // With no saved file, the manager reports NOT_LOADED with status NOT_FOUND, then
            // expands and saves.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            // The three rows from the resource arrays come first, followed by the feed's episodes
            // in feed order.
            assertEquals(Arrays.asList("Asset Tone " + n, "Remote Track " + n, "Live Stream " + n, "Episode 2", "Episode 1"), rows(screen));
            JSONObject saved = savedFile(n);
            assertEquals("Rivera Cast|Talks about rivers|Ana Rivera|Science|http://example.com/feeds/cover.png",
                    saved.getString("title") + "|" + saved.getString("description") + "|" + saved.getString("author")
                            + "|" + saved.getString("category") + "|" + saved.getString("imageUri"));
            // Index 3 is the first episode, because the array tracks take indexes 0 to 2. An
            // episode is stored as REMOTE with the channel title as its album.
            JSONObject episode = saved.getJSONArray("items").getJSONObject(3);
            assertEquals("http://example.com/feeds/ep2.mp3 REMOTE Rivera Cast", episode.getString("uri") + " "
                    + episode.getString("type") + " " + episode.getString("album"));
            // An asset track is stored with type ASSET and its bare file name as uri.
            assertEquals("ASSET tone_" + n + ".wav", saved.getJSONArray("items").getJSONObject(0).getString("type") + " "
                    + saved.getJSONArray("items").getJSONObject(0).getString("uri"));
            assertEquals(PlaylistStatus.SAVED, status(n));
        }
        // One fetch per screen: a single fetch for each of the two numbers in the loop.
        assertEquals(2, feedRequests.get());
    }

    /** Reopen: a fresh file is loaded without fetching the feed; a file older than a day, or cut short, is expanded again. */
    @Test
    public void reopenLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        serveFeed();
        for (String n : new String[] {"374078", "374103"}) {
            // Reset for each number, so the count covers only this pass.
            feedRequests.set(0);
            // The first open creates and saves the file. The second open below finds it fresh.
            close(open(n));
            listen(n);
            ActivityController<? extends Activity> screen = open(n);
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
            // The single fetch is the one from the first open. Loading the fresh file fetched
            // nothing, yet the playlist is still saved again.
            assertEquals(1, feedRequests.get());
            assertEquals(Arrays.asList("Asset Tone " + n, "Remote Track " + n, "Live Stream " + n, "Episode 2", "Episode 1"), rows(screen.get()));

            close(screen);
            File file = host.app.getFileStreamPath("Audio" + n + "_playlist.json");
            // setLastModified returns false when it cannot change the time, hence the assert. Two
            // days is past the one-day limit, so the next open reports STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
            broadcasts.clear();
            screen = open(n);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(2, feedRequests.get());
            assertEquals(5, rows(screen.get()).size());
            // Re-expanding saved the file again, so its modification time is recent.
            assertTrue(System.currentTimeMillis() - file.lastModified() < DAY);

            close(screen);
            // A JSON text cut off mid-array fails to parse and gives ERROR_LOADING. The expand
            // that follows rebuilds the full five items.
            Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
            broadcasts.clear();
            screen = open(n);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(5, savedFile(n).getJSONArray("items").length());
        }
    }

    /** Refresh: spinner on the item until PLAYLIST_EXPANDED; a feed taken away is left out; ERROR_EXPANDING stops it too. */
    @Test
    public void refreshShowsTheSpinnerUntilTheResultComesBack() throws Exception {
        serveFeed();
        for (String n : new String[] {"374078", "374103"}) {
            // The first open has already expanded with the feed, so the list starts at five rows.
            Activity screen = open(n).get();
            MenuItem refresh = refreshItem(screen);
            feedGone = true;
            screen.onOptionsItemSelected(refresh);
            // The spinner is set on the item as soon as it is selected, before the manager has
            // run.
            assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
            host.pump();
            assertNull(MenuItemCompat.getActionView(refresh));
            // A feed answering 404 is not an error here: only the three array tracks remain, and
            // they are also what gets saved.
            assertEquals(Arrays.asList("Asset Tone " + n, "Remote Track " + n, "Live Stream " + n), rows(screen));
            assertEquals(3, savedFile(n).getJSONArray("items").length());

            feedGone = false;
            screen.onOptionsItemSelected(refresh);
            host.pump();
            assertEquals(5, rows(screen).size());

            // A manager that has lost the playlist it was handed (a new process) answers ERROR_EXPANDING.
            listen(n);
            // The refresh intent is queued here, and the static playlists are cleared before pump
            // delivers it. Both are cleared in every pass, although only the manager for n is run.
            screen.onOptionsItemSelected(refresh);
            assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
            Audio374078_PlaylistManager.setLoadedPlaylist(null);
            Audio374103_PlaylistManager.setCurrentPlaylist(null);
            host.pump();
            // The only broadcast is ERROR carrying ERROR_EXPANDING. No LOADED, EXPANDED or SAVED
            // follows.
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
            assertNull(MenuItemCompat.getActionView(refresh));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(n));
            // The screen keeps the five rows it already had.
            assertEquals(5, rows(screen).size());
        }
    }

    /**
     * While the manager expands, its stored status says so to every reader; a screen recreated
     * then starts no second load, shows the spinner, and takes the result when it comes.
     */
    @Test
    public void storedStatusIsWhatTheScreenReads() throws Exception {
        serveFeed();
        for (String n : new String[] {"374078", "374103"}) {
            ActivityController<? extends Activity> controller = open(n);
            // fetching tells the test that the server's thread is inside the feed request. release
            // holds that request until the test lets it go. Both waits are capped at 20 seconds.
            final CountDownLatch fetching = new CountDownLatch(1);
            final CountDownLatch release = new CountDownLatch(1);
            // This runs on the server's thread, so the response, and the manager's worker waiting
            // on it, stays blocked until release is counted down.
            duringFetch = () -> {
                fetching.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            };
            listen(n);
            controller.get().onOptionsItemSelected(refreshItem(controller.get()));
            // What pump does for this one intent, leaving the worker to run on its own.
            host.service(Class.forName("com.selreria.rivera.Audio" + n + "_PlaylistManager").asSubclass(android.app.Service.class))
                    .onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1000);
            // Once this returns, the worker is in the middle of the fetch, so the stored status
            // has to be EXPANDING.
            assertTrue(fetching.await(20, TimeUnit.SECONDS));
            assertEquals(PlaylistStatus.EXPANDING, status(n));
            // For both managers, all three readers answer true while an expand is running,
            // including 374103's isLoading.
            assertEquals("true true true", readers(n));

            // recreate builds a new activity instance. Idling the main looper lets its setup run,
            // and the new screen reads the stored EXPANDING status and shows the spinner instead
            // of starting a second load.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(MenuItemCompat.getActionView(refreshItem(controller.get())) instanceof ProgressBar);
            duringFetch = null;
            release.countDown();
            host.pump();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            // Two fetches: the one from open and the held refresh. The recreated screen added
            // none. getAndSet also resets the count for the next number.
            assertEquals(2, feedRequests.getAndSet(0));
            assertNull(MenuItemCompat.getActionView(refreshItem(controller.get())));
            assertEquals(5, rows(controller.get()).size());
            assertEquals(PlaylistStatus.SAVED, status(n));
            // After saving, all three readers turn false.
            assertEquals("false false false", readers(n));
        }
    }

    /** onStop saves; onRestart reloads after SAVED and expands again after EXPANDED. */
    @Test
    public void stopSavesAndRestartReloadsOrExpandsByStoredStatus() throws Exception {
        serveFeed();
        for (String n : new String[] {"374078", "374103"}) {
            // Reset so the counts below are for this number only.
            feedRequests.set(0);
            ActivityController<? extends Activity> controller = open(n);
            File file = host.app.getFileStreamPath("Audio" + n + "_playlist.json");
            // Deleting the file lets the save done by onStop show up as a new file.
            assertTrue(file.delete());
            controller.pause().stop();
            host.pump();
            assertEquals(5, savedFile(n).getJSONArray("items").length());
            assertEquals(PlaylistStatus.SAVED, status(n));

            listen(n);
            // After SAVED, restart reloads from the file: LOADED then SAVED, with no new fetch, so
            // the count stays at 1.
            controller.restart().resume();
            host.pump();
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(1, feedRequests.get());

            controller.pause().stop();
            host.pump();
            // An EXPAND with an empty file name saves nothing but leaves the stored status at
            // EXPANDED, which the next restart reads.
            host.app.startService(expandIntent("Audio" + n + "_PlaylistManager", "Audio" + n, ""));
            host.pump();
            assertEquals(PlaylistStatus.EXPANDED, status(n));
            broadcasts.clear();
            controller.restart().resume();
            host.pump();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            // Three fetches in total: open gave 1, the reload added none, the EXPAND intent gave
            // 2, and the restart that expanded again gave 3.
            assertEquals(3, feedRequests.get());
            assertEquals(5, rows(controller.get()).size());
        }
    }

    /** Audio374117's manager, through its intents, with its screen taking the results. */
    @Test
    public void audio374117ManagerLoadsExpandsAndSavesThroughIntents() throws Exception {
        serveFeed();
        // The screen is opened before listen, so that listen clears the broadcasts from the
        // screen's own load.
        ActivityController<? extends Activity> screen = open("374117");
        listen("374117");
        host.app.startService(Audio374117_PlaylistManager.createLoadIntent(host.app, "Audio374117_playlist.json"));
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // For this manager the saved file holds only its three array tracks.
        assertEquals(3, savedFile("374117").getJSONArray("items").length());

        // EXPAND of Audio374078's arrays without saving; the stored status is what each reader says.
        final List<String> seen = new ArrayList<>();
        // Runs on the server's thread while the fetch is in progress, recording the stored status
        // and the three readers at that moment.
        duringFetch = () -> seen.add(status("374117") + " " + readers("374117"));
        // Manager 374117 is asked to expand 374078's arrays, with an empty file name.
        host.app.startService(expandIntent("Audio374117_PlaylistManager", "Audio374078", ""));
        host.pump();
        assertEquals(Arrays.asList("EXPANDING true true true"), seen);
        // The 374117 screen shows whatever its manager broadcasts, here 374078's tracks followed
        // by the feed episodes.
        assertEquals(Arrays.asList("Asset Tone 374078", "Remote Track 374078", "Live Stream 374078", "Episode 2", "Episode 1"), rows(screen.get()));
        assertEquals("EXPANDED false false false", status("374117") + " " + readers("374117"));
        // The empty file name saved nothing, so the file still holds the three items from the
        // first load.
        assertEquals(3, savedFile("374117").getJSONArray("items").length());

        broadcasts.clear();
        // Loading the still-fresh file brings back 374117's own three rows.
        host.app.startService(Audio374117_PlaylistManager.createLoadIntent(host.app, "Audio374117_playlist.json"));
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Asset Tone 374117", "Remote Track 374117", "Live Stream 374117"), rows(screen.get()));

        host.app.getFileStreamPath("Audio374117_playlist.json").setLastModified(System.currentTimeMillis() - 2 * DAY);
        broadcasts.clear();
        // A load intent built by hand with an explicit one-day MAX_AGE_MILLISECS, so the file
        // backdated by two days is reported STALE.
        host.app.startService(new Intent(Audio374117_PlaylistManager.ACTION_LOAD, null, host.app, Audio374117_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio374117_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, status("374117"));
    }

    private void serveFeed() throws Exception {
        // Port 0 on the loopback address lets the system choose a free port. The backlog 0 means
        // the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only paths under /feeds/podcast_ count as the feed. Every other request, such as a
            // track download, gets 404.
            boolean feed = exchange.getRequestURI().getPath().startsWith("/feeds/podcast_");
            if (feed) {
                feedRequests.incrementAndGet();
                // The volatile field is read once, so a null written in between cannot slip past
                // the check.
                Runnable during = duringFetch;
                if (during != null) {
                    during.run();
                }
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            if (!feed || feedGone) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        // The chosen port is only known after binding to port 0, and it is handed to
        // host.pointRemoteAt.
        host.pointRemoteAt(server.getAddress().getPort());
    }

    private ActivityController<? extends Activity> open(String n) throws Exception {
        // The class comes from the number, for example "374078" gives Audio374078. setup runs the
        // activity through create, start and resume.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName("com.selreria.rivera.Audio" + n).asSubclass(Activity.class)).setup();
        screens.add(screen);
        // Pumping lets the load the screen starts on opening finish before the test looks at it.
        host.pump();
        return screen;
    }

    private void close(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        host.pump();
    }

    /** Records the manager's broadcasts as "ACTION STATUS". */
    private void listen(String n) throws Exception {
        broadcasts.clear();
        // Only one recorder is kept registered. A leftover receiver would add every broadcast a
        // second time.
        if (recorder != null) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        }
        // getActionPrefix is static, so it is invoked with a null receiver.
        String prefix = (String) Class.forName("com.selreria.rivera.Audio" + n + "_PlaylistManager").getMethod("getActionPrefix").invoke(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // Keeps the text after the last dot and appends the status when there is one, for
                // example prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    /** The manager's EXPAND of the arrays named arrays+"_track_*", saving to filename ("" saves nothing). */
    private Intent expandIntent(String manager, String arrays, String filename) throws Exception {
        Class<?> managerClass = Class.forName("com.selreria.rivera." + manager);
        // The action is the manager's prefix + "action.EXPAND", sent explicitly to the manager
        // class.
        Intent intent = new Intent(managerClass.getMethod("getActionPrefix").invoke(null) + "action.EXPAND", null, host.app, managerClass);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // The resource name is built from the key. "FILES" gives arrays + "_track_files", and
            // "TRACK_TYPES" lowercases to "track_types", loses "track_", and gives arrays +
            // "_track_types". getIdentifier returns 0 when there is no such array.
            intent.putExtra(EXTRA + array + "_RES_ID", host.app.getResources().getIdentifier(
                    arrays + "_track_" + array.toLowerCase().replace("track_", ""), "array", host.app.getPackageName()));
        }
        // SAVE_AFTER_EXPANDING is always true here, so whether anything is saved depends on the
        // file name alone.
        return intent.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status(String n) {
        // 374078 and 374103 expose readStatus, while 374117 exposes getStatus. Any other n falls
        // through to 374117.
        return n.equals("374078") ? Audio374078_PlaylistManager.readStatus(host.app)
                : n.equals("374103") ? Audio374103_PlaylistManager.readStatus(host.app) : Audio374117_PlaylistManager.getStatus(host.app);
    }

    /** Each manager's own names for "expanding", "loading or expanding", "saving or expanding". */
    private String readers(String n) {
        // The three answers come from differently named readers in each manager, so the same three
        // positions compare like with like.
        boolean[] answers = n.equals("374078") ? new boolean[] {Audio374078_PlaylistManager.isExpanding(host.app),
                Audio374078_PlaylistManager.isLoadingOrExpanding(host.app), Audio374078_PlaylistManager.isSavingOrExpanding(host.app)}
                : n.equals("374103") ? new boolean[] {Audio374103_PlaylistManager.isExpanding(host.app),
                Audio374103_PlaylistManager.isLoading(host.app), Audio374103_PlaylistManager.isSavingOrExpanding(host.app)}
                : new boolean[] {Audio374117_PlaylistManager.isExpanding(host.app),
                Audio374117_PlaylistManager.isLoading(host.app), Audio374117_PlaylistManager.isSaving(host.app)};
        return answers[0] + " " + answers[1] + " " + answers[2];
    }

    private JSONObject savedFile(String n) throws Exception {
        // Reads the saved file from the app's files directory. The call throws if the file is
        // missing or is not a JSON object.
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("Audio" + n + "_playlist.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** The row titles the list shows. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < adapter.getItemCount(); row++) {
            // A fresh holder is created and bound for each position, so every row's title is read
            // whether or not it is laid out on screen.
            PlaylistAdapter.RowHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, row);
            titles.add(holder.title.getText().toString());
        }
        return titles;
    }

    /** The Refresh item of the menu the action bar shows. */
    private static MenuItem refreshItem(Activity screen) {
        // The action bar under Robolectric is a Toolbar somewhere in the decor view, so it is
        // found by searching the view tree.
        return toolbar(screen.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        // A depth-first search that returns the first Toolbar found, or null. The instanceof test
        // in the loop condition stops the search at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
