package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Fit's StartBleScanRequest: a BLE scan for sensors of the given data types
 * (any type when none is given), reported to a callback, stopping after a timeout.
 */
public final class StartBleScanRequest {

    private static final int DEFAULT_TIMEOUT_SECS = 10;

    private final List<DataType> dataTypes;
    private final BleScanCallback bleScanCallback;

    private StartBleScanRequest(Builder builder) {
        dataTypes = builder.dataTypes;
        bleScanCallback = builder.bleScanCallback;
    }

    public static final class Builder {
        private List<DataType> dataTypes = Collections.emptyList();
        private BleScanCallback bleScanCallback;

        public Builder setDataTypes(DataType... dataTypes) {
            this.dataTypes = Arrays.asList(dataTypes);
            return this;
        }

        public Builder setBleScanCallback(BleScanCallback callback) {
            bleScanCallback = callback;
            return this;
        }

        /**
         * Builds without a callback here; Google Fit's build throws without one.
         */
        public StartBleScanRequest build() {
            return new StartBleScanRequest(this);
        }
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public BleScanCallback getBleScanCallback() {
        return bleScanCallback;
    }

    public int getTimeoutSecs() {
        return DEFAULT_TIMEOUT_SECS;
    }
}
