/*
 * Keeps one process-wide copy of the best known device location. Each reported fix is merged with
 * the cached one and the system's last known fix through GpsUtils.getBetterLocation. The single
 * instance is created lazily by the holder class, and the cached value is volatile and handed out
 * only as copies.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.pf.common.android.location.GpsUtils;

public final class LocationCache {

    private static class Holder {
        private static final LocationCache instance = new LocationCache();
    }

    public static LocationCache getInstance() {
        return Holder.instance;
    }

    private volatile Location cachedLocation;

    private LocationCache() {}

    public void updateLocation(final Location aLocation) {
        Location oldLocation = cachedLocation;

        // With no new fix, the system's last known location either seeds an empty cache or
        // competes with the cached one. With a new fix, that fix is weighed against both.
        if (aLocation == null) {
            if (oldLocation == null) {
                oldLocation = findLastKnownLocation(Globals.getAppContext());
                cachedLocation = oldLocation != null ? new Location(oldLocation) : null;
            } else {
                cachedLocation =  new Location(GpsUtils.getBetterLocation(oldLocation, findLastKnownLocation(Globals.getAppContext())));
            }

        } else {
            if (oldLocation == null) {
                cachedLocation = new Location(GpsUtils.getBetterLocation(aLocation, findLastKnownLocation(Globals.getAppContext())));
            } else {
                Location current = findLastKnownLocation(Globals.getAppContext());
                cachedLocation = new Location(GpsUtils.getBetterLocation(aLocation, GpsUtils.getBetterLocation(oldLocation, current)));
            }
        }
    }

    public Location getLocation() {
        // Returns a copy, so callers cannot change the cached object.
        return cachedLocation == null ? null : new Location(cachedLocation);
    }

    private Location findLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            // Without a LocationManager, a copy of the cached location is returned instead.
            return getLocation();
        }

        // Providers are tried in this order and the first non-null result wins; if all of them
        // return null, null is returned.
        String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

        for (String provider : providers) {
            Location location = GpsUtils.getLastKnownLocation(locationManager, provider, cachedLocation);

            if (location != null) {
                return location;
            }
        }

        return null;
    }
}
