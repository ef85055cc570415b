package com.google.android.gms.wearable;

/**
 * Stand-in for the wearable data layer's DataEvent: a data item that changed.
 */
public final class DataEvent {

    public static final int TYPE_CHANGED = 1;

    private final DataItem dataItem;

    DataEvent(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    /**
     * This is always TYPE_CHANGED, so deletions are never reported here, while the platform also
     * sends TYPE_DELETED.
     */
    public int getType() {
        return TYPE_CHANGED;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
