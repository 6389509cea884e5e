/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not available here.
 * Listener of a banner's ad events; empty methods that callers override.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
        onAdFailedToLoad(loadAdError.getCode());
    }

    /** Older form of the SDK; called with the code of every failed load. */
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
