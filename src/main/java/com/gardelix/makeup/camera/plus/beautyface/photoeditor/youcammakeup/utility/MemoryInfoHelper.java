/*
 * Builds short memory and account text for debugging. It produces a toast of the Java heap in use,
 * and a multi-line summary of the Java heap, account details, native heap and total device memory.
 * Byte counts are converted to megabytes and truncated to two decimals.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push.PushListener;
import com.pf.common.utility.Toaster;

import java.util.Objects;

public final class MemoryInfoHelper {

    /**
     * Read once when the class loads, so later changes to the test config do not affect
     * logMemoryUsage.
     */
    private static final boolean debugEnabled = TestConfigHelper.getInstance().isMemoryInfoEnabled();

    public static void logMemoryUsage() {
        if (!debugEnabled) {
            return;
        }
        Toaster.show(buildJvmUsageText());
    }

    private static CharSequence buildJvmUsageText() {
        return "JVM InUsed:" + formatMegabytes(getUsedJavaMemory()) + " MB";
    }

    public static String buildDebugSummary() {
        return buildJavaMemoryText() + "\n" + buildAccountSummary() + "\n" + buildNativeMemoryText() + "\n" + buildTotalMemoryText();
    }

    private static String buildJavaMemoryText() {
        return "JU:" + formatMegabytes(getUsedJavaMemory()) + " MB\nJM:" + formatMegabytes(getMaxJavaMemory()) + "MB";
    }

    public static String buildAccountSummary() {
        return "C:" + AccountManager.getCountryCode() + "\n" + "PQ:" + PreferenceHelper.getPhotoQuality() + "\n" + "PushID: " + PushListener.getPushId();
    }

    public static String buildNativeMemoryText() {
        return "NA:" + formatMegabytes(Debug.getNativeHeapAllocatedSize()) + "MB\nNS:" + formatMegabytes(Debug.getNativeHeapSize()) + "MB";
    }

    private static String buildTotalMemoryText() {
        return "TM:" + getTotalMemoryText() + " MB";
    }

    public static String getTotalMemoryText() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // requireNonNull throws NullPointerException if the activity manager service is not
        // returned.
        Objects.requireNonNull((ActivityManager) Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return formatMegabytes(memoryInfo.totalMem);
    }

    /**
     * Truncates rather than rounds: 1,000,000 bytes is 0.9537 MB, times 100 gives 95.37, the int
     * cast gives 95, and the result is 0.95.
     */
    private static String formatMegabytes(long bytes) {
        return String.valueOf(((float) ((int) (toMegabytes(bytes) * 100.0f))) / 100.0f);
    }

    /**
     * Divides by 1024 squared, which is 1,048,576, so 1,572,864 bytes gives 1.5.
     */
    private static float toMegabytes(long bytes) {
        return (float) (bytes / Math.pow(1024.0d, 2.0d));
    }

    /**
     * The heap the runtime has reserved minus the free part of it, which is the memory in use now,
     * not the maximum heap.
     */
    private static long getUsedJavaMemory() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static long getMaxJavaMemory() {
        return Runtime.getRuntime().maxMemory();
    }
}
