package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that no track info could be obtained.
 */
final class Audio209694TrackInfoErrorToast implements Runnable {

    final Audio209694 outer;

    Audio209694TrackInfoErrorToast(Audio209694 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // removeDialog, unlike dismiss, makes the next showDialog(3) go through dialog creation
        // again.
        outer.removeDialog(3);
        Toast.makeText(
            outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
