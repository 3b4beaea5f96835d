// Stand-in for Google Play services (a host app on a phone), written for this project.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled;
    boolean myLocationButtonEnabled;
    boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
