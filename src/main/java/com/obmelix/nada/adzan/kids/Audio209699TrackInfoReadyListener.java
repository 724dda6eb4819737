/*
 * MetadataListener that applies the tags read for one item to an Audio209699. It removes dialog 3
 * and clears the pending item. It copies the title and description from the item and the artist,
 * album and year from the tags, resets the scroll offset, clears the task and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209699TrackInfoReadyListener implements MetadataListener {

    final Audio209699 activity;

    private final AudioItem item;

     Audio209699TrackInfoReadyListener(Audio209699 activity,
                              AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        this.activity.removeDialog(3);
        Audio209699.clearPendingTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with the tag fields empty.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio209699.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Audio209699.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
