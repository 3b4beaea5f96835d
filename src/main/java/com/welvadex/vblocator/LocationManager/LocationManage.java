/*
 * Wraps the system LocationManager. Fixes reach the single LocationManageListener by two paths:
 * getLastKnownLocation pushes the newest cached fix once, and startLocationUpdates subscribes one
 * internal LocationListener that forwards each live fix. Both paths return at once without fine or
 * coarse location permission. Because the same LocationListener object is registered with every
 * provider, one removeUpdates call in stopLocationUpdates ends them all.
 */
package com.welvadex.vblocator.LocationManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * Follows the phone's location through android's LocationManager and hands every fix to one
 * listener.
 */
public class LocationManage {

    static final String TAG = "LocationManage";

    /**
     * Minimum time between updates in milliseconds, here one second.
     */
    private static final long LOCATION_INTERVAL = 1000;
    /**
     * Minimum movement in meters before a new update is delivered.
     */
    private static final float LOCATION_DISTANCE = 10F;

    private Context mContext;
    private LocationManager mLocationManager;
    private LocationManageListener mLocationManageListener;

    public interface LocationManageListener {
        void onLocationUpdate(Location location);
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive before a listener is set are dropped.
            if (mLocationManageListener != null)
                mLocationManageListener.onLocationUpdate(location);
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

    public LocationManage(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationManageListener(LocationManageListener listener) {
        mLocationManageListener = listener;
    }

    private boolean checkPermission() {
        // Either permission is enough; coarse alone still lets network fixes through.
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands the newest last known fix of any provider to the listener, if there is one.
     */
    public void getLastKnownLocation() {
        if (!checkPermission())
            return;

        Location last = null;
        // getProviders(true) yields only enabled providers, so disabled ones are never asked.
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time. For example, with a GPS fix at time 1000 and a
            // network fix at 2000, the network fix wins.
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }

        if (last != null && mLocationManageListener != null)
            mLocationManageListener.onLocationUpdate(last);
    }

    public void startLocationUpdates() {
        if (!checkPermission())
            return;

        // Each enabled provider is registered on its own, so with both enabled the listener gets
        // GPS and network fixes mixed.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                Log.d(TAG, "startLocationUpdates " + provider);
                mLocationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListener);
            }
        }
    }

    public void stopLocationUpdates() {
        // Not guarded by the permission check, so it can be called whether or not updates were
        // started.
        mLocationManager.removeUpdates(mLocationListener);
    }
}
