// Replaces the maker's common library (com.pf.common.utility.IntervalTimer): runs a task repeatedly on the main thread.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

public final class IntervalTimer {

    private final long intervalMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Runnable current = task;
            if (!running) {
                return;
            }
            handler.postDelayed(this, intervalMillis);
            if (current != null) {
                current.run();
            }
        }
    };

    public IntervalTimer(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    /** The first run comes one interval after starting. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, intervalMillis);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Starts counting the interval again from now. */
    public void restart() {
        stop();
        start();
    }
}
