package com.galtania.chartbuilder.gui;

import java.io.Serializable;

/**
 * One gradient zone: its upper bound as a fraction of the maximum value, its colour and name.
 * Stored as JSON by its field names.
 */
public class Zone implements Serializable {
    /**
     * A fraction of the maximum; for example, 0.6 with a maximum of 200 puts the bound at 120.
     */
    private float percent;
    private int color;
    /**
     * Null when the zone is built with the two-argument constructor.
     */
    private String name;

    public Zone(float percent, int color) {
        this(percent, color, null);
    }

    public Zone(float percent, int color, String name) {
        this.percent = percent;
        this.color = color;
        this.name = name;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public int getColor() {
        return color;
    }
}
