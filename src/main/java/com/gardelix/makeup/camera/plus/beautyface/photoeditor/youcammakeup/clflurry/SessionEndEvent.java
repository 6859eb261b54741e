/*
 * Builds the session end event with the session id and the whole seconds elapsed since the
 * nanosecond start stored by SessionStartEvent.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.concurrent.TimeUnit;

/**
 * The end of a consultation session, with its length in seconds measured from the recorded start.
 */
public class SessionEndEvent extends SessionEvent {

    public SessionEndEvent() {
        setName("YMK_Session_End");
        params = createParams();
        params.put("session_id", getEventSessionId());
        long start = SessionStartEvent.getStartNanoTime();
        // With no recorded start the duration is 0; otherwise it is truncated, so 90.9 s elapsed
        // reports "90".
        long seconds = start > 0L ? TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) : 0L;
        params.put("duration", String.valueOf(seconds));
    }
}
