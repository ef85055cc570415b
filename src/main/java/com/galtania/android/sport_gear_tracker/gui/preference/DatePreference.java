/*
 * Preference holding a date as epoch milliseconds in default shared preferences, kept in a
 * Calendar that is loaded at construction. A click opens a DatePickerDialog seeded from that
 * Calendar. Choosing a date updates the Calendar, commits the new millisecond value and calls the
 * change listener.
 */
package com.galtania.android.sport_gear_tracker.gui.preference;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.DatePicker;

import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePreference extends Preference implements DatePickerDialog.OnDateSetListener
{

	public DatePreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		long mills;
		// Falls back to the current time when reading fails, since getLong throws if the key holds
		// a value of another type.
		try
		{
			mills = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(getKey(), System.currentTimeMillis());
		}
		catch (Exception e)
		{
			mills = System.currentTimeMillis();
		}
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mills);
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) 
	{
		// Only year, month and day change; the time of day from the earlier value is kept. The
		// month is zero-based, as Calendar expects.
		calendar.set(year, monthOfYear, dayOfMonth);
		// commit writes synchronously, before the change listener runs.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(getKey(), calendar.getTimeInMillis()).commit();
		callChangeListener(this);
	}
	
	@Override
	protected void onClick() 
	{
		super.onClick();
		showDateDialog();
	}

	private Calendar calendar;
	private void showDateDialog()
	{
		DatePickerDialog dialog = new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		dialog.show();
		Calendar c = Calendar.getInstance();
		Resources res = getContext().getResources();
		Window window = dialog.getWindow();
		// Hides the calendar view part of the picker.
		dialog.getDatePicker().setCalendarViewShown(false);
		Style.changeDialogStyle(res, window);
		DatePicker dp = dialog.getDatePicker();
		// Selectable range: from 104 years ago up to 4 years ago
		c.set(Calendar.YEAR, c.get(Calendar.YEAR)-4);
		dp.setMaxDate(c.getTimeInMillis());
		c.set(Calendar.YEAR, c.get(Calendar.YEAR)-100);
		dp.setMinDate(c.getTimeInMillis());
		Style.changePickerStyle(dp, getContext());
	}
	
	@Override
	public String toString() 
	{
		// Formats as a two-digit day and month and a four-digit year, separated by spaces, in the
		// device's default locale.
		SimpleDateFormat df = new SimpleDateFormat("dd MM yyyy");
		return df.format(getValue()); 
	}
	
	public long getValue()
	{
		return calendar.getTimeInMillis();
	}
	
}
