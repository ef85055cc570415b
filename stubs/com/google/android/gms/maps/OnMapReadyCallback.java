package com.google.android.gms.maps;

/**
 * Stand-in for the map renderer's OnMapReadyCallback: receives the GoogleMap of a MapFragment.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
