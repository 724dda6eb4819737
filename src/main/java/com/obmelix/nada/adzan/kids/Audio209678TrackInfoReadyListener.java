/*
 * Metadata listener for Audio209678 that closes dialog 3, clears the pending request, copies the
 * item's title and description plus any received artist, album and year, then shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

/*package*/ final class Audio209678TrackInfoReadyListener
	implements com.obmelix.nada.adzan.kids.MetadataListener {
	final com.obmelix.nada.adzan.kids.Audio209678 outer;
	final com.obmelix.nada.adzan.kids.AudioItem item;
	
	/*package*/ Audio209678TrackInfoReadyListener(com.obmelix.nada.adzan.kids.Audio209678 outer, com.obmelix.nada.adzan.kids.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);
		Audio209678.clearPendingTrackInfo(outer);
		outer.trackInfoTitle = item.title;

		// A null TrackInfo is handled by writing empty strings for artist, album and year, so
		// those fields never end up null on this path.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio209678.resetTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		// The task reference is cleared only after all fields and showingTrackInfo are set, just
		// before dialog 2 is opened.
		Audio209678.clearTrackInfoTask(outer);
		outer.showDialog(2);
		return;
	}

}
