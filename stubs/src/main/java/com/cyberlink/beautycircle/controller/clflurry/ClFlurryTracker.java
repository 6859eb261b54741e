// Stand-in for the BeautyCircle analytics tracker: holds the current sources and records every event sent.
package com.cyberlink.beautycircle.controller.clflurry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClFlurryTracker {
    public static volatile String source;
    public static volatile String sourcePage;
    public static volatile String sourceType;
    public static volatile String sourceId;
    public static volatile String loginSource;

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private ClFlurryTracker() {
    }

    /** One recorded event: its name and parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }

        @Override
        public String toString() {
            return name + params;
        }
    }

    public static void record(String name, Object... nameValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            params.put(String.valueOf(nameValues[i]), nameValues[i + 1]);
        }
        EVENTS.add(new Event(name, params));
    }

    /** Every event recorded so far, in order. */
    public static List<Event> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
