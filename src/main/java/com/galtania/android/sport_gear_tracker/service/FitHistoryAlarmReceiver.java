package com.galtania.android.sport_gear_tracker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the retry alarm that FitHistoryCommunicator sets before it stops, and starts it again
 * so that it connects and synchronises anew.
 */
public class FitHistoryAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the service is already running, this only delivers a new start command to it.
        context.startService(new Intent(context, FitHistoryCommunicator.class));
    }
}
