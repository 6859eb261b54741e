// Replaces the maker's common library (com.pf.common.utility.Stopwatch): measures elapsed time across start/stop.
package com.pf.common.utility;

import android.os.SystemClock;

public final class Stopwatch {

    private long elapsed;
    private long startedAt = -1;

    /** Made running. */
    public Stopwatch() {
        start();
    }

    public synchronized void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stop() {
        if (startedAt >= 0) {
            elapsed += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }

    /** Back to zero, stopped. */
    public synchronized void reset() {
        elapsed = 0;
        startedAt = -1;
    }

    /** Milliseconds counted so far. */
    public synchronized long elapsed() {
        return elapsed + (startedAt >= 0 ? SystemClock.elapsedRealtime() - startedAt : 0);
    }
}
