/*
 * Runnable that clears Audio209701's pending track-info request and its task, then opens dialog 2
 * using only the AudioItem's title and description.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209701TrackInfoFallback implements Runnable
{
  final Audio209701 audio;
  final AudioItem item;
  
  Audio209701TrackInfoFallback(Audio209701 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio209701.clearPendingTrackInfo(this.audio);
    Audio209701.clearTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Each field the item cannot supply becomes an empty string rather than null, so the dialog's
    // fields are never left null.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio209701.resetTrackInfoScrollY(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
