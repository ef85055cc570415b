/*
 * Turns one stored event into a series of occurrences with a recurrence rule and a fixed length.
 * The constructor converts the duration text to milliseconds and recomputes endTime from it.
 * getDays and isInPeriod walk the dates the com.google.ical iterator yields from the start date,
 * place each at the start's time of day and give it durationMillis. Both walks stop at the first
 * occurrence starting at or after the period end, or when the rule runs out.
 */
package com.galtania.android.sport_gear_tracker.model;

import android.util.Log;

import com.google.ical.compat.jodatime.LocalDateIterator;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class CalendarRepeatableEvent extends CalendarEvent {
    private static final String TAG = CalendarRepeatableEvent.class.getSimpleName();
    protected long durationMillis;
    protected String repeatRule;

    public CalendarRepeatableEvent(long calID, String title, String details, long startTime, long endTime, String repeatRule, String duration) {
        super(calID, title, details, startTime, endTime);
        Log.d(TAG, title + " " + duration + " " + repeatRule);
        // Expects a duration like "P15M" or "PT1H": the "P" and any time designator "T" are
        // dropped, then the number up to the unit letter.
        int value = Integer.parseInt(duration.substring(duration.startsWith("PT") ? 2 : 1, duration.length() - 1));
        // Example: "PT1H" gives 1 and "H", so 3,600,000 ms; "P15M" gives 15 minutes, 900,000 ms;
        // any unit letter other than S, M, H, D or W leaves the number as milliseconds.
        String valueType = duration.substring(duration.length() - 1);
        long valueToMillisCoefficient;
        switch (valueType) {
            case "S":
                valueToMillisCoefficient = 1000L;
                break;
            case "M":
                valueToMillisCoefficient = 60000L;
                break;
            case "H":
                valueToMillisCoefficient = 3600000L;
                break;
            case "D":
                valueToMillisCoefficient = 86400000L;
                break;
            case "W":
                valueToMillisCoefficient = 604800000L;
                break;
            default:
                valueToMillisCoefficient = 1L;
        }

        this.durationMillis = value * valueToMillisCoefficient;

        // The endTime passed in is replaced, so every occurrence, the first included, lasts
        // exactly durationMillis.
        this.endTime = durationMillis + startTime;

        // Callers pass the bare rule; the "RRULE:" prefix is added here.
        this.repeatRule = "RRULE:" + repeatRule;
    }

    @Override
    public List<Integer> getDays(final long begin, final long end) {
        List<Integer> array = new ArrayList<>();
        Log.d(TAG, "begin " + begin + " end " + end);

        try {
            LocalDateIterator dateIterator
                    = LocalDateIteratorFactory.createLocalDateIterator(repeatRule, new LocalDate(startTime), true);
            long instanceStartTime = startTime;
            long instanceEndTime = endTime;
            dateIterator.advanceTo(new LocalDate(instanceStartTime));
            // The first date is the start itself, taken above.
            dateIterator.next();
            // Example: a daily rule starting at 9:00 on the 1st, one hour long, with a period from
            // the 3rd to the 5th. The 1st and 2nd are skipped, the 3rd and 4th add their day, and
            // the occurrence at 9:00 on the 5th ends the loop.
            while (instanceStartTime < end) {
                if (instanceEndTime > begin) {
                    Log.d(TAG, "return true");
                    int endDay = getDay(Math.min(instanceEndTime, end));
                    for (int startDay = getDay(Math.max(instanceStartTime, begin)); startDay <= endDay; startDay++) {
                        array.add(startDay);
                    }
                }
                if (!dateIterator.hasNext()) {
                    break;
                }
                // Each later date is taken at startTime's local time of day, so all occurrences
                // share the first one's clock time.
                instanceStartTime = dateIterator.next().toDateTime(new LocalTime(startTime)).getMillis();
                instanceEndTime = instanceStartTime + durationMillis;
                Log.d(TAG, "next " + instanceStartTime);
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse", e);
        }
        return array;
    }

    @Override
    public boolean isInPeriod(final long begin, final long end) {
        Log.wtf(TAG, "begin " + begin + " end " + end);

        try {
            LocalDateIterator dateIterator
                    = LocalDateIteratorFactory.createLocalDateIterator(repeatRule, new LocalDate(startTime), true);
            long instanceStartTime = startTime;
            long instanceEndTime = endTime;
            dateIterator.advanceTo(new LocalDate(instanceStartTime));
            // The first date is the start itself, taken above.
            dateIterator.next();
            while (instanceStartTime < end) {
                if (instanceEndTime > begin) {
                    Log.wtf(TAG, "return true");
                    // The first occurrence that overlaps, by the same half-open test as the
                    // parent, ends the search.
                    return true;
                }
                if (!dateIterator.hasNext()) {
                    break;
                }
                instanceStartTime = dateIterator.next().toDateTime(new LocalTime(startTime)).getMillis();
                Log.wtf(TAG, "next " + instanceStartTime);
                instanceEndTime = instanceStartTime + durationMillis;
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse", e);
        }
        // Reached when no occurrence overlaps, the rule runs out, or the rule fails to parse.
        return false;
    }
}
