/*
 * Runnable that clears Audio209706's pending request and its task, then opens dialog 2 from the
 * AudioItem's title and description only.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209706TrackInfoFallback implements Runnable {
	final Audio209706 activity;

	final AudioItem item;

	Audio209706TrackInfoFallback(Audio209706 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio209706.clearPendingTrackInfo(activity);
		Audio209706.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// Fields the item cannot supply become empty strings rather than null.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio209706.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
