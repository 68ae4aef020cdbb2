/*
 * Collects device locations for a fixed 30-second window and sends each fix to the server.
 * updateLocations must be called first, because it stores the Context and LocationManager that the
 * permission check, registration and removal all use. It registers this object with the network,
 * passive and GPS providers, each with zero minimum time and distance. Every fix from any of them
 * reaches onLocationChanged, which hands it to the LocationService given at construction. A
 * delayed task then removes every registration of this listener.
 */
package com.norlezo.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.norlezo.service.LocationService;

public class NorlezoLocationManager implements LocationListener {

    private LocationManager locationManager = null;
    private Context context = null;
    private Location lastLocation = null;

    private LocationService locationService;

    public NorlezoLocationManager( LocationService service ) {
        this.locationService = service;
    }

    public void updateLocations( Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // new Handler() binds to the calling thread's Looper, so updateLocations must run on a
        // thread that has one, and the stop task runs back on that thread. Calling again within 30
        // seconds posts a second timer, but whichever timer fires first removes every
        // registration.
        final Handler handler = new Handler();
        this.requestUpdates();
        // Define a time value, e.g., 30 seconds
        final long timeout = 30* 1000;

        // Stop the updates after the timeout
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopUpdates();
            }
        }, timeout);
    }

    // Returns true if neither fine nor coarse location permission is granted.
    private boolean checkLocationPermission() {
        int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int  coarseLocationPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermission != PackageManager.PERMISSION_GRANTED
                && coarseLocationPermissions != PackageManager.PERMISSION_GRANTED;
    }

    private void requestUpdates() {
        Log.i("NorlezoLocationManager", "Start requesting location updates.");
        // The check returns true when permission is missing, so this branch is the denied case and
        // nothing is registered.
        if ( checkLocationPermission() ) {
            Log.e("NorlezoLocationManager", "Permission Denied");
        } else {
            try {
                // If the device lacks a provider, its call throws and the catch logs it. Providers
                // registered before the failing one stay registered.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } catch (Exception e) {
                Log.e("LocationManager","Failed to request location updates", e);
            }
        }
    }

    private void stopUpdates() {
        Log.i("NorlezoLocationManager", "Stop requesting location updates.");
        // If permission was withdrawn during the window, removal is skipped and only an error is
        // logged.
        if ( checkLocationPermission()) {
            Log.e("NorlezoLocationManager", "Permission Denied");
        } else {
            locationManager.removeUpdates(this);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.i("NorlezoLocationManager", "Retrieved Location " + location);
        // Each fix, from whichever provider, leads to one upload attempt. Fixes are not filtered
        // or merged.
        locationService.updateLocation(location);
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
}
