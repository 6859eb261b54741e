/*
 * Each quality is a long-edge length in pixels. MemoryCriteria maps the device's per-app memory
 * class to a maximum length, and getSupportedQualities and getOutputSize cap the qualities by that
 * maximum. The chosen quality is read from PreferenceHelper, and isHdEnabled counts the two
 * largest qualities as HD.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting;

import android.app.ActivityManager;
import android.content.Context;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The size photos are edited and saved at, chosen in the settings. The device's memory decides
 * the largest size it can handle.
 */
public enum PhotoQuality {
    /**
     * These constants are declared in ascending order, which is what makes the list from
     * getSupportedQualities smallest first.
     */
    NORMAL(1280),
    HIGH(2048),
    SMART_HD(3264),
    ULTRA_HD(4096);

    /** How much memory the app may use, from the device's per-app memory class (MB). */
    public enum MemoryCriteria {
        LOW(2048),
        MEDIUM(3264),
        HIGH(4096);

        private final int maxLength;

        MemoryCriteria(int maxLength) {
            this.maxLength = maxLength;
        }

        public static MemoryCriteria getCurrent() {
            ActivityManager manager = (ActivityManager) Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            // With no ActivityManager the memory class counts as 0, which gives LOW.
            int memoryClass = manager != null ? manager.getMemoryClass() : 0;
            // Example: memory class 192 is not below 128 but is below 256, so it gives MEDIUM with
            // a maximum of 3264.
            if (memoryClass < 128) {
                return LOW;
            }
            return memoryClass < 256 ? MEDIUM : HIGH;
        }
    }

    private final int longEdge;

    PhotoQuality(int longEdge) {
        this.longEdge = longEdge;
    }

    /** The qualities this device can handle, smallest first. */
    public static List<PhotoQuality> getSupportedQualities() {
        List<PhotoQuality> list = new ArrayList<>();
        for (PhotoQuality quality : values()) {
            // Example: on a LOW device (2048) only NORMAL and HIGH pass; on a HIGH device (4096)
            // all four pass.
            if (quality.longEdge <= getMaxGpuTextureLength()) {
                list.add(quality);
            }
        }
        return list;
    }

    /** The long edge, in pixels, photos get at this quality on this device. */
    public static int getOutputSize(PhotoQuality quality) {
        // Clamps the quality to the device: ULTRA_HD (4096) on a MEDIUM device gives 3264.
        return Math.min(quality.longEdge, getMaxGpuTextureLength());
    }

    /** The longest edge the device's memory allows for one image. */
    public static int getMaxGpuTextureLength() {
        return MemoryCriteria.getCurrent().maxLength;
    }

    /** Whether the ad of the save dialog loads late: HD saves of the image take longer. */
    public static boolean isDelayLoadAd(long imageId) {
        return isHdEnabled();
    }

    /** Whether the chosen quality is one of the HD ones. */
    public static boolean isHdEnabled() {
        PhotoQuality quality = PreferenceHelper.getPhotoQuality();
        return quality == SMART_HD || quality == ULTRA_HD;
    }

    /** The title string "photo_quality_&lt;name&gt;"; 0 while the app has no such string. */
    public int getTitleResId() {
        Context context = Globals.getAppContext();
        // Looks the string up by name at run time, so SMART_HD gives photo_quality_smart_hd.
        // Locale.US keeps the lower-casing independent of the device language.
        return context.getResources().getIdentifier("photo_quality_" + name().toLowerCase(java.util.Locale.US), "string", context.getPackageName());
    }
}
