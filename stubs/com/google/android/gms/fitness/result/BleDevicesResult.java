package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.BleDevice;

import java.util.List;

/**
 * Stand-in for Google Fit's BleDevicesResult: the BLE sensors claimed for the user.
 */
public final class BleDevicesResult implements Result {

    private final List<BleDevice> claimedBleDevices;
    private final Status status;

    public BleDevicesResult(List<BleDevice> claimedBleDevices, Status status) {
        this.claimedBleDevices = claimedBleDevices;
        this.status = status;
    }

    public List<BleDevice> getClaimedBleDevices() {
        return claimedBleDevices;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
