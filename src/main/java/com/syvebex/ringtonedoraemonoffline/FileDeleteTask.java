/*
 * Runs File.delete for the first given path on the AsyncTask worker thread and passes the boolean
 * result to an optional callback in onPostExecute.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; the result is false when the file is missing or can't be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null callback the task runs without reporting back.
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
