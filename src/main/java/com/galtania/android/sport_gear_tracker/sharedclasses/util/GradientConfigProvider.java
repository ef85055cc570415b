/*
 * Builds the chart gradient for a training type: a value range plus a list of colored zones. Heart
 * rate takes its preset number from default shared preferences and its range from the user's
 * heart-rate settings. Its zones come from built-in string-array presets, a preset with its first
 * two bounds recomputed from the range, or a custom zone list stored as JSON. Location uses a
 * fixed range of 0 to 50 with a single zone. The two-argument entry point resolves the preset,
 * builds the config, and rebuilds it with preset 0 when the zone list comes out empty.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.chartbuilder.gui.Zone;
import com.galtania.chartbuilder.util.GradientConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GradientConfigProvider {

    public static GradientConfig getGradientConfig(Context context, TrainingType trainingType) {
        int presetNumber = getPresetNumber(context, trainingType);
        GradientConfig config = getGradientConfig(context, presetNumber, trainingType);

        // Types other than HeartRate and Location get no zone list, so for them the retry with
        // preset 0 also leaves zoneList null.
        if (config.zoneList == null || config.zoneList.isEmpty()) {
            config = getGradientConfig(context, 0, trainingType);
        }

        return config;
    }

    /**
     * Location always uses preset 0; every other type reads the stored heart-rate preset.
     */
    public static int getPresetNumber(Context context, TrainingType trainingType) {
        switch (trainingType) {
            case Location:
                return 0;
            default:
                return getHeartRatePresetNumber(context);
        }
    }

    public static int getHeartRatePresetNumber(Context context) {
        String presetKey = context.getString(R.string.heartRatePresetNumberKey);
        // Falls back to preset 0 when the key has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(presetKey, 0);
    }

    public static GradientConfig getGradientConfig(Context context, int presetNumber, TrainingType trainingType) {
        GradientConfig config = new GradientConfig();

        switch (trainingType) {
            case HeartRate:
                config.minValue = SportGearTracker.getMinHeartRate();

                // Zone percentages are fractions of maxValue, so the choice here scales every
                // heart-rate zone, including those recomputed in calculateKarvonen.
                if(SportGearTracker.isUserSettingsCorrect() > 0) {
                    config.maxValue = SportGearTracker.getMaxHeartRate(30, true);
                } else {
                    config.maxValue = SportGearTracker.getMaxHeartRate();
                }

                config.zoneList = getHeartRateZoneList(context, presetNumber, config);
                break;
            case Location:
                config.minValue = 0;
                config.maxValue = 50;
                config.zoneList = getLocationZoneList(context, presetNumber, config);
                break;
        }

        return config;
    }

    /**
     * Ignores the preset and the config: every call returns one green zone at 0.5.
     */
    private static List<Zone> getLocationZoneList(Context context, int presetNumber, GradientConfig config) {
        List<Zone> zoneList = new ArrayList<>();
        zoneList.add(new Zone(0.5f, context.getResources().getColor(R.color.green)));
        return zoneList;
    }

    private static List<Zone> getHeartRateZoneList(Context context, int presetNumber, GradientConfig config) {
        List<Zone> zoneList = null;
        String[] zonePreset = null;
        String[] zoneNames = null;

        // Unknown preset numbers use preset 0. Presets 0 and 1, and a custom preset that falls
        // back to preset 0, are converted after the switch, because zoneList is still null or
        // empty at that point.
        switch (presetNumber) {
            case 0:
            default:
                zonePreset = context.getResources().getStringArray(R.array.heartRateZonesPreset0);
                zoneNames = context.getResources().getStringArray(R.array.heartRateZonesNamesPreset0);
                break;
            case 1:
                zonePreset = context.getResources().getStringArray(R.array.heartRateZonesPreset1);
                zoneNames = context.getResources().getStringArray(R.array.heartRateZonesNamesPreset1);
                break;
            case 2:
                zonePreset = context.getResources().getStringArray(R.array.heartRateZonesPreset2);
                zoneNames = context.getResources().getStringArray(R.array.heartRateZonesNamesPreset2);
                // Converted inside the case so that calculateKarvonen can overwrite the first two
                // bounds. This preset must have at least two entries, or get(1) throws.
                zoneList = convertPresetToZoneList(zonePreset, zoneNames);
                calculateKarvonen(config, zoneList);
                break;

            case 3:
                String customZonePresetKey = context.getString(R.string.heartRateCustomZonePresetKey);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The config is marked custom even when the stored list is missing or unreadable
                // and preset 0 is used instead.
                config.isCustom = true;

                if (preferences.contains(customZonePresetKey)) {

                    try {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Zone>>() {
                        }.getType();
                        // A parse failure is printed and swallowed, leaving zoneList null. A blank
                        // or empty result also falls through to preset 0 below.
                        zoneList = gson.fromJson(preferences.getString(customZonePresetKey, ""), listType);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (zoneList == null || zoneList.isEmpty()) {
                    zonePreset = context.getResources().getStringArray(R.array.heartRateZonesPreset0);
                    zoneNames = context.getResources().getStringArray(R.array.heartRateZonesNamesPreset0);
                }
                break;
        }

        if (zoneList == null || zoneList.isEmpty()) {
            zoneList = convertPresetToZoneList(zonePreset, zoneNames);
        }

        return zoneList;
    }

    /**
     * Each bound is min + (max - min) * k, expressed as a fraction of max. For example, with min
     * 60 and max 190, zone 1 is 125/190 ≈ 0.658 and zone 2 is 170.5/190 ≈ 0.897. A maxValue of 0
     * gives non-finite floats rather than an exception.
     */
    public static void calculateKarvonen(GradientConfig config, List<Zone> zoneList) {
        float zone1Percent = (config.minValue + (config.maxValue - config.minValue) * 0.5f) / config.maxValue;
        float zone2Percent = (config.minValue + (config.maxValue - config.minValue) * 0.85f) / config.maxValue;

        zoneList.get(0).setPercent(zone1Percent);
        zoneList.get(1).setPercent(zone2Percent);
    }

    /**
     * Each preset entry has the form "percent;color", for example "0.6;#FF0000" becomes Zone(0.6f,
     * red, name). zoneNames must be at least as long as zonePreset, and a malformed entry throws.
     */
    private static List<Zone> convertPresetToZoneList(String[] zonePreset, String[] zoneNames) {
        List<Zone> zoneList;

        if (zonePreset == null) {
            zoneList = new ArrayList<>(0);
        } else {

            zoneList = new ArrayList<>(zonePreset.length);

            for (int i = 0; i < zonePreset.length; i++) {
                String zoneString = zonePreset[i];
                String name = zoneNames[i];
                String[] zoneSplit = zoneString.split(";");
                zoneList.add(new Zone(Float.parseFloat(zoneSplit[0]), Color.parseColor(zoneSplit[1]), name));
            }
        }

        return zoneList;
    }
}
