/*
 * Runnable that closes dialog 3 on the Audio209669 activity and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209669TrackInfoErrorToast implements Runnable {
    final Audio209669 audio;
    
    Audio209669TrackInfoErrorToast(Audio209669 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
