// Replaces the BeautyCircle library set-up: remembers that it ran.
package com.cyberlink.beautycircle;

public final class BeautyCircleSetup {
    private static volatile boolean initialized;

    private BeautyCircleSetup() {
    }

    public static synchronized void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
