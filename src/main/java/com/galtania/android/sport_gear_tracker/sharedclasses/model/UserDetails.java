/*
 * Captures the user's profile and tracking settings in one serializable snapshot and writes that
 * snapshot back into the default SharedPreferences. The constructor reads most values through
 * SportGearTracker getters and a few straight from the default preferences. applyPreferences then
 * stores every field under its resource-string key, so a snapshot can be serialized and applied
 * later. The two methods must stay in step: a new field needs both a read and a write, with the
 * same key and value type.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;

import java.io.Serializable;

/**
 * Class for store and manage user details
 */
public class UserDetails implements Serializable {
    private int zeroCountToDisconnect;
    private String gender;
    private long birthday;
    private float weight;
    private String measurementSystem;
    private boolean isJoule;
    private boolean useBLEOnWearable;
    private String bleDeviceAddress;
    private boolean isSoundEnabled;
    private boolean isVibroEnabled;
    private int upperHeartRate;
    private int lowerHeartRate;
    /**
     * Held as text because applyPreferences stores it with putString; the constructor converts the
     * integer interval with Integer.toString.
     */
    private String repeatedInterval;
    private int heartRateZonePresetNumber;
    /**
     * Raw JSON of a custom zone preset as found in preferences; null means none is stored.
     */
    private String customHeartRateZoneConfigJson;
    private boolean isMasterSlaveMode;
    private boolean isUseLocation;
    private String deviceToPlay;


    public UserDetails(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        gender = SportGearTracker.getUserGender();
        birthday = SportGearTracker.getUserBirthDate();
        // Weight is 0 when the preference has never been set.
        weight = prefs.getFloat(context.getResources().getString(R.string.weightKey), 0F);
        measurementSystem = SportGearTracker.getMeasurementSystem();
        isJoule = SportGearTracker.isJoule();
        useBLEOnWearable = SportGearTracker.isUseBLEOnWearable();
        bleDeviceAddress = SportGearTracker.getBleDeviceAddress();
        // Falls back to 10 when nothing is stored under zeroNumberKey.
        zeroCountToDisconnect = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.zeroNumberKey), 10);
        // The preset number is read through GradientConfigProvider but written back directly under
        // heartRatePresetNumberKey.
        heartRateZonePresetNumber = GradientConfigProvider.getHeartRatePresetNumber(context);
        customHeartRateZoneConfigJson = prefs.getString(context.getString(R.string.heartRateCustomZonePresetKey), null);
        isUseLocation = SportGearTracker.useLocation();
        isSoundEnabled = SportGearTracker.isSoundNotificationsEnabled();
        isVibroEnabled = SportGearTracker.isVibrationNotificationsEnabled();
        upperHeartRate = SportGearTracker.getUpperHeartRateLimit();
        lowerHeartRate = SportGearTracker.getLowerHeartRateLimit();
        repeatedInterval = Integer.toString(SportGearTracker.getRepeatedInterval());
        deviceToPlay = SportGearTracker.getDeviceToPlay();
        isMasterSlaveMode = SportGearTracker.isMasterSlaveMode();
    }

    /**
     * Every field goes through one editor, and apply saves the batch asynchronously.
     */
    public void applyPreferences(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.genderKey), gender);
        editor.putLong(context.getString(R.string.birthDateKey), birthday);
        editor.putFloat(context.getString(R.string.weightKey), weight);
        editor.putString(context.getString(R.string.measurementSystemKey), measurementSystem);
        editor.putBoolean(context.getString(R.string.useKJouleKey), isJoule);
        editor.putBoolean(context.getString(R.string.useBLEOnWearableKey), useBLEOnWearable);
        editor.putString(context.getString(R.string.bleDeviceAddressKey), bleDeviceAddress);
        editor.putInt(context.getString(R.string.zeroNumberKey), zeroCountToDisconnect);
        editor.putInt(context.getString(R.string.heartRatePresetNumberKey), heartRateZonePresetNumber);
        // A null custom config removes the stored key, so applying a snapshot without a custom
        // preset clears any earlier one.
        if (customHeartRateZoneConfigJson == null) {
            editor.remove(context.getString(R.string.heartRateCustomZonePresetKey));
        } else {
            editor.putString(context.getString(R.string.heartRateCustomZonePresetKey), customHeartRateZoneConfigJson);
        }
        editor.putBoolean(context.getString(R.string.useLocationKey), isUseLocation);
        editor.putBoolean(context.getString(R.string.masterSlaveModeKey), isMasterSlaveMode);
        editor.putBoolean(context.getString(R.string.playHRLimitSoundKey), isSoundEnabled);
        editor.putBoolean(context.getString(R.string.playHRVibrationKey), isVibroEnabled);
        editor.putString(context.getString(R.string.everyXXSecondsSoundKey), repeatedInterval);
        editor.putInt(context.getString(R.string.upperHRLimitKey), upperHeartRate);
        editor.putInt(context.getString(R.string.lowerHRLimitKey), lowerHeartRate);
        editor.putString(context.getString(R.string.deviceToPlayKey), deviceToPlay);
        editor.apply();
    }

    @Override
    public String toString() {
        // Builds a one-line listing of field values, with string fields in single quotes.
        return "UserDetails{" +
                "zeroCountToDisconnect=" + zeroCountToDisconnect +
                ", gender='" + gender + '\'' +
                ", birthday=" + birthday +
                ", weight=" + weight +
                ", measurementSystem='" + measurementSystem + '\'' +
                ", isJoule=" + isJoule +
                ", useBLEOnWearable=" + useBLEOnWearable +
                ", bleDeviceAddress='" + bleDeviceAddress + '\'' +
                ", isSoundEnabled=" + isSoundEnabled +
                ", isVibroEnabled=" + isVibroEnabled +
                ", upperHeartRate=" + upperHeartRate +
                ", lowerHeartRate=" + lowerHeartRate +
                ", repeatedInterval=" + repeatedInterval +
                ", heartRateZonePresetNumber=" + heartRateZonePresetNumber +
                ", customHeartRateZoneConfigJson='" + customHeartRateZoneConfigJson + '\'' +
                ", isMasterSlaveMode=" + isMasterSlaveMode +
                ", isUseLocation=" + isUseLocation +
                '}';
    }
}
