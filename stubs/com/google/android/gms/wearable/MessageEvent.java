package com.google.android.gms.wearable;

/**
 * Stand-in for the wearable data layer's MessageEvent: a message from a node, with the request id
 * its sender got.
 */
public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
