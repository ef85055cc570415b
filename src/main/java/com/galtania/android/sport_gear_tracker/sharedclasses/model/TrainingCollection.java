package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import android.content.Context;

import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The finished trainings found in the training log folder, newest first, and grouped by day, week
 * and month of their start.
 */
public class TrainingCollection {
    /**
     * How far back the trainings that are sent to the watch go: 31 days.
     */
    private static final long LATEST_PERIOD_MILLIS = 31L * 24 * 60 * 60 * 1000;

    /**
     * Kept in the order that Logger.getAllFilesSortByDate returns the files. The newest-first
     * order of every list here rests on that order.
     */
    private final List<TrainingData> trainings = new ArrayList<>();
    /**
     * Each training is in each of the three maps once, under the day, week and month of its start.
     */
    private final Map<CalendarDay, List<TrainingData>> byDay = new HashMap<>();
    private final Map<CalendarWeek, List<TrainingData>> byWeek = new HashMap<>();
    private final Map<CalendarMonth, List<TrainingData>> byMonth = new HashMap<>();

    public TrainingCollection(Context context) {
        List<File> files = Logger.getAllFilesSortByDate(context, Logger.TYPE_CURRENT_TR);
        // Without a file list the collection stays empty. getAllTrainingsList then gives an empty
        // list, and the period getters give null.
        if (files == null) return;
        // Weeks are counted as TrainingTotal counts them.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        for (File file : files) {
            // The log being written stays out until it is finished and renamed.
            if (file.isDirectory() || file.getName().equals(Logger.TEMP_LOG_FILE_NAME)) continue;
            TrainingData trainingData = new TrainingData(file);
            trainings.add(trainingData);

            calendar.setTimeInMillis(trainingData.getStartTime());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            add(byDay, new CalendarDay(year, month, calendar.get(Calendar.DAY_OF_MONTH)), trainingData);
            add(byWeek, new CalendarWeek(year, calendar.get(Calendar.WEEK_OF_YEAR)), trainingData);
            add(byMonth, new CalendarMonth(year, month), trainingData);
        }
    }

    /**
     * Creates a key's list on first use. Lists keep insertion order, so each period keeps the
     * order of the whole collection.
     */
    private static <K> void add(Map<K, List<TrainingData>> map, K key, TrainingData trainingData) {
        List<TrainingData> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(trainingData);
    }

    /**
     * All trainings, newest first.
     */
    public List<TrainingData> getAllTrainingsList() {
        // This is the live list, not a copy, so a caller's changes show up in the collection
        // itself.
        return trainings;
    }

    /**
     * The trainings of a day, newest first, or null when there are none.
     */
    public List<TrainingData> getTrainingList(CalendarDay day) {
        return byDay.get(day);
    }

    /**
     * Null when no training started in that week, as for days and months.
     */
    public List<TrainingData> getTrainingList(CalendarWeek week) {
        return byWeek.get(week);
    }

    public List<TrainingData> getTrainingList(CalendarMonth month) {
        return byMonth.get(month);
    }

    /**
     * The files of all trainings.
     */
    public List<File> getTrainingFiles() {
        return getFiles(0);
    }

    /**
     * The files of the trainings of the last 31 days.
     */
    public List<File> getLatestTrainingFiles() {
        // Example: now minus 2,678,400,000 ms (31 days). A training that started exactly at that
        // instant is included.
        return getFiles(System.currentTimeMillis() - LATEST_PERIOD_MILLIS);
    }

    /**
     * startedAfter is inclusive. With 0, every training whose start time is not negative is kept.
     */
    private List<File> getFiles(long startedAfter) {
        ArrayList<File> files = new ArrayList<>();
        for (TrainingData trainingData : trainings) {
            if (trainingData.getStartTime() >= startedAfter) {
                files.add(trainingData.getFile());
            }
        }
        return files;
    }
}
