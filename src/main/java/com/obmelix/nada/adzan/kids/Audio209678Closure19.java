package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

/*package*/ final class Audio209678Closure19 implements java.lang.Runnable {
	final com.obmelix.nada.adzan.kids.Audio209678 outer;
	/*package*/ Audio209678Closure19(com.obmelix.nada.adzan.kids.Audio209678 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
