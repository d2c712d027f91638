/*
 * Runs the given Runnable every INTERVAL_MILLIS on the main looper. A self-reposting tick keeps it
 * going, and the running flag stops start() from posting a second chain.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread about twice a second from start() until stop(). The screens
 * use it to blink the current time while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    /**
     * Each run calls blink and then posts itself again, so the chain keeps going until stop()
     * removes the pending post.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; does nothing while already blinking. */
    public void start() {
        // Without this guard a second start() would post a second chain, and blink would run twice
        // per interval.
        if (!running) {
            running = true;
            // The first blink comes one interval after start(), not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /** Stops blinking. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
