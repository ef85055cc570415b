package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

/**
 * Stand-in for Google Fit's SessionsApi: inserts sessions, with their data, into the
 * FitnessStore.
 */
public final class SessionsApi {

    SessionsApi() {
    }

    /**
     * Stores on the calling thread before returning; Google Fit inserts asynchronously.
     */
    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        FitnessStore.get(client.getContext()).insertSession(request.getSession(), request.getDataSets());
        return new PendingResult<>(Fitness.SUCCESS);
    }
}
