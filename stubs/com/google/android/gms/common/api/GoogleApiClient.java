/*
 * In this stub, addScope keeps nothing. Play services' client instead asks the user to grant each
 * added OAuth scope when signing in.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.AccountChooserActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.DefaultAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient: connects on the main thread's next turn. A
 * client with an Api that needs sign-in connects only while the device is online and a default
 * account is set (DefaultAccount): offline it fails with NETWORK_ERROR, which has no resolution;
 * without an account it fails with a resolvable SIGN_IN_REQUIRED result whose resolution is the
 * stand-in's account chooser.
 */
public class GoogleApiClient {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final boolean signInRequired;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;
    /** Counts connect attempts, so that a disconnect drops an attempt still waiting to run. */
    private int attempt;

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private boolean signInRequired;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            signInRequired |= api.isSignInRequired();
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * This stub builds a client even when addApi was never called. Play services'
         * Builder.build throws IllegalStateException when no Api was added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        signInRequired = builder.signInRequired;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (state != DISCONNECTED) return;
        state = CONNECTING;
        final int thisAttempt = ++attempt;
        mainHandler.post(() -> {
            if (state != CONNECTING || thisAttempt != attempt) return;
            ConnectionResult result = null;
            if (signInRequired && !isOnline()) {
                result = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
            } else if (signInRequired && DefaultAccount.get(context) == null) {
                result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, AccountChooserActivity.class);
            }
            if (result != null) {
                state = DISCONNECTED;
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(result);
                }
            } else {
                state = CONNECTED;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void disconnect() {
        state = DISCONNECTED;
        attempt++;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    /** Forgets the default account, so that the reconnect needs an account chosen again. */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        DefaultAccount.clear(context);
        disconnect();
        connect();
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
