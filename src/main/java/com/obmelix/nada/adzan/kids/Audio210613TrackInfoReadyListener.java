package com.obmelix.nada.adzan.kids;

/**
 * Listener for extracted metadata track info. NOTE that the info
 * received may be null.
 */
final class Audio210613TrackInfoReadyListener implements MetadataListener {
	
	final Audio210613 activity;
	final AudioItem item;
	
	Audio210613TrackInfoReadyListener(Audio210613 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 goes first whatever the result. Every field below is reassigned, so nothing
		// carries over from an earlier item.
		activity.removeDialog(3);
		Audio210613.clearPendingTrackInfo(activity);
		// from the audio item
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The stream status section is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// update the views
		Audio210613.resetTrackInfoScrollY(activity);
		// and let's show track info already :-)
		activity.showingTrackInfo = true;
		Audio210613.clearTrackInfoTask(activity);
		activity.showDialog(2);
		
	}
}
