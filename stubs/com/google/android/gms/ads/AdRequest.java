package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's AdRequest: what a banner asks the ad server for; with no ad server
 * here, its test devices are taken and not kept.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Drops the id; the real builder keeps it as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
