/*
 * Runs a bound Android service that connects to one BLE sensor by address, drives it through a
 * step-by-step sequence of GATT reads, writes and notification subscriptions, and turns notified
 * values into heart-rate and cadence data. The GATT callback drives the work: each finished read,
 * write or descriptor operation asks the pulsometer for the next DeviceMessage, and sendCommand
 * issues it until the pulsometer returns null and the link is marked ready. Connection state lives
 * in the static mConnectionState, which a once-a-second status thread broadcasts. On an unexpected
 * link loss a reconnect timeout starts, and retries run either by reconnecting every 15 s or by
 * switching the Bluetooth adapter off and on, with the inner receiver resuming the connect once
 * the adapter reports it is on. Subclasses supply the device address and the sound played after
 * heart-rate updates.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.NotificationsPlayer;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.ElementHistory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

// A service that interacts with the BLE device via the Android BLE API.

public abstract class AbstractBluetoothLeService extends HearRateReader {
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Receivers match on these string values, and for ACTION_GATT_NO_TASK the value differs from
     * the constant's name.
     */
    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_NO_TASK = "ACTION_GATT_READY_TO_USE";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public final static String ACTION_STATUS = "ACTION_STATUS";
    public final static String ACTION_SHOW_CONNECTION_ALERT = "ACTION_SHOW_CONNECTION_ALERT";
    public static final String ACTION_PARAMETERS_PROVIDER_CREATED = "ACTION_PARAMETERS_PROVIDER_CREATED";
    public static final String BT_CONNECTION_STATE_EXTRA = "BT_CONNECTION_STATE_EXTRA";

    /**
     * Values for mConnectionState, with -1 also used for no active session. The order matters
     * because the code compares them, as with the check against STATE_CONNECTED_BT in the
     * disconnect callback and the greater-than-0 check before status bar updates.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING_BT = 1;
    public final static int STATE_CONNECTED_BT = 2;
    public final static int STATE_INIT_USER_VALUE = 3;
    public final static int STATE_READY_TO_USE = 4;
    public final static int STATE_PROCESS_TO_DISCONNECT = 5;
    public final static int STATE_CONNECTION_LOST = 6;
    public final static int STATE_BT_OFF = 7;

    /**
     * Set on the third reconnect attempt and cleared when the status thread sees
     * STATE_READY_TO_USE or when the service is destroyed.
     */
    public static boolean showLostConnectionAlert;

    /**
     * Static so callers can read it through getConnectionState without binding. It is written from
     * GATT callbacks, the receiver, retry threads and teardown.
     */
    public static int mConnectionState = -1;
    /**
     * One-shot flag: isForceOpenScanActivity() returns it and clears it, so only the first reader
     * after an event sees true.
     */
    private static boolean isForceOpenScanActivity = false;
    /**
     * Set by doDisconnect for a deliberate end, so the next disconnect callback stops the service
     * instead of reconnecting. Every connection callback clears it again.
     */
    private static boolean isCorrectEndWork = false;
    private final static String TAG = AbstractBluetoothLeService.class.getSimpleName();
    private static final long BATTERY_UPDATE_PERIOD = 1000 * 60;
    private static WeakReference<AbstractBluetoothLeService> instanceReference;
    /**
     * Becomes true once a reading above 10 is accepted. The zero-reading disconnect waits for it,
     * so zeros sent before the sensor has contact do not end the session.
     */
    private boolean isHaveFirstCurrentValue = false;
    protected int lastHeartRate;
    /**
     * Counts zero readings and is reset only by an accepted reading above 10. maxZeroNumber comes
     * from preferences in onCreate, with a default of 10.
     */
    private int zeroNumber;
    private int maxZeroNumber;
    /**
     * Counts consecutive rejected readings. After six, the rejected value becomes the new
     * baseline.
     */
    private int incorectHeartRateCouner;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private Pulsometer pulsometer;
    private MediaPlayer mediaPlayer;
    /**
     * While this is non-null, a reconnect is in progress. The retry runnables check it after their
     * sleep to decide whether to try again.
     */
    private Thread reconnectTimeout;
    /**
     * Reaching exactly 3 fires the alert and default sound once per reconnect cycle.
     * cancelReconnect resets it.
     */
    private int connectionRetryCount;
    private Thread connectRetryThread;
    private NotificationsPlayer notificationsPlayer;

    /**
     * These are read by other threads: period by the status thread, and the limits through the
     * notification player. period holds the interval between the last two positive readings.
     */
    private volatile long period;
    private volatile int upperHeartRateLimit;
    private volatile int lowerHeartRateLimit;

    /**
     * Stays 0 until the first positive heart rate arrives or a continued workout restores it.
     */
    protected long startTime = 0;

    private BluetoothDevice mBluetoothDevice;

    /**
     * Time of the last accepted heart rate or cadence packet. It drives the heart-rate filter
     * window and the status thread's elapsed time.
     */
    private long lastUpdateTime = 0;
    /**
     * Stays 0 until the first battery read completes, so periodic battery polling starts only
     * after some battery read has been answered.
     */
    private long lastBatteryUpdateTime;

    /**
     * Set to 1 once the link comes up and to 0 on loss. doDisconnect uses 0 to tear down at once
     * rather than run the pulsometer's disconnect sequence.
     */
    private int connectLevel = 0;
    /**
     * The device is saved to preferences only on the first service discovery. A continued workout
     * sets this false so nothing is saved again.
     */
    private boolean firstConnect = true;

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // A success status with any state other than disconnected is handled as a connect. Any
        // failure status, or the disconnected state, is handled as a loss that leads to either a
        // reconnect or a stop.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.d("mGattCallback", "mGattCallback");
            Log.d("newState", "newState:" + newState + ":" + status);
            if (gatt != null) {
                gatt.readRemoteRssi();
            }
            String intentAction;
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState != BluetoothProfile.STATE_DISCONNECTED)) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A completed connect stops any running retry or timeout thread before service
                    // discovery starts the command sequence.
                    cancelReconnect();
                    connectLevel = 1;
                    intentAction = ACTION_GATT_CONNECTED;
                    mConnectionState = STATE_CONNECTED_BT;
                    mBluetoothGatt.discoverServices();
                    sendBroadcaste(intentAction);
                    Logger.writeLog(getApplicationContext(), "STATE_CONNECTED", Logger.TYPE_DEBUG);
                } else {
                    Logger.writeLog(getApplicationContext(), "other status " + status + ":" + newState, Logger.TYPE_DEBUG);
                }
            } else {
                if (!isCorrectEndWork) {
                    Logger.writeLog(getApplicationContext(), "CONNECTION_LOST", Logger.TYPE_DEBUG);
                    Log.w(TAG, "Reconnect");
                    // Only one reconnect cycle runs at a time. Further loss callbacks while the
                    // timeout thread exists only update the state below.
                    if (reconnectTimeout == null) {
                        startReconnectTimeout();
                        if (isRestartBTOnDisconnect()) {
                            reconnectWithAdapterRestart();
                        } else {
                            connectRetry();
                        }
                    }
                } else {
                    endDisconect("mGattCallback take status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED");
                }
                // A loss before the link ever came up (connectLevel 0, state below connected) on
                // an unexpected end asks the UI to reopen the scan screen.
                if (mConnectionState < STATE_CONNECTED_BT && !isCorrectEndWork && connectLevel < 1) {
                    isForceOpenScanActivity = true;
                }
                connectLevel = 0;
                mConnectionState = STATE_CONNECTION_LOST;
                isHaveFirstCurrentValue = false;
            }
            // The deliberate-end flag applies to a single callback, so a later unexpected loss
            // reconnects again.
            isCorrectEndWork = false;
        }

        // Skipped when the state is already STATE_DISCONNECTED. Otherwise it broadcasts
        // ACTION_GATT_DISCONNECTED and tears down through myStopSelf.
        private void endDisconect(String couse) {
            if (AbstractBluetoothLeService.mConnectionState != STATE_DISCONNECTED) {
                AbstractBluetoothLeService.mConnectionState = STATE_DISCONNECTED;
                Logger.writeLog(getApplicationContext(), "STATE_DISCONNECTED " + couse, Logger.TYPE_DEBUG);
                String intentAction = ACTION_GATT_DISCONNECTED;
                sendBroadcaste(intentAction);
                myStopSelf();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mConnectionState == STATE_CONNECTED_BT) {
                    sendBroadcaste(ACTION_GATT_SERVICES_DISCOVERED);
                    mConnectionState = STATE_INIT_USER_VALUE;
                    doConnect();
                    if (firstConnect){
                        saveDeviceToPreferences(gatt.getDevice());
                        firstConnect = false;
                    }
                }
                gatt.readRemoteRssi();
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // A battery read reports the first byte as an unsigned level, for example 0x55 gives 85.
        // Every completed read then advances the pulsometer sequence, including battery reads
        // issued from broadcastUpdate.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d(TAG, "onCharacteristicRead");
            UUID characteristicUuid = characteristic.getUuid();
            if (SampleGattAttributes.BATTERY_MEASUREMENT.equals(characteristicUuid)) {
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                onBatteryUpdate(batteryLevel);
            }
            gatt.readRemoteRssi();
            sendCommand(pulsometer.getNextMessage(characteristic, mConnectionState));
        }

        // A write to the connect-state characteristic whose first byte equals the pulsometer's
        // disconnect code ends the session through endDisconect. Any other write advances the
        // sequence.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.i("onCharacteristicWrite", characteristic.getUuid() + ":" + Arrays.toString(characteristic.getValue()));
            if (characteristic.getUuid().equals(SampleGattAttributes.ARMOUR_SENSOR_CONNECT_STATE_UUID) && characteristic.getValue()[0] == DefaultPulsometer.ARMOUR_SENSOR_DISCONNECT) {
                endDisconect("characteristic.getValue()[0] == (byte) 123");
            } else {
                sendCommand(pulsometer.getNextMessage(characteristic, mConnectionState));
            }
            gatt.readRemoteRssi();
        }

        // Descriptor completions also advance the sequence, using the characteristic that owns the
        // descriptor.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            Log.d(TAG, "onDescriptorRead");
            gatt.readRemoteRssi();
            sendCommand(pulsometer.getNextMessage(descriptor.getCharacteristic(), mConnectionState));
        }

        // This is where the NOTIFY step in sendCommand completes, because it finishes with a
        // descriptor write.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.d(TAG, "onDescriptorWrite");
            gatt.readRemoteRssi();
            sendCommand(pulsometer.getNextMessage(descriptor.getCharacteristic(), mConnectionState));
        }

        // Every callback above requests an RSSI read, so this builds a log of signal strength
        // alongside each GATT event.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d("Rssi", rssi + ":" + status);
            Logger.writeLog(getApplicationContext(), rssi + ":" + status, Logger.TYPE_DEBUG);
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        // Notified measurements arrive here and are decoded in broadcastUpdate.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            gatt.readRemoteRssi();
            Log.i("onCharacteristicChanged", characteristic.getUuid() + ":" + Arrays.toString(characteristic.getValue()));
            broadcastUpdate(characteristic);
        }
    };

    private final IBinder mBinder = new LocalBinder();
    private final MyBroadcastReceiver broadcastReceiver = new MyBroadcastReceiver();
    /**
     * Created with the service but started only in onCreate. onDestroy stops it.
     */
    private StatusUpdateThread statusUpdateThread = new StatusUpdateThread();

    /**
     * Returns the pending flag and clears it in the same call.
     */
    public static boolean isForceOpenScanActivity() {
        if (isForceOpenScanActivity) {
            isForceOpenScanActivity = false;
            return true;
        } else {
            return false;
        }
    }

    public static int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Reconnect threads are cancelled before the state is cleared, so a sleeping retry cannot
     * reconnect after teardown. The receiver registered in onCreate is unregistered here.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        cancelReconnect();
        mConnectionState = -1;
        Log.d(TAG, "continueLastWorkout = false in ondestroy");
        continueLastWorkout = false;
        unregisterReceiver(broadcastReceiver);
        showLostConnectionAlert = false;
        // The loop ends either on the cleared flag or when the interrupt wakes it from its
        // one-second sleep.
        statusUpdateThread.active = false;
        statusUpdateThread.interrupt();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        stopNotifications();
        // Releases the GATT client when the service ends other than through its own disconnect.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        super.onDestroy();
    }

    protected void stopNotifications() {
        if (notificationsPlayer != null) {
            notificationsPlayer.stop();
        }
    }

    /**
     * true plays the system default notification sound through playSound. false reuses one
     * NotificationsPlayer and re-initialises it with the current heart rate and limits before each
     * play.
     */
    protected void playNotification(boolean isDefaultSound) {
        if (isDefaultSound) {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            playSound(ringtoneUri);
        } else {
            if (notificationsPlayer == null) {
                notificationsPlayer = new NotificationsPlayer(lastHeartRate, lowerHeartRateLimit, upperHeartRateLimit, getRepeatedInterval());
            } else {
                notificationsPlayer.init(lastHeartRate, lowerHeartRateLimit, upperHeartRateLimit, getRepeatedInterval());
            }
            Log.d(TAG,String.valueOf(lastHeartRate));
            notificationsPlayer.play();
        }
    }

    /**
     * Ignored with a log message when the adapter or GATT client is missing. The result arrives in
     * onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * close() drops the GATT client, manager and adapter. Setting mConnectionState to -1 marks no
     * session before the service stops itself.
     */
    private void myStopSelf() {
        close();
        mBluetoothManager = null;
        mConnectionState = -1;
        pulsometer = null;
        stopSelf();
    }

    /**
     * A missing adapter or GATT client is handled as an unexpected end through doDisconnect with
     * false, and null is returned. Otherwise the service UUID is looked up from the characteristic
     * UUID through SampleGattAttributes.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            Logger.writeLog(getApplicationContext(), "getCharacteristic result " + null, Logger.TYPE_DEBUG);
            doDisconnect("getCharacteristic mBluetoothAdapter == null || mBluetoothGatt == null", false);
            return null;
        }
        return mBluetoothGatt.getService(SampleGattAttributes.getServiceUuid(uuid)).getCharacteristic(uuid);
    }

    /**
     * A null message means the pulsometer has no more steps, so the link is marked ready and
     * ACTION_GATT_NO_TASK is broadcast. Each branch otherwise starts one GATT operation, whose
     * callback asks for the next message.
     */
    void sendCommand(DeviceMessage message) {
        if (message != null) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(message.uuid);
            switch (message.action) {
                case READ:
                    readCharacteristic(characteristic);
                    break;
                case WRITE:
                    characteristic.setValue(message.values);
                    writeCharacteristic(characteristic);
                    break;
                // Notifications need two steps: the local enable, and a write of the enable value
                // to the client configuration descriptor. That write's completion arrives in
                // onDescriptorWrite.
                case NOTIFY:
                    setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                    break;
            }
        } else {
            mConnectionState = STATE_READY_TO_USE;
            sendBroadcaste(ACTION_GATT_NO_TASK);
        }
    }

    /**
     * Sends an intent that carries only the action, with no extras.
     */
    protected void sendBroadcaste(String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Heart-rate flag bit 0 selects the value width at offset 1. For example, [0x00, 0x48] reads
     * UINT8 72, and [0x01, 0x2C, 0x01] reads little-endian UINT16 300.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {

        UUID characteristicUuid = characteristic.getUuid();
        if (SampleGattAttributes.HEART_RATE_MEASUREMENT.equals(characteristicUuid)) {
            int heartRate;
            final int flag = characteristic.getValue()[0];
            int format;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(TAG, "Heart rate format UINT8.");
            }
            heartRate = characteristic.getIntValue(format, 1);
            processHeartRateValue(heartRate);
        } else if (SampleGattAttributes.CRC_MEASUREMENT.equals(characteristicUuid)) {
            long currentTime = System.currentTimeMillis();
            // The first byte is a flag field: bit 0 means a 4-byte value then a 2-byte value
            // follow, and bit 1 that two 2-byte values follow those, all after offset 1.
            int flags = characteristic.getValue()[0];
            int offset = 1;
            if ((flags & 0x01) != 0) {
                long wheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
                offset += 4;
                double wheelEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 1024.0;
                offset += 2;
            }
            // Crank data is a cumulative revolution count and the last crank event time in 1/1024
            // s units, so 2048 becomes 2.0 s. It goes to the cadence provider with the wall-clock
            // time only when the training has one.
            if ((flags & 0x02) != 0) {
                Integer revolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                double crankEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset) / 1024.0;
                ParametersProvider cadenceCalculator = training.getParametersProviderMap().get(TrainingType.Cadence);
                if (cadenceCalculator != null) {
                    cadenceCalculator.calculate(currentTime, revolutions, crankEvent);
                }
            }
            // Updated for every cadence packet, even without a cadence provider, which keeps the
            // status thread's elapsed time current.
            lastUpdateTime = currentTime;
        } else {
            // Characteristics other than heart rate and cadence are rebroadcast as raw bytes.
            final Intent intent = new Intent("com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE");
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }

        // Checked on every notification. Once more than 60,000 ms have passed since the last
        // battery answer, each notification requests another read until an answer resets the
        // timestamp.
        if (lastBatteryUpdateTime > 0 && System.currentTimeMillis() - lastBatteryUpdateTime > BATTERY_UPDATE_PERIOD) {
            Log.d(TAG, "Read battery request");
            BluetoothGattCharacteristic batteryUpdateCharacteristic = getCharacteristic(SampleGattAttributes.BATTERY_MEASUREMENT);
            readCharacteristic(batteryUpdateCharacteristic);
        }
    }

    /**
     * Records when the battery was last heard from, which spaces the polling in broadcastUpdate.
     */
    protected void onBatteryUpdate(int batteryLevel) {
        lastBatteryUpdateTime = System.currentTimeMillis();
        String batteryValue = "Battery level: " + batteryLevel + "%";
        Log.w(TAG, batteryValue);
    }

    /**
     * Filters jumps: a reading is accepted when its relative change is below elapsed ms × 0.0001.
     * For example, last 100 and new 110 gives 10/110 ≈ 0.091. After 1000 ms the limit is 0.1, so
     * it is accepted; after 500 ms the limit is 0.05, so it is rejected. With no previous value,
     * the difference 0 is below 0.1 and is accepted.
     */
    protected void processHeartRateValue(int heartRate) {
        float hearRateDifference = 0;
        long currentTime = System.currentTimeMillis();
        if (heartRate > 0) {
            // The first positive reading fixes the workout start and logs user data through the
            // heart-rate provider, if one exists.
            if (startTime == 0) {
                startTime = currentTime;

                ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();
                if (parametersProvider != null){
                    parametersProvider.logUserData(AbstractBluetoothLeService.this);
                }
            }
            float maxDifference = 0.1f;
            if (lastHeartRate > 0) {
                hearRateDifference = Math.abs((lastHeartRate - heartRate) / (float) heartRate);
                // period is updated even when the reading is later rejected.
                period = currentTime - lastUpdateTime;
                maxDifference = (currentTime - lastUpdateTime) * 0.0001f;
            }
            if (hearRateDifference < maxDifference) {
                lastUpdateTime = currentTime;
                Logger.writeLog(getBaseContext(), String.format(";Heart rate;%d", heartRate), Logger.TYPE_CURRENT_TR, currentTime);
                Log.i(TAG, String.format("Received heart rate: %d", heartRate));
                updateList(heartRate);
                sendValuesUpdateBroadcast();
                // The status bar shows the value only in states above 0, not when disconnected or
                // without a session.
                if (mConnectionState > 0) {
                    updateStatusBarNotification(heartRate);
                }
                // Only readings above 10 count as real contact, reset the zero counter and arm the
                // zero-limit disconnect.
                if (heartRate > 10) {
                    isHaveFirstCurrentValue = true;
                    zeroNumber = 0;
                }
                lastHeartRate = heartRate;
                incorectHeartRateCouner = 0;
                // Subclasses decide whether and how to sound after each accepted reading.
                playNotificationSound(false);
            } else {
                // After six consecutive rejections the latest value becomes the baseline without
                // being recorded. lastUpdateTime is not moved, so the allowed window keeps growing
                // until a reading passes.
                incorectHeartRateCouner++;
                if (incorectHeartRateCouner > 5) {
                    lastHeartRate = heartRate;
                    incorectHeartRateCouner = 0;
                } else {
                    Log.w("Skipped value", Integer.toString(heartRate) + "Diference: " + hearRateDifference + "Max difference: " + maxDifference);
                }
            }
        } else {
            // With the default limit of 10, the 11th zero reading, and each one after it, ends the
            // session deliberately, but only after real contact and not while a disconnect is
            // already under way.
            zeroNumber++;
            String logString = "Zero number count = " + zeroNumber;
            Log.d(TAG, logString);
            Logger.writeLog(getBaseContext(), logString, Logger.TYPE_DEBUG);
            if (zeroNumber > maxZeroNumber) {
                if (isHaveFirstCurrentValue  && mConnectionState != STATE_PROCESS_TO_DISCONNECT) {
                    doDisconnect("Zero count limit", true);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "BIND");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "UNBIND");

        return super.onUnbind(intent);
    }

    /**
     * A continued workout restores the start and end times, history, locations and last heart rate
     * from the training log, then clears continueLastWorkout so the next start is fresh. Otherwise
     * the current training log is cleared.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instanceReference = new WeakReference<>(this);
        if (continueLastWorkout == true) {
            Log.d(TAG, "continueLastWorkout = false in oncreate");
            continueLastWorkout = false;
            firstConnect = false;
            stateHolder = Logger.continueTrainingLog(getBaseContext());
            startTime = stateHolder.getStartTime();
            lastUpdateTime = stateHolder.getEndTime();
            List<ElementHistory> historyList = stateHolder.getHistory();
            training.setHistoryList(historyList);
            training.setLocationList(stateHolder.getLocationList());
            if (!historyList.isEmpty()) {
                ElementHistory lastElement = historyList.get(historyList.size() - 1);
                lastHeartRate = lastElement.getValue();
            }
        } else {
            Log.d(TAG, "clearedTraining");
            Logger.clearCurrentTraining(getApplicationContext());
        }
        maxZeroNumber = PreferenceManager.getDefaultSharedPreferences(this).getInt(getResources().getString(R.string.zeroNumberKey), 10);
        Log.d("maxZeroNumber", "" + maxZeroNumber);
        upperHeartRateLimit = getUpperHeartRateLimit();
        lowerHeartRateLimit = getLowerHeartRateLimit();

        initialize();
        String address = getDeviceAddress();
        // Without an address the service stops itself, but the receiver is still registered below,
        // so onDestroy's unregister has a matching registration.
        if (address != null && !address.isEmpty()) {
            connectToDevice(address);
        } else {
            Log.e(TAG, "Device address is missing");
            stopSelf();
        }
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
        // From API 33 the receiver is registered as not exported. System broadcasts such as
        // adapter state changes still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
        statusUpdateThread.start();
    }

    /**
     * Obtains the manager and adapter only when they are missing, keeping any existing ones.
     * Returns false if either cannot be obtained.
     */
    @SuppressLint("ServiceCast")
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * The same address with a live GATT client reuses it through connect(). Otherwise a new client
     * is created with autoConnect false. A true result means only that the request was issued, and
     * the outcome arrives in onConnectionStateChange.
     */
    public boolean connectToDevice(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING_BT;
                return true;
            } else {
                return false;
            }
        }

        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothDevice == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        Log.d("subscr", "mGattCallback");
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
        Log.d("check", "" + mBluetoothGatt);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING_BT;
        return true;
    }

    /**
     * Only requests the disconnect. The callback then stops or reconnects depending on
     * isCorrectEndWork.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Drops the adapter as well, so initialize must run again before connectToDevice can succeed.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
        mBluetoothManager = null;
        mBluetoothAdapter = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables delivery locally only. The descriptor write in sendCommand tells the device to send.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Builds the pulsometer from the fitness characteristics the device exposes. It reuses an
     * existing heart-rate provider or creates one, and a device with no supported characteristics
     * is disconnected deliberately. A continued workout of the same type restores provider state,
     * and a null characteristic then starts the sequence.
     */
    private void doConnect() {
        List<UUID> fitnessCharacteristics = PulsometerFactory.getFitnessCharacteristics(mBluetoothGatt);
        pulsometer = new DefaultPulsometer(fitnessCharacteristics);
        ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();
        if (parametersProvider == null) {
            parametersProvider = ParametersProvider.createParametersProvider(fitnessCharacteristics);
            if (parametersProvider == null) {
                doDisconnect("Device has no fitness characteristics supported", true);
                return;
            } else {
                addParametersProvider(parametersProvider);
                if (stateHolder != null && stateHolder.type == parametersProvider.getType()){
                    parametersProvider.setStateHolder(stateHolder);
                    ParametersProvider locationParametersProvider = Training.getLocationParametersProvider();
                    if (locationParametersProvider != null){
                        locationParametersProvider.setStateHolder(stateHolder);
                    }
                }
                onParametersProviderCreated();
            }
        }
        sendCommand(pulsometer.getNextMessage(null, mConnectionState));
    }

    protected void onParametersProviderCreated() {
        sendBroadcast(new Intent(ACTION_PARAMETERS_PROVIDER_CREATED));
    }

    /**
     * A deliberate end while the link is not up (connectLevel 0) tears down at once and finishes
     * the work. Any other end marks STATE_PROCESS_TO_DISCONNECT and lets the disconnect callback
     * decide, after the pulsometer's disconnect message if it has one.
     */
    @Override
    public void doDisconnect(String couse, boolean isCorrect) {
        DeviceMessage dm = null;
        ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();
        String logMsg = ";Disconnect. Couse: " + couse;
        // Resets the heart-rate baseline to the lower limit when disconnecting.
        lastHeartRate = lowerHeartRateLimit;
        if (parametersProvider != null) {
            Logger.writeLog(getBaseContext(), logMsg, Logger.TYPE_CURRENT_TR);
        }
        Logger.writeLog(getBaseContext(), logMsg, Logger.TYPE_DEBUG);
        if (isCorrect && connectLevel == 0) {
            if (isRestartBTOnDisconnect()) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    restartBluetoothAdapter();
                }
                // Clears any pending reconnect runnable, so the adapter coming back on does not
                // reconnect.
                broadcastReceiver.setDoAfterEnabled(null);
            } else {
                closeBrokenConnection();
            }
            isForceOpenScanActivity = false;
            sendBroadcaste("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
            myStopSelf();
        } else {
            mConnectionState = STATE_PROCESS_TO_DISCONNECT;
            // An unexpected end makes the next disconnect callback reconnect and flags the scan
            // screen. A deliberate end makes it stop the service instead.
            isCorrectEndWork = isCorrect;
            isForceOpenScanActivity = !isCorrect;
            if (pulsometer != null) {
                dm = pulsometer.getNextMessage(null, mConnectionState);
            }
            if (dm == null) {
                disconnect();
            } else {
                sendCommand(dm);
            }
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Defaults to false, which selects plain reconnect attempts over adapter restarts.
     */
    private boolean isRestartBTOnDisconnect() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getResources().getString(R.string.restartBTOnDisconnectKey), false);
    }

    /**
     * Timeout in seconds, default 120.
     */
    private int getReconnectTimeout() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getApplicationContext().getResources().getString(R.string.connectTimeoutKey), 120);
    }

    /**
     * The thread's non-null reference marks a reconnect cycle in progress. On expiry it ends the
     * session deliberately.
     */
    protected void startReconnectTimeout() {
        Log.d(TAG, "Start reconnect timeout");
        reconnectTimeout = new ReconnectTimeouthThread();
        reconnectTimeout.start();
    }

    /**
     * Interrupting wakes the sleeping thread, which then returns without acting. Nulling the field
     * tells the retry loops to stop.
     */
    private void calcelReconnectTimeout() {
        Log.d(TAG, "Cancel reconnect timeout");
        if (reconnectTimeout != null) {
            reconnectTimeout.interrupt();
            reconnectTimeout = null;
        }
    }

    private void cancelConnectRetry() {
        Log.d(TAG, "Cancel connect timeout");
        if (connectRetryThread != null) {
            connectRetryThread.interrupt();
            connectRetryThread = null;
        }
    }

    /**
     * Each attempt closes the GATT client, removes the bond, reconnects and schedules another
     * attempt 15 s later, which runs only while the timeout is pending. With the default 120 s
     * timeout, attempts repeat about every 15 s until a connect cancels them or the timeout ends
     * the session.
     */
    protected void connectRetry() {
        Log.w(TAG, "Reconnect with reflection");
        connectionRetryCount++;
        if (connectionRetryCount == 3) {
            playNotificationSound(true);
            showLostConnectionAlert();
        }
        closeBrokenConnection();
        Log.w(TAG, "Trying to connect...");

        initialize();
        connectToDevice(mBluetoothDeviceAddress);

        connectRetryThread = new Thread(new ConnectRetrytRunnable());
        connectRetryThread.start();
    }

    /**
     * Besides closing the GATT client, it removes the device bond, so the next connect starts from
     * an unbonded device.
     */
    private void closeBrokenConnection() {
        Log.w(TAG, "Closing broken connection");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnectionState = -1;
        pulsometer = null;
        unpairDevice(mBluetoothDevice);
    }

    /**
     * The restart flag prevents a second disable while one is pending. The receiver re-enables the
     * adapter on STATE_OFF and clears the flag.
     */
    private void restartBluetoothAdapter() {
        if (!broadcastReceiver.isRestart()) {
            Log.d(TAG, "Restarting bluetooth adapter");
            broadcastReceiver.setRestart(true);
            mBluetoothAdapter.disable();
        }
    }

    /**
     * The runnable runs when the adapter reports it is on. It reconnects, waits 20 s, and repeats
     * the whole restart if the timeout is still set, since a successful connect clears it through
     * cancelReconnect.
     */
    private void reconnectWithAdapterRestart() {
        Log.d(TAG, "Reconnect With Adapter Restart");
        connectionRetryCount++;
        if (connectionRetryCount == 3) {
            playNotificationSound(true);
            showLostConnectionAlert();
        }

        // Close existing connection
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothManager = null;
        mConnectionState = -1;
        pulsometer = null;
        broadcastReceiver.setDoAfterEnabled(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Running after bluetooth enabled code");
                initialize();
                connectToDevice(mBluetoothDeviceAddress);
                try {
                    Thread.sleep(20 * 1000);
                } catch (InterruptedException e) {
                    return;
                }
                // Cancel timeout only when reconnect success
                if (reconnectTimeout != null) {
                    reconnectWithAdapterRestart();
                }
            }
        });
        restartBluetoothAdapter();
    }

    /**
     * Called on a successful connect and in onDestroy. A runnable already sleeping on its own
     * thread sees the cleared timeout after waking and stops.
     */
    private void cancelReconnect() {
        connectionRetryCount = 0;
        cancelConnectRetry();
        broadcastReceiver.setDoAfterEnabled(null);
        calcelReconnectTimeout();
    }

    /**
     * A null or empty result makes onCreate stop the service.
     */
    protected abstract String getDeviceAddress();

    /**
     * Re-reads the heart-rate limits when the preferences broadcast arrives.
     */
    protected void onPreferencesUpdate() {
        lowerHeartRateLimit = getLowerHeartRateLimit();
        upperHeartRateLimit = getUpperHeartRateLimit();
    }

    public class LocalBinder extends Binder {
        public AbstractBluetoothLeService getService() {
            return AbstractBluetoothLeService.this;
        }
    }

    /**
     * Calls the hidden createBond method by reflection, and any exception is printed rather than
     * thrown.
     */
    public static void pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the hidden removeBond method by reflection. A null device or a failure is logged, not
     * thrown.
     */
    private void unpairDevice(BluetoothDevice device) {
        Log.w(TAG, "Trying to unpair device");
        Logger.writeLog(getBaseContext(), "Trying to unpair device", Logger.TYPE_DEBUG);
        try {
            if (device != null) {
                Method m = device.getClass()
                        .getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } else {
                Log.e(TAG, "Device in null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't unpair device", e);
            Logger.writeLog(getBaseContext(), "Can't unpair device", e, Logger.TYPE_DEBUG);
        }
    }

    /**
     * One MediaPlayer is reused: stop and reset return it to the idle state that setDataSource
     * requires. It is prepared asynchronously, starts when ready and resets on completion. Audio
     * goes to a wired headset when one is on, otherwise to the speakerphone.
     */
    protected void playSound(Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(getBaseContext(), uri);
            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn()) {
                audioManager.setWiredHeadsetOn(true);
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setWiredHeadsetOn(false);
                audioManager.setSpeakerphoneOn(true);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps the configured seconds × 1000, for example 120 becomes 120,000 ms. An interrupt means
     * the reconnect succeeded or was cancelled. Expiry ends the session deliberately, so no
     * further reconnect follows.
     */
    private class ReconnectTimeouthThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(getReconnectTimeout() * 1000);
            } catch (InterruptedException e) {
                return;
            }
            Log.w(TAG, "Reconnect timeout");
            Logger.writeLog(getApplicationContext(), "Reconnect timeout", Logger.TYPE_DEBUG);
            doDisconnect("Reconnect timeout", true);
        }
    }

    /**
     * The static flag holds the alert state until the link is ready, and the broadcast notifies
     * current listeners.
     */
    private void showLostConnectionAlert() {
        showLostConnectionAlert = true;
        sendBroadcaste(ACTION_SHOW_CONNECTION_ALERT);
    }

    /**
     * A retry runs after 15 s only if the reconnect timeout is still pending. An interrupt from
     * cancelConnectRetry ends it silently.
     */
    private class ConnectRetrytRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(15 * 1000);
            } catch (InterruptedException e) {
                return;
            }
            if (reconnectTimeout != null) {
                connectRetry();
            }
        }
    }

    /**
     * Holds the adapter-restart handshake: restart marks a disable in progress, and doAfterEnabled
     * holds the work to run once the adapter is back on.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        private boolean restart;
        private Runnable doAfterEnabled;

        public void setRestart(boolean restart) {
            this.restart = restart;
        }

        public boolean isRestart() {
            return restart;
        }

        public void setDoAfterEnabled(Runnable doAfterEnabled) {
            this.doAfterEnabled = doAfterEnabled;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE":
                    onPreferencesUpdate();
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    processStateChange(state);
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK":
                    doDisconnect("ACTION_FINISH_WORK", true);
                    break;
            }
        }

        /**
         * STATE_ON runs the pending runnable once on a new thread and clears it, so later on
         * events do not repeat it. STATE_OFF re-enables the adapter only when a restart was
         * requested, calling initialize first if close() cleared the adapter.
         */
        private void processStateChange(int state) {
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    mConnectionState = STATE_CONNECTION_LOST;
                    Log.w(TAG, "Bluetooth on");
                    if (doAfterEnabled != null) {
                        new Thread(doAfterEnabled).start();
                        doAfterEnabled = null;
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    mConnectionState = STATE_BT_OFF;
                    Log.w(TAG, "Bluetooth off");
                    if (restart) {
                        restart = false;
                        Log.w(TAG, "Turning Bluetooth on...");
                        if (mBluetoothAdapter == null) {
                            initialize();
                        }
                        mBluetoothAdapter.enable();
                    }
                    break;
            }
        }
    }

    /**
     * Called with false after each accepted heart rate and with true on the third reconnect
     * attempt.
     */
    protected abstract void playNotificationSound(boolean isDefaultSound);

    /**
     * Sets the inherited static flag that the next onCreate reads to continue the last workout.
     */
    public static void setContinueLastWorkout(boolean continueLastWorkout) {
        Log.d(TAG, "continueLastWorkout changes value in method");
        AbstractBluetoothLeService.continueLastWorkout = continueLastWorkout;
    }

    /**
     * Devices are stored as "address;name" strings, and a device counts as saved when the part
     * before the first ';' matches its address. Entries without ';' are ignored in the check. The
     * set is copied before adding, because a set returned by SharedPreferences must not be
     * modified.
     */
    protected void saveDeviceToPreferences(String deviceName, String deviceAddress) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getResources().getString(R.string.BLEDevicesStringSetKey);
        Set<String> savedDevices = sharedPreferences.getStringSet(key, new HashSet<String>());
        boolean hasDevice = false;
        for (String str : savedDevices) {
            String[] devData = str.split(";", 2);
            if (devData.length > 1) {
                if (devData[0].equals(deviceAddress)) {
                    hasDevice = true;
                    break;
                }
            }
        }
        if (!hasDevice) {
            Set<String> newSet = new HashSet<>();
            newSet.addAll(savedDevices);
            newSet.add(deviceAddress + ";" + deviceName);
            sharedPreferences.edit().putStringSet(key, newSet).apply();
        }
    }

    /**
     * A null device name is stored as the text "null" through string concatenation.
     */
    protected void saveDeviceToPreferences(BluetoothDevice bluetoothDevice) {
        saveDeviceToPreferences(bluetoothDevice.getName(), bluetoothDevice.getAddress());
    }

    /**
     * Every second it broadcasts the state and the time since the last accepted data, taken as at
     * least period, or 0 before any data. For example, data 3000 ms ago with a period of 1000
     * gives 3000. Any state other than ready, including connecting, shows "Connection lost" in the
     * status bar.
     */
    private class StatusUpdateThread extends Thread {

        private boolean active;

        @Override
        public void run() {
            long timeFromLastUpdate;
            while (active) {
                if (lastUpdateTime > 0) {
                    timeFromLastUpdate = Math.max(System.currentTimeMillis() - lastUpdateTime, period);
                } else {
                    timeFromLastUpdate = 0;
                }
                String logText = "State;" + mConnectionState + ";Period;" + timeFromLastUpdate;
                Log.d(TAG, logText);
                Logger.writeLog(getApplicationContext(), logText, Logger.TYPE_DEBUG);
                Intent intent = new Intent(ACTION_STATUS);
                intent.putExtra(BT_CONNECTION_STATE_EXTRA, mConnectionState);
                if (mConnectionState == STATE_READY_TO_USE) {
                    showLostConnectionAlert = false;
                } else {
                    updateStatusBarNotification("Connection lost");
                }
                sendBroadcast(intent);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * active is set before the thread starts, so the loop's first check passes.
         */
        @Override
        public synchronized void start() {
            active = true;
            super.start();
        }

        /**
         * Clearing the flag and interrupting together end the loop, whether it is sleeping or
         * between checks.
         */
        @Override
        public void interrupt() {
            active = false;
            super.interrupt();
        }
    }
}
