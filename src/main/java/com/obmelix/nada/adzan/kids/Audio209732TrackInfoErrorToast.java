/*
 * Runnable that removes dialog 3 from the Audio209732 activity and shows a long toast saying track
 * info is unavailable.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209732TrackInfoErrorToast implements Runnable {
	
	final Audio209732 owner;
	
	Audio209732TrackInfoErrorToast(Audio209732 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
