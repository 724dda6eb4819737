package com.obmelix.nada.adzan.kids;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link FileInfoTask}, on the main thread.
 * info is null when the track could not be read.
 */
interface MetadataListener
{
    void onTrackInfo(TrackInfo info);
}
