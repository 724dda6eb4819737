/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209682TrackInfoErrorToast implements Runnable {
	final Audio209682 owner;
	
	Audio209682TrackInfoErrorToast(Audio209682 thisone) {
		owner = thisone;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(
			owner, 
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
