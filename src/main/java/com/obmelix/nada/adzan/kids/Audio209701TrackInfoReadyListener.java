/*
 * When metadata for an AudioItem arrives, closes dialog 3 on Audio209701, fills the track-info
 * fields from the item and the returned artist, album and year, then opens dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209701TrackInfoReadyListener implements MetadataListener
{
  final Audio209701 audio;
  final AudioItem item;
  
  Audio209701TrackInfoReadyListener(Audio209701 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio209701.clearPendingTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null info is accepted and yields empty strings instead of null fields.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio209701.resetTrackInfoScrollY(this.audio);
    this.audio.showingTrackInfo = true;
    // The task is cleared only after all fields are set.
    Audio209701.clearTrackInfoTask(this.audio);
    this.audio.showDialog(2);
  }
}
