/*
 * Keeps a launch counter and the time of the latest launch in a preferences store named
 * "LaunchRecorder", through one shared instance; record() adds one to the count and stamps the
 * current wall-clock time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.pf.common.utility.SharedPrefsWrapper;

/**
 * Counts the launches of the live camera and keeps the time of the last one.
 */
public final class LaunchRecorder {

    private static final LaunchRecorder INSTANCE = new LaunchRecorder();
    private static final String KEY_COUNT = "LAUNCH_COUNT";
    private static final String KEY_LAST = "LAST_LAUNCH_TIME";

    private final SharedPrefsWrapper prefs = new SharedPrefsWrapper("LaunchRecorder");

    private LaunchRecorder() {
    }

    public static LaunchRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized because the count is read, incremented and written back; two unsynchronized
     * calls could both read 4 and both write 5, losing a launch.
     */
    public synchronized void record() {
        prefs.putInt(KEY_COUNT, getLaunchCount() + 1);
        prefs.putLong(KEY_LAST, System.currentTimeMillis());
    }

    public int getLaunchCount() {
        // 0 until record() has run once.
        return prefs.getInt(KEY_COUNT, 0);
    }
}
