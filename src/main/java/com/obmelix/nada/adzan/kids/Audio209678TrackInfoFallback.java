/*
 * Runnable that opens dialog 2 on Audio209678 with just the item's title and description, first
 * removing dialog 3 and clearing the pending request and task.
 */
package com.obmelix.nada.adzan.kids;

/*package*/ final class Audio209678TrackInfoFallback
	implements Runnable {
	final com.obmelix.nada.adzan.kids.Audio209678 outer;
	final com.obmelix.nada.adzan.kids.AudioItem item;
	
	/*package*/ Audio209678TrackInfoFallback(com.obmelix.nada.adzan.kids.Audio209678 outer, com.obmelix.nada.adzan.kids.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio209678.clearPendingTrackInfo(outer);
		Audio209678.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// Every other field is set to an empty string so that no details from an earlier track
		// carry over.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio209678.resetTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
		return;
	}

}
