/*
 * Reads the screen size from the app context's display metrics; the tall test compares long and
 * short sides, so it gives the same answer in either orientation.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.util.DisplayMetrics;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;

/**
 * The screen's size, from the app's display metrics.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getWidthInPixel() {
        return Globals.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** Long side at least 16/9 of the short side (a "tall" screen); 4:3-like screens are not. */
    public static boolean isTallScreen() {
        DisplayMetrics metrics = Globals.getAppContext().getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Cross-multiplying avoids division: 1920x1080 gives 17280 >= 17280 (tall), 1024x768 gives
        // 9216 < 12288 (not tall); a zero short side is never tall.
        return shortSide > 0 && longSide * 9 >= shortSide * 16;
    }
}
