/*
 * A static helper that logs a one-line memory snapshot at debug level.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug;

import android.os.Debug;

import com.pf.common.utility.Log;

/**
 * Logs the app's memory use (Java heap and native heap) at points where large buffers change.
 */
public final class MemoryDumper {

    private static final String TAG = "MemoryDumper";
    private static final long KB = 1024L;

    private MemoryDumper() {
    }

    public static void dump() {
        Runtime runtime = Runtime.getRuntime();
        // The used heap is allocated minus free within the current heap, not relative to
        // maxMemory. Values are truncated to whole KB; for example, 1536000 bytes logs as 1500KB.
        long used = runtime.totalMemory() - runtime.freeMemory();
        Log.debug(TAG, "java heap used=" + used / KB + "KB max=" + runtime.maxMemory() / KB
                + "KB native heap allocated=" + Debug.getNativeHeapAllocatedSize() / KB + "KB");
    }
}
