/*
 * Records the device's manufacturer, model and SDK level, plus the installed version codes of the
 * com.google.android.gms and com.google.android.wearable.app packages. applyPreferences then
 * stores all of these in the default SharedPreferences.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;

import java.io.Serializable;

/**
 * Class for store and manage wearable details like android wear version
 */
public class WearableDetails implements Serializable {
    private int androidWearVersion;
    private String manufacturer;
    private String model;
    private int androidVersion;
    private int playServicesVersion;

    /**
     * Each package lookup is tried on its own, so a missing package only leaves its own version at
     * 0 after the stack trace is printed.
     */
    public WearableDetails(Context context) {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        androidVersion = Build.VERSION.SDK_INT;
        try {
            playServicesVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            androidWearVersion = context.getPackageManager().getPackageInfo("com.google.android.wearable.app", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all five fields under their resource-string keys and saves asynchronously with apply;
     * versions that were not found are written as 0.
     */
    public void applyPreferences(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(context.getString(R.string.androidWearVersionKey), androidWearVersion);
        editor.putString(context.getString(R.string.manufacturerKey), manufacturer);
        editor.putString(context.getString(R.string.modelKey), model);
        editor.putInt(context.getString(R.string.androidVersionKey), androidVersion);
        editor.putInt(context.getString(R.string.playServicesVersionKey), playServicesVersion);
        editor.apply();
    }
}
