/*
 * When track metadata arrives, removes dialog 3, fills the Audio213727 track-info fields from the
 * AudioItem and the TrackInfo, then clears the task and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio213727TrackInfoReadyListener
    implements MetadataListener
{

    final Audio213727 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        Audio213727.clearPendingTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        // A null TrackInfo gives empty artist, album and year rather than null, as the fallback
        // Runnable does.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast info is always empty here, since only a TrackInfo is received.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio213727.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        Audio213727.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }

    Audio213727TrackInfoReadyListener(Audio213727 audio, AudioItem audioItem)
    {
        outer = audio;
        this.audioItem = audioItem;
    }
}
