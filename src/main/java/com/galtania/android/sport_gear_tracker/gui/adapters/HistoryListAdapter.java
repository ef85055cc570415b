/*
 * Turns a list of recorded trainings into RecyclerView rows and inserts date section header
 * entries (today, yesterday and older) between them as it copies. addAll builds one flat list of
 * trainings and header entries. onBindViewHolder tells them apart by whether the entry's file is
 * an existing regular file, then fills one shared row layout, showing either its separator part or
 * its training line part. Each training line gets a radial zone chart whose gradient config is
 * cached per training type, and tapping the line opens the detailed history screen for that
 * training's file.
 */
package com.galtania.android.sport_gear_tracker.gui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.HistoryDetailedActivity;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.chartbuilder.gui.RadialZoneView;
import com.galtania.chartbuilder.util.GradientConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class for Binding the training history to the history list
 */

public class HistoryListAdapter extends RecyclerView.Adapter {

    private static final String TAG = HistoryListAdapter.class.getSimpleName();
    Context context;
    private Typeface typeface;
    private List<TrainingData> trainingDataList = new ArrayList<>();
    /**
     * Section flags, each set at most once when its header is added. They persist across addAll
     * calls, so a header is never added twice, and once an older header exists no newer one can
     * follow.
     */
    private boolean earlier;
    private boolean earlierThisMonth;
    private boolean earlierThisWeek;
    private boolean yesterday;
    private boolean today;
    /**
     * Upper bound on trainings examined per addAll call; 0 or less disables the limit.
     */
    private final int maxListSize;
    private GradientConfig oldGradientConfig;
    /**
     * Gradient configs for logs of version 4 and later, keyed by training type and filled from the
     * first such training of each type that is bound.
     */
    private Map<TrainingType, GradientConfig> typeToGradientConfig = new EnumMap<>(TrainingType.class);
    /**
     * Counts created holders; it is used only in the log line of onCreateViewHolder.
     */
    private int createHolderPosition = 0;

    public HistoryListAdapter(Context context, List<TrainingData> allTrainings, int maxListSize){
        // Loaded once from assets and reused for every text view this adapter binds.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/gothic.ttf");
        this.context = context;
        this.maxListSize = maxListSize;
        addAll(allTrainings);
    }

    /**
     * Appends trainings and inserts a header entry before the first training that falls into each
     * date section. A training is skipped if its file is 10 bytes or less or its start time is 0.
     * Skipped trainings still count toward maxListSize, but headers do not. The checks only move
     * toward older sections, so headers come out in order only when trainings arrive newest first.
     */
    public void addAll(List<TrainingData> allTrainings) {
        int counter = 0;
        Calendar calendar_now = Calendar.getInstance();

        for (TrainingData trainingData: allTrainings){
            counter++;
            // Because counter is incremented before the check, at most maxListSize trainings
            // are examined. For example, maxListSize 5 stops on the 6th. A value of 0 or less
            // means no limit.
            if (maxListSize > 0 && counter > maxListSize) {
                break;
            }

            File file = trainingData.getFile();
            if (!(file.length() > 10)) {
                continue;
            }

            long date = trainingData.getStartTime();
            if (date == 0) {
                continue;
            }

            Calendar calendar= Calendar.getInstance();
            calendar.setTimeInMillis(date);

            // Catches any earlier year, or an earlier month compared without the year. For
            // example, March seen in May and December seen in the next January both get this
            // header.
            if (!earlier && (calendar.get(Calendar.YEAR) < calendar_now.get(Calendar.YEAR) || calendar.get(Calendar.MONTH) < calendar_now.get(Calendar.MONTH))) {
                earlier = true;
                trainingDataList.add(new TrainingData(context.getString(R.string.earlier)));
            }
            // A week of year below the current one gets the this-month header, unless the earlier
            // header already exists.
            if (!earlierThisMonth &&  !earlier && calendar.get(Calendar.WEEK_OF_YEAR) < calendar_now.get(Calendar.WEEK_OF_YEAR)) {
                earlierThisMonth = true;
                trainingDataList.add(new TrainingData(context.getString(R.string.thisMonth)));
            }
            // With today as day 100, day 98 or before in the current week gets the this-week
            // header. Day 99 is left for the yesterday check below.
            if (!earlierThisWeek &&  !earlierThisMonth && !earlier &&calendar.get(Calendar.DAY_OF_YEAR) < calendar_now.get(Calendar.DAY_OF_YEAR) - 1) {
                earlierThisWeek = true;
                trainingDataList.add(new TrainingData(context.getString(R.string.thisWeek)));
            }
            // Matches exactly one day of year before today; with today as day 100, only day 99.
            if (!yesterday &&  !earlierThisWeek &&  !earlierThisMonth &&  !earlier && calendar.get(Calendar.DAY_OF_YEAR)  == calendar_now.get(Calendar.DAY_OF_YEAR) - 1) {
                yesterday = true;
                trainingDataList.add(new TrainingData(context.getString(R.string.yesterday)));
            }
            // Any training that passed none of the older checks counts as today, including one
            // dated after now.
            if (!today &&  !yesterday &&  !earlierThisWeek &&  !earlierThisMonth && !earlier) {
                today = true;
                trainingDataList.add(new TrainingData(context.getString(R.string.today)));
            }
            trainingDataList.add(trainingData);
        }
    }

