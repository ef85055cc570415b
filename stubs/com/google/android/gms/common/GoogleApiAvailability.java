package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GoogleApiAvailability: the version of the client API that
 * the stand-ins copy (the 9.x generation the code is written for).
 */
public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 9000000;
}
