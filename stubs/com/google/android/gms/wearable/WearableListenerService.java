package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the wearable data layer's WearableListenerService: an app's service that the data
 * layer binds with the action BIND_LISTENER_INTENT_ACTION (found by the manifest filter) to tell
 * it of data changes, messages and peers, on the main thread. It is also a listener of each kind,
 * for registering through a client.
 */
public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener {

    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    /** The binder the data layer gets: it leads to the service itself. */
    static final class ListenerBinder extends Binder {
        final WearableListenerService service;

        ListenerBinder(WearableListenerService service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BIND_LISTENER_INTENT_ACTION.equals(intent.getAction()) ? new ListenerBinder(this) : null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
