/*
 * Sends a remote lookup result for one item to Audio210613's static showTrackInfo. On an
 * HTTP-status or not-Shoutcast error, the error text is stored in lastErrorHtml; other error codes
 * leave the activity unchanged.
 */
package com.obmelix.nada.adzan.kids;

/**
 * Callback for remote track info results.
 */
final class Audio210613StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	
	final Audio210613 activity;
	final AudioItem item;
	
	Audio210613StreamInfoCallback(Audio210613 audioLibraryBrowserActivity,
			AudioItem item) {
		activity = audioLibraryBrowserActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo si) {
		Audio210613.showTrackInfo(activity, item, si);
	}
	
	@Override
	public final void onError(String message, int type) {
		switch (type) {
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
			activity.lastErrorHtml = message;
			break;
		default:
			break;
		}
	}
}
