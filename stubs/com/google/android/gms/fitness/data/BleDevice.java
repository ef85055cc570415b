package com.google.android.gms.fitness.data;

import java.util.List;

/**
 * Stand-in for Google Fit's BleDevice: a Bluetooth LE sensor found by a scan, with the GATT
 * services it advertises (its profiles) and the data types Fit reads through them.
 */
public final class BleDevice {

    private final String address;
    private final String name;
    private final List<String> supportedProfiles;
    private final List<DataType> dataTypes;

    public BleDevice(String address, String name, List<String> supportedProfiles, List<DataType> dataTypes) {
        this.address = address;
        this.name = name;
        this.supportedProfiles = supportedProfiles;
        this.dataTypes = dataTypes;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public List<String> getSupportedProfiles() {
        return supportedProfiles;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    @Override
    public String toString() {
        return "BleDevice{" + address + ", " + name + ", " + dataTypes + "}";
    }
}
