/*
 * Immutable year-and-month value compared field by field, so it works as a hash key and inside
 * CalendarDay.equals.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

public class CalendarMonth {
    private int year;
    private int month;

    public CalendarMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarMonth that = (CalendarMonth) o;

        return month == that.month && year == that.year;

    }

    @Override
    public int hashCode() {
        // The hash is 31 * year + month; for example, year 5 and month 3 give 158.
        int result = year;
        result = 31 * result + month;
        return result;
    }
}
