/*
 * Reads the metadata tags of a bundled asset track in doInBackground. It hands the result to the
 * listener in onPostExecute, or null when no descriptor was given or reading fails, and closes the
 * descriptor it is given.
 */
package com.obmelix.nada.adzan.kids;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; execute(getAssets().openFd(path)). The descriptor is closed here. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the package file, so the start offset and length
            // mark the track's slice of it; passing only the descriptor would read from the start
            // of the package.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException | RuntimeException e) {
                // already closed, or the host cannot close it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
