/*
 * MetadataListener for one AudioItem. When tags arrive it removes dialog 3 and clears the pending
 * item. It writes the item's title and description and the tag's artist, album and year onto the
 * activity, resets the scroll offset, clears the task and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209683TrackInfoReadyListener implements MetadataListener {
    final Audio209683 activity;
    final AudioItem item;

    Audio209683TrackInfoReadyListener(final Audio209683 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio209683.clearPendingTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog. In that case artist, album and year are set to
        // empty strings rather than kept from an earlier lookup.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio209683.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Audio209683.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
