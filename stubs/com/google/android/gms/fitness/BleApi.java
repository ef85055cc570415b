/*
 * When Bluetooth is off, this stub fails startBleScan with the generic ERROR code and a message.
 * Google Fit answers that case with its own disabled-Bluetooth status code from
 * FitnessStatusCodes.
 */
package com.google.android.gms.fitness;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.BleScanCallback;
import com.google.android.gms.fitness.request.StartBleScanRequest;
import com.google.android.gms.fitness.result.BleDevicesResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Fit's BleApi: scans with the device's Bluetooth LE scanner for sensors that
 * advertise a GATT profile Fit reads (here the Heart Rate service, giving heart-rate data), and
 * keeps the claimed ones in the FitnessStore.
 */
public final class BleApi {

    static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BleScanCallback, Scan> scans = new HashMap<>();

    private static final class Scan {
        final BluetoothLeScanner scanner;
        final ScanCallback callback;

        Scan(BluetoothLeScanner scanner, ScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }
    }

    BleApi() {
    }

    static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** The sensor a scan result advertises, with the data types of its known profiles. */
    private static BleDevice toBleDevice(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        List<String> profiles = new ArrayList<>();
        List<DataType> dataTypes = new ArrayList<>();
        if (record != null && record.getServiceUuids() != null) {
            for (ParcelUuid uuid : record.getServiceUuids()) {
                profiles.add(uuid.toString());
                if (HEART_RATE_SERVICE.equals(uuid.getUuid())) {
                    dataTypes.add(DataType.TYPE_HEART_RATE_BPM);
                }
            }
        }
        String name = result.getDevice().getName();
        if (name == null && record != null) {
            name = record.getDeviceName();
        }
        return new BleDevice(result.getDevice().getAddress(), name, profiles, dataTypes);
    }

    /**
     * Reports each matching sensor once to the request's callback, and stops after the request's
     * timeout, when the callback hears onScanStopped. Fails when Bluetooth is off.
     */
    public PendingResult<Status> startBleScan(GoogleApiClient client, final StartBleScanRequest request) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        BluetoothAdapter adapter = adapter(client.getContext());
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return new PendingResult<>(new Status(CommonStatusCodes.ERROR, "Bluetooth is off"));
        final BleScanCallback callback = request.getBleScanCallback();
        final Set<String> found = new HashSet<>();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BleDevice device = toBleDevice(result);
                boolean wanted = request.getDataTypes().isEmpty() ? !device.getDataTypes().isEmpty()
                        : !Collections.disjoint(request.getDataTypes(), device.getDataTypes());
                if (wanted && found.add(device.getAddress())) {
                    mainHandler.post(() -> callback.onDeviceFound(device));
                }
            }
        };
        synchronized (scans) {
            scans.put(callback, new Scan(scanner, scanCallback));
        }
        mainHandler.postDelayed(() -> {
            if (stop(callback)) callback.onScanStopped();
        }, request.getTimeoutSecs() * 1000L);
        scanner.startScan(scanCallback);
        return new PendingResult<>(Fitness.SUCCESS);
    }

    /** Returns whether the callback's scan was running. */
    private boolean stop(BleScanCallback callback) {
        Scan scan;
        synchronized (scans) {
            scan = scans.remove(callback);
        }
        if (scan != null) {
            scan.scanner.stopScan(scan.callback);
        }
        return scan != null;
    }

    public PendingResult<Status> stopBleScan(GoogleApiClient client, BleScanCallback callback) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        return new PendingResult<>(stop(callback) ? Fitness.SUCCESS : new Status(CommonStatusCodes.ERROR, "No such scan"));
    }

    public PendingResult<Status> claimBleDevice(GoogleApiClient client, BleDevice device) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        FitnessStore.get(client.getContext()).claim(device);
        return new PendingResult<>(Fitness.SUCCESS);
    }

    public PendingResult<Status> unclaimBleDevice(GoogleApiClient client, BleDevice device) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        boolean claimed = FitnessStore.get(client.getContext()).unclaim(device.getAddress());
        return new PendingResult<>(claimed ? Fitness.SUCCESS : new Status(CommonStatusCodes.ERROR, "Device not claimed"));
    }

    public PendingResult<BleDevicesResult> listClaimedBleDevices(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult<>(new BleDevicesResult(Collections.<BleDevice>emptyList(), Fitness.NOT_CONNECTED));
        }
        return new PendingResult<>(new BleDevicesResult(FitnessStore.get(client.getContext()).getClaimedBleDevices(), Fitness.SUCCESS));
    }
}
