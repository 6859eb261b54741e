/*
 * Times code sections and keeps per-section totals in one process-wide map. trace() starts the
 * clock, and closing the returned TraceSection measures the elapsed realtime, adds it to the
 * totals under the key "tag name" and logs it at verbose level. printStats() reads the same map.
 * Both paths lock on the map, so sections may close on different threads.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Timing of code sections: a section opened with {@link #trace} is logged with its length when it
 * is closed, and the totals per section can be printed with {@link #printStats}.
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";

    /**
     * Maps each key to {run count, total ms}; a TreeMap is used so printStats lists the sections
     * alphabetically.
     */
    private static final Map<String, long[]> stats = new TreeMap<>();

    private DebugLog() {
    }

    /**
     * Use the result in try-with-resources so that close() still runs when the timed code throws.
     */
    public static TraceSection trace(String tag, String name) {
        return new TraceSection(tag, name);
    }

    /** Logs, per section, how often it ran and its total time in milliseconds. */
    public static void printStats() {
        synchronized (stats) {
            for (Map.Entry<String, long[]> entry : stats.entrySet()) {
                Log.debug(TAG, entry.getKey() + ": count=" + entry.getValue()[0] + ", total=" + entry.getValue()[1] + "ms");
            }
        }
    }

    static void record(String key, long millis) {
        synchronized (stats) {
            long[] value = stats.get(key);
            if (value == null) {
                value = new long[2];
                stats.put(key, value);
            }
            // For example, two closes of "A b" that take 3 ms and 5 ms leave {2, 8}.
            value[0]++;
            value[1] += millis;
        }
    }

    /** One timed section; closing it twice records it once. */
    public static final class TraceSection implements AutoCloseable {
        private final String tag;
        private final String name;
        /**
         * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so a
         * duration cannot go negative when the user changes the time.
         */
        private final long start = SystemClock.elapsedRealtime();
        private boolean closed;

        TraceSection(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            long millis = SystemClock.elapsedRealtime() - start;
            record(tag + " " + name, millis);
            Log.verbose(tag, name + " took " + millis + "ms");
        }
    }
}
