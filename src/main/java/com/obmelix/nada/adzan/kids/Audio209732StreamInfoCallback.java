/*
 * Relays the outcome of a RemoteTrackInfoTask for one item back to Audio209732. A result goes to
 * its static showTrackInfo, while HTTP-status and not-Shoutcast errors store their text in
 * lastHtml; any other error code is dropped.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209732StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	
	final Audio209732 owner;
	final AudioItem item;
	
	Audio209732StreamInfoCallback(Audio209732 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo result) {
		Audio209732.showTrackInfo(owner, item, result);
	}
	
	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			owner.lastHtml = html;
			break;
		default:
			break;
		}
	}

}
