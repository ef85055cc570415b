package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Finds what a discovered device offers of what the app can use.
 */
public class PulsometerFactory {

    /**
     * Heart rate is known by its measurement characteristic, speed and cadence by its service;
     * battery level and the Armour sensor's connect state by their characteristics.
     */
    private static final List<UUID> SUPPORTED = Arrays.asList(
            SampleGattAttributes.HEART_RATE_MEASUREMENT,
            SampleGattAttributes.CRC_SERVICE,
            SampleGattAttributes.BATTERY_MEASUREMENT,
            SampleGattAttributes.ARMOUR_SENSOR_CONNECT_STATE_UUID);

    /**
     * @return the supported service and characteristic UUIDs found among the device's services,
     * empty when there are none
     */
    public static List<UUID> getFitnessCharacteristics(BluetoothGatt gatt) {
        // Order follows the device's services and characteristics. A UUID found twice is added
        // twice, which contains() does not mind.
        List<UUID> result = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            // Services are matched too, because speed and cadence is known by its service UUID.
            if (SUPPORTED.contains(service.getUuid())) {
                result.add(service.getUuid());
            }
            // Characteristics are searched in every service, matched or not.
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (SUPPORTED.contains(characteristic.getUuid())) {
                    result.add(characteristic.getUuid());
                }
            }
        }
        return result;
    }
}
