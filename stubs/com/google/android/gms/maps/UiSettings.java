package com.google.android.gms.maps;

/**
 * Stand-in for the map renderer's UiSettings: the map controls the app switches, which this
 * renderer does not draw.
 */
public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
