package com.galtania.android.sport_gear_tracker.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Calendar;
import java.util.UUID;

/**
 * A heart-rate strap played through Robolectric's Bluetooth shadows, for a training that the app
 * starts from the main screen's Training button: the strap connects to the service the app
 * started and sends heart rates, one a second. The service's filter of heart-rate jumps reads
 * System.currentTimeMillis(): tests that send more than one beat instrument its package
 * (@Config(instrumentedPackages = "...sharedclasses.service")) so that it reads the phone's clock.
 */
public final class HeartRateStrap {
    static final String ADDRESS = "00:22:D0:3A:4B:5C";

    private final ServiceController<BluetoothLeService> service;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic measurement;
    /** The training screen the app opened once the strap was ready. */
    public final Activity trainingScreen;

    /**
     * Presses Training on the main screen as a registered user (30 years old, 70 kg) whose strap
     * was chosen before, connects the strap to the service the app started, and opens the
     * training screen the app asks for.
     */
    public static HeartRateStrap startTraining() {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putLong(Phone.app().getString(R.string.birthDateKey), born.getTimeInMillis())
                .putFloat(Phone.app().getString(R.string.weightKey), 70)
                .putBoolean(Phone.app().getString(R.string.useLocationKey), false)
                .putString("DEVICE_NAME", "Strap")
                .putString(Phone.app().getString(R.string.bleDeviceAddressKey), ADDRESS).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // No strap is connected yet (a service of an earlier test may have left its state).
        AbstractBluetoothLeService.mConnectionState = -1;
        Phone.start().findViewById(R.id.training_button).performClick();
        Phone.idle();
        return new HeartRateStrap();
    }

    private HeartRateStrap() {
        Intent started = null;
        for (Intent intent; (intent = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            if (BluetoothLeService.class.getName().equals(intent.getComponent().getClassName())) started = intent;
        }
        service = Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        BluetoothGattService heartRate = new BluetoothGattService(SampleGattAttributes.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(SampleGattAttributes.HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        heartRate.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(heartRate);
        shadowOf(gatt).notifyConnection(ADDRESS);
        Phone.idle();
        trainingScreen = Phone.next();
    }

    /** A second later, the strap measures this heart rate. */
    public void beat(int bpm) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        measurement.setValue(new byte[]{0x00, (byte) bpm});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        Phone.idle();
    }

    /** The training ends: the service stops as the system stops it. */
    public void stop() {
        service.destroy();
        Phone.idle();
    }
}
