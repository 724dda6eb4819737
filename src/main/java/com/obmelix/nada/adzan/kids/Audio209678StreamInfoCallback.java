/*
 * Passes the result of a remote track-info request for one item back to Audio209678: metadata goes
 * to showTrackInfo, and selected errors record the HTML.
 */
package com.obmelix.nada.adzan.kids;

/*package*/ final class Audio209678StreamInfoCallback
	implements com.obmelix.nada.adzan.kids.RemoteTrackInfoTask.TrackCallback {
	final com.obmelix.nada.adzan.kids.Audio209678 outer;
	final com.obmelix.nada.adzan.kids.AudioItem item;
	
	/*package*/ Audio209678StreamInfoCallback(com.obmelix.nada.adzan.kids.Audio209678 outer, com.obmelix.nada.adzan.kids.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(ShoutcastInfo ti) {
		Audio209678.showTrackInfo(outer, item, ti);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The switch has no break, but nothing follows the two cases; other error codes match
		// nothing and leave lastBadHtml untouched.
		switch (errorCode) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			outer.lastBadHtml = html;
		}
	}

}
