/*
 * Supplies retry counts: a limit two above the global base, capped at 19, and a fixed default of
 * 10.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;

/** Retry policy. */
public final class RetryPolicy {
    public static int getRetryLimit() {
        final int scaledRetryLimit = Globals.getBaseRetryLimit() + 2;
        // A base of 5 gives 7, and a base of 18 gives 20, clamped to 19.
        return scaledRetryLimit >= 19 ? 19:scaledRetryLimit;
    }

    public static int getDefaultRetryCount() {
        return 10;
    }
}
