package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's DataReadRequest, aggregate reads only: data of each input type
 * summarised into its output type, per time bucket of the range.
 */
public final class DataReadRequest {

    private final List<DataType> aggregatedDataTypes;
    private final List<DataType> aggregateOutputTypes;
    private final long bucketMillis;
    private final long startMillis;
    private final long endMillis;

    private DataReadRequest(Builder builder) {
        aggregatedDataTypes = builder.aggregatedDataTypes;
        aggregateOutputTypes = builder.aggregateOutputTypes;
        bucketMillis = builder.bucketMillis;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public static final class Builder {
        private final List<DataType> aggregatedDataTypes = new ArrayList<>();
        private final List<DataType> aggregateOutputTypes = new ArrayList<>();
        private long bucketMillis;
        private long startMillis;
        private long endMillis;

        /**
         * Any pair is kept here; Google Fit's builder throws IllegalArgumentException when the
         * output type is not the input type's aggregate.
         */
        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            aggregatedDataTypes.add(inputDataType);
            aggregateOutputTypes.add(outputDataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Nothing is checked here; Google Fit's builder requires a valid time range.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    /** The output type of each aggregated type, in the same order. */
    public List<DataType> getAggregateOutputTypes() {
        return aggregateOutputTypes;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }
}
