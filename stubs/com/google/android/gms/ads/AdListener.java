package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's AdListener: the banner stand-in never loads an ad, so no event is
 * ever reported.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
