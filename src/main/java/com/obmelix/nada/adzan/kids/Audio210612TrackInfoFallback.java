/*
 * Runnable for when an item has no metadata: it removes dialog 3, clears Audio210612's pending
 * item and task, fills title and description from the item with the other fields blank, resets
 * scrolling and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio210612TrackInfoFallback implements Runnable {
	
	final Audio210612 owner;

	final AudioItem item;

	Audio210612TrackInfoFallback(Audio210612 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio210612.clearPendingTrackInfo(this.owner);
		Audio210612.clearTrackInfoTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio210612.resetTrackInfoScrollY(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
