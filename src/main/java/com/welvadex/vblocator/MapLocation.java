/*
 * Tracks the device's most recent location: requestLocation picks the best enabled provider and
 * registers the anonymous listener, whose onLocationChanged stores each fix in mLocation for
 * getLocation to return. getInstance shares one object created with the first context passed in;
 * later contexts are ignored. Until requestLocation has registered and a fix has arrived,
 * getLocation returns null.
 */
package com.welvadex.vblocator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * Class helps to get the location of the device
 *
 */
public class MapLocation {

    /**
     * Passed to requestLocationUpdates as the minimum distance in meters and minimum time in
     * milliseconds between updates, so updates are spaced by at least 1000 ms and 10 m.
     */
    private static final float LOCATION_DISTANCE = 10F;
    private static final int LOCATION_INTERVAL = 1000;

    private static MapLocation _mapLocation;
    private static MapLocation adapterInstance;
    private Context mContext;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private Location mLocation;

    private Criteria mCriteria;
    static final String TAG = "MapLocation";
    private LocationManager mManager;

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location)
        {
            Log.d(TAG, "startLocationUpdates onLocationChanged");
            // Each fix replaces the previous one with no filtering, so the stored value is simply
            // the latest the provider reported.
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.d(TAG, "startLocationUpdates onStatusChanged: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.d(TAG, "startLocationUpdates onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.d(TAG, "startLocationUpdates onProviderDisabled: " + provider);
        }

    };

    public MapLocation(Context context) {
        mContext = context;
    }

    /**
     * synchronized so two threads racing on the first call cannot create two instances; the public
     * constructor still lets other code build separate ones that this method never returns.
     */
    public static synchronized MapLocation getInstance(Context context) {
        if (_mapLocation == null) {
            _mapLocation = new MapLocation(context);
        }

        return _mapLocation;
    }

    public Location getLocation() {
        return mLocation;
    }
    /**
     * Checks whether fine or coarse location permission has been granted.
     */
    private boolean checkPermission() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)

            return true;
        else if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }
    /**
     * Registers for updates from the best enabled provider; does nothing without a location
     * permission.
     */
    public void requestLocation() {
        mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!checkPermission())
            return;

        mCriteria = new Criteria();
        // An empty Criteria sets no requirements and true limits the choice to enabled providers;
        // with none enabled getBestProvider returns null and no updates are registered.
        String provider = mManager.getBestProvider(mCriteria, true);
        if (provider != null)
            mManager.requestLocationUpdates(provider, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListener);
    }
}
