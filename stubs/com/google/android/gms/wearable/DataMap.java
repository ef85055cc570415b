package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the wearable data layer's DataMap: the keyed values of a data item.
 */
public final class DataMap {

    private final Map<String, Object> values = new HashMap<>();

    public DataMap() {
    }

    DataMap(DataMap other) {
        values.putAll(other.values);
    }

    public void putAsset(String key, Asset asset) {
        values.put(key, asset);
    }

    /** Null when the key is missing. */
    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    Iterable<Object> values() {
        return values.values();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && ((DataMap) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
