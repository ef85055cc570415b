package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The GATT steps a connected device needs, handed out one at a time: each completed operation asks
 * for the next, so only one operation is in flight.
 */
public interface Pulsometer {

    /**
     * @param lastCharacteristic the characteristic of the operation just completed, or null to
     *                           start the steps of the given state (setting up or disconnecting)
     * @param connectionState    the service's connection state
     * @return the next step, or null when no steps are left
     */
    DeviceMessage getNextMessage(BluetoothGattCharacteristic lastCharacteristic, int connectionState);
}
