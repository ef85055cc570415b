package com.google.android.gms.fitness.service;

import android.os.RemoteException;

import com.google.android.gms.fitness.data.DataPoint;

import java.util.List;

/**
 * Stand-in for Google Fit's SensorEventDispatcher: where a FitnessSensorService publishes the
 * data points of a registered data source.
 */
public interface SensorEventDispatcher {
    void publish(List<DataPoint> dataPoints) throws RemoteException;
}
