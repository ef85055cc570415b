/*
 * Builds the 24 rows of one day's hour list, one per hour. Each row has a label, a small coloured
 * mark for each training or event in that hour, and a click that opens EventActivity to create an
 * event starting on that hour. The constructor groups events and trainings by hour, first wrapping
 * each training as a CalendarEvent over its start and end times. initView builds each row and
 * stores it in parentViews, and getView returns that stored row instead of using convertView.
 */
package com.galtania.android.sport_gear_tracker.gui.calendar.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.calendar.EventActivity;
import com.galtania.android.sport_gear_tracker.model.CalendarEvent;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.CalendarDay;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter for one day split into 24 hourly rows, each showing that hour's trainings and events.
 */
public class DayListAdapter extends BaseAdapter {
    private static final String TAG = DayListAdapter.class.getSimpleName();
    /**
     * Hour of the day, which is also the row position, mapped to that hour's trainings wrapped as
     * events.
     */
    SparseArray<List<CalendarEvent>> hoursToTrainings;
    SparseArray<List<CalendarEvent>> hoursToEvents;
    private Context context;
    private int resource;
    private int firstViewResourceId;
    private int eventsLayoutResourceId;
    private Calendar calendar;
    private CalendarDay day;
    /**
     * Rows built so far, by hour; getView inflates a row only when no row is stored for its hour.
     */
    private SparseArray<View> parentViews;
    private float dp;

    public DayListAdapter(Context context, int resource, int firstViewResourceId,
                          int eventsLayoutResourceId, CalendarDay day, List<TrainingData> trainings,
                          List<CalendarEvent> events) {
        this.context = context;
        this.resource = resource;
        this.firstViewResourceId = firstViewResourceId;
        this.eventsLayoutResourceId = eventsLayoutResourceId;
        this.day = day;
        calendar = Calendar.getInstance();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        dp = metrics.density;

        hoursToEvents = CalendarEvent.getHoursToEvents(day, events);
        // Trainings are grouped the same way, each as an event over its own time.
        List<CalendarEvent> trainingEvents = new ArrayList<>();
        if (trainings != null) {
            for (TrainingData training : trainings) {
                // Wrapped with id 0 and a null third argument; only the title and the times come
                // from the training.
                trainingEvents.add(new CalendarEvent(0, training.getTitle(), null, training.getStartTime(), training.getEndTime()));
            }
        }
        hoursToTrainings = CalendarEvent.getHoursToEvents(day, trainingEvents);

        // Sized for all 24 hours.
        parentViews = new SparseArray<>(getCount());
    }

    private LayoutInflater getInflater() {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates all 24 rows up front, so later getView calls find them stored.
     */
    private void initAllViews() {
        LayoutInflater inflater = getInflater();
        for (int i = 0; i < getCount(); i++) {
            initView(inflater, i);
        }
    }

    private View initView(LayoutInflater inflater, final int position) {
        View parentView = inflater.inflate(resource, null);
        // set onClick listener to add a new event
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createEventIntent = new Intent(context, EventActivity.class);
                createEventIntent.setAction(EventActivity.ACTION_NEW_EVENT);
                // The start time is the clicked hour on this adapter's day, on the hour.
                createEventIntent.putExtra(EventActivity.EXTRA_START_TIME, getTimeLong(position));
                context.startActivity(createEventIntent);
            }
        });
        TextView firstTextView = (TextView) parentView.findViewById(firstViewResourceId);
        // The label spans the hour: position 9 gives "09:00 - 10:00" and position 23 gives "23:00
        // - 24:00".
        int hourFirst = position;
        int hourSecond = position + 1;
        firstTextView.setText(String.format("%02d:00 - %02d:00", hourFirst, hourSecond));

        LinearLayout eventsLayout = (LinearLayout) parentView.findViewById(eventsLayoutResourceId);
        int eventMarkNormalSize = (int) (5.0F * dp);
        int eventMarkColor = context.getResources().getColor(R.color.green);
        int eventMarkMargin = (int) (5.0F * dp);

        // One params object, a 5 dp square with 5 dp margins, shared by every mark in the row.
        LinearLayout.LayoutParams eventLayoutParams =
                new LinearLayout.LayoutParams(eventMarkNormalSize, eventMarkNormalSize);
        eventLayoutParams.setMargins(eventMarkMargin, eventMarkMargin, eventMarkMargin, eventMarkMargin);

        // Training marks (yellow) are added before event marks (green), so they come first in the
        // row.
        addMarks(eventsLayout, eventLayoutParams, hoursToTrainings.get(position), context.getResources().getColor(R.color.yellow));
        addMarks(eventsLayout, eventLayoutParams, hoursToEvents.get(position), eventMarkColor);
        parentViews.put(position, parentView);
        return parentView;
    }

    /**
     * Adds one square TextView in markColor for each item, showing its title; null means the hour
     * has no items and adds nothing.
     */
    private void addMarks(LinearLayout eventsLayout, LinearLayout.LayoutParams eventLayoutParams,
                          List<CalendarEvent> hourEvents, int markColor) {
        if (hourEvents != null) {
            for (CalendarEvent hourEvent : hourEvents) {
                TextView textView = new TextView(context);
                textView.setLayoutParams(eventLayoutParams);
                textView.setBackgroundColor(markColor);
                textView.setText(hourEvent.getTitle());
                eventsLayout.addView(textView);
            }
        }
    }

    /**
     * Epoch milliseconds for the given hour on this adapter's day, in the calendar's default time
     * zone.
     */
    private long getTimeLong(int hour) {
        // Cleared first, so seconds and milliseconds are zero.
        calendar.clear();
        calendar.set(day.getYearNumber(), day.getMonthNumber(), day.getDayNumber(), hour, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public int getCount() {
        // One row per hour; the position is the hour.
        return 24;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored because each hour's view already carries its own marks, and
        // reusing another hour's view would show that hour's marks.
        View parentView = parentViews.get(position);
        if (parentView == null) {
            parentView = initView(getInflater(), position);
        }
        return parentView;
    }
}
