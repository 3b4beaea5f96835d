// Stand-in for Google Play services (a host app on a phone), written for this project.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/** No tiles: the map's view only holds one clickable label per marker. */
public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Markers by the label that shows them. */
    private final Map<View, Marker> markers = new LinkedHashMap<>();
    /** Circles by the runnable that removes them. */
    private final Map<Runnable, Circle> circles = new LinkedHashMap<>();

    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean myLocationEnabled;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(Context context) {
        view = new FrameLayout(context);
    }

    /** The map's view, taken off any former parent so a new fragment view can hold it. */
    View getView() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag. No location layer is drawn and no permission is checked, whereas
        // the real map throws a SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // Stored but never called, as this stub has no location button to tap.
        myLocationButtonClickListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        myLocationClickListener = listener;
    }

    /** Fires once, after the map's view is attached and laid out. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        view.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    /** Jumps at once; the idle callback follows as after a finished animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Each marker becomes an always-visible text label of title and snippet, with no position or
     * icon; clicking the label stands in for clicking the real map's info window.
     */
    public Marker addMarker(MarkerOptions options) {
        final TextView label = new TextView(view.getContext());
        final Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(label);
                view.removeView(label);
            }
        });
        String text = marker.getTitle() == null ? "" : marker.getTitle();
        if (marker.getSnippet() != null) {
            text += "\n" + marker.getSnippet();
        }
        label.setText(text);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        markers.put(label, marker);
        view.addView(label);
        return marker;
    }

    /**
     * Circles are only kept in a map here and never drawn, unlike the real map.
     */
    public Circle addCircle(CircleOptions options) {
        Runnable remover = new Runnable() {
            @Override
            public void run() {
                circles.remove(this);
            }
        };
        Circle circle = new Circle(options, remover);
        circles.put(remover, circle);
        return circle;
    }

    /** Drops all markers and circles. */
    public void clear() {
        for (View label : markers.keySet()) {
            view.removeView(label);
        }
        markers.clear();
        circles.clear();
    }
}
