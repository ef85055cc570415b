package com.google.android.gms.fitness;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Fit's SensorsApi: live data of a data type comes from a claimed BLE sensor
 * with that type. The stand-in connects to the sensor over GATT, subscribes to its Heart Rate
 * Measurement notifications and hands each reading (decoded as the Bluetooth SIG defines it) to
 * the listener as a data point, on the main thread.
 */
public final class SensorsApi {

    private static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<OnDataPointListener, List<BluetoothGatt>> connections = new HashMap<>();

    SensorsApi() {
    }

    /**
     * Any data type is served by the first claimed BLE device that lists it, read only through the
     * Heart Rate Measurement characteristic; Google Fit can also draw live data from the phone's
     * own sensors and other sources.
     */
    public PendingResult<Status> add(GoogleApiClient client, SensorRequest request, OnDataPointListener listener) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        BleDevice sensor = null;
        for (BleDevice device : FitnessStore.get(client.getContext()).getClaimedBleDevices()) {
            if (sensor == null && device.getDataTypes().contains(request.getDataType())) {
                sensor = device;
            }
        }
        BluetoothAdapter adapter = BleApi.adapter(client.getContext());
        if (sensor == null || adapter == null) {
            return new PendingResult<>(new Status(CommonStatusCodes.ERROR, "No data source for " + request.getDataType().getName()));
        }
        DataSource source = new DataSource.Builder()
                .setDataType(request.getDataType())
                .setType(DataSource.TYPE_RAW)
                .setDevice(new Device("", sensor.getName(), sensor.getAddress(), Device.TYPE_CHEST_STRAP))
                .build();
        BluetoothGatt gatt = adapter.getRemoteDevice(sensor.getAddress())
                .connectGatt(client.getContext(), false, new HeartRateCallback(source, listener));
        synchronized (connections) {
            List<BluetoothGatt> gatts = connections.get(listener);
            if (gatts == null) {
                gatts = new ArrayList<>();
                connections.put(listener, gatts);
            }
            gatts.add(gatt);
        }
        return new PendingResult<>(Fitness.SUCCESS);
    }

    public PendingResult<Status> remove(GoogleApiClient client, OnDataPointListener listener) {
        if (!client.isConnected()) return new PendingResult<>(Fitness.NOT_CONNECTED);
        List<BluetoothGatt> gatts;
        synchronized (connections) {
            gatts = connections.remove(listener);
        }
        if (gatts == null) return new PendingResult<>(new Status(CommonStatusCodes.ERROR, "Listener not registered"));
        for (BluetoothGatt gatt : gatts) {
            gatt.disconnect();
            gatt.close();
        }
        return new PendingResult<>(Fitness.SUCCESS);
    }

    private final class HeartRateCallback extends BluetoothGattCallback {
        private final DataSource source;
        private final OnDataPointListener listener;

        HeartRateCallback(DataSource source, OnDataPointListener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BleApi.HEART_RATE_SERVICE);
            BluetoothGattCharacteristic measurement = service == null ? null : service.getCharacteristic(HEART_RATE_MEASUREMENT);
            if (measurement == null) return;
            gatt.setCharacteristicNotification(measurement, true);
            BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        /** Flags bit 0 set: the rate is a little-endian uint16 after the flags, else a uint8. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (!HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()) || value == null || value.length < 2) return;
            int bpm = (value[0] & 1) != 0 ? (value[1] & 0xff) | (value[2] & 0xff) << 8 : value[1] & 0xff;
            final DataPoint point = DataPoint.create(source)
                    .setTimestamp(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                    .setFloatValues(bpm);
            mainHandler.post(() -> listener.onDataPoint(point));
        }
    }
}
