/*
 * Connects the app to Google Fit through a GoogleApiClient that asks for the sessions, history and
 * BLE APIs with write scopes for activity, body and location data. buildFitnessClient builds the
 * client once and connects it; connect and disconnect then act on that same client. Each
 * successful connection records Fit as enabled in the default shared preferences and starts
 * FitHistoryCommunicator. The accountWindowAppeared flag chooses what a connection does: before
 * any resolution screen has been launched it clears the default account and reconnects, and
 * afterwards it reports success, disconnects and drops the client. Failures either start a
 * resolution activity or show an error dialog; the StateListener hears about each outcome.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.service.FitHistoryCommunicator;

public class GoogleFitAccountConnector {

    public static final String TAG = GoogleFitAccountConnector.class.getSimpleName();

    /**
     * Request code given to startResolutionForResult, so the resolution screen's result comes back
     * to the activity under this code.
     */
    public static final int FIT_REQUEST_OAUTH = 76;
    public static final String FIT_AUTH_PENDING = "FIT_AUTH_PENDING";
    /**
     * Preference key for the error code of a failure with no resolution, written only when the
     * activity is already finishing and no dialog can be shown.
     */
    public static final String FIT_ERROR_CODE = "FitErrorCode";
    private StateListener stateListener;
    private GoogleApiClient mClient;
    /**
     * Becomes true once a resolution screen has actually launched and is cleared only by
     * disconnect; onConnected reads it to choose between forcing account choice and reporting
     * success.
     */
    private boolean accountWindowAppeared;
    private boolean fitAuthInProgress;

    public interface StateListener {
        void onConnect();
        void onDisconnect();
        void onConnectionFailed(boolean willHandle);
    }

    public GoogleFitAccountConnector(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Stores "no sign-in required" and "use Google Fit" in the default shared preferences, then
     * starts the history service.
     */
    private void applyPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.fitSignInRequiredKey), false)
                .putBoolean(context.getString(R.string.useGoogleFitKey), true).apply();
        context.startService(new Intent(context, FitHistoryCommunicator.class));
    }

    /**
     * An existing client is reused: if it is already connected, success is reported at once;
     * otherwise connect() is called. Only when no client exists is a new one built. That client's
     * callbacks keep the given activity for toasts, dialogs and the resolution launch.
     */
    public void buildFitnessClient(final Activity activity) {
        if (mClient != null) {
            if (mClient.isConnected()) {
                applyPreferences(activity);
                if (stateListener != null) stateListener.onConnect();
            } else {
                connect();
            }
        } else {
            mClient = new GoogleApiClient.Builder(activity)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.BLE_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {

                                @Override
                                public void onConnected(Bundle bundle) {
                                    Log.i(TAG, "Connected!!!");
                                    applyPreferences(activity);
                                    // With no account screen shown yet, the default account is
                                    // cleared and the client reconnects so the user picks an
                                    // account again; preferences and the service have already been
                                    // applied by this point.
                                    if(!accountWindowAppeared){
                                        mClient.clearDefaultAccountAndReconnect();
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.connected), Toast.LENGTH_SHORT).show();
                                        if (stateListener != null) stateListener.onConnect();
                                        // After success the client is disconnected and set to
                                        // null, so the next buildFitnessClient builds a new one;
                                        // accountWindowAppeared stays true, so that client reports
                                        // success at its first connection.
                                        mClient.disconnect();
                                        mClient = null;
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int cause) {
                                    if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                        Log.i(TAG, "Connection lost.  Cause: Network Lost.");
                                    } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                        Log.i(TAG, "Connection lost.  Reason: Service Disconnected");
                                    }
                                }
                            }
                    )
                    .addOnConnectionFailedListener(
                            new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult result) {
                                    Log.i(TAG, "Connection failed. Cause: " + result.toString());
                                    // No resolution exists: a dialog is shown while the activity
                                    // is alive, otherwise the error code is saved under
                                    // FIT_ERROR_CODE. In both cases the listener receives false.
                                    if (!result.hasResolution()) {
                                        if (!activity.isFinishing()) {
                                            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
                                        } else {
                                            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                                    .putInt(FIT_ERROR_CODE, result.getErrorCode()).apply();
                                        }
                                        Toast.makeText(activity, activity.getString(R.string.failedToConnect), Toast.LENGTH_SHORT).show();
                                        if (stateListener != null) stateListener.onConnectionFailed(false);
                                    } else {
                                        // fitAuthInProgress blocks a second resolution screen
                                        // while one is pending; it is set before the launch and
                                        // reset through setFitAuthInProgress or when the launch throws.
                                        if (!fitAuthInProgress) {
                                            try {
                                                Log.i(TAG, "Attempting to resolve failed connection");
                                                fitAuthInProgress = true;
                                                result.startResolutionForResult(activity, FIT_REQUEST_OAUTH);
                                                // Set only after the launch returned without
                                                // throwing, so a failed launch still forces account
                                                // choice at the next connection.
                                                accountWindowAppeared = true;
                                            } catch (IntentSender.SendIntentException e) {
                                                Log.e(TAG, "Exception while starting resolution activity", e);
                                                fitAuthInProgress = false;
                                            }
                                        }
                                        // The listener receives true even when a resolution was
                                        // already pending and no new screen was launched.
                                        if (stateListener != null) stateListener.onConnectionFailed(true);
                                    }
                                }
                            }
                    )
                    .build();

            // Only a newly built client is connected here; an existing one goes through connect()
            // above.
            mClient.connect();
        }
    }

    public void connect() {
        if (mClient != null) {
            // Skips a client that is already connecting or connected, so repeated calls start no
            // second attempt; does nothing before buildFitnessClient has built a client.
            if (!mClient.isConnecting() && !mClient.isConnected()) {
                mClient.connect();
            }
        }
    }

    /**
     * Clearing accountWindowAppeared makes the next successful connection force account choice
     * again. The client is disconnected only if it is connected, and it is not set to null. The
     * listener hears onDisconnect even when there is no client.
     */
    public void disconnect() {
        accountWindowAppeared = false;
        if (mClient != null) {
            if (mClient.isConnected()) {
                mClient.clearDefaultAccountAndReconnect();
                mClient.disconnect();
            }
        }
        if (stateListener != null) stateListener.onDisconnect();
    }

    public boolean isFitAuthInProgress() {
        return fitAuthInProgress;
    }

    public void setFitAuthInProgress(boolean fitAuthInProgress) {
        this.fitAuthInProgress = fitAuthInProgress;
    }
}
