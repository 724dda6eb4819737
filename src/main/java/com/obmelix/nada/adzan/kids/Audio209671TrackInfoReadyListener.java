/*
 * Runs when metadata for one AudioItem is ready. The pending item is cleared before the fields are
 * written and the task reference only after them. A null TrackInfo gives empty artist, album and
 * year, and the shoutcast text is always cleared.
 */
package com.obmelix.nada.adzan.kids;

/** Fills the track info fields for an item from the received info and shows dialog 2. */
final class Audio209671TrackInfoReadyListener implements MetadataListener {
	final Audio209671 owner;
	final AudioItem item;

	Audio209671TrackInfoReadyListener(Audio209671 outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio209671.clearPendingTrackInfo(owner);
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio209671.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Audio209671.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
