/*
 * Holds one screen's tracks, which track is current, and the play order that shuffle and repeat
 * give. PlaylistExpander builds a Playlist from resource arrays on a worker thread, fetching each
 * podcast feed and putting its episodes in the feed entry's place, then build copies its fields
 * into a new Playlist. PlaylistFile writes a Playlist as JSON through save; load must run before
 * read, because read parses the text that load left in content. next and previous walk the play
 * order by position; when shuffled, positions map to item indexes through order, which isShuffled
 * builds lazily.
 */
package com.selreria.rivera;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, in their given order, with the current track and the play order that
 * shuffle and repeat give. The items never change once built: a refresh builds a new playlist. The
 * current index and the order are changed on the main thread only, by the screen and AudioService.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a skip the user asked for; AUTOMATIC is the move at the end of a track, where
     * ONE_TRACK repeats the track.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * "AudioNNN/playlist_..." for the screen's playlist. It is also the asset folder of its ASSET
     * items, kept in folder.
     */
    public String id;
    /**
     * build copies id into this field, while read takes it from the file's own "folder" key.
     */
    public String folder;
    public String title;
    public String name;
    public String description;
    public String author;
    public String category;
    public String imageUri;
    public String rootPath;
    /**
     * build copies these source fields from the expander, but save does not write them, so a
     * playlist read back from a file has them null.
     */
    public String sourceRoot;
    public String sourceName;
    public String sourceFolder;
    public String sourceType;
    /**
     * The resource arrays the playlist was expanded from.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /**
     * Not saved to the file either: a playlist from read starts SEQUENTIAL, OFF and Stopped.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Filled only by build and by read.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order: order[n] is the item index played n-th. Null until shuffle().
     */
    private int[] order;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Playlists are shared between the screens and AudioService, which change them without locks,
     * so they may only be handed over on the main thread.
     */
    public static void checkState() {
        // A thread without a looper gets null from myLooper, which never equals the main looper,
        // so it throws as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /**
     * True when an entry names a podcast feed, which expands into the feed's episodes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Pairs types with files up to the shorter array. A podcast entry with an empty file does
        // not count, so types {"PODCAST"} with files {""} gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index outside the list, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // List.indexOf, so matching follows AudioItem.equals.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument matches nothing; with
            // duplicate uris the first index wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An index outside the playlist is ignored, except -1, which means no current track.
     */
    public void setCurrentIndex(int index) {
        // With 3 items, setCurrentIndex(5) leaves the index as it was, while -1 clears it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Null ids never match, not even two nulls.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled both hold a null order, so they count as having
        // the same order.
        return other != null && Arrays.equals(order, other.order);
    }

    public void shuffle() {
        // A fresh permutation of 0..size-1 on each call; the old order is dropped.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. Past the last one only ALL_TRACKS wraps; otherwise
     * nothing moves and false is returned.
     */
    public boolean next(Advance advance) {
        // Checked first, so the wrap below never lands on position 0 of an empty list.
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only for the automatic move at a track's end, and it reports success
        // without moving; a MANUAL skip goes on to the next track.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so next starts at position 0 of the play
        // order.
        int position = positionOf(currentIndex) + 1;
        // With 3 sequential items and current index 2, position is 3: under OFF or ONE_TRACK,
        // false is returned and the index stays 2; under ALL_TRACKS it wraps to 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first one only ALL_TRACKS wraps.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2, so previous goes to the last position only under
        // ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one left from a different item count, is rebuilt here. A matching
        // old order is reused when shuffle is switched back on, and a rebuild changes what
        // hasSameOrder reports.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Where the item stands in the play order, or -1 for no item.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index) || !isShuffled()) {
            // Unshuffled, position and index are the same; an invalid index gives -1 without
            // touching order.
            return isValidIndex(index) ? index : -1;
        }
        // A linear search, since order maps position to index and not the other way.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // The position must lie in 0..size-1, which next and previous ensure by wrapping or
        // returning false first.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Saves a playlist as a JSON file in app storage and loads it back. load and save run on the
     * manager's worker thread, while cancelMode may be set from the main thread.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Read between reads in load and once before writing in save.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * The time the file was last written, read by load.
         */
        public long lastUpdated;

        /**
         * Only save reads it; the no-argument constructor leaves it null for a file that is loaded
         * and read.
         */
        private final Playlist playlist;
        /**
         * Set by load as UTF-8 text, parsed by read.
         */
        private String content;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Set by any failed load, read or save, and never cleared.
         */
        private volatile boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /**
         * Reads the file's time and text. A missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                File file = context.getFileStreamPath(filename);
                lastUpdated = file.lastModified();
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // A cancel ends the loop without an error, so content keeps only the bytes
                    // read so far.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                    content = text.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                // Reset even when the read throws, so isLoading is false once load returns.
                loading = false;
            }
        }

        /**
         * Builds the playlist from the text that load read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(content);
                Playlist playlist = new Playlist();
                // optString with a null fallback gives null for a missing key, which is how save's
                // null fields come back.
                playlist.id = json.optString("id", null);
                playlist.folder = json.optString("folder", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.imageUri = json.optString("imageUri", null);
                playlist.files = toArray(json.optJSONArray("files"));
                playlist.titles = toArray(json.optJSONArray("titles"));
                playlist.descriptions = toArray(json.optJSONArray("descriptions"));
                playlist.trackTypes = toArray(json.optJSONArray("trackTypes"));
                // Unlike the other keys, "items" is required: a missing one throws and ends up as
                // "Not a playlist file".
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException | RuntimeException e) {
                failed = true;
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist as JSON to the file in app storage.
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null field is simply
                // absent from the file.
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("imageUri", playlist.imageUri);
                json.put("files", toJson(playlist.files));
                json.put("titles", toJson(playlist.titles));
                json.put("descriptions", toJson(playlist.descriptions));
                json.put("trackTypes", toJson(playlist.trackTypes));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", items);
                // The only cancel point: once the file is opened, the write goes on. A cancel here
                // leaves the existing file untouched, and since InterruptedIOException is an
                // IOException, the catch below also sets failed.
                if (isCancelled()) {
                    throw new InterruptedIOException("Save cancelled");
                }
                // MODE_PRIVATE replaces any earlier content of the file.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                saving = false;
            }
        }

        private static JSONArray toJson(String[] values) {
            // A null array becomes null, which put then drops, and toArray turns the missing key
            // back into null.
            return values != null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] toArray(JSONArray values) throws JSONException {
            if (values == null) {
                return null;
            }
            String[] array = new String[values.length()];
            for (int i = 0; i < array.length; i++) {
                array[i] = values.getString(i);
            }
            return array;
        }
    }

    /**
     * Builds a playlist from the screen's resource arrays. expand fetches each podcast feed they
     * name and puts the feed's episodes in its place, so it runs on a worker thread; a feed that
     * cannot be fetched is left out. cancel may come from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String author;
        public String category;
        public String imageUri;
        public String sourceRoot;
        public String sourceName;
        public String sourceFolder;
        public String sourceType;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean expanding;
        /**
         * True only while build runs.
         */
        private volatile boolean running;
        /**
         * Set from another thread by cancel; expand checks it for each entry and addFeed for each
         * parser event.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // The arrays go to expand in the order files, titles, descriptions, types; note that
            // isExpandable takes typesResId first.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                // Each call replaces these arrays but adds to items, so repeated calls keep adding
                // tracks while the arrays describe only the last call.
                this.files = files;
                this.titles = titles;
                this.descriptions = descriptions;
                this.trackTypes = types;
                // Bounded by files alone, so titles, descriptions and types must each be at least
                // as long. A cancel stops further entries, and items already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // The feed entry's own title and description are not used; its episodes
                        // stand in its place, in feed order.
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                expanding = false;
            }
            return this;
        }

        /**
         * Builds a new Playlist from the expander's fields at the time of the call.
         */
        public Playlist build() {
            running = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            // The id also serves as the asset folder.
            playlist.folder = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUri = imageUri;
            playlist.sourceRoot = sourceRoot;
            playlist.sourceName = sourceName;
            playlist.sourceFolder = sourceFolder;
            playlist.sourceType = sourceType;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // A copy of the list, so later expand calls do not change a playlist already built;
            // the arrays themselves are shared.
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Otherwise order stays null until isShuffled makes one when shuffle is switched on.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            running = false;
            return playlist;
        }

        /**
         * The RSS channel gives the playlist's title, description, author, category and image;
         * each item's enclosure becomes a REMOTE track.
         */
        private void addFeed(String feedUri) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                XmlPullParser parser = Xml.newPullParser();
                // Off, so the tags keep their prefix: "itunes:image" is not <image>, nor "itunes:title" <title>.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser find it from the document.
                parser.setInput(connection.getInputStream(), null);
                List<AudioItem> episodes = new ArrayList<>();
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem episode = null;
                boolean inImage = false;
                // A cancel ends parsing early, but the episodes collected so far are still added
                // below.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // An item without an enclosure url is dropped.
                        if ("item".equals(tag) && episode != null) {
                            if (episode.uri != null && episode.uri.length() > 0) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        // continue still runs parser.next() in the loop header, so text and other
                        // events are simply passed over.
                        continue;
                    } else if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if ("enclosure".equals(tag)) {
                        if (episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("itunes:image".equals(tag)) {
                        if (episode == null) {
                            // Both this tag and the url inside the channel's image set imageUri,
                            // so whichever comes later in the feed wins.
                            imageUri = parser.getAttributeValue(null, "href");
                        }
                    } else if ("itunes:category".equals(tag)) {
                        // Fills category only while it is still null, so a category already set,
                        // even on the expander before the call, is kept; a plain category tag
                        // below overwrites it.
                        if (episode == null && category == null) {
                            category = parser.getAttributeValue(null, "text");
                        }
                    } else if ("url".equals(tag)) {
                        if (inImage && episode == null) {
                            imageUri = parser.nextText().trim();
                        }
                    } else if ("title".equals(tag)) {
                        if (episode != null) {
                            // nextText reads up to the end tag, which the loop's next() then steps
                            // past.
                            episode.title = parser.nextText().trim();
                        } else if (!inImage) {
                            channelTitle = parser.nextText().trim();
                        }
                    } else if ("description".equals(tag)) {
                        if (episode != null) {
                            episode.description = parser.nextText().trim();
                        } else {
                            description = parser.nextText().trim();
                        }
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        if (episode != null) {
                            // Both author tags set the same field, so the later one in the item
                            // wins.
                            episode.artist = parser.nextText().trim();
                        } else {
                            channelAuthor = parser.nextText().trim();
                        }
                    } else if ("category".equals(tag)) {
                        if (episode == null) {
                            category = parser.nextText().trim();
                        }
                    } else if ("pubDate".equals(tag) && episode != null) {
                        // Takes the first run of exactly four digits, so two-digit day and time
                        // parts are skipped and the year is found.
                        Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                        if (year.find()) {
                            episode.year = year.group();
                        }
                    }
                }
                for (AudioItem item : episodes) {
                    // Every episode gets the channel title as its album, null included; the
                    // channel author only fills a missing artist.
                    item.album = channelTitle;
                    if (item.artist == null) {
                        item.artist = channelAuthor;
                    }
                }
                if (channelTitle != null) {
                    // With several feeds, the last feed that has a title wins.
                    title = channelTitle;
                }
                if (channelAuthor != null) {
                    author = channelAuthor;
                }
                // Reached only after a whole parse, so an error midway drops all of this feed's
                // episodes, while fields such as imageUri, category and description set during
                // parsing stay.
                items.addAll(episodes);
            } catch (IOException | XmlPullParserException e) {
                // The error is only printed, and expand goes on with the next entry.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
