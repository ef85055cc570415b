package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient failed to connect,
 * and, when the user can settle it, the activity that does (the stand-in's account chooser for
 * SIGN_IN_REQUIRED).
 */
public final class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;

    private final int errorCode;
    private final Class<? extends Activity> resolution;

    /**
     * Takes the resolving activity class, where the real class holds a PendingIntent.
     */
    public ConnectionResult(int errorCode, Class<? extends Activity> resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Starts the resolution activity; its result reaches the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
        }
        activity.startActivityForResult(new Intent(activity, resolution), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution="
                + (resolution == null ? null : resolution.getSimpleName()) + "}";
    }
}
