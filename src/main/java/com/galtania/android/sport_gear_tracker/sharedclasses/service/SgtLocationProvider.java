package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.util.List;

/**
 * The route of a running training: while started, each location fix of the device goes into the
 * training with its speed, into the training log, and to the screens that draw the route.
 */
public class SgtLocationProvider implements LocationListener {
    public static final String ACTION_LOCATION_UPDATE = "com.galtania.android.sport_gear_tracker.ACTION_LOCATION_UPDATE";
    /**
     * At most about one fix per second. The 0 distance passed with it means a device standing
     * still still reports.
     */
    private static final long MIN_UPDATE_TIME = 1000;

    private final Context context;
    private final Training training;
    private LocationManager locationManager;

    public SgtLocationProvider(Context context, Training training) {
        this.context = context;
        this.training = training;
    }

    /**
     * The length of a route in metres: the sum of the distances between its consecutive points.
     */
    public static float calculateDistance(List<LocationWithValue> locationList) {
        // Fewer than two points give 0.
        float distance = 0;
        // One buffer is reused. distanceBetween writes the distance in metres into its first
        // element.
        float[] result = new float[1];
        for (int i = 1; i < locationList.size(); i++) {
            LocationWithValue from = locationList.get(i - 1);
            LocationWithValue to = locationList.get(i);
            Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), result);
            // Altitude is not used, so climbs add nothing to the length.
            distance += result[0];
        }
        return distance;
    }

    public void start() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS fixes are asked for. Callbacks come on the looper of the calling thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, 0, this);
    }

    public void stop() {
        // Calling stop before start does nothing.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Log lines as the training files are read: ";Location;lat;lon[;alt]" and ";Speed;km/h".
     */
    @Override
    public void onLocationChanged(Location location) {
        // The training gets the fix before the broadcast below, so the woken screens find it.
        training.addLocation(location);
        String line = ";Location;" + location.getLatitude() + ";" + location.getLongitude();
        if (location.hasAltitude()) {
            line += ";" + location.getAltitude();
        }
        // The line is stamped with the fix's own time, not the time of writing.
        Logger.writeLog(context, line, Logger.TYPE_CURRENT_TR, location.getTime());
        // Without speed, no speed is set and no Speed line is written.
        if (location.hasSpeed()) {
            // Location speed is in m/s, and times 3.6 it is km/h; for example, 5 m/s becomes 18
            // km/h.
            float speed = location.getSpeed() * 3.6f;
            training.setSpeed(speed);
            Logger.writeLog(context, ";Speed;" + speed, Logger.TYPE_CURRENT_TR, location.getTime());
        }
        context.sendBroadcast(new Intent(ACTION_LOCATION_UPDATE));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
