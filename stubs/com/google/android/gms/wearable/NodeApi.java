package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the wearable data layer's NodeApi: the connected peer nodes, and their coming and
 * going.
 */
public final class NodeApi {

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    NodeApi() {
    }

    /** The listener hears peers connect and disconnect while its client stays connected. */
    public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        return new PendingResult<>(DataLayer.get(client.getContext()).addListener(client, NodeListener.class, listener));
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final Status status = DataLayer.status(client);
        // The status and node list are both fixed when getConnectedNodes is called, and the
        // PendingResult wraps that finished result; the real library instead fetches connected
        // nodes from Google Play services asynchronously.
        final List<Node> nodes = status.isSuccess()
                ? DataLayer.get(client.getContext()).getPeers() : Collections.<Node>emptyList();
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
