/*
 * Metadata listener for Audio209676 that closes dialog 3, copies the item's title and description
 * plus any received artist, album and year, then opens dialog 2.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209676TrackInfoReadyListener
	implements MetadataListener
{
	final Audio209676 outer;
	final AudioItem item;
	Audio209676TrackInfoReadyListener(Audio209676 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio209676.clearPendingTrackInfo(outer);
		
		outer.trackInfoTitle = item.title;
		// When info is null, the three metadata fields fall back to empty strings rather than
		// null.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio209676.resetTrackInfoScrollY(outer);
	    
	    outer.showingTrackInfo = true;
	    // Here the task is cleared after the fields are filled, whereas the fallback clears it
	    // first; both do it before showDialog(2).
	    Audio209676.clearTrackInfoTask(outer);
	    outer.showDialog(2);
    }
}
