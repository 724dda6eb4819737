/*
 * Metadata callback that closes dialog 3 and clears pending track info on the activity. It copies
 * the item's title and description, plus artist, album and year from trackInfo (blank when
 * trackInfo is null), into the activity's fields. It then blanks the Shoutcast text, resets the
 * scroll, clears the task and shows dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class AudioInfoLoadedListener implements
		MetadataListener {
	final Audio209684 outer;

	AudioInfoLoadedListener(final Audio209684 activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio209684.clearPendingTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio209684.resetTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		Audio209684.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
