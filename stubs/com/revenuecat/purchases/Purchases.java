package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for RevenueCat's Purchases (com.revenuecat.purchases, not served here). There is no
 * store here, so billing answers unpaid: getOfferings fails (the store has no products), a
 * purchase fails as not allowed, and no user has an active subscription. Only tests can change
 * that, through the package-private hooks at the bottom (test code in package
 * com.revenuecat.purchases): products put in the store, and purchases that go through. Answers
 * come on the main thread. The user is the one logged in (anonymous until logIn); their email and
 * display name are kept as attributes.
 */
public class Purchases {
    private static final Purchases sharedInstance = new Purchases();

    private String appUserId = "$anonymous";
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Set<String>> activeSubscriptions = new HashMap<>();

    public static Purchases getSharedInstance() {
        return sharedInstance;
    }

    public synchronized void logIn(String appUserId) {
        this.appUserId = appUserId;
    }

    public synchronized void setEmail(String email) {
        attributes.put("$email", email);
    }

    public synchronized void setDisplayName(String displayName) {
        attributes.put("$displayName", displayName);
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        List<Package> packages = new ArrayList<>();
        synchronized (Purchases.class) {
            for (StoreProduct product : productsForTests) {
                packages.add(new Package(product));
            }
        }
        post(() -> {
            if (packages.isEmpty()) {
                callback.onError(new PurchasesError("The store has no products to offer"));
            } else {
                callback.onReceived(new Offerings(new Offering(packages)));
            }
        });
    }

    public void purchasePackage(Activity activity, Package packageToPurchase, PurchaseCallback callback) {
        boolean paid;
        synchronized (Purchases.class) {
            paid = paidForTests;
        }
        if (!paid) {
            post(() -> callback.onError(new PurchasesError("Purchases are not allowed on this device"), false));
            return;
        }
        String productId = packageToPurchase.getProduct().getId();
        CustomerInfo info;
        synchronized (this) {
            Set<String> active = activeSubscriptions.computeIfAbsent(appUserId, id -> new HashSet<>());
            if (packageToPurchase.getProduct().getType() == ProductType.SUBS) {
                active.add(productId);
            }
            info = new CustomerInfo(Collections.unmodifiableSet(new HashSet<>(active)));
        }
        post(() -> callback.onCompleted(new StoreTransaction(productId), info));
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        CustomerInfo info;
        synchronized (this) {
            Set<String> active = activeSubscriptions.get(appUserId);
            info = new CustomerInfo(active == null ? Collections.emptySet()
                    : Collections.unmodifiableSet(new HashSet<>(active)));
        }
        post(() -> callback.onReceived(info));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    // Test hooks: package-private, for test code only.

    private static boolean paidForTests;
    private static final List<StoreProduct> productsForTests = new ArrayList<>();

    /** Puts a product in the store. */
    static synchronized void addProductForTests(String id, ProductType type, String formattedPrice) {
        productsForTests.add(new StoreProduct(id, type, new Price(formattedPrice)));
    }

    /** Lets purchases go through (true) or fail as not allowed (false, the default). */
    static synchronized void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    /** Back to no products, unpaid, anonymous, no active subscriptions. */
    static synchronized void resetForTests() {
        productsForTests.clear();
        paidForTests = false;
        synchronized (sharedInstance) {
            sharedInstance.appUserId = "$anonymous";
            sharedInstance.attributes.clear();
            sharedInstance.activeSubscriptions.clear();
        }
    }
}
