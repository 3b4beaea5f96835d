// Stand-in for Google Play services (a host app on a phone), written for this project.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final Runnable remover;

    /** Made by the map; remover takes the circle off that map. */
    public Circle(CircleOptions options, Runnable remover) {
        this.center = options.center;
        this.radius = options.radius;
        this.remover = remover;
    }

    public void remove() {
        remover.run();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
