package com.obmelix.nada.adzan.kids;

final class Audio209699StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback {
	final Audio209699 activity;

	private final AudioItem item;

	 Audio209699StreamInfoCallback(Audio209699 paramAudioActivity,
			AudioItem item) {
		this.activity = paramAudioActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo paramTrackInfo) {
		Audio209699.showTrackInfo(this.activity, this.item, paramTrackInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		switch (paramInt) {
		case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
		case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			this.activity.lastBadHtml = paramString;
			return;
		case -2:
			return;
		}
	}
}
