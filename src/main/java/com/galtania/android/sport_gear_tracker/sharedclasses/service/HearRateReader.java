package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.app.Service;
import android.content.Intent;

import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.LocationParametersProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.ElementHistory;

import java.lang.ref.WeakReference;

/**
 * Base of the services that read heart rate: it runs the training while the service lives, with
 * its route when location is used and an ongoing notification, and at the end finishes the
 * training log and tells the app that the training has stopped.
 */
public abstract class HearRateReader extends Service {
    public static final String ACTION_PARAMETERS_PROVIDER_ADDED = "ACTION_PARAMETERS_PROVIDER_ADDED";

    /**
     * Set before the service starts, to resume the training of the last log instead of a new one.
     */
    protected static boolean continueLastWorkout;
    /**
     * A weak reference, so this static field does not keep a destroyed service alive. get() gives
     * null when no service is running.
     */
    private static WeakReference<HearRateReader> instanceReference = new WeakReference<>(null);
    /**
     * Static, so isUseLocation still reports the last training's choice after its service has
     * ended.
     */
    private static boolean useLocation;

    protected Training training;
    protected Logger.ParametersProviderStateHolder stateHolder;
    private SgtLocationProvider locationProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        instanceReference = new WeakReference<>(this);
        // The training exists before the location provider, which writes fixes into it.
        training = new Training(Training.State.RUNNING);
        useLocation = SportGearTracker.useLocation();
        if (useLocation) {
            addParametersProvider(new LocationParametersProvider());
            locationProvider = new SgtLocationProvider(this, training);
            locationProvider.start();
        }
        createStatusBarNotification();
    }

    @Override
    public void onDestroy() {
        // Null when the training runs without location.
        if (locationProvider != null) {
            locationProvider.stop();
        }
        // Location updates stop before the log is ended, so no fix is written after the end.
        destroyStatusBarNotification();
        Logger.endWork(this, training.getParametersProviderList());
        // The state turns to STOPPED and the broadcast goes out only after the log end was
        // requested.
        Training.setState(Training.State.STOPPED);
        sendBroadcast(new Intent(Training.ACTION_TRAINING_STOPPED));
        // From here on, doDisconnectStatic finds no service and does nothing.
        instanceReference.clear();
        super.onDestroy();
    }

    /**
     * Ends the work of the running service, if there is one, as a requested disconnect.
     */
    public static void doDisconnectStatic(String cause) {
        HearRateReader reader = instanceReference.get();
        if (reader != null) {
            // true is passed as isCorrect, marking this disconnect as requested.
            reader.doDisconnect(cause, true);
        }
    }

    /**
     * Whether the training started last records its route.
     */
    public static boolean isUseLocation() {
        return useLocation;
    }

    protected int getUpperHeartRateLimit() {
        return SportGearTracker.getUpperHeartRateLimit();
    }

    protected int getLowerHeartRateLimit() {
        return SportGearTracker.getLowerHeartRateLimit();
    }

    protected int getRepeatedInterval() {
        return SportGearTracker.getRepeatedInterval();
    }

    /**
     * Adds an accepted heart rate, measured now, to the training.
     */
    protected void updateList(int value) {
        // The time is taken on arrival here, not from the device.
        training.add(new ElementHistory(System.currentTimeMillis(), value));
    }

    protected void sendValuesUpdateBroadcast() {
        sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE"));
    }

    protected void addParametersProvider(ParametersProvider parametersProvider) {
        training.addParametersProvider(parametersProvider);
        // The broadcast tells screens that the training has a new provider.
        sendBroadcast(new Intent(ACTION_PARAMETERS_PROVIDER_ADDED));
    }

    protected abstract void doDisconnect(String cause, boolean isCorrect);

    protected abstract void updateStatusBarNotification(String text);

    protected abstract void updateStatusBarNotification(float value);

    protected abstract void createStatusBarNotification();

    protected abstract void destroyStatusBarNotification();
}
