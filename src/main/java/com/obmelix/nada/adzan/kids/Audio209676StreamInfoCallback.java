/*
 * Relays the outcome of a remote track-info request for one item to its Audio209676 screen;
 * successful Shoutcast metadata goes to showTrackInfo.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209676StreamInfoCallback
	implements RemoteTrackInfoTask.TrackCallback
{
	final Audio209676 outer;
	final AudioItem item;
	Audio209676StreamInfoCallback(Audio209676 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
    public final void onError(String data, int type)
    {
		// HTTP-status and not-Shoutcast errors keep the returned data in lastTrackInfoHtml; every
		// other code is dropped without changing it.
		switch (type)
		{
			case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
				outer.lastTrackInfoHtml = data;
				break;
			default:
				break;
		}
    }

	@Override
	public final void onTrackInfo(ShoutcastInfo data)
	{
        Audio209676.showTrackInfo(outer, item, data);
	}
}
