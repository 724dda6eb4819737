/*
 * Calls the given runnable on the main thread's Handler every 500 ms between start() and stop(),
 * with the first call one interval after start().
 */
package com.obmelix.nada.adzan.kids;

import android.os.Handler;
import android.os.Looper;

// Runs the given runnable (which toggles a view) every half second until stopped
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run()
        {
            // The flag also stops a tick that was already running when stop() was called, so no
            // tick is posted again after it.
            if (running) {
                blink.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable blink)
    {
        this.blink = blink;
    }

    public void start()
    {
        // Without this guard a second start would post a second chain of ticks and double the
        // blink rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
