/*
 * Links a RemoteTrackInfoTask to one Audio209682 and one AudioItem. A successful result goes to
 * the owner's static showTrackInfo together with the item. A failure may store the returned text
 * on the owner.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209682StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	final Audio209682 owner;
	final AudioItem item;
	
	Audio209682StreamInfoCallback(Audio209682 thisone, AudioItem audio_item) {
		owner = thisone;
		item = audio_item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo track_info) {
		Audio209682.showTrackInfo(owner, item, track_info);
	}
	
	@Override
	public final void onError(String html, int failure_type) {
		// --- Keep the response text for these failure codes
		switch (failure_type) {
			case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
				owner.lastErrorHtml = html;
				break;
			// Any other failure code leaves lastErrorHtml as it was.
			default:
				break;
		}
	}

}
