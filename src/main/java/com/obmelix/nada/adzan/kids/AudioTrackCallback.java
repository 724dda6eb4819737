package com.obmelix.nada.adzan.kids;

final class AudioTrackCallback implements
		HtmlFetchTask.DownloadCallback {
	final Audio209684 outer;

	AudioTrackCallback(final Audio209684 activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onDownloaded(final TrackInfo2 albumArt) {
		Audio209684.access$3100(outer, item, albumArt);
	}

	@Override
	public final void onStatus(final String albumArtUrl, final int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			outer.lastBadHtml = albumArtUrl;
			break;

		default:
			break;
		}
	}
}
