/*
 * Runnable that removes dialog 3 from Audio210612 and shows a long toast saying track info could
 * not be fetched.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio210612TrackInfoErrorToast implements Runnable {
	
	final Audio210612 owner;

	Audio210612TrackInfoErrorToast(Audio210612 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
