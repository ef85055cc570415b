/*
 * Feeds a grid of day cells that scrolls almost without end both ways: each position is a day
 * counted from today, whose cell sits at MIDDLE near the centre of an Integer.MAX_VALUE range.
 * getView turns a position into a date with getDay, loads that month's events into dayToEventsList
 * when first needed, binds the cell and then calls highlightCurrentMonth. That method scans every
 * cell kept in positionToRootView to find the month on screen, colours the cells and tells the
 * OnDateChangeListener when the month changes. getDay, loadMonth and highlightCurrentMonth share
 * the one calendar field, and each resets it before reading it.
 */
package com.galtania.android.sport_gear_tracker.gui.calendar.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.calendar.CalendarUtils;
import com.galtania.android.sport_gear_tracker.gui.calendar.DayDialog;
import com.galtania.android.sport_gear_tracker.model.CalendarEvent;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.CalendarDay;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.CalendarMonth;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingCollection;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Integer.MAX_VALUE / 2, which is exactly 7 × 153391689, so with rows of seven days (as the %
     * 7 weekend test assumes) this position is the first cell of a row.
     */
    public static final int HALF_MAX_VALUE = 1073741823;
    private static final String TAG = CalendarAdapter.class.getSimpleName();
    /**
     * Position of today's cell; position MIDDLE + n is the day n days after today.
     */
    private final int MIDDLE;
    private final int SUNDAY_POSITION;
    private final int SATURDAY_POSITION;
    private final float dp;
    private final int hiddenItemTextColor, visibleItemTextColor, itemBackgroundColor,
            todayItemBackgroundColor, itemClickedBackgroundColor, holidayTextColor;
    private Context context;
    private int resource;
    private int textViewResourceId;
    private int eventResourceId;
    private int trainingResourceId;
    private Calendar calendar;
    /**
     * Event lists for each month loaded so far. Every day of a loaded month is a key, mapped to
     * null when it has no events, so containsKey tells whether its month was loaded.
     */
    private Map<CalendarDay, List<CalendarEvent>> dayToEventsList;
    /**
     * Month (0-based, as Calendar.MONTH) and year last reported as shown; both start at 0, so the
     * first month found is taken as a change.
     */
    private int month;
    private int year;
    private int firstDayOfMonthPosition;
    private List<CalendarEvent> allEvents;
    private TrainingCollection trainingCollection;
    /**
     * Cells bound so far, by position. A recycled view is removed from its old position before it
     * is stored under the new one, so each view is listed once.
     */
    private Map<Integer, View> positionToRootView = new HashMap<Integer, View>();

    private OnDateChangeListener onDateChangeListener;
    /**
     * One object shared by every cell; setRowHeight replaces it as a whole.
     */
    AbsListView.LayoutParams rootViewLayoutParams;

    public CalendarAdapter(Context context, int resource, int textViewResourceId,
                           int trainingResourceId, int eventResourceId) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.dp = displayMetrics.density;
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.eventResourceId = eventResourceId;
        this.trainingResourceId = trainingResourceId;
        calendar = Calendar.getInstance();
        this.dayToEventsList = new HashMap<CalendarDay, List<CalendarEvent>>();
        // Read once here; loadMonth only filters this list for each month.
        this.allEvents = CalendarUtils.getEvents(context, null);
        this.trainingCollection = new TrainingCollection(context);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so on a Wednesday (4) MIDDLE is
        // HALF_MAX_VALUE + 3, three cells after this week's Sunday.
        MIDDLE = HALF_MAX_VALUE + dayOfWeek - 1;
        // Sunday's column: position HALF_MAX_VALUE, as the rows start on Sunday whatever the
        // locale's first day of the week.
        SUNDAY_POSITION = HALF_MAX_VALUE;
        // Saturday cells are those a multiple of 7 away from this position.
        SATURDAY_POSITION = SUNDAY_POSITION - 1;

        Resources resources = context.getResources();
        hiddenItemTextColor = resources.getColor(R.color.dark_gray);
        visibleItemTextColor = resources.getColor(R.color.green);
        itemBackgroundColor = resources.getColor(R.color.calendarItemBackground);
        todayItemBackgroundColor = resources.getColor(R.color.calendarTodayItemBackground);
        itemClickedBackgroundColor = resources.getColor(R.color.calendarSelectedItemBackground);
        holidayTextColor = resources.getColor(R.color.yellow);

        // Default row height of 60 dp, converted to pixels with the display density.
        rootViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (60.0F * dp));
    }

    @Override
    public int getCount() {
        // Leaves about 1.07 billion days on each side of MIDDLE.
        return Integer.MAX_VALUE;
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
        View rootView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(resource, null);
        } else {
            rootView = convertView;
            // Detaches the recycled view from the position it showed before, so
            // highlightCurrentMonth cannot read it under two positions.
            positionToRootView.values().remove(convertView);
        }
        positionToRootView.put(position, rootView);
        rootView.setLayoutParams(rootViewLayoutParams);

        final CalendarDay day = getDay(position);
        // The first day seen from a month loads the whole month, which also marks its other days
        // as loaded.
        if (!dayToEventsList.containsKey(day)) {
            loadMonth(day.getYearNumber(), day.getMonthNumber());
        }
        final List<TrainingData> dayTrainings = trainingCollection.getTrainingList(day);
        final List<CalendarEvent> dayEvents = dayToEventsList.get(day);
        // The listener keeps the day and lists from this bind; rebinding the view replaces it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "view click " + position);
                DayDialog dayDialog = new DayDialog(context, day, dayTrainings, dayEvents);
                dayDialog.show();
            }
        });

        TextView textView = (TextView) rootView.findViewById(textViewResourceId);
        // Must be set before highlightCurrentMonth runs, because that method finds month starts by
        // this text.
        textView.setText(day.getDayNumberString());

        TextView trainingView = (TextView) rootView.findViewById(trainingResourceId);
        trainingView.setVisibility((dayTrainings == null || dayTrainings.isEmpty()) ? View.INVISIBLE : View.VISIBLE);

        TextView eventView = (TextView) rootView.findViewById(eventResourceId);
        eventView.setVisibility((dayEvents == null || dayEvents.isEmpty()) ? View.INVISIBLE : View.VISIBLE);

        // Recolours every tracked cell, not just this one, because a newly bound cell can move the
        // month bounds.
        highlightCurrentMonth();

        int backgroundColor = itemBackgroundColor;
        // Every other cell, including a recycled one that showed today, is reset to the normal
        // background.
        if (position == MIDDLE) {
            backgroundColor = todayItemBackgroundColor;
        }
        rootView.setBackgroundColor(backgroundColor);

        return rootView;
    }

    /**
     * Finds the current month from the views now shown: the smallest position whose text is "1"
     * starts the month, and the next "1" ends it. Cells outside that range are dimmed, and weekend
     * cells inside it get the holiday colour. If no "1" is shown, both bounds stay at
     * Integer.MAX_VALUE, every cell is dimmed and the month stays as it was.
     */
    private void highlightCurrentMonth() {
        int firstMonthDayPosition = Integer.MAX_VALUE;
        int firstNextMonthDayPosition = firstMonthDayPosition;
        // Keeps the smallest and second-smallest positions whose cell reads "1"; a new smallest
        // pushes the old one into second place. For example, "1" at HALF_MAX_VALUE + 3 and + 34
        // makes cells +3 to +33 the current month.
        for (Integer position : positionToRootView.keySet()) {
            View rootView = positionToRootView.get(position);
            if (getViewDay(rootView).equals("1")) {
                if (position < firstMonthDayPosition) {
                    firstNextMonthDayPosition = firstMonthDayPosition;
                    firstMonthDayPosition = position;
                } else {
                    if (position < firstNextMonthDayPosition) {
                        firstNextMonthDayPosition = position;
                    }
                }
            }
        }

        for (Integer position : positionToRootView.keySet()) {
            View rootView = positionToRootView.get(position);
            boolean isValueHidden = (position < firstMonthDayPosition || position >= firstNextMonthDayPosition);
            TextView textView = (TextView) rootView.findViewById(textViewResourceId);
            TextView eventView = (TextView) rootView.findViewById(eventResourceId);

            // A cell is a weekend day when its distance to SATURDAY_POSITION or SUNDAY_POSITION is
            // a multiple of 7. Java's % may return a negative remainder, but it is 0 exactly for
            // multiples, so positions below HALF_MAX_VALUE work too.
            boolean isHoliday = ((SATURDAY_POSITION - position) % 7 == 0 || (SUNDAY_POSITION - position) % 7 == 0);
            int textColor = (isValueHidden ? hiddenItemTextColor
                    : (isHoliday ? holidayTextColor
                    : visibleItemTextColor));
            textView.setTextColor(textColor);
        }

        this.firstDayOfMonthPosition = firstMonthDayPosition;
        if (firstMonthDayPosition == Integer.MAX_VALUE) {
            return;
        }
        // Moving today's date by the month-start cell's offset from MIDDLE gives that cell's date;
        // its month and year are the month on screen.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, firstMonthDayPosition - MIDDLE);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // The listener hears only of a different month or year, and receives that month's
        // trainings.
        if (this.month != month || this.year != year) {
            this.month = month;
            this.year = year;
            if (onDateChangeListener != null) {
                CalendarMonth newCalendarMonth = new CalendarMonth(year, month);
                onDateChangeListener.monthChanged(year, month,
                        trainingCollection.getTrainingList(newCalendarMonth));
            }
        }
    }

    private String getViewDay(View rootView) {
        TextView textView = (TextView) rootView.findViewById(textViewResourceId);
        return textView.getText().toString();
    }

    /**
     * Today moved by position - MIDDLE days: MIDDLE gives today and MIDDLE - 1 gives yesterday,
     * with Calendar.add rolling over months and years.
     */
    private CalendarDay getDay(int position) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, position - MIDDLE);
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * month is 0-based, as Calendar.MONTH. Sets every day to null, then adds each event to the
     * days that getDays reports inside the month's range, creating a day's list on its first
     * event.
     */
    private void loadMonth(int year, int month) {
        // The range runs from the 1st at 00:00:00 to the last day at 23:59:59. The last day comes
        // from getActualMaximum, e.g. 29 for February of a leap year.
        calendar.set(year, month, 1, 0, 0, 0);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        long start = calendar.getTimeInMillis();
        calendar.set(year, month, daysInMonth, 23, 59, 59);
        long end = calendar.getTimeInMillis();
        for (int i = 1; i <= daysInMonth; i++) {
            dayToEventsList.put(new CalendarDay(year, month, i), null);
        }

        for (CalendarEvent event : allEvents) {
            List<Integer> days = event.getDays(start, end);
            for (Integer day : days) {
                CalendarDay calendarDay = new CalendarDay(year, month, day);
                List<CalendarEvent> events = dayToEventsList.get(calendarDay);
                if (events == null) {
                    events = new ArrayList<CalendarEvent>();
                    dayToEventsList.put(calendarDay, events);
                }
                events.add(event);
                Log.wtf(TAG, "Day " + day + ". Event added");
            }
        }
    }

    /**
     * Year of the cells last found to form the current month.
     */
    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public void setOnDateChangeListener(OnDateChangeListener onDateChangeListener) {
        this.onDateChangeListener = onDateChangeListener;
    }

    /**
     * h is in pixels. It applies to the cells already bound and, through rootViewLayoutParams, to
     * every later getView.
     */
    public void setRowHeight(int h) {
        Log.d(TAG, "setRowHeight " + h);
        rootViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h);
        for (View rootView : positionToRootView.values()) {
            rootView.setLayoutParams(rootViewLayoutParams);
        }
    }

    /**
     * Called from highlightCurrentMonth when the shown month changes; month is 0-based, as
     * Calendar.MONTH.
     */
    public interface OnDateChangeListener {
        public void monthChanged(int year, int month, List<TrainingData> trainingList);
    }
}
