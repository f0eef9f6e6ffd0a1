/*
 * Repeats a task on the main thread every 500 ms by having each run post the next one, until stop
 * removes the pending run.
 */
package com.callera.lagupophitsoff;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second, until stopped.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Rescheduled only after the task returns, so a task that throws ends the chain.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a running blinker starts over. */
    void start() {
        // Removing first keeps a single chain running; the first tick comes after a full interval,
        // not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
