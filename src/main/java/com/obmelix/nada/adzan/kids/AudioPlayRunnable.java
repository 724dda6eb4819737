/*
 * Shows track info from the item alone with no lookup. It closes dialog 3 and clears the pending
 * info and task, fills title and description, blanks artist, album, year and Shoutcast text,
 * resets the scroll and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class AudioPlayRunnable implements Runnable {
	final Audio209684 outer;

	AudioPlayRunnable(final Audio209684 activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio209684.clearPendingTrackInfo(outer);
		Audio209684.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio209684.resetTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
