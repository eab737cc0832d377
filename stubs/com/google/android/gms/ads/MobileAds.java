package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's MobileAds (play-services-ads, not served here): keeps the
 * request configuration that applies to every ad request. No ad is ever served here.
 */
public final class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
