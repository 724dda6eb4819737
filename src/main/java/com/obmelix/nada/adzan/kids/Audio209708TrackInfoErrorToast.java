/*
 * Runnable that closes dialog 3 on Audio209708, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209708TrackInfoErrorToast implements Runnable {

	final Audio209708 activity;

	Audio209708TrackInfoErrorToast(Audio209708 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
