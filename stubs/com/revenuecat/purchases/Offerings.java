package com.revenuecat.purchases;

/**
 * Stand-in for RevenueCat's Offerings (com.revenuecat.purchases, not served here): the offering
 * currently shown.
 */
public class Offerings {
    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
