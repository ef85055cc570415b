package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

/**
 * Stand-in for the wearable data layer's DataApi: data items shared by the nodes, and their assets.
 */
public final class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    public interface GetFdForAssetResult extends Result {
        /** Null for an asset no data item carried. */
        InputStream getInputStream();
    }

    DataApi() {
    }

    /** The listener hears every data item change while its client stays connected. */
    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        return new PendingResult<>(DataLayer.get(client.getContext()).addListener(client, DataListener.class, listener));
    }

    /** Puts the item as this device's, and tells the listeners when its values changed. */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final Status status = DataLayer.status(client);
        final DataItem item = status.isSuccess()
                ? DataLayer.get(client.getContext()).put(DataLayer.LOCAL_NODE_ID, request) : null;
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        final Status status = DataLayer.status(client);
        final InputStream stream = status.isSuccess() ? DataLayer.get(client.getContext()).openAsset(asset) : null;
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return stream;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
