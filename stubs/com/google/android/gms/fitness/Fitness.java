package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Fit's Fitness: the Fit APIs a GoogleApiClient is built for (all need the
 * user signed in) and their entry points, which work on the stand-in's FitnessStore and on the
 * device's Bluetooth adapter. A call on a client that is not connected fails with
 * API_NOT_CONNECTED; which Fit APIs the client was built with is not checked.
 */
public final class Fitness {

    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API", true);
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API", true);
    public static final Api BLE_API = new Api("Fitness.BLE_API", true);
    public static final Api SENSORS_API = new Api("Fitness.SENSORS_API", true);

    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final BleApi BleApi = new BleApi();
    public static final SensorsApi SensorsApi = new SensorsApi();

    static final Status SUCCESS = new Status(CommonStatusCodes.SUCCESS);
    static final Status NOT_CONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected");

    private Fitness() {
    }
}
