// Stand-in for the BeautyCircle analytics: source of the next live-list visit.
package com.cyberlink.beautycircle.controller.clflurry;

public final class LiveListEntryEvent {
    private static volatile String source;

    private LiveListEntryEvent() {
    }

    public static void setSource(String value) {
        source = value;
        ClFlurryTracker.record("LiveListEntry", "source", value);
    }

    public static String getSource() {
        return source;
    }
}
