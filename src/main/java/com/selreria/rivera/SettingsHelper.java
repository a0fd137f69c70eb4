package com.selreria.rivera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's default SharedPreferences. Callers run where no Context
 * is at hand (the screens' background sync task, the cache service's checks), so the preferences
 * are kept from init(); until then the defaults apply.
 */
public final class SettingsHelper {

    private static final String KEY_KEEP_FILES = "keep_files";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";

    private static volatile SharedPreferences preferences;

    private SettingsHelper() {
    }

    /** Called by AndromoActivity.onCreate; keeps only the application context. */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Downloads go to external storage, so it must be mounted read-write. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloaded files are kept; when off, the screens' sync task deletes them. */
    public static boolean isKeepFilesEnabled() {
        SharedPreferences prefs = preferences;
        return prefs == null || prefs.getBoolean(KEY_KEEP_FILES, true);
    }

    /** Whether queued remote items are downloaded without being asked again. */
    public static boolean isAutoDownloadEnabled() {
        SharedPreferences prefs = preferences;
        return prefs == null || prefs.getBoolean(KEY_AUTO_DOWNLOAD, true);
    }
}
