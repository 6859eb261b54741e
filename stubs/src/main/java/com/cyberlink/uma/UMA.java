// Stand-in for the UMA analytics library: records the events it is sent.
package com.cyberlink.uma;

import com.cyberlink.uma.countly.Countly;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UMA {
    private static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    private UMA() {
    }

    public static void logEvent(String event) {
        LOGGED.add(event);
        Countly.queue(event);
    }

    /** Sends every queued event. */
    public static void flush() {
        SENT.addAll(Countly.flush());
    }

    /** Every event logged so far, in order. */
    public static List<String> getLoggedEvents() {
        synchronized (LOGGED) {
            return new ArrayList<>(LOGGED);
        }
    }

    /** Every event flushed so far, in order. */
    public static List<String> getSentEvents() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
