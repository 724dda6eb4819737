/*
 * Runnable for when an item's tags cannot be read. It removes dialog 3, clears the pending item
 * and task, fills the activity's fields from only the item's title and description, and shows
 * dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209693TrackInfoFallback implements Runnable
{
	final Audio209693 audio;
	final AudioItem item;

	Audio209693TrackInfoFallback(final Audio209693 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override public final void run()
	{
		audio.removeDialog(3);
		Audio209693.clearPendingTrackInfo(audio);
		Audio209693.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio209693.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
