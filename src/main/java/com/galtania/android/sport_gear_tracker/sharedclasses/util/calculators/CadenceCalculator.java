/*
 * Derives pedalling cadence in revolutions per minute from a cumulative crank-revolution counter
 * and a crank event time. It also keeps a running sum, a sample count and a maximum, which give
 * the session average and peak. Samples arrive through calculate(long, Object...) as an Integer
 * and a Double, and that method forwards them to calculate(long, int, double); each call works on
 * differences from the values saved by the previous call. startTime and lastUpdateTime follow the
 * caller's timestamps and feed getDuration and hasEnoughData.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators;

import android.content.Context;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.chartbuilder.util.GradientConfig;

public class CadenceCalculator extends ParametersProvider {
    private static final String TAG = CadenceCalculator.class.getSimpleName();
    private double prevCrankEvent;
    private int lastCrankRevs;
    private int lastCadence = KCADENCE_UNINT;
    private long lastCrankEvent;
    private long startTime;
    private long lastUpdateTime;
    private long cadenceSum;
    private long cadenceValueCount;
    private int maxCadence;

    private static final int KCADENCE_UNINT = -1;
    private static final int MAX_CEVENT_TIME = 4000;

    public int calculate(long timestamp, int crankRevs, double crankEvent){
        // A zero startTime means no sample yet, so the first timestamp becomes the session start.
        if (startTime == 0) {
            startTime = timestamp;
        }
        lastUpdateTime = timestamp;

        double eventTime = 0;
        int revs = 0;

        Log.d(TAG, "Crank revs: " + crankRevs + " Crank event: " + (int) crankEvent);

        revs =  crankRevs - lastCrankRevs;
        if(crankRevs < lastCrankRevs){
            // 16-bit revolution counter rolled over
            lastCrankRevs = lastCrankRevs - 65536;
            revs = crankRevs - lastCrankRevs;
        }

        // The first sample only primes the previous counters, which hold totals since the sensor
        // started.
        if(lastCadence == KCADENCE_UNINT){
            lastCrankEvent = timestamp;
            lastCadence = 0;
        } else {
            if( prevCrankEvent == 0){
                // With no stored event time the raw value itself is taken as the interval.
                eventTime = crankEvent;
            } else {
                if (prevCrankEvent <= crankEvent) { //--------= 0 ----every round
                    eventTime = crankEvent - prevCrankEvent;
                } else { //-----------------0 -=----=---every round
                    // The event clock wrapped at 65535/1024 ≈ 63.999, so the time up to the wrap
                    // is added.
                    eventTime = crankEvent + (65535/1024.0 -  prevCrankEvent);
                }
            }


            // Cadence changes only on a fresh crank event, or drops to 0 after MAX_CEVENT_TIME
            // timestamp units without one; otherwise the previous value is kept.
            if(((eventTime != 0) && (revs != 0)) || ((timestamp - lastCrankEvent) >= MAX_CEVENT_TIME)){
                if((eventTime != 0) && (revs != 0)){
                    // Example: 3 revolutions over 2.0 give 3 / 2.0 × 60 = 90 rpm, with any
                    // fraction truncated.
                    lastCadence = (int) (revs / eventTime * 60.0);
                    lastCrankEvent = timestamp;
                } else {
                    lastCadence = 0;
                }
            }
            Log.d(TAG, "Cadence: " + lastCadence);
        }

        lastCrankRevs = crankRevs;
        prevCrankEvent = crankEvent;

        // Every call is counted, including the priming call's 0 and held values, so the average
        // includes them.
        cadenceSum += lastCadence;
        cadenceValueCount++;

        if (maxCadence < lastCadence) {
            maxCadence = lastCadence;
        }

        return lastCadence;
    }

    @Override
    public TrainingType getType() {
        return TrainingType.Cadence;
    }

    @Override
    public int calculate(long timestamp, Object... value) {
        // The arguments must be an Integer and a Double in that order, or the casts throw
        // ClassCastException.
        int revs = (Integer) value[0];
        double events = (Double) value[1];
        return calculate(timestamp, revs, events);
    }

    @Override
    public String getFileNameAddition() {
        return "";
    }

    @Override
    public int getGraphMaxValue() {
        // Fixed ceiling for the cadence graph axis.
        return 170;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public float getPrimaryValue() {
        return lastCadence;
    }

    @Override
    public float getPrimaryAverage() {
        // Integer division; 0 before the first call.
        return cadenceValueCount == 0 ? 0 : (int) (cadenceSum / cadenceValueCount);
    }

    @Override
    public float getPrimaryMax() {
        return maxCadence;
    }

    @Override
    public void logUserData(Context context) {
        //do nothing
    }

    @Override
    public void setStateHolder(ParametersProvider.StateHolder stateHolder) {
        //do nothing
    }


    @Override
    public float[] getZoneFloat() {
        return new float[0];
    }

    @Override
    public boolean hasEnoughData() {
        // True only once at least one sample arrived and the samples span more than 15 s.
        return (lastUpdateTime != 0) && (lastUpdateTime - startTime > 15_000);
    }

    @Override
    public GradientConfig getGradientConfig() {
        return null;
    }
}
