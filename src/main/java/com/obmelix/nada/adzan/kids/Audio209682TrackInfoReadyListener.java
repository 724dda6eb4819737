/*
 * MetadataListener for one item. When the tags arrive it removes dialog 3 and clears the pending
 * item. It copies the title and description from the item and the artist, album and year from the
 * tags onto the owner, then shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209682TrackInfoReadyListener implements MetadataListener {
	final Audio209682 owner;
	final AudioItem item;
	
	Audio209682TrackInfoReadyListener(Audio209682 thisone, AudioItem audio_item) {
		owner = thisone;
		item = audio_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// --- Dismiss dialog
		owner.removeDialog(3);
		Audio209682.clearPendingTrackInfo(owner);
		
		owner.trackInfoTitle = 
			item.title;
		
		// A null result is not treated as a failure: the dialog still opens, with the three tag
		// fields emptied.
		if (null != track) {
			owner.trackInfoArtist = 
				track.artist;
			
			owner.trackInfoAlbum = 
				track.album;
			
			owner.trackInfoYear = 
				track.year;
		}
		else {
			owner.trackInfoArtist =
				"";
			
			owner.trackInfoAlbum =
				"";
			
			owner.trackInfoYear =
				"";
		}

		owner.trackInfoShoutcast =
			"";

		owner.trackInfoDescription =
			item.description;
		
		Audio209682.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Audio209682.clearTrackInfoTask(owner);
		
		// --- Show track info dialog
		owner.showDialog(2);
	}

}
