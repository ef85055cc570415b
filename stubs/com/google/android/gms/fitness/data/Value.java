package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Fit's Value: the value of one field of a data point. Every field of the
 * stand-in's data types is a float.
 */
public final class Value {

    private float value;

    public void setFloat(float value) {
        this.value = value;
    }

    public float asFloat() {
        return value;
    }

    /**
     * Truncates the float; Google Fit throws for a value not in int format.
     */
    public int asInt() {
        return (int) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
