/*
 * Shows a scrollable month calendar grid with a weekday header, the displayed year and month, and
 * that month's total training time and calories. A CalendarAdapter supplies the days and reports
 * month changes through a listener that updates the header and totals. Two one-shot layout
 * listeners finish setup once sizes are known. One places a horizontal progress bar just above the
 * content area, and the other sets each calendar row to a sixth of the grid height.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.calendar.adapters.CalendarAdapter;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends UIParentActivity {
    private final static String TAG = CalendarActivity.class.getSimpleName();

    private TextView dateView;
    private TextView monthTimeView;
    private TextView monthCaloriesView;
    private GridView calendarView;

    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(null);

        setContentView(R.layout.calendar_activity);

        // Fixed pattern of a four-digit year and a two-digit month, formatted in the US locale.
        dateFormat = new SimpleDateFormat("yyyy MM", Locale.US);

        this.dateView = (TextView) findViewById(R.id.dateView);
        this.monthTimeView = (TextView) findViewById(R.id.monthTime);
        this.monthCaloriesView = (TextView) findViewById(R.id.monthCalories);

        // The bar is added to the window's decor view rather than the layout, so it sits over the
        // window; its height of 15 is in pixels.
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 15));
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);

        final FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.addView(progressBar);
        ViewTreeObserver observer = progressBar.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                View contentView = decorView.findViewById(android.R.id.content);
                // Raised 10 pixels above the content's top edge so it overlaps the area above the
                // content; the listener then removes itself so this runs once.
                progressBar.setY(contentView.getY() - 10);

                ViewTreeObserver observer = progressBar.getViewTreeObserver();
                observer.removeGlobalOnLayoutListener(this);
            }

        });

        this.calendarView = (GridView) findViewById(R.id.calendar);
        final CalendarAdapter calendarAdapter = new CalendarAdapter(this, R.layout.calendar_day, R.id.dayNumber, R.id.training, R.id.dayNotFree);
        calendarAdapter.setOnDateChangeListener(new CalendarAdapter.OnDateChangeListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void monthChanged(int year, int month, List<TrainingData> monthTraining) {
                // The deprecated Date constructor takes years since 1900 and treats month as
                // zero-based, so the adapter's month value is used as zero-based here.
                CalendarActivity.this.dateView.setText(dateFormat.format(new Date(year - 1900, month, 1)));

                // A null list clears both totals, unlike an empty list, which shows zero.
                if (monthTraining != null) {
                    updateMonthTimeAndCalories(monthTraining);
                } else {
                    CalendarActivity.this.monthTimeView.setText("");
                    CalendarActivity.this.monthCaloriesView.setText("");
                }
            }
        });
        this.calendarView.setAdapter(calendarAdapter);
        // Starts in the middle of the adapter's very large range so the user can scroll far both
        // ways, with the row of this month's first day at the top (today is at HALF_MAX_VALUE
        // plus its weekday's column).
        Calendar today = Calendar.getInstance();
        // For example, on Wednesday the 10th DAY_OF_WEEK is 4, so the position is HALF_MAX_VALUE +
        // 4 - 10 = HALF_MAX_VALUE - 6.
        this.calendarView.setSelection(CalendarAdapter.HALF_MAX_VALUE + today.get(Calendar.DAY_OF_WEEK) - today.get(Calendar.DAY_OF_MONTH));

        ViewTreeObserver observerCalendar = this.calendarView.getViewTreeObserver();
        if (observerCalendar.isAlive()) {
            observerCalendar.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver observer = CalendarActivity.this.calendarView.getViewTreeObserver();
                    // Removed before measuring so the row height is set only once; for example, a
                    // 900 pixel grid gives rows of 150, and any remainder of the integer division
                    // is left unused.
                    observer.removeOnGlobalLayoutListener(this);

                    // six week rows fill the grid height
                    calendarAdapter.setRowHeight(CalendarActivity.this.calendarView.getHeight() / 6);
                }
            });
        }

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getShortWeekdays();
        // getShortWeekdays() leaves index 0 unused and stores Sunday through Saturday at 1 to 7,
        // so the copy holds seven names starting with Sunday, in the default locale.
        String[] calendarDays = Arrays.copyOfRange(weekdays, 1, weekdays.length);

        GridView calendarTitle = (GridView) findViewById(R.id.calendarTitle);
        ArrayAdapter<String> calendarTitleAdapter = new ArrayAdapter<>(this, R.layout.calendar_title_item, calendarDays);
        calendarTitle.setAdapter(calendarTitleAdapter);
    }

    @Override
    public ViewGroup getRootView() {

        // Returns the root of the calendar grid's view hierarchy, so it relies on onCreate having
        // set calendarView.
        return (ViewGroup) calendarView.getRootView();
    }

    /**
     * Sums time and secondary values over the month's trainings; for example, times 1800 and 2400
     * with values 300 and 450 show getTimeString(4200) and "750 cal".
     */
    private void updateMonthTimeAndCalories(List<TrainingData> monthTraining) {
        long time = 0;
        int calories = 0;

        for (TrainingData trainingData : monthTraining) {
            time += trainingData.getTime();
            calories += trainingData.getSecondaryValue();
        }

        this.monthTimeView.setText(SportGearTracker.getTimeString(time));
        this.monthCaloriesView.setText(calories + " cal"); //TODO use some localize key
    }

}
