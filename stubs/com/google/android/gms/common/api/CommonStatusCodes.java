package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' CommonStatusCodes: the status codes the stand-ins answer
 * with.
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int ERROR = 13;
    public static final int API_NOT_CONNECTED = 17;
}
