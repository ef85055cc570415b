package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

/**
 * Stand-in for Google Fit's OnDataPointListener: receives live data points of a sensor request on
 * the main thread.
 */
public interface OnDataPointListener {
    void onDataPoint(DataPoint dataPoint);
}
