// Stand-in for the BeautyCircle analytics: source of the next live-room visit.
package com.cyberlink.beautycircle.controller.clflurry;

public final class LiveRoomEntryEvent {
    private static volatile String source;

    private LiveRoomEntryEvent() {
    }

    public static void setSource(String value) {
        source = value;
        ClFlurryTracker.record("LiveRoomEntry", "source", value);
    }

    public static String getSource() {
        return source;
    }
}
