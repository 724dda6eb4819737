package com.obmelix.nada.adzan.kids;

// Clean presentation in case of error (leaving the media track URI and title only)
final class TrackInfoFallback implements Runnable
{
    final Audio209711 outer;
    final AudioItem item;

    // Constructor with required data
    TrackInfoFallback(Audio209711 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    /**
     * Clears the pending request and the task first. Dialog 2 then shows only the item's
     * description and title, with every other field empty.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio209711.clearPendingTrackInfo(outer);
        Audio209711.clearTrackInfoTask(outer);

        // Reset the track fields to the item's URI and title
        outer.trackInfoDescription = item.description;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = item.title;

        Audio209711.resetTrackInfoScrollY(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
