/*
 * Runnable that clears pending track-info state and the task, then shows dialog 2 with only the
 * AudioItem's own title and description.
 */
package com.obmelix.nada.adzan.kids;

final class Audio213727TrackInfoFallback
    implements Runnable
{

    final Audio213727 outer;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio213727.clearPendingTrackInfo(outer);
        Audio213727.clearTrackInfoTask(outer);
        outer.trackInfoTitle = audioItem.title;
        // Artist, album, year and Shoutcast are blanked so that dialog 2 shows no values left on
        // outer from an earlier track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio213727.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio213727TrackInfoFallback(Audio213727 audio, AudioItem audioItem)
    {
        outer = audio;
        this.audioItem = audioItem;
    }
}
