/*
 * When posted, removes dialog 3 from Audio210613 and clears its pending item and task. It then
 * fills the track-info fields with the item's title and description and empty artist, album, year
 * and shoutcast text, resets scrolling and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

/**
 * Runnable to show (just the) track info from the audio item.
 */
final class Audio210613TrackInfoFallback implements Runnable {
	
	final Audio210613 activity;
	final AudioItem item;
	
	Audio210613TrackInfoFallback(Audio210613 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio210613.clearPendingTrackInfo(activity);
		Audio210613.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio210613.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
