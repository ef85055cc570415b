package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.bluetooth.BluetoothGattCharacteristic;

import com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The steps for a standard device. Setting up: notifications of heart rate and of speed and
 * cadence, then a read of the battery level, each only where the device has it. Disconnecting: the
 * Armour sensor is told to end the connection by a write of 123 to its connect state; other devices
 * need no step.
 */
public class DefaultPulsometer implements Pulsometer {
    static final byte ARMOUR_SENSOR_DISCONNECT = 123;

    private final List<UUID> fitnessCharacteristics;
    /**
     * The steps still to hand out. The queue is refilled only when a null characteristic starts a
     * state.
     */
    private final Queue<DeviceMessage> messages = new LinkedList<>();

    public DefaultPulsometer(List<UUID> fitnessCharacteristics) {
        this.fitnessCharacteristics = fitnessCharacteristics;
    }

    @Override
    public DeviceMessage getNextMessage(BluetoothGattCharacteristic lastCharacteristic, int connectionState) {
        // A null characteristic starts the steps of the state anew.
        if (lastCharacteristic == null) {
            // Leftover steps are dropped, so a disconnect begun before setup finished sends no
            // stale setup steps.
            messages.clear();
            // Other states queue nothing, so the poll below returns null.
            if (connectionState == AbstractBluetoothLeService.STATE_INIT_USER_VALUE) {
                if (fitnessCharacteristics.contains(SampleGattAttributes.HEART_RATE_MEASUREMENT)) {
                    messages.add(new DeviceMessage(SampleGattAttributes.HEART_RATE_MEASUREMENT, DeviceMessage.Action.NOTIFY, null));
                }
                if (fitnessCharacteristics.contains(SampleGattAttributes.CRC_SERVICE)) {
                    // Speed and cadence is found by its service UUID, but notifications are
                    // enabled on its measurement characteristic.
                    messages.add(new DeviceMessage(SampleGattAttributes.CRC_MEASUREMENT, DeviceMessage.Action.NOTIFY, null));
                }
                if (fitnessCharacteristics.contains(SampleGattAttributes.BATTERY_MEASUREMENT)) {
                    messages.add(new DeviceMessage(SampleGattAttributes.BATTERY_MEASUREMENT, DeviceMessage.Action.READ, null));
                }
            } else if (connectionState == AbstractBluetoothLeService.STATE_PROCESS_TO_DISCONNECT) {
                if (fitnessCharacteristics.contains(SampleGattAttributes.ARMOUR_SENSOR_CONNECT_STATE_UUID)) {
                    messages.add(new DeviceMessage(SampleGattAttributes.ARMOUR_SENSOR_CONNECT_STATE_UUID, DeviceMessage.Action.WRITE,
                            new byte[]{ARMOUR_SENSOR_DISCONNECT}));
                }
            }
        }
        // A non-null characteristic is not looked at: the next queued step comes back, or null
        // once the queue is empty.
        return messages.poll();
    }
}
