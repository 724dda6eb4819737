/*
 * Copies a metadata lookup result into Audio210612's track-info fields and shows dialog 2 in place
 * of dialog 3. Title and description come from the item; artist, album and year come from the
 * result, or are empty when it is null, and the shoutcast field is always blank.
 */
package com.obmelix.nada.adzan.kids;

final class Audio210612TrackInfoReadyListener implements MetadataListener {
	
	final Audio210612 owner;

	final AudioItem item;

	Audio210612TrackInfoReadyListener(Audio210612 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio210612.clearPendingTrackInfo(this.owner);
		this.owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Audio210612.resetTrackInfoScrollY(this.owner);
		this.owner.showingTrackInfo = true;
		Audio210612.clearTrackInfoTask(this.owner);
		this.owner.showDialog(2);
	}

}
