/*
 * Runs on the owning Audio209711 to remove dialog 3, then show a long toast saying the track info
 * could not be fetched.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Audio209711 outer;

    TrackInfoErrorToast(Audio209711 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
