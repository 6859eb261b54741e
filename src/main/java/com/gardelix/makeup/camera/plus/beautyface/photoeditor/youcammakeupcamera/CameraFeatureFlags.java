/*
 * Reports whether the device can run the live camera and related features from the OS level, CPU
 * maximum frequency, CameraUtils checks and stored benchmark results. Only liveSupported is
 * cached: updateLiveSupport writes it and isLiveSupported returns it, so it reads false until the
 * first update.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.os.Build;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.pf.common.android.DeviceUtils;
import com.pf.makeupcam.utility.CameraUtils;

/**
 * The utility class provides live camera feature related flags.
 */
public final class CameraFeatureFlags {
    private static boolean liveSupported;

    public static boolean isLiveCamSupported() {
        Integer maxCpuFrequency = Globals.getCpuMaxFrequency();
        // A null frequency counts as out of range, which makes the result false.
        boolean cpuFrequencyInRange = (maxCpuFrequency != null) && (maxCpuFrequency >= 1000000);
        return CameraUtils.SUPPORTED
                && !CameraUtils.isBlocked()
                && cpuFrequencyInRange;
    }

    public static boolean isHighEndDevice() {
        Integer maxCpuFrequency = Globals.getCpuMaxFrequency();
        boolean cpuFrequencyInRange = (maxCpuFrequency != null) && (maxCpuFrequency >= 1000000);
        // Unlike isLiveCamSupported, this also needs Android M, a device not flagged low-end and
        // quick-launch settings not disabled, but it skips CameraUtils.SUPPORTED.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !CameraUtils.isBlocked()
                && !CameraUtils.isLowEnd()
                && cpuFrequencyInRange
                && !QuickLaunchSettings2.isDisabled();
    }

    public static void updateLiveSupport() {
        boolean isBenchmarkOpen = QuickLaunchSettings.hasBenchmarkResult();
        boolean backCamera = PreferenceHelper.getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
        float benchmark = backCamera ? QuickLaunchSettings.getBackCameraBenchmark() : QuickLaunchSettings.getFrontCameraBenchmark();
        // With a stored result the flag is benchmark < 10 for the saved facing, back when the
        // preference is true and front otherwise: 8.5 gives true, 12 gives false. Without one it
        // is true only for a readable frequency of at most 1500000.
        if (!isBenchmarkOpen) {
            Integer maxCpuFrequency = DeviceUtils.getMaxCpuFrequency();
            boolean cpuFrequencyInRange = (maxCpuFrequency != null) && (maxCpuFrequency <= 1500000);
            liveSupported = cpuFrequencyInRange;
        } else {
            liveSupported = benchmark < 10;
        }
    }

    public static boolean isLiveSupported() {
        return liveSupported;
    }

    /** A video call needs the live camera and Android M or newer. */
    public static boolean isVideoCallSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLiveCamSupported();
    }

    /**
     * Checks the OS level only; the camera is not considered.
     */
    public static boolean isAndroidLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
