/*
 * Reports locations from the platform LocationManager, using either the network or the GPS
 * provider, to a single listener. It registers itself for updates and passes each change on with
 * the previous fix and time.
 */
package com.dorrero.android.brandmark.core.backend;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class NetworkLocationTracker implements LocationTracker, LocationListener {

    private boolean enabled = false;

    public enum Provider {
        NETWORK,
        GPS
    }

    private LocationManager locationManager;

    private String provider;

    private boolean started;

    private Location lastLocation;
    private long lastUpdateTime;

    private Listener listener;

    public NetworkLocationTracker(Context context, Provider provider) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Any value other than NETWORK selects the GPS provider. Whether it is enabled is read
        // once here and is not refreshed later.
        this.provider = provider == Provider.NETWORK ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            if (locationManager != null)
                enabled = locationManager.isProviderEnabled(this.provider);
        } catch (Exception ignored) {
        }
    }

    public void start(Listener listener) {
        this.listener = listener;
        requestUpdates();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void requestUpdates() {
        if (started) {
            return;
        }
        started = true;
        try {
            // Requests updates at least 60 ms and 10 m apart, delivered to onLocationChanged.
            locationManager.requestLocationUpdates(provider, 60, 10, this);
            lastLocation = locationManager.getLastKnownLocation(provider);
            if (lastLocation != null) {
                // The cached fix is passed in while also already stored as lastLocation, so this
                // first callback gets the same location as both previous and new.
                onLocationChanged(lastLocation);
            }
        }catch (SecurityException ex){
            started = false;
            onLocationChanged((Location) null);
        }
        lastUpdateTime = 0;
    }

    public void stop() {
        if (started) {
            try {
                locationManager.removeUpdates(this);
            }catch (SecurityException ignored){

            }
            started = false;
            // Dropping the listener means any callback arriving after stop reaches no one.
            listener = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        long time = System.currentTimeMillis();
        if (listener != null) {
            listener.onLocationUpdated(lastLocation, lastUpdateTime, location, time);
        }
        lastLocation = location;
        lastUpdateTime = time;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
