package com.revenuecat.purchases.models;

import com.revenuecat.purchases.ProductType;

/**
 * Stand-in for RevenueCat's StoreProduct (com.revenuecat.purchases, not served here): a product
 * of the store, with its id, type and price.
 */
public class StoreProduct {
    private final String id;
    private final ProductType type;
    private final Price price;

    public StoreProduct(String id, ProductType type, Price price) {
        this.id = id;
        this.type = type;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public ProductType getType() {
        return type;
    }

    public Price getPrice() {
        return price;
    }
}
