/*
 * Keeps one process-wide volatile flag that the hair dye panel sets and other code reads; a write
 * on one thread is seen by readers on every other.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

/**
 * Whether the hair dye panel is open, so other parts can leave the hair alone meanwhile.
 */
public final class HairDyeState {

    private static volatile boolean active;

    private HairDyeState() {
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    public static boolean isActive() {
        return active;
    }
}
