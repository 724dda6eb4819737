package com.obmelix.nada.adzan.kids;

/** Fills the track info fields for an item with only its title and description and shows dialog 2. */
final class Audio209671TrackInfoFallback implements Runnable {
	final Audio209671 owner;
	final AudioItem item;

	Audio209671TrackInfoFallback(Audio209671 outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Every text field is reassigned, so no artist, album, year or Shoutcast text from an
		// earlier item shows in dialog 2.
		owner.removeDialog(3);
		Audio209671.clearPendingTrackInfo(owner);
		Audio209671.clearTrackInfoTask(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio209671.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
