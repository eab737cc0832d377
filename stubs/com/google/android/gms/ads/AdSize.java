package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdSize (play-services-ads, not served here): a banner's size.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
