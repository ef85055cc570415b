package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's LatLngBounds: the rectangle from its south-west corner to its
 * north-east corner.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Nothing checks that the southwest latitude is at most the northeast latitude, while the SDK
     * throws IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
