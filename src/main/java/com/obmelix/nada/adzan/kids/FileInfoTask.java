/*
 * Reads a non-asset track's tags off the main thread and hands them to a listener. doInBackground
 * picks the MediaMetadataRetriever data source from the uri's scheme, and the inherited readTags
 * turns the retriever into a TrackInfo. onPostExecute then passes that result to the listener on
 * the main thread; the result is null on empty input or a read failure.
 */
package com.obmelix.nada.adzan.kids;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/** Reads the tags of a non-asset track; execute(uri): an http(s) URL, a file:// URI or a file path. */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final MetadataListener listener;

    FileInfoTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        // A missing argument, a null entry or an empty string yields null, which the listener
        // receives as an unreadable track.
        if (params == null || params.length == 0 || params[0] == null || params[0].length() == 0) {
            return null;
        }
        String uri = params[0].trim();
        String lower = uri.toLowerCase(Locale.US);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (lower.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setting the source or reading the tags becomes a null
            // result.
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released after every attempt.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
