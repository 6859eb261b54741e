// Replaces the maker's common library (com.pf.common.debug.DebugTimer): logs how long a section took, when enabled.
package com.pf.common.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

public final class DebugTimer {

    /** Closing it logs the section's time. */
    public interface Token extends AutoCloseable {
        @Override
        void close();
    }

    private static final Token NONE = new Token() {
        @Override
        public void close() {
        }
    };

    private final boolean enabled;
    private final String name;

    private DebugTimer(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static DebugTimer create(boolean enabled, String name) {
        return new DebugTimer(enabled, name);
    }

    public Token start() {
        if (!enabled) {
            return NONE;
        }
        final long begin = SystemClock.elapsedRealtime();
        return new Token() {
            @Override
            public void close() {
                Log.debug("DebugTimer", name + " took " + (SystemClock.elapsedRealtime() - begin) + " ms");
            }
        };
    }
}
