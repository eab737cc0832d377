package com.revenuecat.purchases;

import java.util.Set;

/**
 * Stand-in for RevenueCat's CustomerInfo (com.revenuecat.purchases, not served here): the ids of
 * the subscriptions the user has paid for and that are active.
 */
public class CustomerInfo {
    private final Set<String> activeSubscriptions;

    CustomerInfo(Set<String> activeSubscriptions) {
        this.activeSubscriptions = activeSubscriptions;
    }

    public Set<String> getActiveSubscriptions() {
        return activeSubscriptions;
    }
}
