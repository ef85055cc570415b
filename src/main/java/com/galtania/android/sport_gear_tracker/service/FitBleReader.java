/*
 * Reads sensor data from a BLE device through the Google Fit BLE and Sensors APIs instead of a
 * direct GATT connection. connectToDevice builds and connects a GoogleApiClient. Once it connects,
 * a background task looks for the stored address among claimed devices, or else scans, claims the
 * match and saves it, then registers one listener per device data type. Each data point is logged
 * and broadcast. doDisconnect runs the reverse chain (remove listener, unclaim, stop), and
 * onDestroy disconnects the client and records in preferences that data was collected.
 */
package com.galtania.android.sport_gear_tracker.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.BleScanCallback;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.request.StartBleScanRequest;
import com.google.android.gms.fitness.result.BleDevicesResult;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads data using Google Fit api.
 */
public class FitBleReader extends BluetoothLeService {

    private static final String TAG = FitBleReader.class.getSimpleName();
    /**
     * Sent once per data point; the extras carry the formatted field text and the data type name.
     */
    public static final String ACTION_VALUE_RECEIVED = "com.galtania.android.sport_gear_tracker.ACTION_VALUE_RECEIVED";
    public static final String EXTRA_FIELDS_VALUES = "com.galtania.android.sport_gear_tracker.EXTRA_FIELDS_VALUES";
    public static final String EXTRA_DATA_TYPE = "com.galtania.android.sport_gear_tracker.EXTRA_DATA_TYPE";

    /**
     * Requested sampling interval for every sensor listener: one reading per second.
     */
    private static final long SAMPLING_RATE_SECONDS = 1;
    /**
     * Used both as a broadcast action and as the shared-preferences key written in onDestroy once
     * any value has arrived.
     */
    public static final String ACTION_DEVICE_DATA_COLLECTED = "com.galtania.android.sport_gear_tracker.ACTION_DEVICE_DATA_COLLECTED";


    private GoogleApiClient mClient;
    private BleDevice bleDevice;        // Claimed device; null when no device is claimed

    /**
     * Set by the first data point and never cleared; onDestroy uses it to decide whether to record
     * that data was collected.
     */
    private boolean hasValue;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; its results leave as broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // The finish broadcast is sent on every destroy, whether or not any data arrived.
        sendBroadcaste("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");

        // The client exists only if connectToDevice ran, and it may never have connected, so both
        // checks are needed.
        if (mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }

