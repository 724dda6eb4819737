/*
 * Turns the tags read for one AudioItem into the activity's track info fields. It removes dialog 3
 * first and shows dialog 2 last.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209693TrackInfoReadyListener implements MetadataListener
{
	final Audio209693 audio;
	final AudioItem item;

	Audio209693TrackInfoReadyListener(final Audio209693 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track_info)
	{
		audio.removeDialog(3);
		Audio209693.clearPendingTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings instead of being
		// left from an earlier lookup.
		if (track_info != null)
		{
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio209693.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		Audio209693.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
