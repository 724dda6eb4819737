/*
 * Runnable that opens dialog 2 on Audio209676 for one item using only its title and description,
 * after dropping the pending request and the running task.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209676TrackInfoFallback
	implements Runnable
{
	final Audio209676 outer;
	final AudioItem item;
	Audio209676TrackInfoFallback(Audio209676 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
        Audio209676.clearPendingTrackInfo(outer);

        Audio209676.clearTrackInfoTask(outer);

		outer.trackInfoTitle = item.title;
		// The remaining fields are reset to empty strings so that values left over from a previous
		// track are never shown beside this item.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio209676.resetTrackInfoScrollY(outer);
	    
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
    }
}
