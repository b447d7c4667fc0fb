/*
 * Feeds device locations from the fused provider of Google Play services to a single listener. The
 * constructor checks for Play services once and, if present, prepares the clients, the callback, a
 * high-accuracy request and a matching settings request. start stores the listener; startUpdates
 * checks location settings, then permissions, before requesting updates and sending the last known
 * location. All fixes, plus a null when the settings check fails, go through dispatchLocation,
 * which also passes the previous fix and its time. A failed settings check or missing permission
 * marks Play services unavailable, so later starts on this instance do nothing.
 */
package com.dorrero.android.brandmark.core.backend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class FusedLocationTracker implements LocationTracker {

    /**
     * Stays null when Play services were missing at construction; startUpdates then never reaches
     * the code that uses it.
     */
    private FusedLocationProviderClient fusedClient;
    private SettingsClient settingsClient;

    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;

    /**
     * Makes the Play services lookup run once per instance. Failures in requestLocationUpdates
     * later force the cached answer to false.
     */
    private boolean playServicesChecked = false;
    private boolean playServicesAvailable = false;
    private boolean autoStart = true;
    private final Context context;

    public FusedLocationTracker(Context context) {
        this.context = context;
        if (isPlayServicesAvailable()) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            settingsClient = LocationServices.getSettingsClient(context);
            initLocation();
        }
    }

    /**
     * Asks for an update about every 20000 ms, accepts them as often as every 1000 ms, and uses
     * the priority passed in.
     */
    @SuppressLint("RestrictedApi")
    private void buildLocationRequest(int locationAccuracy) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(20000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(locationAccuracy);
    }

    /**
     * Set right after the settings check is issued, and cleared only when the removal task in stop
     * completes.
     */
    private boolean started;

    private void initLocation() {
        createCallback();
        buildLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // buildSettingsRequest adds locationRequest, so it must run after buildLocationRequest.
        buildSettingsRequest();
    }

    private void createCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A batch may carry several fixes; only the newest one is passed on.
                super.onLocationResult(locationResult);
                dispatchLocation(locationResult.getLastLocation());
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {

            }
        };
    }

    private void buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private LocationTracker.Listener listener;

    private void requestLocationUpdates() {

        // Updates are requested only after the device's location settings satisfy settingsRequest.
        Task<LocationSettingsResponse> locationSettingsResponseTask =   settingsClient.checkLocationSettings(settingsRequest);
        locationSettingsResponseTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Either fine or coarse permission is enough. With neither, tracking stops without
                // sending a null to the listener, unlike the failure path below.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    playServicesAvailable = false;
                    stop();
                    return;
                }
                Log.d("LocationTracker", "Successfully started!");
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
                // Sends the cached location once, if one exists, so the listener can get a fix
                // before the first regular update.
                fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            dispatchLocation(location);
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("LocationTracker", "Not started! " + ((ApiException) e).getStatusCode());
                // stop clears the listener only when its removal task completes, so the null below
                // still reaches the listener and signals that no updates will follow.
                playServicesAvailable = false;
                stop();
                dispatchLocation(null);
            }
        });
    }

    /**
     * The previous fix and the time it was dispatched, passed along with the next one.
     */
    private Location lastLocation;
    private long lastUpdateTime;

    /**
     * Calls the listener with the previous fix and time plus the new ones, then records the new
     * fix as previous. A null fix also resets the previous one to null.
     */
    public void dispatchLocation(Location location) {
        long time = System.currentTimeMillis();
        if (listener != null) {
            listener.onLocationUpdated(lastLocation, lastUpdateTime, location, time);
        }
        lastLocation = location;
        lastUpdateTime = time;
    }

    public void start(Listener listener) {
        this.listener = listener;
        startUpdates();
    }

    public boolean isPlayServicesAvailable() {
        if (playServicesChecked) {
            return playServicesAvailable;
        }
        playServicesChecked = true;
        playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        return playServicesAvailable;
    }

    /**
     * Does nothing while already started or when Play services are unavailable, so in that case
     * the listener is never called.
     */
    public void startUpdates() {
        if (!started) {
            if (isPlayServicesAvailable()) {
                // Using service
                requestLocationUpdates();
                started = true;
                // Reset so the first dispatch after starting reports a null previous fix with time
                // 0.
                lastLocation = null;
                lastUpdateTime = 0;
            }
            // Not using service
        }
    }

    /**
     * While removal is pending, started stays true, so a startUpdates call in that window does
     * nothing.
     */
    public void stop() {
        if (started) {
            Task<Void> removeTask = fusedClient.removeLocationUpdates(locationCallback);
            removeTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    started = false;
                    listener = null;
                }
            });
        }
    }
}
