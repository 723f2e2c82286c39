/*
 * Deletes each path given to execute in doInBackground and passes the combined outcome to
 * onPostExecute, which calls the listener only if one was given.
 */
package com.meldalix.songs.amardig;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success; one failed delete makes it false,
        // but the remaining paths are still tried.
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
