/*
 * Runnable that clears Audio209708's pending track-info request and its task, then opens dialog 2
 * using only the AudioItem's title and description.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209708TrackInfoFallback implements Runnable {
	final Audio209708 activity;
	final AudioItem item;

	Audio209708TrackInfoFallback(Audio209708 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio209708.clearPendingTrackInfo(this.activity);
		Audio209708.clearTrackInfoTask(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Each field the item cannot supply becomes an empty string rather than null, so no field
		// is left null.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio209708.resetTrackInfoScrollY(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
