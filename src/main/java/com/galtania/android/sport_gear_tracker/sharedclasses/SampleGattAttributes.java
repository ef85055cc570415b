package com.galtania.android.sport_gear_tracker.sharedclasses;

import java.util.UUID;

/**
 * Bluetooth GATT services and characteristics the app works with.
 */
public class SampleGattAttributes {
    public static final UUID HEART_RATE_SERVICE = uuid16("180d");
    public static final UUID HEART_RATE_MEASUREMENT = uuid16("2a37");
    /** Cycling speed and cadence. */
    public static final UUID CRC_SERVICE = uuid16("1816");
    public static final UUID CRC_MEASUREMENT = uuid16("2a5b");
    public static final UUID BATTERY_SERVICE = uuid16("180f");
    public static final UUID BATTERY_MEASUREMENT = uuid16("2a19");
    /** Vendor service of the Armour sensor, and the characteristic its connect state is written to. */
    public static final UUID ARMOUR_SENSOR_SERVICE = uuid16("ff00");
    public static final UUID ARMOUR_SENSOR_CONNECT_STATE_UUID = uuid16("ff01");
    /**
     * Kept as a string, unlike the others. It is the standard descriptor (0x2902) written to turn
     * notifications on.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Expands a 16-bit short UUID onto the Bluetooth base UUID: "180d" becomes
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The service that holds the given characteristic, or null for an unknown one.
     */
    public static UUID getServiceUuid(UUID characteristic) {
        if (HEART_RATE_MEASUREMENT.equals(characteristic)) {
            return HEART_RATE_SERVICE;
        } else if (CRC_MEASUREMENT.equals(characteristic)) {
            return CRC_SERVICE;
        } else if (BATTERY_MEASUREMENT.equals(characteristic)) {
            return BATTERY_SERVICE;
        } else if (ARMOUR_SENSOR_CONNECT_STATE_UUID.equals(characteristic)) {
            return ARMOUR_SENSOR_SERVICE;
        }
        return null;
    }
}
