/*
 * Holds one shared reference to the makeup state of the last apply; setLastEditState stores it and
 * getLastEditState hands back that same object.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * The makeup state a look was last applied with, kept for the save analytics.
 */
public final class ApplyStateUtils {

    /**
     * Volatile, so a state stored on one thread is seen by a reader on another.
     */
    private static volatile DataEditCenter lastEditState;

    private ApplyStateUtils() {
    }

    public static void setLastEditState(DataEditCenter state) {
        lastEditState = state;
    }

    /** The state last applied, null before the first apply. */
    public static DataEditCenter getLastEditState() {
        return lastEditState;
    }
}
