// Replaces the maker's heartbeat library (com.pf.heartbeat.location.LocationFetcher): one location fix for a heartbeat.
package com.pf.heartbeat.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.location.GpsUtils;

import java.util.concurrent.Callable;

public final class LocationFetcher {

    private final Context context;

    public LocationFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The best last-known fix of the device's providers; fails when there is none. */
    public ListenableFuture<Location> requestLocation() {
        ListenableFutureTask<Location> task = ListenableFutureTask.create(new Callable<Location>() {
            @Override
            public Location call() {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location best = null;
                if (manager != null) {
                    for (String provider : manager.getAllProviders()) {
                        best = GpsUtils.getLastKnownLocation(manager, provider, best);
                    }
                }
                if (best == null) {
                    throw new IllegalStateException("No location available");
                }
                return best;
            }
        });
        task.run();
        return task;
    }

    /** The coordinate rounded to 2 decimals (about 1 km), so it does not pinpoint the user. */
    public static double roundCoordinate(double coordinate) {
        return Math.round(coordinate * 100.0) / 100.0;
    }
}
