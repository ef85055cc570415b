/*
 * Holds one route point as an immutable Serializable value: the constructor sets coordinates,
 * altitude and an integer reading once, and the getters only return them.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import java.io.Serializable;

/**
 * A point of a route with the heart rate measured there.
 */
public class LocationWithValue implements Serializable {
    private final double latitude;
    private final double longitude;
    /**
     * Altitude is kept, but SgtLocationProvider.calculateDistance measures a route from latitude
     * and longitude alone.
     */
    private final double altitude;
    private final int value;

    public LocationWithValue(double latitude, double longitude, double altitude, int value) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.value = value;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getValue() {
        return value;
    }
}
