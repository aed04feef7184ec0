/*
 * Deletes the file at the first path given to execute on AsyncTask's background thread, and passes
 * File.delete's result to the callback on the main thread.
 */
package com.alneza.zik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false means the file was missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
