/*
 * Robolectric tests that open each of the three screens by loading the Activity class "Audio" plus
 * the screen number, fire context-menu items directly, and read back the dialogs through
 * ShadowDialog. Track tags are registered in ShadowMediaMetadataRetriever under the same key the
 * screen reads from: a URI, a file path, or an asset's offset. A loopback HttpServer counts and
 * answers status-page requests from the shared statusPage field and serves any audio path. render
 * flattens a shown details dialog into one string, which each test compares with its expected
 * text. tearDown stops the server and closes the host after every test.
 */
package com.selreria.rivera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Context group 6 ("Track info") on each screen's asset track, remote track and live
 * stream, with dialog 3 (progress) giving way to dialog 2 (details).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each entry is used both as the suffix of a screen class name and inside that screen's asset
     * path; every test loops over all three.
     */
    private static final String[] SCREENS = {"374078", "374103", "374117"};
    /**
     * Row positions in a screen's playlist; menu passes them as the menu item id.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;
    /**
     * The status section joins its lines with the platform separator, so expected texts are built
     * with it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private final AndroidHost host = new AndroidHost();
    /**
     * Counts only requests for the status page, including those answered 404; atomic because the
     * server's handler thread increments it while the test thread reads and resets it.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /** What the server answers at /7.html; null answers 404. */
    private volatile String statusPage;
    /**
     * Created by the first serve call of a test and reused by later calls in that test.
     */
    private HttpServer server;

    /**
     * The null check covers tests that never call serve; stop(0) waits for no in-flight exchange.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        host.close();
    }

    /**
     * Sections with no tag, such as album and shoutcast here, must be fully gone, so they do not
     * appear in the rendered string.
     */
    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        for (String n : SCREENS) {
            tag(assetKey(n), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker " + n);
            tag(assetKey(n), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            Activity screen = open(n).get();
            assertEquals("Asset Tone " + n + " | artist=Tone Maker " + n + " | year=2019"
                    + " | description=A short tone shipped with the app", render(trackInfo(screen, ASSET)));
        }
    }

    @Test
    public void unreadableTagsShowTitleAndDescriptionAlone() throws Exception {
        for (String n : SCREENS) {
            Activity screen = open(n).get();
            String basic = "Asset Tone " + n + " | description=A short tone shipped with the app";
            // An asset that cannot be opened as a descriptor (stored compressed, or gone), after
            // one whose tags were shown: none of those tags stays.
            tag(assetKey(n), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            assertEquals("Asset Tone " + n + " | album=Tones | description=A short tone shipped with the app",
                    render(trackInfo(screen, ASSET)));
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            ((PlaylistAdapter) list.getAdapter()).getItem(ASSET).uri = "missing_" + n + ".wav";
            assertEquals(basic, render(trackInfo(screen, ASSET)));
        }
    }

    /**
     * Before group 12 runs, the tag registered under the URI is shown; once a cached copy exists,
     * the tag registered under that file's path wins.
     */
    @Test
    public void remoteTrackReadsTheDownloadedFileElseTheUri() throws Exception {
        serve();
        for (String n : SCREENS) {
            String uri = "http://example.com/audio/remote_" + n + ".mp3";
            tag(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Streamed " + n);
            Activity screen = open(n).get();
            String description = " | description=A track downloaded from the web";
            assertEquals("Remote Track " + n + " | artist=Streamed " + n + description,
                    render(trackInfo(screen, REMOTE)));

            menu(screen, 12, REMOTE);
            host.pump();
            File[] files = new File(AudioCacheMap.getDirectory())
                    .listFiles((dir, name) -> name.startsWith("remote_" + n));
            // Exactly one cached file must match the prefix; a leftover or duplicate copy would
            // fail here.
            assertEquals(1, files.length);
            tag(files[0].getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Downloaded " + n);
            assertEquals("Remote Track " + n + " | artist=Downloaded " + n + description,
                    render(trackInfo(screen, REMOTE)));
        }
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        serve();
        // Traced through the expected text: 5 and 4 feed the current-listener line, 1 gives
        // online, 9 is peak, 100 is max and 128 is bitrate. Everything after the sixth comma is
        // the title, with "&amp;" decoded and its own comma kept.
        statusPage = "<html><body>5,1,9,100,4,128,Song &amp; Dance, Live</body></html>";
        for (String n : SCREENS) {
            Activity screen = open(n).get();
            assertEquals("Live Stream " + n + NL + NL + "Song & Dance, Live | shoutcast="
                    + host.app.getString(R.string.metadata_status_online) + NL
                    + host.app.getString(R.string.metadata_current_listeners, 5, 4) + NL
                    + host.app.getString(R.string.metadata_peak_listeners, 9) + NL
                    + host.app.getString(R.string.metadata_max_listeners, 100) + NL
                    + host.app.getString(R.string.metadata_bitrate, 128)
                    + " | description=A live internet radio stream", render(trackInfo(screen, STREAM)));
        }
        // One status request per screen, so each screen fetches the page once.
        assertEquals(3, statusRequests.get());
    }

    @Test
    public void failedStatusFetchIsRememberedAndNotRepeated() throws Exception {
        for (String n : SCREENS) {
            String basic = "Live Stream " + n + " | description=A live internet radio stream";
            // -1: nothing answers.
            Activity screen = open(n).get();
            assertEquals(basic, render(trackInfo(screen, STREAM)));
            // From the second screen on, serve only points the host back at the running server.
            serve();
            statusPage = "<html><body>5,1,9,100,4,128,Song</body></html>";
            assertEquals(basic, render(trackInfo(screen, STREAM)));
            // Zero requests prove the earlier failure was remembered rather than retried.
            assertEquals(0, statusRequests.get());

            // -3: the server answers, but not with a status page; the uri is kept across a
            // recreation ("LastBad7Html").
            statusPage = "<html><body>It works!</body></html>";
            // A freshly opened screen asks again, and this time gets a page it cannot parse.
            ActivityController<? extends Activity> controller = open(n);
            assertEquals(basic, render(trackInfo(controller.get(), STREAM)));
            assertEquals(1, statusRequests.get());
            statusPage = "<html><body>5,1,9,100,4,128,Song</body></html>";
            controller.recreate();
            host.pump();
            assertEquals(basic, render(trackInfo(controller.get(), STREAM)));
            assertEquals(1, statusRequests.get());
            statusRequests.set(0);
            // Resets the state so the next screen again starts with no server answering.
            host.pointRemoteAt(1); // the closed port again, for the next screen
        }
    }

    @Test
    public void failedTagLoadDropsProgressAndToasts() throws Exception {
        for (String n : SCREENS) {
            // Both the asset key and the remote URI throw when read, so each row's load fails.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetKey(n)),
                    new IllegalArgumentException("corrupt"));
            ShadowMediaMetadataRetriever.addException(
                    DataSource.toDataSource("http://example.com/audio/remote_" + n + ".mp3"),
                    new IllegalArgumentException("unreachable"));
            Activity screen = open(n).get();
            for (int row : new int[] {ASSET, REMOTE}) {
                // Cleared per row so a toast from the previous row cannot satisfy the check.
                ShadowToast.reset();
                menu(screen, 6, row);
                host.pump();
                assertFalse(progressShowing());
                assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
                // A dialog may still be around, but it must not be the details dialog.
                assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            }
        }
    }

    @Test
    public void cancellingProgressCancelsTheLoad() throws Exception {
        serve();
        statusPage = "<html><body>5,1,9,100,4,128,Song</body></html>";
        for (String n : SCREENS) {
            Activity screen = open(n).get();
            menu(screen, 6, STREAM);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // The cancel happens before the host is pumped, so the load is stopped before any
            // request is made. This is why the count stays at zero across all screens.
            progress.cancel();
            host.pump();
            assertFalse(progress.isShowing());
            // No new dialog may appear after the cancel.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
        assertEquals(0, statusRequests.get());
    }

    @Test
    public void recreationBringsBackTheDialogWithItsTextAndScroll() throws Exception {
        serve();
        // A 0 in the second field renders as offline.
        statusPage = "<html><body>0,0,9,100,4,128,Song</body></html>";
        for (String n : SCREENS) {
            ActivityController<? extends Activity> controller = open(n);
            Dialog before = trackInfo(controller.get(), STREAM);
            String text = render(before);
            assertTrue(text, text.contains("shoutcast=" + host.app.getString(R.string.metadata_status_offline) + NL));
            ScrollView scroll = (ScrollView) before.findViewById(R.id.scrollview);
            // Half the scroll range; it must be positive so that a scroll position lost and reset
            // to zero cannot pass.
            int y = (scroll.getChildAt(0).getHeight() - scroll.getHeight()) / 2;
            assertTrue(y > 0);
            scroll.scrollTo(0, y);

            controller.recreate();
            host.pump();
            Dialog after = shownTrackInfo();
            assertFalse(before.isShowing());
            assertEquals(text, render(after));
            assertEquals(y, after.findViewById(R.id.scrollview).getScrollY());
            // The recreated dialog reuses its text: still one request in total, then reset for the
            // next screen.
            assertEquals(1, statusRequests.getAndSet(0));

            // Recreated while the asset's tags are read, before an expandable playlist is back.
            menu(controller.get(), 6, ASSET);
            controller.recreate();
            host.pump();
            assertTrue(render(shownTrackInfo()).startsWith("Asset Tone " + n));
        }
    }

    private ActivityController<? extends Activity> open(String n) throws ClassNotFoundException {
        // Clears dialogs from the previous screen so getLatestDialog and getShownDialogs see only
        // this one.
        ShadowDialog.reset();
        Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + ".Audio" + n)
                .asSubclass(Activity.class);
        // setup drives the activity through create, start and resume and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        host.pump();
        return controller;
    }

    private static void menu(Activity screen, int group, int row) {
        // The row goes in as the item id and the group id picks the action, with no menu ever
        // shown.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Asks for the row's track info and returns dialog 2, which must have replaced dialog 3. */
    private Dialog trackInfo(Activity screen, int row) {
        menu(screen, 6, row);
        // Checked before pumping, so the progress dialog must appear synchronously, ahead of the
        // details dialog.
        assertTrue(progressShowing());
        host.pump();
        return shownTrackInfo();
    }

    private Dialog shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing AlertDialog, and no progress dialog may still show.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertFalse(progressShowing());
        return dialog;
    }

    private static boolean progressShowing() {
        // Scans every shown dialog, not only the latest, since an older progress dialog could stay
        // up underneath.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The title, then each section that shows ("name=text"); a half-hidden section shows as "name?". */
    private String render(Dialog dialog) {
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (String section : new String[] {"artist", "album", "year", "shoutcast", "description"}) {
            int visible = 0;
            int gone = 0;
            View part = null;
            for (String suffix : new String[] {"_heading", "_line", "_text"}) {
                String name = section + suffix;
                part = dialog.findViewById(host.app.getResources().getIdentifier(name, "id", "com.selreria.rivera"));
                visible += part.getVisibility() == View.VISIBLE ? 1 : 0;
                gone += part.getVisibility() == View.GONE ? 1 : 0;
            }
            if (visible == 3) {
                text.append(" | ").append(section).append('=').append(((TextView) part).getText());
            } else if (gone != 3) {
                text.append(" | ").append(section).append('?');
            }
        }
        return text.toString();
    }

    /**
     * The key under which the retriever finds the screen's asset: the asset is read through a
     * descriptor into the apk, so it is known by its offset there.
     */
    private String assetKey(String n) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets()
                .openFd("Audio" + n + "/playlist_842156_702461_" + n + "/tone_" + n + ".wav");
        asset.close();
        return "asset@" + asset.getStartOffset();
    }

    /**
     * The key must equal the data source the screen passes to the retriever, or the tag is never
     * found.
     */
    private static void tag(String key, int tag, String value) {
        ShadowMediaMetadataRetriever.addMetadata(key, tag, value);
    }

    /**
     * Serves example.com (once started, the same server again): /7.html as statusPage says,
     * /audio/* as audio, everything else 404.
     */
    private void serve() throws IOException {
        if (server != null) {
            host.pointRemoteAt(server.getAddress().getPort());
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            String page = statusPage;
            byte[] body = new byte[0];
            int code = 404;
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
                if (page != null) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html");
                    body = page.getBytes("UTF-8");
                    code = 200;
                }
            } else if (path.startsWith("/audio/")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                body = new byte[4096];
                code = 200;
            }
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // Started before the host is pointed at it, so the first request finds it listening.
        host.pointRemoteAt(server.getAddress().getPort());
    }
}
