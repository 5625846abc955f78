package com.velnorel.texturemapview.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The phone's position from LocationManager: the newest last known fix first, then every update
 * from the GPS and network providers until unregistered. Callbacks run on the main thread.
 */
public class LocationProvider {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long MIN_UPDATE_TIME_MS = 1000;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener updateListener;

    public LocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Posts the first delivery to the main thread, so the caller can finish setting up first.
     * That delivery is the newest last known fix, or null when there is none or the location
     * permission is missing; updates follow unless the listener unregistered meanwhile.
     */
    public void getBestLocation(final LocationGetListener listener) {
        unregisterLocationUpdaterListener();
        final LocationListener updates = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.getLocationInfo(location);
            }

            // Abstract before API 30, so implemented for older phones.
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
        updateListener = updates;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (updateListener != updates) return;
                listener.getLocationInfo(getLastKnownLocation());
                if (updateListener != updates) return;
                for (String provider : PROVIDERS) {
                    if (!locationManager.getAllProviders().contains(provider)) continue;
                    try {
                        locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, 0, updates, Looper.getMainLooper());
                    } catch (SecurityException e) {
                        // No location permission: no updates.
                    }
                }
            }
        });
    }

    public void unregisterLocationUpdaterListener() {
        if (updateListener == null) return;
        locationManager.removeUpdates(updateListener);
        updateListener = null;
    }

    /** The most recent of the providers' last known fixes, or null. */
    private Location getLastKnownLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider)) continue;
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // No location permission: no fix.
            }
        }
        return best;
    }

    public interface LocationGetListener {
        void getLocationInfo(Location location);
    }
}
