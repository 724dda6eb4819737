/*
 * Relays a remote track-info lookup for one AudioItem back to Audio209708: a success goes to its
 * static showTrackInfo, and two failure codes store the returned HTML.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209708StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	final Audio209708 activity;
	final AudioItem item;
	
	Audio209708StreamInfoCallback(Audio209708 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		Audio209708.showTrackInfo(this.activity, this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int result) {
		// There is no default case, so other codes leave lastHtml unchanged.
		switch (result) {
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			this.activity.lastHtml = html;
		}
	}
}
