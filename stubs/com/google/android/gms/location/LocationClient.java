// Stand-in for Google Play services (a host app on a phone), written for this project.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Works through the platform LocationManager. */
public class LocationClient implements GooglePlayServicesClient {
    private final LocationManager locationManager;
    private final ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> registered = new ArrayList<>();
    private boolean connected;

    private final Runnable notifyConnected = new Runnable() {
        @Override
        public void run() {
            if (connected) {
                callbacks.onConnected(null);
            }
        }
    };

    /**
     * The failure listener is ignored and connecting never fails here, unlike Google Play
     * services, which reports a failed connection to that listener.
     */
    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        handler.post(notifyConnected);
    }

    public void disconnect() {
        handler.removeCallbacks(notifyConnected);
        for (android.location.LocationListener listener : registered) {
            locationManager.removeUpdates(listener);
        }
        registered.clear();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The newest last-known fix of the enabled providers (of all providers if none is enabled). */
    public Location getLastLocation() {
        List<String> providers = locationManager.getProviders(true);
        if (providers.isEmpty()) {
            providers = locationManager.getAllProviders();
        }
        Location newest = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Listens on GPS and network, whichever are enabled, until disconnect(). */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        List<String> enabled = locationManager.getProviders(true);
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!enabled.contains(provider)) {
                continue;
            }
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                // The three below are abstract before Android 11.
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
            // Only the interval is used, with no minimum distance. Priority and fastest interval
            // are ignored, and fixes come from the platform's GPS and network providers, not the
            // fused provider.
            locationManager.requestLocationUpdates(provider, request.interval, 0, forwarder,
                    Looper.getMainLooper());
            registered.add(forwarder);
        }
    }
}
