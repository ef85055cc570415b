package com.google.android.gms.wearable;

/**
 * Stand-in for the wearable data layer's PutDataRequest: a data item to be put, its path and a
 * copy of its values.
 */
public final class PutDataRequest {

    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = new DataMap(dataMap);
    }

    String getPath() {
        return path;
    }

    DataMap getDataMap() {
        return dataMap;
    }

    @Override
    public String toString() {
        return "PutDataRequest[path=" + path + ", " + dataMap + "]";
    }
}
