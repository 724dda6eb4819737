package com.obmelix.nada.adzan.kids;

final class Audio213727TrackInfoReadyListener
    implements MetadataListener
{

    final Audio213727 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio213727.clearPendingTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio213727.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        Audio213727.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }

    Audio213727TrackInfoReadyListener(Audio213727 audio, AudioItem audioitem)
    {
        outer = audio;
        audioItem = audioitem;
    }
}
