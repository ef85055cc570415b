/*
 * Base activity that carries the user from start-up to the training screen. If a BLE device
 * address is saved, it starts the BLE service and shows a progress dialog until the service
 * broadcasts that it is ready; without an address it opens registration, or device scanning once a
 * birth date is stored. progressState follows the service's connection stage and picks the dialog
 * message; onResume derives it again from the service's static state, because onPause dismisses
 * the dialog and unregisters the broadcast receiver. The fitBleApiTestKey preference switches both
 * the service class and the activity opened at the end.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.service.FitBleReader;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;

public abstract class PrepareActivity extends UIParentActivity {
    private String messageConnection = "";

    private String messageInitializationValues = "";

    /**
     * Non-null only while a dialog is shown; every path dismisses it before nulling or replacing
     * it.
     */
    ProgressDialog pd;

    // 0 - none progress
    // 1 - Connecting
    // 2 - If connected, then initialize values
    private int progressState;

    /** LOGIC PROGRESS *********************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageConnection = getString(R.string.connecting);
        messageInitializationValues = getString(R.string.initializingValues);
    }

    /**
     * ********** CONTROL START BLUETOOTH SERVICE ****************************************
     */
    protected void doProgressConnect() {
        Logger.writeLog(
                getApplicationContext(),
                "doProgressConnect ",
                Logger.TYPE_DEBUG);
        // check device was established
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // An empty default means no device has been paired yet.
        String deviceAddress = prefs.getString(getString(R.string.bleDeviceAddressKey), "");

        //connect device
        if (deviceAddress.length() > 0) {
            //check service status
            if (BluetoothLeService.getConnectionState() >= BluetoothLeService.STATE_INIT_USER_VALUE) {
                startMainActivity();
                Logger.writeLog(
                        getApplicationContext(),
                        "startMainActivity ",
                        Logger.TYPE_DEBUG);
            } else if (BluetoothLeService.getConnectionState() < BluetoothLeService.STATE_CONNECTING_BT) {
                //start service
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.fitBleApiTestKey), false)) {
                    startService(new Intent(this, FitBleReader.class));
                }
                else {
                    startService(new Intent(getApplicationContext(), BluetoothLeService.class));
                }
                Logger.writeLog(
                        getApplicationContext(),
                        "startService ",
                        Logger.TYPE_DEBUG);
                // The stage is set before the dialog is built so that it shows the connecting
                // message.
                progressState = 1;
                showProgressDialog();
            }
        } else {
            //check birthday and open Scanner
            if (PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                    .contains(getResources().getString(R.string.birthDateKey))) {
                // On Android 6 and later, BLE scanning needs the coarse location permission at
                // runtime; the method returns, and scanning starts from onRequestPermissionsResult
                // only once the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 131313);
                        return;
                    }
                }
                startActivity(new Intent(getApplicationContext(), DeviceScanActivity.class));
                Logger.writeLog(
                        getApplicationContext(),
                        "DeviceScanActivity ",
                        Logger.TYPE_DEBUG);
            } else {
                Logger.writeLog(
                        getApplicationContext(),
                        "RegistrUser ",
                        Logger.TYPE_DEBUG);
                startActivity(new Intent(getApplicationContext(), RegistrUser.class));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 131313: {
                // grantResults can be empty when the request is interrupted, which is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(getApplicationContext(), DeviceScanActivity.class));
                    Logger.writeLog(
                            getApplicationContext(),
                            "DeviceScanActivity ",
                            Logger.TYPE_DEBUG);
                } else {
                    showPermissionDeniedAlert();

                }
                break;
            }
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isForceOpenScanActivity = BluetoothLeService
                    .isForceOpenScanActivity();
            final String action = intent.getAction();
            // Once connected, the open dialog switches to the initialising message and the stage
            // moves to 2.
            if (action.equals("ACTION_GATT_CONNECTED")) {
                if (pd != null)
                    pd.setMessage(messageInitializationValues);
                progressState = 2;
            }

            if (action.equals("ACTION_GATT_READY_TO_USE")) {
                // The main screen opens only if this activity is still showing the progress
                // dialog.
                if (pd != null) {
                    pd.dismiss();
                    pd = null;

                    startMainActivity();
                }
            }

            // A disconnect or finish-work broadcast drops back to no progress.
            if (action.equals("ACTION_GATT_DISCONNECTED")
                    || action
                    .equals("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK")) {
                if (pd != null) {
                    pd.dismiss();
                    pd = null;
                }
                progressState = 0;
            }
        }
    };

    @Override
    protected void onResume() {
        // Reads the service's static state to rebuild progressState, since the dialog and receiver
        // were torn down in onPause.
        switch (AbstractBluetoothLeService.mConnectionState) {
            case AbstractBluetoothLeService.STATE_CONNECTING_BT:
            case AbstractBluetoothLeService.STATE_CONNECTED_BT:
                progressState = 1;
                break;
            case AbstractBluetoothLeService.STATE_INIT_USER_VALUE:
                progressState = 2;
                break;
            default:
                progressState = 0;

        }

        // A forced scan request overrides any progress and clears the dialog.
        if (BluetoothLeService.isForceOpenScanActivity()) {
            startActivity(new Intent(getApplicationContext(),
                    DeviceScanActivity.class));

            if (pd != null)
                pd.dismiss();
            pd = null;
            progressState = 0;
        }
        if (progressState > 0) {
            showProgressDialog();
        } else {
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        // Pairs with the unregister in onPause, so broadcasts are handled only while the activity
        // is resumed.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mGattUpdateReceiver);
        if (pd != null) {
            pd.dismiss();
        }
        pd = null;
        super.onPause();
    }

    private void startMainActivity() {
        progressState = 0;
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        // The test preference that chose FitBleReader also picks AbstractValueActivity as the
        // destination.
        Class activityClass = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.fitBleApiTestKey), false)
                ? AbstractValueActivity.class
                : TrainingActivity.class;

        startActivity(new Intent(getApplicationContext(), activityClass));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ******* PROGRESS DIALOG***********************************************************************
     */
    private void showProgressDialog() {

        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        pd = new ProgressDialog(this);
        // Stage 1 shows the connecting message; stage 2 shows the initialising message.
        pd.setMessage(progressState == 1 ? messageConnection
                : messageInitializationValues);
        pd.setTitle(R.string.wait);
        pd.setCancelable(true);
        // Cancelling disconnects and stops whichever service class the same preference started,
        // then resets the stage.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                BluetoothLeService.doDisconnectStatic("Progress dialog cancel");
                stopService(new Intent(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean(getString(R.string.fitBleApiTestKey), false) ? FitBleReader.class : BluetoothLeService.class));
                progressState = 0;
            }
        });
        pd.show();
        // The style is applied only after show.
        Style.changeDialogStyle(getResources(), pd.getWindow());
    }
}
