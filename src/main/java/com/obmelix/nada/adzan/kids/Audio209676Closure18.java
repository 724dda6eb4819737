package com.obmelix.nada.adzan.kids;

final class Audio209676Closure18
	implements Runnable
{
	final Audio209676 outer;
	final AudioItem item;
	Audio209676Closure18(Audio209676 __outer, AudioItem __item_)
	{
		outer = __outer;
		item = __item_;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
        Audio209676.access$5100(outer);

        Audio209676.access$5300(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio209676.access$4900(outer);
	    
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
    }
}
