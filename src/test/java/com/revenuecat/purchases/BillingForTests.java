package com.revenuecat.purchases;

/**
 * Reaches the billing stand-in's package-private test hooks: a plan in the store that can be paid.
 */
public final class BillingForTests {
    public static void sellAndPay(String sku, String price) {
        Purchases.addProductForTests(sku, ProductType.SUBS, price);
        Purchases.setPaidForTests(true);
    }

    public static void reset() {
        Purchases.resetForTests();
    }
}
