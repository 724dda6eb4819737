/*
 * Runnable that closes dialog 3 on Audio209701, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.obmelix.nada.adzan.kids;

import android.widget.Toast;

final class Audio209701TrackInfoErrorToast implements Runnable
{
  final Audio209701 audio;
  
  Audio209701TrackInfoErrorToast(Audio209701 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
