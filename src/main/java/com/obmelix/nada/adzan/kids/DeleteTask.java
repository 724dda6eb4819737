/*
 * Runs the deletions on a worker thread in doInBackground, then hands the outcome to the callback
 * in onPostExecute on the main thread.
 */
package com.obmelix.nada.adzan.kids;

import android.os.AsyncTask;

import java.io.File;

// Deletes the files at the given paths in the background and tells the callback whether all are gone
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Null and empty paths are skipped and count as success.
        boolean result = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted. A failed delete makes the result
                // false, but the loop goes on with the remaining paths.
                if (file.exists() && !file.delete()) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null) {
            callback.onDeleteFinished(result);
        }
    }
}
