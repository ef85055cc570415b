package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for the wearable data layer's Wearable: the API a GoogleApiClient is built for (no
 * sign-in needed) and its entry points. The other end of the layer, the watch, is played by a run
 * or test through WearablePeer.
 */
public final class Wearable {

    public static final Api API = new Api("Wearable.API", false);

    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
