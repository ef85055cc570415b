package com.google.android.gms.wearable;

/**
 * Stand-in for the wearable data layer's DataMapItem: the DataMap view of a data item.
 */
public final class DataMapItem {

    private final DataItem dataItem;

    private DataMapItem(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem);
    }

    public DataMap getDataMap() {
        return dataItem.getDataMap();
    }
}
