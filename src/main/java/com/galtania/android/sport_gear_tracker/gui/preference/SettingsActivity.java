/*
 * Builds the app's single-list settings screen from several preference XML resources and wires
 * listeners that keep summaries in step with stored values, enable or disable dependent options,
 * and open helper screens. onPostCreate calls setupSimplePreferencesScreen, which fills the list
 * and attaches every listener, and onResume then refreshes the summaries that are computed from
 * shared preferences and shows any pending Google Fit error. The Google Fit checkbox drives a
 * GoogleFitAccountConnector that is created on first use. Its auth-pending flag is carried through
 * saved instance state and finished in onActivityResult. Bluetooth, zone and music-directory
 * screens are opened from preference clicks, and a chosen directory is written back to shared
 * preferences. On destroy the activity broadcasts a preferences-update action and refreshes the
 * training collection.
 */
package com.galtania.android.sport_gear_tracker.gui.preference;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.fitness.FitnessActivities;
import com.galtania.android.sport_gear_tracker.Application;
import com.galtania.android.sport_gear_tracker.FontSwapper;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.SGTExceptionHandler;
import com.galtania.android.sport_gear_tracker.gui.DeviceScanActivity;
import com.galtania.android.sport_gear_tracker.gui.GoogleFitAccountConnector;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;

