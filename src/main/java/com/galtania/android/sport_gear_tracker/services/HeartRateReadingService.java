/*
 * Reads the device's heart-rate sensor, drops readings that come too fast or jump too far from a
 * reference value, and passes accepted ones to the history list, status-bar notification, alert
 * sound and a values-update broadcast, logging each one. onCreate stops the service when no sensor
 * exists; otherwise it registers the listener, adds a calorie parameters provider and may restore
 * the previous workout from the training log. Static fields outlive an instance and are reset in
 * onDestroy. The listener is registered again after 15 s of a repeated value or of invalid events.
 */
package com.galtania.android.sport_gear_tracker.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.HearRateReader;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.NotificationsPlayer;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.CaloriesCalculator;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.android.sport_gear_tracker.util.NotificationController;
import com.galtania.chartbuilder.ElementHistory;

import java.util.List;

public class HeartRateReadingService extends HearRateReader implements SensorEventListener {

	private static final String TAG = HeartRateReadingService.class
			.getSimpleName();

	/**
	 * Graph maximum from the calorie parameters provider; static and public so other code can read
	 * it, and zeroed again in onDestroy.
	 */
	public static int maxUserHeartRate = 0;
	/**
	 * Becomes false once onCreate finds no sensor; being static, it keeps that value after the
	 * service stops.
	 */
	private static boolean heartRateSensorSupported = true;
	private NotificationController notificationController;
	/**
	 * Time of the last accepted reading, 0 when there is none; it drives the 800 ms throttle and
	 * how large a jump is allowed.
	 */
	private long lastUpdateTime;
	private static long startTime;
	/**
	 * Reference for the jump filter: the last accepted, restored or adopted reading.
	 */
	private int lastHeartRate;
	private int incorrectHeartRateCounter;
	private int zeroNumber;
	private long lastListenerRegisterTime;
	/**
	 * When the reading last changed; set to 0 on a repeated-value re-registration, so another one
	 * waits for a change.
	 */
	private long lastDifferentTime;
	Sensor mHeartRateSensor;
	SensorManager mSensorManager;
	private NotificationsPlayer notificationsPlayer;
	private static boolean continueLastWorkout;

	/**
	 * Reuses one player, refreshing it with the latest rate, the limits and the repeat interval
	 * before each play.
	 */
	protected void playNotification() {
		if (notificationsPlayer == null) {
			notificationsPlayer = new NotificationsPlayer(lastHeartRate, getLowerHeartRateLimit(), getUpperHeartRateLimit(), getRepeatedInterval());
		} else {
			notificationsPlayer.init(lastHeartRate, getLowerHeartRateLimit(), getUpperHeartRateLimit(), getRepeatedInterval());
		}
		Log.d(TAG, String.valueOf(lastHeartRate));
		notificationsPlayer.play();
	}

	protected void destroyNotificationSound() {
		if (notificationsPlayer != null) {
			notificationsPlayer.stop();
		}
	}

	// Code to manage Service lifecycle.
	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
		this.registerReceiver(broadcastReceiver, filter);

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
		// Without a heart-rate sensor the flag is cleared and the service stops itself, skipping
		// all setup below.
		if (mHeartRateSensor == null) {
			heartRateSensorSupported = false;
			stopSelf();
		} else {
			registerListener();

			ParametersProvider parametersProvider = new CaloriesCalculator();
			addParametersProvider(parametersProvider);
			parametersProvider.logUserData(getApplicationContext());

			Logger.setFileNameMarker("ws=1");

			maxUserHeartRate = parametersProvider.getGraphMaxValue();

			// Restores times, history and locations from the log, and takes the last stored value
			// as the reference for the first new reading.
			if (continueLastWorkout) {
				continueLastWorkout = false;
				Logger.ParametersProviderStateHolder holder = Logger.continueTrainingLog(getBaseContext());
				stateHolder = holder;
				startTime = holder.getStartTime();
				lastUpdateTime = holder.getEndTime();
				List<ElementHistory> list = holder.getHistory();
				training.setHistoryList(list);
				training.setLocationList(holder.getLocationList());
				if (!list.isEmpty()) {
					ElementHistory elementHistory = list.get(list.size() - 1);
					lastHeartRate = elementHistory.getValue();
				}
			} else {
				// A fresh workout has no accepted reading, so the first valid event passes the 800
				// ms throttle.
				lastUpdateTime = 0;
			}

			sendBroadcast(new Intent("ACTION_GATT_READY_TO_USE"));
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		unregisterReceiver(broadcastReceiver);
		unregisterListener();
		startTime = 0;
		lastUpdateTime = 0;
		HeartRateReadingService.maxUserHeartRate = 0;
		continueLastWorkout = false;
		destroyStatusBarNotification();
		// The receiver was unregistered above, so this broadcast reaches other components without
		// this instance reacting to it.
		sendBroadcastWithAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
		destroyNotificationSound();

		super.onDestroy();
	}

