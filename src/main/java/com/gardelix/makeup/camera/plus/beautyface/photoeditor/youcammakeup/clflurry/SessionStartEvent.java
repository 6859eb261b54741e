/*
 * Builds the session start event and holds the shared wall-clock and monotonic start times.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

/**
 * The start of a consultation session. The start time is kept process-wide until the session
 * ends, so {@link SessionEndEvent} can report the duration; 0 means no session is running.
 */
public class SessionStartEvent extends SessionEvent {

    /**
     * start_time is read when the event is built, so setStartTime must be called first.
     */
    private static volatile long startTime;
    /**
     * Volatile, so a value set on one thread is seen when the end event is built on another;
     * SessionEndEvent reads it but never resets it.
     */
    private static volatile long startNanoTime;

    public SessionStartEvent() {
        setName("YMK_Session_Start");
        params = createParams();
        params.put("session_id", getEventSessionId());
        params.put("start_time", String.valueOf(startTime));
    }

    public static long getStartTime() {
        return startTime;
    }

    public static void setStartTime(long millis) {
        startTime = millis;
    }

    static long getStartNanoTime() {
        return startNanoTime;
    }

    public static void setStartNanoTime(long nanos) {
        startNanoTime = nanos;
    }
}
