package com.ixdaren.acc;

import android.widget.Toast;

final class Audio448249$19
  implements Runnable
{
  final Audio448249 owner;

  Audio448249$19(Audio448249 paramAudio448249)
  {
    this.owner = paramAudio448249;
  }

  /**
   * Removes dialog 3, then shows a long toast saying track info failed.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
