package com.ixdaren.acc;

import android.widget.Toast;

final class Audio448265$19 implements Runnable {
    final Audio448265 outer;

    Audio448265$19(Audio448265 audio448265Activity) {
        this.outer = audio448265Activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is gone before the toast. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
