package com.galtania.chartbuilder;

/**
 * How a chart labels its time axis.
 */
public class ChartBuilder {
    /** Minutes counted from the start of the chart. */
    public static final int TYPE_LAST_VALUE = 0;
    /** Clock time (hours and minutes) of each mark. */
    public static final int TYPE_INTERVALS_VALUE = 1;
}
