package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the user's data kept by Google Fit (on Google's servers): sessions, data points and
 * claimed BLE sensors, in memory for the life of the app's process (a new Application object
 * starts an empty store). Not part of the Fit API: runs and tests read it through get(context),
 * and put in what other apps or devices would have recorded, such as a weight.
 */
public final class FitnessStore {

    private static FitnessStore store;

    private final Context application;
    private final List<Session> sessions = new ArrayList<>();
    private final List<DataPoint> dataPoints = new ArrayList<>();
    private final Map<String, BleDevice> claimedDevices = new LinkedHashMap<>();

    private FitnessStore(Context application) {
        this.application = application;
    }

    public static synchronized FitnessStore get(Context context) {
        Context application = context.getApplicationContext();
        if (store == null || store.application != application) {
            store = new FitnessStore(application);
        }
        return store;
    }

    public synchronized void insertData(DataSet dataSet) {
        dataPoints.addAll(dataSet.getDataPoints());
    }

    /** A session replaces one with the same identifier. */
    public synchronized void insertSession(Session session, List<DataSet> dataSets) {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.get(i).getIdentifier().equals(session.getIdentifier())) {
                sessions.remove(i);
            }
        }
        sessions.add(session);
        for (DataSet dataSet : dataSets) {
            insertData(dataSet);
        }
    }

    /** Removes the data points of the types, and if asked the sessions, that overlap [start, end]. */
    public synchronized void delete(long startMillis, long endMillis, List<DataType> dataTypes, boolean allSessions) {
        for (int i = dataPoints.size() - 1; i >= 0; i--) {
            DataPoint point = dataPoints.get(i);
            if (dataTypes.contains(point.getDataType()) && point.getStartTime(TimeUnit.MILLISECONDS) <= endMillis
                    && point.getEndTime(TimeUnit.MILLISECONDS) >= startMillis) {
                dataPoints.remove(i);
            }
        }
        for (int i = sessions.size() - 1; allSessions && i >= 0; i--) {
            Session session = sessions.get(i);
            if (session.getStartTime(TimeUnit.MILLISECONDS) <= endMillis && session.getEndTime(TimeUnit.MILLISECONDS) >= startMillis) {
                sessions.remove(i);
            }
        }
    }

    public synchronized List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    public synchronized List<DataPoint> getDataPoints(DataType dataType) {
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : dataPoints) {
            if (point.getDataType() == dataType) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * One bucket per bucket duration from the range's start; in each, one data set per aggregated
     * type, holding a point with the average, largest and smallest first field of the points whose
     * end time falls in the bucket, or no point when there are none.
     */
    synchronized List<Bucket> aggregate(DataReadRequest request) {
        List<Bucket> buckets = new ArrayList<>();
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
        for (long bucketStart = request.getStartTime(TimeUnit.MILLISECONDS); bucketStart < end; bucketStart += step) {
            long bucketEnd = Math.min(bucketStart + step, end);
            List<DataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < request.getAggregatedDataTypes().size(); i++) {
                DataType input = request.getAggregatedDataTypes().get(i);
                DataSet dataSet = DataSet.create(new DataSource.Builder()
                        .setDataType(request.getAggregateOutputTypes().get(i))
                        .setType(DataSource.TYPE_DERIVED)
                        .build());
                float sum = 0;
                float max = -Float.MAX_VALUE;
                float min = Float.MAX_VALUE;
                int count = 0;
                for (DataPoint point : getDataPoints(input)) {
                    long time = point.getEndTime(TimeUnit.MILLISECONDS);
                    if (time >= bucketStart && time < bucketEnd) {
                        float value = point.getValue(input.getFields().get(0)).asFloat();
                        sum += value;
                        max = Math.max(max, value);
                        min = Math.min(min, value);
                        count++;
                    }
                }
                if (count > 0) {
                    dataSet.add(dataSet.createDataPoint()
                            .setTimeInterval(bucketStart, bucketEnd, TimeUnit.MILLISECONDS)
                            .setFloatValues(sum / count, max, min));
                }
                dataSets.add(dataSet);
            }
            buckets.add(new Bucket(bucketStart, bucketEnd, dataSets));
        }
        return buckets;
    }

    public synchronized void claim(BleDevice device) {
        claimedDevices.put(device.getAddress(), device);
    }

    /** Returns whether the device was claimed. */
    public synchronized boolean unclaim(String address) {
        return claimedDevices.remove(address) != null;
    }

    public synchronized List<BleDevice> getClaimedBleDevices() {
        return new ArrayList<>(claimedDevices.values());
    }
}
