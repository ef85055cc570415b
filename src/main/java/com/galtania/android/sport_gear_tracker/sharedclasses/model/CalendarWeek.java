/*
 * Year-and-week-number value that uses the same field-by-field equality and hashing pattern as
 * CalendarMonth.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.model;

public class CalendarWeek {
    /**
     * These fields are package-private, so classes in this package can change them directly, which
     * alters the hash of an instance already stored in a set.
     */
    int year;
    int weekNumber;

    public CalendarWeek(int year, int weekNumber) {
        this.year = year;
        this.weekNumber = weekNumber;
    }

    public int getYear() {
        return year;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarWeek that = (CalendarWeek) o;

        return weekNumber == that.weekNumber && year == that.year;

    }

    @Override
    public int hashCode() {
        // The hash is 31 * year + weekNumber; for example, year 2 and week 10 give 72.
        int result = year;
        result = 31 * result + weekNumber;
        return result;
    }
}
