/*
 * Reads and writes the device calendar through the Android CalendarContract provider. Events are
 * added in one of two ways: handing an insert intent to a calendar app, which lets the user
 * confirm, or inserting a row directly with a ContentResolver. getCalendars maps calendar row IDs
 * to display names; those are the IDs that addEvent writes into CALENDAR_ID. getEvents reads
 * stored event rows by a selection string, while getInstances reads the occurrences inside a time
 * window. Both turn each cursor row into model objects and drop rows that fail to parse.
 */
package com.galtania.android.sport_gear_tracker.gui.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.SparseArray;

import com.galtania.android.sport_gear_tracker.model.CalendarEvent;
import com.galtania.android.sport_gear_tracker.model.CalendarRepeatableEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarUtils {


    /**
     * Builds an ACTION_INSERT intent with epoch-millisecond begin and end times and tentative
     * availability, then starts it. The calendar app shows its own edit screen and saves only if
     * the user confirms, so nothing is written here and no calendar permission is needed. If no
     * installed app handles the intent, startActivity throws ActivityNotFoundException.
     */
    public static void addEventWithIntent(Context context, String title, String description, long statrTime, long endTime){


        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, statrTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_TENTATIVE);
        context.startActivity(intent);
    }


    /**
     * Inserts an event row straight into the provider and returns the new row's URI, or null if
     * the provider inserts nothing. This needs the WRITE_CALENDAR permission at run time, and no
     * duplicate check is made: two calls with the same event create two rows.
     */
    public static Uri addEvent(Context context, CalendarEvent event){

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.CALENDAR_ID, event.getCalID());
        values.put(CalendarContract.Events.DTSTART, event.getStartTime());
        values.put(CalendarContract.Events.DTEND, event.getEndTime());
        values.put(CalendarContract.Events.TITLE, event.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        // DTSTART and DTEND are UTC epoch milliseconds, and the provider requires a time zone for
        // inserted events. The device's current default zone ID is stored.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.getPackageName());


        return cr.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Returns calendar IDs mapped to display names; a null cursor yields an empty array.
     */
    public static SparseArray<String> getCalendars(Context context){

        // Run query
        String projection[] = { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };
        Uri calendars;
        calendars = Uri.parse("content://com.android.calendar/calendars");

        ContentResolver contentResolver = context.getContentResolver();

        Cursor managedCursor = contentResolver.query(calendars, projection, null, null, null);


        SparseArray<String> calendarList;

        if (managedCursor == null) {
            calendarList = new SparseArray<>(0);
        } else {
            calendarList = new SparseArray<>(managedCursor.getCount());
            String calName, calID;
            int nameCol = -1, idCol = -1;
            // Column indexes are resolved once, and only when at least one row exists; with zero
            // rows the loop is skipped and an empty array is returned.
            if (managedCursor.moveToFirst()) {
                nameCol = managedCursor.getColumnIndex(projection[1]);
                idCol = managedCursor.getColumnIndex(projection[0]);
                do {
                    calName = managedCursor.getString(nameCol);
                    calID = managedCursor.getString(idCol);
                    {
                        // The ID text is parsed as an int, so an ID beyond int range throws
                        // NumberFormatException, which is not caught here; a repeated ID
                        // overwrites the earlier name.
                        calendarList.put(Integer.parseInt(calID), calName);
                        Log.d("Cal", calID + " " + calName);
                    }
                } while (managedCursor.moveToNext());
            }
            managedCursor.close();
        }

        return calendarList;
    }

    /**
     * Queries stored event rows matching whereCause, a raw selection passed with no arguments, so
     * any values must already be inside the string; a null selection matches every visible event.
     * Results keep cursor order.
     */
    public static List<CalendarEvent> getEvents(Context context, String whereCause){

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cur = contentResolver.query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.CALENDAR_ID,
                        CalendarContract.Events.TITLE,
                        CalendarContract.Events.DESCRIPTION,
                        CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND,
                        CalendarContract.Events.DURATION,
                        CalendarContract.Events.RRULE,
                        CalendarContract.Events.EVENT_LOCATION
                },
                whereCause,
                null, null);

        List<CalendarEvent> result = new ArrayList<>(cur.getCount());

        // Column numbers 0 to 6 follow the projection order above. Every numeric value is read as
        // text and parsed, so a null DTSTART throws inside the try, and only that row is logged
        // and dropped while the loop goes on.
        if (cur.moveToFirst()) {
            do {
                try {
                    long calID = Long.parseLong(cur.getString(0));
                    String title = cur.getString(1);
                    String description = cur.getString(2);
                    long beginTime = Long.parseLong(cur.getString(3));

                    String endString = cur.getString(4);
                    String duration = cur.getString(5);
                    String rRule = cur.getString(6);

                    long endTime = 0;


                    // With DTEND present, the event ends there. Without DTEND but with DURATION,
                    // the row is added once, as a CalendarRepeatableEvent carrying RRULE and
                    // DURATION, which ends its occurrences by DURATION. A row with neither value
                    // is a plain CalendarEvent with endTime 0.
                    if (endString != null && !endString.isEmpty()) {
                        endTime = Long.parseLong(endString);
                    } else if (duration != null && !duration.isEmpty()) {
                        result.add(new CalendarRepeatableEvent(calID, title, description, beginTime, endTime, rRule, duration));
                        // In a do-while, continue jumps straight to the moveToNext condition,
                        // skipping the plain add below.
                        continue;
                    }

                    result.add(new CalendarEvent(calID, title, description, beginTime, endTime));
                }catch (Exception ex) {
                    Log.e("Cal", "Exception while parsing line", ex);
                }
            } while (cur.moveToNext());
        }
        // The per-row catch keeps a parse error from skipping this close.
        cur.close();
        return result;
    }


    /**
     * Unlike getEvents, this queries the Instances table, which expands recurring events into the
     * occurrences overlapping startTime to endTime (epoch milliseconds). Each occurrence becomes a
     * plain CalendarEvent with its own begin time.
     */
    public static List<CalendarEvent> getInstances(Context context, long startTime, long endTime){

        Cursor cur = CalendarContract.Instances.query(context.getContentResolver(),
                new String[]{CalendarContract.Instances.CALENDAR_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.DESCRIPTION,
                        CalendarContract.Instances.DTSTART,
                        CalendarContract.Instances.DTEND,
                        CalendarContract.Instances.DURATION,
                        CalendarContract.Instances.EVENT_LOCATION
                },
                startTime,
                endTime);

        List<CalendarEvent> result = new ArrayList<>(cur.getCount());

        if (cur.moveToFirst()) {
            do {
                try {
                    long calID = Long.parseLong(cur.getString(0));
                    String title = cur.getString(1);
                    String description = cur.getString(2);
                    long beginTime = Long.parseLong(cur.getString(3));

                    String endString = cur.getString(4);
                    String duration = cur.getString(5);

                    long eventEndTime = 0;

                    // A row with only DURATION is logged at Log.wtf level and still added with end
                    // time 0; a row with neither value also ends at 0.
                    if (endString != null && !endString.isEmpty())
                        eventEndTime = Long.parseLong(endString);
                    else if (duration != null && !duration.isEmpty())
                        Log.wtf("Cal", title + " "+ duration);

                    Log.d("Calendar", "Title : "+title+" begin: "+beginTime + " end: "+ endString);
                    result.add(new CalendarEvent(calID, title, description, beginTime, eventEndTime));
                }catch (Exception ex) {
                    Log.e("Cal", "Exception while parsing line", ex);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return result;
    }

}
