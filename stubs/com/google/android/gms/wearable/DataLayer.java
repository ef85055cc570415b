package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the wearable data layer itself, for the life of the app's process (a new
 * Application object starts an empty layer): this device's node and its peers, the data items of
 * all nodes with their assets, and the messages sent to each peer. Events for this device go, on
 * the main thread, to the listeners registered through connected clients and to the app's
 * WearableListenerService, which the layer binds as the platform does.
 */
final class DataLayer implements ServiceConnection {

    static final String LOCAL_NODE_ID = "local";
    /**
     * The public data layer reports a missing target node with
     * WearableStatusCodes.TARGET_NODE_NOT_CONNECTED, not with the general ERROR code used here.
     */
    static final Status NODE_NOT_CONNECTED = new Status(CommonStatusCodes.ERROR, "Target node not connected");
    private static final Status SUCCESS = new Status(CommonStatusCodes.SUCCESS);
    private static final Status NOT_CONNECTED = new Status(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected");

    private static DataLayer layer;

    private final Context application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PeerNode> peers = new LinkedHashMap<>();
    /**
     * Items and assets are held only in these maps, so they are gone when the process ends; the
     * public data layer keeps them in Google Play services across app restarts.
     */
    private final Map<Uri, DataItem> items = new LinkedHashMap<>();
    private final Map<String, byte[]> assets = new HashMap<>();
    private final Map<String, List<MessageEvent>> sentMessages = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private int lastRequestId;
    /** The app's listener service: unbound, binding, or bound (service null if its binder was unusable). */
    private boolean binding;
    private boolean bound;
    private WearableListenerService service;
    private final List<Consumer<WearableListenerService>> waitingForService = new ArrayList<>();

    private static final class Registration {
        final GoogleApiClient client;
        final Class<?> kind;
        final Object listener;

        Registration(GoogleApiClient client, Class<?> kind, Object listener) {
            this.client = client;
            this.kind = kind;
            this.listener = listener;
        }
    }

    static final class PeerNode implements Node {
        private final String id;
        private final String displayName;

        PeerNode(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return "Node{" + id + ", " + displayName + "}";
        }
    }

    private static final class Message implements MessageEvent {
        private final int requestId;
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        Message(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }

        @Override
        public String toString() {
            return "MessageEvent{" + requestId + ", " + path + ", from " + sourceNodeId + "}";
        }
    }

    private DataLayer(Context application) {
        this.application = application;
    }

    static synchronized DataLayer get(Context context) {
        Context application = context.getApplicationContext();
        if (layer == null || layer.application != application) {
            layer = new DataLayer(application);
        }
        return layer;
    }

    static Status status(GoogleApiClient client) {
        return client.isConnected() ? SUCCESS : NOT_CONNECTED;
    }

    /** The listener hears the events of its kind only (one object may be a listener of each kind). */
    synchronized <L> Status addListener(GoogleApiClient client, Class<L> kind, L listener) {
        if (!client.isConnected()) return NOT_CONNECTED;
        registrations.add(new Registration(client, kind, listener));
        return SUCCESS;
    }

    synchronized List<Node> getPeers() {
        return new ArrayList<Node>(peers.values());
    }

    /** Puts the item of a node; listeners hear of it unless its values are the same as before. */
    DataItem put(String nodeId, PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(request.getPath()).build();
        DataItem item = new DataItem(uri, request.getDataMap());
        DataItem old;
        synchronized (this) {
            for (Object value : item.getDataMap().values()) {
                if (value instanceof Asset) {
                    assets.put(((Asset) value).getDigest(), ((Asset) value).getData());
                }
            }
            old = items.remove(uri);
            items.put(uri, item);
        }
        if (old == null || !old.getDataMap().equals(item.getDataMap())) {
            final DataEventBuffer buffer = new DataEventBuffer(Collections.singletonList(new DataEvent(item)));
            dispatch(DataApi.DataListener.class, listener -> listener.onDataChanged(buffer));
        }
        return item;
    }

    /** The latest item put at the path by any node, or null. */
    synchronized DataItem getItem(String path) {
        DataItem found = null;
        for (DataItem item : items.values()) {
            if (item.getUri().getPath().equals(path)) {
                found = item;
            }
        }
        return found;
    }

    synchronized InputStream openAsset(Asset asset) {
        byte[] bytes = assets.get(asset.getDigest());
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /** Returns the message's request id, or 0 when the peer is not connected. */
    synchronized int sendToPeer(String nodeId, String path, byte[] data) {
        if (!peers.containsKey(nodeId)) return 0;
        Message message = new Message(++lastRequestId, path, data, LOCAL_NODE_ID);
        sentMessages.get(nodeId).add(message);
        return message.getRequestId();
    }

    synchronized List<MessageEvent> getSentMessages(String nodeId) {
        List<MessageEvent> messages = sentMessages.get(nodeId);
        return messages == null ? Collections.<MessageEvent>emptyList() : new ArrayList<>(messages);
    }

    int receiveFromPeer(String nodeId, String path, byte[] data) {
        final Message message;
        synchronized (this) {
            if (!peers.containsKey(nodeId)) throw new IllegalStateException("Node " + nodeId + " is not connected");
            message = new Message(++lastRequestId, path, data, nodeId);
        }
        dispatch(MessageApi.MessageListener.class, listener -> listener.onMessageReceived(message));
        return message.getRequestId();
    }

    Node connectPeer(String nodeId, String displayName) {
        final PeerNode node = new PeerNode(nodeId, displayName);
        synchronized (this) {
            peers.put(nodeId, node);
            if (!sentMessages.containsKey(nodeId)) {
                sentMessages.put(nodeId, new ArrayList<MessageEvent>());
            }
        }
        dispatch(NodeApi.NodeListener.class, listener -> listener.onPeerConnected(node));
        return node;
    }

    void disconnectPeer(String nodeId) {
        final PeerNode node;
        synchronized (this) {
            node = peers.remove(nodeId);
        }
        if (node != null) {
            dispatch(NodeApi.NodeListener.class, listener -> listener.onPeerDisconnected(node));
        }
    }

    /**
     * Posts the event to each listener of the kind whose client is still connected (dropping those
     * whose client is not), and to the app's listener service.
     */
    private <L> void dispatch(final Class<L> kind, final Consumer<L> event) {
        mainHandler.post(() -> {
            List<Registration> current;
            synchronized (this) {
                for (int i = registrations.size() - 1; i >= 0; i--) {
                    if (!registrations.get(i).client.isConnected()) {
                        registrations.remove(i);
                    }
                }
                current = new ArrayList<>(registrations);
            }
            for (Registration registration : current) {
                if (registration.kind == kind) {
                    event.accept(kind.cast(registration.listener));
                }
            }
        });
        toService(service -> event.accept(kind.cast(service)));
    }

    private void toService(final Consumer<WearableListenerService> event) {
        // The listener service gets its callbacks here on the main thread, whereas the public
        // WearableListenerService receives them on a background thread of its own.
        mainHandler.post(() -> {
            if (bound) {
                if (service != null) event.accept(service);
                return;
            }
            waitingForService.add(event);
            if (!binding) {
                Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                        .setPackage(application.getPackageName());
                List<ResolveInfo> services = application.getPackageManager().queryIntentServices(intent, 0);
                if (services.isEmpty()) {
                    bound = true;
                    waitingForService.clear();
                    return;
                }
                ServiceInfo info = services.get(0).serviceInfo;
                binding = application.bindService(intent.setComponent(new ComponentName(info.packageName, info.name)),
                        this, Context.BIND_AUTO_CREATE);
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        binding = false;
        bound = true;
        service = binder instanceof WearableListenerService.ListenerBinder
                ? ((WearableListenerService.ListenerBinder) binder).service : null;
        for (Consumer<WearableListenerService> event : waitingForService) {
            if (service != null) event.accept(service);
        }
        waitingForService.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
        service = null;
    }
}
