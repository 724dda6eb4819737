/*
 * Relays a remote track-info lookup for one AudioItem back to Audio209701: a success passes the
 * info on, and two failure codes keep the returned HTML.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209701StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback
{
  final Audio209701 audio;
  final AudioItem item;
  
  Audio209701StreamInfoCallback(Audio209701 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(ShoutcastInfo info)
  {
    Audio209701.showTrackInfo(this.audio, this.item, info);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Any other code leaves lastBadHtml holding its earlier value.
    switch (code)
    {
    case RemoteTrackInfoTask.ERROR_HTTP_STATUS: 
    case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST: 
      this.audio.lastBadHtml = html;
      break;
    default: 
      break;
    }
  }
}
