/*
 * Relays a remote track-info lookup for one AudioItem back to Audio209706: a success goes to its
 * static showTrackInfo, and two failure codes store the returned HTML.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209706StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	final Audio209706 activity;

	final AudioItem item;

	Audio209706StreamInfoCallback(Audio209706 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		Audio209706.showTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Other codes are ignored.
		switch (code) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			activity.lastErrorHtml = html;
			break;
		default:
			break;
		}
	}
}
