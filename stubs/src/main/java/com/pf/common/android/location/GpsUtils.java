// Replaces the maker's common library (com.pf.common.android.location.GpsUtils): choosing between location fixes.
package com.pf.common.android.location;

import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

public final class GpsUtils {

    private static final long SIGNIFICANTLY_NEWER = TimeUnit.MINUTES.toMillis(2);

    private GpsUtils() {
    }

    /** The better of two fixes: a much newer one wins, else the more accurate one (null counts as worst). */
    public static Location getBetterLocation(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        long delta = a.getTime() - b.getTime();
        if (delta > SIGNIFICANTLY_NEWER) {
            return a;
        }
        if (delta < -SIGNIFICANTLY_NEWER) {
            return b;
        }
        if (a.hasAccuracy() != b.hasAccuracy()) {
            return a.hasAccuracy() ? a : b;
        }
        return a.getAccuracy() <= b.getAccuracy() ? a : b;
    }

    /** The provider's last fix if it is better than the given one; null when there is none or no permission. */
    public static Location getLastKnownLocation(LocationManager manager, String provider, Location current) {
        try {
            if (manager == null || !manager.isProviderEnabled(provider)) {
                return current;
            }
            return getBetterLocation(manager.getLastKnownLocation(provider), current);
        } catch (SecurityException | IllegalArgumentException e) {
            return current;
        }
    }
}
