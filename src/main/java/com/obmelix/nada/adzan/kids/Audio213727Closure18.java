package com.obmelix.nada.adzan.kids;

final class Audio213727Closure18
    implements Runnable
{

    final Audio213727 outer;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio213727.access$5100(outer);
        Audio213727.access$5300(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio213727.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio213727Closure18(Audio213727 audio, AudioItem audioitem)
    {
        outer = audio;
        audioItem = audioitem;
    }
}
