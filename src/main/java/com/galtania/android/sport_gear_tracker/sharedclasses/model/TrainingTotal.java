/*
 * Sums the trainings of one period into a single TrainingData with total time, secondary value and
 * time per zone, plus a display title. The period is the first training of the full list, the
 * current week or the current month. The constructor pulls the trainings from the shared
 * TrainingCollection and passes each one to update. The first training seen fixes the zone
 * configuration, and sumZones then adds every training into the inherited zoneTime, time and
 * secondaryValue fields. All the work happens during construction; afterwards the object only
 * serves getters.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import android.content.Context;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.chartbuilder.util.GradientConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TrainingTotal extends TrainingData {
    /**
     * Values accepted as historyType by the constructor; any other value leaves the total empty
     * and the title null.
     */
    private static final int TYPE_DAY = 0;
    private static final int TYPE_WEEK = 1;
    private static final int TYPE_MONTH = 2;
    /**
     * Log version and type of the first training added; later trainings are checked against them
     * before their zones are summed.
     */
    private int startLogVersion;
    /**
     * Set from the user's settings only when the first training has log version 4 or higher,
     * otherwise it stays 0.
     */
    private int zonePresetNumber;
    protected GradientConfig gradientConfig;
    private TrainingType startTrainingType;
    String title;
    private int type;

    @Override
    public String getTitle() {
        // Title is null when no training collection exists or the history type is unknown, so an
        // empty string is returned instead.
        return title == null ? "" : title;
    }

    private void update(List<TrainingData> trainings) {
        if (trainings != null) {
            for (TrainingData training : trainings) {
                update(training);
            }
        }
    }

    private void update(TrainingData trainingData) {
        // The first training decides the zone layout. Logs before version 4 use heart-rate preset
        // 0, newer ones use the user's current preset for their own type, and zoneTime is sized to
        // that layout's zone count.
        if (gradientConfig == null) {
            startLogVersion = trainingData.logVersion;
            if (startLogVersion < 4) {
                gradientConfig = GradientConfigProvider.getGradientConfig(SportGearTracker.getContext(), 0, TrainingType.HeartRate);
            } else {
                zonePresetNumber = GradientConfigProvider.getHeartRatePresetNumber(SportGearTracker.getContext());
                gradientConfig = GradientConfigProvider.getGradientConfig(SportGearTracker.getContext(), zonePresetNumber, trainingData.getType());
            }
            startTrainingType = trainingData.getType();
            zoneTime = new long[gradientConfig.getZoneCount()];
        }
        // Older logs are not mixed into zones started from a new log with a non-default preset
        if (startTrainingType == trainingData.getType() && !(startLogVersion == 4 && trainingData.logVersion < 4 && zonePresetNumber != 0)) {
            sumZones(trainingData);
        }
        // Time and secondary value are added for every training, even when its zones were skipped
        // by the type or version check above.
        time += trainingData.getTime();
        secondaryValue += trainingData.getSecondaryValue();
    }

    private void sumZones(TrainingData trainingData) {
        // Version 4 logs carry raw interval-to-time counts. Each interval is mapped to a zone by
        // the shared config, and intervals mapping to a negative zone are dropped.
        if (trainingData.logVersion == 4) {
            HashMap<Integer, Long> intervals = trainingData.getIntervalToTime();
            if (intervals != null) {
                for (Integer interval : intervals.keySet()) {
                    int zone = gradientConfig.getZoneNumber(interval);
                    if (zone >= 0) {
                        zoneTime[zone] += intervals.get(interval);
                    }
                }
            }
        } else {
            // Older logs carry ready zone times, added index by index. When the counts differ the
            // array grows to the larger one: 5 stored zones and a 7-zone training give 7 slots,
            // the first 5 copied, then all 7 values added.
            if (zoneTime == null) {
                zoneTime = trainingData.getZoneTime();
            } else {
                int oldSize = getZoneCount();
                int newSize = trainingData.getZoneCount();
                if (newSize != oldSize) {
                    long[] temp = new long[Math.max(newSize, oldSize)];
                    System.arraycopy(zoneTime, 0, temp, 0, oldSize);
                    zoneTime = temp;
                }
                for (int i = 0; i < newSize; i++) {
                    zoneTime[i] += trainingData.getZone(i);
                }
            }
        }
    }

    @Override
    public GradientConfig getGradientConfig() {
        // Until a training has been added no config is set, so the superclass one is used.
        return gradientConfig != null ? gradientConfig : super.getGradientConfig();
    }

    public TrainingTotal(Context context, int historyType) {
        type = historyType;
        TrainingCollection trainings = SportGearTracker.getTrainingCollection();
        if (trainings != null) {
            List<TrainingData> temp;
            // Only date fields are read below, so the time of day is cleared; the English locale
            // sets the week rules behind WEEK_OF_YEAR.
            Calendar today = Calendar.getInstance(Locale.ENGLISH);
            today.clear(Calendar.HOUR_OF_DAY);
            today.clear(Calendar.MINUTE);
            today.clear(Calendar.SECOND);
            today.clear(Calendar.MILLISECOND);
            switch (historyType) {
                case TYPE_DAY: {
                    temp = trainings.getAllTrainingsList();
                    if (temp != null && !temp.isEmpty()) {
                        // The first element of the full list is treated as the last training, and
                        // its start time is appended as day and short month.
                        TrainingData trainingData = temp.get(0);
                        update(trainingData);

                        title = context.getString(R.string.lastTraining) + " " + new SimpleDateFormat("dd MMM").format(trainingData.getStartTime());
                    } else {
                        title = context.getString(R.string.lastTraining);
                    }
                }
                break;
                case TYPE_WEEK: {
                    temp = trainings.getTrainingList(new CalendarWeek(today.get(Calendar.YEAR), today.get(Calendar.WEEK_OF_YEAR)));
                    update(temp);
                    // The week number in the title is the one of the English calendar used for the
                    // lookup.
                    title = context.getString(R.string.week) + " " + today.get(Calendar.WEEK_OF_YEAR);
                    if (temp != null && temp.size() > 0) {
                        int trainingsCount = temp.size();
                        String workoutText;
                        // Chooses one of three word forms by count: ending in 1 except 11 gives
                        // workout, ending in 2 to 4 except 12 to 14 gives workouts234, anything
                        // else workouts. For example, 21 gives workout, 23 gives workouts234, and
                        // 12 and 25 give workouts.
                        if (trainingsCount % 10 == 1 && trainingsCount != 11)
                            workoutText = context.getString(R.string.workout);
                        else if (((trainingsCount % 10 == 2) && (trainingsCount != 12)) || ((trainingsCount % 10 == 3) && (trainingsCount != 13)) || ((trainingsCount % 10 == 4) && (trainingsCount != 14)))
                            workoutText = context.getString(R.string.workouts234);
                        else
                            workoutText = context.getString(R.string.workouts);

                        title += " (" + trainingsCount + " " + workoutText + ")";
                    }
                }
                break;
                case TYPE_MONTH: {
                    // Calendar.MONTH is zero-based, so January reaches CalendarMonth as 0.
                    temp = trainings.getTrainingList(new CalendarMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH)));
                    update(temp);
                    // The title is the current month's standalone name in the default locale with
                    // its first letter upper-cased, followed by the same count suffix as the week
                    // title.
                    SimpleDateFormat df = new SimpleDateFormat("LLLL");
                    title = df.format(new Date(System.currentTimeMillis()));
                    title = Character.toString(title.charAt(0)).toUpperCase() + title.substring(1);
                    if (temp != null && temp.size() > 0) {
                        int trainingsCount = temp.size();
                        String workoutText;
                        if (trainingsCount % 10 == 1 && trainingsCount != 11)
                            workoutText = context.getString(R.string.workout);
                        else if (((trainingsCount % 10 == 2) && (trainingsCount != 12)) || ((trainingsCount % 10 == 3) && (trainingsCount != 13)) || ((trainingsCount % 10 == 4) && (trainingsCount != 14)))
                            workoutText = context.getString(R.string.workouts234);
                        else
                            workoutText = context.getString(R.string.workouts);
                        title += " (" + trainingsCount + " " + workoutText + ")";
                    }
                }
                break;
            }
        }
    }

    public int getHistoryType() {
        return type;
    }
}