	@Override
	protected void doDisconnect(String couse, boolean correct) {
		// The reason and flag are ignored; any disconnect stops the sound and the service.
		destroyNotificationSound();
		stopSelf();
	}

	@Override
	protected void updateStatusBarNotification(String text) {
		notificationController.updateNotification(this, text);
	}

	@Override
	protected void updateStatusBarNotification(float value) {
		notificationController.updateNotification(this, value);
	}

	@Override
	protected void createStatusBarNotification() {
		notificationController = new NotificationController();
		notificationController.createNotification(this);
	}

	@Override
	protected void destroyStatusBarNotification() {
		destroyNotificationSound();
		notificationController.destroyNotification(this);
	}

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public HeartRateReadingService getService() {
			// Return this instance of LocalService so clients can call public methods
			return HeartRateReadingService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK")) {
				stopSelf();
			}
		}
	};
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d(TAG, "sensor event: " + event.accuracy + " = " + event.values[0]);
		int heartRate = (int) event.values[0];
		float hearRateDifference = 0;
		final long currentTime = System.currentTimeMillis();
		// Only a positive rate with non-negative accuracy is valid; anything else counts as a zero
		// event.
		if (heartRate > 0 && event.accuracy > -1) {
			if (heartRate == lastHeartRate) {
				// A value unchanged for over 15 s, with over 15 s since registration, triggers
				// re-registration; lastDifferentTime 0 then blocks another one until the value
				// changes.
				if (currentTime - lastListenerRegisterTime > 15000 && lastDifferentTime > 0 && currentTime - lastDifferentTime > 15000) {
					Log.w(TAG, "The same value is received 30 times. Listener will be registered again.");
					lastDifferentTime = 0;
					unregisterListener();
					registerListener();
				}
			} else {
				lastDifferentTime = currentTime;
			}

			// wait at least 0.8 sec before receiving new values to avoid
			// Listener queue overflow
			if (currentTime - lastUpdateTime < 800) {
				Log.d(TAG, "Period is too short");
				return;
			}

			if (startTime == 0) {
				startTime = currentTime;
			}

			// The allowed relative change grows by 0.0001 per ms. Two seconds after 100 bpm, 120
			// gives 20/120 ≈ 0.167, which is under 0.2 and accepted, while 130 gives 30/130 ≈ 0.23
			// and is rejected. With no reference the difference stays 0, which is under 0.1, so
			// the first reading passes.
			float maxDifference = 0.1f;
			if (lastHeartRate > 0) {
				hearRateDifference = Math.abs((float) (lastHeartRate - heartRate) / heartRate);
				maxDifference = (currentTime - lastUpdateTime) * 0.0001f;
			}

			// accept the value if its relative difference to the last one is small enough
			if (hearRateDifference < maxDifference) {
				lastUpdateTime = currentTime;
				Logger.writeLog(getBaseContext(), String.format("accuracy%d;Heart rate;%d", event.accuracy, heartRate), Logger.TYPE_CURRENT_TR, currentTime);
				Log.i(TAG, String.format("Received heart rate: %d", heartRate));

				if (SportGearTracker.isWearableNotificationsEnabled()) {
					playNotification();
				}
				updateList(heartRate);
				updateStatusBarNotification(heartRate);
				sendValuesUpdateBroadcast();

				if (heartRate > 10) {
					zeroNumber = 0;
				}

				lastHeartRate = heartRate;
				incorrectHeartRateCounter = 0;
			} else {
				incorrectHeartRateCounter++;
				// after too many rejected values take the new one as the reference
				if (incorrectHeartRateCounter > 5) {
					lastHeartRate = heartRate;
					incorrectHeartRateCounter = 0;
				} else {
					Log.w("Skipped value", Integer.toString(heartRate) + "Diference: " + hearRateDifference + "Max difference: " + maxDifference);
				}
			}
		} else {
			zeroNumber++;
			String logString = "Zero number count = " + zeroNumber;
			Log.d(TAG, logString);
			Logger.writeLog(getBaseContext(), logString, Logger.TYPE_DEBUG);
			// Re-registers once at least 15 s have passed since registration, when nothing was
			// ever accepted or the last accepted reading is over 15 s old.
			if (currentTime - lastListenerRegisterTime > 15000 && (lastUpdateTime == 0 || (currentTime - lastUpdateTime) > 15000)) {
				Log.w(TAG, "Zero values period is too long. Listener will be registered again.");
				unregisterListener();
				registerListener();
			}
		}
	}

	private void registerListener() {
		lastListenerRegisterTime = System.currentTimeMillis();
		mSensorManager.registerListener(HeartRateReadingService.this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregisterListener() {
		mSensorManager.unregisterListener(HeartRateReadingService.this);
	}

	private void sendBroadcastWithAction(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "accuracy changed: " + accuracy);
	}

	public static boolean isHeartRateSensorSupported() {
		return heartRateSensorSupported;
	}
}
