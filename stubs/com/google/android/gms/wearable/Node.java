package com.google.android.gms.wearable;

/**
 * Stand-in for the wearable data layer's Node: a device of the network, here the watch a run or
 * test adds through WearablePeer.
 */
public interface Node {
    String getId();

    String getDisplayName();
}
