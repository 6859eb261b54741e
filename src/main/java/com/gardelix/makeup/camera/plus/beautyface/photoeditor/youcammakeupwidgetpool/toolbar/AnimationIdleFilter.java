/*
 * Holds a single flag that starts idle; setBusy clears it, reset restores it, and callers check
 * isIdle before acting on a menu tap.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

/**
 * Tells whether the makeup menu's expand/collapse animation has finished, so menu taps know
 * whether the adapter may handle them.
 */
public final class AnimationIdleFilter {
    private boolean idle = true;

    public boolean isIdle() {
        return idle;
    }

    public void setBusy() {
        idle = false;
    }

    public void reset() {
        idle = true;
    }
}
