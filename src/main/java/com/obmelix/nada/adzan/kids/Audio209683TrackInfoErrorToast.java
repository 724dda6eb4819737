/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast reporting that the
 * track info could not be obtained.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209683TrackInfoErrorToast implements Runnable {
    final Audio209683 activity;

    Audio209683TrackInfoErrorToast(final Audio209683 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
