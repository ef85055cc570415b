package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's DataDeleteRequest: removes the data of some types, and optionally
 * every session, within a time interval.
 */
public final class DataDeleteRequest {

    private final long startMillis;
    private final long endMillis;
    private final List<DataType> dataTypes;
    private final boolean deleteAllSessions;

    private DataDeleteRequest(Builder builder) {
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        dataTypes = builder.dataTypes;
        deleteAllSessions = builder.deleteAllSessions;
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private final List<DataType> dataTypes = new ArrayList<>();
        private boolean deleteAllSessions;

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            startMillis = unit.toMillis(startTime);
            endMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder addDataType(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder deleteAllSessions() {
            deleteAllSessions = true;
            return this;
        }

        /**
         * Nothing is checked here; Google Fit's builder throws IllegalStateException when the time
         * interval is unset or no data type, data source or session deletion is named.
         */
        public DataDeleteRequest build() {
            return new DataDeleteRequest(this);
        }
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public boolean deleteAllSessions() {
        return deleteAllSessions;
    }
}
