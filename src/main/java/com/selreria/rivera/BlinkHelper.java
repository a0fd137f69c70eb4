package com.selreria.rivera;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start and stop, for the paused time label.
 */
public class BlinkHelper implements Runnable {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
