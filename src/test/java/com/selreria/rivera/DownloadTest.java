/*
 * Robolectric tests that open each screen, pick context-menu entries on its rows and check the
 * downloads, deletes, cancels, playback and cache files that result. A local HttpServer plays
 * example.com: AndroidHost routes that host to the server's port, and the volatile answer field
 * picks what the server sends, so a test can switch it between requests. Each step is select() to
 * fake the menu choice, then host.pump() to run the app until it is quiet, then checks on
 * AudioCacheMap, the files on disk and the row's status text. tearDown stops the server, destroys
 * the screens and closes the host, in that order.
 */
package com.selreria.rivera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads for offline play, as a user asks for them from each screen's context menu on
 * its remote track (row 1), with example.com pointed at a server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Loops run in this order, and every screen a loop opens stays open until tearDown, so later
     * screens run beside earlier ones.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio374078.class, Audio374103.class, Audio374117.class);
    /**
     * Served as 100 pieces of 400 zero bytes; each check on a downloaded file's length compares
     * against this.
     */
    private static final int BODY = 40000;

    /**
     * Not final: restartTheCacheService swaps in a fresh host to act as a new process. JUnit
     * builds a new test object per test, so each test starts with its own host.
     */
    private AndroidHost host = new AndroidHost();
    /**
     * Every controller opened is kept here so closeScreens can destroy it and drop its receivers.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Stays null in tests that never call serve(), which is why tearDown checks it.
     */
    private HttpServer server;
    /** "audio", "html", "error" (404), or "slow": the audio in small pieces over four seconds. */
    private volatile String answer = "audio";
    /**
     * Counted down by a server thread after the first slow piece is flushed;
     * startDownloadWithoutWaiting replaces it before each slow download, so a latch from an
     * earlier download is never awaited.
     */
    private volatile CountDownLatch firstPieceSent = new CountDownLatch(1);
    /**
     * Written by the server thread after each slow piece; read after a cancel to show the transfer
     * stopped short of BODY.
     */
    private volatile int slowBytesSent;
    /**
     * Server threads append while the test thread reads the size; only paths that got a 200 answer
     * are recorded.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // The server goes first so no handler is still writing when the services are stopped.
        if (server != null) {
            // stop(0) does not wait for exchanges in progress; shutdownNow interrupts a handler
            // asleep in slow mode, whose InterruptedException the handler turns into an
            // IOException.
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
        }
        closeScreens();
        host.close();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheFolder() throws Exception {
        serve();
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            String uri = remoteUri(screen);
            // Before any download the row shows no status.
            assertEquals("", rowStatus(screen, 1));
            // Group 12 on row 1 asks for the download; the pump that follows runs the
            // FileDownloader worker to the end.
            select(screen, 12, 1);
            host.pump();
            String path = AudioCacheMap.getDownloadedPath(uri);
            assertNotNull(screenClass.getSimpleName(), path);
            assertTrue(path.startsWith(AudioCacheMap.getDirectory() + "/"));
            assertEquals(BODY, new File(path).length());
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, AudioCacheMap.lookup(uri).status);
            assertEquals(string(R.string.status_downloaded), rowStatus(screen, 1));
            // Asked again, the file in place is kept, and the foreground is left stopped.
            select(screen, 12, 1);
            host.pump();
            assertEquals(path, AudioCacheMap.getDownloadedPath(uri));
            // The second request finds the file in place, and the cache service leaves the
            // foreground again.
            assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        serve();
        // The host keeps one instance per service class, so this player is the one every screen
        // talks to.
        AudioService player = host.service(AudioService.class);
        // 117 plays its own list, so its request plays at once; 078 and 103 then find another
        // playlist in the service, which has their managers load their saved one first.
        for (Class<? extends Activity> screenClass : Arrays.asList(Audio374117.class, Audio374078.class, Audio374103.class)) {
            Activity screen = open(screenClass);
            // Clicking row 0 first makes 117's own list the service's playlist before its remote
            // track is asked for.
            if (screenClass == Audio374117.class) {
                ((PlaylistAdapter.ItemClickListener) screen).onItemClick(0);
                host.pump();
            }
            String uri = remoteUri(screen);
            // Network playback of the remote URI fails, so reaching Playing proves the track was
            // played from the downloaded file; isStreaming false confirms it.
            ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("not from the network"));
            // Group 11 downloads the remote track and then plays it.
            select(screen, 11, 1);
            host.pump();
            String name = screenClass.getSimpleName();
            assertEquals(name, uri, player.getCurrentItem().uri);
            assertEquals(name, AudioService.State.Playing, player.getState());
            assertFalse(player.isStreaming());
            assertEquals(name, player.getCurrentItem().title, text(screen, R.id.track_title));
        }
        // A track already downloaded plays at once, without a second fetch.
        Activity screen = screens.get(0).get();
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(0);
        host.pump();
        // The number of audio fetches so far; equal afterwards means the second play made no
        // request.
        int fetched = requests.size();
        select(screen, 11, 1);
        host.pump();
        assertEquals(remoteUri(screen), player.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(fetched, requests.size());

        // With no saved playlist, the manager expands the arrays again and hands the result over.
        for (int i = 0; i < screens.size(); i++) {
            screen = screens.get(i).get();
            ((PlaylistAdapter.ItemClickListener) screens.get((i + 1) % screens.size()).get()).onItemClick(0);
            host.pump();
            // Removes the screen's saved playlist file, named from its simple class name, so the
            // manager cannot load it.
            host.app.deleteFile(screen.getClass().getSimpleName() + "_playlist.json");
            select(screen, 11, 1);
            host.pump();
            assertEquals(remoteUri(screen), player.getCurrentItem().uri);
            assertEquals(AudioService.State.Playing, player.getState());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        serve();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Class<? extends Activity> screenClass : SCREENS) {
            // Set per screen, because the end of each pass switches it back to "audio".
            answer = "slow";
            Activity screen = open(screenClass);
            String uri = remoteUri(screen);
            select(screen, 12, 1);
            // Before any pump the download intent is not yet handled, so the row shows queued.
            assertEquals(string(R.string.status_queued), rowStatus(screen, 1));
            // Starts the FileDownloader worker on its own thread and returns once the first piece
            // has been sent.
            startDownloadWithoutWaiting();
            // While it runs, the progress notification shows how far it has come.
            waitFor(() -> {
                Notification note = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                int done = note.extras.getInt(Notification.EXTRA_PROGRESS);
                return AudioCacheMap.lookup(uri).status == CacheItem.CacheStatus.DOWNLOADING
                        && note.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == BODY && done > 0 && done < BODY;
            });
            assertEquals(string(R.string.status_downloading), rowStatus(screen, 1));

            // Group 13 on row 1 cancels the running download.
            select(screen, 13, 1);
            host.pump();
            // The server had not sent the whole body when the transfer stopped.
            assertTrue(slowBytesSent < BODY);
            // The path the track would be saved under, asked of the service because AudioCacheMap
            // gives none for a cancelled entry.
            String path = host.service(AudioCacheService.class).getFilePath(uri);
            assertEquals(CacheItem.CacheStatus.CANCELLED, AudioCacheMap.lookup(uri).status);
            assertEquals(string(R.string.status_cancelled), rowStatus(screen, 1));
            assertFalse(new File(path).exists());
            // The partial ".part" file must be gone as well as the final one.
            assertFalse(new File(path + ".part").exists());
            assertNull(AudioCacheMap.getDownloadedPath(uri));

            // Nothing of the cancelled download stands in for the track: asked again, it comes whole.
            answer = "audio";
            select(screen, 12, 1);
            host.pump();
            // The full length shows the second download started over rather than reusing any part.
            assertEquals(BODY, new File(path).length());
            assertEquals(path, AudioCacheMap.getDownloadedPath(uri));
        }
    }

    @Test
    public void aDownloadAskedForBeforeTheCacheConnectionComesIsKept() throws Exception {
        serve();
        // The bind is answered on the main thread, after the user has already picked Download.
        ActivityController<Audio374117> controller = Robolectric.buildActivity(Audio374117.class).create().start();
        screens.add(controller);
        Activity screen = controller.get();
        // The request is made before resume; the checks after resume show it was carried out
        // rather than dropped.
        select(screen, 12, 1);
        host.pump();
        controller.resume();
        String path = AudioCacheMap.getDownloadedPath(remoteUri(screen));
        assertNotNull(path);
        assertEquals(BODY, new File(path).length());
        assertEquals(string(R.string.status_downloaded), rowStatus(screen, 1));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        serve();
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            String uri = remoteUri(screen);
            select(screen, 12, 1);
            host.pump();
            String path = AudioCacheMap.getDownloadedPath(uri);
            assertNotNull(path);
            // Group 19 on row 1 deletes the downloaded file.
            select(screen, 19, 1);
            host.pump();
            assertFalse(new File(path).exists());
            assertFalse(AudioCacheMap.lookup(uri).downloaded);
            // Once deleted, the row's status is blank again, as before any download.
            assertEquals("", rowStatus(screen, 1));
        }
    }

    @Test
    public void withoutItsCacheConnectionAScreenDownloadsAndDeletesThroughIntents() throws Exception {
        serve();
        // An earlier screen bound the cache service, which made audio_cache.dat its current file.
        open(Audio374078.class);
        // From here on binding the cache service fails, so the screens opened next must send
        // intents to it instead.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        // The loop opens a second Audio374078 as well, also without a connection.
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            String uri = remoteUri(screen);
            select(screen, 12, 1);
            host.pump();
            String path = AudioCacheMap.getDownloadedPath(uri);
            assertNotNull(screenClass.getSimpleName(), path);
            assertEquals(BODY, new File(path).length());
            select(screen, 19, 1);
            host.pump();
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void playPauseStopAndRewindFromTheMenu() throws Exception {
        AudioService player = host.service(AudioService.class);
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            String name = screenClass.getSimpleName();
            // Group 14 on row 0 plays; no server is started, so the row played needs no network.
            select(screen, 14, 0);
            host.pump();
            assertEquals(name, AudioService.State.Playing, player.getState());
            assertEquals(0, player.getPlaylist().getCurrentIndex());
            // Pause, stop and rewind act only on the row that is playing.
            select(screen, 16, 2);
            host.pump();
            assertEquals(name, AudioService.State.Playing, player.getState());
            select(screen, 16, 0);
            host.pump();
            assertEquals(name, AudioService.State.Paused, player.getState());
            select(screen, 14, 0);
            host.pump();
            assertEquals(name, AudioService.State.Playing, player.getState());
            // Advances the main looper's clock by two seconds so the played position passes 2000
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // Group 18 on row 2 changes nothing, as the position check after it shows.
            select(screen, 18, 2);
            host.pump();
            assertTrue(player.getPosition() >= 2000);
            // Rewind on the playing row brings the position, the seek bar and the time label back
            // to the start.
            select(screen, 18, 0);
            host.pump();
            assertTrue(player.getPosition() < 1000);
            assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
            assertEquals("0:00", text(screen, R.id.time_current));
            // Group 17 on row 2 leaves playback running; on row 0 it stops it.
            select(screen, 17, 2);
            host.pump();
            assertEquals(name, AudioService.State.Playing, player.getState());
            select(screen, 17, 0);
            host.pump();
            assertEquals(name, AudioService.State.Stopped, player.getState());
        }
    }

    @Test
    public void comingBackToAScreenKeepsTheDownloadsWhoseFilesAreThere() throws Exception {
        serve();
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass);
            String uri = remoteUri(screen);
            select(screen, 12, 1);
            host.pump();
            String path = AudioCacheMap.getDownloadedPath(uri);
            // Leaves and reopens the screen, which binds the cache service again and checks its
            // entries.
            comeBack(screen);
            assertEquals(screenClass.getSimpleName(), path, AudioCacheMap.getDownloadedPath(uri));
            assertEquals(string(R.string.status_downloaded), rowStatus(screen, 1));
            // A file removed behind the app's back is no longer taken for a download.
            assertTrue(new File(path).delete());
            comeBack(screen);
            // After the file is gone the entry is no longer marked downloaded and the row's status
            // is blank.
            assertFalse(AudioCacheMap.lookup(uri).downloaded);
            assertEquals("", rowStatus(screen, 1));
        }
    }

    @Test
    public void cacheFilesKeepADownloadOverARestartAndMergeAScreensOwnFile() throws Exception {
        serve();
        Activity screen = open(Audio374078.class);
        String uri = remoteUri(screen);
        select(screen, 12, 1);
        host.pump();
        String path = AudioCacheMap.getDownloadedPath(uri);
        // Created by the cache service in the app's private files.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Services and static state are dropped; files on disk remain, so the download can only be
        // known again from audio_cache.dat.
        restartTheCacheService();
        screen = open(Audio374078.class);
        assertEquals(path, AudioCacheMap.getDownloadedPath(uri));
        assertEquals(string(R.string.status_downloaded), rowStatus(screen, 1));

        // 103's own cache file is merged into the shared one on connect, and then removed.
        String otherUri = "http://example.com/audio/remote_374103.mp3";
        // An empty file in the cache folder, so the merged entry points at a file that exists.
        File otherFile = new File(AudioCacheMap.getDirectory(), "kept.mp3");
        new FileOutputStream(otherFile).close();
        // The entry is written as 103's own cache file in JSON, for the service to merge when 103
        // connects.
        FileOutputStream out = host.app.openFileOutput("Audio374103_cache.dat", Context.MODE_PRIVATE);
        out.write(("{\"" + otherUri + "\":{\"status\":\"DOWNLOADED\",\"downloaded\":true,\"fileName\":\"kept.mp3\"}}").getBytes("UTF-8"));
        out.close();
        Activity other = open(Audio374103.class);
        assertEquals(otherFile.getAbsolutePath(), AudioCacheMap.getDownloadedPath(otherUri));
        assertEquals(path, AudioCacheMap.getDownloadedPath(uri));
        // After the merge the screen's own cache file is deleted.
        assertFalse(host.app.getFileStreamPath("Audio374103_cache.dat").exists());
        assertEquals(string(R.string.status_downloaded), rowStatus(other, 1));
    }

    @Test
    public void aDownloadThatOutlivesTheCacheServiceIsRecordedInItsFile() throws Exception {
        serve();
        // Slow so the download still runs after the service that asked for it is gone.
        answer = "slow";
        Activity screen = open(Audio374078.class);
        String uri = remoteUri(screen);
        select(screen, 12, 1);
        startDownloadWithoutWaiting();
        // The download ends after the service that asked for it: the new one has no current file
        // yet, so AudioCacheUpdater writes the entry into audio_cache.dat.
        restartTheCacheService();
        // Waits up to 20 seconds for the FileDownloader worker, found by its IntentService thread
        // name, to finish the slow transfer.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(20000);
            }
        }
        // Runs what the finished download left on the main thread before the screen is reopened.
        host.pump();
        screen = open(Audio374078.class);
        assertEquals(BODY, new File(AudioCacheMap.getDownloadedPath(uri)).length());
        assertEquals(string(R.string.status_downloaded), rowStatus(screen, 1));
    }

    @Test
    public void aPageOrAnErrorInsteadOfAudioLeavesTheEntryInError() throws Exception {
        serve();
        final List<String> errors = new ArrayList<>();
        // The receiver only matches broadcasts that carry the default category.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        Activity screen = open(Audio374078.class);
        String uri = remoteUri(screen);
        // First an HTML page with a 200 status, then a 404; each must end in ERROR with no file.
        for (String bad : Arrays.asList("html", "error")) {
            answer = bad;
            errors.clear();
            select(screen, 12, 1);
            host.pump();
            assertEquals(bad, CacheItem.CacheStatus.ERROR, AudioCacheMap.lookup(uri).status);
            assertFalse(bad, new File(host.service(AudioCacheService.class).getFilePath(uri)).exists());
            // Exactly one error broadcast per failed attempt, naming the remote URI.
            assertEquals(bad, 1, errors.size());
            assertTrue(errors.get(0), errors.get(0).contains(uri));
            assertEquals(string(R.string.status_error), rowStatus(screen, 1));
        }
        // Once the server answers with audio again, the same request succeeds.
        answer = "audio";
        select(screen, 12, 1);
        host.pump();
        assertNotNull(AudioCacheMap.getDownloadedPath(uri));
        // Still the one error from the last failed attempt: the successful download sends none.
        assertEquals(1, errors.size());
        // Unregistered by hand because the broadcast manager outlives the test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception {
        serve();
        Activity screen = open(Audio374103.class);
        String uri = remoteUri(screen);
        select(screen, 12, 1);
        host.pump();
        String path = AudioCacheMap.getDownloadedPath(uri);
        // The cached file and the network each have a length of their own, which tells them apart.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(61000, 0));
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(1);
        host.pump();
        AudioService player = host.service(AudioService.class);
        assertEquals(61000, player.getDuration());
        assertFalse(player.isStreaming());
        // 61000 ms is 61 seconds, shown as "1:01".
        assertEquals("1:01", text(screen, R.id.time_total));

        // Without its file the track streams again.
        assertTrue(new File(path).delete());
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(1);
        host.pump();
        // With the file gone the duration reverts to the host's streaming value.
        assertEquals(AndroidHost.DURATION_MILLIS, player.getDuration());
        assertTrue(player.isStreaming());
    }

    //region Helpers

    private void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is then handed to the host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String what = answer;
                    // Any path outside /audio/, and every request while answering "error", gets a
                    // 404 with no body.
                    if (!exchange.getRequestURI().getPath().startsWith("/audio/") || what.equals("error")) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    requests.add(exchange.getRequestURI().getPath());
                    // HTML still sends BODY bytes; only the content type differs from audio.
                    exchange.getResponseHeaders().set("Content-Type", what.equals("html") ? "text/html; charset=utf-8" : "audio/mpeg");
                    // A fixed length of BODY, so the client knows the full size up front; the
                    // cancel test checks the notification's progress maximum against it.
                    exchange.sendResponseHeaders(200, BODY);
                    OutputStream out = exchange.getResponseBody();
                    for (int sent = 0; sent < BODY; sent += 400) {
                        out.write(new byte[400]);
                        // Slow mode flushes each piece and sleeps 40 ms: 100 pieces take about
                        // four seconds.
                        if (what.equals("slow")) {
                            slowBytesSent = sent + 400;
                            out.flush();
                            firstPieceSent.countDown();
                            Thread.sleep(40);
                        }
                    }
                    out.close();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                } finally {
                    // Closed on every path, including the 404 return and an interrupt.
                    exchange.close();
                }
            }
        });
        // A pool lets a slow transfer and other requests run at once; tearDown casts it back to
        // shut it down.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host.pointRemoteAt(server.getAddress().getPort());
    }

    private <T extends Activity> T open(Class<T> screenClass) {
        // setup() takes the screen through create, start and resume; the pump lets its binds and
        // background work finish.
        ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
        screens.add(controller);
        host.pump();
        return controller.get();
    }

    /** The user leaves the screen and comes back to it: it binds the cache service again. */
    private void comeBack(Activity screen) {
        for (ActivityController<? extends Activity> controller : screens) {
            // Matched by identity, so only this screen's controller is cycled.
            if (controller.get() == screen) {
                controller.pause().stop().restart().start().resume();
            }
        }
        host.pump();
    }

    /** Screens left open would keep their receivers in the broadcast manager, which outlives a test. */
    private void closeScreens() {
        for (ActivityController<? extends Activity> controller : screens) {
            // Paused and stopped before destroy, as the lifecycle would run it.
            controller.pause().stop().destroy();
        }
        screens.clear();
    }

    /** The app's process ends and starts again, with what it stored on disk. */
    private void restartTheCacheService() {
        // Screens are destroyed before the host closes the services they are bound to.
        closeScreens();
        host.close();
        // The new host builds fresh service instances and answers binds with their binders.
        host = new AndroidHost();
    }

    private static String remoteUri(Activity screen) {
        // Drops the five-letter "Audio" prefix: Audio374078 gives remote_374078.mp3.
        return "http://example.com/audio/remote_" + screen.getClass().getSimpleName().substring(5) + ".mp3";
    }

    /** Long-presses the row (the screen builds its context menu) and picks the entry of that group. */
    private static void select(Activity screen, int group, int row) {
        final List<Object> groups = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(DownloadTest.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        groups.add(args[0]);
                    }
                    return null;
                });
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, row);
        // Fails if the screen did not offer that entry for this row.
        assertTrue("group " + group + " offered", groups.contains(group));
        // The item's id carries the row, and its group id picks the entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Hands the queued download to FileDownloader and lets it run while the test goes on. */
    private void startDownloadWithoutWaiting() throws InterruptedException {
        // Fresh for each download so the wait below is not satisfied by an earlier one.
        firstPieceSent = new CountDownLatch(1);
        Intent intent = shadowOf(host.app).getNextStartedService();
        // The download must be the next started intent and go to FileDownloader.
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        // Handed straight to the service, whose worker thread then runs the transfer while the
        // test goes on.
        host.service(FileDownloader.class).onStartCommand(intent, 0, 1);
        assertTrue(firstPieceSent.await(10, TimeUnit.SECONDS));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 1000 tries, idling the main looper each time so posted
        // status and notification updates land.
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            assertTrue(wait < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String string(int id) {
        return host.app.getString(id);
    }

    private static String rowStatus(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A fresh holder bound to the row reads its status without laying out the list.
        PlaylistAdapter.RowHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, row);
        return holder.status.getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    //endregion
}
