package com.galtania.android.sport_gear_tracker.services;

import android.os.Vibrator;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;
import com.galtania.android.sport_gear_tracker.util.NotificationController;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 * @see AbstractBluetoothLeService
 */
public class BluetoothLeService extends AbstractBluetoothLeService {

	private static final String TAG = BluetoothLeService.class.getSimpleName();
	private NotificationController notificationController;

	// Code to manage Service lifecycle.
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The vibration starts after super.onDestroy, so it signals that the service has gone
		// away.
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Start without a delay
		// Vibrate for 0.5 second
		// Sleep for 0.5 second
		// Vibrate for 0.5 second
		long[] pattern = { 0, 500, 500, 500 };

		// The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
		v.vibrate(pattern, -1);

		stopNotifications();
	}

	@Override
	protected String getDeviceAddress() {
		// The device address is read from the shared app state on every call, not cached.
		return SportGearTracker.getBleDeviceAddress();
	}

	@Override
	protected void playNotificationSound(boolean isDefaultSound) {
		Log.d(TAG, "wearable notifications: " + SportGearTracker.isWearableNotificationsEnabled());
		// When wearable notifications are turned off, any sound already playing is stopped rather
		// than left running.
		if (SportGearTracker.isWearableNotificationsEnabled()) {
			playNotification(isDefaultSound);
		}
		else {
			stopNotifications();
		}
	}

	@Override
	protected void updateStatusBarNotification(String text) {
		// The update and destroy methods expect createStatusBarNotification to have run first,
		// since the controller is only made there.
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
		notificationController.destroyNotification(this);
	}
}
