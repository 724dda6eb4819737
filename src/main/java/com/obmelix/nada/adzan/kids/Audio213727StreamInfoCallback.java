/*
 * Receives a RemoteTrackInfoTask result for one AudioItem: track info goes to
 * Audio213727.showTrackInfo, and an HTTP-status or not-Shoutcast error keeps the returned HTML in
 * outer.lastHtml.
 */
package com.obmelix.nada.adzan.kids;

final class Audio213727StreamInfoCallback
    implements RemoteTrackInfoTask.TrackCallback
{

    final Audio213727 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        Audio213727.showTrackInfo(outer, audioItem, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        case RemoteTrackInfoTask.ERROR_HTTP_STATUS: 
        case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST: 
            outer.lastHtml = html;
            break;
        // Any other error code is ignored, and lastHtml keeps its earlier value.
        default:
            break;
        }
    }

    Audio213727StreamInfoCallback(Audio213727 audio, AudioItem audioItem)
    {
        outer = audio;
        this.audioItem = audioItem;
    }
}
