package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's SensorRequest: live data of one data type. The stand-in passes each
 * reading on as the sensor sends it, so the sampling rate asked for is not kept.
 */
public final class SensorRequest {

    private final DataType dataType;

    private SensorRequest(Builder builder) {
        dataType = builder.dataType;
    }

    public static final class Builder {
        private DataType dataType;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit unit) {
            return this;
        }

        /**
         * A missing data type builds here; Google Fit throws.
         */
        public SensorRequest build() {
            return new SensorRequest(this);
        }
    }

    public DataType getDataType() {
        return dataType;
    }
}
