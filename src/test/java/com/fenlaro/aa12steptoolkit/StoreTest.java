/*
 * Drives the store screen in Robolectric: each test signs a user up on the test server, stores the
 * account id in the default preferences, opens the store from settings and checks what the screen
 * shows. The first two tests buy the quarterly plan, once without and once with a paid billing
 * setup. The third seeds a sponsee purchase on the server and checks the sponsee package list.
 * Billing test state is reset after every test.
 */
package com.fenlaro.aa12steptoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.revenuecat.purchases.BillingForTests;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

public class StoreTest extends AppTestBase {

    @After
    public void unpaid() {
        // Undoes what sellAndPay set up, so a paid quarterly product does not carry over into the
        // next test.
        BillingForTests.reset();
    }

    /** A signed-in user with the counts (and plan prices) synced, on the store screen. */
    private MainActivity openStore(String email) throws Exception {
        int id = signUpOnServer(email, "secret");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", id).apply();
        _Functions.getData(context);
        // getcounts replies with quarterlyprice "$9.99", so once the stored value is no longer "0"
        // the synced prices are in place; the "$9.99 / 3 months" assertion in buyQuarterly depends
        // on this.
        waitFor(() -> !_Functions.getKeyData(context, "quarterlyprice").equals("0"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav(activity).navigate(R.id.action_settings_to_store);
        waitFor(() -> true);
        return activity;
    }

    private static NavController nav(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_container);
    }

    /** Subscriptions, then the quarterly plan in the unfolded "For me" cell. */
    private static void buyQuarterly(MainActivity activity) {
        clickText(activity.findViewById(R.id.nav_host_container), "Subscriptions");
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.subscribe);
        assertTrue(texts(activity).contains("$9.99 / 3 months"));
        // The quarterly buy button sits inside the folding cell, so the cell is unfolded and the
        // button waited for before it is clicked.
        activity.findViewById(R.id.folding_cell).performClick();
        waitFor(() -> activity.findViewById(R.id.buttonBuyQuarterly).isShown());
        activity.findViewById(R.id.buttonBuyQuarterly).performClick();
    }

    @Test
    public void unpaidPurchaseIsRefused() throws Exception {
        MainActivity activity = openStore("store1@example.com");
        buyQuarterly(activity);

        // Without sellAndPay the purchase is not paid, so the app shows the refusal, goes back to
        // the store, leaves the subscribed flag false and keeps the feature list visible.
        waitFor(() -> lastToast().endsWith("Please consider subscribing in the future"));
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.store);
        assertFalse(_Functions.getFlag(context, "subscribed"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFeatures).getVisibility());
    }

    @Test
    public void paidPurchaseShowsTheSubscription() throws Exception {
        // Runs before the activity is built, so the quarterly product exists and is paid by the
        // time the buy button is pressed.
        BillingForTests.sellAndPay("quarterly", "$9.99");
        MainActivity activity = openStore("store2@example.com");
        buyQuarterly(activity);

        waitFor(() -> lastToast().endsWith("Thank you for subscribing"));
        waitFor(() -> nav(activity).getCurrentDestination().getId() == R.id.store
                && activity.findViewById(R.id.layoutFeatures) != null);
        // Here the feature list is hidden, unlike the unpaid case, where it stays visible.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFeatures).getVisibility());
        assertTrue(String.join("", texts(activity)).contains("You are subscribed to the app"));
        Set<String> active = new HashSet<>();
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                active.addAll(customerInfo.getActiveSubscriptions());
            }

            // Adds nothing on error, so only a reply that lists "quarterly" ends the wait below.
            @Override
            public void onError(PurchasesError error) {
            }
        });
        waitFor(() -> active.contains("quarterly"));
    }

    @Test
    public void unusedSponseePackagesAreListed() throws Exception {
        // Unlike openStore, this does not wait for getData before the activity is built.
        int id = signUpOnServer("store3@example.com", "secret");
        // Three units of an annual sponsee plan, which the store lists as "Annual (3)". Because
        // there is no quarterly purchase, the quarterly packages text stays hidden.
        server.addPurchase(id, "sponsee_1_annual", 3);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("accountid", id).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav(activity).navigate(R.id.action_settings_to_store);

        waitFor(() -> activity.findViewById(R.id.layoutSponseeSubscriptions).isShown());
        assertTrue(texts(activity).contains("Annual (3)"));
        assertEquals(View.GONE, activity.findViewById(R.id.textQuarterlyPackages).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutLegacy).getVisibility());
    }
}
