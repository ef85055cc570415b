/*
 * Copies the time, coordinates and altitude out of an android Location when constructed and pairs
 * them with a distance the caller passes in; the class computes nothing itself. All fields are
 * final and read only through getters, so an instance never changes after construction.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import android.location.Location;

import java.io.Serializable;

/**
 * A serializable copy of a location fix with the total distance covered up to it, in metres.
 */
public class LocationContainer implements Serializable {
    /**
     * As Location.getTime gives it: milliseconds since the epoch, UTC.
     */
    private final long time;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    /**
     * The caller's running total, stored unchanged.
     */
    private final float distance;

    public LocationContainer(Location location, float distance) {
        this.time = location.getTime();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.distance = distance;
    }

    public long getTime() {
        return time;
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

    public float getDistance() {
        return distance;
    }
}
