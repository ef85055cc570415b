/*
 * Common base for per-session metric calculators. Each subclass takes raw samples through
 * calculate(long, Object...) and reports a current, average and maximum primary value, start and
 * last update times, and optional zone and secondary figures. Two static factories pick a
 * subclass, one from the GATT characteristics a device offers and one from a TrainingType, and
 * compareTo orders providers by TrainingType priority, highest first. The intervalToTime map,
 * filled by mapValue, holds time per 5-unit bucket and is written out as JSON by getFooter;
 * gradientConfig is set by subclasses that use zones.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.chartbuilder.util.GradientConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class ParametersProvider implements Serializable, Comparable<ParametersProvider> {
    public static final String INTERVAL_TO_TIME_JSON_NAME = "intervalToTimeJson";
    public static final String TAG = ParametersProvider.class.getSimpleName();

    @Nullable
    public static ParametersProvider createParametersProvider(List<UUID> fitnessCharacteristics) {
        // Heart rate is checked first, so a device offering both characteristics gets a
        // CaloriesCalculator; null is returned when neither is present.
        if (fitnessCharacteristics.contains(SampleGattAttributes.HEART_RATE_MEASUREMENT)) {
            return new CaloriesCalculator();
        } else if (fitnessCharacteristics.contains(SampleGattAttributes.CRC_SERVICE)) {
            return new CadenceCalculator();
        }
        return null;
    }

    public abstract TrainingType getType();

    public abstract int calculate(long timestamp, Object... value);

    public abstract void logUserData(Context context);

    public abstract void setStateHolder(StateHolder stateHolder);

    public long getDuration() {
        long startTime = getStartTime();
        // 0 while no start time is set.
        return startTime > 0 ? getLastUpdateTime() - startTime : 0;
    }

    public abstract long getLastUpdateTime();


    // Fields for output values - instantaneous values
    public abstract float getPrimaryValue();

    public abstract float getPrimaryMax();

    public abstract long getStartTime();

    public abstract float getPrimaryAverage();

    protected GradientConfig gradientConfig;

    public boolean hasSecondaryValue() {
        return false;
    }


    public abstract int getGraphMaxValue();

    public String getFileNameAddition() {
        return "";
    }

    public float getSecondaryValue() {
        return 0;
    }

    public interface StateHolder {
        long getStartTime();

        long getEndTime();
    }

    /**
     * Get how much time take place in each zone
     *
     * @return array of values per zone, 0 index mean lowest zone
     */
    public abstract float[] getZoneFloat();

    /**
     * Check if we have enough data for valid training record
     *
     * @return true if we have enough data
     */
    public abstract boolean hasEnoughData();

    /**
     * Keys are multiples of 5 and values are summed time gaps.
     */
    protected Map<Integer, Long> intervalToTime = new HashMap<>();

    protected void mapValue(float heartRate, long deltaTime) {
        // Rounds to the nearest multiple of 5: 147 gives 29.4, rounded to 29, so 145; 148 gives
        // 29.6, rounded to 30, so 150.
        int rounded = Math.round(heartRate / 5) * 5;

        Long value = intervalToTime.get(rounded);
        if (value != null) {
            deltaTime += value;
        }

        // A new bucket starts with this gap; an existing one gets the gap added to its total.
        intervalToTime.put(rounded, deltaTime);
    }

    public String getFooter() {
        Gson gson = new Gson();
        String json = gson.toJson(intervalToTime);

        // Example: ";intervalToTimeJson;{"145":3000}", because Gson writes map keys as strings.
        return ";" + ParametersProvider.INTERVAL_TO_TIME_JSON_NAME + ";" + json;
    }

    public Map<Integer, Long> getIntervalToTime() {
        // Returns the field itself, so changes made through it change this provider's data.
        return intervalToTime;
    }

    public GradientConfig getGradientConfig() {
        return gradientConfig;
    }

    /**
     * @return count of zone of this params
     */
    public int getZoneCount() {
        // Providers without zones keep 0, which makes hasZones false and getZoneSum 0.
        return 0;
    }

    public boolean hasZones() {
        return getZoneCount() > 0;
    }

    public int getZoneNumber(float value) {
        return 0;
    }

    /**
     * @return the number of current zone of this params
     */
    public int getZoneNumber() {
        return getZoneNumber(getPrimaryValue());
    }

    public long getZone(int zoneNumber) {
        return 0;
    }

    public long getZoneSum() {
        long sum = 0;
        for (int i = 0; i < getZoneCount(); i++) {
            long zone = getZone(i);
            sum += zone;
        }
        return sum;
    }

    @Override
    public int compareTo(@NonNull ParametersProvider another) {
        int left = TrainingType.getPriority(this.getType());
        int right = TrainingType.getPriority(another.getType());
        // A higher priority sorts first in ascending order.
        return left > right ? -1 :
                left == right ? 0 : 1;
    }

    public static ParametersProvider getParametersProvider(TrainingType trainingType) {
        ParametersProvider parametersProvider;
        // Every TrainingType, HeartRate or not, yields a CaloriesCalculator.
        switch (trainingType) {
            case HeartRate:
                parametersProvider = new CaloriesCalculator();
                break;
            default:
                parametersProvider = new CaloriesCalculator();
                break;
        }
        return parametersProvider;
    }
}
