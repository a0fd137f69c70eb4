package com.selreria.rivera;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.selreria.rivera.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * uri -> CacheItem for one cache file. The main thread, the screens' sync task and the cache
 * service's workers all use the same map, hence ConcurrentHashMap and volatile listeners. Each
 * setter tells statusListener of the entry's change, which is how AudioCacheService knows that a
 * save is due.
 */
public class AudioCacheMap {

    /** The cache file every screen makes current; the static lookups read the map under it. */
    private static final String CURRENT_FILE = "audio_cache.dat";

    /** Shared empty map: every mutator leaves it alone, so it can be handed out freely. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The saver and the updater can write the same file at once; one write at a time. */
    private static final Object FILE_LOCK = new Object();

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    //region Statics

    /** Entry of the current cache file's map, or null when there is none. */
    public static CacheItem lookup(String uri) {
        AudioCacheMap map = AudioCacheService.getCache(CURRENT_FILE);
        return map != null && uri != null ? map.items.get(uri) : null;
    }

    /**
     * Absolute path of uri's downloaded file, or null unless the entry is marked downloaded and
     * the file is really there (the mark can outlive a file removed behind the app's back).
     */
    public static String getDownloadedPath(String uri) {
        CacheItem item = lookup(uri);
        if (item == null || !item.downloaded) {
            return null;
        }
        String path = pathOf(item);
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    /**
     * The app's own directory on external storage, which needs no permission and is removed with
     * the app. Built without a Context because the lookups run where none is at hand.
     */
    public static String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.selreria.rivera/files/AudioCache";
    }

    private static String pathOf(CacheItem item) {
        String name = item.fileName;
        return name != null && name.length() > 0 ? getDirectory() + "/" + name : "";
    }

    //endregion

    //region Queries

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** Never null: an unknown uri gives the shared CacheItem.empty(). */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public boolean hasFile(String uri) {
        String name = getItem(uri).fileName;
        return name != null && name.length() > 0;
    }

    /** directory + "/" + fileName, or "" when the entry has no file name. */
    public String getFilePath(String uri) {
        return pathOf(getItem(uri));
    }

    /**
     * A file name for uri's download: its last path segment made safe for any file system, plus a
     * hash of the whole uri (two feeds often call their files "episode.mp3"), plus the uri's
     * extension, which players use to guess the format. The same uri always gives the same name.
     */
    public String createFilePrefix(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (segment == null) {
            segment = "";
        }
        String extension = "";
        int dot = segment.lastIndexOf('.');
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = segment.substring(dot).toLowerCase(Locale.US);
            segment = segment.substring(0, dot);
        }
        String base = segment.replaceAll("[^A-Za-z0-9_-]", "_");
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        if (base.length() == 0) {
            base = "audio";
        }
        return base + "_" + String.format(Locale.US, "%08x", uri != null ? uri.hashCode() : 0)
                + extension;
    }

    //endregion

    //region Changes

    /** Creates the entry when needed and always tells statusListener. */
    public void setStatus(String uri, CacheStatus status) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.status = status;
            changed(uri, item);
        }
    }

    /**
     * Clearing the mark of a downloaded entry whose file still exists deletes the file (this is
     * how the screens drop downloads when "keep files" is off) and reports the outcome to
     * deleteListener. The entry keeps its file name so a new download reuses it.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        // Clearing the mark of an unknown uri has nothing to clear, so no entry is made for it.
        CacheItem item = downloaded || contains(uri) ? obtain(uri) : null;
        if (item == null) {
            return;
        }
        String deletedPath = null;
        boolean deleted = false;
        synchronized (item) {
            if (item.downloaded == downloaded) {
                return;
            }
            if (!downloaded) {
                String path = pathOf(item);
                File file = new File(path);
                if (path.length() > 0 && file.exists()) {
                    deletedPath = path;
                    deleted = file.delete();
                }
            }
            item.downloaded = downloaded;
        }
        changed(uri, item);
        DeleteListener listener = deleteListener;
        if (deletedPath != null && listener != null) {
            listener.onDeleted(uri, deletedPath, deleted);
        }
    }

    /** Records the name made by createFilePrefix as the entry's file name. */
    public void setFilePrefix(String uri, String fileName) {
        CacheItem item = obtain(uri);
        if (item != null && !equal(item.fileName, fileName)) {
            item.fileName = fileName;
            changed(uri, item);
        }
    }

    /** Sets the saved playback position. */
    public void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(uri, item);
        }
    }

    /**
     * Takes other's entries; theirs win, as they are the newer ones. An entry of other that knows
     * no file keeps the file of the entry it replaces: a uri marked playing before its cache file
     * was loaded must not forget its download.
     */
    public void merge(AudioCacheMap other) {
        if (this == EMPTY || other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.put(entry.getKey(), theirs);
            if (mine != null && mine != theirs
                    && (theirs.fileName == null || theirs.fileName.length() == 0)) {
                theirs.fileName = mine.fileName;
                theirs.downloaded = mine.downloaded;
            }
        }
    }

    /** The entry for uri, created when missing; null for a null uri and for EMPTY. */
    private CacheItem obtain(String uri) {
        if (uri == null || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(uri, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, item.status);
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    //endregion

    //region Persistence

    /*
     * One format for the loader, the saver and the updater: a JSON object keyed by uri, each value
     * {"status": "DOWNLOADED", "downloaded": true, "fileName": "x_1a2b3c4d.mp3", "progress": 0},
     * kept in app storage under the cache file's name.
     */

    /**
     * Reads filename from app storage.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        String text;
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            text = bytes.toString("UTF-8");
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject value = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            try {
                item.status = CacheStatus.valueOf(value.optString("status", "NONE"));
            } catch (IllegalArgumentException unknown) {
                item.status = CacheStatus.NONE;
            }
            item.downloaded = value.optBoolean("downloaded", false);
            item.fileName = value.has("fileName") ? value.getString("fileName") : null;
            item.progress = value.optInt("progress", 0);
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Writes a temp file and renames it over filename, so a crash mid-write leaves the old file
     * whole rather than half a new one.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("status", item.status.name());
            value.put("downloaded", item.downloaded);
            value.put("fileName", item.fileName);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        byte[] bytes = json.toString().getBytes("UTF-8");

        synchronized (FILE_LOCK) {
            String tempName = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to replace " + filename);
            }
        }
    }

    //endregion
}
