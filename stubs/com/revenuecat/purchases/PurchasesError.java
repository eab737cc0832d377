package com.revenuecat.purchases;

/**
 * Stand-in for RevenueCat's PurchasesError (com.revenuecat.purchases, not served here): why a
 * billing call failed.
 */
public class PurchasesError {
    private final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
