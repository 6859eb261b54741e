// Replaces the maker's common library (com.pf.common.utility.AnalyticsTracker): app events, logged and kept in memory (no analytics service is connected).
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AnalyticsTracker {

    private static final int MAX_EVENTS = 200;
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Records the category code of the page the next events come from. */
    public static void logCategory(String category) {
        INSTANCE.record("category:" + category);
    }

    public void logEvent(String name) {
        record(name);
    }

    public void logEvent(String name, Map<String, String> params) {
        record(name + " " + params);
    }

    public void logEvent(String name, android.os.Bundle params) {
        record(name + " " + params);
    }

    /** The events recorded since the app started (the latest last). */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void record(String event) {
        Log.info("AnalyticsTracker", event);
        synchronized (events) {
            events.add(event);
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
    }
}
