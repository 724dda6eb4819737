package com.obmelix.nada.adzan.kids;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that get a track's info for the track info dialog:
 * {@link AssetInfoTask} and {@link FileInfoTask} (tags) and {@link RemoteTrackInfoTask} (Shoutcast status).
 * The screens keep the running one as a TrackInfoTask and cancel it with cancel(true); a cancelled task
 * calls no callback.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** The tags of the retriever's data source (never null; missing tags are empty strings). */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
