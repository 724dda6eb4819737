/*
 * Takes a finished metadata lookup for one audio item and copies it into the owning Audio209708
 * activity's track-info fields, then replaces dialog 3 with dialog 2. The title and description
 * always come from the item; artist, album and year come from the result, or become empty strings
 * when the result is null.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209708TrackInfoReadyListener implements MetadataListener {
	final Audio209708 activity;
	final AudioItem item;

	Audio209708TrackInfoReadyListener(Audio209708 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio209708.clearPendingTrackInfo(this.activity);
		if (trackInfo != null) {
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
			// A metadata result carries no stream status, so the shoutcast text is always blanked.
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			Audio209708.resetTrackInfoScrollY(this.activity);
			this.activity.showingTrackInfo = true;
			Audio209708.clearTrackInfoTask(this.activity);
			this.activity.showDialog(2);
		} else {
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			Audio209708.resetTrackInfoScrollY(this.activity);
			this.activity.showingTrackInfo = true;
			Audio209708.clearTrackInfoTask(this.activity);
			this.activity.showDialog(2);
		}
	}
}
