package com.elmetec.murotalmetodeummionline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread, once started by posting tickRunnable,
 * until cancel().
 */
public class DelayedRunnable {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500L;
    public final Runnable tickRunnable;

    public DelayedRunnable(final Runnable runnable) {
        tickRunnable = new Runnable() {
            public void run() {
                runnable.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }

    public void cancel() {
        running = false;
        handler.removeCallbacks(tickRunnable);
    }
}
