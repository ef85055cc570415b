package com.google.android.gms.wearable;

import android.content.Context;

import java.util.List;

/**
 * Stand-in entry point, not part of the wearable data layer's API: the other end of the layer, the
 * watch, played by a run or test. A peer node exists only once added here; what the watch syncs
 * and sends is put in here, and what this device sent it is read here.
 */
public final class WearablePeer {

    private WearablePeer() {
    }

    /** The watch comes into reach: node listeners and the app's listener service hear onPeerConnected. */
    public static Node connect(Context context, String nodeId, String displayName) {
        return DataLayer.get(context).connectPeer(nodeId, displayName);
    }

    /** The watch goes out of reach: node listeners and the app's listener service hear onPeerDisconnected. */
    public static void disconnect(Context context, String nodeId) {
        DataLayer.get(context).disconnectPeer(nodeId);
    }

    /** The watch puts a data item (assets carried whole); data listeners hear of the change. */
    public static void putDataItem(Context context, String nodeId, PutDataMapRequest request) {
        DataLayer.get(context).put(nodeId, request.asPutDataRequest());
    }

    /** The watch sends a message to this device; returns the message's request id. */
    public static int sendMessage(Context context, String nodeId, String path, byte[] data) {
        return DataLayer.get(context).receiveFromPeer(nodeId, path, data);
    }

    /** The messages this device sent the watch, in order. */
    public static List<MessageEvent> getReceivedMessages(Context context, String nodeId) {
        return DataLayer.get(context).getSentMessages(nodeId);
    }

    /** The values of the latest data item at the path, put by any node (this device's too), or null. */
    public static DataMap getDataMap(Context context, String path) {
        DataItem item = DataLayer.get(context).getItem(path);
        return item == null ? null : item.getDataMap();
    }
}
