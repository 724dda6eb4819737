/*
 * Applies a metadata lookup result to Audio209732: removes dialog 3, clears the pending item,
 * takes title and description from the item and artist, album and year from the result, using
 * empty strings when it is null, then resets scrolling, clears the task and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209732TrackInfoReadyListener implements MetadataListener {
	
	final Audio209732 owner;
	final AudioItem item;
	
	Audio209732TrackInfoReadyListener(Audio209732 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio209732.clearPendingTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio209732.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Audio209732.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}

}
