package com.revenuecat.purchases;

import java.util.List;

/**
 * Stand-in for RevenueCat's Offering (com.revenuecat.purchases, not served here): the packages
 * offered.
 */
public class Offering {
    private final List<Package> availablePackages;

    Offering(List<Package> availablePackages) {
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
