/*
 * Keeps start times by integer id in one shared SparseArray, taken from
 * SystemClock.elapsedRealtime(), which keeps counting through sleep and ignores wall-clock
 * changes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.TimeUnit;

/**
 * Numbered timers shared by the app, for timing start-up steps.
 */
public final class StopWatch {

    private static final StopWatch INSTANCE = new StopWatch();

    private final SparseArray<Long> starts = new SparseArray<>();

    private StopWatch() {
    }

    public static StopWatch getInstance() {
        return INSTANCE;
    }

    /** Starts, or restarts, timer number id. */
    public synchronized void start(int id) {
        // Synchronized because SparseArray is not thread-safe and timers are shared across the
        // app.
        starts.put(id, SystemClock.elapsedRealtime());
    }

    /** Time since timer id started, in the unit given; 0 for a timer never started. */
    public synchronized long elapsed(int id, TimeUnit unit) {
        Long start = starts.get(id);
        // TimeUnit.convert truncates: 1999 ms asked for in seconds gives 1.
        return start == null ? 0L : unit.convert(SystemClock.elapsedRealtime() - start, TimeUnit.MILLISECONDS);
    }
}
