/*
 * Runnable that removes dialog 3 from the Audio209678 screen and then shows a long toast saying
 * the track info could not be obtained.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

/*package*/ final class Audio209678TrackInfoErrorToast implements java.lang.Runnable {
	final com.obmelix.nada.adzan.kids.Audio209678 outer;
	/*package*/ Audio209678TrackInfoErrorToast(com.obmelix.nada.adzan.kids.Audio209678 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
