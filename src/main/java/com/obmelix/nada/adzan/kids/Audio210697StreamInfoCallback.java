/*
 * Passes the outcome of a RemoteTrackInfoTask for one item back to Audio210697. A result goes to
 * its static showTrackInfo, and for the two error codes that carry text, that text is stored in
 * lastTrackInfoHtml.
 */
package com.obmelix.nada.adzan.kids;

final class Audio210697StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	private final Audio210697 audio;
	private final AudioItem item;

	Audio210697StreamInfoCallback(Audio210697 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		Audio210697.showTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onError(String lastTrackInfoHtml, int error) {
		// Only these error codes carry text worth keeping.
		switch (error) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			this.audio.lastTrackInfoHtml = lastTrackInfoHtml;
			break;
		default:
			break;
		}
	}
}
