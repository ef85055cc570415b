/*
 * Reads the stored heart-rate preset number, checks the matching radio button and draws that
 * preset's zones once the view is laid out. Picking another button stores the new number,
 * broadcasts a preferences update and redraws. Dragging a zone boundary edits gradientConfig in
 * place and refreshes the bpm line; on release the whole zone list is saved as JSON under the
 * custom preset key and the custom button is checked. gradientConfig is the shared state:
 * showZones replaces it and the drag listener mutates it.
 */
package com.galtania.android.sport_gear_tracker.gui.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.UIParentActivity;
import com.galtania.android.sport_gear_tracker.gui.views.ZoneSelectView;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.chartbuilder.gui.Zone;
import com.galtania.chartbuilder.util.GradientConfig;
import com.google.gson.Gson;

import java.util.List;

/**
 * Heart-rate zones: chooses the zone preset, and saves zones dragged on the ZoneSelectView as the
 * custom preset, in the form GradientConfigProvider reads.
 */
public class ZoneActivity extends UIParentActivity {
    /**
     * The preset number GradientConfigProvider reads the custom zones for.
     */
    private static final int CUSTOM_PRESET_NUMBER = 3;

    private RadioGroup presetGroup;
    private ZoneSelectView zoneSelectView;
    private TextView zoneValuesView;
    /**
     * Mirrors both the stored preset number and the index of the checked radio button.
     */
    private int presetNumber;
    /**
     * Null until the posted showZones runs; the drag listener changes its zones directly, and
     * those edits are what saveCustomZones stores.
     */
    private GradientConfig gradientConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zone_activity);

        presetGroup = (RadioGroup) findViewById(R.id.zonePresetGroup);
        zoneSelectView = (ZoneSelectView) findViewById(R.id.zoneSelectView);
        zoneValuesView = (TextView) findViewById(R.id.zoneValues);

        // The radio buttons stand in the order of the preset numbers.
        presetNumber = GradientConfigProvider.getHeartRatePresetNumber(this);
        presetGroup.check(presetGroup.getChildAt(presetNumber).getId());
        // The view makes its gradient only once it has a width, so the zones are set after layout.
        zoneSelectView.post(new Runnable() {
            @Override
            public void run() {
                showZones();
            }
        });

        presetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The child index is the preset number, e.g. the third button gives 2.
                int checkedPreset = group.indexOfChild(group.findViewById(checkedId));
                // Equal when the check comes from saveCustomZones, which has already set
                // presetNumber; then nothing is stored or redrawn, so the zones just saved are not
                // reloaded.
                if (checkedPreset != presetNumber) {
                    presetNumber = checkedPreset;
                    PreferenceManager.getDefaultSharedPreferences(ZoneActivity.this).edit()
                            .putInt(getString(R.string.heartRatePresetNumberKey), presetNumber)
                            .apply();
                    sendPreferencesUpdate();
                    showZones();
                }
            }
        });

        zoneSelectView.setTouchEnabled(true);
        zoneSelectView.setOnZoneChangeListener(new ZoneSelectView.OnZoneChangeListener() {
            @Override
            public void onZoneChanged(int index, float position) {
                // The position is a fraction of maxValue, not a whole percent: 0.7 with a maxValue
                // of 190 shows as 133 bpm.
                gradientConfig.zoneList.get(index).setPercent(position);
                showZoneValues();
            }

            @Override
            public void onTouchUp() {
                // Saving on release gives one preferences write and one broadcast per drag instead
                // of one per move.
                saveCustomZones();
            }
        });
    }

    private void showZones() {
        gradientConfig = GradientConfigProvider.getGradientConfig(this, presetNumber, TrainingType.HeartRate);
        zoneSelectView.setGradientConfig(gradientConfig);
        showZoneValues();
    }

    /**
     * The upper bound of each zone in beats per minute.
     */
    private void showZoneValues() {
        StringBuilder zoneValues = new StringBuilder();
        for (Zone zone : gradientConfig.zoneList) {
            // Rounded to whole beats, e.g. 0.85 × 190 = 161.5 gives 162.
            zoneValues.append(Math.round(zone.getPercent() * gradientConfig.maxValue)).append(' ');
        }
        zoneValuesView.setText(zoneValues.append(getString(R.string.bpm)));
    }

    /**
     * The zones as they are now, whichever preset they came from, become the custom preset.
     */
    private void saveCustomZones() {
        List<Zone> zoneList = gradientConfig.zoneList;
        // Set before check() below, so the change listener sees the same number and skips its own
        // save and redraw.
        presetNumber = CUSTOM_PRESET_NUMBER;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(getString(R.string.heartRatePresetNumberKey), presetNumber)
                .putString(getString(R.string.heartRateCustomZonePresetKey), new Gson().toJson(zoneList))
                .apply();
        presetGroup.check(presetGroup.getChildAt(presetNumber).getId());
        // Lets listeners re-read the preset number and the custom zones just written.
        sendPreferencesUpdate();
    }

    private void sendPreferencesUpdate() {
        sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
    }

    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) zoneSelectView.getRootView();
    }
}
