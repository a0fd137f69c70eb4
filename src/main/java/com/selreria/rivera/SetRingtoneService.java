package com.selreria.rivera;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a playlist item the phone's ringtone, notification or alarm sound. The system can only
 * play a file it can reach, so the item's audio (an asset, or the file the cache downloaded) is
 * copied to the shared folder of that sound type and registered with MediaStore first. The screen
 * learns the outcome through a local RINGTONE_SET or ERROR broadcast. Runs on IntentService's
 * worker thread because the copy is file I/O.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.example.player.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.example.player.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.example.player.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.example.player.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            done = setSound(item, folder, type);
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // The screens' filters carry category DEFAULT, and a filter with a category matches only
        // intents that carry it too.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false on any failure, so the caller has one place to report it.
     */
    private boolean setSound(AudioItem item, String folder, int type) {
        File directory = getSoundDirectory(type);
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null) {
            return false;
        }
        File target = null;
        InputStream in = null;
        try {
            String name;
            if (item.isAsset()) {
                String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                in = getAssets().open(assetPath);
                name = new File(item.uri).getName();
            } else {
                // A remote item has no local audio until the cache has downloaded it.
                String path = AudioCacheMap.getDownloadedPath(item.uri);
                if (path == null) {
                    return false;
                }
                in = new FileInputStream(path);
                name = new File(path).getName();
            }
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            target = new File(directory, name);
            copy(in, target);
            Uri soundUri = register(target, item.title, type);
            if (soundUri == null) {
                target.delete();
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            return true;
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the provider's refusals (SecurityException,
            // IllegalArgumentException); a half-written copy is not left in the user's folder.
            if (target != null) {
                target.delete();
            }
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The public folder the system lists for this sound type, so the user finds the copy in the
     * matching picker.
     */
    private static File getSoundDirectory(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return null;
        }
        return Environment.getExternalStoragePublicDirectory(name);
    }

    private static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Setting the same sound twice would otherwise leave two rows for one file, so the older row
     * for this path is removed before the insert. Returns null when the provider refuses it.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        String mimeType = getMimeType(file.getName());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    /**
     * Null when the extension is unknown: MediaStore then works the type out from the file.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // Nothing was written through this stream.
            }
        }
    }
}
