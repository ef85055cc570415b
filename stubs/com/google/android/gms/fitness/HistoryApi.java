/*
 * Each call does its store work on the calling thread before returning, whereas Google Fit runs
 * these calls asynchronously behind the PendingResult.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's HistoryApi: inserts, deletes and reads the user's data in the
 * FitnessStore.
 */
public final class HistoryApi {

    HistoryApi() {
    }

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        FitnessStore.get(client.getContext()).insertData(dataSet);
        return new PendingResult<>(Fitness.SUCCESS);
    }

    public PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        FitnessStore.get(client.getContext()).delete(request.getStartTime(TimeUnit.MILLISECONDS),
                request.getEndTime(TimeUnit.MILLISECONDS), request.getDataTypes(), request.deleteAllSessions());
        return new PendingResult<>(Fitness.SUCCESS);
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        if (!client.isConnected()) {
            return new PendingResult<>(new DataReadResult(Collections.<Bucket>emptyList(), Fitness.NOT_CONNECTED));
        }
        List<Bucket> buckets = FitnessStore.get(client.getContext()).aggregate(request);
        return new PendingResult<>(new DataReadResult(buckets, Fitness.SUCCESS));
    }
}
