package com.ixdaren.acc;

import android.widget.Toast;

final class Audio448269$19
	implements Runnable
{
	final Audio448269 this$0;

	Audio448269$19(Audio448269 audio448269)
	{
		super();
		this$0 = audio448269;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and a long toast is shown instead of the track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
