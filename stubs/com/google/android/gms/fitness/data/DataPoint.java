package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's DataPoint: the values of one reading of a data source, at an instant
 * (start and end alike) or over a time interval.
 */
public final class DataPoint {

    private final DataSource dataSource;
    private final Value[] values;
    private long startNanos;
    private long endNanos;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        // Each field starts as a Value reading 0 here, with no record of whether it was set;
        // Google Fit's Value reports that through isSet.
        values = new Value[dataSource.getDataType().getFields().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value();
        }
    }

    public static DataPoint create(DataSource dataSource) {
        return new DataPoint(dataSource);
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        startNanos = endNanos = unit.toNanos(timestamp);
        return this;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        startNanos = unit.toNanos(startTime);
        endNanos = unit.toNanos(endTime);
        return this;
    }

    /** Sets the fields in the data type's order. */
    public DataPoint setFloatValues(float... floatValues) {
        for (int i = 0; i < floatValues.length; i++) {
            values[i].setFloat(floatValues[i]);
        }
        return this;
    }

    public Value getValue(Field field) {
        return values[getDataType().getFields().indexOf(field)];
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    @Override
    public String toString() {
        return "DataPoint{" + Arrays.toString(values) + "@[" + startNanos + ", " + endNanos + "] " + dataSource + "}";
    }
}