        // The flag is persisted as well as broadcast, so it can still be read after the broadcast
        // has gone.
        if (hasValue) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(ACTION_DEVICE_DATA_COLLECTED, true)
                    .apply();
            sendBroadcast(new Intent(ACTION_DEVICE_DATA_COLLECTED));
        }
    }

    @Override
    public boolean connectToDevice(String address) {
        // The address argument is not read; the target comes from getDeviceAddress once the Fit
        // client connects. True only means the attempt began.
        buildFitnessClient();
        return true;
    }

    @Override
    public void doDisconnect(String cause, boolean needWaiting) {
        Log.d(TAG, "doDisconnect. Cause: " + cause);
        // When a device is recorded, it must be released first, and the service stops at the end
        // of that chain. When none is recorded, the service stops at once.
        if (bleDevice != null) {
            new UncregisterListenerTask().execute();
        } else {
            Log.w(TAG, "bleDevice is null");
            stopSelf();
        }
    }

    /**
     * Builds the Fit client with BLE access and the body-read scope. A successful connection
     * continues in ConnectToDeviceTask.
     */
    private void buildFitnessClient() {
        // Create the Google API Client
        mClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.BLE_API)
                .addScope(new Scope(Scopes.FITNESS_BODY_READ))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i(TAG, "GoogleApiClient connected");
                        new ConnectToDeviceTask().execute();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d(TAG, "GoogleApiClient onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(TAG, "onConnectionFailed: " + result);

                        // On a failure with a resolution, such as a needed sign-in, the preference
                        // flag and broadcast tell the app, and the service stops. Failures without
                        // a resolution are only logged, and the service keeps running.
                        if (result.hasResolution()) {
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                    .putBoolean(getString(R.string.fitSignInRequiredKey), true)
                                    .apply();
                            sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_SIGN_IN_REQUIRED"));
                            stopSelf();
                        }
                    }
                })
                .build();

        if (!mClient.isConnecting() && !mClient.isConnected()) {
            mClient.connect();
        } else {
            Log.w(TAG, "Already connected || connecting to Google services");
        }

    }

    /**
     * Find device need, ask to connect, add listener
     */
    private class ConnectToDeviceTask extends AsyncTask<Void, Void, Void> {

        /**
         * Read when the task object is constructed inside onConnected, not in doInBackground.
         */
        String addressNeeded = getDeviceAddress();
        /**
         * Set by the first matching scan result. After that, further scan callbacks are ignored,
         * and onScanStopped knows a device was found.
         */
        boolean deviceFound;

        @Override
        protected Void doInBackground(Void... params) {

            // Claimed devices are checked first, so a device that is already claimed needs no scan
            // or claim. The answer arrives in a callback, so doInBackground returns at once.
            PendingResult<BleDevicesResult> pendingResult =
                    Fitness.BleApi.listClaimedBleDevices(mClient);
            pendingResult.setResultCallback(new ResultCallback<BleDevicesResult>() {
                @Override
                public void onResult(BleDevicesResult bleDevicesResult) {
                    List<BleDevice> deviceList = bleDevicesResult.getClaimedBleDevices();
                    boolean needScan = true;

                    for (BleDevice device : deviceList) {
                        // On this path claimDevice is skipped, so there is no connected broadcast
                        // and no save to preferences; the state becomes ready only after
                        // addListener succeeds.
                        if (device.getAddress().equals(addressNeeded)) {
                            Log.d(TAG, "Device already connected");
                            needScan = false;
                            bleDevice = device;
                            Log.d(TAG, device.getDataTypes().toString());
                            addListener();
                            break;
                        }
                    }

                    if (needScan) {
                        // startScan blocks while waiting on a result, so it runs in its own
                        // background task.
                        new ScanTask().execute();
                    }
                }
            });
            return null;
        }

        private class ScanTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {
                startScan();
                return null;
            }
        }

        private void startScan() {
            BleScanCallback bleScanCallback = new BleScanCallback() {

                @Override
                public void onDeviceFound(BleDevice device) {

                    Log.d(TAG, "Device found: " + device.getAddress());
                    Log.d(TAG, device.getDataTypes().toString());

                    if (!deviceFound) {
                        Log.d(TAG, "addressNeeded: " + addressNeeded);

                        if (device.getAddress().equals(addressNeeded)) {
                            deviceFound = true;
                            Log.d(TAG, "This is device needed");
                            // The scan is stopped on the first match. If onScanStopped fires
                            // afterwards, deviceFound is already true, so it does not disconnect.
                            Fitness.BleApi.stopBleScan(mClient, this);

                            claimDevice(device);
                        }
                    }
                }

                @Override
                public void onScanStopped() {
                    // Called when the scanning time is expired.
                    if (!deviceFound) {
                        // bleDevice has not been set by the scan path here, so doDisconnect takes
                        // the branch that just stops the service.
                        doDisconnect("Device not found", false);
                    }
                }
            };

            StartBleScanRequest request = new StartBleScanRequest.Builder()
                    .setBleScanCallback(bleScanCallback)
                    .build();

            PendingResult<com.google.android.gms.common.api.Status> scanResult =
                    Fitness.BleApi.startBleScan(mClient, request);
            // Blocks this worker thread for up to 15 seconds while the start request is answered.
            // Matching devices then arrive through bleScanCallback.
            scanResult.await(15, TimeUnit.SECONDS);
            Log.d(TAG, "Scan started");
        }

        private void claimDevice(BleDevice device) {
            // Stored before the claim completes so the result callback can use it; a failed claim
            // resets it to null.
            bleDevice = device;
            PendingResult<com.google.android.gms.common.api.Status> claimDeviceResult =
                    Fitness.BleApi.claimBleDevice(mClient, bleDevice);

            claimDeviceResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {
                    if (status.isSuccess()) {
                        Log.d(TAG, "Device successfully claimed");

                        // Connected is only a middle state: ready-to-use follows once a sensor
                        // listener is registered.
                        AbstractBluetoothLeService.mConnectionState = STATE_CONNECTED_BT;
                        sendBroadcast(new Intent("ACTION_GATT_CONNECTED"));
                        // Saves the device's name and address through the parent's two-argument
                        // overload.
                        saveDeviceToPreferences(bleDevice);
                        addListener();
                    } else {
                        Log.e(TAG, "Failed to claim the device");
                        // No data comes from an unclaimed device, so the service ends as when the
                        // device is not found.
                        bleDevice = null;
                        doDisconnect("Failed to claim the device", false);
                    }

                }
            });

        }

        private void addListener() {
            // Each data type gets its own SensorRequest, and all of them share valueListener. A
            // device with three types gives three registrations and up to three ready broadcasts.
            final List<DataType> dataTypeList = bleDevice.getDataTypes();
            Logger.writeLog(FitBleReader.this, "Device name: " + bleDevice.getName(), Logger.TYPE_RAW_DATA);
            Logger.writeLog(getApplicationContext(), "Supported profiles: " + bleDevice.getSupportedProfiles().toString(), Logger.TYPE_RAW_DATA);
            Logger.writeLog(getApplicationContext(), bleDevice.getDataTypes().toString(), Logger.TYPE_RAW_DATA);

            for (final DataType dataType : dataTypeList) {
                PendingResult<com.google.android.gms.common.api.Status> addListenerResult =
                        Fitness.SensorsApi.add(mClient, new SensorRequest.Builder()
                                        .setDataType(dataType)
                                        .setSamplingRate(SAMPLING_RATE_SECONDS, TimeUnit.SECONDS)
                                        .build(),
                                valueListener);

                addListenerResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(com.google.android.gms.common.api.Status status) {
                        if (status.isSuccess()) {
                            Log.d(TAG, "Listener added");
                            // Set on each successful registration, so one type failing does not
                            // block ready if another type succeeds.
                            AbstractBluetoothLeService.mConnectionState = STATE_READY_TO_USE;
                            sendBroadcaste("ACTION_GATT_READY_TO_USE");

                        } else {
                            Log.e(TAG, "Failed to add listener");
                        }
                    }
                });
            }
        }
    }

    private class UncregisterListenerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            PendingResult<com.google.android.gms.common.api.Status> removeListenerResult =
                    Fitness.SensorsApi.remove(mClient, valueListener);

            removeListenerResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {
                    Log.d(TAG, "Remove listener " + status.getStatus());
                    // Unclaiming starts whatever the remove status was, so a failed removal still
                    // ends in stopSelf.
                    new UnclaimTask().execute();
                }
            });
            return null;
        }
    }

    private class UnclaimTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            PendingResult<com.google.android.gms.common.api.Status> unclaimResult =
                    Fitness.BleApi.unclaimBleDevice(mClient, bleDevice);
            unclaimResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {
                    Log.d(TAG, "Unclaim " + status.getStatus());
                    // Cleared whatever the unclaim status was; stopping the service then leads to
                    // onDestroy.
                    bleDevice = null;
                    stopSelf();
                }
            });
            return null;
        }
    }

    // Logs each received data point and broadcasts its field values
    private OnDataPointListener valueListener = new OnDataPointListener() {
        @Override
        public void onDataPoint(final DataPoint dataPoint) {

            // Device details are logged only for the first point, since hasValue stays true after
            // it.
            if (!hasValue) {
                Device device = dataPoint.getDataSource().getDevice();

                Logger.writeLog(getApplicationContext(), "Manufacturer: " + device.getManufacturer() +
                        " model: " + device.getModel() + " type: " + device.getType(), Logger.TYPE_RAW_DATA);
            }

            hasValue = true;

            List<Field> fieldList = dataPoint.getDataType().getFields();
            StringBuilder fieldsText = new StringBuilder();

            for (Field field : fieldList) {
                // INT32 fields are read as ints; others are read as floats and cut toward zero, so
                // 72.8 becomes 72.
                boolean isInt = (field.getFormat() == Field.FORMAT_INT32);
                Value fieldValue = dataPoint.getValue(field);
                int value = isInt ? fieldValue.asInt() : (int) fieldValue.asFloat();
                // A heart-rate point with its single bpm field gives the text "bpm: 72" followed
                // by a newline.
                fieldsText.append(field.getName()).append(": ").append(value).append("\n");
            }

            String values = fieldsText.toString();
            final String dataTypeString = dataPoint.getDataType().getName();

            Logger.writeLog(getApplicationContext(), dataTypeString + "\n" + values, Logger.TYPE_RAW_DATA);

            Intent intent = new Intent(ACTION_VALUE_RECEIVED);
            intent.putExtra(EXTRA_FIELDS_VALUES, values);
            intent.putExtra(EXTRA_DATA_TYPE, dataTypeString);
            sendBroadcast(intent);
        }
    };

    /**
     * Adapts a Fit BleDevice to the parent's name-and-address overload.
     */
    protected void saveDeviceToPreferences(BleDevice device) {
        saveDeviceToPreferences(device.getName(), device.getAddress());
    }

}
