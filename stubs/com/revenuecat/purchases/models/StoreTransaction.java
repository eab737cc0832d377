package com.revenuecat.purchases.models;

/**
 * Stand-in for RevenueCat's StoreTransaction (com.revenuecat.purchases, not served here): the
 * purchase of a product.
 */
public class StoreTransaction {
    private final String productId;

    public StoreTransaction(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
