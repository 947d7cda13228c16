package com.solbevik.pigface.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 定位工具: the last location Android knows.
 */
public class GPSUtils {

    private static GPSUtils instance;
    private final Context appContext;
    private LocationManager locationManager;

    private GPSUtils(Context context) {
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One instance for the application the context belongs to. */
    public static synchronized GPSUtils getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new GPSUtils(context);
        }
        return instance;
    }

    /**
     * Last known fix of the GPS provider, else of the network provider; null when there is none or
     * the location permission is missing.
     */
    public Location getLocation() {
        if (locationManager == null) {
            return null;
        }
        try {
            Location location = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }
}
