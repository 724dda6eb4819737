/*
 * Relays the outcome of a RemoteTrackInfoTask for one item to Audio210612. A result goes to its
 * static showTrackInfo; HTTP-status and not-Shoutcast errors keep their text in lastBadHtml, and
 * any other code is ignored.
 */
package com.obmelix.nada.adzan.kids;

final class Audio210612StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	
	final Audio210612 owner;

	final AudioItem item;

	Audio210612StreamInfoCallback(Audio210612 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		Audio210612.showTrackInfo(this.owner, this.item, info);
	}

	@Override
	public final void onError(String text, int errorCode) {
		switch(errorCode) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			this.owner.lastBadHtml = text;
			break;
		default:
			break;
		}
	}

}
