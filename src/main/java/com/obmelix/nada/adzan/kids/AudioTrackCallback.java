/*
 * Callback for RemoteTrackInfoTask. On success it passes the item and result to
 * Audio209684.showTrackInfo. On an HTTP-status or not-Shoutcast error it records the URL in the
 * activity's lastBadHtml, and it ignores every other code.
 */
package com.obmelix.nada.adzan.kids;

final class AudioTrackCallback implements
		RemoteTrackInfoTask.TrackCallback {
	final Audio209684 outer;

	AudioTrackCallback(final Audio209684 activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(final ShoutcastInfo albumArt) {
		Audio209684.showTrackInfo(outer, item, albumArt);
	}

	@Override
	public final void onError(final String albumArtUrl, final int statusCode) {
		switch (statusCode) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			outer.lastBadHtml = albumArtUrl;
			break;

		default:
			break;
		}
	}
}
