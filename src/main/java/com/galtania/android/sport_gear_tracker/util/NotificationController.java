/*
 * Keeps one ongoing status-bar notification for a service, built lazily from a reused
 * NotificationCompat builder and reposted under a fixed ID whenever its text changes. The float
 * overload turns a heart-rate reading into text with a cached units label, and destroyNotification
 * cancels it by the same ID.
 */
package com.galtania.android.sport_gear_tracker.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.PendingClass;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;

public class NotificationController {
    public static final String TAG = NotificationController.class.getSimpleName();
    /**
     * A fixed ID makes each notify call replace the existing notification rather than add another,
     * and lets cancel remove it.
     */
    private static final int NOTIFICATION_ID = 56758;
    private NotificationCompat.Builder mBuilder;
    /**
     * Caches a space followed by the heart-rate units string so the resource is looked up once.
     */
    private String notificationParameterName;

    public void createNotification(final Service service) {
        updateNotification(service, "");
    }

    public void updateNotification(Service service, String message) {

        Log.d(TAG, service == null ? "service is null" : service.toString());
        Log.d(TAG, message == null ? "msg is null" : message);

        // Does nothing when the service is null.
        if (service != null) {
            if (mBuilder == null) {
                initNotificationBuilder(service);
            }
            // Concatenating with an empty string turns a null message into the text "null" instead
            // of passing null.
            mBuilder.setContentText(message + "");
            Log.d(TAG, mBuilder == null ? "mBuilder is null" : mBuilder.toString());
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR; // Нельзя очистить напоминание
            notification.flags |= Notification.FLAG_ONGOING_EVENT; // Уведомление о текущем событии
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    public void updateNotification(Service service, float value) {
        if (service != null) {
            if (mBuilder == null) {
                initNotificationBuilder(service);
            }
            if (notificationParameterName == null) {
                notificationParameterName = " " + service.getString(SportGearTracker.getPrimaryValueUnitsResId(TrainingType.HeartRate));
            }
            // The cast truncates, so 72.9 is shown as 72 followed by the units label.
            updateNotification(service, (int) value + notificationParameterName);
        }
    }

    public void destroyNotification(Service service) {
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Creating the notification builder
     */
    private void initNotificationBuilder(Context context) {
        // The second argument to setSmallIcon is the drawable level used to draw the icon.
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_list, 1)
                .setContentTitle(context.getString(R.string.app_name));

        // Creating an Intent
        Intent notifyIntent = new Intent(context, PendingClass.class);
        // MAIN with LAUNCHER makes tapping the notification start PendingClass as the app would be
        // started from the launcher.
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent and creates a fresh one each
        // time a builder is created.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pIntent);
    }
}
