package com.galtania.android.sport_gear_tracker.sharedclasses;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryStatsDateFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingCollection;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingTotal;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Application base shared by the phone and the watch: user settings read from the default
 * preferences, unit and time formatting, and the collection of finished trainings.
 */
public abstract class SportGearTracker extends Application {
    /**
     * The exact number of kilograms in one international pound.
     */
    public static final float CONST_POUND_TO_KG = 0.45359237f;
    public static final int INCORRECT_VALUE_AGE = 1;
    public static final int INCORRECT_VALUE_WEIGHT = 2;

    /**
     * Set whenever a collection is stored; this class never clears it.
     */
    public static boolean isCollectionCreated;
    public static boolean isNewSamsung;

    private static SportGearTracker instance;
    /**
     * volatile, because the collection is replaced as a whole and readers on other threads must
     * see the new reference without locking.
     */
    private static volatile TrainingCollection trainingCollection;
    private static Typeface typeface;

    /**
     * The service that keeps this device in sync with its peer; started with the application.
     */
    protected abstract Class getSynchronizationServiceClass();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every static getter goes through instance.
        instance = this;
        new InterruptedLogsRenameTask().execute();
        startService(new Intent(this, getSynchronizationServiceClass()));
    }

    public static SportGearTracker getContext() {
        return instance;
    }

    public static Resources getResourcesStatic() {
        return instance.getResources();
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sets the app font on every text view of the tree; a null root changes nothing.
     */
    public static void swapFont(ViewGroup root) {
        if (root == null) return;
        if (typeface == null) {
            // Loaded on first use and kept for the life of the process.
            typeface = Typeface.createFromAsset(instance.getAssets(), "fonts/gothic.ttf");
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                swapFont((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                // Keeps the view's bold or italic style; a view without a typeface gets the normal
                // style.
                textView.setTypeface(typeface, textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle());
            }
        }
    }

    // Training collection

    public static TrainingCollection getTrainingCollection() {
        return trainingCollection;
    }

    public static void setTrainingCollection(TrainingCollection collection) {
        trainingCollection = collection;
        isCollectionCreated = true;
    }

    /**
     * Re-reads the finished trainings and their totals, and tells the screens and services that
     * listen.
     */
    public static void updateTrainingCollection() {
        // A new object each time, which is how HistoryListActivity knows to rebuild its list.
        setTrainingCollection(new TrainingCollection(instance));
        updateTrainingTotalFragments();
        instance.sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE"));
    }

    /**
     * Forgets a training file: deletes it if it is still there and queues its name for removal on
     * the watch and, with Google Fit on, from Fit.
     */
    public static void removeFile(File file) {
        if (file.exists()) {
            // The name is queued even when the file is already gone, so the copies elsewhere are
            // still removed.
            file.delete();
        }
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        String removeFileSetKey = instance.getString(R.string.removeFileSetKey);
        editor.putStringSet(removeFileSetKey, addTo(preferences.getStringSet(removeFileSetKey, null), file.getAbsolutePath()));
        if (useFit()) {
            editor.putStringSet("FIT_REMOVE_FILE_SET_KEY", addTo(preferences.getStringSet("FIT_REMOVE_FILE_SET_KEY", null), file.getAbsolutePath()));
        }
        editor.apply();
        updateTrainingCollection();
    }

    private static Set<String> addTo(Set<String> set, String value) {
        // Copied before adding, because the set from getStringSet must not be changed in place,
        // and storing the same instance back may not be saved.
        Set<String> result = set == null ? new HashSet<String>() : new HashSet<>(set);
        result.add(value);
        return result;
    }

    /**
     * Refreshes the day, week and month totals that the history pages show.
     */
    public static void updateTrainingTotalFragments() {
        // The three total types: day, week and month.
        for (int type = 0; type < 3; type++) {
            // Types 0, 1 and 2.
            HistoryStatsDateFragment.setTrainingTotal(type, new TrainingTotal(instance, type));
        }
    }

    // User settings

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    private static String getString(int keyId, String defaultValue) {
        return getPreferences().getString(instance.getString(keyId), defaultValue);
    }

    private static boolean getBoolean(int keyId, boolean defaultValue) {
        return getPreferences().getBoolean(instance.getString(keyId), defaultValue);
    }

    private static int getInt(int keyId, int defaultValue) {
        return getPreferences().getInt(instance.getString(keyId), defaultValue);
    }

    public static String getMaleKey() {
        return instance.getString(R.string.maleKey);
    }

    public static String getUserGender() {
        return getString(R.string.genderKey, getMaleKey());
    }

    public static boolean isMale() {
        return getMaleKey().equals(getUserGender());
    }

    public static long getUserBirthDate() {
        // 0 when no birth date is stored. isUserSettingsCorrect checks for the key itself, because
        // this default still yields an age.
        return getPreferences().getLong(instance.getString(R.string.birthDateKey), 0);
    }

    public static int getUserAge() {
        Calendar birthDate = Calendar.getInstance();
        birthDate.setTimeInMillis(getUserBirthDate());
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        // While the birthday's day of year is still ahead, the plain year difference is one too
        // high.
        if (today.get(Calendar.DAY_OF_YEAR) < birthDate.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    public static String getMeasurementSystem() {
        return getString(R.string.measurementSystemKey, instance.getString(R.string.metricKey));
    }

    public static boolean isImperial() {
        return instance.getString(R.string.imperialKey).equals(getMeasurementSystem());
    }

    /**
     * The weight in kilograms; it is stored in the user's units.
     */
    public static float getUserWeight() {
        float weight = getPreferences().getFloat(instance.getString(R.string.weightKey), 0f);
        // Stored in pounds when imperial: 150 lb gives 150 × 0.45359237 = 68.04 kg.
        return isImperial() ? weight * CONST_POUND_TO_KG : weight;
    }

    /**
     * The weights the registration accepts, 20 to 250 kg.
     */
    public static boolean isWeightCorrect(float weightKg) {
        return weightKg >= 20f && weightKg <= 250f;
    }

    /**
     * 0 when the stored details are usable, otherwise the INCORRECT_VALUE_* flags of those that
     * are missing or out of range (the registration allows ages of 4 to 104 years).
     */
    public static int isUserSettingsCorrect() {
        int result = 0;
        int age = getUserAge();
        // A missing birth date can still give an age inside the range, so the key test is needed
        // as well.
        if (!getPreferences().contains(instance.getString(R.string.birthDateKey)) || age < 4 || age > 104) {
            result |= INCORRECT_VALUE_AGE;
        }
        if (!isWeightCorrect(getUserWeight())) {
            result |= INCORRECT_VALUE_WEIGHT;
        }
        return result;
    }

    public static boolean isJoule() {
        return getBoolean(R.string.useKJouleKey, false);
    }

    /**
     * The stored maximum heart rate, or the one the age and gender give.
     */
    public static int getMaxHeartRate() {
        int custom = getInt(R.string.maxCustomHeartRateKey, 0);
        // A stored value of 0 or less means none was set. A 30-year-old man gets 220 - 30 = 190,
        // and a woman 226 - 30 = 196.
        return custom > 0 ? custom : getMaxHeartRate(getUserAge(), isMale());
    }

    public static int getMaxHeartRate(int age, boolean male) {
        return (male ? 220 : 226) - age;
    }

    /**
     * The resting heart rate.
     */
    public static int getMinHeartRate() {
        return getInt(R.string.minHeartRateKey, 60);
    }

    public static int getUpperHeartRateLimit() {
        return getInt(R.string.upperHRLimitKey, 180);
    }

    public static int getLowerHeartRateLimit() {
        return getInt(R.string.lowerHRLimitKey, 80);
    }

    /**
     * Milliseconds between two repeats of a heart-rate limit alert.
     */
    public static int getRepeatedInterval() {
        // Kept as a string in the preferences. The default of 30000 ms is 30 s.
        return Integer.parseInt(getString(R.string.everyXXSecondsSoundKey, "30000"));
    }

    public static boolean isSoundNotificationsEnabled() {
        return getBoolean(R.string.playHRLimitSoundKey, false);
    }

    public static boolean isVibrationNotificationsEnabled() {
        return getBoolean(R.string.playHRVibrationKey, false);
    }

    /**
     * Which device plays the alerts and music: the phone, the watch or both.
     */
    public static String getDeviceToPlay() {
        return getString(R.string.deviceToPlayKey, instance.getString(R.string.mobileKey));
    }

    public static boolean isPhoneNotificationsEnabled() {
        // Any choice but the watch alone includes the phone, "both" among them. The next method is
        // the mirror case for the watch.
        return !instance.getString(R.string.wearKey).equals(getDeviceToPlay());
    }

    public static boolean isWearableNotificationsEnabled() {
        return !instance.getString(R.string.mobileKey).equals(getDeviceToPlay());
    }

    public static boolean useLocation() {
        return getBoolean(R.string.useLocationKey, true);
    }

    public static boolean isMasterSlaveMode() {
        return getBoolean(R.string.masterSlaveModeKey, true);
    }

    public static boolean isUseBLEOnWearable() {
        return getBoolean(R.string.useBLEOnWearableKey, false);
    }

    public static String getBleDeviceAddress() {
        return getString(R.string.bleDeviceAddressKey, "");
    }

    public static boolean hasAndroidWearableApp() {
        // Any version above 0 counts as the watch app being there. 0 is the default when none is
        // stored.
        return getInt(R.string.androidWearVersionKey, 0) > 0;
    }

    public static boolean useFit() {
        return getBoolean(R.string.useGoogleFitKey, false);
    }

    /**
     * The Google Fit activity that trainings are uploaded as.
     */
    public static String getFitnessPreference() {
        return getString(R.string.fitnessActivitiesKey, "strength_training");
    }

    public static boolean isPlayMusic() {
        return getBoolean(R.string.musicPreferenceKey, false);
    }

    public static boolean isFrequentSongChange() {
        return getBoolean(R.string.frequentSongChange, false);
    }

    public static File getMusicDirectory() {
        return new File(getString(R.string.musicDirectoryPreferenceKey,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()));
    }

    // Formatting

    public static int getPrimaryValueUnitsResId(TrainingType type) {
        switch (type) {
            case Location:
            case Speed:
                return isImperial() ? R.string.mph : R.string.kmh;
            default:
                return R.string.bpm;
        }
    }

    public static String getHoursString(long ms) {
        // Hours do not wrap, so 26 hours shows as 26. Locale.US keeps the digits ASCII whatever
        // the device language.
        return String.format(Locale.US, "%02d", ms / 3600000);
    }

    public static String getMinutesString(long ms) {
        // The minutes left over after whole hours: 3900000 ms is 65 min, which shows as 05.
        return String.format(Locale.US, "%02d", ms / 60000 % 60);
    }

    public static String getSecondsString(long ms) {
        return String.format(Locale.US, "%02d", ms / 1000 % 60);
    }

    /**
     * A duration as hours and minutes, e.g. 01:05.
     */
    public static String getTimeString(long ms) {
        // 3900000 ms gives 01:05. Seconds are dropped.
        return getHoursString(ms) + ":" + getMinutesString(ms);
    }

    /**
     * The date and time a training started, as its title.
     */
    public static String formatDateString(long startMillis) {
        // Created on each call, so concurrent callers never share a SimpleDateFormat, which is not
        // thread-safe.
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(startMillis);
    }
}
