package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: onAdLoaded when an ad has loaded, onAdFailedToLoad on failure.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
