package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for the wearable data layer's DataItem: the values put at wear://node/path by a node.
 */
public final class DataItem {

    private final Uri uri;
    private final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
