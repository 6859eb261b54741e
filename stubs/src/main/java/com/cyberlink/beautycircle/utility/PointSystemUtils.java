// Replaces the BeautyCircle reward-points switch: off.
package com.cyberlink.beautycircle.utility;

public final class PointSystemUtils {
    private PointSystemUtils() {
    }

    public static boolean isPointSystemEnabled() {
        return false;
    }
}
