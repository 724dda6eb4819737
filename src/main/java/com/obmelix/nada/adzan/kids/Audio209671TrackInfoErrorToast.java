package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

/** Removes dialog 3 and tells the user that the track info could not be fetched. */
final class Audio209671TrackInfoErrorToast implements Runnable {
	final Audio209671 owner;

	Audio209671TrackInfoErrorToast(Audio209671 outer) {
		this.owner = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 goes first so it is not left open after the fetch has failed.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
