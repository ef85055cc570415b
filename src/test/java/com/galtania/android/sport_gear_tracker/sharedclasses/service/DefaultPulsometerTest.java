package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import static com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The GATT steps the service takes for the services real devices offer. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPulsometerTest {
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    private static final UUID CSC_FEATURE = UUID.fromString("00002a5c-0000-1000-8000-00805f9b34fb");

    @Test
    public void setUpNotifiesMeasurementsThenReadsTheBattery() {
        Pulsometer strap = pulsometerFor(service(HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT, BODY_SENSOR_LOCATION),
                service(BATTERY_SERVICE, BATTERY_MEASUREMENT), service(DEVICE_INFORMATION, MANUFACTURER_NAME));
        assertEquals(Arrays.asList("NOTIFY " + HEART_RATE_MEASUREMENT, "READ " + BATTERY_MEASUREMENT),
                steps(strap, AbstractBluetoothLeService.STATE_INIT_USER_VALUE));

        Pulsometer speedCadence = pulsometerFor(service(CRC_SERVICE, CRC_MEASUREMENT, CSC_FEATURE), service(BATTERY_SERVICE, BATTERY_MEASUREMENT));
        assertEquals(Arrays.asList("NOTIFY " + CRC_MEASUREMENT, "READ " + BATTERY_MEASUREMENT),
                steps(speedCadence, AbstractBluetoothLeService.STATE_INIT_USER_VALUE));

        // A device with nothing the app reads gets no steps and no parameters provider, so the service disconnects.
        BluetoothGatt other = gatt(service(DEVICE_INFORMATION, MANUFACTURER_NAME));
        assertEquals(0, steps(new DefaultPulsometer(PulsometerFactory.getFitnessCharacteristics(other)), AbstractBluetoothLeService.STATE_INIT_USER_VALUE).size());
        assertNull(ParametersProvider.createParametersProvider(PulsometerFactory.getFitnessCharacteristics(other)));
    }

    @Test
    public void onlyTheArmourSensorIsToldToDisconnect() {
        Pulsometer strap = pulsometerFor(service(HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT));
        assertNull(strap.getNextMessage(null, AbstractBluetoothLeService.STATE_PROCESS_TO_DISCONNECT));

        Pulsometer armour = pulsometerFor(service(HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT), service(ARMOUR_SENSOR_SERVICE, ARMOUR_SENSOR_CONNECT_STATE_UUID));
        steps(armour, AbstractBluetoothLeService.STATE_INIT_USER_VALUE);
        DeviceMessage message = armour.getNextMessage(null, AbstractBluetoothLeService.STATE_PROCESS_TO_DISCONNECT);
        assertEquals(ARMOUR_SENSOR_CONNECT_STATE_UUID, message.uuid);
        assertEquals(DeviceMessage.Action.WRITE, message.action);
        assertArrayEquals(new byte[]{123}, message.values);
    }

    private static List<String> steps(Pulsometer pulsometer, int state) {
        List<String> steps = new ArrayList<>();
        // Each completed operation reports its characteristic and asks for the next step.
        for (DeviceMessage m = pulsometer.getNextMessage(null, state); m != null;
             m = pulsometer.getNextMessage(new BluetoothGattCharacteristic(m.uuid, 0, 0), state)) {
            steps.add(m.action + " " + m.uuid);
        }
        return steps;
    }

    private static Pulsometer pulsometerFor(BluetoothGattService... services) {
        return new DefaultPulsometer(PulsometerFactory.getFitnessCharacteristics(gatt(services)));
    }

    private static BluetoothGatt gatt(BluetoothGattService... services) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:22:D0:01:02:03"));
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        gatt.discoverServices();
        return gatt;
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }
}
