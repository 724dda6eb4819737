package com.obmelix.nada.adzan.kids;

import com.obmelix.nada.adzan.kids.RemoteTrackInfoTask.TrackCallback;

/** Receives the downloaded track info for an item; on error codes -1 and -3 keeps the returned page. */
final class Audio209671StreamInfoCallback implements TrackCallback {
	final Audio209671 owner;
	final AudioItem item;

	Audio209671StreamInfoCallback(Audio209671 outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		Audio209671.showTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorStatus) {
		switch (errorStatus) {
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
