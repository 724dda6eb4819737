package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

/**
 * Runnable handler called when track info isn't retrieved
 * for some reason.
 */
final class Audio210613TrackInfoErrorToast implements Runnable {
	
	final Audio210613 activity;
	
	Audio210613TrackInfoErrorToast(Audio210613 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// removeDialog rather than a plain dismiss, so the next showDialog(3) creates dialog 3
		// afresh.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
