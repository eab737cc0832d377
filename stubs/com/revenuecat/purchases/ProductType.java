package com.revenuecat.purchases;

/**
 * Stand-in for RevenueCat's ProductType (com.revenuecat.purchases, not served here): a
 * subscription or a one-time product.
 */
public enum ProductType {
    SUBS, INAPP
}
