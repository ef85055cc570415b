/*
 * Tracks heart rate through a training session and estimates the energy burned from it. It also
 * adds up the time spent in each heart-rate zone and in 5-bpm buckets. The constructor reads the
 * user's age, weight and gender, or fallback values, plus the heart-rate zone configuration;
 * calculate(long, Integer) then adds one interval per sample, using the gap since the previous
 * sample. setStateHolder restores the totals of a saved session so that later samples continue
 * them, and the getters report the current, average, maximum, calorie and per-zone results.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators;

import android.content.Context;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.chartbuilder.util.GradientConfig;

import java.util.HashMap;

public class CaloriesCalculator extends ParametersProvider {


    private static final String TAG = CaloriesCalculator.class.getSimpleName();

    private int age;
    private float weight;
    private boolean isMale;

    /**
     * Running energy estimate in kilocalories, kept as a float so that small per-sample amounts
     * are not lost.
     */
    private float calories;

    private long zoneTime[];
    private float zoneFloat[];

    private int maxHearRate;
    private long heartRateSum; // to calculate average value
    private long heartRateValuesCounter;
    private int averageHeartRate;

    private long startTime;
    private long lastUpdateTime;
    private int lastHeartRate;

    public CaloriesCalculator() {
        // A positive result selects fixed values of 30 years, 80 and male instead of the stored
        // profile.
        if(SportGearTracker.isUserSettingsCorrect() > 0){
            age = 30;
            weight = 80;
            isMale = true;
        } else {
            age = SportGearTracker.getUserAge();
            weight = SportGearTracker.getUserWeight();
            isMale = SportGearTracker.isMale();
        }

        Context context = SportGearTracker.getContext();
        gradientConfig = GradientConfigProvider.getGradientConfig(context, TrainingType.HeartRate);
        // One time slot per configured zone; zoneFloat has the same length and is refilled by
        // getZoneFloat.
        zoneTime = new long[gradientConfig.zoneList.size()];
        zoneFloat = new float[zoneTime.length];
    }

    @Override
    public TrainingType getType() {
        return TrainingType.HeartRate;
    }

    @Override
    public String getFileNameAddition() {
        StringBuilder res = new StringBuilder();
        // Example: 123.7 kcal gives "#calories=123".
        res.append("#calories=").append((int) getSecondaryValue());
        return res.toString();
    }

    @Override
    public void logUserData(Context context) {
        Log.d(TAG, "logUserData");
        Logger.writeLog(context.getApplicationContext(), ";Age: " + age, Logger.TYPE_CURRENT_TR);
        Logger.writeLog(context.getApplicationContext(), ";Weight: " + weight, Logger.TYPE_CURRENT_TR);
        String gender = SportGearTracker.getUserGender();
        Logger.writeLog(context.getApplicationContext(), ";Gender: " + gender, Logger.TYPE_CURRENT_TR);
    }

    @Override
    public void setStateHolder(ParametersProvider.StateHolder stateHolder0) {
        // Only Logger.ParametersProviderStateHolder is accepted; any other StateHolder throws
        // ClassCastException.
        Logger.ParametersProviderStateHolder stateHolder = (Logger.ParametersProviderStateHolder) stateHolder0;
        setStartTime(stateHolder.getStartTime());
        setLastUpdateTime(stateHolder.getEndTime());
        setMaxHearRate(stateHolder.getMaxHeartRate());
        setHeartRateSum(stateHolder.getHeartRateSum());
        setHeartRateValuesCounter(stateHolder.getHeartRateValuesCounter());
        // Recomputed from the restored sum and count, and 0 when no samples were saved.
        averageHeartRate = heartRateValuesCounter == 0 ? 0 : (int) (heartRateSum / heartRateValuesCounter);

        HashMap<Integer, Long> intervalToTime = stateHolder.intervalToTime;
        if (intervalToTime == null) { // calculate by zones - old way
            zoneTime = stateHolder.getZoneTime();
        } else { // recalculate this properties (zoneTime) from new intervalToTime
            this.intervalToTime = intervalToTime;
            zoneTime = new long[gradientConfig.getZoneCount()];

            for (Integer interval : intervalToTime.keySet()) {
                // Each bucket's time goes to the zone that contains the bucket's heart rate.
                zoneTime[getZoneNumber(interval)] += intervalToTime.get(interval);
            }
        }
        // Resized to match zoneTime, which may have changed length.
        zoneFloat = new float[zoneTime.length];

        setCalories(stateHolder.getSecondaryValue());
    }

    @Override
    public int calculate(long timestamp, Object... value) {
        // The first argument must be an Integer, or the cast throws ClassCastException.
        return calculate(timestamp, (Integer) value[0]);
    }

    /**
     * The first call only records the session start; each later call credits the gap since the
     * previous sample, and the return value is the running total truncated to whole kilocalories.
     */
    public int calculate(long timestamp, Integer heartRate) {
        if (lastUpdateTime != 0) {
            long deltaTime = timestamp - lastUpdateTime;
            if (deltaTime < 10_000) { // else - time to large (more then 10 sec.), ignore such values
                float calories = 0f;

                if (isMale) {
                    // The bracket is divided by 4.184 to convert kilojoules to kilocalories and
                    // multiplied by the gap in minutes; with millisecond timestamps, a male at 150
                    // bpm, weight 80 and age 30 gives 61.49 / 4.184 ≈ 14.70 per minute, so 1000 ms
                    // adds about 0.245.
                    calories += (-55.0969f + (0.6309f * heartRate) + (0.1988f * weight) + (0.2017f * age)) / 4.184f *  (deltaTime / 60000f);
                } else {
                    calories += (-20.4022f + (0.4472f * heartRate) - (0.1263f * weight) + (0.074f * age)) / 4.184f *  (deltaTime / 60000f);
                }

                // At low heart rates the formula goes negative, so such intervals add nothing.
                this.calories += calories > 0 ? calories : 0;

                if (heartRate > maxHearRate) {
                    maxHearRate = heartRate;
                }

                heartRateValuesCounter++;
                heartRateSum = heartRateSum + heartRate;
                // Integer division, so the average is truncated.
                averageHeartRate = (int) (heartRateSum / heartRateValuesCounter);

                if (lastUpdateTime != 0) { //осуществляем привязку времени к каждой из зон
                    int zoneNumber = getZoneNumber(heartRate);

                    // Also records the gap in the 5-bpm bucket map that getFooter writes out.
                    mapValue(heartRate, deltaTime);

                    // A heart rate above the configured zones grows the array, keeping the
                    // existing times, and replaces zoneFloat to match.
                    if (zoneTime.length - 1 < zoneNumber) {
                        long[] newZoneTime = new long[zoneNumber + 1];
                        System.arraycopy(zoneTime, 0, newZoneTime, 0, zoneTime.length);
                        zoneTime = newZoneTime;
                        zoneFloat = new float[zoneTime.length];
                    }
                    zoneTime[zoneNumber] += deltaTime;
                }
            }
        } else {
            startTime = timestamp;
        }
        // Updated even when the gap was too large, so the next sample measures from here.
        lastUpdateTime = timestamp;
        lastHeartRate = heartRate;

        return (int) calories;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public boolean isMale() {
        return isMale;
    }

    public void setMale(boolean male) {
        isMale = male;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }


    @Override
    public float getSecondaryValue() {
        return (int) calories;
    }


    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public float getPrimaryMax() {
        return maxHearRate;
    }

    public void setMaxHearRate(int maxHearRate) {
        this.maxHearRate = maxHearRate;
    }

    public void setHeartRateSum(long heartRateSum) {
        this.heartRateSum = heartRateSum;
    }

    public void setHeartRateValuesCounter(long heartRateValuesCounter) {
        this.heartRateValuesCounter = heartRateValuesCounter;
    }

    @Override
    public float getPrimaryAverage() {
        return averageHeartRate;
    }

    @Override
    public boolean hasSecondaryValue() {
        return true;
    }

    @Override
    public int getZoneCount() {
        return zoneTime.length;
    }

    @Override
    public int getZoneNumber(float heartRate) {
        return gradientConfig.getZoneNumber(heartRate);
    }

    @Override
    public float[] getZoneFloat() {
        if (zoneFloat == null) {
            return new float[0];
        }
        for (int i = 0; i < zoneFloat.length; i++) {
            // Share of the session spent in each zone: 60000 of a 300000 span gives 0.2; when both
            // times are equal the divisor is 0 and float division yields NaN or Infinity.
            zoneFloat[i] = (float) getZone(i) / (lastUpdateTime - startTime);
        }
        return zoneFloat;
    }

    @Override
    public long getZone(int zoneNumber) {
        return this.zoneTime[zoneNumber];
    }

    @Override
    public boolean hasEnoughData() {
        // A session counts as valid once at least 1 kcal has been estimated.
        return calories >= 1;
    }

    @Override
    public GradientConfig getGradientConfig() {
        return gradientConfig;
    }

    @Override
    public int getGraphMaxValue() {
        return gradientConfig.maxValue;
    }

    @Override
    public float getPrimaryValue() {
        return lastHeartRate;
    }

    @Override
    public long getDuration() {
        // 0 until both timestamps are set.
        return (startTime <= 0) || (lastUpdateTime <= 0) ? 0 : (lastUpdateTime - startTime);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }
}
