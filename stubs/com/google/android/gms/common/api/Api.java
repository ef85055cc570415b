package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names one service a GoogleApiClient is built for, and
 * whether a client using it must be signed in to a Google account (Google Fit's APIs do, the
 * wearable data layer does not).
 */
public final class Api {

    private final String name;
    private final boolean signInRequired;

    public Api(String name, boolean signInRequired) {
        this.name = name;
        this.signInRequired = signInRequired;
    }

    public boolean isSignInRequired() {
        return signInRequired;
    }

    @Override
    public String toString() {
        return name;
    }
}
