package com.galtania.android.sport_gear_tracker;

import static com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galtania.android.sport_gear_tracker.gui.TrainingLogs;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * A heart-rate strap (or another sensor) with a battery, played through Robolectric's Bluetooth
 * shadows with real measurement bytes, and the phone's part in running the Bluetooth service the
 * app starts for it: Robolectric only records started services.
 * The service times values by System.currentTimeMillis(), which in the app's own classes is the
 * wall clock: test classes that play a sensor instrument the packages of the services that read it
 * (@Config(instrumentedPackages = {Strap.CLOCK, Strap.WATCH_CLOCK})), so that they read the
 * phone's clock, which the strap moves on as it measures. They all name both, and so share one
 * Robolectric sandbox (each other set of packages would start another, some seconds long).
 */
public final class Strap {
    public static final String ADDRESS = "00:22:D0:01:02:03";
    /** The package of the phone's heart-rate services (and their training, route and alerts). */
    public static final String CLOCK = "com.galtania.android.sport_gear_tracker.sharedclasses.service";
    /** The package of the watch's heart-rate service. */
    public static final String WATCH_CLOCK = "com.galtania.android.sport_gear_tracker.services";

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic measurement;
    private final BluetoothGattService service;
    private final BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public ServiceController<BluetoothLeService> controller;
    private boolean destroyed;
    public BluetoothGatt gatt;

    public Strap() {
        this(HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT);
    }

    public Strap(UUID serviceUuid, UUID measurementUuid) {
        // Waits for the app's start-up before resetting the static state it shares with the
        // services.
        TrainingLogs.awaitStartUp();
        // No Bluetooth service is running yet (the app keeps its state in static fields).
        AbstractBluetoothLeService.mConnectionState = -1;
        AbstractBluetoothLeService.isForceOpenScanActivity();
        device = adapter().getRemoteDevice(ADDRESS);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify only, with no permissions. The descriptor below is the client configuration
        // descriptor, which the service writes to turn on notifications.
        measurement = new BluetoothGattCharacteristic(measurementUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // A single byte, the level a read of the battery characteristic returns.
        battery.setValue(new byte[]{87});
        batteryService.addCharacteristic(battery);
    }

    public static BluetoothAdapter adapter() {
        return Phone.app().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** A registered user: male, born 1990, 80 kg, metric units; Bluetooth is on. */
    public static void user(boolean useLocation) {
        shadowOf(adapter()).setEnabled(true);
        // The birth date is in epoch milliseconds.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("genderKey", "maleKey").putLong("birthDateKey", 631152000000L)
                .putFloat("weightKey", 80f).putString("measurementSystemKey", "metricKey")
                .putBoolean("useLocationKey", useLocation).apply();
    }

    /** The strap is the device the user has chosen before. */
    public Strap choose() {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("bleDeviceAddressKey", ADDRESS).putString("DEVICE_NAME", "Strap").apply();
        return this;
    }

    /**
     * Presses Training on the main screen as a registered user (30 years old, 70 kg, no location)
     * who chose the strap before, connects the strap to the service the app started, and opens
     * the training screen the app asks for.
     */
    public Activity startTraining() {
        // Counted back from today, so the user is 30 on whatever day the test runs. This
        // overwrites what user() may have set.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putLong("birthDateKey", born.getTimeInMillis())
                .putFloat("weightKey", 70).putBoolean("useLocationKey", false).apply();
        shadowOf(adapter()).setEnabled(true);
        choose();
        Phone.start().findViewById(R.id.training_button).performClick();
        Phone.idle();
        // run() must come before connect(): the Gatt that connect() answers only exists once the
        // service has tried to connect.
        run();
        connect();
        return Phone.next();
    }

    /** Runs the Bluetooth service the app started last; the strap answers at connect(). */
    public BluetoothLeService run() {
        List<Intent> started = shadowOf(Phone.app()).getAllStartedServices();
        // Searches back for the latest BluetoothLeService intent. If there is none, i reaches -1
        // and get() throws IndexOutOfBoundsException.
        int i = started.size() - 1;
        while (!BluetoothLeService.class.getName().equals(started.get(i).getComponent().getClassName())) {
            i--;
        }
        controller = Robolectric.buildService(BluetoothLeService.class, started.get(i)).create();
        // A new controller is not destroyed yet, so end() will destroy it.
        destroyed = false;
        // The service's status thread reports once a second (by the wall clock) from its start:
        // its first report (still connecting) comes before the strap answers.
        TrainingLogs.waitFor(() -> new ArrayList<>(shadowOf(Phone.app()).getBroadcastIntents()).stream()
                .anyMatch(intent -> AbstractBluetoothLeService.ACTION_STATUS.equals(intent.getAction())));
        return controller.get();
    }

    /** The strap answers the service's last connection attempt, offering its services. */
    public void connect() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Only the latest attempt is answered; Gatts from earlier attempts stay unanswered. An
        // empty list throws IndexOutOfBoundsException.
        gatt = gatts.get(gatts.size() - 1);
        // The services are added before the connection is reported, so that the discovery after
        // connecting finds both.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        Phone.idle();
    }

    /** A notification of the measurement characteristic with the given bytes. */
    public void measure(byte... value) {
        measurement.setValue(value);
        // Calls the service's callback directly on the test thread. The idle then runs what it
        // posted.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        Phone.idle();
    }

    /** A second later, a heart-rate measurement in the 8-bit format. */
    public void beat(int bpm) {
        beat(Duration.ofSeconds(1), bpm);
    }

    /** After the given time, a heart-rate measurement in the 8-bit format. */
    public void beat(Duration after, int bpm) {
        // Moves the main looper's clock on by the given time and runs what falls due. In
        // instrumented packages System.currentTimeMillis() follows it.
        shadowOf(Looper.getMainLooper()).idleFor(after);
        // Flags byte 0 marks the 8-bit rate format. The cast keeps only the low 8 bits, so only 0
        // to 255 come through unchanged.
        measure((byte) 0x00, (byte) bpm);
    }

    /** A steady rate for 3.3 s, enough for a calorie and so for a training worth saving. */
    public void train(int bpm) {
        // The two beats are 1 s and then 4.3 s after the call.
        beat(bpm);
        beat(Duration.ofMillis(3300), bpm);
    }

    /** The phone ends the service once it has stopped itself. */
    public void stopped() {
        // A service that has not stopped itself is left running.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            end();
        }
    }

    /** The service is ended (by the phone, or after a test). */
    public void end() {
        // Does nothing before run() or after an earlier end(), so it can be called both by a test
        // and after it.
        if (controller != null && !destroyed) {
            destroyed = true;
            controller.destroy();
            Phone.idle();
        }
    }

    /** The training logs the app keeps on the phone's storage. */
    public static File[] logs() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galtania.android.sport_gear_tracker/files/user/detailed");
        // Returns null when the directory does not exist. Only files whose name starts with "#"
        // count, as Watch.trainingLog names them.
        return dir.listFiles((d, name) -> name.startsWith("#"));
    }
}
