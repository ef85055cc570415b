/*
 * Adds status-bar notifications, phone notification sounds and heart-rate-driven music to the
 * parent's Bluetooth LE connection logic. The parent drives it through the overridden hooks:
 * onCreate builds the media player helper, the helper's init waits for the parameters provider,
 * and each heart-rate update refreshes the notification and also passes the rate to the player.
 * The notification controller exists only after createStatusBarNotification runs, so status
 * updates and destroyStatusBarNotification depend on that call coming first.
 */
package com.galtania.android.sport_gear_tracker.service;

import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;
import com.galtania.android.sport_gear_tracker.util.NotificationController;

/** Service for regular Bluetooth (as opposed to Fit API ). Real implementation performed in abstract parent. */
public class BluetoothLeService extends AbstractBluetoothLeService {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private NotificationController notificationController;
    private MediaPlayerImplementation playerImplementation;


    @Override
    public void onCreate() {
        super.onCreate();
        // Built right after the parent's onCreate, but not initialized until the parameters
        // provider exists.
        playerImplementation = new MediaPlayerImplementation(this);
    }

    @Override
    protected void onParametersProviderCreated() {
        super.onParametersProviderCreated();
        // Init is deferred to this hook rather than onCreate, so the player starts only once the
        // parent has created its parameters provider.
        playerImplementation.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers teardown before onCreate finished building the player.
        if (playerImplementation != null) {
            playerImplementation.onServiceDestroy();
        }
    }

    @Override
    protected void onPreferencesUpdate() {
        super.onPreferencesUpdate();
        if (playerImplementation != null) {
            playerImplementation.onPreferencesUpdate();
        }
    }

    @Override
    protected void playNotificationSound(boolean devicePlaying) {
        Log.d(TAG, "device notifications:");

        // The phone-notification setting is read on every call: enabled plays a sound for the
        // current device state, and disabled stops any sound already playing.
        if (SportGearTracker.isPhoneNotificationsEnabled()) {
            playNotification(devicePlaying);
        } else {
            stopNotifications();
        }
    }

    @Override
    protected void updateStatusBarNotification(float heartRate) {
        // One reading drives two outputs: the notification text and the player.
        notificationController.updateNotification(this, heartRate);
        if (playerImplementation != null) {
            playerImplementation.processMusic(heartRate);
        }
    }

    @Override
    protected void updateStatusBarNotification(String status) {
        notificationController.updateNotification(this, status);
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

    /** Returns Device Address using Bluetooth service (different from GoogleFit) */
    @Override
    protected String getDeviceAddress() {
        // FitBleReader also reads the target address through this method.
        return (SportGearTracker.getBleDeviceAddress());
    }

}
