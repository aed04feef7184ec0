/*
 * Repeats a caller's Runnable on the main looper every 500 ms: start posts the repeat runnable,
 * which runs the tick and posts itself again, and stop removes it.
 */
package com.alneza.zik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped, e.g. to blink the paused time.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted only after this one has run, so a slow tick delays the
            // following ones instead of piling them up.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running timer starts over. */
    public void start() {
        // Removing first keeps two chains from running when start is called twice.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    /** Stops ticking; callers restore whatever the tick changed. */
    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
