package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdRequest (play-services-ads, not served here): a request for
 * an ad, with no targeting.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
