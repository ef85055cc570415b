/*
 * Turns cumulative wheel-revolution readings and wheel event times into a speed in km/h, which is
 * logged together with the ride distance and the total distance. Each call to calculate(long, int)
 * compares the new readings with the ones stored by the previous call, so samples must arrive in
 * sensor order; the first call only stores them. The ParametersProvider overrides return fixed
 * zero, empty or null values, so the computed speed is not reported through them.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators;

import android.content.Context;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.chartbuilder.util.GradientConfig;

public class BicycleSpeedCalculator extends ParametersProvider {
    private static final String TAG = BicycleSpeedCalculator.class.getSimpleName();
    /**
     * Distance covered per wheel revolution in millimetres; it is multiplied by 0.001 to give
     * metres.
     */
    float wheelSize = 2000; //mm
    /**
     * Raw counter and event time from the previous call, used to form the deltas.
     */
    private long prevWheelRevs;
    private double prevWheelEvent;
    /**
     * Most recent nonzero revolution delta.
     */
    private long lastWheelRounds;
    /**
     * Wall-clock time of the last call that produced a fresh speed, used for the hold window.
     */
    private long lastWheelEvent;
    /**
     * KSPEED_UNINIT marks that calculate has not run yet.
     */
    private double lastSpeed = KSPEED_UNINIT;
    private double prevCrankEvent;
    private long lastCrankEvent;
    private int lastCadence;
    private int lastCrankRevs;

    private static final double KSPEED_UNINIT = -1;
    private static final int KCADENCE_UNINT = -1;
    private static final float MIN_SPEED_VALUE = 2.5f;
    private static final int MAX_CEVENT_TIME = 4000;
    //TODO: сделать диаметр колста регулируемым и зависимым от вида - велосипед, беговая дорожка, тренажеры.
    // Milliseconds one wheel turn takes at the minimum speed, as timeNow is in milliseconds.
    float maxWheelTime = (int) (wheelSize * 0.001 * 1000 * 3.6 / MIN_SPEED_VALUE);
    /**
     * Revolutions added up since the first call; multiplied by the wheel distance it gives the
     * ride distance.
     */
    private long trainingWheelRevs;

    public void calculate(long wheelRevs, int wheelEvent){
        long timeNow = System.currentTimeMillis();
        double eventTime=0;
        long revs = 0;

        // The first call has no earlier readings to diff against, so speed starts at 0 and the
        // hold window starts now.
        if(lastSpeed == KSPEED_UNINIT){
            lastSpeed = 0;
            lastWheelEvent = timeNow;
        } else {
            if( prevWheelEvent <= 0){
                // With no stored event time the raw value itself is taken as the interval.
                eventTime = wheelEvent;
            } else {
                if (prevWheelEvent <= wheelEvent) { //--------= 0 ----every round
                    eventTime = wheelEvent - prevWheelEvent;
                } else { //-----------------0 -=----=---every round
                    // The event clock wrapped at 65535/1024 ≈ 63.999: prev 63.0 and new 1.0 give
                    // 1.0 + 0.999 ≈ 1.999.
                    eventTime = wheelEvent + (65535/1024.0 -  prevWheelEvent);
                }
            }
            revs = wheelRevs - prevWheelRevs;
            // A counter that went backwards is treated as no movement for this call.
            if(wheelRevs < prevWheelRevs){
                prevWheelRevs = wheelRevs;
                revs = 0;
            }
            if(revs > 0){
                lastWheelRounds = revs;
            }
            trainingWheelRevs += revs;

            double speed = 0;
            // no new wheel event yet: keep the previous speed for a short while
            if(((eventTime == 0) || (revs == 0)) && ((timeNow - lastWheelEvent) < maxWheelTime)){
                speed = lastSpeed;
                trainingWheelRevs += lastWheelRounds;
            }

            if(!((eventTime == 0) || (revs == 0))) {
                // Example: 2 revolutions over 1.5 give 4 m / 1.5 ≈ 2.667 m/s, which is 9.6 km/h.
                double distanceMeters = wheelSize * 0.001 * revs ;
                double speedMetersPerSecond = distanceMeters/eventTime;
                speed = speedMetersPerSecond * 3.6;
                lastWheelEvent = timeNow;
            }
            lastSpeed = speed;
            double distance = wheelSize * 0.001 * trainingWheelRevs;
            double total = wheelSize * 0.001 * wheelRevs;
            Log.d(TAG, "Distance: " + distance + " Total distance: " +  total + " Speed: " + speed);
        }
        // Stored on every call, including the first, so the next call diffs against these values.
        prevWheelRevs = wheelRevs;
        prevWheelEvent = wheelEvent;
    }

    @Override
    public TrainingType getType() {
        return null;
    }

    @Override
    public int calculate(long timestamp, Object... value) {
        return 0;
    }

    @Override
    public String getFileNameAddition() {
        return "";
    }

    @Override
    public int getGraphMaxValue() {
        return 0;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public long getLastUpdateTime() {
        return 0;
    }

    @Override
    public float getPrimaryValue() {
        return 0;
    }

    @Override
    public float getPrimaryAverage() {
        return 0;
    }

    @Override
    public float getPrimaryMax() {
        return 0;
    }

    @Override
    public void logUserData(Context context) {

    }

    @Override
    public void setStateHolder(ParametersProvider.StateHolder stateHolder) {

    }

    @Override
    public float[] getZoneFloat() {
        return new float[0];
    }

    @Override
    public boolean hasEnoughData() {
        return false;
    }

    @Override
    public GradientConfig getGradientConfig() {
        return null;
    }

}
