package com.selreria.rivera;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread, where the callback may
 * touch the cache map and send broadcasts.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Success means the file is gone afterwards, so a file that another caller already removed
     * counts as deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
