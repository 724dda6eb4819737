/*
 * Runnable that removes dialog 3, clears the activity's pending item and task, and fills the
 * track-info fields from the item alone, with artist, album, year and shoutcast left blank, before
 * showing dialog 2 scrolled to the top.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209732TrackInfoFallback implements Runnable {
	
	final Audio209732 owner;
	final AudioItem item;
	
	Audio209732TrackInfoFallback(Audio209732 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio209732.clearPendingTrackInfo(owner);
		Audio209732.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio209732.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
