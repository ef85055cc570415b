package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's CircleOptions: the fill colour of a circle; its centre, radius,
 * stroke and z-index are taken and not drawn.
 */
public final class CircleOptions {

    private int fillColor;

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        return this;
    }

    public int getFillColor() {
        return fillColor;
    }
}
