package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: a() when an ad has loaded, onAdFailedToLoad on failure.
 */
public abstract class AdListener {

    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
