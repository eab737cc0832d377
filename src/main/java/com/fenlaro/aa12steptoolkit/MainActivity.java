/*
 * Hosts the navigation graph and the bottom tabs, and routes outside signals to the screens over
 * EventBus. onCreate picks the legacy or the newer tab menu by a flag, starts on the first tab,
 * registers for events and for the "SPONSORSHIP" broadcast, then hands its launch intent to
 * handleIntent; onNewIntent does the same for later intents. handleIntent turns reminder actions
 * into tab events or a direct navigation and passes links to handleDeepLink, which either opens a
 * URL or posts a SPONSORSHIP or USERDETAIL event. Screens post BOTTOM_NAV_SHOW and BOTTOM_NAV_HIDE
 * here and call share, showInterstitial and attemptPurchase, whose results come back as ADMOB and
 * BILLING events.
 */
package com.fenlaro.aa12steptoolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Holds the navigation host and the bottom navigation. Each bottom item is a top-level screen; the
 * selected one becomes the start of the graph. It also turns reminder intents, forwarded push
 * extras and the push service's "SPONSORSHIP" broadcast into the events the screens listen for.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created only by checkCallbackManagerNotNull and then kept; once it exists, onActivityResult
     * forwards results to it.
     */
    CallbackManager callbackManager;
    private NavController navController;
    private BottomNavigationView bottomNavigationView;

    /**
     * A push with a title first shows its text in a dialog; its link is then handled with opened
     * set to false, so the event goes to the screen on display and the tab does not change.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            if (title != null && !title.isEmpty()) {
                new MaterialDialog.Builder(MainActivity.this).title(title).content(body == null ? "" : body)
                        .positiveText("OK").show();
            }
            handleDeepLink(intent.getStringExtra("deepLink"), false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_container);
        navController = navHostFragment.getNavController();
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Each menu item id must also be a destination in nav_graph, since selectTab makes it the
        // start of the graph.
        bottomNavigationView.inflateMenu(_Functions.getFlag(this, "show_legacy_layout") ? R.menu.bottom_nav_legacy : R.menu.bottom_nav);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            selectTab(item.getItemId());
            // Returning true marks the tapped item as selected.
            return true;
        });
        // Starts on the first item of whichever menu was inflated.
        selectTab(bottomNavigationView.getMenu().getItem(0).getItemId());

        // Paired with the unregister and unregisterReceiver calls in onDestroy.
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter("SPONSORSHIP");
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushReceiver, filter);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the one that started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * The graph is rebuilt with the tab's screen as its start, so the tab root has no up arrow and
     * Back from it leaves the app.
     */
    private void selectTab(int destinationId) {
        // Inflating a fresh graph and setting it also drops the back stack of the previous tab.
        NavGraph graph = navController.getNavInflater().inflate(R.xml.nav_graph);
        graph.setStartDestination(destinationId);
        navController.setGraph(graph);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // The actions are checked first; only an intent without one of them falls back to a
        // "deepLink" extra, and then to the intent's data URI.
        if ("onawakening".equals(action)) {
            // The legacy home handles both reviews; the newer layout opens the morning one from
            // the tools tab.
            postToTab(_Functions.getFlag(this, "show_legacy_layout") ? R.id.titleScreen : R.id.mytools, "ADD_ON_AWAKENING");
        } else if ("onretiring".equals(action)) {
            if (_Functions.getFlag(this, "show_legacy_layout")) {
                postToTab(R.id.titleScreen, "ADD_ON_RETIRING");
            } else {
                // The newer layout opens the night-time form directly, passing "theMode" 3 and
                // "qNo" 1 to it unchanged.
                Bundle b = new Bundle();
                b.putInt("theMode", 3);
                b.putInt("qNo", 1);
                navController.navigate(R.id.action_global_nightTimeAdd, b);
            }
        } else if ("notifications".equals(action)) {
            // ActivityNotifications receives the notification's BIG_TEXT.
            Intent quote = new Intent(this, ActivityNotifications.class);
            quote.putExtra("BIG_TEXT", intent.getStringExtra("BIG_TEXT"));
            startActivity(quote);
        } else if (intent.getStringExtra("deepLink") != null) {
            handleDeepLink(intent.getStringExtra("deepLink"), true);
        } else if (intent.getData() != null) {
            handleDeepLink(intent.getData().toString(), true);
        }
    }

    /**
     * Selects the tab and posts the event once its screen has registered for events.
     */
    private void postToTab(int tabId, String message) {
        postToTab(tabId, new MessageEvent(message, "", new Bundle()));
    }

    private void postToTab(int tabId, MessageEvent event) {
        // When the inflated menu has no such item, the tab stays as it is, but the event is still
        // posted.
        if (bottomNavigationView.getMenu().findItem(tabId) != null) {
            bottomNavigationView.setSelectedItemId(tabId);
        }
        bottomNavigationView.post(() -> EventBus.getDefault().post(event));
    }

    /**
     * Sponsorship pushes carry the action and the other user's code in the deep link; the open
     * user detail screen takes them as USERDETAIL, every other screen as SPONSORSHIP. A link the
     * app was opened with (a tapped notification, forwarded push extras) opens the Sponsorship tab
     * for it.
     */
    private void handleDeepLink(String deepLink, boolean opened) {
        if (deepLink == null) return;
        Uri uri = Uri.parse(deepLink);
        String action = uri.getQueryParameter("action");
        // A link without an "action" parameter is handled as REFRESH.
        if (action == null) action = "REFRESH";
        switch (action) {
            // These four actions are ignored here and post nothing.
            case "info":
            case "appupdate":
            case "rateapp":
            case "comment":
                return;
            case "urltoopen":
                // Opens the "url" parameter in a viewer; no event is posted.
                String url = uri.getQueryParameter("url");
                if (url != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
        }
        Bundle bundle = new Bundle();
        // "userhashid" may be absent, which leaves null in the bundle. A tapped link carrying only
        // userhashid while the home tab is shown becomes SPONSORSHIP/REFRESH once the Sponsorship
        // tab is selected; the same link arriving by broadcast on a user detail screen becomes
        // USERDETAIL/REFRESH and is posted at once.
        bundle.putString("userhashid", uri.getQueryParameter("userhashid"));
        NavDestination current = navController.getCurrentDestination();
        boolean onUser = current != null && current.getId() == R.id.userDetail;
        MessageEvent event = new MessageEvent(onUser ? "USERDETAIL" : "SPONSORSHIP", action, bundle);
        if (opened && !onUser) {
            postToTab(R.id.sponsorship, event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * MAIN delivery keeps the visibility change on the UI thread, whatever thread posted the
     * event; this method ignores other messages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("BOTTOM_NAV_SHOW")) {
            bottomNavigationView.setVisibility(View.VISIBLE);
        } else if (event.message.equals("BOTTOM_NAV_HIDE")) {
            bottomNavigationView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When the controller cannot go up, as at a tab's start screen, the default handling
        // decides.
        return navController.navigateUp() || super.onSupportNavigateUp();
    }

    public void share(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The title serves as both the subject and the chooser heading.
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Shows an interstitial; the callers go on at ADMOB/FINISHED, which is posted when the ad
     * closes or when none can be shown.
     */
    public void showInterstitial() {
        // A new ad is loaded on every call and shown as soon as it arrives; nothing is kept for
        // the next call.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                postAdFinished();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                postAdFinished();
                            }
                        });
                        interstitialAd.show(MainActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        postAdFinished();
                    }
                });
    }

    private void postAdFinished() {
        EventBus.getDefault().post(new MessageEvent("ADMOB", "FINISHED", new Bundle()));
    }

    /**
     * Buys the product sku of the current offering; the screens go on at BILLING/PURCHASED, or at
     * BILLING/ERROR when the store has no such product or the purchase fails. A plan the store
     * reports active becomes the subscription (renewing after its 3 months or year); any other
     * product is kept as bought (sku + "purchased").
     */
    public void attemptPurchase(String sku) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                // The first package whose product id equals sku is bought and the loop returns;
                // when none matches, ERROR is posted once after the loop.
                for (Package aPackage : offerings.getCurrent().getAvailablePackages()) {
                    if (!aPackage.getProduct().getId().equals(sku)) continue;
                    Purchases.getSharedInstance().purchasePackage(MainActivity.this, aPackage, new PurchaseCallback() {
                        @Override
                        public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                            // Only a product listed among the active subscriptions counts as the
                            // plan; one-time products take the else branch.
                            if (customerInfo.getActiveSubscriptions().contains(sku)) {
                                Calendar renews = Calendar.getInstance();
                                // A sku containing "annual" adds 12 months, any other adds 3;
                                // Calendar.add clamps to the end of the month, so a 3-month plan
                                // bought on 31 January renews on 30 April.
                                renews.add(Calendar.MONTH, sku.contains("annual") ? 12 : 3);
                                _Functions.setFlag(MainActivity.this, "subscribed", true);
                                _Functions.setKeyData(MainActivity.this, "subscription_details", "Plan: " + sku
                                        + " (" + aPackage.getProduct().getPrice().getFormatted() + ")");
                                // Stored as text in the device's default date format, not as a
                                // timestamp.
                                _Functions.setKeyData(MainActivity.this, "subscription_expiry", DateFormat.getDateInstance().format(renews.getTime()));
                            } else {
                                _Functions.setFlag(MainActivity.this, sku + "purchased", true);
                            }
                            postBilling("PURCHASED");
                        }

                        @Override
                        public void onError(PurchasesError error, boolean userCancelled) {
                            // A cancelled purchase is reported as ERROR, like any other failure.
                            postBilling("ERROR");
                        }
                    });
                    return;
                }
                postBilling("ERROR");
            }

            @Override
            public void onError(PurchasesError error) {
                postBilling("ERROR");
            }
        });
    }

    private void postBilling(String action) {
        EventBus.getDefault().post(new MessageEvent("BILLING", action, new Bundle()));
    }

    public void checkCallbackManagerNotNull() {
        if (callbackManager == null) {
            // Created once; later calls keep the same instance, so results still reach it.
            callbackManager = CallbackManager.Factory.create();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            // Results reach the callback manager before the default handling.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
