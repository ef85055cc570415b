/*
 * Holds a year and month pair whose equality and hashing both use the two fields, so equal pairs
 * match as hash map keys or set elements.
 */
package com.galtania.android.sport_gear_tracker.model;

public class CalendarMonth {

	private int year;
	private int month;

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public CalendarMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CalendarMonth that = (CalendarMonth) o;
		if (month != that.month) return false;
		return year == that.year;
	}

	@Override
	public int hashCode() {
		int result = year;
		// Standard 31-multiplier combination: year 2020, month 3 gives 31 * 2020 + 3 = 62623.
		result = 31 * result + month;
		return result;
	}
}
