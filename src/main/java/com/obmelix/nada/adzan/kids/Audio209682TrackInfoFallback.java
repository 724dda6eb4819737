/*
 * Runnable that shows the owner's dialog 2 using only the item's own title and description. It
 * first removes dialog 3 and clears the owner's pending item and task references.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209682TrackInfoFallback implements Runnable {
	final Audio209682 owner;
	final AudioItem item;

	Audio209682TrackInfoFallback(Audio209682 thisone, AudioItem audio_item) {
		owner = thisone;
		item = audio_item;
	}

	@Override
	public final void run() {
		// --- Dismiss dialog
		owner.removeDialog(3);
		Audio209682.clearPendingTrackInfo(owner);
		Audio209682.clearTrackInfoTask(owner);

		owner.trackInfoTitle = 
			item.title;

		// Artist, album, year and stream text are set to empty strings, so values left by an
		// earlier lookup cannot appear for this item.
		owner.trackInfoArtist =	
			"";

		owner.trackInfoAlbum =
			"";

		owner.trackInfoYear =
			"";

		owner.trackInfoShoutcast =
			"";

		owner.trackInfoDescription =
			item.description;

		Audio209682.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;

		// --- Show track info dialog
		owner.showDialog(2);
	}

}
