package com.taldavo.badshahpaagal;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and hands the result to its listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete gives false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the listener must not be null.
        listener.onDeleted(success);
    }
}
