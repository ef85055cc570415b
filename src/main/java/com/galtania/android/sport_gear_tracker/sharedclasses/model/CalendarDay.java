/*
 * A calendar day given as a day number inside a CalendarMonth built from the year and month passed
 * in. It offers a display string, a java.util.Date and value equality that also covers the hidden
 * flag.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

import java.util.Date;

public class CalendarDay {

	private int dayNumber;
	private CalendarMonth calendarMonth;
	private boolean hidden;

	public CalendarDay(int yearNumber, int monthNumber, int dayNumber) {
		this.dayNumber = dayNumber;
		calendarMonth = new CalendarMonth(yearNumber, monthNumber);
	}

	public String getDayNumberString() {
		// Day 0 renders as an empty string.
		return dayNumber == 0 ? "" : Integer.toString(dayNumber);
	}

	public int getMonthNumber() {
		return calendarMonth.getMonth();
	}

	public CalendarMonth getCalendarMonth() {
		return calendarMonth;
	}

	public int getYearNumber() {
		return calendarMonth.getYear();
	}

	public int getDayNumber() {
		return dayNumber;
	}
	
	public Date getDate(){
		// Date's deprecated constructor takes years since 1900 and a zero-based month, so the
		// stored month is read as 0 for January. Because the constructor is lenient, day 0 rolls
		// back to the previous month's last day.
		return new Date(calendarMonth.getYear() - 1900, calendarMonth.getMonth(),dayNumber);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CalendarDay that = (CalendarDay) o;

		// The hidden flag takes part, so two days with the same date but different hidden flags
		// are unequal; hashCode mixes the same three fields.
		return dayNumber == that.dayNumber && hidden == that.hidden && calendarMonth.equals(that.calendarMonth);
	}

	@Override
	public int hashCode() {
		int result = dayNumber;
		result = 31 * result + calendarMonth.hashCode();
		result = 31 * result + (hidden ? 1 : 0);
		return result;
	}
}
