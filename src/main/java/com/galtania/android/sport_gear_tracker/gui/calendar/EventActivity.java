/*
 * Screen for composing a calendar event, with title and description fields, start and end date and
 * time fields, and a repeat spinner. Two Calendar fields hold the chosen start and end. onCreate
 * seeds them from the launching intent, shows them through the date and time formats, and attaches
 * picker listeners that edit the same Calendar objects in place and rewrite the tapped field. The
 * options menu offers discard, which closes the screen, and nothing here writes to the calendar.
 */
package com.galtania.android.sport_gear_tracker.gui.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.UIParentActivity;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EventActivity extends UIParentActivity{

    private EditText titleEdit;
    private EditText descriptionEdit;
    private TextView startTimeView;
    private TextView startDateView;
    private TextView endTimeView;
    private TextView endDateView;


    /**
     * Both start as the instant the activity object is created. prepareNewEvent moves both, and
     * the picker listeners change single fields of these same objects.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();

    private Spinner repeatRuleSpinner;

    /**
     * Shared by onCreate and the date listener, so the text matches on first show and after a
     * pick.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyy", Locale.US);
    /**
     * 24-hour hours and minutes, matching the 24-hour time picker below.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Entries of the repeat spinner; choosing one only shows a toast with its position.
     */
    String data [] = {"Once", "two","three","four", "five"};

    /**
     * Intent actions that decide how onCreate seeds the times; the EXTRA_ constants are intent
     * extra names.
     */
    public static final String ACTION_NEW_EVENT = "ACTION_NEW_EVENT";
    public static final String ACTION_EDIT_EVENT = "ACTION_EDIT_EVENT";

    public static final String EXTRA_START_TIME = "EXTRA_START_TIME";
    public static final String EXTRA_END_TIME = "EXTRA_END_TIME";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_event_activity);

        getActionBar().setTitle(null);


        titleEdit = (EditText) findViewById(R.id.title);
        descriptionEdit = (EditText) findViewById(R.id.description);
        startTimeView = (TextView) findViewById(R.id.startTimeText);
        startDateView = (TextView) findViewById(R.id.startDateText);
        endTimeView = (TextView) findViewById(R.id.endTimeText);
        endDateView = (TextView) findViewById(R.id.endDateText);



        // The launching intent must carry an action, since switching on a null string throws
        // NullPointerException. Edit and unknown actions leave both times at creation time.
        String action = getIntent().getAction();
        switch (action){
            case ACTION_NEW_EVENT:
                prepareNewEvent();
                break;
            case ACTION_EDIT_EVENT:

                break;
            default:
                break;
        }

        startTimeView.setText(timeFormat.format(startCalendar.getTime()));
        startDateView.setText(dateFormat.format(startCalendar.getTime()));

        endTimeView.setText(timeFormat.format(endCalendar.getTime()));
        endDateView.setText(dateFormat.format(endCalendar.getTime()));

        // Each listener gets the Calendar it edits and the view it rewrites, so the start and end
        // pickers stay independent.
        startDateView.setOnClickListener(new DateViewClickListener(startCalendar, startDateView, "Start date"));
        startTimeView.setOnClickListener(new TimeViewClickListener(startCalendar, startTimeView, "Start time"));
        endDateView.setOnClickListener(new DateViewClickListener(endCalendar, endDateView, "End date"));
        endTimeView.setOnClickListener(new TimeViewClickListener(endCalendar, endTimeView, "End time"));


        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, data);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        repeatRuleSpinner = (Spinner) findViewById(R.id.repeatRuleSpinner);

        repeatRuleSpinner.setAdapter(adapter);

        repeatRuleSpinner.setPrompt("Title");

        repeatRuleSpinner.setSelection(0);

        // The listener only reports the chosen position in a toast; no repeat rule is kept.
        repeatRuleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
                Toast.makeText(getBaseContext(),"Position = " + position,Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Takes the start from EXTRA_START_TIME in epoch milliseconds, defaulting to now, and puts the
     * end one hour later. add carries into the date, so a start at 23:30 gives an end at 00:30 on
     * the next day.
     */
    private void prepareNewEvent(){
        Intent intent = getIntent();
        startCalendar.setTimeInMillis(intent.getLongExtra(EXTRA_START_TIME, System.currentTimeMillis()));
        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
        endCalendar.add(Calendar.HOUR_OF_DAY, 1);
    }

    /**
     * Opens a date picker preset to the calendar's date. On confirm it sets year, month and day,
     * keeping the time of day, stores the calendar as the view's tag and refreshes the text.
     * Months are zero-based in both Calendar and DatePicker, so they pass through unchanged.
     */
    private class DateViewClickListener implements View.OnClickListener{

        private Calendar calendar;
        private TextView editText;
        private String pickerTitle;

        private DateViewClickListener(Calendar calendar, TextView editText, String pickerTitle) {
            this.calendar = calendar;
            this.editText = editText;
            this.pickerTitle = pickerTitle;
        }

        @Override
        public void onClick(View v) {
            int mYear = calendar.get(Calendar.YEAR);
            int mMonth = calendar.get(Calendar.MONTH);
            int mDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Launch Date Picker Dialog
            final DatePickerDialog mDatePicker=new DatePickerDialog(EventActivity.this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datepicker, int selectedyear,int selectedmonth, int selectedday) {
                    calendar.set(Calendar.YEAR, selectedyear);
                    calendar.set(Calendar.MONTH, selectedmonth);
                    calendar.set(Calendar.DAY_OF_MONTH, selectedday);

                    editText.setTag(calendar);

                    editText.setText(dateFormat.format(calendar.getTime()));
                }
            }, mYear, mMonth, mDay);
            mDatePicker.setTitle(pickerTitle);
            mDatePicker.show();

            // Styling is applied after show(), to the dialog window and picker now on screen.
            Resources res = getBaseContext().getResources();
            Window window = mDatePicker.getWindow();
            Style.changeDialogStyle(res, window);

            Style.changePickerStyle(mDatePicker.getDatePicker(), getApplicationContext());
        }
    }

    /**
     * Same pattern for hour and minute with a 24-hour picker; the calendar's date, seconds and
     * milliseconds stay as they were.
     */
    private class TimeViewClickListener implements View.OnClickListener{

        private Calendar calendar;
        private TextView editText;
        private String pickerTitle;

        private TimeViewClickListener(Calendar calendar, TextView editText, String pickerTitle) {
            this.calendar = calendar;
            this.editText = editText;
            this.pickerTitle = pickerTitle;
        }

        @Override
        public void onClick(View v) {
            int mHour = calendar.get(Calendar.HOUR_OF_DAY);
            int mMinute = calendar.get(Calendar.MINUTE);

            // Launch Time Picker Dialog
            final TimePickerDialog mTimePicker = new TimePickerDialog(EventActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);

                    editText.setTag(calendar);

                    editText.setText(timeFormat.format(calendar.getTime()));

                }
            }, mHour, mMinute, true);

            mTimePicker.setTitle(pickerTitle);

            mTimePicker.show();

            Resources res = getBaseContext().getResources();
            Window window = mTimePicker.getWindow();
            Style.changeDialogStyle(res, window);

            Style.changeTimePickerStyle(mTimePicker, getApplicationContext());


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_event, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Discard finishes the activity without saving anything, and every item, discard included, is
     * still passed on to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {


            case R.id.discardEvent:
                finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }


    /**
     * Derived from titleEdit, so it only works after onCreate has found that view.
     */
    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) titleEdit.getRootView();
    }
}
