/*
 * Adds up distance from successive Android Location fixes, or takes it from a LocationContainer or
 * a saved list of points, and reports current, average and top speed for a session. Speed is not
 * derived here: it changes only through setSpeed, which also raises maxSpeed, and each calculate
 * overload just returns the current value. The first sample sets startTime and every sample sets
 * lastUpdateTime; getDuration turns the two into the time used for the average.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationContainer;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.SgtLocationProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.util.List;
import java.util.Locale;

public class LocationParametersProvider extends ParametersProvider {

    /**
     * Metres, since it sums Location.distanceTo results; getSecondaryValue and getPrimaryAverage
     * convert it to km.
     */
    private float distance;
    private float speed;

    private long lastUpdateTime;
    private long startTime;
    /**
     * transient, so it is excluded from Java serialization and the first fix after deserialization
     * adds no distance.
     */
    private transient Location lastLocation;
    private float maxSpeed;

    public LocationParametersProvider() {
        gradientConfig = GradientConfigProvider.getGradientConfig(SportGearTracker.getContext(), TrainingType.Location);
    }

    @Override
    public TrainingType getType() {
        return TrainingType.Location;
    }

    @Override
    public int calculate(long timestamp, Object... value) {
        // The value must be a Location; the returned speed is truncated to an int.
        return (int) calculate(timestamp, (Location) value[0]);
    }

    public float calculate(long timestamp, Location location) {
        if (startTime == 0) {
            startTime = timestamp;
        }
        if (lastLocation != null) {
            // Only a fix that follows an earlier one adds distance, so the first fix contributes 0
            // m.
            distance += lastLocation.distanceTo(location);
        }

        lastUpdateTime = timestamp;
        lastLocation = location;
        return speed;
    }

    public float calculate(LocationContainer locationContainer) {
        long timestamp = locationContainer.getTime();
        if (startTime == 0) {
            startTime = timestamp;
        }

        // The container carries its own cumulative distance, which replaces the running sum
        // instead of adding to it.
        distance = locationContainer.getDistance();

        lastUpdateTime = timestamp;
        return speed;
    }

    public float calculate(List<LocationWithValue> locationList) {
        // Adds the distance of the whole list without touching startTime, lastUpdateTime or
        // lastLocation.
        this.distance += SgtLocationProvider.calculateDistance(locationList);
        return 0;
    }


    @Override
    public String getFileNameAddition() {
        // Locale.US keeps a dot as the decimal separator, for example "#spmax=12.35".
        return String.format(Locale.US, "#spmax=%.2f", maxSpeed);
    }


    // instantaneous values
    @Override
    public float getPrimaryValue() {
        return speed;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }


    @Override
    public int getGraphMaxValue() {
        return gradientConfig.maxValue;
    }

    @Override
    public float getPrimaryAverage() {
        long time = getDuration();
        if (time == 0) {
            return 0;
        } else {
            float distance = this.distance / 1000; // in km
            double timeInHours = time / 60.0 / 60.0 / 1000.d; // in hours
            // Example: 5000 m over 1,800,000 ms is 5 km in 0.5 h, which gives 10 km/h.
            return (float)(distance / timeInHours);
        }
    }


    @Override
    public float getPrimaryMax() {
        Log.d(TAG, "maxSpeed is " + maxSpeed);
        Log.d(TAG, "average values is " + getPrimaryAverage());
        // Never reports less than the average, even if setSpeed was never called.
        return Math.max(maxSpeed, getPrimaryAverage());
    }

    // secondary values
    @Override
    public float getSecondaryValue() {
        return distance / 1000f;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }


    // common methods

    @Override
    public void logUserData(Context context) {
        //do nothing
    }

    @Override
    public void setStateHolder(ParametersProvider.StateHolder stateHolder0) {
        Logger.ParametersProviderStateHolder stateHolder = (Logger.ParametersProviderStateHolder) stateHolder0;

        List<LocationWithValue> list = stateHolder.getLocationList();

        calculate(list);

        // Timestamps are restored after the list distance is added; the saved maxSpeed replaces
        // the current one.
        startTime = stateHolder0.getStartTime();
        lastUpdateTime = stateHolder0.getEndTime();
        maxSpeed = stateHolder.maxSpeed;
    }

    @Override
    public float[] getZoneFloat() {
        return new float[0];
    }

    @Override
    public boolean hasEnoughData() {
        return false;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        // Only a higher value raises the maximum; setMaxSpeed sets it directly.
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    @Override
    public String toString() {
        return "LocationParametersProvider{" +
                "distance=" + distance +
                ", speed=" + speed +
                ", lastUpdateTime=" + lastUpdateTime +
                ", startTime=" + startTime +
                ", lastLocation=" + lastLocation +
                ", maxSpeed=" + maxSpeed +
                '}';
    }
}
