/*
 * Exposes heart-rate and calorie data to Google Fit as a fitness sensor service, fed by this app's
 * own Bluetooth LE heart-rate tracking. onCreate builds the data sources and a sensors client, and
 * registers a broadcast receiver; once the client connects, a heart-rate BLE scan runs and
 * remembers the device matching the stored address. The framework registers listeners through
 * onRegister, and each heart-rate broadcast then publishes one data point to the stored heart-rate
 * request. A finish broadcast stops the BLE service and this service, and onDestroy unregisters
 * the receiver, stops the scan and disconnects the client. doProgressConnect picks between
 * starting the BLE service and opening a scan or registration screen.
 */
package com.galtania.android.sport_gear_tracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.BleScanCallback;
import com.google.android.gms.fitness.request.StartBleScanRequest;
import com.google.android.gms.fitness.service.FitnessSensorService;
import com.google.android.gms.fitness.service.FitnessSensorServiceRequest;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.DeviceScanActivity;
import com.galtania.android.sport_gear_tracker.gui.RegistrUser;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Background service that connects to the Google Fit and
 * broadcast data to subscribers.
 */
public class FitSensorProvider extends FitnessSensorService {
    private final static String TAG = FitSensorProvider.class.getSimpleName();
    /**
     * Set by onRegister and cleared by onUnregister; while null, updateTrainingValues publishes
     * nothing.
     */
    private FitnessSensorServiceRequest bpmRequest;
    /**
     * Set by onRegister when a calorie request arrives.
     */
    private FitnessSensorServiceRequest caloriesRequest;
    /**
     * Created once in onCreate; every published heart-rate point is built against this source.
     */
    private DataSource bpmDataSource;
    private DataSource caloriesDataSource;
    /**
     * Sensors API client, connected in onCreate and disconnected in onDestroy; the BLE scan calls
     * need it connected.
     */
    private GoogleApiClient mClient = null;
    /**
     * Holds the last scanned device whose address matches the stored address preference, and stays
     * null until one is found.
     */
    public BleDevice bleDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        bpmDataSource = FitHistoryCommunicator.createDataSource(DataType.TYPE_HEART_RATE_BPM, FitSensorProvider.this);
        caloriesDataSource = FitHistoryCommunicator.createDataSource(DataType.TYPE_CALORIES_EXPENDED, FitSensorProvider.this);

        mClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.SENSORS_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d(TAG, "onConnected: " + bundle);
                        // Limits the scan to heart-rate devices, with results going to callback,
                        // which keeps only the stored device.
                        StartBleScanRequest request = new StartBleScanRequest.Builder()
                                .setDataTypes(DataType.TYPE_HEART_RATE_BPM)
                                .setBleScanCallback(callback)
                                .build();
                        Fitness.BleApi.startBleScan(mClient, request);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d(TAG, "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(TAG, "onConnectionFailed: " + result);
                        // Only a resolvable failure sets the sign-in-required preference, sends
                        // the broadcast and stops the service; any other failure is only logged
                        // and the service keeps running.
                        if (result.hasResolution()) {
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                                    .edit().putBoolean(FitSensorProvider.this.getString(R.string.fitSignInRequiredKey), true).apply();
                            FitSensorProvider.this.sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_SIGN_IN_REQUIRED"));
                            stopSelf();
                        }
                    }
                })
                .build();

        // Avoids a second connect when the client is already connecting or connected.
        if (!mClient.isConnecting() && !mClient.isConnected()) {
            mClient.connect();
        } else {
            Log.w(TAG, "Already connected || connecting to Google services");
        }

        // Only the heart-rate update and finish actions are registered; the receiver is
        // unregistered in onDestroy, so it lives exactly as long as the service.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
        registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregisterReceiver(updateReceiver);
        // The scan started in onConnected and the client end with the service.
        if (mClient.isConnected()) {
            Fitness.BleApi.stopBleScan(mClient, callback);
        }
        // Runs whether or not the client reached the connected state, so a connect still in
        // progress is also ended.
        mClient.disconnect();
    }

    /**
     * Returns one new source for each heart-rate or calorie type asked for and skips the rest, so
     * a request for heart rate and steps yields one source, and an empty list yields an empty
     * list.
     */
    @Override
    public List<DataSource> onFindDataSources(List<DataType> dataTypes) {
        Log.d(TAG, "onFindDataSources");
        PreferenceManager.getDefaultSharedPreferences(this);
        List<DataSource> dataSources = new LinkedList<>();
        for (DataType dataType : dataTypes) {
            if (dataType.equals(DataType.TYPE_HEART_RATE_BPM)) {
                dataSources.add(FitHistoryCommunicator.createDataSource(dataType, FitSensorProvider.this));
            } else if (dataType.equals(DataType.TYPE_CALORIES_EXPENDED)) {
                dataSources.add(FitHistoryCommunicator.createDataSource(dataType, FitSensorProvider.this));
            }
        }
        return dataSources;
    }

    /**
     * Keeps the latest request per data type, replacing any earlier one; requests of other types
     * are not stored, yet true is returned for every request.
     */
    @Override
    public boolean onRegister(FitnessSensorServiceRequest fitnessSensorServiceRequest) {
        Log.d(TAG, "onRegister");
        if (fitnessSensorServiceRequest.getDataSource().getDataType().equals(DataType.TYPE_HEART_RATE_BPM)) {
            bpmRequest = fitnessSensorServiceRequest;
        } else if (fitnessSensorServiceRequest.getDataSource().getDataType().equals(DataType.TYPE_CALORIES_EXPENDED)) {
            caloriesRequest = fitnessSensorServiceRequest;
        }
        return true;
    }

    /**
     * Only a heart-rate unregister clears bpmRequest and drops the BLE link; other types leave
     * their state as it is. True is returned in every case.
     */
    @Override
    public boolean onUnregister(DataSource dataSource) {
        Log.d(TAG, "onUnregister");
        if (dataSource.getDataType().equals(DataType.TYPE_HEART_RATE_BPM)) {
            bpmRequest = null;
            BluetoothLeService.doDisconnectStatic("SensorService Unsubscribe");
        }
        return true;
    }

    /**
     * Publishes a single point: the timestamp is the provider's last update time in milliseconds
     * and the value is its primary value. Nothing happens when no heart-rate listener is
     * registered or the training has no provider, and a publish failure is logged, not rethrown.
     */
    private void updateTrainingValues() {
        Log.d(TAG, "updateTrainingValues");
        if (bpmRequest != null) {
            ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();
            if (parametersProvider != null) {
                // creates the data point
                List<DataPoint> dataPoints = new ArrayList<>(1);
                DataPoint point = DataPoint.create(bpmDataSource);
                point.setTimestamp(parametersProvider.getLastUpdateTime(), TimeUnit.MILLISECONDS);
                point.setFloatValues(parametersProvider.getPrimaryValue());
                dataPoints.add(point);
                // publishes data to sensor listeners.
                try {
                    bpmRequest.getDispatcher().publish(dataPoints);
                } catch (RemoteException e) {
                    Log.e(TAG, "Can't publish datapoints", e);
                }
            }
        }
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK":
                case "ACTION_GATT_DISCONNECTED":
                    // The BLE service is stopped before this one, so the sensor link does not
                    // outlive the service that publishes it.
                    stopService(new Intent(getApplicationContext(), BluetoothLeService.class));
                    stopSelf();
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE":
                    updateTrainingValues();
                    break;
                default:
                    Log.w(TAG, "Unused action " + action);
                    break;
            }
        }
    };


    /**
     * Compares each found device with the address stored in preferences and keeps the match, with
     * a later match overwriting an earlier one; nothing happens when the scan stops.
     */
    BleScanCallback callback = new BleScanCallback() {
        @Override
        public void onDeviceFound(BleDevice device) {
            if (device.getAddress().equals(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.bleDeviceAddressKey), ""))) {
                bleDevice = device;
            }
        }

        @Override
        public void onScanStopped() {
        }
    };

    /**
     * When a device name is stored, the method acts on the BLE connection state: at or above
     * STATE_INIT_USER_VALUE it only logs, below STATE_CONNECTING_BT it starts the BLE service, and
     * states in between do nothing; it returns in every one of these cases. With no stored name,
     * the presence of the birth-date preference decides between the device scan screen and user
     * registration.
     */
    protected void doProgressConnect() {
        Log.d(TAG, "doProgressConnect");
        if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("DEVICE_NAME", "").length() > 0) {
            if (BluetoothLeService.getConnectionState() >= BluetoothLeService.STATE_INIT_USER_VALUE) {
                Log.d(TAG, "startMainActivity");
            } else if (BluetoothLeService.getConnectionState() < BluetoothLeService.STATE_CONNECTING_BT) {
                // Connect existing device
                startService(new Intent(this.getApplicationContext(), BluetoothLeService.class));
                Log.d(TAG, "startService");
            }
            return;
        }
        // Select a device, or register the user first
        if(PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).contains(this.getResources().getString(R.string.birthDateKey)))
        {
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK, which
            // is why both activity starts add it.
            startActivity(new Intent(this.getApplicationContext(), DeviceScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Log.d(TAG, "DeviceScanActivity");
        }
        else
        {
            Log.d(TAG, "RegistrUser");
            startActivity(new Intent(this.getApplicationContext(), RegistrUser.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
