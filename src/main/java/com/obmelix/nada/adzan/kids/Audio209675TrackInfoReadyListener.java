/*
 * Metadata listener that, once track info for one item arrives, closes dialog 3, clears the
 * pending request, fills the Audio209675 track-info fields and opens dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209675TrackInfoReadyListener implements MetadataListener {
	final Audio209675 audio;
	final AudioItem item;

	Audio209675TrackInfoReadyListener(Audio209675 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio209675.clearPendingTrackInfo(audio);

		audio.trackInfoTitle = item.title;
		// A null result is handled like missing metadata: artist, album and year become empty
		// strings instead of null, while the title and description still come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio209675.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		Audio209675.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
