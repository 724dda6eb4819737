/*
 * Handles a finished metadata lookup for one audio item. It fills the owning Audio209711's
 * track-info fields from the item's description and title, plus the artist, album and year when
 * metadata exists. It then clears the pending and task state, resets the scroll position, marks
 * the info as showing, and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

// Custom interface implementation to process metadata download
final class TrackInfoReadyListener implements MetadataListener
{
    final Audio209711 outer;
    final AudioItem item;

    // Constructor with required data
    TrackInfoReadyListener(Audio209711 audio, AudioItem item) {
        super();

        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        outer.removeDialog(3);
        Audio209711.clearPendingTrackInfo(outer);

        // Fill track data, leaving the fields empty when no metadata is available
        if (metaData != null) {
            outer.trackInfoDescription = item.description;
            outer.trackInfoArtist = metaData.artist;
            outer.trackInfoAlbum = metaData.album;
            outer.trackInfoYear = metaData.year;
        }
        else {
            // A null result still shows the dialog, with the artist, album and year left empty.
            outer.trackInfoDescription = item.description;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both paths, so text left from an earlier stream is not
        // displayed.
        outer.trackInfoShoutcast = "";

        outer.trackInfoTitle = item.title;

        Audio209711.resetTrackInfoScrollY(outer);

        outer.showingTrackInfo = true;

        Audio209711.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
