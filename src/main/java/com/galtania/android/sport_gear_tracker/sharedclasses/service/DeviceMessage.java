package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import java.util.UUID;

/**
 * One GATT step for a device: read, write or enable notifications of a characteristic.
 */
public class DeviceMessage {
    public enum Action {READ, WRITE, NOTIFY}

    /**
     * The characteristic the step acts on.
     */
    public final UUID uuid;
    public final Action action;
    /**
     * The bytes to write. DefaultPulsometer passes null for READ and NOTIFY.
     */
    public final byte[] values;

    public DeviceMessage(UUID uuid, Action action, byte[] values) {
        this.uuid = uuid;
        this.action = action;
        this.values = values;
    }
}
