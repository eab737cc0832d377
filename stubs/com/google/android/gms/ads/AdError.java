package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdError (play-services-ads, not served here): a code and a
 * message.
 */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
