/*
 * When a log file has been written, its history file name is taken out of the pending removed-file
 * sets, then the shared training collection is refreshed. The name is always removed from the
 * phone set, and from the Fit set only when Fit is in use. Broadcasts with other actions are
 * ignored.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class GlobalEventsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.galtania.android.sport_gear_tracker.ACTION_LOG_WRITE_FINISHED")) {
            String historyFileName = intent.getStringExtra("com.galtania.android.sport_gear_tracker.EXTRA_HISTORY_FILE_NAME");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String phoneRemoveSetKey = context.getString(R.string.removeFileSetKey);
            boolean useFit = SportGearTracker.useFit();

            Set<String> phoneRemoveFileSet = sharedPreferences.getStringSet(phoneRemoveSetKey, new HashSet<String>());
            Set<String> newPhoneRemoveFileSet = null;
            // The stored set is copied before the name is removed, because a set returned by
            // getStringSet must not be changed in place; a null new set means there was nothing to
            // change.
            if (phoneRemoveFileSet.contains(historyFileName)) {
                newPhoneRemoveFileSet = new HashSet<>();
                newPhoneRemoveFileSet.addAll(phoneRemoveFileSet);
                newPhoneRemoveFileSet.remove(historyFileName);
            }
            Set<String> newFitRemoveFileSet = null;
            if (useFit) {
                Set<String> fitRemoveFileSet = sharedPreferences.getStringSet("FIT_REMOVE_FILE_SET_KEY", new HashSet<String>());
                if (fitRemoveFileSet.contains(historyFileName)) {
                    newFitRemoveFileSet = new HashSet<>();
                    newFitRemoveFileSet.addAll(fitRemoveFileSet);
                    newFitRemoveFileSet.remove(historyFileName);
                }
            }
            // Preferences are written only when at least one set changed, and both edits go
            // through a single apply.
            if (newPhoneRemoveFileSet != null || newFitRemoveFileSet != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (newPhoneRemoveFileSet != null) {
                    editor.putStringSet(phoneRemoveSetKey, newPhoneRemoveFileSet);
                }
                if (newFitRemoveFileSet != null) {
                    editor.putStringSet("FIT_REMOVE_FILE_SET_KEY", newFitRemoveFileSet);
                }
                editor.apply();
            }
            // The collection is refreshed even when neither set changed.
            SportGearTracker.updateTrainingCollection();
        }
    }
}
