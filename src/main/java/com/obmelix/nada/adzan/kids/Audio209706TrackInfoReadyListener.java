/*
 * When metadata for an AudioItem arrives, closes dialog 3 on Audio209706, fills the track-info
 * fields from the item and the returned artist, album and year, then opens dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209706TrackInfoReadyListener implements MetadataListener {
	final Audio209706 activity;

	final AudioItem item;

	Audio209706TrackInfoReadyListener(Audio209706 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio209706.clearPendingTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null trackInfo is handled: the three fields become empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio209706.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		// The task is cleared only once all fields are set.
		Audio209706.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
