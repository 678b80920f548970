/*
 * Reposts one Runnable to a main-looper Handler after each tick, so ticks keep coming until stop
 * clears running and removes the pending post.
 */
package com.ixdaren.acc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
class BlinkTimer {
    private static final long INTERVAL = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Checked after tick, so a tick that calls stop ends the chain.
            if (running)
                handler.postDelayed(this, INTERVAL);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (running)
            return;
        running = true;
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(repeater, INTERVAL);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
