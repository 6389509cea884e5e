/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not available here.
 * An ad request; nothing is sent anywhere.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The code of a load for which no ad came (the only outcome of this stand-in). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        /** Older form of the SDK; the stand-in has no test devices to tell apart. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
