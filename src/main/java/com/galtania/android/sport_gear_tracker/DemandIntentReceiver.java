/*
 * Starts or stops the Fit history service in response to two app broadcasts, a preferences update
 * and a collection update. Both branches depend on SportGearTracker.useFit() and use an explicit
 * intent naming FitHistoryCommunicator.
 */
package com.galtania.android.sport_gear_tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.service.FitHistoryCommunicator;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;

public class DemandIntentReceiver extends BroadcastReceiver {
    private final static String TAG = DemandIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE")) {
            final Intent intentForAllApplications = new Intent(context, FitHistoryCommunicator.class);
            if (SportGearTracker.useFit()) {
                // A missing preference defaults to true, so the service starts only once the
                // sign-in-required flag has been stored as false; while it is true, nothing is
                // started or stopped.
                boolean signing = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.fitSignInRequiredKey), true);
                if (!signing) {
                    Log.d(TAG, "Starting fit service");
                    context.startService(intentForAllApplications);
                }
            } else {
                // Disabling Fit stops any running instance.
                context.stopService(intentForAllApplications);
            }
        } else if (action.equals("com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE")) {
            // Collection updates only ever start the service, without the sign-in check used
            // above.
            if (SportGearTracker.useFit()) {
                final Intent intentForAllApplications = new Intent(context, FitHistoryCommunicator.class);
                context.startService(intentForAllApplications);
            }
        }
    }
}
