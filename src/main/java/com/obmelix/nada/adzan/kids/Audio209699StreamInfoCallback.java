/*
 * Passes a RemoteTrackInfoTask result for one item to Audio209699.showTrackInfo. Failures carrying
 * an HTTP status or a non-stream reply store the returned text in lastBadHtml.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209699StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	final Audio209699 activity;

	private final AudioItem item;

	 Audio209699StreamInfoCallback(Audio209699 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		Audio209699.showTrackInfo(this.activity, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			this.activity.lastBadHtml = html;
			return;
		// Connection failures, and any code not listed, store nothing.
		case RemoteTrackInfoTask.ERROR_CONNECTION:
			return;
		}
	}
}
