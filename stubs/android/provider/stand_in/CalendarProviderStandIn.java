/*
 * Holds everything in a memory-backed SQLite database made in onCreate, so rows last only as long
 * as this provider object, unlike the platform provider's stored database. The Instances table is
 * emptied and rebuilt on every instances query.
 */
package android.provider.stand_in;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Android calendar provider (the calendar app's content provider behind
 * content://com.android.calendar), which Robolectric lacks. Registered under that authority, it
 * keeps calendars and events in an SQLite database of its own (insert and query), and answers
 * instances/when/BEGIN/END with the occurrences of the events overlapping that span, repeating ones
 * (RRULE with DURATION) expanded with google-rfc-2445, joined with their event and calendar columns.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT, eventLocation TEXT, eventTimezone TEXT,"
                + " customAppPackage TEXT)");
        db.execSQL("CREATE TABLE Instances (begin INTEGER, end INTEGER, event_id INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (uri.getPathSegments().get(0).equals("instances")) {
            // instances/when/BEGIN/END
            expand(Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(3)));
            builder.setTables("Instances JOIN Events ON Instances.event_id = Events._id"
                    + " JOIN Calendars ON Events.calendar_id = Calendars._id");
        } else {
            builder.setTables(table(uri));
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String table(Uri uri) {
        switch (uri.getPathSegments().get(0)) {
            case "calendars":
                return "Calendars";
            case "events":
                return "Events";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Fills Instances with the occurrences that overlap [begin, end). */
    private void expand(long begin, long end) {
        db.delete("Instances", null, null);
        Cursor events = db.query("Events", new String[]{"_id", "dtstart", "dtend", "duration", "rrule", "eventTimezone"},
                null, null, null, null, null);
        try {
            while (events.moveToNext()) {
                long start = events.getLong(1);
                long length = events.isNull(2) ? durationMillis(events.getString(3)) : events.getLong(2) - start;
                if (events.isNull(4)) {
                    addInstance(events.getLong(0), start, start + length, begin, end);
                    continue;
                }
                TimeZone zone = events.isNull(5) ? TimeZone.getDefault() : TimeZone.getTimeZone(events.getString(5));
                DateIterator dates = DateIteratorFactory.createDateIterator("RRULE:" + events.getString(4), new Date(start), zone, true);
                dates.advanceTo(new Date(begin - length));
                while (dates.hasNext()) {
                    long instanceStart = dates.next().getTime();
                    if (instanceStart >= end) break;
                    addInstance(events.getLong(0), instanceStart, instanceStart + length, begin, end);
                }
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        } finally {
            events.close();
        }
    }

    private void addInstance(long eventId, long start, long stop, long begin, long end) {
        if (start >= end || stop <= begin) return;
        ContentValues values = new ContentValues();
        values.put("begin", start);
        values.put("end", stop);
        values.put("event_id", eventId);
        db.insert("Instances", null, values);
    }

    /** An RFC 2445 duration such as P3600S, PT1H or P1D, in milliseconds. */
    private static long durationMillis(String duration) {
        Matcher matcher = DURATION.matcher(duration == null ? "" : duration);
        if (!matcher.matches()) return 0;
        long[] unit = {7 * 86400000L, 86400000L, 3600000L, 60000L, 1000L};
        long millis = 0;
        for (int i = 0; i < unit.length; i++) {
            if (matcher.group(i + 1) != null) millis += Long.parseLong(matcher.group(i + 1)) * unit[i];
        }
        return millis;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws in this stub, whereas the platform calendar provider updates
        // calendar and event rows.
        throw new UnsupportedOperationException("The app does not update calendar rows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws in this stub, whereas the platform calendar provider deletes
        // calendar and event rows.
        throw new UnsupportedOperationException("The app does not delete calendar rows");
    }
}
