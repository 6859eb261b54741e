// Stand-in for the BeautyCircle analytics: a custom-tab load step, recorded when created.
package com.cyberlink.beautycircle.controller.clflurry;

public class ChromeTabLoadEvent {
    public ChromeTabLoadEvent(long timestamp, long startTime, String state) {
        ClFlurryTracker.record("ChromeTabLoad", "timestamp", timestamp, "startTime", startTime, "state", state);
    }

    /** The time as the event stores it: whole seconds. */
    public static long timestamp(long millis) {
        return millis / 1000L;
    }
}
