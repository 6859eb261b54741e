/*
 * Decides which launcher features and ads to turn off on weak hardware, using a fixed list of
 * device models and per-item bounds on the memory size the device reports. Banner and BC page
 * checks use only the memory bound, while the other launcher checks also disable on any listed
 * model. An unknown memory size never counts as low.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.google.common.collect.ImmutableSet;
import com.pf.common.android.DeviceUtils;

import java.util.Set;

public final class LowMemoryRestriction {

    /**
     * Devices treated as low memory devices; some launcher items are disabled on them
     */
    private static final Set<DeviceInfoUtils.DeviceModel> lowMemoryDevices = ImmutableSet.of(
            new DeviceInfoUtils.DeviceModel("samsung", "SM-J250G")
    );

    /**
     * Items disabled when the device memory is at or below the item's memory bound
     */
    private enum DisableItem {
        /**
         * Bounds are compared in the units getMemorySize reports; cards use a higher bound, so a
         * reported 1000000 disables cards but not the banner.
         */
        LAUNCHER_BANNER(819200L),
        LAUNCHER_CARDS(1153433L),
        LAUNCHER_HOROSCOPE(819200L),
        LAUNCHER_BACKKEY_AD(819200L),
        LAUNCHER_BC_PAGE(819200L),
        LAUNCHER_TRENDING(819200L),
        DFP_AD(819200L);

        private final long memoryBound;

        DisableItem(final long memoryBound) {
            this.memoryBound = memoryBound;
        }

        public boolean isLowMemory() {
            Integer memory = DeviceUtils.getMemorySize();
            // Inclusive: memory equal to the bound counts as low.
            return memory != null && memory <= memoryBound;
        }
    }

    public static boolean isLowMemoryDevice() {
        // Matches the current device against the list by equality, not by memory.
        return lowMemoryDevices.contains(DeviceInfoUtils.DeviceModel.CURRENT);
    }

    public static boolean isLauncherBannerDisabled() {
        return DisableItem.LAUNCHER_BANNER.isLowMemory();
    }

    public static boolean isLauncherCardsDisabled() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_CARDS.isLowMemory();
    }

    public static boolean isLauncherHoroscopeDisabled() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_HOROSCOPE.isLowMemory();
    }

    public static boolean isLauncherBackKeyAdDisabled() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_BACKKEY_AD.isLowMemory();
    }

    public static boolean isLauncherBcPageDisabled() {
        return DisableItem.LAUNCHER_BC_PAGE.isLowMemory();
    }

    public static boolean isLauncherTrendingDisabled() {
        return isLowMemoryDevice() || DisableItem.LAUNCHER_TRENDING.isLowMemory();
    }
}