    /**
     * Clears any click listener left on this recycled holder by a training line, so tapping a
     * header does nothing.
     */
    public void bindTitleHolder(RootViewHolder titleHolder, int i) {
        Log.d(TAG, "bind TitleHolder");
        titleHolder.lineLayout.setVisibility(View.GONE);
        titleHolder.separatorLayout.setVisibility(View.VISIBLE);
        titleHolder.view.setOnClickListener(null);
        TextView separator = titleHolder.separator;
        separator.setTypeface(typeface);
        separator.setText(getItem(i).getFile().getName());

    }

    /**
     * Shows the training line part, sets its texts and tap action, then gives the radial chart a
     * gradient config and zone values. For newer logs the zone times are recomputed from interval
     * times before the chart values are taken.
     */
    public void bindLineHolder(RootViewHolder lineHolder, int i) {
        Log.d(TAG, "bind LineHolder");
        lineHolder.separatorLayout.setVisibility(View.GONE);
        lineHolder.lineLayout.setVisibility(View.VISIBLE);

        final TrainingData trainingData = getItem(i);
        // The listener captures this training, so a tap opens the detailed screen with this
        // training's absolute file path as an extra.
        lineHolder.view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HistoryDetailedActivity.class);
                intent.putExtra("com.galtania.android.sport_gear_tracker.gui.ParentActivity.EXTRA_HISTORY_FILE_NAME", trainingData.getFile().getAbsolutePath());
                context.startActivity(intent);
            }
        });

        lineHolder.caloriesView.setTypeface(typeface);
        lineHolder.timeView.setTypeface(typeface);
        lineHolder.dateView.setTypeface(typeface);

        lineHolder.caloriesView.setText(Integer.toString(trainingData.getSecondaryValue()));
        lineHolder.timeView.setText(getTimeString(trainingData.getTime()));
        lineHolder.dateView.setText(trainingData.getTitle());

        TrainingType type = trainingData.getType();

        GradientConfig gradientConfig;
        // All logs before version 4 share one heart rate config, and their zone times are not
        // recomputed here.
        if (trainingData.getLogVersion() < 4) {
            gradientConfig = getOldGradientConfig();
        } else {
            // Reuses the config of the first bound training of this type, so later trainings of
            // the same type are drawn with that config and not their own.
            gradientConfig = typeToGradientConfig.get(type);
            if (gradientConfig == null) {
                gradientConfig = trainingData.getGradientConfig();
                typeToGradientConfig.put(type, gradientConfig);
            }
            HashMap<Integer, Long> intervalToTime = trainingData.getIntervalToTime();
            if (intervalToTime != null) {
                // Sums each interval's time into its zone and drops intervals mapped to a negative
                // zone. For example, intervals 3 and 4, both in zone 1, with 60000 and 30000 ms
                // give zoneTime[1] = 90000.
                long[] zoneTime =  new long[gradientConfig.getZoneCount()];
                for (Integer interval: intervalToTime.keySet()) {
                    int zoneNumber = gradientConfig.getZoneNumber(interval);
                    if (zoneNumber >= 0) {
                        zoneTime[zoneNumber] += intervalToTime.get(interval);
                    }
                }
                trainingData.setZoneTime(zoneTime);
            }
        }
        lineHolder.circleView.setGradientConfig(gradientConfig);
        lineHolder.circleView.setValues(trainingData.getZoneFloat());
    }

    /**
     * Built on first use, then kept for every old-format log.
     */
    private GradientConfig getOldGradientConfig() {
        if (oldGradientConfig == null) {
            oldGradientConfig = GradientConfigProvider.getGradientConfig(context, 0, TrainingType.HeartRate);
        }
        return oldGradientConfig;
    }

    private TrainingData getItem(int i) {
        return trainingDataList.get(i);
    }

    private class RootViewHolder extends RecyclerView.ViewHolder {
        protected View view;
        protected View separatorLayout;
        protected View lineLayout;
        private TextView separator;
        private RadialZoneView circleView;
        private TextView caloriesView;
        private TextView timeView;
        private TextView dateView;



        private RootViewHolder(View v) {
            super(v);
            Log.d(TAG, "new holder");
            view = v;

            this.separatorLayout = v.findViewById(R.id.separatorLayout);
            this.separator = (TextView) v.findViewById(R.id.separator);

            this.lineLayout = v.findViewById(R.id.lineLayout);
            this.circleView = (RadialZoneView) v.findViewById(R.id.donutView);
            caloriesView = (TextView) v.findViewById(R.id.history_item_calories);
            timeView = (TextView) v.findViewById(R.id.history_item_time);
            dateView = (TextView) v.findViewById(R.id.history_item_date);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d(TAG, "onCreateViewHolder i = " + createHolderPosition);

        View v =  inflater.inflate(R.layout.history_list_item, viewGroup, false);
        RecyclerView.ViewHolder holder = new RootViewHolder(v);
        createHolderPosition ++;

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        Log.d(TAG, "onBindViewHolder i = " + i);
        // A real training has an existing regular file; any other entry, such as a header, is
        // bound as a title.
        if (getItem(i).getFile().isFile()) {
            bindLineHolder((RootViewHolder)viewHolder, i);
        } else {
            bindTitleHolder((RootViewHolder)viewHolder, i);
        }
    }

    @Override
    public int getItemCount() {
        return trainingDataList.size();
    }

    /**
     * Formats hours and minutes and drops seconds. For example, 3725000 ms is 1 hour, leaving
     * 125000 ms, which is 2 minutes, so the result is 01:02.
     */
    private String getTimeString(long ms){
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        ms -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        return String.format("%02d:%02d", hours, minutes);
    }
}
