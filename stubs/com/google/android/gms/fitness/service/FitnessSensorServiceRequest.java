package com.google.android.gms.fitness.service;

import com.google.android.gms.fitness.data.DataSource;

/**
 * Stand-in for Google Fit's FitnessSensorServiceRequest: Fit's registration for one data source of
 * a FitnessSensorService, with the dispatcher the service publishes its points to.
 */
public final class FitnessSensorServiceRequest {

    private final DataSource dataSource;
    private final SensorEventDispatcher dispatcher;

    FitnessSensorServiceRequest(DataSource dataSource, SensorEventDispatcher dispatcher) {
        this.dataSource = dataSource;
        this.dispatcher = dispatcher;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public SensorEventDispatcher getDispatcher() {
        return dispatcher;
    }
}
