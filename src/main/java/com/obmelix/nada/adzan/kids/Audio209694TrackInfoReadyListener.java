/*
 * MetadataListener bound to one Audio209694 and one AudioItem. On a result it removes dialog 3,
 * writes the title and description from the item and the artist, album and year from the tags onto
 * the activity, resets the scroll offset and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

/**
 * Shows the track info dialog once the track's tags have been read.
 */
final class Audio209694TrackInfoReadyListener implements MetadataListener {

    final Audio209694 outer;
    final AudioItem item;

    Audio209694TrackInfoReadyListener(Audio209694 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio209694.clearPendingTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves those three fields as empty strings instead.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio209694.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        Audio209694.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
