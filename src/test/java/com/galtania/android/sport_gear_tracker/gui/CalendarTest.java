/*
 * Checks the calendar screen from end to end under Robolectric. Before each test, a calendar named
 * Home is inserted through a content provider registered under the calendar authority, along with
 * a weekly Swim, a two-hour Match and a row without a start. openCalendar opens the screen from
 * the main menu and records the grid and today's position in it. dayDialog then builds one day's
 * cell and taps it, and hoursWithEvents reads that day's dialog back as hour-row text. Because
 * grid and todayIndex are set only by openCalendar, it must run before dayDialog. Every time used
 * is today at 10:00 plus whole days.
 */
package com.galtania.android.sport_gear_tracker.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract;
import android.provider.stand_in.CalendarProviderStandIn;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.calendar.CalendarUtils;
import com.galtania.android.sport_gear_tracker.gui.calendar.EventActivity;
import com.galtania.android.sport_gear_tracker.gui.calendar.adapters.CalendarAdapter;
import com.galtania.android.sport_gear_tracker.model.CalendarEvent;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** The calendar: month view, day dialog, new event screen, with the user's events from the calendar app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {

    /**
     * Milliseconds in 24 hours, 86,400,000. A whole-day offset from 10:00 stays on the intended
     * date even across a one-hour daylight-saving shift.
     */
    private static final long DAY = 24 * 3600000L;
    /** Today at 10:00. */
    private final Calendar today = Calendar.getInstance();
    /**
     * Set by openCalendar and read by dayDialog and by the scans of the grid's cells.
     */
    private GridView grid;
    /**
     * Today's cell counted from the grid's first visible position, so i - todayIndex is a cell's
     * offset in days from today.
     */
    private int todayIndex;

    @Before
    public void calendarAppWithTheUsersCalendar() {
        // Registers CalendarProviderStandIn under the com.android.calendar authority, so the app's
        // queries through the content resolver reach it. It must be set up before the inserts
        // below.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home");
        // addEvent files every event under calendar id 1, the id this first calendar row is
        // expected to get.
        Phone.app().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        // Seconds and milliseconds are cleared too, so event times line up exactly with hour rows
        // whatever time the test runs.
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Weekly, three times from today, an hour at 10:00; a two-hour match the day after tomorrow.
        addEvent("Swim", today.getTimeInMillis(), null, "P3600S", "FREQ=WEEKLY;COUNT=3");
        // Starts two days from today at 10:00 and ends 7,200,000 ms later, so it covers both the
        // 10:00 and the 11:00 rows.
        addEvent("Match", today.getTimeInMillis() + 2 * DAY, today.getTimeInMillis() + 2 * DAY + 7200000, null, null);
        // A row without a start is left out.
        addEvent("Broken", null, today.getTimeInMillis(), null, null);
    }

    @Test
    public void monthViewMarksEachDaysTrainingsAndEventsAndTotalsTheMonth() {
        // The first day of next month, still at 10:00 because it is cloned from today.
        Calendar nextMonth = (Calendar) today.clone();
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        // One recording today and one on the first of next month. Only today's must count in this
        // month's totals, but both show a mark because the next month's first falls in the grid.
        TrainingLogs.record(today.getTimeInMillis(), 10, 140, null);
        TrainingLogs.record(nextMonth.getTimeInMillis(), 10, 140, null);
        Activity calendar = openCalendar();

        List<Integer> trainingDays = new ArrayList<>();
        List<Integer> eventDays = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Collects the offsets in days from today of cells whose training mark is visible; the
            // next line does the same for event marks.
            if (grid.getChildAt(i).findViewById(R.id.training).getVisibility() == View.VISIBLE) trainingDays.add(i - todayIndex);
            if (grid.getChildAt(i).findViewById(R.id.dayNotFree).getVisibility() == View.VISIBLE) eventDays.add(i - todayIndex);
        }
        // Dividing as a double and rounding absorbs a daylight-saving hour: 23 days less an hour
        // is 22.96 days, which rounds to 23.
        int daysToNextMonth = (int) Math.round((nextMonth.getTimeInMillis() - today.getTimeInMillis()) / (double) DAY);
        // Seven rows from the row of this month's first day always reach the next month's first,
        // so its mark is expected there.
        assertEquals(Arrays.asList(0, daysToNextMonth), trainingDays);
        // Seven rows are shown: the third Swim is on screen unless today is late in the month.
        assertEquals(Arrays.asList(0, 2, 7, 14).subList(0, todayIndex + 14 < grid.getChildCount() ? 4 : 3), eventDays);

        // This month is shown, from the row of its first day; it has one training.
        int firstDayIndex = todayIndex - today.get(Calendar.DAY_OF_MONTH) + 1;
        // For example, today the 15th at index 17 gives 17 - 15 + 1 = 3. The check holds only when
        // the first day falls in the top row, indexes 0 to 6.
        assertTrue("" + firstDayIndex, firstDayIndex >= 0 && firstDayIndex < 7);
        // The header shows today's year and month as digits.
        assertEquals(new SimpleDateFormat("yyyy MM", Locale.US).format(today.getTime()), text(calendar, R.id.dateView));
        // Only today's recording counts toward the totals, giving 00:10 and 131 cal; the recording
        // on the first of next month is outside them.
        assertEquals("00:10 131 cal", text(calendar, R.id.monthTime) + " " + text(calendar, R.id.monthCalories));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void onlySaturdaysAndSundaysAreHolidaysWhereTheWeekStartsOnMonday() {
        // Confirms the en-rGB qualifier took effect before the grid is built, so the result
        // concerns a Monday-first week.
        assertEquals(Calendar.MONDAY, Calendar.getInstance().getFirstDayOfWeek());
        openCalendar();
        TreeSet<Integer> holidays = new TreeSet<>();
        Calendar day = (Calendar) today.clone();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView number = (TextView) grid.getChildAt(i).findViewById(R.id.dayNumber);
            // A cell's date is today plus its offset in whole days.
            day.setTimeInMillis(today.getTimeInMillis() + (i - todayIndex) * DAY);
            // Records the weekday of each cell whose number is drawn in yellow. The TreeSet drops
            // repeats, so several weeks of Saturdays reduce to one entry.
            if (number.getCurrentTextColor() == Phone.app().getColor(R.color.yellow)) holidays.add(day.get(Calendar.DAY_OF_WEEK));
        }
        assertEquals(new TreeSet<>(Arrays.asList(Calendar.SUNDAY, Calendar.SATURDAY)), holidays);
    }

    @Test
    public void aDayOpensItsDialogWithItsTrainingsAndEventsByHour() {
        // Half an hour after today's 10:00, so the training falls in the 10:00 row alongside Swim.
        long trainingStart = today.getTimeInMillis() + 1800000;
        TrainingLogs.record(trainingStart, 10, 140, null);
        openCalendar();
        Dialog day = dayDialog(0);
        ListView hours = (ListView) day.findViewById(R.id.dayDialogList);
        // Position 10 of the list is the 10:00 row, and its eventsRootView holds one child per
        // mark.
        ViewGroup marks = (ViewGroup) hours.getAdapter().getView(10, null, hours).findViewById(R.id.eventsRootView);
        // The training's mark, then the event's, each in its own colour.
        assertEquals(Phone.app().getColor(R.color.yellow), ((ColorDrawable) marks.getChildAt(0).getBackground()).getColor());
        assertEquals(Phone.app().getColor(R.color.green), ((ColorDrawable) marks.getChildAt(1).getBackground()).getColor());
        // The training's text is its formatted start, followed by Swim. Today has no other events,
        // so only the 10:00 row is listed.
        assertEquals(Arrays.asList("10:00 - 11:00 " + SportGearTracker.formatDateString(trainingStart) + " Swim"), hoursWithEvents(day));
        // The two-hour Match fills two rows.
        assertEquals(Arrays.asList("10:00 - 11:00 Match", "11:00 - 12:00 Match"), hoursWithEvents(dayDialog(2)));
        // A later week's occurrence keeps its time of day.
        assertEquals(Arrays.asList("10:00 - 11:00 Swim"), hoursWithEvents(dayDialog(7)));
        // Day 21 is past the third occurrence at day 14, because COUNT=3 ends the series there.
        assertEquals(Arrays.asList(), hoursWithEvents(dayDialog(21)));
    }

    @Test
    public void aRepeatingEventIsReadOnceWhateverTheFormOfItsDuration() {
        // Daily, twice from tomorrow, an hour at 10:00 written with the time designator.
        addEvent("Run", today.getTimeInMillis() + DAY, null, "PT1H", "FREQ=DAILY;COUNT=2");
        // Lists the titles of what getEvents returns when given null. Broken, which has no start,
        // must be absent, and Run, with its PT1H duration, must appear once.
        List<String> titles = new ArrayList<>();
        for (CalendarEvent event : CalendarUtils.getEvents(Phone.app(), null)) titles.add(event.getTitle());
        assertEquals(Arrays.asList("Swim", "Match", "Run"), titles);
        openCalendar();
        // Run's first occurrence, tomorrow at 10:00, fills exactly one hour, the same as Swim's
        // P3600S.
        assertEquals(Arrays.asList("10:00 - 11:00 Run"), hoursWithEvents(dayDialog(1)));
    }

    @Test
    public void anEventOverTheMonthsEndIsListedOnBothItsDays() {
        // The last day of this month at 22:00, so the four-hour event runs to 02:00 on the first
        // of next month.
        Calendar lastDay = (Calendar) today.clone();
        lastDay.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
        lastDay.set(Calendar.HOUR_OF_DAY, 22);
        addEvent("Night run", lastDay.getTimeInMillis(), lastDay.getTimeInMillis() + 4 * 3600000L, null, null);
        openCalendar();
        // Days from today to the month's last day; adding 1 reaches next month's first day.
        int daysToLast = lastDay.get(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH);
        // The day's other events lie between 10:00 and 12:00.
        List<String> last = hoursWithEvents(dayDialog(daysToLast));
        List<String> first = hoursWithEvents(dayDialog(daysToLast + 1));
        // Takes the last two rows with events. If today is the last day, Swim's 10:00 row comes
        // earlier in the list, which is why only the tail is compared.
        assertEquals(Arrays.asList("22:00 - 23:00 Night run", "23:00 - 24:00 Night run"), last.subList(Math.max(0, last.size() - 2), last.size()));
        // Takes the first two rows of the next day, expected at 00:00 and 01:00. Math.min keeps
        // subList in range, so a shorter list fails on its content rather than with an exception.
        assertEquals(Arrays.asList("00:00 - 01:00 Night run", "01:00 - 02:00 Night run"), first.subList(0, Math.min(2, first.size())));
    }

    @Test
    public void anHourOfTheDayDialogOpensANewOneHourEventWithPickersAndRepeatChoice() {
        // Tapping the 15:00 row of the day after tomorrow should open a new event at that hour.
        openCalendar();
        ListView hours = (ListView) dayDialog(2).findViewById(R.id.dayDialogList);
        hours.getAdapter().getView(15, null, hours).performClick();
        Activity event = Phone.next();
        assertEquals(EventActivity.class, event.getClass());
        // The expected date text, two days from today, in the event screen's "dd MM yyyy" form.
        Calendar start = (Calendar) today.clone();
        start.add(Calendar.DAY_OF_MONTH, 2);
        String date = new SimpleDateFormat("dd MM yyyy", Locale.US).format(start.getTime());
        // The end defaults to one hour after the start: 15:00 to 16:00 on the same date.
        assertEquals(date + " 15:00 " + date + " 16:00", text(event, R.id.startDateText) + " " + text(event, R.id.startTimeText)
                + " " + text(event, R.id.endDateText) + " " + text(event, R.id.endTimeText));

        event.findViewById(R.id.startDateText).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 0 is shown as 01.
        datePicker.updateDate(2030, 0, 31);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        event.findViewById(R.id.endTimeText).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(17, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Only the start date and the end time have changed. The end date keeps the tapped day, so
        // here the start may lie after the end.
        assertEquals("31 01 2030 15:00 " + date + " 17:45", text(event, R.id.startDateText) + " " + text(event, R.id.startTimeText)
                + " " + text(event, R.id.endDateText) + " " + text(event, R.id.endTimeText));

        Spinner repeat = (Spinner) event.findViewById(R.id.repeatRuleSpinner);
        // Five repeat choices, with Once selected for a new event.
        assertEquals(5, repeat.getCount());
        assertEquals("Once", repeat.getSelectedItem());

        // Discarding through the menu ends the event screen.
        shadowOf(event).clickMenuItem(R.id.discardEvent);
        assertTrue(event.isFinishing());
    }

    /**
     * Starts the main screen, opens the calendar from its menu and records the grid and today's
     * index for the other helpers.
     */
    private Activity openCalendar() {
        shadowOf(Phone.start()).clickMenuItem(R.id.calendar);
        Activity calendar = Phone.next();
        // todayIndex is HALF_MAX_VALUE plus today's weekday less one, minus the first visible
        // position. A Wednesday, for example, has DAY_OF_WEEK 4 and so adds 3.
        grid = (GridView) calendar.findViewById(R.id.calendar);
        // Today's position in the grid, as the adapter counts positions.
        todayIndex = CalendarAdapter.HALF_MAX_VALUE + today.get(Calendar.DAY_OF_WEEK) - 1 - grid.getFirstVisiblePosition();
        return calendar;
    }

    /** A day's cell as the grid gets it from the adapter, on screen or not, tapped. */
    private Dialog dayDialog(int daysFromToday) {
        // todayIndex is relative to the first visible position, so that position is added back to
        // get the adapter's position. The cell is built fresh and clicked, which also works for
        // days off screen.
        grid.getAdapter().getView(grid.getFirstVisiblePosition() + todayIndex + daysFromToday, null, grid).performClick();
        // The click is expected to show a dialog, which ShadowDialog returns as the most recent
        // one.
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's hour rows that have events: "10:00 - 11:00 Title ...". */
    private static List<String> hoursWithEvents(Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.dayDialogList);
        List<String> hours = new ArrayList<>();
        // Builds every hour row from the adapter rather than from the list's children, so rows off
        // screen are read too.
        for (int hour = 0; hour < list.getAdapter().getCount(); hour++) {
            View row = list.getAdapter().getView(hour, null, list);
            ViewGroup events = (ViewGroup) row.findViewById(R.id.eventsRootView);
            StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.timeView)).getText());
            // Appends the text of each mark after the hour, for example "10:00 - 11:00 Match".
            for (int i = 0; i < events.getChildCount(); i++) text.append(' ').append(((TextView) events.getChildAt(i)).getText());
            // Rows without marks are left out, so only hours with events are returned.
            if (events.getChildCount() > 0) hours.add(text.toString());
        }
        // Dismisses the dialog after reading, so the next dayDialog call picks up a newly shown
        // dialog.
        dialog.findViewById(R.id.dismissDialog).performClick();
        return hours;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Inserts one event row through the content resolver. A null argument is stored as a null
     * column, so callers can give either an end or a duration and can omit the start or the rule.
     */
    private static void addEvent(String title, Long start, Long end, String duration, String rule) {
        ContentValues event = new ContentValues();
        // Id 1 is the id expected for the Home calendar inserted in setup.
        event.put(CalendarContract.Events.CALENDAR_ID, 1);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        event.put(CalendarContract.Events.DURATION, duration);
        event.put(CalendarContract.Events.RRULE, rule);
        Phone.app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }
}
