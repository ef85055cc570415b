package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.BleDevice;

/**
 * Stand-in for Google Fit's BleScanCallback: hears, on the main thread, each fitness sensor a BLE
 * scan finds, and the end of a scan that timed out.
 */
public abstract class BleScanCallback {

    public abstract void onDeviceFound(BleDevice device);

    public abstract void onScanStopped();
}