import java.util.ArrayList;
import java.util.Collections;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class SettingsActivity extends PreferenceActivity implements FontSwapper {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    public static final String OPEN_MUSIC_ACTIVITY_ON_SWITCH_KEY =
            "OPEN_MUSIC_ACTIVITY_ON_SWITCH_KEY";

    /**
     * Created lazily by the Google Fit checkbox listener the first time it fires, so it is null
     * until then; onCreate, onStop and onActivityResult all null-check it.
     */
    private GoogleFitAccountConnector fitConnector;
    /**
     * True while a Google Fit authorization result is awaited. It is saved under
     * "FIT_AUTH_PENDING" in onSaveInstanceState, restored in onCreate, and cleared when the OAuth
     * request returns.
     */
    private boolean fitAuthInProgress;
    private AlertDialog permissionDeniedAlertDialog;
    /**
     * Kept so that onPause can dismiss the Fit test confirmation dialog if it is still showing.
     */
    private AlertDialog testFitApiAlertDialog;

    /**
     * Request code shared by openMusicDirectoryChooser and onActivityResult. It is package-visible
     * so that other activities that start the chooser get results tagged the same way.
     */
    static final int REQUEST_DIRECTORY = 3817;

    /**
     * Stays true until onPostCreate has finished building the screen. This keeps the summary
     * listener from converting the stored weight while the initial bindings push the current
     * values through it.
     */
    private boolean isInitial = true;


    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;

    /**
     * Sets the action-bar title, installs the crash handler, and restores the Fit auth-pending
     * flag; the preference list itself is built later, in onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle("  " + getString(R.string.settings));
        }
        // The default handler is process-wide, so this also covers uncaught exceptions on threads
        // other than the UI thread.
        Thread.setDefaultUncaughtExceptionHandler(new SGTExceptionHandler(this));
        if (savedInstanceState != null) {
            // Reads the key written by onSaveInstanceState; a missing key yields false.
            fitAuthInProgress = savedInstanceState.getBoolean("FIT_AUTH_PENDING");
            if (fitConnector != null) {
                fitConnector.setFitAuthInProgress(fitAuthInProgress);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The list is built after super.onPostCreate, and isInitial is cleared only once every
        // bindPreferenceSummaryToValue call below has run.
        super.onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
        isInitial = false;
    }

    @Override
    protected void onDestroy() {
        // The broadcast fires on every destroy, including configuration changes, so receivers
        // reload settings whether or not anything changed.
        super.onDestroy();
        sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
        SportGearTracker.updateTrainingCollection();
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        // ALWAYS_SIMPLE_PREFS is true, so isSimplePreferences always returns true and this early
        // return is never taken.
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_general);

        CustomListPreference fitnessActivities = (CustomListPreference) findPreference(getResources().
                getString(R.string.fitnessActivitiesKey));
        ArrayList<String> entriesList = new ArrayList<>();
        // Collects Google Fit activity names for ascending indices and stops at the first name
        // already in the list, so the loop ends only once getName starts repeating a value.
        for (int i = 0; ; i++) {
            String name = FitnessActivities.getName(i);
            if (entriesList.contains(name)) {
                break;
            }
            entriesList.add(name);
        }

        // Sorting happens before both arrays are built, so entries and entry values share the same
        // order and index i in one matches index i in the other.
        Collections.sort(entriesList);
        String[] entryValuesArray = new String[entriesList.size()];
        entryValuesArray = entriesList.toArray(entryValuesArray);
        fitnessActivities.setEntryValues(entryValuesArray);

        String[] entriesArray = new String[entriesList.size()];
        for (int i = 0; i < entriesList.size(); ++i) {
            String entry = entryValuesArray[i];
            // Turns a raw value into a label: "strength_training" becomes "Strength training", and
            // a dotted value such as "x.y_z" becomes "X: y z".
            entry = Character.toString(entry.charAt(0)).toUpperCase() +
                    entry.substring(1);
            entry = entry.replace("_", " ");
            entry = entry.replace(".", ": ");
            entriesArray[i] = entry;
        }
        fitnessActivities.setEntries(entriesArray);

        // With no stored choice, the preference defaults to "strength_training"; findIndexOfValue
        // looks it up in the sorted values set just above.
        if (fitnessActivities.getValue() == null) {
            fitnessActivities.setValueIndex(fitnessActivities.findIndexOfValue
                    ("strength_training"));
        }
        bindPreferenceSummaryToValue(fitnessActivities);

        // Add 'account' preferences.
        PreferenceCategory fakeHeader = new android.preference.PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_account);
        // Each category is added before its XML is inflated, so the inflated items are appended
        // under that header on the same screen.
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_account);

        final CheckBoxPreference useFitPreference =
                (CheckBoxPreference) findPreference(getString(R.string.useGoogleFitKey));
        // Handles changes to the Google Fit checkbox. Turning it on returns false, so the box
        // becomes checked only when the connector's onConnect callback calls setChecked(true).
        // Turning it off disconnects first and then lets the change through.
        useFitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean changeAllowed = false;
                if (fitConnector == null) {
                    fitConnector = new GoogleFitAccountConnector(
                            new GoogleFitAccountConnector.StateListener() {
                                @Override
                                public void onConnect() {
                                    useFitPreference.setChecked(true);
                                }

                                @Override
                                public void onDisconnect() {}

                                @Override
                                public void onConnectionFailed(boolean hasResolution) {
                                    useFitPreference.setChecked(false);
                                    if (hasResolution) {
                                        // A failure that has a resolution means the connector has
                                        // started an authorization flow; its pending flag is
                                        // copied here so it survives recreation through
                                        // onSaveInstanceState.
                                        SettingsActivity.this.fitAuthInProgress =
                                                fitConnector.isFitAuthInProgress();
                                    }
                                }
                            });
                }
                // When offline, only a toast is shown and the change is refused, so the box stays
                // unchecked.
                if (newValue.equals(true)) {
                    if (SportGearTracker.getContext().isOnline()) {
                        fitConnector.buildFitnessClient(SettingsActivity.this);
                    } else {
                        Toast.makeText
                                (SettingsActivity.this, R.string.message_no_internet,
                                        Toast.LENGTH_SHORT).show();
                    }
                } else {
                    fitConnector.disconnect();
                    changeAllowed = true;
                }
                return changeAllowed;
            }
        });

        bindPreferenceSummaryToValue(findPreference(
                getResources().getString(R.string.measurementSystemKey)));
        bindPreferenceSummaryToValue(findPreference(
                getResources().getString(R.string.genderKey)));
        bindPreferenceSummaryToValue(findPreference(
                getResources().getString(R.string.birthDateKey)));
        bindPreferenceSummaryToValue(findPreference(
                getResources().getString(R.string.weightKey)));

        Preference btSettings = findPreference(getResources().getString(R.string.btSettings));
        btSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // From Android M on, Bluetooth scanning needs coarse location. If it is missing,
                // the scan screen opens later from onRequestPermissionsResult under request code
                // 131313 instead of here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(SettingsActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                131313);
                    } else {
                        Intent intent = new Intent(getApplicationContext(),
                                DeviceScanActivity.class);
                        // The "settings" extra tells DeviceScanActivity that it was opened from
                        // this screen; the same extra is set on each path that starts it.
                        intent.putExtra("settings", true);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), DeviceScanActivity.class);
                    intent.putExtra("settings", true);
                    startActivity(intent);
                }
                // Returning false leaves any default click handling of the preference in place.
                return false;
            }
        });

        Preference zoneSettings = findPreference(getResources().getString(R.string.zonePreferenceKey));
        zoneSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), ZoneActivity.class);
                startActivity(intent);
                return false;
            }
        });

        // Add 'music' preferences.
        PreferenceCategory musicHeader = new android.preference.PreferenceCategory(this);
        musicHeader.setTitle(R.string.pref_music);
        getPreferenceScreen().addPreference(musicHeader);
        addPreferencesFromResource(R.xml.pref_music);

        Preference musicDirectoryPreference = findPreference(getString(R.string.
                musicDirectoryPreferenceKey));
        musicDirectoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openMusicDirectoryChooser(SettingsActivity.this);
                // Returning true marks the click as handled. The chosen directory comes back
                // through onActivityResult with REQUEST_DIRECTORY.
                return true;
            }
        });

        // Add 'sound notifications' preferences
        PreferenceCategory soundNotificationsHeader = new android.preference.PreferenceCategory(this);
        soundNotificationsHeader.setTitle(R.string.pref_sound_notifications);
        getPreferenceScreen().addPreference(soundNotificationsHeader);
        addPreferencesFromResource(R.xml.pref_sound_notifications);

        final CheckBoxPreference musicEnablingPreference = (CheckBoxPreference) findPreference(
                getResources().getString(R.string.playHRLimitSoundKey));
        final CheckBoxPreference vibroEnablingPreference = (CheckBoxPreference) findPreference(
                getResources().getString(R.string.playHRVibrationKey));

        final RingtonePreference upperRingtonePreference = (RingtonePreference) findPreference(
                getResources().getString(R.string.upperHRLimitKeySound));
        final RingtonePreference lowerRingtonePreference = (RingtonePreference) findPreference(
                getResources().getString(R.string.lowerHRLimitKeySound));

        final CustomEditTextPreference upperPref = (CustomEditTextPreference) findPreference(
                getResources().getString(R.string.upperHRLimitKey));

        final CustomEditTextPreference lowerPref = (CustomEditTextPreference) findPreference(
                getResources().getString(R.string.lowerHRLimitKey));

        final ListPreference everyXXSecPref = (ListPreference) findPreference(
                getResources().getString(R.string.everyXXSecondsSoundKey));

        final CustomListPreference deviceToPlayPref = (CustomListPreference) findPreference(
                getResources().getString(R.string.deviceToPlayKey));

        // The HR-limit, interval and output-device options are enabled when either the sound or
        // the vibration alert is on. This startup check only turns them on and never disables
        // them.
        if (musicEnablingPreference.isChecked() || vibroEnablingPreference.isChecked()) {
            upperPref.setEnabled(true);
            lowerPref.setEnabled(true);
            everyXXSecPref.setEnabled(true);
            deviceToPlayPref.setEnabled(true);
        }

        musicEnablingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Uses newValue because, while onPreferenceChange runs, isChecked on this
                // preference still reports the old state; the other checkbox is read directly.
                boolean isEnabled = (boolean)newValue;
                upperPref.setEnabled(isEnabled || vibroEnablingPreference.isChecked());
                lowerPref.setEnabled(isEnabled || vibroEnablingPreference.isChecked());
                everyXXSecPref.setEnabled(isEnabled || vibroEnablingPreference.isChecked());
                deviceToPlayPref.setEnabled(isEnabled || vibroEnablingPreference.isChecked());
                return true;
            }
        });
        vibroEnablingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Mirrors the sound listener with the roles swapped, so the dependent options stay
                // enabled while at least one alert type is checked.
                boolean isEnabled = (boolean)newValue;
                upperPref.setEnabled(isEnabled || musicEnablingPreference.isChecked());
                lowerPref.setEnabled(isEnabled || musicEnablingPreference.isChecked());
                everyXXSecPref.setEnabled(isEnabled || musicEnablingPreference.isChecked());
                deviceToPlayPref.setEnabled(isEnabled || musicEnablingPreference.isChecked());
                return true;
            }
        });

        // Binding replaces any change listener already set on a preference, so it is only used on
        // preferences that need no other listener.
        bindPreferenceSummaryToValue(findPreference(getResources()
                .getString(R.string.deviceToPlayKey)));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext());
        // With no saved ringtone, the literal "default ringtone" is parsed as the URI passed to
        // initRingtonePreferencesSummary.
        String upperAlarms = preferences.getString
                (getResources().getString(R.string.upperHRLimitKeySound), "default ringtone");

        initRingtonePreferencesSummary(upperRingtonePreference, upperAlarms);

        upperRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is the selected ringtone URI string. Its title becomes the
                // summary, and returning true lets RingtonePreference persist the value.
                Uri newUri = Uri.parse((String) newValue);
                Ringtone ringtone = RingtoneManager.getRingtone
                        (getApplicationContext(), newUri);
                upperRingtonePreference.setSummary(ringtone.getTitle
                        (getApplicationContext()));
                return true;
            }
        });

        String lowerAlarms = preferences.getString
                (getResources().getString(R.string.lowerHRLimitKeySound), "default ringtone");

        initRingtonePreferencesSummary(lowerRingtonePreference, lowerAlarms);
        lowerRingtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Uri newUri = Uri.parse((String) newValue);
                Ringtone ringtone = RingtoneManager.getRingtone
                        (getApplicationContext(), newUri);
                lowerRingtonePreference.setSummary(ringtone.getTitle
                        (getApplicationContext()));
                return true;
            }
        });

        // Both HR limits are CustomEditTextPreference, so bindPreferenceSummaryToValue only
        // attaches the listener here and does not push their current value through it.
        bindPreferenceSummaryToValue(findPreference(getResources()
                .getString(R.string.upperHRLimitKey)));
        bindPreferenceSummaryToValue(findPreference(getResources()
                .getString(R.string.lowerHRLimitKey)));

        // Add 'advanced' preferences.
        PreferenceCategory advancedHeader = new android.preference.PreferenceCategory(this);
        advancedHeader.setTitle(R.string.pref_advanced);
        getPreferenceScreen().addPreference(advancedHeader);
        addPreferencesFromResource(R.xml.pref_advanced);

        // These advanced values get their summary from the stored string right away, and again on
        // each later change.
        bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.zeroNumberKey)));
        bindPreferenceSummaryToValue(findPreference(getResources().getString(R.string.connectTimeoutKey)));

        final CheckBoxPreference testFitPreference = (CheckBoxPreference) findPreference
                (getString(R.string.fitBleApiTestKey));
        final AlertDialog.Builder fitTestDialogBuilder;
        fitTestDialogBuilder = new AlertDialog.Builder(this);
        fitTestDialogBuilder.setTitle(R.string.fitBleTestAlertTitle)
                .setMessage(R.string.fitBleTestAlertText)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        testFitPreference.setChecked(true);
                    }
                })
                .setNegativeButton(android.R.string.no, null);

        // Turning the Fit API test on is refused at first and a confirmation dialog is shown
        // instead; its Yes button sets the box checked directly. Turning it off is allowed
        // immediately.
        testFitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean changeAllowed = true;
                if (newValue.equals(true)) {
                    changeAllowed = false;
                    testFitApiAlertDialog = fitTestDialogBuilder.show();
                    // The dialog is restyled after show() because the window it styles is
                    // available from the shown dialog.
                    Style.changeDialogStyle(getResources(), testFitApiAlertDialog.getWindow());
                }
                return changeAllowed;
            }
        });

        // Runs last in setup and overrides the title set in onCreate with an empty title plus the
        // launcher icon and a custom background.
        ActionBar actionBar = getActionBar();

        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

    }

    /**
     * Sets a ringtone preference's summary to the title that RingtoneManager gives for the stored
     * URI string.
     */
    private void initRingtonePreferencesSummary(RingtonePreference ringtonePreference, String ringtoneUri) {
        Uri uri = Uri.parse(ringtoneUri);
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        ringtonePreference.setSummary(ringtone.getTitle(getApplicationContext()));
    }

    @Override
    public void onRequestPermissionsResult
            (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            // Matches the request code used by the Bluetooth settings click. An empty result
            // array, which can happen when the request is interrupted, takes the denied branch.
            case 131313:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getApplicationContext(), DeviceScanActivity.class);
                    intent.putExtra("settings", true);
                    startActivity(intent);
                }
                else {
                    showPermissionDeniedAlert();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are rebuilt on each resume because the device name, collection size and music
        // directory can change while other activities are in front.
        updatePreferenceSummary();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A Play services error code left under "FitErrorCode" is shown once as an error dialog
        // and then removed, so the dialog does not return on the next resume.
        if (preferences.contains("FitErrorCode")) {
            int errorCode = preferences.getInt("FitErrorCode", 0);
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 0);
            errorDialog.show();
            preferences.edit().remove("FitErrorCode").apply();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the Fit test dialog when the activity leaves the foreground so it is not left
        // attached to a paused window.
        if (testFitApiAlertDialog != null) {
            testFitApiAlertDialog.dismiss();
        }
    }

    private void showPermissionDeniedAlert() {
        // Clears the static flag in BluetoothLeService before the non-cancelable alert is shown;
        // only its OK button dismisses it.
        BluetoothLeService.showLostConnectionAlert = false;
        AlertDialog.Builder connectionDialogBuilder = new AlertDialog.Builder(this);
        connectionDialogBuilder.setCancelable(false)
                .setTitle(R.string.caution)
                .setMessage(R.string.permissionIsRequired)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        permissionDeniedAlertDialog = connectionDialogBuilder.show();
        Style.changeDialogStyle(getResources(), permissionDeniedAlertDialog.getWindow());
    }

    private void updatePreferenceSummary() {
        Preference btSettings = findPreference(getString(R.string.btSettings));
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String summary = getString(R.string.deviceName) + ": " +
                sharedPreferences.getString("DEVICE_NAME", "<none>");
        if (SportGearTracker.hasAndroidWearableApp()) {
            summary += "\nWearable: " + (SportGearTracker.isUseBLEOnWearable() ?
                    getString(R.string.shared) : getString(R.string.internal));
        }
        btSettings.setSummary(summary);

        Preference musicPreference = findPreference(getString(R.string.musicPreferenceKey));
        // -1 means no collection size is stored; for example, 42 appends a new line with the
        // track-count label followed by "42", while -1 adds nothing.
        int songsCount = sharedPreferences.getInt
                ("MUSIC_COLLECTION_SIZE_KEY", -1);
        summary = getString(R.string.pref_musicZonesSummary) +
                ((songsCount > -1) ? "\n" + getString(R.string.pref_musicZoneSummary_tracksCount)
                        + " " + songsCount : "");
        musicPreference.setSummary(summary);

        Preference musicDirectoryPreference = findPreference(getString
                (R.string.musicDirectoryPreferenceKey));
        // Shows the path of the current music directory as returned by SportGearTracker.
        summary = SportGearTracker.getMusicDirectory().getPath();
        musicDirectoryPreference.setSummary(summary);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The connector is disconnected each time the activity stops, whether or not it ever
        // connected.
        if (fitConnector != null) {
            fitConnector.disconnect();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate so a pending Fit authorization survives process or
        // configuration recreation.
        outState.putBoolean("FIT_AUTH_PENDING", fitAuthInProgress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The OAuth result clears the pending flag on both the activity and the connector; the
        // connection is retried only when the user approved (RESULT_OK).
        if (requestCode == GoogleFitAccountConnector.FIT_REQUEST_OAUTH) {
            fitAuthInProgress = false;
            if (fitConnector != null) {
                fitConnector.setFitAuthInProgress(false);
                if (resultCode == RESULT_OK) {
                    fitConnector.connect();
                }
            }
        }
        else if (requestCode == REQUEST_DIRECTORY) {
            // The directory chooser reports a picked directory with result code 1
            if (resultCode == 1) {
                // The chooser puts the picked path under "selected_dir"; it is saved only if it
                // differs from the current directory.
                final String dirPath = data.getStringExtra("selected_dir");
                handleMusicDirectoryChoice(this, dirPath);
            }
        }
        // Called for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the directory chooser for any activity; that activity must route the REQUEST_DIRECTORY
     * result to handleMusicDirectoryChoice, as onActivityResult does here.
     */
    static void openMusicDirectoryChooser(Activity activity) {
        final Intent chooserIntent = new Intent(activity,
                DirectoryChooserActivity.class);

        chooserIntent.putExtra("directory_name", "");

        // The chooser starts at the current music directory's absolute path, and the empty
        // "directory_name" extra is passed as is.
        chooserIntent.putExtra("initial_directory",
                SportGearTracker.getMusicDirectory().getAbsolutePath());

        activity.startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
    }

    static void handleMusicDirectoryChoice(Context context, String dirPath) {
        Log.d(TAG, "New music directory: " + dirPath);
        // Picking the directory already in use changes nothing. A new path removes the cached
        // collection size, so the track-count line disappears from the summary until the size is
        // stored again.
        if (!SportGearTracker.getMusicDirectory().getAbsolutePath().equals(dirPath)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove("MUSIC_COLLECTION_SIZE_KEY")
                    .putString(context.getString(R.string.musicDirectoryPreferenceKey), dirPath).apply();
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Two-pane layout is used only on extra-large screens when simple preferences are off;
        // since isSimplePreferences always returns true, this returns false.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits out of screenLayout and compares them with the extra-large size
        // constant.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private static boolean isSimplePreferences(Context context) {
        // Short-circuits on the constant, so the SDK and screen-size checks are never evaluated.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * Counts calls to the summary listener for this activity instance. The weight conversion runs
     * only when the counter is above zero, so the very first call never converts.
     */
    int enterOnPref = 0;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Shared by every preference bound through bindPreferenceSummaryToValue. It runs both
            // for the initial summary push and for later user changes, and it always accepts the
            // change.
            String stringValue = value.toString();

            // Converts only when the measurement-system preference changes after the screen is
            // built, so the initial bindings never rescale the stored weight.
            if (enterOnPref > 0 && preference.getKey().equals(preference.getContext()
                    .getResources().getString(R.string.measurementSystemKey))
                    && !isInitial) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences
                        (preference.getContext());

                // Rescales the stored weight: switching to metric multiplies it by
                // CONST_POUND_TO_KG, and any other choice divides by it. A stored weight w becomes
                // w times the constant; a missing weight reads as 0 and is stored as 0.
                if (value.toString().equals
                        (preference.getContext().getString(R.string.metricKey))) {

                    sp.edit().putFloat(preference.getContext().getResources().getString(R.string.weightKey),
                            sp.getFloat(preference.getContext().getResources().getString(R.string.weightKey),0)*
                            SportGearTracker.CONST_POUND_TO_KG).apply();
                } else {
                    sp.edit().putFloat(preference.getContext().getResources().getString(R.string.weightKey),
                            sp.getFloat(preference.getContext().getResources().getString(R.string.weightKey),0)/
                            SportGearTracker.CONST_POUND_TO_KG).apply();

                }
            }
            // Incremented after the check, so the increment from the first call only takes effect
            // on later calls.
            enterOnPref++;

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // For list preferences the summary is the visible label, not the raw value; an
                // unknown value gives index -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (preference instanceof DatePreference) {
            // A DatePreference is pushed through the listener with its own toString() as the
            // value, so its summary shows that text.
            sBindPreferenceSummaryToValueListener.onPreferenceChange
                    (preference, preference.toString());
        }
        else if (!(preference instanceof CustomEditTextPreference)) {
            // Other preferences except CustomEditTextPreference are pushed with their stored
            // string value, using "" when none is stored.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                                            PreferenceManager
                                            .getDefaultSharedPreferences(preference.getContext())
                                            .getString(preference.getKey(), ""));
        }

    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Used only in the two-pane layout. It inflates just the general XML and opens the scan
         * screen on the Bluetooth click without the location-permission check that the single-list
         * screen makes.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            Preference btSettings = getPreferenceScreen().findPreference(getResources().
                    getString(R.string.btSettings));
            btSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent
                            (getActivity().getApplicationContext(), DeviceScanActivity.class);
                    intent.putExtra("settings", true);
                    getActivity().startActivity(intent);
                    return false;
                }
            });
        }
    }

    @Override
    public ViewGroup getRootView() {
        // No root view is provided, so swapFont passes null to Application.swapFont along with the
        // action bar.
        return null;
    }

    @Override
    public void swapFont() {
        ((Application)getApplication()).swapFont(getRootView(), getActionBar());
    }

}
