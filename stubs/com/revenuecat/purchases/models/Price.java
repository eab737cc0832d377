package com.revenuecat.purchases.models;

/**
 * Stand-in for RevenueCat's Price (com.revenuecat.purchases, not served here): a product's price
 * as the store formats it.
 */
public class Price {
    private final String formatted;

    public Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }
}
