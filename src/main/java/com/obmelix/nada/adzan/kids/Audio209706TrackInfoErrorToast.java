/*
 * Runnable that closes dialog 3 on Audio209706, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209706TrackInfoErrorToast implements Runnable {
	final Audio209706 activity;

	Audio209706TrackInfoErrorToast(Audio209706 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
