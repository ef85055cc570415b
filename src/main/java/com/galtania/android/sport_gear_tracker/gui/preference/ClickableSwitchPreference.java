/*
 * Switch preference whose row click opens MusicActivity and whose switch, set up on each
 * onBindView, shows and updates the stored music setting. A stored flag makes the first switch
 * toggle also open MusicActivity; later toggles only change the checked state.
 */
package com.galtania.android.sport_gear_tracker.gui.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galtania.android.sport_gear_tracker.R;

public class ClickableSwitchPreference extends SwitchPreference {
    /**
     * Mirrors the stored flag; it is reloaded from preferences on each bind and cleared by the
     * first toggle.
     */
    private boolean openMusicActivityOnSwitch;

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Tapping the row itself opens the music screen.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMusicActivity();
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The flag is re-read on every bind; once a toggle has opened the music screen it is
        // stored as false.
        openMusicActivityOnSwitch = preferences.getBoolean("OPEN_MUSIC_ACTIVITY_ON_SWITCH_KEY", true);

        Switch aSwitch = (Switch)view.findViewById(R.id.pref_switch);
        if (aSwitch != null) {
            // The displayed state is read from the stored music setting, which defaults to off
            // when absent.
            aSwitch.setChecked(preferences.getBoolean(getContext().getString(R.string.musicPreferenceKey), false));
            aSwitch.setTextOn("I");
            aSwitch.setTextOff("0");
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked persists the new state through SwitchPreference before any
                    // navigation happens.
                    setChecked(isChecked);
                    // Only the first toggle opens the music screen; the flag is cleared and
                    // stored so later toggles just store the value.
                    if(openMusicActivityOnSwitch) {
                        openMusicActivityOnSwitch = false;
                        preferences.edit().putBoolean(SettingsActivity.OPEN_MUSIC_ACTIVITY_ON_SWITCH_KEY, false).apply();
                        startMusicActivity();
                    }
                }
            });
        }
    }

    /**
     * Starts the activity from the preference's context; both the row click and the first toggle
     * use this.
     */
    private void startMusicActivity() {
        getContext().startActivity(new Intent(getContext(), MusicActivity.class));
    }

    public ClickableSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClickableSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
