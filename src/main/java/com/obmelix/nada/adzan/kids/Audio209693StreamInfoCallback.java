/*
 * Callback for a RemoteTrackInfoTask. It passes a successful stream result and its item to
 * Audio209693.showTrackInfo. On failure it may store the received text in the activity's lastHtml
 * field.
 */
package com.obmelix.nada.adzan.kids;

final class Audio209693StreamInfoCallback implements RemoteTrackInfoTask.TrackCallback
{
	final Audio209693 audio;
	final AudioItem item;
	
	Audio209693StreamInfoCallback(final Audio209693 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info)
	{
		Audio209693.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String html, int error_code)
	{
		// Keep the received text only for these error codes
		switch (error_code)
		{
			case RemoteTrackInfoTask.ERROR_HTTP_STATUS:
			case RemoteTrackInfoTask.ERROR_NOT_SHOUTCAST:
				audio.lastHtml = html;
				break;
			default:
				break;
		}
	}

}
