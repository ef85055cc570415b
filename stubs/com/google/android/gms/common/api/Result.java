package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result: what a PendingResult yields, always with a Status.
 */
public interface Result {
    Status getStatus();
}
