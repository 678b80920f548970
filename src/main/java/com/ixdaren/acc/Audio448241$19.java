package com.ixdaren.acc;

import android.widget.Toast;

final class Audio448241$19
  implements Runnable
{
  final Audio448241 owner;

  Audio448241$19(Audio448241 paramAudio448241)
  {
    this.owner = paramAudio448241;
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
