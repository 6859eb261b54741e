/*
 * Keeps one static session id for the class, set through setSessionId; the constructor passes a
 * null event name up.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

public class SessionEvent extends AnalyticsEvent {

    private static String sessionId = "";

    public static void setSessionId(String paramSessionId) {
        sessionId = paramSessionId;
    }

    protected SessionEvent() {
        super(null);
    }
}
