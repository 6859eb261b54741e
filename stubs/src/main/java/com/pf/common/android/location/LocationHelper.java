// Replaces the maker's common library (com.pf.common.android.location.LocationHelper): listens for location fixes while enabled.
package com.pf.common.android.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pf.common.utility.Log;

public final class LocationHelper {

    private static final long MIN_TIME_MILLIS = 60000;
    private static final float MIN_DISTANCE_METERS = 50;

    private final LocationManager manager;
    private final LocationListener listener;
    private volatile Location lastLocation;
    private boolean enabled;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = GpsUtils.getBetterLocation(location, lastLocation);
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** @param listener also told each fix; may be null */
    public LocationHelper(Activity activity, LocationListener listener) {
        this.manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /** Starts or stops listening (needs the location permission; without it nothing happens). */
    public synchronized void setEnabled(boolean enable) {
        if (enable == enabled || manager == null) {
            return;
        }
        try {
            if (enable) {
                for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    if (manager.getAllProviders().contains(provider)) {
                        manager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, updates, Looper.getMainLooper());
                        lastLocation = GpsUtils.getLastKnownLocation(manager, provider, lastLocation);
                    }
                }
            } else {
                manager.removeUpdates(updates);
            }
            enabled = enable;
        } catch (SecurityException e) {
            Log.warn("LocationHelper", "no location permission", e);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
