/*
 * Runnable that shows dialog 2 for one item on Audio209675 using only the item's own title and
 * description, after clearing the pending request and task.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209675TrackInfoFallback implements Runnable {
	final Audio209675 audio;
	final AudioItem item;

	Audio209675TrackInfoFallback(Audio209675 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio209675.clearPendingTrackInfo(audio);
		Audio209675.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are blanked to empty strings, not null, so no
		// stale values from an earlier track remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio209675.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
