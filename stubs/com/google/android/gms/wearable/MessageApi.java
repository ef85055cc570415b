package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the wearable data layer's MessageApi: one-off messages between nodes, each send
 * with its own request id.
 */
public final class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends Result {
        int getRequestId();
    }

    MessageApi() {
    }

    /** The listener hears every message to this device while its client stays connected. */
    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        return new PendingResult<>(DataLayer.get(client.getContext()).addListener(client, MessageListener.class, listener));
    }

    /** Fails when the node is not connected. */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Status status = DataLayer.status(client);
        final int requestId = status.isSuccess() ? DataLayer.get(client.getContext()).sendToPeer(nodeId, path, data) : 0;
        final Status result = status.isSuccess() && requestId == 0 ? DataLayer.NODE_NOT_CONNECTED : status;
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return result;
            }
        });
    }
}
