/*
 * Runnable that removes dialog 3 from its Audio213727 and shows a long toast saying the track info
 * could not be got.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio213727TrackInfoErrorToast
    implements Runnable
{

    final Audio213727 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio213727TrackInfoErrorToast(Audio213727 audio)
    {
        outer = audio;
    }
}
