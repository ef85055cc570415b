package com.galtania.android.sport_gear_tracker.gui.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;

/**
 * Music settings: music on, the music folder, frequent song change and the device to play on.
 * Opened when music is turned on, from the main screen and from the settings.
 */
public class MusicActivity extends PreferenceActivity {

    private Preference musicDirectoryPreference;
    private CustomListPreference deviceToPlayPreference;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_music_activity);

        // Once this screen has been seen, turning music on in the settings no longer opens it.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(SettingsActivity.OPEN_MUSIC_ACTIVITY_ON_SWITCH_KEY, false)
                .apply();

        musicDirectoryPreference = findPreference(getString(R.string.musicDirectoryPreferenceKey));
        musicDirectoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsActivity.openMusicDirectoryChooser(MusicActivity.this);
                return true;
            }
        });

        deviceToPlayPreference = (CustomListPreference) findPreference(getString(R.string.deviceToPlayKey));
        // CustomListPreference reports itself as the new value; its value is stored by then.
        deviceToPlayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updateSummaries();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a directory picked in the chooser shows on return.
        updateSummaries();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent once when the screen closes rather than on each change, so listeners re-read the
        // music settings a single time.
        sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
    }

    private void updateSummaries() {
        musicDirectoryPreference.setSummary(SportGearTracker.getMusicDirectory().getPath());
        // A stored value that is not among the entries gives a negative index and leaves the
        // summary empty.
        int deviceIndex = deviceToPlayPreference.findIndexOfValue(SportGearTracker.getDeviceToPlay());
        deviceToPlayPreference.setSummary(deviceIndex >= 0 ? deviceToPlayPreference.getEntries()[deviceIndex] : null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The directory chooser reports a picked directory with result code 1.
        if (requestCode == SettingsActivity.REQUEST_DIRECTORY && resultCode == 1) {
            SettingsActivity.handleMusicDirectoryChoice(this, data.getStringExtra("selected_dir"));
        }
        // Called for every result, so other request codes still reach the base handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
