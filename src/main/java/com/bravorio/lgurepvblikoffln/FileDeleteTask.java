/*
 * Runs File.delete for each path on AsyncTask's background thread and hands the combined result to
 * the callback on the main thread.
 */
package com.bravorio.lgurepvblikoffln;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths it is executed with in the background, then reports on the main
 * thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. A path that
            // does not exist counts as a failure, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
