/*
 * Relays the outcome of a remote track-info request for one item back to its Audio209675 screen,
 * handing successful stream metadata to showTrackInfo.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209675StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	final Audio209675 audio;
	final AudioItem item;

	Audio209675StreamInfoCallback(Audio209675 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		Audio209675.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String errorHtml, int statusCode) {
		// Only the HTTP-status and not-Shoutcast codes save the returned HTML; any other code
		// leaves lastErrorHtml as it was.
		switch (statusCode) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			audio.lastErrorHtml = errorHtml;
			break;
		}
	}
}
