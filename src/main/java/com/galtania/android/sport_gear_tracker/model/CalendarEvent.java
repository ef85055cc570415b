/*
 * Holds an event's calendar id, title, description and start and end times in milliseconds, and
 * answers period queries about it. isInPeriod tests overlap with a time range, and getDays lists
 * the days of the month the event covers within a range. The static getHoursToEvents sorts a day's
 * events into hour buckets through isInPeriod, so a subclass that overrides isInPeriod changes the
 * bucketing too.
 */
package com.galtania.android.sport_gear_tracker.model;

import android.util.SparseArray;

import com.galtania.android.sport_gear_tracker.sharedclasses.model.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarEvent
{
    private static final String TAG = CalendarEvent.class.getSimpleName();
    private long calID;
    private String title;
    private String description;
    protected long startTime;
    protected long endTime;
    /**
     * One Calendar per instance, reset by each getDay call and working in the default time zone.
     */
    private Calendar cal;

    public CalendarEvent(long calID, String title, String details, long startTime, long endTime)
    {
        cal = Calendar.getInstance();
        this.calID = calID;
        this.title = title;
        this.description = details;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getCalID()
    {
        return calID;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public boolean isInPeriod(long begin, long end)
    {
        // Ranges are half-open: an event from 10:00 to 11:00 does not overlap a period starting at
        // 11:00, because endTime > begin fails on equality.
        return startTime < end && endTime > begin;
    }

    /**
     * Returns day-of-month numbers from start to end day, both taken within [begin, end], so an
     * event crossing a month boundary yields the days of the period that it covers.
     */
    public List<Integer> getDays(long begin, long end) {
        List<Integer> array = new ArrayList<>();
        if(startTime < end && endTime > begin)
        {
            int endDay = getDay(Math.min(endTime, end));
            for (int startDay = getDay(Math.max(startTime, begin)); startDay <= endDay; startDay++) {
                array.add(startDay);
            }
        }
        return array;
    }

    private SparseArray<List<CalendarEvent>> getEventHours(final CalendarDay day) {
        SparseArray<List<CalendarEvent>> hoursToEvents = new SparseArray<>(24);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        final CalendarDay startDay = new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        calendar.setTimeInMillis(endTime);
        final CalendarDay endDay = new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        return hoursToEvents;
    }


    /**
     * Maps each hour of the day, 0 to 23, to the events overlapping it. Hours with no event get no
     * key, an event spanning several hours sits under each, and a null list yields an empty map.
     */
    public static SparseArray<List<CalendarEvent>> getHoursToEvents(final CalendarDay day, final List<CalendarEvent> dayEvents) {
        SparseArray<List<CalendarEvent>> hoursToEvents = new SparseArray<>(24);
        if(dayEvents == null) return hoursToEvents;

        final int year = day.getYearNumber();
        final int month = day.getMonthNumber();
        final int dayNumber = day.getDayNumber();

        final Calendar cal = Calendar.getInstance();
        // Cleared first, so each hour window starts on the hour.
        cal.clear();
        // The month goes straight to Calendar.set, which counts months from 0.
        cal.set(year, month, dayNumber);

        for(int i = 0; i < 24; i++){
            cal.set(Calendar.HOUR_OF_DAY, i);
            final long hourStart = cal.getTimeInMillis();
            // For hour 23 this sets hour 24, which the lenient Calendar rolls to midnight of the
            // next day, closing the last window.
            cal.set(Calendar.HOUR_OF_DAY, i+1);
            final long hourEnd = cal.getTimeInMillis();

            for(CalendarEvent event : dayEvents){
                if(event.isInPeriod(hourStart, hourEnd)) {
                    List<CalendarEvent> hourEventsList = hoursToEvents.get(i);
                    if(hourEventsList == null) {
                        hourEventsList = new ArrayList<>();
                        hoursToEvents.put(i, hourEventsList);
                    }
                    hourEventsList.add(event);
                }
            }
        }

        return hoursToEvents;
    }

    protected int getDay(long date) {
        cal.setTimeInMillis(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }
}
