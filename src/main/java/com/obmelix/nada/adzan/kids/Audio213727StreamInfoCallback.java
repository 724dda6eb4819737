package com.obmelix.nada.adzan.kids;

final class Audio213727StreamInfoCallback
    implements RemoteTrackInfoTask.TrackCallback
{

    final Audio213727 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(ShoutcastInfo trackinfo2)
    {
        Audio213727.showTrackInfo(outer, audioItem, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case RemoteTrackInfoTask.ERROR_HTTP_STATUS: 
        case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST: 
            outer.lastHtml = s;
            break;
        default:
            break;
        }
    }

    Audio213727StreamInfoCallback(Audio213727 audio, AudioItem audioitem)
    {
        outer = audio;
        audioItem = audioitem;
    }
}
