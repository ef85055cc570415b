package com.galtania.chartbuilder.gui;

/**
 * Visible time span, line colours and line widths of a chart's lines.
 */
public class ChartParams {
    private final int timeVis;
    /**
     * One entry per line of the chart, matched by index with strokeWidth. The arrays are kept as
     * given, so a caller's changes show through.
     */
    private final int[] color;
    private final int[] strokeWidth;

    public ChartParams(int timeVis, int[] color, int[] strokeWidth) {
        this.timeVis = timeVis;
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    public int getTimeVis() {
        return timeVis;
    }

    public int[] getColor() {
        return color;
    }

    public int[] getStrokeWidth() {
        return strokeWidth;
    }
}
