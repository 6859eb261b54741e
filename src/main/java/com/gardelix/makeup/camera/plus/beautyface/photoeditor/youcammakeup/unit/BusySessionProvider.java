/*
 * Hands out busy sessions; showBusy simply returns the default session.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

public interface BusySessionProvider {
    BusySession acquireSession(long timeoutMs, int criticalLevel);

    BusySession acquireDefaultSession();

    default BusySession showBusy() {
        return acquireDefaultSession();
    }
}
