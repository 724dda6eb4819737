/*
 * Runnable that removes dialog 3 from Audio210697 and shows a long toast saying track info could
 * not be obtained.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio210697TrackInfoErrorToast implements Runnable {
	private final Audio210697 audio;

	Audio210697TrackInfoErrorToast(Audio210697 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
