/*
 * Runs when track info cannot be fetched: it closes dialog 3 on the activity and shows a long
 * toast saying the track info is unavailable.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
	final Audio209684 outer;

	AudioInfoErrorRunnable(final Audio209684 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		final Toast toast = Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
