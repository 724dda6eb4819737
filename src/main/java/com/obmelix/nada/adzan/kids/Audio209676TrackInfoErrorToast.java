/*
 * Runnable that removes dialog 3 from the Audio209676 screen and shows a long toast reporting that
 * track info was unavailable.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209676TrackInfoErrorToast
	implements Runnable
{
	final Audio209676 outer;
	Audio209676TrackInfoErrorToast(Audio209676 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
