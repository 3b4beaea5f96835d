/*
 * Tracks the device's position through the Google Play services location client and keeps the
 * latest latitude and longitude for other code to read. Callers take the shared instance, call
 * initializeLocationRequest to build the client and a high-accuracy request, then call
 * connectLocationManager. Once the client connects, onConnected reads the last known location and
 * subscribes to updates, and each later fix reaches onLocationChanged, which refreshes the stored
 * coordinates. The coordinates stay 0 until the first fix arrives.
 */
package com.welvadex.vbsmarttag;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class MapLocation implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener ,
        LocationListener {

    private LocationClient mLocationClient;
    private Location mCurrentLocation;
    private static MapLocation adapterInstance;
    private LocationRequest mLocationRequest;
    private Context mContext;
    private TagData mTagData;

    // Milliseconds per second
    private static final int MILLIESECONDS_PER_SECONDS = 1000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // Update frequency in milliseconds
    private static final long UPDATE_INTERVAL =
            MILLIESECONDS_PER_SECONDS * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // A fast frequency ceiling in milliseconds
    private static final long FASTEST_INTERVAL =
            MILLIESECONDS_PER_SECONDS * FASTEST_INTERVAL_IN_SECONDS;
    static final String TAG = "BLE";
    private boolean mIsGpsEnabled;
    private boolean mIsNetworkEnabled;
    private double mLatitude = 0;
    private double mLongitude = 0;

    /**
     * The Context from the first call is kept for the life of the shared instance; contexts passed
     * in later calls are ignored.
     */
    public static synchronized MapLocation getMapLocation(Context context) {
        if(adapterInstance == null) {
            adapterInstance = new MapLocation(context);
        }
        return adapterInstance;
    }

    /**
     * A public constructor, so instances built directly are separate from the shared one.
     */
    public MapLocation(Context context) {
        mContext = context;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public Location getLocation() {
        return mCurrentLocation;
    }

    /**
     * Throws NullPointerException before initializeLocationRequest has run or after
     * closeMapLocation.
     */
    public boolean isConnected() {
        return mLocationClient.isConnected();
    }

    public void updateMapLocation(Location location) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        Log.e(TAG, "updateMapLocation | latitude: " + mLatitude);
        Log.e(TAG, "updateMapLocation | longitude: " + mLongitude);
    }

    // initialize location request
    public void initializeLocationRequest() {
        // This object receives both the connection callbacks and the failure callback.
        mLocationClient = new LocationClient(mContext, this, this);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for a fix every 5000 ms and accepts them no faster than every 1000 ms.
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
    }

    public void connectLocationManager() {
        mLocationClient.connect();
        Log.e(TAG, "connectLocationManager");
    }

    public void disconnectLocationManager() {
        if(mLocationClient.isConnected()) {
            mLocationClient.disconnect();
            Log.e(TAG, "disconnectLocationManager");
        }
    }

    /**
     * After this, the connect and isConnected calls throw until initializeLocationRequest builds a
     * new client.
     */
    public void closeMapLocation() {
        mLocationClient.disconnect();
        mLocationClient = null;
        mLocationRequest = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "MapLocation | onConnectionFailed");
    }

    @Override
    public void onConnected(Bundle bundle) {

        // A failure here is ignored, and mCurrentLocation keeps its previous value, which may be
        // null.
        try {
            mCurrentLocation = mLocationClient.getLastLocation();
        } catch(Exception e) {
        }

        if(mCurrentLocation != null) {
            mLatitude = mCurrentLocation.getLatitude();
            mLongitude = mCurrentLocation.getLongitude();
            Log.e(TAG,"MapLocation | getLatitude: " + (mLatitude));
            Log.e(TAG,"MapLocation | getLongitude: " + (mLongitude));

            updateMapLocation(mCurrentLocation);
        }

        // Delivers later fixes to onLocationChanged until the client disconnects.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    @Override
    public void onDisconnected() {
       Log.e(TAG, "Client location disconnected");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(TAG, "onLocationChanged");
        mCurrentLocation = location;
        updateMapLocation(mCurrentLocation);
    }
}
