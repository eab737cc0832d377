package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdListener (play-services-ads, not served here): told when a
 * banner loads or fails to.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
