// Stand-in for Google Play services (a host app on a phone), written for this project.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Runnable remover;

    /** Made by the map; remover takes the marker off that map. */
    public Marker(MarkerOptions options, Runnable remover) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.remover = remover;
    }

    public void remove() {
        remover.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
