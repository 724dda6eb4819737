/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209699TrackInfoErrorToast implements Runnable {

	final Audio209699 activity;

	 Audio209699TrackInfoErrorToast(Audio209699 activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
