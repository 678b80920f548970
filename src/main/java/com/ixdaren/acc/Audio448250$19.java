package com.ixdaren.acc;

import android.widget.Toast;

final class Audio448250$19
  implements Runnable
{
  final Audio448250 this$0;
  
  Audio448250$19(Audio448250 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
